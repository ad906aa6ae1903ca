/*
 * Stand-in for the IMA ads SDK's AdsLoader (the SDK is served only as an AAR). requestAds fetches
 * the VAST ad tag on a background thread; on the main thread it then hands an AdsManager for the
 * ads the answer holds to the loaded listeners, or an AdErrorEvent to the error listeners when the
 * tag is empty, cannot be fetched, or holds no ad.
 */
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class AdsLoader {
    private final ImaSdkSettings mSettings = new ImaSdkSettings();
    private final List<AdErrorEvent.AdErrorListener> mErrorListeners = new ArrayList<>();
    private final List<AdsLoadedListener> mLoadedListeners = new ArrayList<>();
    private final Handler mMain = new Handler(Looper.getMainLooper());

    public interface AdsLoadedListener {
        void onAdsManagerLoaded(AdsManagerLoadedEvent event);
    }

    public ImaSdkSettings getSettings() {
        return mSettings;
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        mErrorListeners.add(listener);
    }

    public void addAdsLoadedListener(AdsLoadedListener listener) {
        mLoadedListeners.add(listener);
    }

    public void requestAds(final AdsRequest request) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int ads;
                try {
                    ads = countAds(fetch(request));
                } catch (Exception e) {
                    post(null, new AdError(1009, "VAST request failed: " + e));
                    return;
                }
                post(ads > 0 ? new AdsManager(ads) : null, ads > 0 ? null : new AdError(1009, "No ads in VAST response"));
            }
        }).start();
    }

    private static String fetch(AdsRequest request) throws Exception {
        if (request.adTagUrl == null || request.adTagUrl.isEmpty()) {
            throw new IllegalArgumentException("empty ad tag URL");
        }
        HttpURLConnection c = (HttpURLConnection) new URL(request.adTagUrl).openConnection();
        c.setConnectTimeout((int) request.vastLoadTimeout);
        c.setReadTimeout((int) request.vastLoadTimeout);
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        } finally {
            c.disconnect();
        }
    }

    /** Each <Ad> element of the VAST document is one ad. */
    private static int countAds(String vast) {
        return vast.split("<Ad[\\s>]", -1).length - 1;
    }

    private void post(final AdsManager manager, final AdError error) {
        mMain.post(new Runnable() {
            @Override
            public void run() {
                if (manager != null) {
                    for (AdsLoadedListener l : mLoadedListeners) {
                        l.onAdsManagerLoaded(new AdsManagerLoadedEvent(manager));
                    }
                } else {
                    for (AdErrorEvent.AdErrorListener l : mErrorListeners) {
                        l.onAdError(new AdErrorEvent(error));
                    }
                }
            }
        });
    }
}
