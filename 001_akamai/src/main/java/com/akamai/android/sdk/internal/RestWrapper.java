package com.akamai.android.sdk.internal;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.VocService;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.http.AkaAsyncResponseHandler;
import com.akamai.android.sdk.http.RequestEntity;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.CommonUtils;
import com.google.android.gms.gcm.GcmPubSub;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Sends registration, status and prediction-hint requests to the server and stores the returned configuration.
class RestWrapper {

    private Context context;
    private RequestSender requestSender = new RequestSender();
    private static final long ANALYTICS_RETENTION_MS = TimeUnit.DAYS.toMillis(7L);
    private static boolean statusFlag;

    public RestWrapper(Context context) {
        this.context = context;
    }
    
    protected void register(final Bundle userInfo, final VocService.VocAysncResponseHandler responseHandler) {
        try {
            this.validateSslCertificates(true);
            final StringBuilder msgBuilder = new StringBuilder();
            final JSONObject jsonObject = new JSONObject();
            // ANDROID_ID is read through its literal key name.
            jsonObject.put("deviceId",
                           Settings.Secure.getString(this.context.getContentResolver(), "android_id"));
            jsonObject.put("platform", "Android");
            jsonObject.put("deviceType", Build.MODEL);
            jsonObject.put("pushToken", userInfo.get("pushToken"));
            jsonObject.put("userId", userInfo.get("userId"));
            jsonObject.put("emailAddress", userInfo.get("emailAddress"));
            jsonObject.put("password", userInfo.get("password"));
            jsonObject.put("mobileCountryCode", userInfo.get("mobileCountryCode"));
            jsonObject.put("mobileNetworkCode", userInfo.get("mobileNetworkCode"));
            jsonObject.put("version", AnaUtils.getBuildVersion());
            jsonObject.put("hostAppVersion", AnaUtils.getHostAppVersion(this.context));
            jsonObject.put("serverState", AnaUtils.getServerState(this.context));
            final String licenseKey;
            String ctxtId = this.context.getApplicationContext().getPackageName();
            jsonObject.put("appId", ctxtId);
            CommonUtils.append(msgBuilder, "appid", ctxtId);
            CommonUtils.append(msgBuilder, "userId", userInfo.get("userId"));
            // never write the password itself into the log
            CommonUtils.append(msgBuilder, "pwd", userInfo.get("password") == null ? null : "***");
            CommonUtils.append(msgBuilder, "appVersion", AnaUtils.getHostAppVersion(this.context));
            final String versionTag = AnaUtils.getBuildVersion();
            CommonUtils.append(msgBuilder, "sdkVersion", versionTag);

            licenseKey = (String) userInfo.get("publicKey");
            // The license key goes into the body and the log only when it is non-empty.
            if (null != licenseKey && !licenseKey.isEmpty()) {
                jsonObject.put("publicKey", licenseKey);
                CommonUtils.append(msgBuilder, "licenseKey", licenseKey);
            }

            final String userName = userInfo.getString("sdkUser");
            if (!TextUtils.isEmpty(userName)) {
                jsonObject.put("sdkUser", userName);
            }

            String cdnRegion = (String)userInfo.get("region");
            if (cdnRegion != null && !cdnRegion.isEmpty()) {
                jsonObject.put("region", cdnRegion);
            }

            // Empty segment names are skipped, and "segments" is sent only if at least one name
            // remains. For example, {"a", "", null} sends ["a"].
            String[] segmentArray = userInfo.getStringArray("segments");
            if (segmentArray != null && segmentArray.length > 0) {
                JSONArray segmentJsonArray = new JSONArray();
                for (String segmentStr : segmentArray) {
                    if (!TextUtils.isEmpty(segmentStr)) {
                        segmentJsonArray.put(segmentStr);
                    }
                }

                if (segmentJsonArray.length() > 0) {
                    jsonObject.put("segments", segmentJsonArray);
                    CommonUtils.append(msgBuilder, "segments", segmentJsonArray);
                }
            }


            final RequestEntity entity = new RequestEntity("application/json");
            // String.getBytes() uses the platform default charset, which is UTF-8 on Android.
            entity.setRequestBody(jsonObject.toString().getBytes());
            final String pushToken = userInfo.getString("pushToken");
            CommonUtils.append(msgBuilder, "pushToken", pushToken);
            Logger.dd("Registering with Info: " + msgBuilder.toString());
            this.requestSender.post(this.context, this.getRegisterUrl(), entity, new AkaAsyncResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Map<String, List<String>> headers, byte[] responseBody) {
                    Logger.d("RestWrapper: Successfully registered with server");
                    //Clear the re-register flag
                    SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(context.getApplicationContext()).edit();
                    // Clearing the flag before parsing means a reply with unreadable JSON still
                    // counts as a registration.
                    editor.putBoolean("re_register_on_cache_fill", false);
                    editor.apply();
                    try {
                        JSONObject obj = new JSONObject(new String(responseBody));
                        // A real push token is stored as the registration id. When the token is
                        // null or "NA", the server-issued vocId is stored instead.
                        if (pushToken != null && !pushToken.equals("NA")) {
                            AnaGooglePlaySdkWrapper.getInstance().storeRegistrationId(
                                    context, pushToken);
                        } else {
                            AnaGooglePlaySdkWrapper.getInstance().storeRegistrationId(
                                    context, obj.getString("vocId"));
                        }
                        RestWrapper.this.updateConfig(obj, true);
                        RestWrapper.this.getProfile();

                        final Intent cacheIntent = new Intent(context, AnaCacheService.class);
                        cacheIntent.setAction("com.akamai.anaina.INIT_CACHE");
                        AnaCacheService.enqueueWork(context, cacheIntent);
                        int sdkCtx = AnaUtils.getSDKContext(context);
                        // An SDK context of 2 is the value storeSdkParams writes for type
                        // WEBEX_SDK. Every other context is treated as test mode here.
                        boolean isTestMode = (sdkCtx != 2);
                        if (isTestMode && (AnaUtils.isChromeBook() || AnaUtils.isRunningOnTelevision(context))) {
                            scheduleContentAlarm();
                        }
                        Bundle data = new Bundle();
                        responseHandler.send(0, data);
                    } catch (JSONException e) {
                        Logger.e("RestWrapper: Cannot parse response from server");
                    } finally {
                        // These steps run even when the reply cannot be parsed, so the accelerator
                        // is set up and the in-progress flag is reset after any successful HTTP
                        // response.
                        VocAccelerator.getInstance().registerActivityLifecyleListener();
                        VocAccelerator.getInstance().initializeFeedManager();
                        VocAccelerator.getInstance().setup3rdPartyHandler();
                        boolean storeSession = false;
                        boolean logAnalytics = false;
                        int sdkCtx = AnaUtils.getSDKContext(context);
                        // Outside context 2, both flags stay false, so the session and analytics
                        // tables below are always emptied.
                        if (sdkCtx == 2) {
                            storeSession = VocAccelerator.getInstance().getSecurePreferenceBoolean("store_session", false);
                            logAnalytics = VocAccelerator.getInstance().getSecurePreferenceBoolean("log_analytics", false);
                        }
                        if (!storeSession) {
                            context.getContentResolver().delete(AnaProviderContract.ACTIVITY_SESSION_STATS_URI, null, null);
                        }
                        if (!logAnalytics) {
                            context.getContentResolver().delete(AnaProviderContract.USER_EVENTS_URI, null, null);
                            context.getContentResolver().delete(AnaProviderContract.EVENT_LOG_URI, null, null);
                            context.getContentResolver().delete(AnaProviderContract.HTTP_CONSUMPTION_STATS_URI, null, null);
                        }

                        AnaGooglePlaySdkWrapper.getInstance().resetRegInProgress();
                    }
                }

                @Override
                public void onFailure(int statusCode, Map<String, List<String>> headers, byte[] responseBody,
                                      Throwable error) {
                    checkForSslError(error, context);
                    Logger.e("RestWrapper: Registration failed with server " + statusCode
                                         + " for request" + getRegisterUrl()
                                         + ", license: " + licenseKey
                                         + ", version: " + versionTag
                                         + ", ctxt: " + ctxtId);
                    // Only 5xx replies mark the device for re-registration on the next cache fill.
                    // 4xx replies just report the error.
                    if (statusCode >= 500 && statusCode <= 599) {
                        SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(context);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("re_register_on_cache_fill", true);
                        editor.apply();
                    }
                    sendErrorResponse(statusCode, responseBody, responseHandler);
                    AnaGooglePlaySdkWrapper.getInstance().resetRegInProgress();
                };
            });
        } catch (Exception e) {
            Logger.e("RestWrapper: Cannot form Registration message");
            Bundle data = new Bundle();
            data.putString("error_message", "Cannot form Registration message");
            responseHandler.send(1, data);
            AnaGooglePlaySdkWrapper.getInstance().resetRegInProgress();
        }
    }

    private void storeProtocolConfig(JSONObject config, SharedPreferences.Editor editor) {
        SharedPreferences sharedPref = AnaUtils.getSDKSharedPreferences(context);
        try {
            if (null != config) {
                //message list
                if (config.has("messageList")) {
                    final JSONArray array = config.getJSONArray("messageList");
                    if (null != array) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject threshold = array.getJSONObject(i);
                            if (threshold.has("endPoint") && threshold.has("frequency")) {
                                // The leading character of "endPoint" is dropped after
                                // lowercasing. For example, "/Status" is stored as "status". An
                                // empty endpoint throws, and the catch below then skips the rest
                                // of the config.
                                String messageType = threshold.getString("endPoint").toLowerCase().substring(1);
                                //convert to milliseconds, frequency in seconds from server.
                                long messageFreq = threshold.getLong("frequency") * 1000;
                                ContentValues values = new ContentValues();
                                values.put("endpoint", messageType);
                                values.put("frequency", messageFreq);
                                context.getContentResolver().insert(AnaProviderContract.MESSAGELIST_URI, values);
                            }
                        }
                    }
                }
                //idle detection time, converted to milliseconds
                if (config.has("idleDetectionTime")) {
                    final long idleDetectionTime = config.getLong("idleDetectionTime");
                    // For example, 60 seconds is stored as 60000.
                    editor.putLong("idleDetectionTime", idleDetectionTime * 1000);
                }

                //subscribe to GCM topics
                if (config.has("topics")) {
                    JSONArray topics = config.getJSONArray("topics");
                    if (null != topics) {
                        // Subscribed topics are tracked as one comma-separated string. The
                        // contains() check is a substring match, so a topic that is part of an
                        // already stored name is not subscribed again.
                        String subscribedTopics = sharedPref.getString("gcm_subscribed_topics", "");
                        final GcmPubSub pubSub = GcmPubSub.getInstance(context);
                        final String localRegId = AnaGooglePlaySdkWrapper.getInstance().getRegistrationId(context);
                        for (int i = 0; i < topics.length(); i++) {
                            String topic = topics.getString(i);
                            if (!subscribedTopics.contains(topic)) {
                                pubSub.subscribe(localRegId, "/topics/" + topic, null);
                                //Update tracker for subscribed topics
                                subscribedTopics = sharedPref.getString("gcm_subscribed_topics", "");
                                String separator = subscribedTopics.isEmpty() ? "" : ", ";
                                editor.putString("gcm_subscribed_topics", subscribedTopics + separator + topic);
                                editor.apply();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.e("RestWrapper: storeProtocolConfig", e);
        }
    }

    private void storeSdkParams(JSONObject params) {
        SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(context).edit();
        StringBuilder builder = new StringBuilder();

        if (params.has("configuration")) {
            try {
                JSONObject namespace = params.getJSONObject("configuration");
                final String nsPath = namespace.getString("path");
                //remove any leading /
                editor.putString("config_path", appendTrailingSlash(stripLeadingSlash(nsPath)));
                // A missing or non-numeric "ts" falls back to 0 instead of failing the block.
                long ns_ts = 0;
                if (namespace.has("ts")) {
                    try {
                        ns_ts = namespace.getLong("ts");
                    } catch (Exception e) {
                    }
                }
                editor.putLong("config_ts", ns_ts);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (params.has("policy")) {
            try {
                JSONObject policy = params.getJSONObject("policy");
                final String policyPath = policy.getString("path");
                //remove any leading /
                editor.putString("policy_path", appendTrailingSlash(stripLeadingSlash(policyPath)));
                long policy_ts = 0;
                if (policy.has("ts")) {
                    try {
                        policy_ts = policy.getLong("ts");
                    } catch (Exception e) {
                    }
                }
                editor.putLong("policy_ts", policy_ts);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (params.has("manifest")) {
            try {
                JSONObject manifest = params.getJSONObject("manifest");
                final String manifestPath = manifest.getString("path");
                //remove any leading /
                editor.putString("manifest_path", appendTrailingSlash(stripLeadingSlash(manifestPath)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (params.has("segments")) {
            try {
                JSONArray segments = params.getJSONArray("segments");
                // One ContentValues object is reused for every row and cleared after each segment,
                // so no values carry over into the next insert.
                ContentValues values = new ContentValues();
                for (int i = 0; i < segments.length(); i++) {
                    JSONObject segment = segments.getJSONObject(i);
                    if (segment.has("lname") && segment.has("sname")) {
                        String lname = segment.getString("lname");
                        String sname = segment.getString("sname");
                        // A segment is inserted as subscribed only when both names are non-empty.
                        // Its timestamp defaults to 0.
                        if (!TextUtils.isEmpty(lname) && !TextUtils.isEmpty(sname)) {
                            long segment_ts = 0;
                            if (segment.has("ts")) {
                                try {
                                    segment_ts = segment.getLong("ts");
                                } catch (Exception e) {
                                }
                            }
                            values.put("sgmntlname", lname);
                            values.put("sgmntsname", sname);
                            values.put("subscribed", Integer.valueOf(1));
                            values.put("timestamp", Long.valueOf(segment_ts));
                            context.getApplicationContext().getContentResolver()
                                    .insert(Uri.parse(AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION.toString()), values);
                            CommonUtils.append(builder, "SegmentSubscribed", lname);
                        }
                        values.clear();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (params.has("type")) {
            // Any unknown, empty or unreadable "type" ends up as 3. The finally block writes
            // sdk_ctx even when reading the type throws.
            int internalAppSdkType = 3;
            try {
                String appSdkType = params.getString("type");
                if (!TextUtils.isEmpty(appSdkType)) {
                    if (appSdkType.equalsIgnoreCase("APP")) {
                        internalAppSdkType = 0;
                    } else if (appSdkType.equalsIgnoreCase("PCD_SDK")) {
                        internalAppSdkType = 1;
                    } else if (appSdkType.equalsIgnoreCase("WEBEX_SDK")) {
                        internalAppSdkType = 2;
                    }
                }
                CommonUtils.append(builder, "SDK", appSdkType);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                editor.putInt("sdk_ctx", internalAppSdkType);
            }
        }
        // All sdk parameters are committed together in one apply at the end.
        editor.apply();
        Logger.dd("SDK params: " + builder.toString());
    }

    /**
     * Only one leading slash is removed. For example, "//a" becomes "/a".
     */
    private String stripLeadingSlash(String path) {
        if (path.startsWith("/")) {
            return path.substring(1);
        } else {
            return path;
        }
    }

    private String appendTrailingSlash(String path) {
        if (path.endsWith("/")) {
            return path;
        } else {
            return path + "/";
        }
    }

    /**
     * Hints are sent only to a registered device (non-empty vocId) and only when the endpoint is
     * due.
     */
    public void sendPredictionHints() {
        final String vocId = AnaUtils.getVocId(this.context);
        if (TextUtils.isEmpty(vocId)) {
            return;
        } else if (this.isDue("Anaina/v0/predictionHints") == false) {
            return;
        }
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("version", AnaUtils.getBuildVersion());
            jsonObject.put("hostAppVersion", AnaUtils.getHostAppVersion(this.context));
            jsonObject.put("vocId", vocId);
            jsonObject.put("deviceId",
                           Settings.Secure.getString(this.context.getContentResolver(), "android_id"));
            jsonObject.put("platform", "Android");
            jsonObject.put("accessToken", getAccessToken(this.context));
            jsonObject.put("searchTerms", this.getSearchWords());
            jsonObject.put("serverState", AnaUtils.getServerState(this.context));

            // The JSON body is gzipped, so the entity is marked with gzip content encoding.
            byte[] gzippedData = gzip(jsonObject.toString());

            final RequestEntity entity = new RequestEntity("application/json");
            entity.setRequestBody(gzippedData);
            entity.setContentEncoding("gzip");
            this.requestSender.post(this.context, this.getPredictionHintsUrl(), entity, new AkaAsyncResponseHandler() {
                
                @Override
                public void onSuccess(int statusCode, Map<String, List<String>> headers,
                                      byte[] responseBody) {
                    RestWrapper.this.updateTimestamp("Anaina/v0/predictionHints", statusCode);
                    //delete rows after successfull posting to server
                    RestWrapper.this.context.getContentResolver().delete(Uri.parse(AnaProviderContract.SEARCH_WORDS_URI.toString()), null, null);
                }
                
                @Override
                public void onFailure(int statusCode, Map<String, List<String>> headers,
                                      byte[] responseBody, Throwable error) {
                    checkForSslError(error, context);
                    Logger.e("RestWrapper: Sending prediction hints to server failed code " + statusCode + " for request"
                                         + RestWrapper.this.getPredictionHintsUrl());
                    logFailureResponse(responseBody);
                }
            });

        } catch (Exception e) {
            Logger.e("RestWrapper: Exception sending prediction hints to server" + e.getStackTrace());
        }
    }
    
    private void sendStatus(final boolean isImmediate, boolean runAutoDownload) {
        final String vocId = AnaUtils.getVocId(this.context);
        // With no vocId, or when the status is not yet due, nothing is posted. A pending cache
        // sync is still handed to the cache service, so fills are not held up by the status
        // schedule.
        if (TextUtils.isEmpty(vocId) || this.isDue("Anaina/v0/Status") == false) {
            if (AnaCacheService.isPendingSync(context)) {
                Intent cacheIntent = new Intent(context, AnaCacheService.class);
                cacheIntent.setAction("com.akamai.anaina.NOTIFICATION_FILL_CACHE");
                cacheIntent.putExtra("com.akamai.anaina.FOREGROUND_FILL_CACHE", runAutoDownload);
                AnaCacheService.enqueueWork(context, cacheIntent);
            }
            return;
        } else {
            // The time is recorded before the request is sent, not on success. The failure handler
            // resets it to zero.
            saveLastPostTime(System.currentTimeMillis());
        }

        try {
            boolean isTestMode = AnaUtils.getSDKContext(context) != 2;
            // An immediate request asks for the full client status.
            final boolean isFullStatus = isImmediate;
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("vocId", vocId);
            jsonObject.put("version", AnaUtils.getBuildVersion());
            jsonObject.put("hostAppVersion", AnaUtils.getHostAppVersion(this.context));
            // Device, content, device id, quality and cell details are added only in test mode,
            // meaning an SDK context other than 2.
            if (isTestMode) {
                jsonObject.put("deviceStatus", this.buildDeviceStatus());
                jsonObject.put("contentStatus", this.buildStatsJson());
                jsonObject.put("deviceId",
                        Settings.Secure.getString(this.context.getContentResolver(), "android_id"));
                jsonObject.put("quality", AnaUtils.getVideoQualityPreference(context));
                jsonObject.put("cellParams", this.buildNetworkParams(true));
            }
            jsonObject.put("clientStatus", this.buildClientStatus(isTestMode, isFullStatus));
            jsonObject.put("platform", "Android");
            jsonObject.put("accessToken", getAccessToken(this.context));
            jsonObject.put("serverState", AnaUtils.getServerState(this.context));
            jsonObject.put("userDownloadStats", DownloadStatsUpdater.getInstance(context).getUserDownloadStats());
            byte[] gzippedData = gzip(jsonObject.toString());

            final RequestEntity entity = new RequestEntity("application/json");
            entity.setContentEncoding("gzip");
            entity.setRequestBody(gzippedData);
            this.requestSender.post(this.context, this.getStatusUrl(), entity, new AkaAsyncResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Map<String, List<String>> headers,
                                      byte[] responseBody) {
                    RestWrapper.this.updateTimestamp("Anaina/v0/Status", statusCode);
                    String purgeType = "";
                    ArrayList<String> purgeIdList = new ArrayList<String>();
                    String notification = "";
                    Logger.d("RestWrapper: Successfully sent status to server 18.4.2");
                    try {
                        // Download stats and the subscription-changed flag are reset before the
                        // body is parsed. A JSON error after this point does not restore them.
                        DownloadStatsUpdater.getInstance(context).resetStats();
                        AnaUtils.setSubscriptionchanged(context, false);
                        JSONObject obj = new JSONObject(new String(responseBody));
                        RestWrapper.this.updateConfig(obj, false);

                        //This is Cache purge specific
                        if (obj.has("purgeType")) {
                            purgeType = obj.getString("purgeType");
                            if (obj.has("purgeId")) {
                                JSONArray ids = obj.getJSONArray("purgeId");
                                int idCount = ids.length();
                                for (int i = 0; i < idCount; i++) {
                                    purgeIdList.add(ids.getString(i));
                                }
                            }
                            // A purge is queued whenever "purgeType" is present. With no "purgeId"
                            // array, the id list is sent empty.
                            final Intent cacheIntent = new Intent(context, AnaCacheService.class);
                            cacheIntent.setAction("com.akamai.anaina.PURGE_CACHE");
                            cacheIntent.putExtra("purgeType", purgeType);
                            cacheIntent.putStringArrayListExtra("purgeId", purgeIdList);
                            AnaCacheService.enqueueWork(context, cacheIntent);
                        }

                        if (obj.has("notification")) {
                            notification = obj.getJSONObject("notification").toString();
                        }
                    } catch (JSONException e) {
                        Logger.e("RestWrapper: Cannot parse response from server");
                    }
                    //Delete download, consumption, ads stats,rating
                    RestWrapper.this.context.getContentResolver()
                            .delete(AnaProviderContract.DOWNLOAD_STATS_URI, null, null);
                    RestWrapper.this.context.getContentResolver().delete(AnaProviderContract.CONSUMPTION_STATS_URI, null,
                                                                    null);

                    RestWrapper.this.context.getContentResolver().delete(AnaProviderContract.ADS_CONSUMPTION_STATS_URI,
                                                                    null, null);
                    RestWrapper.this.context.getContentResolver().delete(AnaProviderContract.RATING_STATS_URI, null,
                                                                    null);

                    //Have any cache updates arrived?
                    if (AnaCacheService.isPendingSync(context)) {

                        // After a global purge, no fill-cache work is queued from this reply, even
                        // when a sync is pending.
                        if (!purgeType.equals("globalPurge")) {
                            Intent cacheIntent = new Intent(context, AnaCacheService.class);
                            cacheIntent.setAction("com.akamai.anaina.NOTIFICATION_FILL_CACHE");
                            cacheIntent.putExtra("notification", notification);
                            cacheIntent.putExtra("com.akamai.anaina.FOREGROUND_FILL_CACHE", runAutoDownload);
                            AnaCacheService.enqueueWork(context, cacheIntent);
                        }
                    }
                }
                
                @Override
                public void onFailure(int statusCode, Map<String, List<String>> headers,
                                      byte[] responseBody, Throwable error) {
                    // Resetting to zero undoes the time saved before the post, so a failed status
                    // post is not counted as a completed one.
                    saveLastPostTime(0);// reset on failure
                    checkForSslError(error, context);
                    Logger.e("RestWrapper: Status update to server failed code " + statusCode + " for request"
                                         + RestWrapper.this.getStatusUrl());
                    logFailureResponse(responseBody);
                    // The body is decoded as UTF-8. If decoding fails, response stays null and the
                    // generic failure path below runs.
                    String response = null;
                    if (responseBody != null) {
                        try {
                            response = new String(responseBody, "UTF-8");
                        } catch (Exception e) {
                            Logger.e("RestWrapper: " + e.toString());
                        }
                    }

                    //Handle an invalid vocId response
                    if (response != null) {
                        Logger.e("RestWrapper: error response " + response);
                        // The match ignores case on both sides.
                        if (response.toLowerCase().contains("Invalid vocId".toLowerCase())) {
                            SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(context);
                            // This flag doubles as a guard here. Once a re-register is pending, a
                            // second invalid-vocId reply does not clear state the same way again.
                            boolean registrationChanged = prefs.getBoolean("re_register_on_cache_fill", false);
                            String errMsg = "";
                            try {
                                JSONObject errorJsonObject = new JSONObject(response);
                                errMsg = errorJsonObject.getString("Error").toLowerCase(Locale.ENGLISH);
                            } catch (Exception e) {
                            }
                            // The session is cleared without unregistering and re-registration is
                            // flagged only when the parsed "Error" field itself names an invalid
                            // vocId and no re-register is already pending. Otherwise, if the
                            // service still reports an active registration, local state is cleared
                            // with the true argument and an unregister broadcast goes out.
                            if (!TextUtils.isEmpty(errMsg) && errMsg.contains("Invalid vocId".toLowerCase()) && !registrationChanged) {
                                RestWrapper.this.clearLocalState(false);
                                SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(context).edit();
                                editor.putBoolean("re_register_on_cache_fill", true);
                                editor.apply();
                            } else if (VocService.createVocService(context).getRegistrationStatus().isActive()) {
                                RestWrapper.this.clearLocalState(true);
                                context.sendBroadcast(AnaStatusHelper.createUnregisterIntent(context));
                            }
                        } else {
                            // Any other error body, and an empty body below, sends a
                            // server-failure broadcast. An auth-failure status also refreshes the
                            // access token.
                            Intent stateIntent = new Intent();
                            stateIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            stateIntent.setAction("com.akamai.anaina.SERVER_STATUS_FAILURE");
                            context.sendBroadcast(stateIntent);
                            if (isAuthFailure(statusCode)) {
                                RestWrapper.this.refreshAccessToken();
                            }
                        }

                    } else {
                        Intent stateIntent = new Intent();
                        stateIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        stateIntent.setAction("com.akamai.anaina.SERVER_STATUS_FAILURE");
                        context.sendBroadcast(stateIntent);
                        if (isAuthFailure(statusCode)) {
                            RestWrapper.this.refreshAccessToken();
                        }
                    }
                    
                }
            });

        } catch (Exception e) {
            Logger.e("RestWrapper: Exception sending status to server", e);
        }
    }

    /**
     * A timestamp of 0 is used to mark the last status post as not done.
     */
    private void saveLastPostTime(long timestamp) {
        SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(context).edit();
        editor.putLong("last_post_status", timestamp);
        editor.apply();
    }
}
