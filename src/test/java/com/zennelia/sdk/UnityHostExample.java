/*
 * Runs the whole BiliSDK surface in one Robolectric test and prints what happens at each step
 * instead of asserting. First it points the umav and featureflag properties at a StandInServer
 * over stubs/data. Then it walks through init, login, pass-through calls, customer service, toast
 * and dialog, pay, the overlay, a batch download from a second StandInServer, and logout. waitFor
 * polls a supplier while idling the main looper, because the overlay, the flags and the download
 * finish outside the calling thread. On timeout it returns null, so for the overlay root a missed
 * step surfaces as a NullPointerException on the next line.
 */
package com.zennelia.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.base.flotingplot.MenuScene;
import com.base.flotingplot.StageOn;
import com.base.flotingplot.StoryListScene;
import com.base.flotingplot.StorySceneRoot;
import com.calvalio.lib.downloader.internal.util.Md5Util;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import standin.StandInServer;

/**
 * Plays Unity's part: one activity, UnityPlayer.currentActivity set, BiliSDK called as the game
 * calls it. Every message that reaches UnityPlayer.UnitySendMessage is printed as
 * "[Unity] SDKManager_BUMA.method: message"; the overlay runs against the stand-in server in stubs/.
 * Run: mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        StandInServer server = new StandInServer(new File("stubs/data"));
        // Set before any BiliSDK call so that init and the overlay talk to the StandInServer.
        System.setProperty("umav.base_url", server.url());
        System.setProperty("umav.report_url", server.url() + "/reports.example/collector/api/report");
        System.setProperty("featureflag.base_url", server.url());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;

        step("init");
        BiliSDK.init();
        step("login");
        BiliSDK.login();
        BiliSDK.isLogin();
        step("pass-through calls");
        BiliSDK.notifyZone("role-1", "Hero");
        BiliSDK.createRole("Hero", "role-1");
        BiliSDK.startHeart();
        BiliSDK.stopHeart();
        BiliSDK.appOnline();
        BiliSDK.appOffline();
        Map<String, String> data = new HashMap<>();
        data.put("level", "3");
        BiliSDK.trackEvent("custom", "level_up", data);
        BiliSDK.openMiniProgram("mini", "/pages/index");
        System.out.println("getChannelId -> " + BiliSDK.getChannelId());
        System.out.println("isTaTAdChannel -> " + BiliSDK.isTaTAdChannel());
        BiliSDK.isTaTAdChannelUpdate();
        System.out.println("checkTapTapInstall -> " + BiliSDK.checkTapTapInstall(activity));
        BiliSDK.showAgreementWithLicence();
        BiliSDK.showAgreementWithPrivacy();
        step("customer service");
        BiliSDK.showAIHelpWebView("https://cs.example/help", "role-1", "Hero");
        BiliSDK.fetchCSUnreadMessageCount("role-1");
        BiliSDK.fetchUserMessages();
        BiliSDK.openUserMailView();
        step("toast and dialog (the dialog falls in the 2 s throttle)");
        BiliSDK.setAndroidText("Welcome back");
        idle();
        // The dialog comes within the 2 s throttle of the toast, so the printed dialog state is
        // expected to be false.
        BiliSDK.setDialogToastText("Maintenance at 04:00");
        idle();
        System.out.println("toast shown: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        System.out.println("dialog shown: " + (org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null));
        step("pay (the billing stand-in answers unpaid)");
        BiliSDK.pay(1L, "user", "Hero", 600, 60, "order-1", "60 gems", "60 gems", "", "", "sign");
        step("overlay from the stand-in server at " + server.url());
        // The overlay root is reachable only through StageOn's weak reference, which stays null
        // until the overlay is built.
        BiliSDK.checkUserOpen("user-1", "demo-popup", 200, 0);
        StorySceneRoot root = waitFor(() -> StageOn.getInstance().sceneRootWeakReference == null
                ? null : StageOn.getInstance().sceneRootWeakReference.get());
        System.out.println("overlay on the activity: " + (root.getParent() != null)
                + ", menu icon shown: " + root.isShowing(MenuScene.class));
        BiliSDK.showWindow("1001");
        // Returns root once StoryListScene shows; the result is ignored because root is already
        // held.
        waitFor(() -> root.isShowing(StoryListScene.class) ? root : null);
        ListView list = root.findViewById(com.base.flotingplot.R.id.umav_list_view);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built without a recycled view to print its option text and every gain,
            // with line breaks shown as slashes.
            View row = list.getAdapter().getView(i, null, list);
            System.out.println("option: " + ((TextView) row.findViewById(com.base.flotingplot.R.id.item_option)).getText());
            ViewGroup gains = row.findViewById(com.base.flotingplot.R.id.item_gains_layout);
            for (int g = 0; g < gains.getChildCount(); g++) {
                System.out.println("  gain: " + ((TextView) gains.getChildAt(g).findViewById(com.base.flotingplot.R.id.item_gain))
                        .getText().toString().replace("\n", " / "));
            }
        }
        // After idling, a null parent confirms the overlay was taken off the activity.
        BiliSDK.closeUserLogout();
        idle();
        System.out.println("overlay closed: " + (root.getParent() == null));

        step("resource download from a stand-in CDN");
        // the flags were fetched by init; the switch is on once their answer is in
        waitFor(() -> BiliSDK.getSdk_DownloadIsOpen() ? Boolean.TRUE : null);
        System.out.println("getSdk_DownloadIsOpen -> " + BiliSDK.getSdk_DownloadIsOpen());
        File work = Files.createTempDirectory("unity-host").toFile();
        File cdnDir = new File(work, "cdn");
        File gameDir = new File(work, "game");
        // Registers 262144 total, free and available blocks for the game folder, so space queries
        // on it in Robolectric return these numbers.
        ShadowStatFs.registerStats(gameDir, 262144, 262144, 262144);
        StandInServer cdn = new StandInServer(cdnDir);
        List<String> lines = new ArrayList<>();
        long total = 0;
        for (int i = 0; i < 3; i++) {
            byte[] bytes = ("resource file " + i + " for the game").getBytes(StandardCharsets.UTF_8);
            // One tmp file is reused; each round hashes it before the next overwrite.
            File tmp = new File(work, "tmp");
            Files.write(tmp.toPath(), bytes);
            String extra = "chr/10" + i + ".bundle";
            String name = BumaDownloadAlgorithms.calcHName(extra, bytes.length, BumaDownloadAlgorithms.calcFileXXH64(tmp));
            String path = "dat/" + name.substring(0, 2) + "/" + name;
            new File(cdnDir, path).getParentFile().mkdirs();
            Files.write(new File(cdnDir, path).toPath(), bytes);
            // Same line format as ResourceDownloadTest: path,size,md5,extra.
            lines.add(path + "," + bytes.length + "," + Md5Util.md5(tmp) + "," + extra);
            total += bytes.length;
        }
        File listFile = new File(work, "list.txt");
        Files.write(listFile.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        BiliSDK.MultiFileDownloadRequest(new String[]{cdn.url() + "/"}, gameDir.getAbsolutePath(), listFile.getAbsolutePath(), total);
        // Waits on the finished flag rather than the Unity callback, then idles so posted work
        // runs before the getters print.
        waitFor(() -> BiliSDK.getSdk_DownloadIsFinished() ? Boolean.TRUE : null);
        idle();
        System.out.println("getSdk_DownloadProgress -> " + BiliSDK.getSdk_DownloadProgress());
        System.out.println("getSdk_DownloadSize -> " + BiliSDK.getSdk_DownloadSize() + " of " + total);
        System.out.println("getSdk_DownloadIsFinished -> " + BiliSDK.getSdk_DownloadIsFinished());
        System.out.println("getSdk_GetComplectedUrls(10) -> " + Arrays.toString(BiliSDK.getSdk_GetComplectedUrls(10)));
        System.out.println("getSdk_DownloadListFilePath -> " + BiliSDK.getSdk_DownloadListFilePath());
        System.out.println("getSavedSdk_DownloadListFilePath -> " + BiliSDK.getSavedSdk_DownloadListFilePath());
        // Only the CDN server stops here; the main server serves the logout and exit calls and
        // stops last.
        cdn.stop();

        step("logout, exit");
        BiliSDK.logout();
        BiliSDK.isLogin();
        BiliSDK.exit();
        BiliSDK.appDestroy();
        idle();
        server.stop();
    }

    private static <T> T waitFor(Supplier<T> value) throws InterruptedException {
        // 10 s deadline; each 20 ms poll also idles the looper so posted messages can run.
        long deadline = System.currentTimeMillis() + 10_000;
        T result;
        // The assignment in the condition keeps the last value read, which is null when the
        // deadline passes.
        while ((result = value.get()) == null && System.currentTimeMillis() < deadline) {
            idle();
            Thread.sleep(20);
        }
        return result;
    }

    private static void step(String name) {
        System.out.println("--- " + name);
    }

    private static void idle() {
        // Runs everything queued on the main looper, which Robolectric holds until asked in its
        // paused mode.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
