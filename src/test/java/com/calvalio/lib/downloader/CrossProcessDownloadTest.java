/*
 * Robolectric test of a cross-process download. One JVM plays both the client and ProcessService,
 * whose binder is returned for bindService. The client enqueues a speed-limited task, and
 * deliverToDownloadProcess runs the client's service starts. The test pauses once the temp file
 * has data and checks the partial file. It then enqueues the same URL and name again and expects
 * the full bytes under the final name.
 */
package com.calvalio.lib.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.calvalio.lib.downloader.internal.process.ProcessService;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class CrossProcessDownloadTest {
    @Rule
    public DownloadFixture fixture = new DownloadFixture("downloads");
    private ServiceController<ProcessService> service;

    @Before
    public void setUp() throws Exception {
        // Android's part: the ":download" process hosts ProcessService, and binding to it hands its
        // binder to the client. One JVM plays both processes, told apart by their pids.
        ShadowProcess.setPid(1000);
        // The service is created here but started only through deliverToDownloadProcess, so each
        // start arrives when the test delivers it.
        service = Robolectric.buildService(ProcessService.class).create();
        // Any bindService for ProcessService gets the binder from onBind(null).
        shadowOf(fixture.app).setComponentNameAndServiceForBindService(
                new ComponentName(fixture.app, ProcessService.class), service.get().onBind(null));
    }

    /**
     * Delivers each start of the service, as the download process receives them, up to the one that
     * hands over the task; the client has registered its callback before that one.
     */
    private void deliverToDownloadProcess() throws InterruptedException {
        Intent start;
        do {
            // Waits for the next start the client made, takes it off the queue and runs it through
            // onStartCommand.
            DownloadFixture.waitFor(() -> shadowOf(fixture.app).peekNextStartedService() != null);
            start = shadowOf(fixture.app).getNextStartedService();
            // A start with extras carries the task, so the pid is switched before it and the task
            // runs as the download process.
            if (start.getExtras() != null) {
                ShadowProcess.setPid(2000);
            }
            service.withIntent(start).startCommand(0, 1);
        } while (start.getExtras() == null);
    }

    @Test
    public void crossProcessTaskRunsInTheServiceTakesPauseAndReportsBack() throws Exception {
        // serve returns the bytes the server will send, kept for the final comparison.
        byte[] bytes = fixture.serve("files/x.bin", 400_000);
        String url = fixture.server.url() + "/files/x.bin";
        GscDownloaderTest.Outcome outcome = new GscDownloaderTest.Outcome();
        // speedLimit(100) slows the transfer so the pause can land while the file is still
        // partial.
        AsyncableTask task = GscDownloader.get(fixture.app).create(url).into(fixture.dir.getPath()).fileName("x.bin")
                .speedLimit(100).addListener(outcome).asCrossProcess().build();
        task.enqueue();
        deliverToDownloadProcess();
        // Data in x.bin.temp shows the service side is writing.
        DownloadFixture.waitFor(() -> new File(fixture.dir, "x.bin.temp").length() > 0);
        assertTrue(GscDownloader.getInstance(fixture.app).pause(task.getTaskId()));
        DownloadFixture.waitFor(() -> "pause".equals(outcome.state.get()));
        DownloadFixture.waitFor(() -> progress(task) == 0); // the service's task has left its pool
        // A temp file shorter than the source means the pause stopped a partial download.
        assertTrue(new File(fixture.dir, "x.bin.temp").length() < bytes.length);

        GscDownloaderTest.Outcome resumed = new GscDownloaderTest.Outcome();
        // A second task for the same URL, folder and name, without a speed limit, runs to the end.
        GscDownloader.get(fixture.app).create(url).into(fixture.dir.getPath()).fileName("x.bin").addListener(resumed)
                .asCrossProcess().build().enqueue();
        deliverToDownloadProcess();
        DownloadFixture.waitFor(() -> resumed.state.get() != null);
        // Outcome records "finish" and the final path; the file now has its final name x.bin.
        assertEquals("finish " + fixture.dir.getPath() + "/x.bin", resumed.state.get());
        assertArrayEquals(bytes, Files.readAllBytes(new File(fixture.dir, "x.bin").toPath()));
    }

    private int progress(AsyncableTask task) {
        try {
            // queryProgress can throw RemoteException; turning it into an AssertionError lets the
            // lambdas passed to waitFor call progress.
            return GscDownloader.getInstance(fixture.app).queryProgress(task.getTaskId());
        } catch (android.os.RemoteException e) {
            throw new AssertionError(e);
        }
    }
}
