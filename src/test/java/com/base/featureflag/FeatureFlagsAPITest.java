/*
 * Robolectric tests for FeatureFlagsAPI against a test server created over a temporary folder,
 * where the tests write config/flags. One test checks that fetched flags answer lookups and are
 * cached for a fresh instance. The other checks that a 404 leaves nothing, and that a fetch with
 * the server stopped falls back to the cached response. The fetch helper starts init and pumps the
 * main looper until the completion callback fires.
 */
package com.base.featureflag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FeatureFlagsAPITest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandInServer server;
    private File flags;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(folder.getRoot());
        // The file sits at the path init requests, /config/flags, so whether it exists and what it
        // holds decides the server's answer.
        flags = new File(folder.getRoot(), "config/flags");
        flags.getParentFile().mkdirs();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void fetch(FeatureFlagsAPI api, String baseUrl) throws InterruptedException {
        AtomicBoolean finished = new AtomicBoolean();
        // Only baseUrl and the callback vary between calls; the other arguments are fixed request
        // values.
        api.init(app, baseUrl, "/config/flags", "udid", "brand", "model", "15", "uid", "game", "0", "product", "1.0",
                () -> finished.set(true));
        // The loop idles the main looper every 20 ms so anything queued there can run. It fails
        // the test after 10 s without the callback.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!finished.get()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void fetchedFlagsAnswerAndAreCachedForTheNextInstance() throws Exception {
        Files.write(flags.toPath(), "{\"data\":{\"dataMap\":{\"game_res_downloader\":\"1\",\"skin\":\"blue\"}}}"
                .getBytes(StandardCharsets.UTF_8));
        FeatureFlagsAPI api = new FeatureFlagsAPI();
        // Before any fetch, the lookup gives the default.
        assertEquals("none", api.getFeatureFlagByKey("skin", "none"));
        fetch(api, server.url());
        assertTrue(server.requests().get(0).startsWith("GET /config/flags?"));
        assertEquals("blue", api.getFeatureFlagByKey("skin", "none"));
        assertEquals("none", api.getFeatureFlagByKey("missing", "none"));
        assertEquals("none", api.getFeatureFlagByKey("", "none"));
        assertEquals("1", api.getAllFeature().get("game_res_downloader"));

        // A new instance that never fetched still answers from the response cached by the first
        // fetch, through both the cache lookup and the plain one.
        FeatureFlagsAPI next = new FeatureFlagsAPI();
        assertEquals("blue", next.getCacheFeatureFlagByKey("skin", "none"));
        assertEquals("blue", next.getFeatureFlagByKey("skin", "none"));
        assertEquals("1", next.getAllFeature().get("game_res_downloader"));
    }

    @Test
    public void failedFetchFallsBackToTheCache() throws Exception {
        FeatureFlagsAPI empty = new FeatureFlagsAPI();
        fetch(empty, server.url()); // the server has no flags: 404 and nothing cached
        // With a 404 and an empty cache, getAllFeature is null, not an empty map.
        assertNull(empty.getAllFeature());

        Files.write(flags.toPath(), "{\"data\":{\"dataMap\":{\"skin\":\"red\"}}}".getBytes(StandardCharsets.UTF_8));
        fetch(new FeatureFlagsAPI(), server.url());
        // Once the server stops, the third fetch fails, yet its callback still fires. The lookup
        // then answers red from what the second fetch cached.
        server.stop();
        FeatureFlagsAPI offline = new FeatureFlagsAPI();
        fetch(offline, server.url());
        assertEquals("red", offline.getFeatureFlagByKey("skin", "none"));
    }
}
