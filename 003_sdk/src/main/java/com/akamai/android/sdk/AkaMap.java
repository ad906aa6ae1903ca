/*
 * Exposes the SDK's public calls for event timing, network quality, license key and segment setup,
 * push handling, per-host connection parameters and cache clearing, and builds the single instance
 * when the component is registered. createMapInstance runs once under a class lock. It stores the
 * license key, sets up the provider contract and VocAccelerator, signs out on a rooted device,
 * applies debug flags from a properties file on a background thread, and starts a sync or reset
 * when the key changed. The event, network quality, segment and push calls first check
 * AkaSessionHandler.isEnabled and only log an error while the SDK is inactive. Connection
 * parameters live in a static map shared by every instance.
 */
package com.akamai.android.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.akamai.android.AkaLogger;
import com.akamai.android.AkaOptions;
import com.akamai.android.AkaPushNotificationHandler;
import com.akamai.android.AkaStreamHandler;
import com.akamai.android.annotations.AkamaiInternal;
import com.akamai.android.annotations.PublicApi;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.internal.AkaBackgroundService;
import com.akamai.android.sdk.internal.AkaNetworkQualityHandler;
import com.akamai.android.sdk.internal.AkaSessionHandler;
import com.akamai.android.sdk.internal.PushMessagingService;
import com.akamai.android.sdk.model.MapConnectionParameters;
import com.akamai.android.sdk.net.AkaURLStreamHandler;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaUtils;

import java.io.File;
import java.net.URLStreamHandler;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Entry point of the MAP SDK.
 *
 * Handles the license key and user segments, event logging, push notifications,
 * network quality requests and per-host connection parameters.
 */
@PublicApi @Keep
public class AkaMap implements AkaPushNotificationHandler, AkaStreamHandler{
    private static final String LOG_TAG = "AkaMap";
    final private Context mContext;
    /**
     * Set once by createMapInstance and then reused; it holds only the application context, which
     * the constructor takes.
     */
    @SuppressLint("StaticFieldLeak")
    private static AkaMap sInstance = null;

    /**
     * Keyed by host name. ConcurrentHashMap rejects null keys, so a null host makes get, put and
     * remove here throw NullPointerException. Because the map is static, its entries outlive any
     * single instance.
     */
    private static final Map<String, MapConnectionParameters> mConnectionParametersMap = new ConcurrentHashMap<>();

    /**
     * @return the AkaMap instance registered with AkaCommon
     */
    @PublicApi @Keep
    public static AkaMap getInstance(){
        // Goes through the AkaCommon component registry rather than reading sInstance; the
        // registry's factory in MapRegistrar calls createMapInstance.
        return AkaCommon.getInstance().get(AkaMap.class);
    }

    @PublicApi @Keep
    public void startEvent(String name) {
        // A null or empty name is dropped silently. The timestamp is taken here in UTC
        // milliseconds, so the recorded time is the call time; stopEvent and logEvent follow the
        // same pattern.
        if (AkaSessionHandler.isEnabled()) {
            if (!TextUtils.isEmpty(name)) {
                VocAccelerator.getInstance().startEvent(name, AnaUtils.getCurrentUTCTimeInMillis());
            }
        } else {
            Logger.e("AkaSdkLogger-map", "AkaMap: sync: SDK is not active");
        }
    }

    @PublicApi @Keep
    public void stopEvent(String name) {
        if (AkaSessionHandler.isEnabled()) {
            if (!TextUtils.isEmpty(name)) {
                VocAccelerator.getInstance().stopEvent(name, AnaUtils.getCurrentUTCTimeInMillis());
            }
        } else {
            Logger.e("AkaSdkLogger-map", "AkaMap: sync: SDK is not active");
        }
    }

    @PublicApi @Keep
    public void logEvent(String name) {
        if (AkaSessionHandler.isEnabled()) {
            if (!TextUtils.isEmpty(name)) {
                VocAccelerator.getInstance().logEvent(name, AnaUtils.getCurrentUTCTimeInMillis());
            }
        } else {
            Logger.e("AkaSdkLogger-map", "AkaMap: sync: SDK is not active");
        }
    }

    /**
     * Request the access network quality indicator.
     * @return Access network quality indicator, the value will be one of:
     * <dl>
     *   <dt>0</dt>
     *   <dd>{@link MapNetworkQualityStatus#EXCELLENT}, also returned while the SDK is not active</dd>
     *   <dt>1</dt>
     *   <dd>{@link MapNetworkQualityStatus#GOOD}</dd>
     *   <dt>2</dt>
     *   <dd>{@link MapNetworkQualityStatus#POOR}</dd>
     *   <dt>-1</dt>
     *   <dd>if the quality is not available</dd>
     * </dl>
     *
     */
    @PublicApi @Keep
    public int getNetworkQuality() {
        // Stays NA (-1) when congestion control is off and also when the lookup throws, so callers
        // cannot tell those two cases apart.
        int status = MapNetworkQualityStatus.NA;

        if (AkaSessionHandler.isEnabled()) {
            try {
                if (!AnaUtils.isCongestionControlEnabled()) {
                    return status;
                }
                status = AkaNetworkQualityHandler.getNetworkQuality(mContext).networkQuality;
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG, e);
            }
        } else {
            Logger.e("AkaSdkLogger-map", "AkaMap: sync: SDK is not active");
            return 0;
        }

        return status;
    }
    /**
     * Sets the publisher key and user segments. When the key changes, the SDK is reset if active, otherwise a full sync is started.
     *
     * @param publisherKey The Publisher Key.
     * @param userSegments The segments the user is associated with.
     */
    @PublicApi @Keep
    public void initialize(@NonNull String publisherKey, @NonNull Set<String> userSegments) {
        // A killed SDK ignores the call before the stored key is even read.
        if (AkaSessionHandler.isKilled()){
            Logger.e("AkaSdkLogger-map", "AkaMapSDK is killed ");
            return;
        }

        String existingApiKey = AkaSessionHandler.getLicense(mContext);
        // A null publisherKey makes equals return false, so apiKeyChanged is true and only the
        // null check below stops it. Both a repeated key and null exit without touching the stored
        // segments.
        boolean apiKeyChanged = !existingApiKey.equals(publisherKey);

        if (!apiKeyChanged || publisherKey == null) {
            AkaLogger.in("AkaSdkLogger-map", "AkaMap Same API key. Ignoring the call");
            return;
        }

        // The key is stored, and segments too when given, before the reset or sync below starts.
        AkaSessionHandler.setLicense(mContext, publisherKey);
        AkaLogger.in("AkaSdkLogger-map", "AkaMap MAP instance created with api Key:" + publisherKey);
        if (userSegments != null) {
            AkaSessionHandler.setUserSegments(mContext, userSegments);
            AkaLogger.in("AkaSdkLogger-map", "AkaMap MAP segments are:"+userSegments);
        }

        // An active SDK drops its state for the new key. An inactive one starts a full sync
        // instead, which is also what createMapInstance does when the previous key was empty.
        if (AkaSessionHandler.isEnabled()) {
            Logger.e("AkaSdkLogger-map", "AkaMap Resetting the SDK for the given API and segments");
            // Only Reset State when SDK is active.
            AkaBackgroundService.getInstance(mContext).resetSdkForNewApiKey();

        } else {
            AkaBackgroundService.getInstance(mContext).performFullSync(mContext, null);
        }
    }

    /**
     * @param userSegments The segments the user is associated with.
     * @return whether the segments are successfully subscribed or not.
     */
    @PublicApi @Keep
    public boolean subscribeSegments(@NonNull final Set<String> userSegments) {
        boolean res = false;
        if (AkaSessionHandler.isEnabled()) {
            // The null check runs only while enabled; an inactive SDK returns false even for null
            // segments.
            if (userSegments == null)
                throw new IllegalArgumentException("segments == null");
            // Segments are written on a new thread, so true means the write was started, not
            // finished. A read right after this call may still return the old set.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    AkaSessionHandler.setUserSegments(mContext, userSegments);
                }
            }).start();
            res = true;
        } else {
            Logger.e("AkaSdkLogger-map", "AkaMap: sync: SDK is not active");
        }
        return res;
    }

    /**
     * Retrieves The SDK Status.
     *
     * @return MapSdkInfo with various parameters adjusted for this instance
     * of AkaMap SDK.
     */
    @PublicApi @Keep
    public MapSdkInfo getSdkStatus() {
        return new MapSdkInfo();
    }

    /**
     *
     * @param host Host Name
     * @param connectionParameters MapConnectionParameters instance, or null to remove the stored one
     *
     */
    @PublicApi @Keep
    public void setCustomConnectionParameters(String host, MapConnectionParameters connectionParameters) {
        // Null parameters remove the host's entry, and do nothing when the host has none. Example:
        // set("a.com", p) followed by set("a.com", null) leaves no entry for a.com.
        if (mConnectionParametersMap.get(host) != null && connectionParameters == null) {
            // remove from map
            mConnectionParametersMap.remove(host);
        } else if (connectionParameters != null) {
            mConnectionParametersMap.put(host, connectionParameters);
        }
    }

    @PublicApi @Keep
    public MapConnectionParameters getConnectionParameters(String host) {
        // Returns null when no parameters were set for the host.
        return mConnectionParametersMap.get(host);
    }

    /**
     * Clears the content cache of the MAP SDK.
     *
     * @return true if successfully cleared cache else false
     */
    @Deprecated
    @PublicApi @Keep
    public boolean clearMapCache() {
        return AkaBackgroundService.getInstance(mContext).clearCache();
    }

    /**
     * This method could be called whenever app receives a push notification. Notifications
     * carrying the "mapsdk" key are processed by the SDK.
     *
     * @param data The map of payload.
     * @return false if the notification is not identified as  internal notification, otherwise true.
     */
    @PublicApi @Keep
    public boolean handlePushNotification(@NonNull Map<String, String> data) {
        Logger.dd("AkaSdkLogger-map", "AkaMap Push Notification received");

        // This is checked before the payload, so even a payload with the "mapsdk" key returns
        // false while the SDK is inactive.
        if (!AkaSessionHandler.isEnabled()) {
            Logger.e("AkaSdkLogger-map", "AkaMap: sync: SDK is not active");
            return false;
        }

        // Only the presence of the key matters, not its value; any other payload is left to the
        // app and returns false.
        if (data != null && !data.isEmpty() && data.containsKey("mapsdk")) {
            PushMessagingService.onPushMessageReceived(mContext, data);
            return true;
        }
        return false;
    }

    @AkamaiInternal @Keep
    public URLStreamHandler getUrlStreamHandler(String protocol) {
        // Only the exact lowercase string "https" selects the secure mode. Any other protocol,
        // such as "HTTPS" or "http", gets false, and a null protocol throws NullPointerException.
        return new AkaURLStreamHandler(protocol.equals("https"));
    }

    @AkamaiInternal @Keep
    public int getStreamHandlerPriority() {
        return 100;
    }

    /**
     * Synchronized on the class so concurrent registrations create one instance. Once sInstance is
     * set, later calls return it and ignore their own Context and options.
     */
    @AkamaiInternal @Keep
    synchronized static AkaMap createMapInstance(final Context context, AkaOptions akaOptions) {
        if (sInstance == null) {
            if ("production".equals("dev")) {
                AkaLogger.enableInternalLogging = true;
            }
            String licenseKey = "";
            String segments = "";
            if (akaOptions != null) {
                // The map-specific option wins, and the SDK-wide one is read only when it is
                // absent. Segments follow the same fallback and stay null if neither option
                // exists.
                licenseKey = akaOptions.getValue("com_akamai_map_license_key");
                if (licenseKey == null) {
                    licenseKey = akaOptions.getValue("com_akamai_sdk_license_key");
                }

                segments = akaOptions.getValue("com_akamai_map_segments");
                if (segments == null) {
                    segments = akaOptions.getValue("com_akamai_sdk_segments");
                }
            }
            // Assigned before the remaining setup, so VocAccelerator.init below receives the new
            // instance.
            sInstance = new AkaMap(context);
            // A missing license key is treated as empty

            if (licenseKey == null) {
                licenseKey = "";
            }

            String existingApiKey = AkaSessionHandler.getLicense(context);
            // The trimmed key is compared with the stored one. With "abc" stored, an option of "
            // abc " counts as unchanged and skips all key-change work.
            final boolean apiKeyChanged = !existingApiKey.equals(licenseKey.trim());

            if (apiKeyChanged) {
                AkaSessionHandler.setLicense(context, licenseKey.trim());
                // A thread with no Looper posts loadDefaultPrefs to the main thread, where it runs
                // asynchronously and may finish after the sync or reset below has begun. A thread
                // with a Looper loads the defaults inline.
                if (Looper.myLooper() == null) {
                    // Post on main thread
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            AnaUtils.loadDefaultPrefs(context);
                        }
                    });
                } else {
                    AnaUtils.loadDefaultPrefs(context);
                }
            }

            if (AkaSessionHandler.isUpgradeFromNonUnifiedSdk(context)) {
                AkaSessionHandler.upgradeToUnifiedSdk(context);
            }

            // Initializing the provider contract
            AnaProviderContract.initialize(context);
            VocAccelerator.getInstance().init(context.getApplicationContext(), sInstance);
            boolean isEmulator = false;
            if (AnaUtils.isEmulator()) {
                isEmulator = true;
            }
            // Emulators are never checked for root and so are never signed out here. A real device
            // with an su file is signed out each time the instance is created.
            boolean isDeviceRooted = isEmulator ? false : isRooted();
            if (!isEmulator && isDeviceRooted) {
                AkaSessionHandler.signOut(context, null);
            }
            // The property-driven actions run on their own thread, so they do not delay the
            // key-change handling below.
            handlePropValues(context.getApplicationContext());
            if (apiKeyChanged) {
                // Segments from the options are applied only on a key change, so changing just the
                // segments option leaves the stored segments as they were.
                AkaSessionHandler.setUserSegments(context, segments, false);
                // currently we don't reset for licenseKey empty
                if (existingApiKey.isEmpty()) {
                    // Example: stored "" and option "k1" gives a full sync, while stored "k1" and
                    // option "k2" gives a reset.
                    AkaBackgroundService.getInstance(context).performFullSync(context, null);
                } else {
                    AkaBackgroundService.getInstance(context).resetSdkForNewApiKey();
                }
            }
        }
        return sInstance;
    }

    /**
     * Returns true as soon as a file named su exists in any listed directory, for example
     * /system/xbin/su. Only existence is checked, not whether the file can run.
     */
    protected static boolean isRooted() {
        String bins[] = { "/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/", "/data/local/bin/", "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/" };
        String su = "su";
        for (String dir : bins){
            if (new File(dir + su).exists()) return true;
        }
        return false;
    }

    protected AkaMap(Context context) {
        // Keeping only the application context means the static sInstance never holds an Activity.
        mContext = context.getApplicationContext();
    }

    private static void handlePropValues(final Context context) {
        // Reads sdk.properties on a new thread; when the file is missing or unreadable, none of
        // the steps run. Each flag reads as false when absent, and only the value "true", in any
        // letter case, turns it on.
        new Thread(new Runnable() {
            @Override
            public void run() {
                MapProperties props = MapProperties.getInstance();
                if (props.loadProperties(context)) {
                    // Order matters: the two logging steps restore the earlier level, so
                    // setLogLevelDebug afterwards leaves DEBUG in place. The cache is cleared
                    // before it is refilled, and sign-out comes last.
                    logConfig(props);
                    logContent(props);
                    setLogLevelDebug(props);
                    clearCache(props);
                    fillCache(props);
                    signOut(props);
                }
            }

            private void logConfig(MapProperties props) {
                if (props.getProperty(MapProperties.KEY_LOG_CONFIG, false)) {
                    // Save the current log level and set to debug
                    Logger.LEVEL previousLevel = Logger.getCurrentLogLevel();
                    // DEBUG is forced only for this dump. The finally block restores the earlier
                    // level even when logging throws, and such errors are swallowed; logContent
                    // works the same way.
                    Logger.setLevel(Logger.LEVEL.DEBUG);
                    try {
                        MapSdkInfo.logCurrentConfiguration(context);
                    } catch (Exception e) {
                        // Ignore
                    } finally {
                        // Restore the log level
                        Logger.setLevel(previousLevel);
                    }
                }
            }
            private void logContent(MapProperties props) {
                if (props.getProperty(MapProperties.KEY_LOG_CONTENT, false)) {
                    // Save the current log level and set to debug
                    Logger.LEVEL previousLevel = Logger.getCurrentLogLevel();
                    Logger.setLevel(Logger.LEVEL.DEBUG);
                    try {
                        MapSdkInfo.logExistingContent(context);
                    } catch (Exception e) {
                        // Ignore
                    } finally {
                        // Restore the log level
                        Logger.setLevel(previousLevel);
                    }
                }
            }
            private void setLogLevelDebug(MapProperties props) {
                if (props.getProperty(MapProperties.KEY_SET_LEVEL_DEBUG, false)) {
                    Logger.setLevel(Logger.LEVEL.DEBUG);
                }
            }
            private void clearCache(MapProperties props) {
                if (props.getProperty(MapProperties.KEY_CLEAR_CACHE, false)) {
                    // Reaches the instance through the registry rather than sInstance, then calls
                    // the deprecated clearMapCache.
                    AkaMap.getInstance().clearMapCache();
                }
            }
            private void fillCache(MapProperties props) {
                if (props.getProperty(MapProperties.KEY_PERFORM_CACHE_FILL, false)) {
                    AkaBackgroundService.getInstance(context).performCacheSync(context);
                }
            }
            private void signOut(MapProperties props) {
                if (props.getProperty(MapProperties.KEY_SIGN_OUT, false)) {
                    AkaSessionHandler.signOut(context, null);
                }
            }
        }).start();
    }
}
