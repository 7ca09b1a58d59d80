package com.base.gsc_agreement_library.base;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.base.flotingplot.utils.ResourceUtil;
import com.calvalio.base.BaseActivity;
import com.calvalio.webcontainer.CommonWebView;

/**
 * Base of the web pages: the layout holds a CommonWebView with the id "gsc_common_web_view".
 * initView finds it, sizes the window and then calls initData.
 */
public abstract class BaseWebViewActivity extends BaseActivity {

    public CommonWebView webView;

    @Override
    public void initView() {
        webView = findViewById(ResourceUtil.getId(this, "gsc_common_web_view"));
        setLayout();
        initData();
    }

    /**
     * Turns on JavaScript, which the page bridges need.
     */
    public void initData() {
        getWebView().getSettings().setJavaScriptEnabled(true);
    }

    /**
     * The page fills the window.
     */
    public void setLayout() {
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public void loadUrl(String url) {
        if (!TextUtils.isEmpty(url) && getWebView() != null) {
            getWebView().loadUrl(url);
        }
    }

    /**
     * Called with the value the page hands back when it closes.
     */
    public void onCallBack(String value) {
    }

    public WebView getWebView() {
        return webView == null ? null : webView.getWebView();
    }

    @Override
    public void onCustomClicks(View v) {
    }

    @Override
    protected void onDestroy() {
        WebView view = getWebView();
        if (view != null) {
            view.destroy();
        }
        super.onDestroy();
    }
}
