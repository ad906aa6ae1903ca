package com.akamai.android.sdk.net;

import android.content.SharedPreferences;

import androidx.annotation.Keep;

import com.akamai.android.annotations.AkamaiInternal;
import com.akamai.android.sdk.internal.AkaSessionHandler;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.Set;

/**
 * URL stream handler that returns SDK connections or default connections,
 * depending on whether the SDK session is enabled and on the stored
 * hostname filter mode and list.
 */
@AkamaiInternal
@Keep
public class AkaURLStreamHandler extends AkaURLDefStreamHandler {

    /**
     * Constructor.
     */
    public AkaURLStreamHandler() {
        super(false);
    }

    /**
     * Constructor.
     * 
     * @param isSecure
     *            True implies HTTPS, false implies HTTP.
     */
    public AkaURLStreamHandler(final Boolean isSecure) {
        super(isSecure);
    }

    @AkamaiInternal
    @Keep
    @Override
    protected URLConnection openConnection(final URL url) throws IOException {
        // Preferences are read before the session check, so they are read on every call.
        VocAccelerator vocAccelerator = VocAccelerator.getInstance();
        SharedPreferences prefs = vocAccelerator.getSharedPreferences();
        // Unset mode defaults to 0, which routes every hostname through the SDK.
        int mode = prefs.getInt("hostname_filter_mode", 0);

        // A disabled session always yields a default connection, whatever the filter mode.
        if (!AkaSessionHandler.isEnabled()) {
            return getDefaultUrlConnection(url);
        }
        switch (mode) {
        case 0:
            // SDK for every hostname
            return getSdkUrlConnection(url);
        case 1:
            // SDK only for listed hostnames
            Set<String> filteredHostnames = prefs.getStringSet("hostname_filter_list", null);
            // A missing list in mode 1 means no hostname is listed, so the default connection is
            // used.
            if (null != filteredHostnames && filteredHostnames.contains(url.getHost())) {
                return getSdkUrlConnection(url);
            }
            return getDefaultUrlConnection(url);
        case 2:
            // SDK for all but the listed hostnames
            filteredHostnames = prefs.getStringSet("hostname_filter_list", null);
            // A missing list in mode 2 excludes nothing, so the SDK is used for every host.
            if (null != filteredHostnames && filteredHostnames.contains(url.getHost())) {
                return getDefaultUrlConnection(url);
            }
            return getSdkUrlConnection(url);
        // Unknown modes fall back to SDK for every hostname, the same as mode 0.
        default:
            return getSdkUrlConnection(url);
        }
    }

    private URLConnection getSdkUrlConnection(final URL url) {
        // A null isSecure is treated as HTTP.
        if (super.getIsSecure() != null && super.getIsSecure()) {
            return new AkaSURLConnection(url);
        }
        return new AkaURLConnection(url);
    }
    private URLConnection getDefaultUrlConnection(URL url) throws IOException {
        if (super.getIsSecure() != null && super.getIsSecure()) {
            return new AkaDefHttpsURLConn(url);
        }
        return new AkaDefHttpURLConn(url);
    }
    private URLConnection getDefaultUrlConnection(URL url,
                                                  Proxy proxy) throws IOException {
        if (super.getIsSecure() != null && super.getIsSecure()) {
            AkaDefHttpsURLConn urlConn = new AkaDefHttpsURLConn(url);
            urlConn.setProxy(proxy);
            return urlConn;
        }
        AkaDefHttpURLConn urlConn = new AkaDefHttpURLConn(url);
        urlConn.setProxy(proxy);
        return urlConn;
    }

    @AkamaiInternal
    @Keep
    @Override
    protected URLConnection openConnection(final URL url, final Proxy proxy) throws IOException {
        if (!AkaSessionHandler.isEnabled()) {
            return getDefaultUrlConnection(url, proxy);
        }
        // Reuses the filtering in openConnection(URL), then attaches the proxy to the
        // returned connection.
        URLConnection connection = openConnection(url);
        // AkaSURLConnection is not an AkaURLConnection, so both checks are needed.
        if (connection instanceof AkaURLConnection) {
            ((AkaURLConnection)connection).setProxy(proxy);
        } else if (connection instanceof AkaSURLConnection) {
            ((AkaSURLConnection)connection).setProxy(proxy);
        } else if (connection instanceof AkaDefHttpsURLConn) {
            ((AkaDefHttpsURLConn)connection).setProxy(proxy);
        } else if (connection instanceof AkaDefHttpURLConn) {
            ((AkaDefHttpURLConn)connection).setProxy(proxy);
        }
        // A default connection returned by the filter also gets the proxy here.
        return connection;
    }
}
