/*
 * Stand-in for the web container view: a BridgeWebView with an error view over it. A main-frame
 * load error shows the error view; a tap on it hides it and calls the refresh listener.
 */
package com.calvalio.webcontainer;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calvalio.webcontainer.jsbridge.BridgeWebView;

public class CommonWebView extends FrameLayout {
    public interface onErrorViewVisibleListener {
        void errorVisibleChanged(boolean show);
    }

    private final BridgeWebView webView;
    private final TextView errorView;
    private onErrorViewVisibleListener errorViewVisibleListener;
    private View.OnClickListener errorRefreshListener;

    public CommonWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        webView = new BridgeWebView(context);
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        errorView = new TextView(context);
        errorView.setText("Load failed. Tap to retry");
        errorView.setTextColor(Color.BLACK);
        errorView.setBackgroundColor(Color.WHITE);
        errorView.setGravity(Gravity.CENTER);
        errorView.setVisibility(GONE);
        addView(errorView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        webView.setOnMainFrameError(() -> setErrorVisible(true));
        errorView.setOnClickListener(v -> {
            setErrorVisible(false);
            if (errorRefreshListener != null) {
                errorRefreshListener.onClick(v);
            }
        });
    }

    public WebView getWebView() {
        return webView;
    }

    public void setErrorViewVisibleListener(onErrorViewVisibleListener listener) {
        this.errorViewVisibleListener = listener;
    }

    public void setErrorRefreshListener(View.OnClickListener listener) {
        this.errorRefreshListener = listener;
    }

    private void setErrorVisible(boolean show) {
        errorView.setVisibility(show ? VISIBLE : GONE);
        if (errorViewVisibleListener != null) {
            errorViewVisibleListener.errorVisibleChanged(show);
        }
    }
}
