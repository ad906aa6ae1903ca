/*
 * Stand-in for the IMA ads SDK's AdsRequest (the SDK is served only as an AAR).
 */
package com.google.ads.interactivemedia.v3.api;

public class AdsRequest {
    String adTagUrl;
    float vastLoadTimeout;
    AdDisplayContainer container;

    public void setAdTagUrl(String adTagUrl) {
        this.adTagUrl = adTagUrl;
    }

    /** Milliseconds. */
    public void setVastLoadTimeout(float vastLoadTimeout) {
        this.vastLoadTimeout = vastLoadTimeout;
    }

    public void setAdDisplayContainer(AdDisplayContainer container) {
        this.container = container;
    }
}
