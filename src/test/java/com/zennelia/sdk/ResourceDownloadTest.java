/*
 * End-to-end tests of BiliSDK's batch resource download against DownloadFixture's HTTP server and
 * folders. serve stores content in the fixture's cdn folder under dat/<first two name
 * characters>/<name>, with the name from BumaDownloadAlgorithms. It returns the list line
 * path,size,md5,extra. listFile joins such lines into a list file. MultiFileDownloadRequest then
 * takes base URLs, the target folder, that list file and the total byte count. Results arrive
 * asynchronously as Unity messages, so each test waits for a finish or error callback before
 * checking files and the getSdk_ status getters.
 */
package com.zennelia.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.calvalio.lib.downloader.DownloadFixture;
import com.calvalio.lib.downloader.internal.util.Md5Util;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourceDownloadTest {
    @Rule
    // BiliSDK.init starts the downloader once the game's activity runs, as in the game
    public DownloadFixture fixture = new DownloadFixture("game", false);

    @Before
    public void setUp() throws Exception {
        // The activity must be current before init, which otherwise reports failure.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        BiliSDK.init();
    }

    private String serve(String content, String extra) throws Exception {
        return serve(content.getBytes(StandardCharsets.UTF_8), extra);
    }

    /** Puts a file on the server under the name the verifier expects and returns its list line. */
    private String serve(byte[] bytes, String extra) throws Exception {
        // The bytes go to a temporary file first because calcFileXXH64 and Md5Util read files; the
        // same bytes are then written under the hashed path.
        File tmp = fixture.newFile();
        Files.write(tmp.toPath(), bytes);
        String name = BumaDownloadAlgorithms.calcHName(extra, bytes.length, BumaDownloadAlgorithms.calcFileXXH64(tmp));
        // For a name beginning XY the file lands at dat/XY/<name>, matching the layout the
        // verifier checks.
        String path = "dat/" + name.substring(0, 2) + "/" + name;
        File file = new File(fixture.cdn, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return path + "," + bytes.length + "," + Md5Util.md5(tmp) + "," + extra;
    }

    private File listFile(List<String> lines) throws Exception {
        File list = fixture.newFile();
        Files.write(list.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        return list;
    }

    private static long size(String line) {
        // The second comma-separated field is the byte count.
        return Long.parseLong(line.split(",")[1]);
    }

    /** Where the batch keeps a line's file: the last two path segments under the download folder. */
    private File local(String line) {
        // For dat/xy/NAME this yields <dir>/xy/NAME.
        String[] parts = line.split(",")[0].split("/");
        return new File(fixture.dir, parts[parts.length - 2] + "/" + parts[parts.length - 1]);
    }

    private static String unity(String method) {
        return BiliSDKTest.unityMessage(method);
    }

    @Test
    public void batchDownloadsEveryLineAndReportsToUnity() throws Exception {
        List<String> lines = new ArrayList<>();
        long total = 0;
        // Three small files; total sums their sizes for the expected download size.
        for (int i = 0; i < 3; i++) {
            lines.add(serve("resource number " + i + " of the batch", "chr/10" + i + ".bundle"));
            total += size(lines.get(i));
        }
        // The base URL here ends with a slash, while the other tests pass it without one.
        BiliSDK.MultiFileDownloadRequest(new String[]{fixture.server.url() + "/"}, fixture.dir.getAbsolutePath(),
                listFile(lines).getAbsolutePath(), total);
        // Waiting for either callback keeps a failed batch from running into the timeout; the next
        // assert tells which one came.
        DownloadFixture.waitFor(() -> unity("onGSDownLoadFinishCallBcak") != null || unity("onGSDownLoadFinishErrorCallBcak") != null);

        assertEquals("", unity("onGSDownLoadFinishCallBcak"));
        for (String line : lines) {
            assertArrayEquals(Files.readAllBytes(new File(fixture.cdn, line.split(",")[0]).toPath()),
                    Files.readAllBytes(local(line).toPath()));
        }
        assertTrue(BiliSDK.getSdk_DownloadIsFinished());
        assertEquals(1.0f, BiliSDK.getSdk_DownloadProgress(), 0.0001f);
        assertEquals(total, BiliSDK.getSdk_DownloadSize());
        // Asking for up to 10 completed URLs must give exactly the 3 paths.
        List<String> completed = Arrays.asList(BiliSDK.getSdk_GetComplectedUrls(10));
        assertEquals(3, completed.size());
        for (String line : lines) {
            assertTrue(completed.toString(), completed.contains(line.split(",")[0]));
        }
        // The completed list file must exist and be the same path that is reported as saved.
        String completedFile = BiliSDK.getSdk_DownloadListFilePath();
        assertTrue(new File(completedFile).isFile());
        assertEquals(completedFile, BiliSDK.getSavedSdk_DownloadListFilePath());
    }

    @Test
    public void largeLineComesInRangedBlocks() throws Exception {
        // 31 MiB of seeded random bytes, large enough that the test expects a HEAD request and
        // more than one ranged GET.
        byte[] bytes = new byte[31 * 1024 * 1024];
        new java.util.Random(7).nextBytes(bytes);
        String line = serve(bytes, "bgm/large.awb");
        BiliSDK.MultiFileDownloadRequest(new String[]{fixture.server.url()}, fixture.dir.getAbsolutePath(),
                listFile(Arrays.asList(line)).getAbsolutePath(), bytes.length);
        DownloadFixture.waitFor(() -> unity("onGSDownLoadFinishCallBcak") != null || unity("onGSDownLoadFinishErrorCallBcak") != null);
        assertEquals("", unity("onGSDownLoadFinishCallBcak"));
        assertArrayEquals(bytes, Files.readAllBytes(local(line).toPath()));
        String path = "/" + line.split(",")[0];
        assertTrue(fixture.server.requests().contains("HEAD " + path));
        // Requests are recorded as method and path, plus the Range value for ranged reads.
        assertTrue(fixture.server.requests().stream().filter(r -> r.matches("GET " + path + " bytes=\\d+-\\d+")).count() > 1);
    }

    @Test
    public void failedFilesAreNamedAndRetryCompletesTheBatch() throws Exception {
        String good = serve("a resource the server has right", "chr/200.bundle");
        String badMd5 = serve("a resource whose md5 check fails", "chr/201.bundle");
        // no md5 in this line, so only the name check of BumaDownloadAlgorithms can catch it
        String badName = serve("a resource whose name check fails", "chr/202.bundle").replaceFirst(",[0-9a-f]{32},", ",,");
        List<byte[]> rightBytes = new ArrayList<>();
        // Flipping the low bit of the first server byte keeps each size. It breaks the md5 of one
        // line and the hashed name of the other. The right bytes are kept for the retry.
        for (String line : Arrays.asList(badMd5, badName)) {
            File file = new File(fixture.cdn, line.split(",")[0]);
            byte[] bytes = Files.readAllBytes(file.toPath());
            rightBytes.add(bytes.clone());
            bytes[0] ^= 1;
            Files.write(file.toPath(), bytes);
        }

        BiliSDK.MultiFileDownloadRequest(new String[]{fixture.server.url()}, fixture.dir.getAbsolutePath(),
                listFile(Arrays.asList(good, badMd5, badName)).getAbsolutePath(), size(good) + size(badMd5) + size(badName));
        DownloadFixture.waitFor(() -> unity("onGSDownLoadFinishErrorCallBcak") != null);
        JSONObject error = new JSONObject(unity("onGSDownLoadFinishErrorCallBcak"));
        List<String> failed = new ArrayList<>();
        for (int i = 0; i < error.getJSONArray("failPaths").length(); i++) {
            failed.add(error.getJSONArray("failPaths").getString(i));
        }
        // Exactly the two corrupted paths are reported, the good file is saved, the bad-name file
        // is not left on disk, and the batch counts as unfinished.
        assertEquals(2, failed.size());
        assertTrue(failed.contains(badMd5.split(",")[0]));
        assertTrue(failed.contains(badName.split(",")[0]));
        assertTrue(local(good).isFile());
        assertFalse(local(badName).exists());
        assertFalse(BiliSDK.getSdk_DownloadIsFinished());

        // The server copies are restored so the retry can succeed.
        Files.write(new File(fixture.cdn, badMd5.split(",")[0]).toPath(), rightBytes.get(0));
        Files.write(new File(fixture.cdn, badName.split(",")[0]).toPath(), rightBytes.get(1));
        // the player taps retry a moment later; by then the pool has let the failed tasks go
        long tap = System.currentTimeMillis() + 1000;
        DownloadFixture.waitFor(() -> System.currentTimeMillis() > tap);
        BiliSDK.getSdk_retryListFile();
        // The finish callback was absent after the failed round, so its arrival marks the retried
        // batch as done.
        DownloadFixture.waitFor(() -> unity("onGSDownLoadFinishCallBcak") != null);
        assertArrayEquals(rightBytes.get(0), Files.readAllBytes(local(badMd5).toPath()));
        assertArrayEquals(rightBytes.get(1), Files.readAllBytes(local(badName).toPath()));
        assertTrue(BiliSDK.getSdk_DownloadIsFinished());
    }

    @Test
    public void downloaderSwitchFollowsTheFeatureFlag() throws Exception {
        // The flags file sits in the cdn folder at feature/flags and is reached by pointing
        // featureflag.base_url at the fixture server.
        File flags = new File(fixture.cdn, "feature/flags");
        flags.getParentFile().mkdirs();
        System.setProperty("featureflag.base_url", fixture.server.url());
        try {
            // Value 1 then 0: each round rewrites the flag, forces a fresh init and waits until
            // getSdk_DownloadIsOpen matches, so the switch is shown turning both ways.
            for (String value : new String[]{"1", "0"}) {
                Files.write(flags.toPath(), ("{\"data\":{\"dataMap\":{\"game_res_downloader\":\"" + value + "\"}}}")
                        .getBytes(StandardCharsets.UTF_8));
                BiliSDK.isInit = false;
                BiliSDK.init();
                // the publisher SDK's init fetches the flags; the switch turns once its answer is in
                DownloadFixture.waitFor(() -> BiliSDK.getSdk_DownloadIsOpen() == "1".equals(value));
            }
        } finally {
            // Cleared in finally so later tests do not fetch flags from this server.
            System.clearProperty("featureflag.base_url");
        }
    }
}
