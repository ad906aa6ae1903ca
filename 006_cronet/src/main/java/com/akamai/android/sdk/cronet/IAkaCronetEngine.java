/*
 * Declares the contract an engine implementation provides: building it from hosts and a debug
 * flag, opening URL connections, and shutting it down.
 */
package com.akamai.android.sdk.cronet;

import android.content.Context;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

/**
 * IAkaCronetEngine - interface for the Cronet Engine implementation option
 */
public interface IAkaCronetEngine {
    void buildEngine(List<String> preconnectHosts, boolean isDebug);

    /**
     * Failures while opening the connection surface as the declared IOException.
     */
    URLConnection getUrlConnection(Context ctx, URL url) throws IOException;

    void shutdownEngine();
}
