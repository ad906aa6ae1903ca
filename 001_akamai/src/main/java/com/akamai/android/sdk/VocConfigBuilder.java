package com.akamai.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.akamai.android.sdk.internal.AnaGooglePlaySdkWrapper;
import com.akamai.android.sdk.model.AkaEvictionStrategy;
import com.akamai.android.sdk.model.VocDownloadOrder;
import com.akamai.android.sdk.util.AnaDiskUtils;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.io.File;
import java.util.Set;

/**
 * Configuration builder of the SDK.
 */
@SuppressWarnings("unused")
public class VocConfigBuilder {
    Context appContext;

    /**
     * Loads the default preferences on every construction, before any setter runs.
     */
    public VocConfigBuilder(Context context) {
        appContext = context.getApplicationContext();
        loadDefaults();
    }

    /**
     * This method allows users to change the IP address of the server from which content is
     * downloaded. It has no effect once a registration id is present.
     */
    public VocConfigBuilder serverIpAddress(String address) {
        // Once a registration id exists, the address is silently ignored and the builder is still
        // returned.
        if(TextUtils.isEmpty(AnaGooglePlaySdkWrapper.getInstance().getRegistrationId(appContext))) {
            SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(appContext).edit();
            editor.putString("server_ip_address", address);
            editor.apply();
        }

        return this;
    }

    /**
     * This method allows users to change the address of the server used for looking up the
     * IP address of the SDK server.
     */
    public VocConfigBuilder lookupAddress(String address) {
        SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(appContext).edit();
        editor.putString("lookup_server_address", address);
        editor.apply();
        return this;
    }

    /**
     * <p>
     * This method allows users to set content download order.
     * </p>
     *
     * @param downloadOrder accepts enum {@link VocDownloadOrder}  values
     */
    public VocConfigBuilder downloadOrder(VocDownloadOrder downloadOrder) {
        SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(appContext).edit();
        // Unhandled enum values write nothing. A null argument throws a NullPointerException from
        // the switch.
        switch (downloadOrder) {
            case PRIORITY:
                editor.putString("downloadOrder", "priorityOrder");
                break;
            case TIMESTAMP:
                editor.putString("downloadOrder", "timestampOrder");
                break;
        }

        editor.apply();
        return this;
    }

    /**
     * <p>
     * This method will enable the policy for foreground caching
     * </p>
     *
     * @param Override  Boolean value.
     */
    public VocConfigBuilder enablePolicyForForegroundCache(boolean Override) {
        SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(appContext).edit();
        editor.putBoolean("enablePolicyForegroundCaching", Override);
        editor.apply();
        return this;
    }

    /**
     * <p>
     * This method allows users to set content relevance.
     * </p>
     *
     * @param relevance accepts enum {@link VocContentRelevance}  values
     */
    public VocConfigBuilder contentRelevance(VocContentRelevance relevance) {
        SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(appContext).edit();
        switch (relevance) {
            case HIGHLYFOCUSED:
                editor.putString("content_relevance", "1");
                break;
            case BALANCED:
                editor.putString("content_relevance", "2");
                break;
            case BROADSELECTION:
                editor.putString("content_relevance", "3");
                break;
        }

        editor.apply();
        return this;
    }


    /**
     * <p>
     * This method allows setting a media path file location to download OTD contents/resources
     * </p>
     * <p>
     * To use internal storage, pass {@link AnaDiskUtils#getInternalStoragePath(Context)} as parameter.
     * </p>
     * <p>
     * To use multiple paths, use {@link VocConfigBuilder#addContentPaths(Set)}.
     * </p>
     *
     * @param mediaPath media file path or internal storage path; null or empty clears it.
     */

    public VocConfigBuilder mediaPath(String mediaPath) {
        SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(appContext).edit();
        // A non-empty path is written only when it differs from the current media path. Null or
        // empty always stores "", which clears it.
        if (mediaPath != null && !mediaPath.isEmpty()) {
            String currentPath = VocUtils.getMediaPath(appContext, null);
            if (!currentPath.equals(mediaPath)) {
                editor.putString("media_path", mediaPath);
            }
        } else {
            editor.putString("media_path", "");
        }

        editor.apply();
        return this;
    }

    /**
     * <p>
     * This method allows setting a single or multiple file locations to detect offline media contents/resources.
     * </p>
     * <p>
     * Paths equal to the media path, the internal storage path, the downloads path or the
     * removable storage path are skipped.
     * </p>
     *
     * @param paths filesystem paths.
     * @return {@link VocServiceResult} with success. or errorCode and error message.
     */
    public VocServiceResult addContentPaths(Set<String> paths) {
        // The result is returned without setting success; only the failure path sets it
        // explicitly.
        VocServiceResult result = new VocServiceResult();
        SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(appContext);

        StringBuilder builder = new StringBuilder();
        // Paths that match a reserved location are skipped silently. The first remaining path that
        // is missing or not a directory returns error code 4 and stores nothing.
        for (String path : paths) {
            File p = new File(path);
            // Looked up again on every iteration; an empty value means there is no removable
            // storage to exclude.
            String ext_sd = AnaDiskUtils.getRemovableStoragePath(appContext, true);
            if (!path.equals(VocUtils.getMediaPath(appContext, null))
                    && !path.equals(AnaDiskUtils.getInternalStoragePath(appContext))
                    && !path.equals(VocUtils.getDataPath(appContext) + "app_downloads/")
                    && (TextUtils.isEmpty(ext_sd) || !path.equals(ext_sd))) {
                if (p.exists() && p.isDirectory()) {
                    if (builder.length() > 0) {
                        builder.append(",");
                    }
                    builder.append(path);
                } else {
                    result.setSuccess(false);
                    result.setErrorCode(4);
                    result.setErrorMessage("Content path cannot be located or is not a directory");
                    return result;
                }
            }
        }

        // Replaces the stored list. Accepted paths are joined with ",", e.g. {"/a", "/b"} gives
        // "/a,/b". An empty set stores "".
        prefs.edit().putString("contentPaths", builder.toString()).apply();

        return result;
    }

    /**
     * This method sets network preference
     *
     * @param networkPreference {@link VocNetworkPreference}  values for network preference
     */
    public VocConfigBuilder networkPreference(VocNetworkPreference networkPreference) {
        SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(appContext).edit();
        // Values are not in enum order, e.g. NODOWNLOAD is stored as "4" and CELLULAR as "6".
        switch (networkPreference) {
            case NODOWNLOAD:
                editor.putString("network_preference", "4");
                break;
            case WIFI:
                editor.putString("network_preference", "1");
                break;
            case WIFICELLULAR:
                editor.putString("network_preference", "2");
                break;
            case WIFI3G:
                editor.putString("network_preference", "5");
                break;
            case CELLULAR:
                editor.putString("network_preference", "6");
                break;
        }


        // Set UserEdit Flag
        editor.putBoolean("network_preference_user_edit", true);
        editor.apply();
        return this;
    }

    /**
     * This method sets video quality preference
     *
     * @param videoQualityPreference {@link VocVideoQualityPreference}  values for video quality
     */
    public VocConfigBuilder videoQualityPreference(VocVideoQualityPreference videoQualityPreference) {
        SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(appContext).edit();
        // Stored as "1", "5" or "10" for low, medium and high.
        switch (videoQualityPreference) {
            case LOWRES:
                editor.putString("video_quality_preference", "1");
                break;
            case MEDRES:
                editor.putString("video_quality_preference", "5");
                break;
            case HIGHRES:
                editor.putString("video_quality_preference", "10");
                break;
        }

        editor.apply();
        return this;
    }

    /**
     * This method sets Prefetch total size limit.
     *
     * @param limitMB Prefetch total size limit
     */
    public VocConfigBuilder prefetchLimit(int limitMB) {
        SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(appContext).edit();
        // Stored as a string with no range check, e.g. 500 is stored as "500".
        editor.putString("prefetch_storage_limit", Integer.toString(limitMB));

        editor.apply();
        return this;
    }

    /**
     * This method sets individual file limit.
     *
     * @param limitMB individual file limit
     */
    public VocConfigBuilder individualFileLimit(int limitMB) {
        SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(appContext).edit();
        editor.putString("file_limit", Integer.toString(limitMB));

        editor.apply();
        return this;
    }

    /**
     * This method sets minimum battery level for prefetching content
     *
     * @param minBatteryLevel minimum battery level for prefetching content
     */
    public VocConfigBuilder minBatteryLevelForPrefetch(int minBatteryLevel) {
        SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(appContext).edit();
        editor.putString("prefetch_battery_level", Integer.toString(minBatteryLevel));

        editor.apply();
        return this;
    }

    /**
     * This method configures device to prefetch only when charging.
     *
     * @param needToBeCharging enable prefetch when charging
     */
    public VocConfigBuilder prefetchOnlyWhenCharging(boolean needToBeCharging) {
        SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(appContext).edit();
        editor.putBoolean("prefetch_battery_charging", needToBeCharging);

        editor.apply();
        return this;
    }

    /**
     * This method enables download in background.
     *
     * @deprecated Method renamed to {@link VocConfigBuilder#enableAutoPrefetch()}
     */
    @Deprecated
    public VocConfigBuilder enableBackgroundDownloads() {
        SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(appContext).edit();
        editor.putBoolean("prefetch_enabled", true);
        editor.apply();
        return this;
    }

    /**
     * This method disables download in background.
     *
     * @deprecated Method renamed to {@link VocConfigBuilder#disableAutoPrefetch()}
     */
    @Deprecated
    public VocConfigBuilder disableBackgroundDownloads() {
        SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(appContext).edit();
        editor.putBoolean("prefetch_enabled", false);
        editor.apply();
        return this;
    }

    /**
     * This method enables download in background.
     */
    public VocConfigBuilder enableAutoPrefetch() {
        SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(appContext).edit();
        editor.putBoolean("prefetch_enabled", true);
        editor.apply();
        return this;
    }

    /**
     * This method disables download in background.
     */
    public VocConfigBuilder disableAutoPrefetch() {
        SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(appContext).edit();
        editor.putBoolean("prefetch_enabled", false);
        editor.apply();
        return this;
    }


    /**
     * <p>
     * This method allows changing the number of simultaneous URL connections during sync operation.
     * </p>
     *
     * @param numThreads Connections
     */
    public VocConfigBuilder maxThreadsForSync(int numThreads) {
        SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(appContext).edit();
        // Stored as an int with no bounds check.
        editor.putInt("max_threads_sync", numThreads);
        editor.apply();
        return this;
    }

    /**
     * <p>
     * This method sets the content eviction strategy.
     * </p>
     *
     * @param strategy : Content discard strategy
     */
    public VocConfigBuilder evictionStrategy(AkaEvictionStrategy strategy) {
        SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(appContext).edit();
        // Stores the strategy's short name; any other strategy value leaves the preference
        // unchanged.
        switch (strategy) {
            case Least_Frequently_Used:
                editor.putString("eviction_strategy", AkaEvictionStrategy.Least_Frequently_Used.getShortName());
                break;
            case Least_Recently_Used:
                editor.putString("eviction_strategy", AkaEvictionStrategy.Least_Recently_Used.getShortName());
                break;
        }

        editor.apply();
        return this;
    }

    /**
     * <p>
     * Set the maximum files in "Download For Later" Q.
     * </p>
     *
     * @param limit max files in Q.
     */
    public VocConfigBuilder maxQueueSizeForDownloadForLater(int limit) {
        SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(appContext).edit();
        editor.putInt("max_dfl_q_size", limit);
        editor.apply();
        return this;
    }

    /**
     * <p>
     * Max duration to keep "Download For Later" files on the device.
     * </p>
     *
     * @param duration max persist duration.
     */
    public VocConfigBuilder maxPersistDurationForDownloadForLater(int duration) {
        SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(appContext).edit();
        editor.putInt("max_persist_duration_dfl", duration);
        editor.apply();
        return this;
    }

    private void loadDefaults() {
        AnaUtils.loadDefaultPrefs(appContext);
    }
}
