package com.akamai.android.sdk.internal;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.akamai.android.AkaLogger;
import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.net.AkaHttpUtils;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.CommonUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is an internal class for handling the configuration of SDK.
 *
 */
/*
This class handles updating the SDK with the configuration data
received from the control path.
 */
class AkaConfigHandler {

    /**
     * Default idle detection time
     */
    public final static long SIXTY_DAYS_IN_SECONDS = (long) 60 * 24 * 3600;

    private static final String LOG_TAG = "AkaConfigHandler";
    private static final String HTTP_IF_MODIFIED_HEADER = "If-Modified-Since";
    private static final int HTTP_SUCCESS = 200;
    private static final int HTTP_NOT_MODIFIED = 304;

    private static JSONObject newSegmentList = null;
    private final Context mContext;
    private final SharedPreferences.Editor mEditor;
    private final SecurePreferenceWriteHandler mPreferenceWriteHandler;
    private boolean mWebAccelerationEnabled;
    private boolean mIsAbMasterInAGroup;
    private boolean mIsAbMasterEnabled;
    private boolean mIsAbTestingEnabled;
    private StringBuilder mConfigData;
    private boolean isSdkActiveChanged = false;
    private boolean isSdkHashChanged = false;
    private String mExistingLicenseHash;

    public AkaConfigHandler(@NonNull Context context) {
        mContext = context;
        mPreferenceWriteHandler = new SecurePreferenceWriteHandler(context);
        mEditor = AnaUtils.getSDKSharedPreferences(mContext).edit();
        mConfigData = new StringBuilder();
    }

    /**
     * Update the sdk from the config.
     *
     * @param configuration configuration data
     */
    public void updateConfig(final JSONObject configuration) {
        // This is declared outside the try so the finally block can use it after
        // updateConfiguration returns, throws or exits early.
        boolean isUserSessionOnline;
        try {
            updateConfiguration(configuration);
        } finally {
            if (isSdkActiveChanged) {
                VocAccelerator.getInstance().registerActivityLifecyleListener();
                VocAccelerator.getInstance().initializeFeedManager();
                VocAccelerator.getInstance().setupInterceptor();
                /* In case the master gets ON, we need to cleanup the analytics database
                   based on their log_analytics and store_session capabilities
                */
                isUserSessionOnline = VocAccelerator.getInstance().getSecurePreferenceBoolean
                        ("store_session", false);
                boolean isAnalyticsOnline = VocAccelerator.getInstance().getSecurePreferenceBoolean
                        ("log_analytics", false);
                // The capability flags were just rewritten by updateConfiguration. Rows collected
                // under the old capabilities are deleted when the matching capability is now off,
                // and a missing flag counts as off.
                if (!isUserSessionOnline)
                    mContext.getContentResolver().delete(AnaProviderContract.ACTIVITY_SESSION_STATS_URI, null, null);
                if (!isAnalyticsOnline) {
                    mContext.getContentResolver().delete(AnaProviderContract.USER_EVENTS_URI, null, null);
                    mContext.getContentResolver().delete(AnaProviderContract.EVENT_LOG_URI, null, null);
                    mContext.getContentResolver().delete(AnaProviderContract.HTTP_CONSUMPTION_STATS_URI, null, null);
                }
            }
            // Subscribe to the Topic from Firebase if license is changed
            // or if the SDK is activating or deactivating
            if (isSdkHashChanged || isSdkActiveChanged) {
                // This passes the hash read before the update, not the new one.
                AkaFirebaseHandler.subscribeToFCMTopic(mExistingLicenseHash);
            }
        }
    }

    /**
     * Get the configuration data
     *
     * @return active configuration data.
     * @throws JSONException recording configuration data
     * @throws IOException   reading configuration data
     */
    public JSONObject getConfig() throws JSONException, IOException {
        InputStream input = null;
        BufferedInputStream bufferedInput = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        StringBuilder capabilities = new StringBuilder();
        // The connection is disconnected in the finally block only after the stream has been fully
        // read and closed. Disconnecting earlier would cut the body off.
        HttpsURLConnection connection = null; // Only call disconnect() when finished getting request from a call to getInputStream()
        String dateHeader;

        try {
            connection = (HttpsURLConnection) new URL(AkaSessionHandler.getConfigUrl(mContext)).openConnection();
            if (connection != null) {
                connection.setDoInput(true);
                connection.setRequestMethod("GET");
                // Both literal comparisons are always false, so the test connection override never
                // runs and the URL from AkaSessionHandler is used as is.
                if ("production".equals("dev")) {
                    AppBatteryTestConnection abTest = new AppBatteryTestConnection();
                    connection = abTest.updateHttpsURLConnection(mContext, connection, "map-configuration.dev.example");
                } else if ("production".equals("mock")) {
                    AppBatteryTestConnection abTest = new AppBatteryTestConnection();
                    connection = abTest.updateHttpsURLConnection(mContext, connection, "127.0.0.1");
                }

                /*
                 * Compares modification time of configuration data in cloud
                 * with the modification time of configuration data on device.
                 * If the modification times are the same, then the configuration
                 * data is not downloaded.
                 */
                SharedPreferences sharedPreferences = AnaUtils.getSDKSharedPreferences(mContext);
                dateHeader = sharedPreferences.getString("config_ims_ts", "");
                // The first request has no stored Last-Modified value, so it goes without the
                // header and always gets a full response.
                if (!TextUtils.isEmpty(dateHeader))
                    connection.setRequestProperty(HTTP_IF_MODIFIED_HEADER, dateHeader);

                AkaHttpUtils.setControlPathHeaders(connection);
                // On an HTTP error status, getInputStream throws rather than returning null. The
                // exception is caught below and the method returns null.
                input = connection.getInputStream();
                if (input == null) {
                    input = connection.getErrorStream();
                }

                int httpStatusCode = connection.getResponseCode();
                // Only a 200 fills capabilities. For 304 and every other status the buffer stays
                // empty, so the method returns null instead of parsing.
                if (httpStatusCode == HTTP_SUCCESS) {
                    AkaLogger.in("AkaSdkLogger-map","Got new config");
                    bufferedInput = new BufferedInputStream(input);
                    inputStreamReader = new InputStreamReader(bufferedInput);
                    bufferedReader = new BufferedReader(inputStreamReader);

                    /* Read HTTP response line by line */
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        capabilities.append(line);
                    }
                    // The stamp is saved only after the whole body was read. A partial read throws
                    // first, so the next request fetches the full configuration again.
                    updateImsTimeStamp(connection);
                } else if (httpStatusCode == HTTP_NOT_MODIFIED) {
                    Logger.dd("AkaSdkLogger-map", new Object[]{LOG_TAG, " config not modified"});
                } else {
                    Logger.e("AkaSdkLogger-map", LOG_TAG + capabilities.toString());
                }
            }
        } catch (Exception error) {
            // Network and read failures are swallowed here, so callers see them as null, the same
            // as "no new configuration". Only a close failure or malformed JSON reaches the caller
            // as an exception.
            Logger.e("AkaSdkLogger-map", LOG_TAG + ": getConfig with exception:" + error);
        } finally {
            // Null safety checks on every operation to clean up
            if (bufferedReader != null)
                bufferedReader.close();
            if (inputStreamReader != null)
                inputStreamReader.close();
            if (bufferedInput != null)
                bufferedInput.close();
            if (input != null)
                input.close();
            if (connection != null)
                connection.disconnect();
        }
        // Empty string - no data returned from the control path server
        return capabilities.toString().isEmpty() ? null : new JSONObject(capabilities.toString());
    }

    /**
     * This stores the server's Last-Modified value verbatim for the next If-Modified-Since. A
     * missing header stores null, and getString then returns null, so the next request has no
     * header.
     */
    private void updateImsTimeStamp(final HttpsURLConnection urlConnection) {

        SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(mContext).edit();
        editor.putString("config_ims_ts", urlConnection.getHeaderField("Last-Modified"));
        editor.apply();
    }

    private void updateConfiguration(final JSONObject capabilities) {

        Logger.dd("AkaSdkLogger-map", "AkaConfigHandler: Capabilities: " + capabilities);
        AkaJsonObject jsonReader = new AkaJsonObject(capabilities);
        String packageName = mContext.getPackageName();
        boolean isMapKilled;
        boolean isMadeEnabled;
        boolean isValidId = true;

        mConfigData = new StringBuilder();
        try {
            SharedPreferences sharedPreferences = AnaUtils.getSDKSharedPreferences(mContext);
            // If the timestamps did not change then nothing to do
            long oldConfigTs = sharedPreferences.getLong("config_ts", 0);
            JSONObject jsonObjtimestamp = jsonReader.getJsonObject("timestamps", null);
            if (jsonObjtimestamp != null) {

                AkaJsonObject timestampReader = new AkaJsonObject(jsonObjtimestamp);
                long newConfigTs = timestampReader.getLong("modified", 0);

                // An equal "modified" timestamp ends the update early, but the finally block below
                // still runs, so stats cleanup, capability reset, detection start and the trailing
                // apply happen on every call.
                if (newConfigTs == oldConfigTs) {
                    // existing config. Nothing to do
                    return;
                } else
                    // Save the new config time stamp
                    mEditor.putLong("config_ts", newConfigTs);
            }

            // Restore KillSwitch value as there can be no configuration when log out.
            boolean killSwitchValue = VocAccelerator.getInstance().getSecurePreferenceBoolean("kill_switch", false);

            // Get map kill
            isMapKilled = jsonReader.getBoolean("map_kill", killSwitchValue);

            // Did we get kill switched - disable all map services
            if (updateMapKill(isMapKilled))
                return;

            // Verify we have the correct app id.
            String expectedId = jsonReader.getString("appId", "");
            if (!TextUtils.isEmpty(expectedId) && !TextUtils.isEmpty(packageName)) {
                isValidId = expectedId.equals(packageName);
                if (!isValidId)
                    Logger.e("AkaSdkLogger-map", "AkaConfigHandler appId -" + packageName
                            + " is different from configured one - " + expectedId);
            }

            // Get previous map enabled value as map may not be configured for the user and
            // so there can be no configuration value for map_enabled
            boolean mapServiceEnabled = VocAccelerator.getInstance().getSecurePreferenceBoolean("enable_web_acceleration", false);
            // Did we get disabled - disable all map services
            mWebAccelerationEnabled = jsonReader.getBoolean("map_enabled",
                    mapServiceEnabled) && !isMapKilled && isValidId;
            mPreferenceWriteHandler.putBoolean("enable_web_acceleration", mWebAccelerationEnabled);
            CommonUtils.append(mConfigData, "enableAcc", mWebAccelerationEnabled);

            // This is true in both directions, on or off. updateConfig uses it to re-initialize
            // VocAccelerator and prune analytics tables.
            isMadeEnabled = mWebAccelerationEnabled != mapServiceEnabled;
            isSdkActiveChanged = isMadeEnabled;

            // When acceleration is off, the license hash, feature and idle-time steps are skipped.
            // mExistingLicenseHash is then still null, or the value from an earlier call on this
            // instance, when updateDisable passes it to the topic subscription.
            if (updateDisable(!mWebAccelerationEnabled))
                return;

            /*
             * Fetches license hash from preferences and compares with the
             * configured hash to detect a license change.
             */
            mExistingLicenseHash = VocAccelerator.getInstance().getSecurePreferenceString("license_hash", "");
            // A configuration without "license_hash" keeps the stored hash, so isSdkHashChanged
            // stays false.
            String licenseHash = jsonReader.getString("license_hash", mExistingLicenseHash);
            isSdkHashChanged = !licenseHash.equals(mExistingLicenseHash);
            mPreferenceWriteHandler.putString("license_hash", licenseHash);

            // We are enabled, set configuration values
            if (capabilities.has("sdk_features") && !capabilities.isNull("sdk_features"))
                addSdkFeatures(capabilities.getJSONObject("sdk_features"));
            // The configured value is in seconds and is stored in milliseconds. For example, the
            // default of 5,184,000 s (60 days) is stored as 5,184,000,000 ms, which needs the long
            // multiply.
            long idleDetectionTime = jsonReader.getLong("idleDetectionTime", SIXTY_DAYS_IN_SECONDS);
            mEditor.putLong("idleDetectionTime", idleDetectionTime * 1000);

            mEditor.apply();

        } catch (Exception ex) {
            Logger.e("AkaSdkLogger-map", LOG_TAG + ": Exception getting  configuration ", ex);
        } finally {
            // This always runs, including after an exception, an unchanged timestamp, a kill or a
            // disable. Downstream components reload their patterns and capabilities from whatever
            // was just written.
            AkaWebAnalyticsHandler.deleteOldStats(false, mContext);
            VocAccelerator.getInstance().clearCapabilities();
            // This is the single commit point for every value staged on mEditor by the add*
            // helpers. The apply() in the try block only covers the success path.
            mEditor.apply();
            AkaNetworkQualityHandler.getInstance(mContext).startDetection();
            VocAccelerator.getInstance().getMultiPathHandler().initPatterns();
            VocAccelerator.getInstance().addOrRemoveSigStrengthListener(true);
            AkaLogger.in("AkaSdkLogger-map", LOG_TAG + ": updateConfig: " + mConfigData);
        }
    }

    /**
     * Returns true when the configuration killed the SDK, so the caller must stop processing. On a
     * kill, acceleration is also turned off and the session is signed out.
     */
    private boolean updateMapKill(boolean isMapKill) throws Exception {

        if (!isMapKill)
            return false;

        Logger.e("AkaSdkLogger-map", LOG_TAG + " SDK Killed");
        mPreferenceWriteHandler.putBoolean("kill_switch", isMapKill);
        mPreferenceWriteHandler.putBoolean("enable_web_acceleration", !isMapKill);
        AkaFirebaseHandler.subscribeToFCMTopic(mExistingLicenseHash);

        AkaSessionHandler.signOut(mContext, null);
        return true;
    }

    /**
     * The argument is "acceleration is now off". When it is true, acceleration data, segment
     * manifests and cache are cleared, and true is returned to stop further processing.
     */
    private boolean updateDisable(boolean isMadeDisabled) throws Exception {

        if (!isMadeDisabled)
            return false;

        mPreferenceWriteHandler.putBoolean("enable_web_acceleration", !isMadeDisabled);
        AkaFirebaseHandler.subscribeToFCMTopic(mExistingLicenseHash);

        //Clear web acceleration and stored configuration data
        AkaInterceptorHandler.removeData(mContext);
        AkaSegmentManifestDownloader.removeData(mContext);
        AkaBackgroundService.getInstance(mContext).clearCache();

        return true;
    }

    /**
     * A/B state is set up here before any per-feature decision. isEnableGroup reads
     * mIsAbTestingEnabled, mIsAbMasterEnabled and mIsAbMasterInAGroup, so this must run before
     * addAbFeatures.
     */
    private void addSdkFeatures(JSONObject featureList) throws Exception {
        boolean wasAbMasterInAGroup;
        double abPercent;

        // Verify the library is using the same A/B group as the configuration setting
        mIsAbMasterInAGroup = VocAccelerator.getInstance().getSecurePreferenceBoolean("use_master_ab", false);
        wasAbMasterInAGroup = mIsAbMasterInAGroup;
        // The defaults are: testing on, master off, and the stored group. If "ab_features" or its
        // "enabled" key is missing, each feature draws its own group by percentage.
        mIsAbTestingEnabled = true;
        mIsAbMasterEnabled = false;

        if (featureList != null) {
            if (featureList.has("ab_features")) {

                JSONObject abFeatures = featureList.getJSONObject("ab_features");

                // An ab_features object is found.
                if (abFeatures != null) {

                    if (abFeatures.has("enabled")) {

                        // Check if test mode off.
                        mIsAbTestingEnabled = abFeatures.getBoolean("enabled");
                        if (mIsAbTestingEnabled && abFeatures.has("master_ab_enabled")) {

                            // Master switch on or test mode on.
                            if (mIsAbTestingEnabled) {

                                mIsAbMasterEnabled = abFeatures.getBoolean("master_ab_enabled");
                                mPreferenceWriteHandler.putBoolean("use_master_ab_server_flag", mIsAbTestingEnabled && mIsAbMasterEnabled);
                                if (mIsAbMasterEnabled && abFeatures.has("master_ab_percent")) {

                                    abPercent = abFeatures.getDouble("master_ab_percent");
                                    // A new group is drawn on every configuration that reaches
                                    // here, so the device's A/B group can change between updates.
                                    // For example, with master_ab_percent = 30, about 30% of draws
                                    // give group A. Any value of 100 or more always gives A, and a
                                    // negative value never does.
                                    mIsAbMasterInAGroup = (Math.random() * 100) <= abPercent;
                                } else { //  The master switch A/B percentage is not found.
                                    mIsAbMasterInAGroup = false;
                                }
                            } else {   // the test mode is off so use A
                                mIsAbMasterInAGroup = true;
                            }

                            mPreferenceWriteHandler.putBoolean("use_master_ab", mIsAbMasterInAGroup);
                            CommonUtils.append(mConfigData, "mIsAbMasterInAGroup", mIsAbMasterInAGroup);
                        }
                    }
                    // This compares against the stored group, so it reports a change only when a
                    // new draw differs from the previous one.
                    if ( wasAbMasterInAGroup  != mIsAbMasterInAGroup) {
                        Logger.d("AkaSdkLogger-map", "The SDK A/B group has been changed to"
                                + (mIsAbMasterInAGroup ? " A " : " B ") + "group.");
                    }

                    addAbFeatures(abFeatures);
                }
            }
            // Store analytics configuration values
            addAnalyticsConfig(featureList);
        }
    }

    // Set the A/B feature configuration values.
    private void addAbFeatures(JSONObject abFeatures) throws Exception {
        Logger.d("AkaSdkLogger-map",new Object[]{ LOG_TAG,  abFeatures });

        if (abFeatures != null) {
            if (abFeatures.has("cache")) {
                JSONObject cache = abFeatures.getJSONObject("cache");
                if (cache != null)
                    addCacheFeatures(cache);
            }

            addCongestionInfo(abFeatures);
            addMultipath(abFeatures);
            // Process TCP optimization configuration values
            addFeature(abFeatures, "tcp_optimization", "transport_opt");

            // Process QUIC configuration values
            addFeature(abFeatures, "quic", "use_quic");

            // Process Brotli configuration values
            boolean brotli = addFeature(abFeatures, "brotli", "use_brotli");
            // Only a change of the stored brotli value re-initializes Cronet, and that happens
            // whether it changed to on or to off.
            if(brotli)
                VocAccelerator.getInstance().initCronetWithHints(true);

            // Process image manager and AIC configuration values
            addFeature(abFeatures, "image_manager", "use_IM");
            addFeature(abFeatures, "aic", "use_aic");
        }
    }

    // Set configuration analytics values
    private void addAnalyticsConfig(JSONObject capabilities) throws Exception {

        // Get analytics feature
        if (capabilities.has("analytics")) {

            JSONObject objFeature = capabilities.getJSONObject("analytics");
            if (objFeature != null) {
                VocAccelerator voc = VocAccelerator.getInstance();
                boolean ret;

                // Get analytics flag. If false then analytics collection is off.
                if (objFeature.has("enabled")) {
                    ret = objFeature.getBoolean("enabled");
                    mPreferenceWriteHandler.putBoolean("log_analytics", ret);
                    CommonUtils.append(mConfigData, "logAnalytics", ret);
                } else
                    ret = voc.getSecurePreferenceBoolean("log_analytics", false);
                // If the overall analytics status is false then all other analytics capabilities are false
                boolean enableAnalytics = ret;

                // Get ignore query string.
                if (objFeature.has("ignore_query_string")) {
                    ret = objFeature.getBoolean("ignore_query_string");
                    CommonUtils.append(mConfigData, "ignoreQueryString", ret);
                } else
                    ret = voc.getSecurePreferenceBoolean("ignore_query", false);

                // If analytics is enabled then depending on the return value it can be enabled or not.
                // If analytics is not enabled then it is not enabled.
                mPreferenceWriteHandler.putBoolean("ignore_query", ret && enableAnalytics);

                // Get location capture capability.
                if (objFeature.has("capture_location")) {
                    ret = objFeature.getBoolean("capture_location");
                    CommonUtils.append(mConfigData, "CaptureLocation", ret);
                } else
                    ret = voc.getSecurePreferenceBoolean("get_location", false);

                // If analytics is enabled then depending on the return value it can be enabled or not.
                // If analytics is not enabled then it is not enabled.
                mPreferenceWriteHandler.putBoolean("get_location", ret && enableAnalytics);

                // Get carrier capture capability.
                if (objFeature.has("capture_carrier_name")) {
                    ret = objFeature.getBoolean("capture_carrier_name");
                    CommonUtils.append(mConfigData, "CaptureCarrier", ret);
                } else
                    ret = voc.getSecurePreferenceBoolean("get_carrier", false);

                // If analytics is enabled then depending on the return value it can be enabled or not.
                // If analytics is not enabled then it is not enabled.
                mPreferenceWriteHandler.putBoolean("get_carrier", ret && enableAnalytics);

                // Get session capture capability.
                if (objFeature.has("capture_session_length")) {
                    ret = objFeature.getBoolean("capture_session_length");
                    CommonUtils.append(mConfigData, "CaptureSessionLength", ret);
                } else
                    ret = voc.getSecurePreferenceBoolean("store_session", false);

                // If analytics is enabled then depending on the return value it can be enabled or not.
                // If analytics is not enabled then it is not enabled.
                mPreferenceWriteHandler.putBoolean("store_session", ret && enableAnalytics);

                // Get out of policy.
                if (objFeature.has("upload_when_out_of_policy")) {
                    ret = objFeature.getBoolean("upload_when_out_of_policy");
                    CommonUtils.append(mConfigData, "uploadOutOfPolicy", ret);
                } else
                    ret = voc.getSecurePreferenceBoolean("upload_analytics_oop", false);

                // If analytics is enabled then depending on the return value it can be enabled or not.
                // If analytics is not enabled then it is not enabled.
                mPreferenceWriteHandler.putBoolean("upload_analytics_oop", ret && enableAnalytics);

                // Get group value.
                if (objFeature.has("debug_percent")) {
                    double abPercent = objFeature.getDouble("debug_percent");
                    // A new draw is taken on each configuration. For example, debug_percent = 5
                    // turns debug logs on for about 5% of updates.
                    ret = isEnableGroupByPercent(abPercent);
                    CommonUtils.append(mConfigData, "debugPercent", ret);
                } else
                    ret = voc.getSecurePreferenceBoolean("debug_logs", false);

                // If analytics is enabled then depending on the return value it can be enabled or not.
                // If analytics is not enabled then it is not enabled.
                mPreferenceWriteHandler.putBoolean("debug_logs", ret && enableAnalytics);

                // get analytics upload threshold value
                if (objFeature.has("upload_threshold")) {
                    // This and the two values below are staged on mEditor, not the secure
                    // preferences, and are not gated by the analytics switch.
                    int temp = objFeature.getInt("upload_threshold");
                    mEditor.putInt("upload_threshold", temp);
                }

                if(objFeature.has("capture_signal_strength"))
                {
                    boolean sigStrength = objFeature.getBoolean("capture_signal_strength");
                    mEditor.putBoolean("get_sigstrength", sigStrength);
                }

                if (objFeature.has("upload_url")) {
                    String temp = objFeature.getString("upload_url");
                    mEditor.putString("upload_url", temp);
                }
            }
        }
    }

    //Set congestion detection values
    private void addCongestionInfo(JSONObject abFeatures) throws Exception {

        if (abFeatures.has("network_quality")) {
            JSONObject cong = abFeatures.getJSONObject("network_quality");
            if (cong != null) {
                // Is congestion detection enabled.
                if (cong.has("enabled")) {

                    boolean ret = cong.getBoolean("enabled");

                    // Determine if this device belongs to the configured a/b percentage.
                    if (ret && cong.has("ab_percent")) {
                        double abPercent = cong.getDouble("ab_percent");
                        ret = isEnableGroup(abPercent);
                    }

                    // Set setting based on a/b  percent result. This can change the value of enabled.
                    mPreferenceWriteHandler.putBoolean("congestion_control", ret);
                    CommonUtils.append(mConfigData, "networkQualityDetection", ret);
                }
                // Congestion method to use.
                if (cong.has("method")) {
                    String temp = cong.getString("method");
                    if (!TextUtils.isEmpty(temp)) {
                        mEditor.putString("network_quality_method", temp);
                        CommonUtils.append(mConfigData, "congMethod", temp);
                    }
                }

                // Congestion url.
                if (cong.has("url")) {
                    String temp = cong.getString("url");
                    if (!TextUtils.isEmpty(temp)) {
                        if(temp.startsWith("http://"))
                        {
                            temp = temp.replaceFirst("http://","");
                        }
                        else if(temp.startsWith("https://"))
                        {
                            temp = temp.replaceFirst("https://","");
                        }
                        mEditor.putString("network_quality_uri", temp);
                        CommonUtils.append(mConfigData, "congUri", temp);
                    }
                }

                // Congestion ping count
                if (cong.has("ping_count")){
                    int temp = cong.getInt("ping_count");
                    // Zero or negative counts and frequencies leave the previously stored value in
                    // place.
                    if (temp > 0){
                        mEditor.putInt("network_quality_ping_count", temp);
                    }
                }

                // Congestion ping frequency
                if (cong.has("ping_frequency")){
                    int temp = cong.getInt("ping_frequency");
                    if (temp > 0){
                        mEditor.putInt("network_quality_ping_frequency", temp);
                    }
                }

                // Congestion frequency
                if (cong.has("cycle_frequency")){
                    int temp = cong.getInt("cycle_frequency");
                    if (temp > 0){
                        mEditor.putInt("network_quality_frequency", temp);
                    }
                }

                // Congestion threshold radios
                if (cong.has("radios")) {

                    // Array list of radio types.
                    JSONArray radios = cong.getJSONArray("radios");
                    storeCongestionThresholds(radios);
                    CommonUtils.append(mConfigData, "Congestion Threshold", radios);
                }


            }
        }
    }

    // Stores high and low thresholds for the network types
    // in the radios array.
    private void storeCongestionThresholds(JSONArray radios) throws JSONException {

        String radioType;
        int high;
        int low;

        if (radios != null) {

            int timeout = -1;
            // Process each defined radio.
            for (int radioCount = 0; radioCount < radios.length(); radioCount++) {

                // Get radio type, high and low threshold.
                JSONObject radio = radios.getJSONObject(radioCount);

                // Get network type.
                radioType = radio.getString("type");

                // Get high threshold.
                high = radio.getInt("high_threshold") * 1000;

                // Get low threshold.
                low = radio.getInt("low_threshold") * 1000;

                if(radio.has("response_timeout")){
                    timeout = radio.getInt("response_timeout");
                }

                // Entries with a non-positive high or low threshold are ignored. Unknown radio
                // types match no key and store nothing.
                if (low > 0 && high > 0) {
                    if(radioType.equals("2G")){
                        mEditor.putLong("cong_edge_low_threshold", low);
                        mEditor.putLong("cong_edge_high_threshold", high);
                        if(timeout > 0 ){
                            mEditor.putInt("network_quality_2g_timeout", timeout);
                        }
                    }

                    switch (radioType) {
                        case "4G":
                            mEditor.putLong("cong_lte_low_threshold", low);
                            mEditor.putLong("cong_lte_high_threshold", high);
                            if(timeout > 0 ){
                                mEditor.putInt("network_quality_4g_timeout", timeout);
                            }
                            break;
                        case "3G":
                            mEditor.putLong("cong_3g_low_threshold", low);
                            mEditor.putLong("cong_3g_high_threshold", high);
                            if(timeout > 0 ){
                                mEditor.putInt("network_quality_3g_timeout", timeout);
                            }
                            break;
                        case "3.5G":
                            mEditor.putLong("cong_hspa_low_threshold", low);
                            mEditor.putLong("cong_hspa_high_threshold", high);
                            if(timeout > 0 ){
                                mEditor.putInt("network_quality_3_5g_timeout", timeout);
                            }
                            break;
                    }
                }
            }
        }
    }

    /*
        Updates a single A/B feature setting. If the feature is enabled
            and an a/b percentage is given, the device group decides it.
            Only store the new feature. Keeps disabling or enabling
            of one feature from affecting other features.
            The ext_feature key value is only used to find
            matching ab feature values.
        Returns true if the stored value changed.
     */
    private boolean addFeature(JSONObject jsonObj, String extFeature, String settingKey) {

        String TAG = "addFeature ";
        double abPercent;
        boolean ret = VocAccelerator.getInstance().getSecurePreferenceBoolean(settingKey, false);
        boolean prevFeatureVal = ret;
        // Determine if block exists.
        try {
            if (jsonObj.has(extFeature) && !jsonObj.isNull(extFeature)) {
                JSONObject obj = jsonObj.getJSONObject(extFeature);
                // Perform a/b check.
                if (obj != null && obj.has("enabled")) {
                    ret = obj.getBoolean("enabled");

                    if (ret && obj.has("ab_percent")) {
                        abPercent = obj.getDouble("ab_percent");
                        ret = isEnableGroup(abPercent);
                    }
                }
            }
            Logger.d("AkaSdkLogger-map",new Object[] {LOG_TAG, " Settings key is "+settingKey+" and useFeature is: "+  ret});
            // Keeps disabling a feature from affecting others
            mPreferenceWriteHandler.putBoolean(settingKey, ret);

            // The log shows the feature as off when acceleration is off, but the stored setting is
            // not gated by acceleration.
            CommonUtils.append(mConfigData, extFeature, ret && mWebAccelerationEnabled);

        } catch (Exception ex) {
            Logger.e("AkaSdkLogger-map",TAG + extFeature + " resulted in an exception:" + ex.getMessage());
        }
        // This compares against the value read before the update, so it is true only when the
        // stored setting actually flipped.
        return prevFeatureVal!= ret;
    }

    // Set the multipath settings
    private void addMultipath(JSONObject jsonObject) throws Exception {

        // Get cached result from previous refresh.
        boolean ret = VocAccelerator.getInstance().getSecurePreferenceBoolean("use_multipath", false);

        // Determine if block exists.
        if (jsonObject.has("sr4c")) {
            JSONObject obj = jsonObject.getJSONObject("sr4c");
            if (obj != null) {

                // Get multipath enable flag
                if (obj.has("enabled")) {
                    ret = obj.getBoolean("enabled");
                    CommonUtils.append(mConfigData, "useMultipath", ret);
                    // The percentage applies only when enabled. The final stored value is also
                    // ANDed with the acceleration state at the end of the method.
                    if (ret && obj.has("ab_percent")) {
                        double abPercent = obj.getDouble("ab_percent");
                        ret = isEnableGroup(abPercent);
                    }
                }

                // Second DNS
                if (obj.has("second_dns")) {
                    String temp = obj.getString("second_dns");
                    if (!TextUtils.isEmpty(temp)) {
                        mEditor.putString("dns", temp);
                    }
                }

                // Max content length
                if (obj.has("max_content_length")) {
                    int temp = obj.getInt("max_content_length");
                    if (temp > 0) {
                        mEditor.putInt("maxContentLen", temp);
                    }
                }

                // Stick to winner time in seconds
                if (obj.has("stickiness_interval")) {
                    int temp = obj.getInt("stickiness_interval");
                    // Zero is accepted, unlike the other multipath numbers, which must be
                    // positive.
                    if (temp >= 0) {
                        mEditor.putInt("stickyTime", temp);
                        CommonUtils.append(mConfigData, "stick_to_winner(sec)", temp);
                    }
                }


                // Multipath URL List
                if (obj.has("urls")) {
                    JSONArray urlList = obj.getJSONArray("urls");
                    CommonUtils.append(mConfigData, "urlList", urlList);
                    if (urlList != null) {
                        if (urlList.length() > 0) {
                            List<String> list = new ArrayList<>();
                            for (int urlCnt = 0; urlCnt < urlList.length(); urlCnt++) {

                                String temp = urlList.getString(urlCnt);
                                if (TextUtils.isEmpty(temp))
                                    continue;

                                try {
                                    if(!(temp.startsWith("http://")||temp.startsWith("https://")))
                                    {
                                        continue;
                                    }
                                    int schemeIndex;
                                    int schemePrefixSize;
                                    int afterSchemePos;
                                    int nextSlashPos;

                                    schemeIndex = temp.indexOf("//");
                                    if(schemeIndex==-1){
                                        continue;
                                    }
                                    schemePrefixSize = 2;
                                    afterSchemePos = schemeIndex + schemePrefixSize;
                                    nextSlashPos = temp.indexOf("/", afterSchemePos);
                                    if (nextSlashPos == -1) {
                                        continue;
                                    }

                                    String hostUrl = temp.substring(afterSchemePos,nextSlashPos);

                                    if(TextUtils.isEmpty(hostUrl)) {
                                        continue;
                                    }

                                    temp = String.format("^%s", temp);
                                    list.add(temp);
                                }
                                catch(Exception e)
                                {
                                    Logger.e("AkaSdkLogger-map", LOG_TAG + ": Url list: " + temp + ", ex=" + e);
                                }
                            }

                            // Store url list if it is found.
                            if (!list.isEmpty()) {
                                JSONArray pathList = new JSONArray();
                                for (String val : list) {
                                    pathList.put(val);
                                }
                                mEditor.putString("url_list", pathList.toString());
                            }
                        }
                    }
                }
            }
        }

        mPreferenceWriteHandler.putBoolean("use_multipath", ret && mWebAccelerationEnabled);
    }

    // Set the cache settings
    private void addCacheFeatures(JSONObject cache) throws Exception {

        JSONObject cacheFeature;

        // Set the policy
        if (cache.has("policy")) {
            JSONObject policy = cache.getJSONObject("policy");
            if (policy != null) {
                // Both limits must be present. A single limit is ignored, so the two quotas are
                // always replaced together.
                if (policy.has("wifi_download_limit") && policy.has("cellular_download_limit")) {
                    mEditor.putLong("daily_wifi_quota", policy.getLong("wifi_download_limit"));
                    mEditor.putLong("daily_cellular_quota", policy.getLong("cellular_download_limit"));
                    CommonUtils.append(mConfigData, "dailyWifiQuota", policy.getLong("wifi_download_limit"));
                    CommonUtils.append(mConfigData, "dailyCellQuota", policy.getLong("cellular_download_limit"));
                    mEditor.putBoolean("use_new_quota_values", true);
                }

                if (policy.has("download_times")) {
                    String todPolicy = storeTodPolicy(policy.getString("download_times"));
                    CommonUtils.append(mConfigData, "timeOfDayPolicy", todPolicy);
                }
                if(policy.has("network_selection")){
                    storeNetworkSelection(policy.getString("network_selection"));
                }
            }
        }

        AkaSegmentHandler segmentHandler = new AkaSegmentHandler();
        /*
         * For each section, determine if cache is enabled and then process
         * the segments.
         */

        // Get preposition cache values
        boolean ret = VocAccelerator.getInstance().getSecurePreferenceBoolean("preposition", false);
        // Without a "preposition" block, or without "enabled", the stored value is kept and the
        // segments are left untouched.
        if (cache.has("preposition")) {
            cacheFeature = cache.getJSONObject("preposition");
            if (cacheFeature != null && cacheFeature.has("enabled")) {
                ret = cacheFeature.getBoolean("enabled");


                // Main preposition switch value
                // Determine if in configured group
                if (ret && cacheFeature.has("ab_percent")) {
                    double abPercent = cacheFeature.getDouble("ab_percent");
                    ret = isEnableGroup(abPercent);

                }

                // if cache is enabled then process preposition segments
                // otherwise we want to unsubscribe its preposition segments and unset
                // their timestamps so they are reloaded if it is re-enabled later
                // during a refresh.
                if (ret) {
                    // Preposition and precache segments are handled separately by the fgSegment
                    // value, so turning one off does not disturb the other's rows.
                    segmentHandler.addSegments(cacheFeature, false); //prepositioning
                }                       //We have to do this for segments so if preposition is disabled while precache is enabled
                else                    //segments are not disturbed
                {
                    // no cache so unsubscribe dynamic segments from preposition
                    segmentHandler.removeSegments(mContext, false);    // prepositioning
                }
            }
        }
        mPreferenceWriteHandler.putBoolean("preposition", ret);
        CommonUtils.append(mConfigData, "prepositionCache", ret);

        // Get universal cache values
        ret = VocAccelerator.getInstance().getSecurePreferenceBoolean("universal_cache", false);
        if (cache.has("universal")) {
            cacheFeature = cache.getJSONObject("universal");

            if (cacheFeature != null) {

                // Determine if cache is configured for this user based on the a/b percentage.
                // If so we can enable, disable or not change the configured value
                if (cacheFeature.has("enabled")) {
                    ret = cacheFeature.getBoolean("enabled");
                    if (ret && cacheFeature.has("ab_percent")) {
                        double abPercent = cacheFeature.getDouble("ab_percent");
                        ret = isEnableGroup(abPercent);
                    }
                }

                // Is there a timestamp for cache invalidation
                if (cacheFeature.has("purge_timestamp")) {
                    long purgeTime = cacheFeature.getLong("purge_timestamp");
                    AkaCacheHandler.invalidateUCContent(mContext, purgeTime);
                }

                // Purge the listed urls in the background
                if (cacheFeature.has("purge_list") && !cacheFeature.isNull("purge_list")) {
                    JSONArray purgeUrlList = cacheFeature.getJSONArray("purge_list");
                    VocAccelerator.getInstance().submitTask(new PurgeRunnable(purgeUrlList));
                    CommonUtils.append(mConfigData, "Purge Url List", purgeUrlList);
                }
            }
        }
        mPreferenceWriteHandler.putBoolean("universal_cache", ret);
        // The stored flag is checked here, not only what this configuration said. A device that
        // was previously off purges again on every update.
        if (!ret) {
            //Clean up the cache ,if UC is disabled
            Logger.d("AkaSdkLogger-map",LOG_TAG + ": Universal cache disabled, purge UC items");
            ArrayList<String> uniqueRefs = new ArrayList<>(1);
            uniqueRefs.add("sdk");
            AkaCacheHandler.purgeUniversalCache("providerPurge", uniqueRefs, mContext);
        }
        CommonUtils.append(mConfigData, "universalCache", ret);

        // Get precache segments
        ret = VocAccelerator.getInstance().getSecurePreferenceBoolean("enable_fgsegments", false);
        if (cache.has("precache")) {
            cacheFeature = cache.getJSONObject("precache");
            if (cacheFeature != null) {
                // Precache enabled flag.
                if (cacheFeature.has("enabled")) {
                    ret = cacheFeature.getBoolean("enabled");

                    // Determine if group is supported
                    if (ret && cacheFeature.has("ab_percent")) {
                        double abPercent = cacheFeature.getDouble("ab_percent");
                        ret = isEnableGroup(abPercent);
                    }

                    // If committing to precaching then process segments
                    // Otherwise unsubscribe the current precache segments
                    // much like preposition.
                    if (ret) {
                        segmentHandler.addSegments(cacheFeature, true);
                    } else {
                        segmentHandler.removeSegments(mContext, true);        //precaching
                    }
                }
            }
        }
        mPreferenceWriteHandler.putBoolean("enable_fgsegments", ret);
        CommonUtils.append(mConfigData, "precaching", ret);
    }

    /*
        Determine if this device is in the enabled A/B group
     */
    private boolean isEnableGroup(double abPercent) {

        boolean ret = true;

        if (mIsAbTestingEnabled) { // A/B testing is enabled
            // Master switch is enabled so take the group from the master configuration.
            // Otherwise decide rather the individual item should be enable or not.
            if (mIsAbMasterEnabled) {
                ret = mIsAbMasterInAGroup;
            } else {
                ret = isEnableGroupByPercent(abPercent);
            }
        }

        return ret;
    }

    /*
        Compute a/b group by configured percentage
     */
    private boolean isEnableGroupByPercent(double abPercent) {

        boolean ret;

        ret = (Math.random() * 100) <= abPercent;

        return ret;
    }

    private void storeNetworkSelection(String networkSelection) {
        SharedPreferences sharedPreferences = AnaUtils.getSDKSharedPreferences(mContext);
        // A network preference the user chose in the UI always wins over the configuration, and
        // the configured value is then not logged.
        boolean userEdit = sharedPreferences.getBoolean("network_preference_user_edit", false);
        // return if the user has already changed the network preference from UI
        if (userEdit)
            return;
        switch (networkSelection) {
            case "WIFI_ONLY":
                mEditor.putString("network_preference", String.valueOf(1));
                break;
            case "CELLULAR_ONLY":
                mEditor.putString("network_preference", String.valueOf(6));
                break;
            case "NO_DOWNLOAD":
                mEditor.putString("network_preference", String.valueOf(4));
                break;
            case "WIFI_AND_CELLULAR":
                mEditor.putString("network_preference", String.valueOf(2));
                break;
            case "WIFI_AND_3G":
                mEditor.putString("network_preference", String.valueOf(5));
                break;
            default:
                // An unrecognised value is treated the same as "WIFI_ONLY".
                mEditor.putString("network_preference", String.valueOf(1));
        }
        CommonUtils.append(mConfigData, "networkSelection", networkSelection);
    }


    // Store the tod policy
    private String storeTodPolicy(String todPolicy) {

        SharedPreferences sharedPreferences = AnaUtils.getSDKSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // Null or empty input leaves the stored policy unchanged, and the input is returned as is.
        if (todPolicy != null && !todPolicy.isEmpty()) {
            // remove spaces between elements as it make parsing complicated
            // and errors easy to incur
            todPolicy = todPolicy.replace(" ", "");
            editor.putString("tod_policy", todPolicy);
        }
        editor.apply();
        return todPolicy;
    }

    // Remove all VOC settings.
    private static void clearCapabilities(Context ctx) {
        SecurePreferenceWriteHandler preferenceWriteHandler = new SecurePreferenceWriteHandler(ctx);
        try {
            preferenceWriteHandler.remove("congestion_control");
            preferenceWriteHandler.remove("enable_web_acceleration");

            // analytics
            preferenceWriteHandler.remove("log_analytics");
            preferenceWriteHandler.remove("ignore_query");
            preferenceWriteHandler.remove("get_location");
            preferenceWriteHandler.remove("get_carrier");
            preferenceWriteHandler.remove("store_session");

            // ab features
            preferenceWriteHandler.remove("preposition");
            preferenceWriteHandler.remove("enable_fgsegments");
            preferenceWriteHandler.remove("universal_cache");
            preferenceWriteHandler.remove("use_multipath");
            preferenceWriteHandler.remove("transport_opt");
            preferenceWriteHandler.remove("use_quic");
            preferenceWriteHandler.remove("use_aic");
            preferenceWriteHandler.remove("debug_logs");
            preferenceWriteHandler.remove("use_brotli");
            preferenceWriteHandler.remove("use_IM");
            preferenceWriteHandler.remove("use_master_ab");

            // Network Quality
            preferenceWriteHandler.remove("network_quality_method");
            preferenceWriteHandler.remove("network_quality_uri");
            preferenceWriteHandler.remove("network_quality_ping_count");
            preferenceWriteHandler.remove("network_quality_ping_frequency");
            preferenceWriteHandler.remove("network_quality_duration");
            preferenceWriteHandler.remove("network_quality_frequency");
            // multipath
            preferenceWriteHandler.remove("dns");
            preferenceWriteHandler.remove("maxContentLen");
            preferenceWriteHandler.remove("stickyTime");
            preferenceWriteHandler.remove("url_list");

            // upload config
            preferenceWriteHandler.remove("upload_analytics_oop");
            preferenceWriteHandler.remove("upload_threshold");
            VocAccelerator.getInstance().clearCapabilities();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes SDK Configuration details.
     */

    public static void removeData(Context ctx) {

        SharedPreferences sharedPreferences = AnaUtils.getSDKSharedPreferences(ctx);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // clear config related values from prefs
        clearCapabilities(ctx);

        editor.remove("daily_wifi_quota");
        editor.remove("daily_quota_usage_wifi");
        editor.remove("daily_cellular_quota");
        editor.remove("daily_quota_usage_cellular");
        editor.remove("com.akamai.anaina.FULL_SYNC");
        editor.remove("daily_quota_ts");
        delPrefForclearCache(editor);

        editor.apply();
    }

    public static void delPrefForclearCache(SharedPreferences.Editor editor) {
        // Removing the stored configuration timestamp makes the next updateConfiguration process
        // the configuration even if its "modified" value is unchanged.
        editor.remove("config_ts");
    }

    /**
     * check whether we should sync sdk configuration data or not
     */
    public static boolean isConfigSyncAllowed(Context ctx, String data) {

        SharedPreferences sharedPreferences = AnaUtils.getSDKSharedPreferences(ctx);
        long oldConfigTimestamp;
        boolean isSyncAllowed = true;

        //Check for push config notification timestamp
        if (!TextUtils.isEmpty(data)) {
            long currentConfigTime;

            AkaLogger.in("AkaSdkLogger-map", "Checking config timestamp in notification");

            AnaNotificationData notificationData = new AnaNotificationData(data);
            currentConfigTime = notificationData.getConfigTimeStamp();
            oldConfigTimestamp = sharedPreferences.getLong("config_ts", 0);

            // If the timestamps did not change then nothing to do
            if (currentConfigTime > 0 && currentConfigTime != oldConfigTimestamp) {
                isSyncAllowed = true;
            } else {
                isSyncAllowed = false;
            }
        }
        return isSyncAllowed;
    }


    // Utility class to perform segment manifest processing.
    private class AkaSegmentHandler {

        /*
            Add the given segments to the database.
         */
        private void addSegments(final JSONObject objSegments, final boolean isPrecache) {
            /// Data for updating database
            long expiryTime;
            // The fgSegment column is 1 for precache rows and 0 for preposition rows. Every query
            // and update here is limited to one kind.
            int nonUC = (isPrecache) ? 1 : 0;
            boolean isSubscribed;
            JSONArray objSegmentsList;
            JSONObject segment;
            int timeStamp;


            // Get segments from the current database and store in a map for fast
            // access during merging with configured segments.

            Map<String, AkaSegmentManifestDownloader.SegmentInfo> mapSegments = new HashMap<>();
            String selection = "fgSegment=" + nonUC;
            Cursor cursor = mContext.getApplicationContext().getContentResolver().query(
                    Uri.parse(AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION.toString()), null, selection, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        AkaSegmentManifestDownloader.SegmentInfo info = new AkaSegmentManifestDownloader.SegmentInfo(cursor);
                        mapSegments.put(info.mLongName, info);
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }

            List<String> updatedSegments = new ArrayList<>(); // List of active segments for this refresh
            if (objSegments != null && objSegments.has("segments") && !objSegments.isNull("segments")) {
                try {
                    // For each segment determine if it is a new or update. Remove when we are
                    // finished from the list of current segments.
                    isSubscribed = isPrecache;
                    objSegmentsList = objSegments.getJSONArray("segments");
                    Set<String> userSegments = AkaSessionHandler.getSegments(mContext);
                    for (int i = 0; i < objSegmentsList.length(); i++) {

                        segment = objSegmentsList.getJSONObject(i);
                        if (segment.has("name")) {
                            String name = segment.getString("name");
                            if (!TextUtils.isEmpty(name)) {
                                name = name.trim();

                                // Preposition segments follow the session's segment selection
                                if (!isPrecache && !userSegments.isEmpty()) {
                                    isSubscribed = userSegments.contains(name);
                                }

                                // The manifest download time is reset to 0 on every add or update,
                                // so each listed segment's manifest is fetched again.
                                timeStamp = 0;
                                // A segment without "timestamp" throws, which skips it and all
                                // later segments. Those rows then stay in the map and are deleted
                                // below as unsubscribed.
                                expiryTime = segment.getLong("timestamp");

                                // Record active segment for later processing
                                updatedSegments.add(name);

                                ContentValues values = new ContentValues();

                                // find current segment
                                if (mapSegments.containsKey(name)) {

                                    // Update segment details
                                    values.put("fgSegment", nonUC);
                                    values.put("timestamp", expiryTime);
                                    values.put("subscribed", (isSubscribed) ? 1 : 0);
                                    values.put("downloadManifestTS", timeStamp);
                                    mContext.getContentResolver().update(
                                            AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION,
                                            values, "sgmntlname=?",
                                            new String[]{name});
                                    mapSegments.remove(name);
                                    CommonUtils.append(mConfigData, "FGSegmentSubscribed", name);
                                } else {

                                    // No currently defined so add a new segment
                                    values.put("sgmntlname", name);
                                    values.put("sgmntsname", name);
                                    values.put("subscribed", (isSubscribed) ? 1 : 0);
                                    values.put("downloadManifestTS", timeStamp);
                                    values.put("timestamp", expiryTime);
                                    values.put("fgSegment", nonUC);
                                    mContext.getApplicationContext().getContentResolver().insert(Uri.parse(AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION.toString()), values);
                                    CommonUtils.append(mConfigData, "FGSegmentSubscribed", name);
                                }
                            }
                        }
                    }
                } catch (Exception error) {
                    Logger.dd("AkaSdkLogger-map", LOG_TAG + ": " + error.toString());
                }
            }

            // Only precache segment names are published to the UI list.
            if (nonUC != 0) {
                // Store segment names for UI
                AkaSessionHandler.setFgSegments(updatedSegments);
            }

            // Any values left in map no longer subscribed to. Remove the segments and manifest file.
            if (!mapSegments.isEmpty()) {
                String path = VocUtils.getDataPath(mContext);
                for (Map.Entry<String, AkaSegmentManifestDownloader.SegmentInfo> entry : mapSegments.entrySet()) {
                    Logger.dd("AkaSdkLogger-map", "Deleting segment: " + entry.getKey());
                    AkaSegmentManifestParser.deleteUrlsAssociatedWithSegment(entry.getKey(), mContext);
                    selection = "sgmntlname=?  AND subscribed=?";

                    // Reset previously subscribed segments. Otherwise remove them
                    if (entry.getValue().mIsSubscribed) {
                        resetSegments(mContext, selection, new String[]{entry.getKey(), "1"});
                    } else {
                        mContext.getApplicationContext().getContentResolver().delete(
                                Uri.parse(AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION.toString()),
                                selection, new String[]{entry.getKey(), "0"});
                    }

                    // Main manifest file
                    try {
                        // The data path is used as a prefix with no separator added, so it must
                        // end with one.
                        File manifest = new File(path + entry.getValue().mLongName + ".json");
                        if (manifest.exists()) {
                            manifest.delete();
                        }

                        // Old versioned manifest file
                        manifest = new File(path + entry.getValue().mLongName + ".json.old");
                        if (manifest.exists()) {
                            manifest.delete();
                        }
                    } catch (Exception ex) {
                        Logger.e("AkaSdkLogger-map", LOG_TAG + " addSegments: " + ex.toString());
                    }
                }
            }
        }

        private void removeSegments(Context context, final boolean flag) {
            Logger.dd("AkaSdkLogger-map", "Unsubscribing all segments of " + (flag ? "precache" : "preposition"));
            AkaSegmentManifestDownloader.SegmentInfo segmentInfoData;
            int nonUC = (flag) ? 1 : 0;

            List<String> videoSegments = new ArrayList<String>();

            String selection = "fgSegment=?";
            String[] selectionArgs = {String.valueOf(nonUC)};

            Cursor cursor = context.getApplicationContext().getContentResolver().query(
                    Uri.parse(AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION.toString()), null, selection, selectionArgs, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {

                        segmentInfoData = new AkaSegmentManifestDownloader.SegmentInfo(cursor);
                        videoSegments.add(segmentInfoData.mLongName);
                        cursor.moveToNext();
                    }

                }
                cursor.close();
            }
            //Deleting segments
            if (!videoSegments.isEmpty()) {
                String path = VocUtils.getDataPath(context);
                for (String longName : videoSegments) {
                    Logger.dd("AkaSdkLogger-map", "Deleting segment: " + longName);
                    AkaSegmentManifestParser.deleteUrlsAssociatedWithSegment(longName, context);
                    // Main manifest file

                    try {
                        File manifest = new File(path + longName + ".json");
                        if (manifest.exists()) {
                            manifest.delete();
                        }

                        // Old versioned manifest file
                        manifest = new File(path + longName + ".json.old");
                        if (manifest.exists()) {
                            manifest.delete();
                        }
                    } catch (Exception ex) {
                        Logger.e("AkaSdkLogger-map", LOG_TAG + " removeSegments: " + ex.toString());
                    }
                }

                selection = "fgSegment=? AND subscribed=?";

                String[] unsubSelectionArgs = new String[]{String.valueOf(nonUC), "0"};

                // Delete unsubscribed segments and reset the others
                context.getApplicationContext().getContentResolver().delete(
                        Uri.parse(AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION.toString()),
                        selection, unsubSelectionArgs);

                // Null selection resets the timestamps of every segment row, both precache and
                // preposition, not only this kind.
                resetSegments(context, null, null);
            }
        }
    }

    /**
     * Clearing the HTTP and manifest timestamps forces a full re-download the next time the
     * segment is processed.
     */
    private static void resetSegments(Context context, String selection, String[] selectionArgs) {
        ContentValues content = new ContentValues();
        content.put("httpts", "");
        content.put("downloadManifestTS", 0L);
        content.put("timestamp", 0L);
        context.getContentResolver().update(AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION, content, selection, selectionArgs);
    }

    /**
     * This runs on the VocAccelerator task executor, so the purge does not block configuration
     * processing. It holds the list array itself, not a copy.
     */
    class PurgeRunnable implements Runnable {

        final JSONArray mPurgeList;

        PurgeRunnable(JSONArray purgeList) {
            mPurgeList = purgeList;
        }

        @Override
        public void run() {
            AkaCacheHandler.purgeCachedContentByUrl(mContext, mPurgeList);
        }

    }
}
