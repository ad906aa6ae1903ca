/*
 * Stand-in for the IMA ads SDK's AdsManagerLoadedEvent (the SDK is served only as an AAR).
 */
package com.google.ads.interactivemedia.v3.api;

public class AdsManagerLoadedEvent {
    private final AdsManager mManager;

    AdsManagerLoadedEvent(AdsManager manager) {
        mManager = manager;
    }

    public AdsManager getAdsManager() {
        return mManager;
    }
}
