/*
 * Stand-in for Cronet's CronetEngine. Cronet is served only as an AAR whose engine is native code
 * that cannot load in a JVM; this engine hands each connection to the platform's own HTTP stack
 * (android-all's HttpURLConnection handlers), never back through the URL handler factory an app
 * or SDK may have installed, as Cronet's own connections do not. Only the members that the QUIC
 * plug-in calls are here. It logs each connection it opens and whether its host is a QUIC hint.
 */
package org.chromium.net;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.HashSet;
import java.util.Set;

public class CronetEngine {
    private boolean mShutdown;
    private final Set<String> mQuicHints;

    CronetEngine(Set<String> quicHints) {
        mQuicHints = quicHints;
    }

    public URLConnection openConnection(URL url) throws IOException {
        if (mShutdown) {
            throw new IllegalStateException("Engine is shut down.");
        }
        Log.i("CronetEngine", "openConnection " + url + (mQuicHints.contains(url.getHost()) ? " (QUIC hint)" : ""));
        String handler = url.getProtocol().equals("https") ? "com.android.okhttp.HttpsHandler" : "com.android.okhttp.HttpHandler";
        try {
            URLStreamHandler platform = (URLStreamHandler) Class.forName(handler).getDeclaredConstructor().newInstance();
            return new URL(null, url.toString(), platform).openConnection();
        } catch (ReflectiveOperationException e) {
            throw new IOException("no platform handler for " + url, e);
        }
    }

    public void shutdown() {
        if (mShutdown) {
            throw new IllegalStateException("Engine is shut down.");
        }
        mShutdown = true;
    }

    public static class Builder {
        public static final int HTTP_CACHE_DISABLED = 0;
        public static final int HTTP_CACHE_IN_MEMORY = 1;
        public static final int HTTP_CACHE_DISK_NO_HTTP = 2;
        public static final int HTTP_CACHE_DISK = 3;

        private String mStoragePath;
        private final Set<String> mQuicHints = new HashSet<>();

        public Builder(Context context) {
        }

        public Builder enableHttp2(boolean value) {
            return this;
        }

        /**
         * Ignored here, as are HTTP/2 and Brotli; every connection uses the platform stack.
         */
        public Builder enableQuic(boolean value) {
            return this;
        }

        public Builder enableBrotli(boolean value) {
            return this;
        }

        public Builder addQuicHint(String host, int port, int alternatePort) {
            if (host.contains("/")) {
                throw new IllegalArgumentException("Illegal QUIC Hint Host: " + host);
            }
            mQuicHints.add(host);
            return this;
        }

        public Builder setStoragePath(String value) {
            if (!new File(value).isDirectory()) {
                throw new IllegalArgumentException("Storage path must be set to existing directory");
            }
            mStoragePath = value;
            return this;
        }

        /**
         * Only the storage path is checked here; no cache is created.
         */
        public Builder enableHttpCache(int cacheMode, long maxSize) {
            if ((cacheMode == HTTP_CACHE_DISK || cacheMode == HTTP_CACHE_DISK_NO_HTTP)
                    && mStoragePath == null) {
                throw new IllegalArgumentException("Storage path must be set");
            }
            return this;
        }

        public CronetEngine build() {
            return new CronetEngine(mQuicHints);
        }
    }
}
