package com.calvalio.lib.downloader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import standin.StandInServer;

/**
 * A downloader test's world: a stand-in file server over the folder cdn, a download folder dir with
 * 1 GB free (Robolectric reports none unless told), and GscDownloader initialized on the app
 * unless the test leaves that to the code it runs.
 */
public class DownloadFixture extends TemporaryFolder {
    private final String dirName;
    private final boolean initialize;
    public File cdn;
    public File dir;
    public StandInServer server;
    public Application app;

    public DownloadFixture(String dirName) {
        this(dirName, true);
    }

    public DownloadFixture(String dirName, boolean initialize) {
        this.dirName = dirName;
        this.initialize = initialize;
    }

    @Override
    protected void before() throws Throwable {
        super.before();
        cdn = newFolder("cdn");
        dir = newFolder(dirName);
        server = new StandInServer(cdn);
        app = RuntimeEnvironment.getApplication();
        ShadowStatFs.registerStats(dir, 262144, 262144, 262144);
        if (initialize) {
            GscDownloader.initialize(app);
        }
    }

    @Override
    protected void after() {
        server.stop();
        super.after();
    }

    /** Puts size random bytes at path on the server and returns them. */
    public byte[] serve(String path, int size) throws Exception {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        File file = new File(cdn, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return bytes;
    }

    /** Makes info the active network and tells the app, as the system does on a change. */
    public void network(NetworkInfo info) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most 30 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
