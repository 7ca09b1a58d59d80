/*
 * Exercises GscDownloader end to end against the fixture's local file server. It covers enqueue
 * and synchronous execute, MD5 checks, pause with a ranged resume, cancel, a missing file and a
 * full disk, a refused range, multi-block downloads, tasks saved to and restored from the
 * provider, and reuse of an earlier download. Asynchronous tests attach an Outcome listener and
 * poll it with DownloadFixture.waitFor, which idles the main looper so callbacks get delivered;
 * synchronous tests read the returned Result. Many assertions count the request lines the server
 * logged (method, path and any Range value) to prove what was or was not fetched.
 */
package com.calvalio.lib.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.calvalio.lib.downloader.internal.core.DownloadPool;

import com.calvalio.lib.downloader.internal.util.Md5Util;
import com.calvalio.lib.downloader.listener.DownloadErrorInfo;
import com.calvalio.lib.downloader.listener.DownloadListener;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class GscDownloaderTest {
    @Rule
    public DownloadFixture fixture = new DownloadFixture("downloads");

    /**
     * Looks up the task's progress by its id. The checked RemoteException becomes an
     * AssertionError so the call fits inside waitFor's BooleanSupplier lambdas.
     */
    private int progress(Task task) {
        try {
            return GscDownloader.getInstance(fixture.app).queryProgress(task.getTaskId());
        } catch (android.os.RemoteException e) {
            throw new AssertionError(e);
        }
    }

    /** Records the last finish or error a task reports. */
    static class Outcome implements DownloadListener {
        /**
         * Each callback overwrites this value, so it holds only the latest event: "finish <path>",
         * "error", "pause" or "cancel". Null means nothing has been reported yet.
         */
        final AtomicReference<String> state = new AtomicReference<>();
        /**
         * Only onError sets this, and later events leave it alone, so a test can read the error
         * code even after the task goes on to finish.
         */
        final AtomicReference<DownloadErrorInfo> error = new AtomicReference<>();

        @Override
        public void onFinish(String taskId, DownloadInfo info) {
            // Tests compare this string with the expected target path, which checks both that the
            // task succeeded and where the file landed.
            state.set("finish " + info.getPath());
        }

        @Override
        public void onError(String taskId, DownloadErrorInfo errorInfo) {
            error.set(errorInfo);
            state.set("error");
        }

        @Override
        public void onPause(String taskId, long totalSize, long loadedSize) {
            state.set("pause");
        }

        @Override
        public void onCancel(String taskId) {
            state.set("cancel");
        }
    }

    @Test
    public void enqueueAndExecuteLandTheFile() throws Exception {
        // serve seeds the random bytes with their size, and the test keeps them to compare the
        // landed file byte for byte.
        byte[] bytes = fixture.serve("files/a.bin", 200_000);
        Outcome outcome = new Outcome();
        // The expected MD5 is computed from the server's own copy, so verification passes only if
        // every byte arrived intact.
        GscDownloader.get(fixture.app).create(fixture.server.url() + "/files/a.bin").into(fixture.dir.getPath()).fileName("a.bin")
                .md5(Md5Util.md5(new File(fixture.cdn, "files/a.bin"))).addListener(outcome).build().enqueue();
        DownloadFixture.waitFor(() -> outcome.state.get() != null);
        assertEquals("finish " + new File(fixture.dir, "a.bin").getPath(), outcome.state.get());
        assertArrayEquals(bytes, Files.readAllBytes(new File(fixture.dir, "a.bin").toPath()));

        byte[] other = fixture.serve("files/b.bin", 150_000);
        // createOkio with execute runs synchronously and returns a Result instead of reporting
        // through callbacks.
        Result<Boolean> result = GscDownloader.get(fixture.app).createOkio(fixture.server.url() + "/files/b.bin")
                .into(fixture.dir.getPath()).fileName("b.bin").build().execute();
        assertTrue(result.isSuccess());
        assertArrayEquals(other, Files.readAllBytes(new File(fixture.dir, "b.bin").toPath()));
        // a second run knows the whole file by its size and fetches nothing
        assertTrue(GscDownloader.get(fixture.app).createOkio(fixture.server.url() + "/files/b.bin").into(fixture.dir.getPath())
                .fileName("b.bin").totalSize(other.length).build().execute().isSuccess());
        // Counting the logged GET lines proves it: one from the first run and none from the
        // second.
        assertEquals(1, fixture.server.requests().stream().filter(r -> r.startsWith("GET /files/b.bin")).count());
    }

    @Test
    public void wrongMd5FailsWithTheVerifierError() throws Exception {
        fixture.serve("files/m.bin", 50_000);
        // The given MD5 does not match the served bytes, so the task must fail verification. The
        // test expects 305 among the Result's codes and no file under the target name.
        Result<Boolean> result = GscDownloader.get(fixture.app).create(fixture.server.url() + "/files/m.bin")
                .into(fixture.dir.getPath()).fileName("m.bin").md5("00000000000000000000000000000000").build().execute();
        assertFalse(result.isSuccess());
        // Passing the code list as the message shows every code if the assertion fails.
        assertTrue(String.valueOf(result.errorCodesOrNull()), result.errorCodesOrNull().contains(305));
        assertFalse(new File(fixture.dir, "m.bin").exists());
    }

    @Test
    public void pausedTaskResumesWithRangeAndCancelDropsIt() throws Exception {
        // 400,000 bytes at speed limit 100 keeps the download running long enough to be paused
        // partway.
        byte[] bytes = fixture.serve("files/c.bin", 400_000);
        Outcome outcome = new Outcome();
        Task task = GscDownloader.get(fixture.app).create(fixture.server.url() + "/files/c.bin").into(fixture.dir.getPath())
                .fileName("c.bin").speedLimit(100).addListener(outcome).build();
        task.enqueue();
        GscDownloader downloader = GscDownloader.getInstance(fixture.app);
        // Pausing only once progress reaches 10 leaves a partial .temp file for the resume step.
        DownloadFixture.waitFor(() -> progress(task) >= 10);
        assertTrue(downloader.pause(task.getTaskId()));
        DownloadFixture.waitFor(() -> "pause".equals(outcome.state.get()));
        DownloadFixture.waitFor(() -> progress(task) == 0); // the paused task has left the pool
        // The kept part must be neither empty nor complete, or the resume would prove nothing.
        long kept = new File(fixture.dir, "c.bin.temp").length();
        assertTrue(kept > 0 && kept < bytes.length);

        // A fresh request with the same url, folder and name continues from the .temp file, this
        // time with no speed limit.
        Outcome resumed = new Outcome();
        GscDownloader.get(fixture.app).create(fixture.server.url() + "/files/c.bin").into(fixture.dir.getPath()).fileName("c.bin")
                .addListener(resumed).build().enqueue();
        DownloadFixture.waitFor(() -> resumed.state.get() != null);
        assertEquals("finish " + new File(fixture.dir, "c.bin").getPath(), resumed.state.get());
        assertArrayEquals(bytes, Files.readAllBytes(new File(fixture.dir, "c.bin").toPath()));
        // A GET whose Range does not start at 0 proves the resume asked only for the missing tail.
        // The request list is printed if the check fails.
        assertTrue(fixture.server.requests().toString(), fixture.server.requests().stream()
                .anyMatch(r -> r.startsWith("GET /files/c.bin bytes=") && !r.endsWith("bytes=0-")));

        fixture.serve("files/d.bin", 400_000);
        Outcome cancelled = new Outcome();
        Task slow = GscDownloader.get(fixture.app).create(fixture.server.url() + "/files/d.bin").into(fixture.dir.getPath())
                .fileName("d.bin").speedLimit(100).addListener(cancelled).build();
        slow.enqueue();
        // Cancelling after bytes have arrived checks that cancel also removes partial data.
        DownloadFixture.waitFor(() -> progress(slow) > 0);
        assertTrue(downloader.cancel(slow.getTaskId()));
        DownloadFixture.waitFor(() -> "cancel".equals(cancelled.state.get()));
        assertFalse(new File(fixture.dir, "d.bin").exists());
        assertFalse(new File(fixture.dir, "d.bin.temp").exists());
    }

    @Test
    public void missingFileAndFullDiskFail() throws Exception {
        // retryTime(0) keeps the failure from being retried, so execute returns after the single
        // failed request.
        Result<Boolean> missing = GscDownloader.get(fixture.app).create(fixture.server.url() + "/files/none.bin")
                .into(fixture.dir.getPath()).fileName("none.bin").retryTime(0).build().execute();
        assertFalse(missing.isSuccess());
        assertFalse(missing.errorCodesOrNull().isEmpty());
        // The logged line has no Range part, since there was no partial file to resume from.
        assertTrue(fixture.server.requests().contains("GET /files/none.bin"));
        assertFalse(new File(fixture.dir, "none.bin").exists());

        fixture.serve("files/big.bin", 100_000);
        // 8 KB is well below big.bin's 100,000 bytes, so the space check must fail with 606 before
        // any file lands.
        ShadowStatFs.registerStats(fixture.dir, 16, 2, 2); // 8 KB free
        Result<Boolean> full = GscDownloader.get(fixture.app).create(fixture.server.url() + "/files/big.bin")
                .into(fixture.dir.getPath()).fileName("big.bin").retryTime(0).build().execute();
        assertTrue(String.valueOf(full.errorCodesOrNull()), full.errorCodesOrNull().contains(606));
        assertFalse(new File(fixture.dir, "big.bin").exists());
    }

    @Test
    public void refusedRangeRestartsFromZero() throws Exception {
        byte[] bytes = fixture.serve("files/e.bin", 30_000);
        // a stale partial file longer than the server's file: its Range is refused with 416
        Files.write(new File(fixture.dir, "e.bin.temp").toPath(), new byte[40_000]);
        // The task first asks for bytes=40000-, the length of the leftover file. After that range
        // is refused it must drop the partial data and fetch the whole file with a plain GET, and
        // the two request lines below prove both steps.
        Result<Boolean> result = GscDownloader.get(fixture.app).create(fixture.server.url() + "/files/e.bin")
                .into(fixture.dir.getPath()).fileName("e.bin").build().execute();
        assertTrue(result.isSuccess());
        assertArrayEquals(bytes, Files.readAllBytes(new File(fixture.dir, "e.bin").toPath()));
        assertTrue(fixture.server.requests().toString(), fixture.server.requests().contains("GET /files/e.bin bytes=40000-"));
        assertTrue(fixture.server.requests().toString(), fixture.server.requests().contains("GET /files/e.bin"));
    }

    @Test
    public void largeFileComesInRangedBlocks() throws Exception {
        // A 31 MB file fetched with createMulti. The MD5 check confirms that the blocks were
        // joined in the right order.
        byte[] bytes = fixture.serve("files/large.bin", 31 * 1024 * 1024);
        Outcome outcome = new Outcome();
        GscDownloader.get(fixture.app).createMulti(fixture.server.url() + "/files/large.bin").into(fixture.dir.getPath())
                .fileName("large.bin").md5(Md5Util.md5(new File(fixture.cdn, "files/large.bin"))).addListener(outcome).build().enqueue();
        DownloadFixture.waitFor(() -> outcome.state.get() != null);
        assertEquals("finish " + new File(fixture.dir, "large.bin").getPath(), outcome.state.get());
        assertArrayEquals(bytes, Files.readAllBytes(new File(fixture.dir, "large.bin").toPath()));
        // A HEAD request plus more than one closed-range GET show that the file came in parts
        // rather than in one stream.
        assertTrue(fixture.server.requests().contains("HEAD /files/large.bin"));
        long blocks = fixture.server.requests().stream().filter(r -> r.matches("GET /files/large.bin bytes=\\d+-\\d+")).count();
        assertTrue(fixture.server.requests().toString(), blocks > 1);
    }

    /** Whether the provider holds a saved task for the url (Room is read off the main thread). */
    private boolean savedInProvider(String url) {
        FutureTask<Boolean> query = new FutureTask<>(() -> {
            // The provider's authority is the package name plus .okdownloader.provider. Each row's
            // _url column is compared with url.
            try (Cursor cursor = fixture.app.getContentResolver().query(
                    Uri.parse("content://" + fixture.app.getPackageName() + ".okdownloader.provider"), null, null, null, null)) {
                // A null cursor skips the loop and counts as no saved row.
                while (cursor != null && cursor.moveToNext()) {
                    if (url.equals(cursor.getString(cursor.getColumnIndexOrThrow("_url")))) {
                        return true;
                    }
                }
                return false;
            }
        });
        // The query runs on a new thread while get() blocks the test thread until it ends. Any
        // failure is rethrown as an AssertionError.
        new Thread(query).start();
        try {
            return query.get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void unfinishedTaskIsSavedAndRestoredByTheNextStart() throws Exception {
        // The monitor is started by hand here, before the wifi-only task checks the network.
        DefaultNetworkMonitor.getInstance().init(fixture.app);
        byte[] bytes = fixture.serve("files/w.bin", 80_000);
        String url = fixture.server.url() + "/files/w.bin";
        Outcome waiting = new Outcome();
        // wifi only, on a mobile network: the task waits in the pool, its row in the database
        GscDownloader.get(fixture.app).create(url).into(fixture.dir.getPath()).fileName("w.bin").networkOn(1)
                .addListener(waiting).build().enqueue();
        DownloadFixture.waitFor(() -> waiting.error.get() != null);
        // 604 is the code this test expects for a wifi-only task on a mobile network.
        assertEquals(604, waiting.error.get().getErrorCode());
        // Polls until the row shows up in the provider instead of checking once.
        DownloadFixture.waitFor(() -> savedInProvider(url));
        // the process goes away: nothing of the task is left in memory, only the saved row
        GscDownloader.getInstance(fixture.app).pauseAll();
        // The row survives pauseAll, so the restart below can only rely on the database.
        assertTrue(savedInProvider(url));

        // Wifi is switched on first, so the restored task passes its network check as soon as it
        // is read back.
        fixture.network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // the next start reads the saved tasks back, what GscDownloader does when it is created
        DownloadPool.Companion.getINSTANCE().initialize(fixture.app, GscDownloader.get(fixture.app));
        File restored = new File(fixture.dir, "w.bin");
        // No listener of this test is attached to the restored task, so the test polls the file's
        // length instead.
        DownloadFixture.waitFor(() -> restored.length() == bytes.length);
        assertArrayEquals(bytes, Files.readAllBytes(restored.toPath()));
        // After the task finishes, its saved row is removed from the provider.
        DownloadFixture.waitFor(() -> !savedInProvider(url));
    }

    @Test
    public void recordLetsASecondDownloadReuseTheFile() throws Exception {
        byte[] bytes = fixture.serve("files/r.bin", 60_000);
        String url = fixture.server.url() + "/files/r.bin";
        String md5 = Md5Util.md5(new File(fixture.cdn, "files/r.bin"));
        Outcome first = new Outcome();
        // The first download, with its MD5, leaves a record that the second request can reuse.
        GscDownloader.get(fixture.app).create(url).into(fixture.dir.getPath()).fileName("r1.bin").md5(md5).addListener(first).build().enqueue();
        DownloadFixture.waitFor(() -> first.state.get() != null);

        File other = fixture.newFolder("other");
        Outcome second = new Outcome();
        // Same url and MD5 but a different folder and file name. The second task must complete
        // from the first download's file.
        GscDownloader.get(fixture.app).create(url).into(other.getPath()).fileName("r2.bin").md5(md5).addListener(second).build().enqueue();
        DownloadFixture.waitFor(() -> second.state.get() != null);
        assertEquals("finish " + new File(other, "r2.bin").getPath(), second.state.get());
        assertArrayEquals(bytes, Files.readAllBytes(new File(other, "r2.bin").toPath()));
        // Only one GET for r.bin in total proves that the second task fetched nothing.
        assertEquals(1, fixture.server.requests().stream().filter(r -> r.startsWith("GET /files/r.bin")).count());
    }
}
