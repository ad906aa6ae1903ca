/*
 * Stand-in for the IMA ads SDK's AdErrorEvent (the SDK is served only as an AAR).
 */
package com.google.ads.interactivemedia.v3.api;

public class AdErrorEvent {
    private final AdError mError;

    AdErrorEvent(AdError error) {
        mError = error;
    }

    public AdError getError() {
        return mError;
    }

    public interface AdErrorListener {
        void onAdError(AdErrorEvent event);
    }
}
