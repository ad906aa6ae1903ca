/*
 * Stand-in for the IMA ads SDK's AdDisplayContainer (the SDK is served only as an AAR).
 */
package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

public class AdDisplayContainer {
    ViewGroup container;

    public void setAdContainer(ViewGroup container) {
        this.container = container;
    }
}
