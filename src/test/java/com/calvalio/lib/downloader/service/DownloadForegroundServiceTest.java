/*
 * Tests the downloader's foreground-service notifications and its notification-permission flow
 * under Robolectric. setUp registers ActivityLifecycleMonitor on the app and resumes one activity.
 * tearDown stops that activity, unless the test already did, and unregisters the monitor so
 * nothing carries over to later tests. The first test stops the activity, runs a three-file batch
 * with a NotificationConfig and drives DownloadForegroundService by hand from each queued start
 * intent, collecting each new foreground notification to check the start, loading and finish
 * texts. The second test checks the runtime permission request, then the explanation dialog that
 * leads to the app's notification settings.
 */
package com.calvalio.lib.downloader.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;

import com.calvalio.lib.downloader.DownloadFixture;
import com.calvalio.lib.downloader.FailRecord;
import com.calvalio.lib.downloader.GscDownloader;
import com.calvalio.lib.downloader.internal.core.BatchDownloadRequest;
import com.calvalio.lib.downloader.lifecycle.ActivityLifecycleMonitor;
import com.calvalio.lib.downloader.listener.BatchDownloadListener;
import com.calvalio.lib.downloader.notification.NotificationConfig;
import com.calvalio.lib.downloader.notification.NotificationPermissionHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DownloadForegroundServiceTest {
    @Rule
    public DownloadFixture fixture = new DownloadFixture("game");
    private Application app;
    private ActivityController<Activity> game;
    private boolean gameStopped;

    @Before
    public void setUp() throws Exception {
        app = fixture.app;
        // the monitor follows this application's activities (once), as initialize sets it up to
        app.unregisterActivityLifecycleCallbacks(ActivityLifecycleMonitor.Companion.getInstance());
        app.registerActivityLifecycleCallbacks(ActivityLifecycleMonitor.Companion.getInstance());
        // setup() takes the activity through to resumed, so the monitor counts one visible
        // activity.
        game = Robolectric.buildActivity(Activity.class).setup();
    }

    @After
    public void tearDown() {
        // gameStopped keeps tearDown from stopping an activity that the test already stopped.
        if (!gameStopped) {
            game.pause().stop(); // the monitor is process-wide: leave no activity counted
        }
        app.unregisterActivityLifecycleCallbacks(ActivityLifecycleMonitor.Companion.getInstance());
    }

    @Test
    public void notificationFollowsTheBatchInTheBackground() throws Exception {
        game.pause().stop(); // the player leaves the game while it downloads
        gameStopped = true;
        List<String> lines = new ArrayList<>();
        long total = 0;
        // Three files of 150,000 bytes each; total is their summed length and becomes the batch's
        // totalSize.
        for (int i = 0; i < 3; i++) {
            byte[] bytes = fixture.serve("r" + i, 150_000);
            lines.add("r" + i + "," + bytes.length);
            total += bytes.length;
        }
        File list = fixture.newFile();
        Files.write(list.toPath(), String.join("\n", lines).getBytes());
        NotificationConfig config = new NotificationConfig();
        config.startTitle = "Start title";
        config.startContent = "Start content";
        config.loadingTitle = "Loading title";
        config.loadingContent = "Loading content";
        config.finishTitle = "Finish title";
        config.finishContent = "Finish content";
        // The notification's content intent is expected to open this activity, as the assertions
        // below check.
        config.pendingIntent = new Intent(app, Activity.class);
        AtomicBoolean finished = new AtomicBoolean();
        BatchDownloadRequest batch = GscDownloader.get(app).createBatch().hostList(Arrays.asList(fixture.server.url()))
                .downloadListFile(list.getPath()).into(fixture.dir.getPath()).totalSize(total).networkOn(3).foregroundService(true)
                .notificationConfig(config).addListener(new BatchDownloadListener() {
                    public void onStart() { }
                    public void onOneTaskSuccess(String path, String targetFile) { }
                    public void onOneTaskFailed(String path, String errorMsg) { }
                    public void onLoading(long speed, long totalSize, long downloadedSize) { }
                    public void onError(int errorCode, String errorMsg, List<FailRecord> records, String file) { }
                    public void onFinish() {
                        finished.set(true);
                    }
                });
        batch.execute();

        // Android's part: each start of the declared service reaches it; the texts it shows are kept
        ServiceController<DownloadForegroundService> service = Robolectric.buildService(DownloadForegroundService.class).create();
        List<Notification> shown = new ArrayList<>();
        long deadline = System.currentTimeMillis() + 30_000;
        // The loop ends only when the batch has finished and no start intent is left in the queue,
        // so the finish notification is collected too.
        while (!(finished.get() && shadowOf(app).peekNextStartedService() == null)) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Intent start = shadowOf(app).getNextStartedService();
            if (start != null && DownloadForegroundService.class.getName().equals(start.getComponent().getClassName())) {
                // Flags are 0, and the current size of shown is passed as the start id.
                service.withIntent(start).startCommand(0, shown.size());
                Notification notification = shadowOf(service.get()).getLastForegroundNotification();
                // A notification is added only if it is a different object from the last one kept,
                // so starts that changed nothing are not counted twice.
                if (notification != null && (shown.isEmpty() || shown.get(shown.size() - 1) != notification)) {
                    shown.add(notification);
                }
            }
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        Notification first = shown.get(0);
        // The first notification uses the gsc_download_channel channel and carries the config's
        // start texts.
        assertEquals("gsc_download_channel", first.getChannelId());
        assertEquals("Start title", first.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Start content", first.extras.getString(Notification.EXTRA_TEXT));
        // The shadow exposes the Intent wrapped in the PendingIntent, which must name the
        // configured activity.
        assertEquals(Activity.class.getName(),
                shadowOf(first.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(shown.stream().anyMatch(n -> "Loading title".equals(n.extras.getString(Notification.EXTRA_TITLE))
                && "Loading content".equals(n.extras.getString(Notification.EXTRA_TEXT))));
        // The last notification kept must carry the finish texts and still have something to open
        // when tapped.
        Notification last = shown.get(shown.size() - 1);
        assertEquals("Finish title", last.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Finish content", last.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(last.contentIntent);
    }

    @Test
    public void permissionIsAskedForOrExplainedAsTheCodeDecides() {
        // With notifications disabled and the activity resumed, the helper is expected to request
        // POST_NOTIFICATIONS through that activity with request code 1001.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        Activity activity = game.get();
        NotificationPermissionHelper.checkAndRequestPermission(app);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1001, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS), Arrays.asList(request.requestedPermissions));
        shadowOf(activity).getNextStartedActivityForResult(); // the system's permission prompt

        // once refused, the code explains first; "go to settings" opens the app's notification settings
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        // With a rationale due, the helper shows a dialog instead of asking again. Its positive
        // button starts the settings screen for a result.
        NotificationPermissionHelper.checkAndRequestPermission(app);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the click's work finish before the test reads the activity that was started.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        // The intent names this app's package, so Settings opens this app's own notification page.
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }
}
