/*
 * Stand-in for the web container's WebView: JavaScript on, and a client that hands each page
 * event to the ClientCallback and main-frame load errors to its CommonWebView.
 */
package com.calvalio.webcontainer.jsbridge;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class BridgeWebView extends WebView {
    private ClientCallback clientCallback;
    private Runnable onMainFrameError;

    public BridgeWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (clientCallback != null) {
                    clientCallback.shouldOverrideUrlLoading(view, request.getUrl().toString());
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (clientCallback != null) {
                    clientCallback.onPageStarted(view, url, favicon);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (clientCallback != null) {
                    clientCallback.onPageFinished(view, url);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame() && onMainFrameError != null) {
                    onMainFrameError.run();
                }
                if (clientCallback != null) {
                    clientCallback.onReceivedError(view, request, error);
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                if (clientCallback != null) {
                    clientCallback.onReceivedHttpError(view, request, response);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
                if (clientCallback != null) {
                    clientCallback.onReceivedSslError(view, handler, error);
                }
            }
        });
    }

    public void setClientCallback(ClientCallback clientCallback) {
        this.clientCallback = clientCallback;
    }

    public void setOnMainFrameError(Runnable onMainFrameError) {
        this.onMainFrameError = onMainFrameError;
    }
}
