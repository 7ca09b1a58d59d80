/*
 * Shows an agreement page in a web view and waits for page script to call onJSAndDomReady on the
 * bridge object named JSShakeBridge. If that call does not come within ten seconds, run() finishes
 * the activity and reports an exception to the agreement service looked up through the router.
 * When the page calls close, the activity finishes, clears the agreement state and passes the
 * value to the global callback under "cb_web". Showing or hiding the error view, the first
 * finished page, protocol link loads and refresh clicks are each reported through the tracking
 * calls. mainHandler is shared by the timeout, the bridge and destroy, so clearing it anywhere
 * cancels the pending close.
 */
package com.base.gsc_agreement_library;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.base.autopathbase.ChangeQuickRedirect;
import com.base.commonlib.callback.CallbackManager;
import com.base.gsc_agreement_library.base.BaseWebViewActivity;
import com.base.router.launcher.Router;
import com.calvalio.base.constants.EventType;
import com.calvalio.base.service.IgnoreAgreementService;
import com.calvalio.base.track.a_2;
import com.calvalio.base.track.b_2;
import com.base.flotingplot.utils.ResourceUtil;
import com.calvalio.base.utils.TagUtils;
import com.calvalio.cobbler.patch.PatchProxy;
import com.calvalio.cobbler.patch.PatchProxyResult;
import com.calvalio.webcontainer.CommonWebView;
import com.calvalio.webcontainer.jsbridge.BridgeWebView;
import com.calvalio.webcontainer.jsbridge.ClientCallback;

import java.util.concurrent.atomic.AtomicBoolean;

public class AgreementWebActivity extends BaseWebViewActivity implements Runnable,
        CommonWebView.onErrorViewVisibleListener {
    public static ChangeQuickRedirect changeQuickRedirect;

    /**
     * Name under which the bridge object is exposed to page script.
     */
    public static final String BRIDGE_NAME = "JSShakeBridge";
    /**
     * Timeout in milliseconds; the failure message divides it by 1000, giving "10s".
     */
    public static final int delayCloseMilliseconds = 10000;
    /**
     * Carries the pending timeout, posted with this activity as the Runnable.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Filled from the "url" intent extra by AgreementWebActivity$$Router$$Autowired.
     */
    public String url;
    public AtomicBoolean isJSCalled = new AtomicBoolean(false);

    /**
     * Makes onPageFinished report a successful load only once, however many pages or reloads
     * finish.
     */
    public boolean reportPageLoad = false;

    @Override
    public void initEvent() {

    }

    @Override
    public void initTitle() {

    }

    @Override
    public void errorVisibleChanged(boolean show) {
        // The boolean is passed to the proxy as a byte, 1 for true and 0 for false.
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{(byte) (show ? 1 : 0)}, this, changeQuickRedirect, false, 2169, new Class[]{boolean.class}, Void.TYPE);
        if (proxyResult.isSupported) {
            return;
        }
        if (show) {
            // Showing the error view cancels the timeout, so the page stays open for the user to
            // refresh instead of closing on its own.
            mainHandler.removeCallbacksAndMessages(null);
            b_2.a("agreement", "page_load", EventType.API,
                    new a_2.a_3().a("result", "0").a());
        } else {
            b_2.a("agreement", "page_load", EventType.API,
                    new a_2.a_3().a("result", "1").a());
        }
    }

    @Override
    public void initData() {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{}, this, changeQuickRedirect, false, 2161, new Class[]{}, Void.TYPE);
        if (proxyResult.isSupported) {
            return;
        }
        super.initData();
        // Registered before the page loads, so even the first load error is reported.
        webView.setErrorViewVisibleListener(this);
        webView.getWebView()
                .addJavascriptInterface(new Object() {
                    @JavascriptInterface
                    public void onJSAndDomReady() {
                        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{}, this, changeQuickRedirect, false, 2171, new Class[]{}, Void.TYPE);
                        if (proxyResult.isSupported) {
                            return;
                        }
                        // The flag is set before the timeout is cancelled; run() also checks it,
                        // so a timeout that fires anyway does nothing.
                        isJSCalled.set(true);
                        mainHandler.removeCallbacksAndMessages(null);
                    }

                    @JavascriptInterface
                    public void close(String value) {
                        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{value}, this, changeQuickRedirect, false, 2172, new Class[]{String.class}, Void.TYPE);
                        if (proxyResult.isSupported) {
                            return;
                        }
                        // A close requested by the page goes through onCallBack, which finishes
                        // the activity.
                        onCallBack(value);
                    }
                }, BRIDGE_NAME);
        // Loads the injected url; the ten-second timeout is posted only after this call.
        loadUrl(url);
        // Close the page if the JS bridge hasn't reported ready in time
        mainHandler.postDelayed(this, delayCloseMilliseconds);
        webView.setErrorRefreshListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{v}, this, changeQuickRedirect, false, 2173, new Class[]{View.class}, Void.TYPE);
                if (proxyResult.isSupported) {
                    return;
                }
                b_2.a("agreement", "refresh", EventType.CLICK, null);
                // The service is looked up by path; if the result is not an
                // IgnoreAgreementService, the refresh click does nothing beyond being tracked.
                Object navigation = Router.getInstance().build("/init/agreement").navigation();
                if (navigation instanceof IgnoreAgreementService) {
                    // If the service chooses to ignore the agreement, the activity closes;
                    // otherwise the page reloads and the timeout starts again.
                    if (((IgnoreAgreementService) navigation).shouldAndIgnoreAgreement("网页加载失败")) {
                        AgreementWebActivity.this.finish();
                    } else {
                        WebView webView = getWebView();
                        if (webView != null) {
                            webView.reload();
                        }
                        // Reset so the new timeout closes the page again if the reloaded page
                        // never signals that it is ready.
                        isJSCalled.set(false);
                        mainHandler.postDelayed(AgreementWebActivity.this, delayCloseMilliseconds);
                    }
                }
            }
        });
        ((BridgeWebView) webView.getWebView()).setClientCallback(new ClientCallback() {
            // The SSL, resource error, HTTP error and page-start callbacks are left empty and take
            // no action here.
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                            WebResourceResponse response) {

            }

            @Override
            public void onPageStarted(WebView view, String pageUrl, Bitmap favicon) {

            }

            @Override
            public void onPageFinished(WebView view, String pageUrl) {
                PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{view, pageUrl}, this, changeQuickRedirect, false, 2174, new Class[]{WebView.class, String.class}, Void.TYPE);
                if (proxyResult.isSupported) {
                    return;
                }
                // Only the first finished page is reported, even after reloads or link navigation.
                if (!reportPageLoad) {
                    reportPageLoad = true;
                    b_2.a("agreement", "page_load", EventType.API,
                            new a_2.a_3().a("result", "1").a());
                }

            }


            @Override
            public void shouldOverrideUrlLoading(WebView view, String pageUrl) {
                PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{view, pageUrl}, this, changeQuickRedirect, false, 2175, new Class[]{WebView.class, String.class}, Void.TYPE);
                if (proxyResult.isSupported) {
                    return;
                }
                // Substrings are checked in order and the first match wins, so a URL holding both
                // "privacy" and "copp" reports "3", ".../userterms.html" reports "1", and a URL
                // matching none reports "0".
                String index = "0";
                if (pageUrl.contains("copp")) {
                    index = "3";
                } else if (pageUrl.contains("privacy")) {
                    index = "2";
                } else if (pageUrl.contains("userterms")) {
                    index = "1";
                } else if (pageUrl.contains("3rdsdk")) {
                    index = "4";
                }
                b_2.a("agreement", "protocol", EventType.CLICK,
                        new a_2.a_3().a("type", index).a());


            }

        });
    }

    @Override
    public int initLayout() {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{}, this, changeQuickRedirect, false, 2164, new Class[]{}, Integer.TYPE);
        if (proxyResult.isSupported) {
            return (int) proxyResult.result;
        }
        // The layout id is looked up by its resource name at runtime rather than through a
        // compile-time R field.
        return ResourceUtil.getLayoutId(this, "activity_base_webview_layout");
    }

    @Override
    public void loadUrl(String url) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{url}, this, changeQuickRedirect, false, 2162, new Class[]{String.class}, Void.TYPE);
        if (proxyResult.isSupported) {
            return;
        }
        super.loadUrl(url);
    }

    @Override
    public void onCallBack(String value) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{value}, this, changeQuickRedirect, false, 2163, new Class[]{String.class}, Void.TYPE);
        if (proxyResult.isSupported) {
            return;
        }
        // Order: super runs first, then the activity finishes, the agreement state is cleared, and
        // the value is passed on under the key "bundle_web_value".
        super.onCallBack(value);
        finish();
        TagUtils.clearAgreementState();
        Bundle bundle = new Bundle();
        bundle.putString("bundle_web_value", value);
        CallbackManager.getInstance().getCallback().callback("cb_web", bundle);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{newConfig}, this, changeQuickRedirect, false, 2165, new Class[]{Configuration.class}, Void.TYPE);
        if (proxyResult.isSupported) {
            return;
        }
        super.onConfigurationChanged(newConfig);
        // This method runs only for configuration changes the activity handles itself, so the
        // layout is redone here instead of the activity being recreated.
        setLayout();
    }

    @Override
    public void onBackPressed() {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{}, this, changeQuickRedirect, false, 2167, new Class[]{}, Void.TYPE);
        if (proxyResult.isSupported) {
            return;
        }
        // super.onBackPressed is never called, so Back never closes this screen; it only goes back
        // in web history, and only when the current host contains neither listed substring.
        if (getWebView() != null && getWebView().canGoBack()) {
            try {
                WebView webView = getWebView();
                // A null URL or host throws here, and the catch then makes Back do nothing.
                Uri uri = Uri.parse(webView.getUrl());
                if (!uri.getHost().contains("bilibili") && !uri.getHost().contains("biligame")) {
                    webView.goBack();
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onDestroy() {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{}, this, changeQuickRedirect, false, 2166, new Class[]{}, Void.TYPE);
        if (proxyResult.isSupported) {
            return;
        }

        // Cleared before super.onDestroy so the timeout cannot call finish or report after the
        // activity is gone.
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void run() {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{}, this, changeQuickRedirect, false, 2168, new Class[]{}, Void.TYPE);
        if (proxyResult.isSupported) {
            return;
        }

        // The timeout only acts when the ready signal never arrived; it finishes first and then
        // reports the failure to the service.
        if (!isJSCalled.get()) {
            finish();
            Object navigation = Router.getInstance().build("/init/agreement").navigation();
            if (navigation instanceof IgnoreAgreementService) {
                ((IgnoreAgreementService) navigation)
                        .ignoreAgreement(new IllegalStateException("js not called in "
                                + delayCloseMilliseconds / 1000 + "s."));
            }
        }
    }
}
