/*
 * Builds the WebResourceRequest that a WebViewClient's shouldInterceptRequest receives, so tests
 * can call that method directly. Each instance describes a plain sub-resource load: never the main
 * frame, never a redirect, and never from a user gesture. The only things that vary are the
 * method, the URL and the headers.
 */
package com.akamai.android.example;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.Map;

/** Stands in for the request that WebView hands its client for each resource a page loads (WebView's own). */
class WebViewRequest implements WebResourceRequest {
    private final String method;
    private final Uri url;
    private final Map<String, String> headers;

    WebViewRequest(String method, String url, Map<String, String> headers) {
        this.method = method;
        // The URL is parsed once here, so getUrl always returns the same Uri object.
        this.url = Uri.parse(url);
        // The map is kept as given; tests pass Map.of, which cannot be changed afterwards.
        this.headers = headers;
    }

    @Override
    public Uri getUrl() {
        return url;
    }

    @Override
    public boolean isForMainFrame() {
        return false;
    }

    @Override
    public boolean isRedirect() {
        return false;
    }

    @Override
    public boolean hasGesture() {
        return false;
    }

    @Override
    public String getMethod() {
        return method;
    }

    @Override
    public Map<String, String> getRequestHeaders() {
        return headers;
    }
}
