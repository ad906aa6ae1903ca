/*
 * Stand-in for the IMA ads SDK's AdsManager (the SDK is served only as an AAR). init() reports
 * LOADED; start() plays the loaded ads one after the other, each reporting the content pause,
 * start, quartiles, completion and content resume, and then ALL_ADS_COMPLETED; all events come on
 * the main thread.
 * pause() and resume() hold and continue that sequence; destroy() ends it.
 */
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import static com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType.*;

public class AdsManager {
    private static final AdEvent.AdEventType[] AD = {CONTENT_PAUSE_REQUESTED, STARTED, FIRST_QUARTILE,
            MIDPOINT, THIRD_QUARTILE, COMPLETED, CONTENT_RESUME_REQUESTED};

    private final List<AdEvent.AdEventListener> mEventListeners = new ArrayList<>();
    private final List<AdErrorEvent.AdErrorListener> mErrorListeners = new ArrayList<>();
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final int mAds;
    private int mStep = -1;
    private boolean mPaused;
    private boolean mDestroyed;

    AdsManager(int ads) {
        mAds = ads;
    }

    public void addAdEventListener(AdEvent.AdEventListener listener) {
        mEventListeners.add(listener);
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        mErrorListeners.add(listener);
    }

    public void init() {
        mMain.post(new Runnable() {
            @Override
            public void run() {
                fire(LOADED);
            }
        });
    }

    public void start() {
        if (mStep < 0) {
            mStep = 0;
            next();
        }
    }

    public void pause() {
        if (mStep >= 0 && !mPaused && !mDestroyed) {
            mPaused = true;
            fire(PAUSED);
        }
    }

    public void resume() {
        if (mPaused && !mDestroyed) {
            mPaused = false;
            fire(RESUMED);
            next();
        }
    }

    public void destroy() {
        mDestroyed = true;
    }

    private void next() {
        mMain.post(new Runnable() {
            @Override
            public void run() {
                if (mPaused || mDestroyed || mStep >= mAds * AD.length) {
                    return;
                }
                fire(AD[mStep++ % AD.length]);
                if (mStep == mAds * AD.length) {
                    fire(ALL_ADS_COMPLETED);
                } else {
                    next();
                }
            }
        });
    }

    private void fire(AdEvent.AdEventType type) {
        AdEvent event = new AdEvent(type);
        for (AdEvent.AdEventListener l : new ArrayList<>(mEventListeners)) {
            l.onAdEvent(event);
        }
    }
}
