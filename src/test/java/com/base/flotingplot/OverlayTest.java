/*
 * Robolectric tests for the floating overlay opened by BiliSDK.checkUserOpen. A test server seeded
 * from stubs/data answers the requests, and each access key leads to one case: auto-establish
 * button, menu, story list, no data, or failed request. The tests find the StorySceneRoot added to
 * the activity's content view, check which scenes it shows, press its views and check messages
 * through BiliSDKTest.unityMessage. The last two tests drive Report: batching events to the
 * collector, keeping refused batches on disk, and what happens without CountDownStrategy. The
 * server is static and shared by all tests, so its request log grows across them.
 */
package com.base.flotingplot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.base.flotingplot.report.Report;
import com.base.flotingplot.report.cache.Cache;
import com.base.flotingplot.report.cache.ICache;
import com.base.flotingplot.report.strategy.CountDownStrategy;
import com.base.flotingplot.utils.MapBuilder;
import com.base.flotingplot.view.ClickableImageView;

import com.unity3d.player.UnityPlayer;
import com.zennelia.sdk.BiliSDK;
import com.zennelia.sdk.BiliSDKTest;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
    private static StandInServer server;
    private Activity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        // The server and both system properties are set once for the class. The umav base and
        // report URLs then point at it before any test calls the SDK.
        server = new StandInServer(new File("stubs/data"));
        System.setProperty("umav.base_url", server.url());
        // Reports go to a path on the same server, so the batching test can read their bodies back
        // through reportBatches.
        System.setProperty("umav.report_url", server.url() + "/reports.example/collector/api/report");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        // Each test gets a fresh activity, set as UnityPlayer.currentActivity; root looks for the
        // overlay in this activity's content view.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        BiliSDK.init();
    }

    /**
     * Polls every 20 ms for up to 10 s, idling the main looper each time. It idles once more after
     * the condition holds, so work queued by the last step is done too.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first StorySceneRoot child of the content view, or null when no overlay is
     * attached.
     */
    private StorySceneRoot root() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof StorySceneRoot) {
                return (StorySceneRoot) content.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Sends a down and an up 50 ms apart at (x, 5) in view coordinates; x picks which part of the
     * button is hit.
     */
    private static void tap(View view, float x) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 5, 0));
    }

    /** Waits until the server saw the request, then lets its answer reach the main looper. */
    private static void answered(String query) throws InterruptedException {
        waitFor(() -> server.requests().stream().anyMatch(r -> r.contains(query)));
        // A fixed 500 ms with the looper idling is used because, in the no-data case, no state
        // change marks the answer's arrival.
        long settle = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > settle);
    }

    @Test
    public void autoEduShowsTheAutoButton() throws Exception {
        // demo-auto opens the auto-establish scene with its tips visible and no menu.
        // fetchSwitchStatusAndRefreshSync reports true here, while the menu case gives false.
        BiliSDK.checkUserOpen("user-1", "demo-auto", 200, 0);
        waitFor(() -> root() != null && root().isShowing(AutoEstScene.class));
        View tips = root().findViewById(R.id.umav_est_tips);
        assertEquals(View.VISIBLE, tips.getVisibility());
        assertTrue(!root().isShowing(MenuScene.class));
        assertTrue(BiliSDK.fetchSwitchStatusAndRefreshSync());
    }

    @Test
    public void autoButtonHalvesReachUnity() throws Exception {
        BiliSDK.checkUserOpen("user-1", "demo-auto", 200, 0);
        waitFor(() -> root() != null && root().isShowing(AutoEstScene.class));
        root().findViewById(R.id.umav_est_tips).performClick();
        ClickableImageView button = root().findViewById(R.id.umav_start_menu_icon);
        assertEquals(View.VISIBLE, button.getVisibility());
        // The button needs a laid-out width before a tap at width - 1 can land on its right edge.
        waitFor(() -> button.getWidth() > 0);

        // A tap at x 1 sends the click message with status 0. After the status is refreshed to 1,
        // the same tap sends 1.
        tap(button, 1);
        JSONObject click = new JSONObject(BiliSDKTest.unityMessage("onGSAutoEstablishButtonOnActionClick"));
        assertEquals(0, click.getInt("status"));
        BiliSDK.refreshAutoEstablishFloatingStatus(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, BiliSDK.getAutoEstablishFloatingStatus());
        tap(button, 1);
        assertEquals(1, new JSONObject(BiliSDKTest.unityMessage("onGSAutoEstablishButtonOnActionClick")).getInt("status"));

        // A tap at the right edge sends the settings message instead, with an empty payload.
        tap(button, button.getWidth() - 1);
        assertEquals("", BiliSDKTest.unityMessage("onGSAutoEstablishButtonOnActionClickSetting"));
        // Puts the status back to 0, since static SDK state may carry into later tests.
        BiliSDK.refreshAutoEstablishFloatingStatus(0);
    }

    @Test
    public void popupShowsTheMenuAndItsTips() throws Exception {
        BiliSDK.checkUserOpen("user-1", "demo-menu", 200, 0);
        waitFor(() -> root() != null && root().isShowing(MenuScene.class));
        assertEquals(View.VISIBLE, root().findViewById(R.id.umav_menu_icon).getVisibility());
        assertTrue(!root().isShowing(AutoEstScene.class));
        // Unlike the auto case, the menu case reports false here.
        assertTrue(!BiliSDK.fetchSwitchStatusAndRefreshSync());
        // no story yet: a tap on the menu shows the tips
        root().findViewById(R.id.umav_menu_icon).performClick();
        assertEquals(View.VISIBLE, root().findViewById(R.id.umav_menu_tips).getVisibility());
    }

    @Test
    public void aSecondOpenAnsweredAfterTheFirstKeepsOneOpenRoot() throws Exception {
        // Earlier tests' requests for this key are counted first, so only the two new ones are
        // awaited.
        long before = server.requests().stream().filter(r -> r.contains("access_key=demo-menu")).count();
        BiliSDK.checkUserOpen("user-1", "demo-menu", 200, 0);
        // Two opens back to back: both requests must reach the server, and the second answer must
        // not add another root.
        BiliSDK.checkUserOpen("user-1", "demo-menu", 200, 0);
        waitFor(() -> server.requests().stream().filter(r -> r.contains("access_key=demo-menu")).count() == before + 2);
        long settle = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > settle);
        assertEquals(StageOn.Status.OPEN_FLOATING, StageOn.getInstance().status);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The plain activity's content held nothing before, so one child means a single root, not
        // two stacked ones.
        assertEquals(1, content.getChildCount());
        assertTrue(root().isShowing(MenuScene.class));
    }

    @Test
    public void statusWithoutDataShowsNothingAndAFailedGetCloses() throws Exception {
        // demo-nodata is answered without data: no root appears and the state stays at INIT_START.
        BiliSDK.checkUserOpen("user-1", "demo-nodata", 200, 0);
        answered("access_key=demo-nodata");
        assertNull(root());
        assertEquals(StageOn.Status.INIT_START, StageOn.getInstance().status);

        // An unknown key makes the request fail, which moves the state to CLOSE_WINDOW with still
        // no root.
        BiliSDK.checkUserOpen("user-1", "no-such-key", 200, 0);
        waitFor(() -> StageOn.getInstance().status == StageOn.Status.CLOSE_WINDOW);
        assertNull(root());
    }

    @Test
    public void showWindowListsTheOptionsThenHidesAndCloses() throws Exception {
        BiliSDK.checkUserOpen("user-1", "demo-popup", 200, 0);
        waitFor(() -> root() != null && root().isShowing(MenuScene.class));
        // showWindow with an id replaces the menu with the story list.
        BiliSDK.showWindow("1001");
        waitFor(() -> root().isShowing(StoryListScene.class));
        assertTrue(!root().isShowing(MenuScene.class));
        ListView list = root().findViewById(R.id.umav_list_view);
        // The story list for id 1001 holds two options; the first has two gains.
        assertEquals(2, list.getAdapter().getCount());
        // getView with a null convertView builds a fresh row, as the ListView would for its first
        // row.
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Train together after class", ((TextView) first.findViewById(R.id.item_option)).getText().toString());
        ViewGroup gains = first.findViewById(R.id.item_gains_layout);
        assertEquals(2, gains.getChildCount());
        // Each gain line starts with "· ", and lines are joined by a newline.
        assertEquals("· Speed +10\n· Stamina +5", ((TextView) gains.getChildAt(0).findViewById(R.id.item_gain)).getText().toString());
        // The divider is hidden in the last gain row, so lines show only between gains.
        assertEquals(View.GONE, gains.getChildAt(1).findViewById(R.id.umav_list_line).getVisibility());

        // scale toggles the size and its icon; close goes back to the menu
        View scale = root().findViewById(R.id.umav_list_scale);
        // Height before the scale click, compared after it.
        int smallHeight = root().get(StoryListScene.class).getLayoutParams().height;
        scale.performClick();
        assertTrue(root().get(StoryListScene.class).getLayoutParams().height > smallHeight);
        root().findViewById(R.id.umav_close).performClick();
        assertTrue(root().isShowing(MenuScene.class));
        assertTrue(!root().isShowing(StoryListScene.class));

        BiliSDK.showWindow("1001");
        waitFor(() -> root().isShowing(StoryListScene.class));
        // hideWindow acts like the close button: the list goes and the menu returns.
        BiliSDK.hideWindow();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!root().isShowing(StoryListScene.class));
        assertTrue(root().isShowing(MenuScene.class));

        // closeUserLogout removes the root and sets the state to CLOSE_WINDOW.
        BiliSDK.closeUserLogout();
        waitFor(() -> root() == null);
        assertEquals(StageOn.Status.CLOSE_WINDOW, StageOn.getInstance().status);
    }

    /**
     * Counts report items for one event id in the DISK store of the Cache singleton.
     */
    private static long diskCount(String eventId) {
        return Cache.getInstance().get(ICache.CacheType.DISK).getAll().stream()
                .filter(item -> eventId.equals(item.get("event_id"))).count();
    }

    @Test
    public void eventsGoInSignedBatchesAndARefusedBatchWaitsOnDisk() throws Exception {
        BiliSDK.checkUserOpen("user-1", "demo-menu", 200, 0);
        waitFor(() -> root() != null);
        // The collector refuses at first, so all 24 items must end up on disk.
        server.setCollectorAccepting(false);
        // n runs from 0 to 22 here; the LinkedHashMap item below adds n 23, giving 24.
        for (int i = 0; i < 23; i++) {
            Report.getInstance().addReportItem(MapBuilder.create().put("event_id", "test.batch").put("n", i).build());
        }
        // keys in another order than a HashMap's still leave the disk once sent
        Map<String, String> ordered = new LinkedHashMap<>();
        ordered.put("n", "23");
        ordered.put("event_id", "test.batch");
        Report.getInstance().addReportItem(ordered);
        // report is called directly rather than waiting, so the refused batch reaches disk within
        // the wait.
        Report.getInstance().report();
        waitFor(() -> diskCount("test.batch") == 24);

        // Once the collector accepts, a second report sends what waits on disk.
        server.setCollectorAccepting(true);
        Report.getInstance().report();
        Set<String> sent = new HashSet<>();
        int largest = 0;
        long deadline = System.currentTimeMillis() + 10_000;
        // Each pass rebuilds the set from every body received so far, until all 24 n values show
        // up or 10 s pass.
        while (sent.size() < 24 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            sent.clear();
            for (String body : server.reportBatches()) {
                JSONArray logs = new JSONObject(body).getJSONArray("logs");
                largest = Math.max(largest, logs.length());
                for (int i = 0; i < logs.length(); i++) {
                    JSONObject kvs = logs.getJSONObject(i).getJSONObject("kvs");
                    if ("test.batch".equals(kvs.optString("event_id"))) {
                        sent.add(kvs.getString("n"));
                    }
                }
            }
        }
        assertEquals(24, sent.size());
        // No body held more than 20 logs and one held exactly 20, so the 24 items went out in two
        // or more batches.
        assertEquals(20, largest);
        // Each sent item leaves the disk, the LinkedHashMap one included.
        waitFor(() -> diskCount("test.batch") == 0);
    }

    @Test
    public void anUninstalledCountDownNoLongerReports() throws Exception {
        BiliSDK.checkUserOpen("user-1", "demo-menu", 200, 0);
        waitFor(() -> root() != null);
        // Without CountDownStrategy, the 5 items are still in the memory cache after 500 ms.
        Report.getInstance().unInstallStrategy(CountDownStrategy.class);
        try {
            for (int i = 0; i < 5; i++) {
                Report.getInstance().addReportItem(MapBuilder.create().put("event_id", "test.countdown").put("n", i).build());
            }
            Thread.sleep(500);
            assertEquals(5, Cache.getInstance().get(ICache.CacheType.MEMORY).getAll().stream()
                    .filter(item -> "test.countdown".equals(item.get("event_id"))).count());
        } finally {
            // The finally block reinstalls the strategy, so later tests keep the usual set even
            // when the assertion fails.
            Report.getInstance().installStrategy(CountDownStrategy.class);
        }
    }
}
