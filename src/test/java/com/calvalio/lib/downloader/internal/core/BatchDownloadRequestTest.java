/*
 * Tests batch downloads driven by a manifest file of name,size lines fetched from a single host. A
 * malformed line is skipped while the rest download. A missing or empty manifest ends in error
 * 100, and the empty one, run with the foreground service requested, leaves DownloadServiceHelper
 * holding no extra task. A batch started offline fails with 608 and finishes on retry once the
 * network is back. CompletionTracker reads non-ASCII paths back exactly as written. Each test
 * polls the Outcome listener, which keeps only the last finish or error.
 */
package com.calvalio.lib.downloader.internal.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.calvalio.lib.downloader.DefaultNetworkMonitor;
import com.calvalio.lib.downloader.DownloadFixture;
import com.calvalio.lib.downloader.FailRecord;
import com.calvalio.lib.downloader.GscDownloader;
import com.calvalio.lib.downloader.listener.BatchDownloadListener;
import com.calvalio.lib.downloader.service.DownloadServiceHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class BatchDownloadRequestTest {
    @Rule
    public DownloadFixture fixture = new DownloadFixture("batch");

    /** Holds "finish" or "error <code>", whichever the batch reported last. */
    static class Outcome implements BatchDownloadListener {
        /**
         * Only onError and onFinish write this value, so it holds the last terminal event of the
         * batch; per-task and progress callbacks are ignored.
         */
        final AtomicReference<String> state = new AtomicReference<>();

        public void onStart() { }
        public void onOneTaskSuccess(String path, String targetFile) { }
        public void onOneTaskFailed(String path, String errorMsg) { }
        public void onLoading(long speed, long totalSize, long downloadedSize) { }
        public void onError(int errorCode, String errorMsg, List<FailRecord> records, String file) {
            state.set("error " + errorCode);
        }
        public void onFinish() {
            state.set("finish");
        }
    }

    /**
     * Every batch uses the fixture's server as its only host and the fixture folder as its target.
     * A null list passes no manifest path at all.
     */
    private BatchDownloadRequest batch(File list, long total, Outcome outcome) {
        return GscDownloader.get(fixture.app).createBatch().hostList(Arrays.asList(fixture.server.url()))
                .downloadListFile(list == null ? null : list.getPath()).into(fixture.dir.getPath()).totalSize(total)
                .networkOn(3).addListener(outcome);
    }

    @Test
    public void anUnparsableLineLaterInTheManifestSkipsOnlyItself() throws Exception {
        byte[] a = fixture.serve("a.bin", 20_000);
        byte[] b = fixture.serve("b.bin", 30_000);
        File list = fixture.newFile();
        // The middle line ",5" has an empty name. The batch must skip it and still download b.bin
        // on the line after it, within a total of a.length + b.length.
        Files.write(list.toPath(), ("a.bin," + a.length + "\n,5\nb.bin," + b.length).getBytes());
        Outcome outcome = new Outcome();
        batch(list, a.length + b.length, outcome).maxConcurrentTask(2).execute();
        DownloadFixture.waitFor(() -> outcome.state.get() != null);
        assertEquals("finish", outcome.state.get());
        // b.bin's full length shows that the lines after the bad one were still processed.
        assertEquals(b.length, new File(fixture.dir, "b.bin").length());
    }

    @Test
    public void nothingToDownloadIsReportedAndReleasesTheService() throws Exception {
        Outcome none = new Outcome();
        batch(null, 1, none).execute();
        DownloadFixture.waitFor(() -> none.state.get() != null);
        assertEquals("error 100", none.state.get());

        // activeTasks is a private static map, so reflection reads it. Comparing its size before
        // and after shows the failed batch left no entry behind.
        Field field = DownloadServiceHelper.class.getDeclaredField("activeTasks");
        field.setAccessible(true);
        Map<?, ?> activeTasks = (Map<?, ?>) field.get(null);
        int before = activeTasks.size();
        Outcome empty = new Outcome();
        // An empty manifest with the foreground service requested must fail like a missing one and
        // release any service entry it took.
        batch(fixture.newFile(), 1, empty).foregroundService(true).execute();
        DownloadFixture.waitFor(() -> empty.state.get() != null);
        assertEquals("error 100", empty.state.get());
        assertEquals(before, activeTasks.size());
    }

    @Test
    public void retryAfterAnOfflineStartDownloadsTheBatch() throws Exception {
        DefaultNetworkMonitor.getInstance().init(fixture.app);
        byte[] a = fixture.serve("o.bin", 20_000);
        File list = fixture.newFile();
        Files.write(list.toPath(), ("o.bin," + a.length).getBytes());
        // The current network is saved so that the finally block restores it even if the assertion
        // fails, which lets retry run online.
        NetworkInfo before = fixture.app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        // A wifi NetworkInfo in the DISCONNECTED state makes the batch start offline.
        fixture.network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        Outcome outcome = new Outcome();
        BatchDownloadRequest request = batch(list, a.length, outcome);
        try {
            request.execute();
            DownloadFixture.waitFor(() -> outcome.state.get() != null);
            assertEquals("error 608", outcome.state.get());
        } finally {
            fixture.network(before);
        }
        // retry must return true. The same Outcome then sees "finish", which replaces the earlier
        // error.
        assertTrue(request.retry());
        DownloadFixture.waitFor(() -> "finish".equals(outcome.state.get()));
        assertEquals(a.length, new File(fixture.dir, "o.bin").length());
    }

    @Test
    public void completedPathsReadBackAsWritten() throws Exception {
        // Chinese characters and an accented letter check that the path's encoding survives write,
        // flush and read. readCompletedUrls(5) must return exactly that one entry.
        CompletionTracker tracker = new CompletionTracker(fixture.dir.getPath(), false);
        tracker.trackCompleted("资源/é.bin");
        tracker.flush();
        assertEquals(Collections.singletonList("资源/é.bin"), tracker.readCompletedUrls(5));
    }
}
