package com.calvalio.lib.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.calvalio.lib.downloader.internal.process.ProcessService;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CrossProcessDownloadTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandInServer server;
    private File cdn;
    private File dir;
    private Application app;
    private ServiceController<ProcessService> service;

    @Before
    public void setUp() throws Exception {
        cdn = folder.newFolder("cdn");
        dir = folder.newFolder("downloads");
        server = new StandInServer(cdn);
        app = RuntimeEnvironment.getApplication();
        ShadowStatFs.registerStats(dir, 262144, 262144, 262144);
        GscDownloader.initialize(app);
        // Android's part: the ":download" process hosts ProcessService, and binding to it hands its
        // binder to the client. One JVM plays both processes, told apart by their pids.
        ShadowProcess.setPid(1000);
        service = Robolectric.buildService(ProcessService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ProcessService.class), service.get().onBind(null));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Delivers each start of the service, as the download process receives them, up to the one that
     * hands over the task; the client has registered its callback before that one.
     */
    private void deliverToDownloadProcess() throws InterruptedException {
        Intent start;
        do {
            GscDownloaderTest.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
            start = shadowOf(app).getNextStartedService();
            if (start.getExtras() != null) {
                ShadowProcess.setPid(2000);
            }
            service.withIntent(start).startCommand(0, 1);
        } while (start.getExtras() == null);
    }

    private byte[] serve(String path, int size) throws Exception {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        File file = new File(cdn, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return bytes;
    }

    @Test
    public void crossProcessTaskRunsInTheServiceTakesPauseAndReportsBack() throws Exception {
        byte[] bytes = serve("files/x.bin", 400_000);
        String url = server.url() + "/files/x.bin";
        GscDownloaderTest.Outcome outcome = new GscDownloaderTest.Outcome();
        AsyncableTask task = GscDownloader.get(app).create(url).into(dir.getPath()).fileName("x.bin")
                .speedLimit(100).addListener(outcome).asCrossProcess().build();
        task.enqueue();
        deliverToDownloadProcess();
        GscDownloaderTest.waitFor(() -> new File(dir, "x.bin.temp").length() > 0);
        assertTrue(GscDownloader.getInstance(app).pause(task.getTaskId()));
        GscDownloaderTest.waitFor(() -> "pause".equals(outcome.state.get()));
        GscDownloaderTest.waitFor(() -> progress(task) == 0); // the service's task has left its pool
        assertTrue(new File(dir, "x.bin.temp").length() < bytes.length);

        GscDownloaderTest.Outcome resumed = new GscDownloaderTest.Outcome();
        GscDownloader.get(app).create(url).into(dir.getPath()).fileName("x.bin").addListener(resumed)
                .asCrossProcess().build().enqueue();
        deliverToDownloadProcess();
        GscDownloaderTest.waitFor(() -> resumed.state.get() != null);
        assertEquals("finish " + dir.getPath() + "/x.bin", resumed.state.get());
        assertArrayEquals(bytes, Files.readAllBytes(new File(dir, "x.bin").toPath()));
    }

    private int progress(AsyncableTask task) {
        try {
            return GscDownloader.getInstance(app).queryProgress(task.getTaskId());
        } catch (android.os.RemoteException e) {
            throw new AssertionError(e);
        }
    }
}
