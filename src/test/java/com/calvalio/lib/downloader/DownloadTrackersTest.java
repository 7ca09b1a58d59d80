/*
 * Runs one enqueued task at a time through the network and storage trackers and checks how each
 * one pauses or resumes the pool. The steps run in a fixed order. First, a task enqueued offline
 * fails with 608 and waits as pending, then finishes once the network is back. Next, a throttled
 * download is paused by an unmount broadcast. Last, a download into 8 KB of free space fails with
 * 606 and finishes after space returns and a mount broadcast arrives. Each helper idles the main
 * looper after its broadcast so the receivers run before the next step.
 */
package com.calvalio.lib.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import com.calvalio.lib.downloader.internal.core.DownloadPool;
import com.calvalio.lib.downloader.internal.core.DownloadTask;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The trackers register once, when GscDownloader first starts in a process; a Robolectric sandbox
 * of this class's own (its config differs from the other tests') gives it that first start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"standin"})
public class DownloadTrackersTest {
    @Rule
    public DownloadFixture fixture = new DownloadFixture("downloads");

    // Enqueues name from the fixture's server into the download folder under the same file name
    // and returns the listener that records its last state and error. speedLimit is passed through
    // unchanged.
    private GscDownloaderTest.Outcome download(String name, int speedLimit) {
        GscDownloaderTest.Outcome outcome = new GscDownloaderTest.Outcome();
        GscDownloader.get(fixture.app).create(fixture.server.url() + "/" + name).into(fixture.dir.getPath()).fileName(name)
                .speedLimit(speedLimit).addListener(outcome).build().enqueue();
        return outcome;
    }

    // Detailed state, connected flag and state all follow connected, so the tracker sees one
    // consistent mobile network. The fixture then broadcasts the change and idles the looper.
    private void network(boolean connected) {
        fixture.network(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, connected,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    // The media broadcast carries the storage root as a file URI. Idling afterwards lets the
    // storage tracker's receiver run before the test starts polling.
    private void media(String action) {
        fixture.app.sendBroadcast(new Intent(action, Uri.parse("file:///storage/emulated/0")));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void networkAndStorageTrackersPauseAndResumeThePool() throws Exception {
        // offline: the task waits in the pool; back online, the network tracker resumes it
        byte[] a = fixture.serve("a.bin", 100_000);
        // The network goes down before the enqueue, so the task fails its connection check at
        // once.
        network(false);
        AtomicBoolean pending = new AtomicBoolean();
        // The listener flags the moment the pool keeps the failed task as pending, which the error
        // callback alone does not show.
        DownloadPool.TaskPoolListener pool = new DownloadPool.TaskPoolListener() {
            @Override
            public void onTaskPending(DownloadTask<?> task) {
                pending.set(true);
            }
        };
        DownloadPool.Companion.getINSTANCE().addPoolListener(pool);
        GscDownloaderTest.Outcome first = download("a.bin", -1);
        DownloadFixture.waitFor(() -> first.error.get() != null);
        // 608 is the code this test expects for a task started with no connection.
        assertEquals(608, first.error.get().getErrorCode());
        DownloadFixture.waitFor(pending::get); // the pool holds it until the network is back
        DownloadPool.Companion.getINSTANCE().removePoolListener(pool);
        // Reconnecting must make the network tracker resume the pending task; otherwise the next
        // wait times out after 30 s.
        network(true);
        DownloadFixture.waitFor(() -> first.state.get().startsWith("finish"));
        assertArrayEquals(a, Files.readAllBytes(new File(fixture.dir, "a.bin").toPath()));

        // storage unmounted while downloading: the storage tracker pauses the pool
        fixture.serve("b.bin", 400_000);
        // Speed limit 100 on 400,000 bytes keeps b.bin downloading when the unmount broadcast
        // arrives.
        GscDownloaderTest.Outcome second = download("b.bin", 100);
        // Bytes in the .temp file show the transfer has begun, so the pause can only come from the
        // tracker.
        DownloadFixture.waitFor(() -> new File(fixture.dir, "b.bin.temp").length() > 0);
        media(Intent.ACTION_MEDIA_UNMOUNTED);
        DownloadFixture.waitFor(() -> "pause".equals(second.state.get()));

        // too little space: the task waits; storage mounted again, the storage tracker resumes it
        byte[] c = fixture.serve("c.bin", 100_000);
        // 2 free blocks, about 8 KB, is less than c.bin's 100,000 bytes.
        ShadowStatFs.registerStats(fixture.dir, 16, 2, 2);
        GscDownloaderTest.Outcome third = download("c.bin", -1);
        DownloadFixture.waitFor(() -> third.error.get() != null);
        // 606 is the code this test expects when the folder lacks room for the file.
        assertEquals(606, third.error.get().getErrorCode());
        // Space is restored before the mount broadcast so that the task resumed by the tracker
        // finds enough room.
        ShadowStatFs.registerStats(fixture.dir, 262144, 262144, 262144);
        media(Intent.ACTION_MEDIA_MOUNTED);
        DownloadFixture.waitFor(() -> third.state.get().startsWith("finish"));
        assertArrayEquals(c, Files.readAllBytes(new File(fixture.dir, "c.bin").toPath()));
    }
}
