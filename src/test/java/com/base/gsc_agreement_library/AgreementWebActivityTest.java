/*
 * Robolectric tests for AgreementWebActivity. A test IgnoreAgreementService registered on the
 * Router at /init/agreement records each cause it gets. open starts the activity with the page URL
 * in the url extra, and bridge fetches the object registered under BRIDGE_NAME so tests can call
 * it as page script would. The tests check that close hands its value on and finishes, that 10 s
 * with no ready signal finishes and notifies the service, and that link clicks are tracked with a
 * type per URL.
 */
package com.base.gsc_agreement_library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.base.commonlib.callback.CallbackManager;
import com.base.router.launcher.Router;
import com.base.trackingdata.Track;
import com.calvalio.base.service.IgnoreAgreementService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AgreementWebActivityTest {
    private static final String PAGE = "https://agreement.example/userterms.html";
    private final List<Throwable> ignored = new ArrayList<>();

    @Before
    public void serveIgnoreAgreement() {
        // shouldAndIgnoreAgreement always answers false; ignoreAgreement only records causes,
        // which the timeout test reads back.
        Router.getInstance().register("/init/agreement", new IgnoreAgreementService() {
            @Override
            public boolean shouldAndIgnoreAgreement(String reason) {
                return false;
            }

            @Override
            public void ignoreAgreement(Throwable cause) {
                ignored.add(cause);
            }
        });
    }

    @After
    public void removeService() {
        // Null is registered at the same path after each test, so this service and its list don't
        // carry into other tests.
        Router.getInstance().register("/init/agreement", null);
    }

    private AgreementWebActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AgreementWebActivity.class).putExtra("url", PAGE);
        return Robolectric.buildActivity(AgreementWebActivity.class, intent).setup().get();
    }

    private static Object bridge(AgreementWebActivity activity) {
        // Robolectric's WebView shadow keeps JavaScript interfaces by name, giving the same object
        // the page would reach.
        return shadowOf(activity.getWebView()).getJavascriptInterface(AgreementWebActivity.BRIDGE_NAME);
    }

    @Test
    public void pageCloseHandsTheValueToTheGame() throws Exception {
        AgreementWebActivity activity = open();
        // The page loaded is the url extra.
        assertEquals(PAGE, shadowOf(activity.getWebView()).getLastLoadedUrl());
        // The bridge is typed Object, so close is found and invoked by reflection. Passing
        // "agreed" finishes the activity.
        bridge(activity).getClass().getMethod("close", String.class).invoke(bridge(activity), "agreed");
        assertTrue(activity.isFinishing());
        // The first log under CallbackManager.TAG shows a bundle holding bundle_web_value=agreed.
        assertEquals("cb_web Bundle[{bundle_web_value=agreed}]",
                ShadowLog.getLogsForTag(CallbackManager.TAG).get(0).msg);
    }

    @Test
    public void noReadySignalIn10sFinishesAndTellsTheService() throws Exception {
        AgreementWebActivity activity = open();
        // At 9.9 s nothing has happened. 200 ms more passes the 10 s mark, and the activity
        // finishes and reports the cause to the service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9_900));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(activity.isFinishing());
        assertEquals("js not called in 10s.", ignored.get(0).getMessage());

        AgreementWebActivity ready = open();
        // Once onJSAndDomReady is called, the timeout no longer acts: 11 s later the activity is
        // open and the list still holds only the first cause.
        bridge(ready).getClass().getMethod("onJSAndDomReady").invoke(bridge(ready));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse(ready.isFinishing());
        assertEquals(1, ignored.size());
    }

    @Test
    public void linksAreReportedByKind() {
        AgreementWebActivity activity = open();
        WebView webView = activity.getWebView();
        // Each pair is a URL and the type expected in the track log: privacy 2, userterms 1,
        // copp-privacy 3, 3rdsdk 4, any other 0.
        String[][] kinds = {{"https://a.example/privacy", "2"}, {"https://a.example/userterms", "1"},
                {"https://a.example/copp-privacy", "3"}, {"https://a.example/3rdsdk", "4"}, {"https://a.example/about", "0"}};
        for (String[] kind : kinds) {
            // Logs are cleared per URL, so get(0) is this URL's event.
            ShadowLog.clear();
            // The WebViewClient is called directly with a built request, as a tapped link would.
            shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request(kind[0]));
            // The URL serves as the assertion message, naming the case that failed.
            assertEquals(kind[0], "custom force=false agreement protocol click  {type=" + kind[1] + "}",
                    ShadowLog.getLogsForTag(Track.TAG).get(0).msg);
        }
    }

    private static WebResourceRequest request(String url) {
        // Minimal main-frame GET with a gesture; only the URL varies.
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return null;
            }
        };
    }
}
