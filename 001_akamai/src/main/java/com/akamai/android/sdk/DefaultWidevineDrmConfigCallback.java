package com.akamai.android.sdk;

import com.akamai.android.sdk.model.AnaFeedItem;

import java.util.Map;

/**
 * Default callback for Widevine DRM configuration.
 * <p/>
 * This implementation does nothing to Widevine license requests.
 * Developer should provide a custom implementation to configure Widevine license requests.
 **/
public class DefaultWidevineDrmConfigCallback implements VocDrmConfigCallback {
    /**
     * Empty Implementation.
     * <p/>
     * This implementation does nothing.
     *
     * @param anaFeedItem item to be played.
     * @param drmParams   license parameters.
     */
    @Override
    public void configureLicenseRequest(AnaFeedItem anaFeedItem, Map<String, String> drmParams) {
    }
}
