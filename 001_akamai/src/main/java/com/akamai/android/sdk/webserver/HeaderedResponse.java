package com.akamai.android.sdk.webserver;

import java.util.Map;

/**
 * This is a Response wrapper that supports keeping a string response while also holding a map of response headers
 */

@SuppressWarnings("ALL")
class HeaderedResponse extends NanoHTTPD.Response {

    /**
     * Holds headers alongside a plain string body; both stay null unless set elsewhere.
     */
    private Map<String,String> headers;
    private String body;

    /**
     * Get the response headers
     * @return the headers
     */
    public Map<String,String> getHeaders() {
        return this.headers;
    }

    /**
     * Get the response body
     * @return the body
     */
    public String getBody() {
        return this.body;
    }

}
