/*
 * Stand-in for the IMA ads SDK's AdEvent (the SDK is served only as an AAR).
 */
package com.google.ads.interactivemedia.v3.api;

public class AdEvent {
    private final AdEventType mType;

    AdEvent(AdEventType type) {
        mType = type;
    }

    public AdEventType getType() {
        return mType;
    }

    public enum AdEventType {
        LOADED, CONTENT_PAUSE_REQUESTED, STARTED, FIRST_QUARTILE, MIDPOINT, THIRD_QUARTILE, COMPLETED,
        PAUSED, RESUMED, CONTENT_RESUME_REQUESTED, ALL_ADS_COMPLETED, TAPPED
    }

    public interface AdEventListener {
        void onAdEvent(AdEvent event);
    }
}
