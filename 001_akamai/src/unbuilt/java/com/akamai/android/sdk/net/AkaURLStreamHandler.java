package com.akamai.android.sdk.net;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Implements the underlying UrlConnection
 *
 */
public class AkaURLStreamHandler extends URLStreamHandler {

    /**
     * Stays null for the no-argument constructor, which gives plain connections.
     */
    private Boolean secure = null;

    /**
     * Opens a connection to the url
     * @param url URL
     * @return UrlConnection instance
     * @throws IOException if an IO error happens
     */
    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        // The null check must come first, since unboxing a null Boolean throws.
        if(secure != null && secure)
            return new AkaSURLConnection(url);
        return new AkaURLConnection(url);
    }

    /**
     * Constructor
     */
    public AkaURLStreamHandler() {
    }

    /**
     * overloaded constructor to service secure and non secure urls.
     * @param secure secure url or not
     */
    public AkaURLStreamHandler(boolean secure) {
        this.secure = secure;
    }

    /**
     * Sets a proxy before opening a connection
     */
    @Override
    protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
        URLConnection c = openConnection(url);
        // AkaSURLConnection is not an AkaURLConnection, so each needs its own branch. The proxy is
        // set before the connection is returned, so before any connect.
        if (c instanceof AkaURLConnection) {
            ((AkaURLConnection) c).setProxy(proxy);
        } else if (c instanceof AkaSURLConnection) {
            ((AkaSURLConnection) c).setProxy(proxy);
        }
        return c;
    }
}
