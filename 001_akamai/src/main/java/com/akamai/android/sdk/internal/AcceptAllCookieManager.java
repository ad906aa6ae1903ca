/*
 * A process-wide cookie manager with an accept-all policy that tolerates missing arguments and
 * storage errors. getInstance hands out the one instance. put stores cookies from response
 * headers, and get adds stored cookies only to requests that do not already carry a cookie header.
 */
package com.akamai.android.sdk.internal;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class AcceptAllCookieManager
extends CookieManager {
    private static final AcceptAllCookieManager INSTANCE = new AcceptAllCookieManager(CookiePolicy.ACCEPT_ALL);

    /**
     * Return instance.
     */
    public static AcceptAllCookieManager getInstance() {
        return INSTANCE;
    }

    /**
     * No checks, accept all policy.
     */
    private AcceptAllCookieManager(CookiePolicy cookiePolicy) {
        // With a null store, CookieManager falls back to its own in-memory store.
        super(null, cookiePolicy);
    }

    /* (non-Javadoc)
     * @see java.net.CookieManager#put(java.net.URI, java.util.Map)
     */
    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders)
            throws IOException {
        // A null URI or null headers are ignored instead of raising, and IOExceptions from storing
        // are swallowed below.
        if (uri == null || responseHeaders == null) {
            return;
        }
        try {
            super.put(uri, responseHeaders);
        } catch (IOException e) {
            // Ignore IOExceptions
        }
    }

    /* (non-Javadoc)
     * @see java.net.CookieManager#get(java.net.URI, java.util.Map)
     */
    @Override
    public Map<String, List<String>> get(URI uri,
            Map<String, List<String>> requestHeaders) throws IOException {
        Map<String, List<String>> emptyMap = new HashMap<String, List<String>>();
        if (uri == null || requestHeaders == null) {
            return emptyMap;
        }
        // Only these two spellings are checked. A request that already sets its own cookie gets an
        // empty map, so nothing is added to it.
        if (requestHeaders.containsKey("Cookie") ||
                requestHeaders.containsKey("cookie")) {
            return emptyMap;
        }
        return super.get(uri, requestHeaders);
    }
}
