/*
 * Hands out the SDK's own connection objects for URLs. The secure flag, fixed at construction,
 * chooses between HTTPS and HTTP connections. The proxy variant opens the same kind of connection
 * and then gives it the proxy.
 */
package com.akamai.android.sdk.net;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * URLStreamHandler that opens the SDK's default HTTP or HTTPS connections
 */
public class AkaURLDefStreamHandler extends URLStreamHandler {
    private Boolean isSecure = null;

    public AkaURLDefStreamHandler(Boolean isSecure) {
        this.isSecure = isSecure;
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {

        // A null flag is treated like false, so the handler opens plain HTTP connections.
        if ( this.isSecure != null && this.isSecure == true ) {
            return new AkaDefHttpsURLConn(url);
        } else {
            return new AkaDefHttpURLConn(url);
        }
    }

    @Override
    protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
        URLConnection conn = this.openConnection(url);
        // A connection of any other type is returned without the proxy.
        if (conn instanceof AkaDefHttpURLConn) {
            ((AkaDefHttpURLConn) conn).setProxy(proxy);
        } else if (conn instanceof AkaDefHttpsURLConn) {
            ((AkaDefHttpsURLConn) conn).setProxy(proxy);
        }
        return conn;
    }

    public Boolean getIsSecure() {
        return this.isSecure;
    }
}
