/*
 * Contract for supplying a URLStreamHandler for a protocol name, along with an integer priority
 * for that handler.
 */
package com.akamai.android;

import com.akamai.android.annotations.KeepForSdk;

import java.net.URLStreamHandler;

@KeepForSdk public abstract interface AkaStreamHandler {

    @KeepForSdk public abstract URLStreamHandler getUrlStreamHandler(String aProtocol);

    @KeepForSdk public abstract int getStreamHandlerPriority();
}
