/*
 * Stand-in for the media-analytics plug-in that the player library's AkamaiAnalytics feeds (outside
 * code, not to be had here; its names are this project's own). It keeps the configuration URL it is
 * given but fetches nothing, since that vendor host is not to be reached from here, and logs each ad
 * event it is fed, numbering the ads by their loads.
 */
package com.mediaanalytics;

import android.util.Log;

public class MediaAnalyticsPlugin {
    private static final String TAG = "MediaAnalyticsPlugin";
    private final String mConfigUrl;
    private int mAd;

    public MediaAnalyticsPlugin(String configUrl) {
        mConfigUrl = configUrl;
    }

    public synchronized void adEvent(String event) {
        if (event.equals("loaded")) {
            mAd++;
        }
        Log.i(TAG, "ad " + mAd + ": " + event + " (configuration " + mConfigUrl + ")");
    }

    public void adError(String code, String message) {
        adEvent("error " + code + ": " + message);
    }
}
