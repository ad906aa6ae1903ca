package com.akamai.android.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.akamai.android.sdk.AkaMap;
import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.MapSdkInfo;
import com.akamai.android.sdk.VocService;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Process-wide singleton holding the license, segment and foreground-segment settings, and
 * building service urls for the build's release target.
 */
public class AkaSessionHandler extends MapSdkInfo {
    public static final String DEV_MANIFEST_BASE = "https://198.18.135.8/manifest?id=";
    public static final String DEV_CONFIG_BASE = "https://198.18.135.8/config?id=";
    public static final String DEV_ANALYTICS_BASE = "https://198.18.130.34/Anaina/v0/analyticsUpload";
    public static final String MOCK_MANIFEST_BASE = "https://127.0.0.1:8443/manifest?id=";
    public static final String MOCK_CONFIG_BASE = "https://127.0.0.1:8443/config?id=";
    public static final String MOCK_ANALYTICS_BASE = "https://127.0.0.1:8443/Anaina/v0/analyticsUpload";
    private static final String PROD_MANIFEST_BASE = "https://manifest.sdk-service.example/manifest?id=";
    private static final String PROD_CONFIG_BASE = "https://configuration.sdk-service.example/config?id=";
    private static final String PROD_ANALYTICS_BASE = "https://analytics.sdk-service.example/Anaina/v0/analyticsUpload";
    private static final String LOG_TAG = "AkaSessionHandler";
    private static AkaSessionHandler sInstance;

    private AkaSessionHandler() {
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public synchronized static AkaSessionHandler getInstance() {
        if (sInstance == null) {
            sInstance = new AkaSessionHandler();
        }

        return sInstance;
    }

    /**
     * Set (or binds) the VOC API key
     *
     * @param context The context
     * @param key     The VOC API license key
     */
    public static void setLicense(Context context, String key) {
        SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(context).edit();
        // Null or empty keys are stored unchanged; other keys are trimmed first.
        if (!TextUtils.isEmpty(key)) {
            key = key.trim();
        }
        editor.putString("publicKey", key);
        editor.apply();
    }

    /**
     * Sets the segments for which you want to download the manifest
     *
     * @param context  The context
     * @param segments The set of segments
     */
    public static void setUserSegments(Context context, Set<String> segments) {
        // segments must not be null; the order follows the Set's iteration order.
        String segmentString = getJoinedString(segments.toArray(new String[segments.size()]));
        setUserSegments(context, segmentString, true);
    }

    public static void setUserSegments(Context context, String segments, boolean bIncremental) {
        // Null is treated as no segments, so an empty string is passed on rather than null.
        if (segments == null) {
            segments = "";
        }
        AkaSegmentManifestDownloader.updateUserSegments(context, getSegments(context), segments, bIncremental);
    }

    /**
     * Sets the segments for which you want to download the manifest
     *
     * @param context  The context
     * @param segments The array of segments
     */
    public static void setUserSegments(Context context, String[] segments) {
        String segmentString = getJoinedString(segments);
        setUserSegments(context, segmentString, true);
    }

    /**
     * SignOut from the VOC Service
     *
     * @param context The context
     */
    public static void signOut(Context context, VocService.VocAysncResponseHandler handler) {
        // With a null context nothing is cleared and the handler is not called.
        if (null != context) {
            AkaInterceptorHandler.removeData(context);
            AkaConfigHandler.removeData(context);
            AkaSegmentManifestDownloader.removeData(context);
            VocAccelerator.removeData(context);
            AkaCacheHandler.removeData(context);
            if (null != handler) {
                // Result code 0 with an empty Bundle signals completion to the caller.
                handler.send(0, new Bundle());
            }
        }
    }

    /**
     * Update the last forground timestamp
     *
     * @param context     The context
     * @param lastFgTime  the time stamp in millis
     */
    public static void updateLastFgTs(Context context, long lastFgTime) {
        SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(context).edit();
        editor.putLong("last_fg_ts", lastFgTime);
        editor.apply();
    }

    public static void setFgSegments(List<String> fgSegList) {
        SharedPreferences.Editor editor = (VocAccelerator.getInstance().getSharedPreferences()).edit();
        // fgSegList must not be null; it is stored as one comma-joined string.
        String fgSegments = getJoinedString(fgSegList.toArray(new String[fgSegList.size()]));
        editor.putString("fg_segments", fgSegments);
        editor.apply();
    }

    public static boolean isFgSegment(String segment) {
        String fgsegments = getFgSegments();
        // Matching is exact per comma-separated item, so "a,b" matches "b" but not "a,b". With
        // nothing stored, split gives one empty item, so only an empty segment matches.
        return Arrays.asList(fgsegments.split(",")).contains(segment);
    }

    /**
     * Get the URL to the VOC portal that provides the auto configurable parameters for the VOC SDK
     *
     * @param context The context
     * @return The auto configure URL for VOC
     */
    public static String getConfigUrl(Context context) {
        String publicKey = getLicense(context);
        String url = "";
        // Without a license no request can be built, so an empty url is returned.
        if (TextUtils.isEmpty(publicKey)) {
            Logger.e("AkaSdkLogger-map", "AkaSessionHandler API key not set");
            return url;
        }
        // An unknown release target also returns an empty url.
        if (TargetVersion.TARGET_RELEASE_VOLUME.equals("production")) {
            url = PROD_CONFIG_BASE + publicKey;
            url += "&appid=" + context.getPackageName();
        } else if (TargetVersion.TARGET_RELEASE_VOLUME.equals("dev")) {
            url = DEV_CONFIG_BASE + publicKey;
            url += "&appid=" + context.getPackageName();
        } else if (TargetVersion.TARGET_RELEASE_VOLUME.equals("mock")) {
            url = MOCK_CONFIG_BASE + publicKey;
            url += "&appid=" + context.getPackageName();
        }

        return url;
    }

    /**
     * Get the URL to the VOC portal that provides the manifest with the provided segments
     *
     * @param context    The context
     * @param uriSegment The segment or group of segments used to return a custom manifest
     * @return The URL to retrieve the manifest
     */
    public static String getManifestUrl(Context context, String uriSegment) {
        String publicKey = getLicense(context);
        String url = "";
        if (TextUtils.isEmpty(publicKey)) {
            Logger.e("AkaSdkLogger-map", "AkaSessionHandler API key not set");
            return url;
        }
        if (TargetVersion.TARGET_RELEASE_VOLUME.equals("production")) {
            url = PROD_MANIFEST_BASE + publicKey;
            url += "&segment=" + uriSegment;
            url += "&appid=" + context.getPackageName();
        } else if (TargetVersion.TARGET_RELEASE_VOLUME.equals("dev")) {
            url = DEV_MANIFEST_BASE + publicKey;
            url += "&segment=" + uriSegment;
            url += "&appid=" + context.getPackageName();
        } else if (TargetVersion.TARGET_RELEASE_VOLUME.contentEquals("mock")) {
            // In mock mode the url has no appid parameter, unlike the other targets.
            url = MOCK_MANIFEST_BASE + publicKey + "&segment=" + uriSegment;
        }
        return url;
    }

    /**
     * Use the appropriate base URL for analytics upload
     *
     * @param context the application context
     * @return the analytics upload URL
     **/
    public static String getAnalyticsUploadUrl(Context context) {
        // The dev url is the fallback for any target that is not production or mock.
        String baseUrl = DEV_ANALYTICS_BASE;

        if (TargetVersion.TARGET_RELEASE_VOLUME.equals("production")) {
            // In production, a stored "upload_url" overrides the built-in default.
            baseUrl = VocAccelerator.getInstance().getSharedPreferences().getString("upload_url", "https://analytics.sdk-service.example/Anaina/v0/analyticsUpload");
        } else if (TargetVersion.TARGET_RELEASE_VOLUME.equals("mock")) {
            baseUrl = MOCK_ANALYTICS_BASE;
        }

        return baseUrl;
    }



    /**
     * Returns a string by joining all elements of the string array
     * with the delimiter as a comma
     *
     * @param arr string array
     * @return joined string
     */
    private static String getJoinedString(String[] arr) {
        StringBuilder segmentSB = new StringBuilder();

        // An empty array gives "", and a single element gives no comma, e.g. {"a","b"} -> "a,b".
        if (arr.length != 0) {

            segmentSB.append(arr[0]);

            for (int i = 1; i < arr.length; i++) {
                segmentSB.append(",");
                segmentSB.append(arr[i]);
            }
        }

        return segmentSB.toString();
    }

    public static String getLicense(Context context) {
        return AnaUtils.getSDKSharedPreferences(context).getString("publicKey", "");
    }

    public static String getFgSegments() {
        return (VocAccelerator.getInstance().getSharedPreferences()).getString("fg_segments", "");
    }

    public static String getLicenseHash() {
        return VocAccelerator.getInstance().getSecurePreferenceString("license_hash", "");
    }

    public static boolean isKilled() {
        return VocAccelerator.getInstance().getSecurePreferenceBoolean("kill_switch", false);
    }

    public static boolean isUpgradeFromNonUnifiedSdk(Context context) {
        // The presence of this key is what marks prefs written by the older, non-unified SDK.
        return AnaUtils.getSDKSharedPreferences(context).contains("server_ip_address");
    }

    public static void upgradeToUnifiedSdk(Context context) {
        SharedPreferences sharedPreferences = AnaUtils.getSDKSharedPreferences(context);
        Logger.d("AkaSdkLogger-map", LOG_TAG + ": Upgrading to Unified SDK");
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Removes the old SDK's keys, including the marker, so the upgrade runs only once.
        editor.remove("com.akamai.anaina.FULL_SYNC");
        editor.remove("config_ts");
        editor.remove("lastsdkeventupload_ts");
        editor.remove("server_ip_address");
        editor.apply();
    }

    /**
     * Only has an effect on dev builds; sets the kill switch and subscribes to the FCM topic for
     * the license hash.
     */
    public void kill() {
        if (TargetVersion.TARGET_RELEASE_VOLUME.equals("dev")) {
            AkaMap.getInstance().clearMapCache();
            try {
                SecurePreferenceWriteHandler writeHandler = new SecurePreferenceWriteHandler(VocAccelerator.getInstance().getAppContext());
                writeHandler.putBoolean("enable_web_acceleration", true);
                writeHandler.putBoolean("kill_switch", true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            AkaFirebaseHandler.subscribeToFCMTopic(getLicenseHash());
        }
    }

    public void enableSdk(boolean enable) {
        if (TargetVersion.TARGET_RELEASE_VOLUME.equals("dev")) {
            try {
                SecurePreferenceWriteHandler writeHandler = new SecurePreferenceWriteHandler(VocAccelerator.getInstance().getAppContext());
                writeHandler.putBoolean("enable_web_acceleration", enable);
            } catch (Exception e) {
                e.printStackTrace();
            }
            AkaFirebaseHandler.subscribeToFCMTopic(getLicenseHash());
        }
    }

}
