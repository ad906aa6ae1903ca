/*
 * WebView client for API 15 whose URL-only shouldInterceptRequest is final and passes every
 * request to the base WebViewClient, which by default intercepts nothing.
 */
package com.akamai.android.sdk.net.webkit;

import android.annotation.TargetApi;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

@TargetApi(15)
public class AkaWebViewL15Client extends WebViewClient {

    private static final String TAG = AkaWebViewL15Client.class.getSimpleName();

    public AkaWebViewL15Client() {
        super();
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
        return super.shouldInterceptRequest(webView, url);
    }
}
