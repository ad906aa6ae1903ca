package com.akamai.android.sdk.internal;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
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

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

class RestWrapper {

    private Context context = null;

    private static boolean initialized = false;

    private AkaHttpHelper requestSender = new AkaHttpHelper();

    /**
     * Fetches a JSON array from the base URL plus requestUrl with a blocking GET. Returns null on
     * any non-200 status, I/O error or parse error, so callers must handle null. Response lines
     * are joined with no separator, which is harmless for JSON but removes the line breaks.
     */
    protected JSONArray fetchPolicy(String requestUrl) {
        JSONArray policyListArrayObj = null;
        InputStream inputStream = null;
        BufferedReader reader = null;
        final AkaSyncHttpClient client = new AkaSyncHttpClient(context);
        final HttpGet httpGet = new HttpGet(getBaseUrl() + requestUrl);
        try {
            // The connectivity header is added only when the accelerator returns a non-empty
            // value. An empty value would send a blank header.
            String val = VocAccelerator.getInstance().getHeaderString(false);
            if (!TextUtils.isEmpty(val)) {
                httpGet.setHeader("Akamai-Mobile-Connectivity", val);
            }

            final HttpResponse response = client.execute(httpGet);
            final StringBuilder result = new StringBuilder();
            String line = null;
            int status = response.getStatusLine().getStatusCode();

            Logger.d("RestWrapper: getPolicy: status code: " + status);

            // Only 200 is parsed. Other statuses are logged with their body, and the method still
            // returns null.
            if (status == HttpStatus.SC_OK) {
                inputStream = response.getEntity().getContent();
                reader = new BufferedReader(new InputStreamReader(inputStream));
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
                policyListArrayObj = new JSONArray(result.toString());
            } else {
                Logger.e("RestWrapper: getPolicy: " + readResponseString(response));
            }
        } catch (Exception e) {
            Logger.e("RestWrapper: Exception get policy ", e);
        } finally {
            // Closing both the stream and its reader is harmless because a second close is
            // ignored. Errors here are swallowed so the parsed result is still returned.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {
                // ignored
            }
        }
        return policyListArrayObj;
    }

    /**
     * Returns true whenever a 200 response is read and handed to updateConfig. updateConfig
     * swallows its own exceptions, so true does not prove every setting was stored.
     */
    protected boolean fetchConfiguration(final String requestUrl) {
        boolean updated = false;
        final AkaSyncHttpClient client = new AkaSyncHttpClient(context);
        final HttpGet httpget = new HttpGet(getBaseUrl() + requestUrl);
        try {
            String val = VocAccelerator.getInstance().getHeaderString(false);
            if (!TextUtils.isEmpty(val)) {
                httpget.setHeader("Akamai-Mobile-Connectivity", val);
            }

            final HttpResponse response = client.execute(httpget);
            final int status = response.getStatusLine().getStatusCode();

            Logger.d("RestWrapper: getConfiguration: status code: " + status);

            if (status == HttpStatus.SC_OK) {
                final HttpEntity entity = response.getEntity();
                final JSONObject obj = readJsonContent(entity.getContent());
                // false marks this as a plain config refresh, not a registration. Quota usage
                // counters and skipPolicyFirstTime therefore keep their registration-time
                // handling.
                updateConfig(obj, false);
                updated = true;
            } else {
                Logger.e("RestWrapper: getConfig: " + readResponseString(response));
            }
        } catch (Exception e) {
            Logger.e("RestWrapper: Exception get config ", e);
        }
        return updated;
    }

    /**
     * Applies a server config object to SDK preferences. Most keys are optional and are read only
     * when present. Some keys reset to defaults when absent: play_ads and ads_frequency to false
     * and 0, max_content_duration to 0, passwordMustChange to false, and
     * display_in_progress_videos to true. If any step throws, this editor is never applied and all
     * its pending puts are lost. Helpers such as storeSdkParams, applyCapabilities and the theme
     * editor run before that point and keep their own effects.
     */
    private void updateConfig(final JSONObject jObj, final boolean fromRegister) {
        StringBuilder configString = new StringBuilder();
        try {
            final SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(context);
            final SharedPreferences.Editor editor = prefs.edit();

            if (jObj.has("sdkParameters")) {
                final JSONObject sdkParams = jObj.getJSONObject("sdkParameters");
                storeSdkParams(sdkParams);
            }

            if (jObj.has("sdkCapabilities")) {
                final JSONObject sdkCapabilities = jObj.getJSONObject("sdkCapabilities");
                applyCapabilities(sdkCapabilities);
            }

            // Categories are skipped entirely when the SDK context value is 2.
            if (AnaUtils.getSDKContext(context) != 2) {
                if (jObj.has("availableCategories")) {
                    final JSONArray categories = jObj.getJSONArray("availableCategories");
                    insertCategories(categories);
                }
            }

            if (jObj.has("vocId")) {
                saveVocId(jObj.getString("vocId"));
            }
            if (jObj.has("todPolicy")) {
                final String start2stop = jObj.getString("todPolicy");
                CommonUtils.append(configString, "timeOfDayPolicy", saveTodPolicy(start2stop));
            }
            // skipPolicyFirstTime is honoured only during registration and ignored on later config
            // fetches.
            if (fromRegister) {
                if (jObj.has("skipPolicyFirstTime")) {
                    final boolean skipPolicy = jObj.getBoolean("skipPolicyFirstTime");
                    saveSkipPolicy(skipPolicy);
                }
            }
            if (jObj.has("networkSelection")) {
                final String networkSelection = jObj.getString("networkSelection");
                saveNetworkPreference(networkSelection);
            }
            if (jObj.has("providerList")) {
                // providerList arrives as a string that holds a JSON array, so it is read as a
                // string and parsed again rather than fetched with getJSONArray.
                final JSONArray providers = new JSONArray(jObj.getString("providerList"));
                AnaServiceUtil.updateProviderList(context, providers);
            }

            // There are two quota schemes. The per-network wifi/cellular pair takes precedence.
            // The single quota with a type is used only when the pair is missing.
            // use_new_quota_values records which scheme is in effect.
            if (jObj.has("dailyDownloadWifi") &&
                    jObj.has("dailyDownloadCellular")) {

                editor.putLong("daily_wifi_quota", jObj.getLong("dailyDownloadWifi"));
                editor.putLong("daily_cellular_quota", jObj.getLong("dailyDownloadCellular"));
                CommonUtils.append(configString, "dailyWifiQuota", jObj.getLong("dailyDownloadWifi"));
                CommonUtils.append(configString, "dailyCellQuota", jObj.getLong("dailyDownloadCellular"));

                // Usage counters reset on registration, or when they have never been stored. A
                // normal refresh keeps usage already counted today.
                if (fromRegister || !prefs.contains("daily_quota_usage_wifi")) {
                    editor.putLong("daily_quota_usage_wifi", 0l);
                }
                if (fromRegister || !prefs.contains("daily_quota_usage_cellular")) {
                    editor.putLong("daily_quota_usage_cellular", 0l);
                }
                editor.putBoolean("use_new_quota_values", true);
            } else if (jObj.has("dailyDownloadQuota") &&
                    jObj.has("dailyQuotaType")) {

                String quotaType = prefs.getString("daily_quota_type", "");
                String newQuotaType = jObj.getString("dailyQuotaType");

                editor.putLong("daily_download_quota", jObj.getLong("dailyDownloadQuota"));
                editor.putString("daily_quota_type", newQuotaType);

                // Usage resets on registration or when the quota type changes. For example, a
                // stored type "a" and a new type "b" reset usage to 0, while the same type keeps
                // the count.
                if (fromRegister || !newQuotaType.equals(quotaType)) {
                    editor.putLong("daily_quota_usage", 0l);
                }
                editor.putBoolean("use_new_quota_values", false);
            }

            if (jObj.has("dailyManifestCount")) {
                editor.putInt("daily_manifest_count", jObj.getInt("dailyManifestCount"));
            }

            if (jObj.has("contentPolicy")) {
                editor.putString("defaultContentPolicy", jObj.getString("contentPolicy"));
            }
            boolean playAds = false;
            int adsFrequency = 0;
            // Ads are enabled only when both keys are present. A config that carries only one of
            // them turns ads off.
            if (jObj.has("playAds") &&
                    jObj.has("adsFrequency")) {
                playAds = jObj.getBoolean("playAds");
                adsFrequency = jObj.getInt("adsFrequency");
            }
            editor.putBoolean("play_ads", playAds);
            editor.putInt("ads_frequency", adsFrequency);

            int maxContentDuration = 0;
            if (jObj.has("maxContentDuration")) {
                maxContentDuration = jObj.getInt("maxContentDuration");
            }
            editor.putInt("max_content_duration", maxContentDuration);
            CommonUtils.append(configString, "maxContentDuration", maxContentDuration);

            storeTokens(jObj);

            boolean passwordMustChange = false;
            if (jObj.has("passwordMustChange")) {
                passwordMustChange = jObj.getBoolean("passwordMustChange");
            }
            editor.putBoolean("passwordMustChange", passwordMustChange);

            if (jObj.has("Congestion")) {
                final JSONArray congestion = jObj.getJSONArray("Congestion");
                AnaUtils.storeCongestionThresholds(congestion, editor);
                CommonUtils.append(configString, "Congestion Threshold", congestion);
            }

            if (jObj.has("serverState")) {
                final JSONObject serverState = jObj.getJSONObject("serverState");
                final String s = serverState.toString();
                // The server state is stored as its JSON text. Later requests read it back and
                // echo it to the server.
                if (!TextUtils.isEmpty(s)) {
                    editor.putString("server_state", s);
                }
            }

            boolean displayInProgressVideos = true;
            if (jObj.has("displayInProgressVideos")) {
                displayInProgressVideos = jObj.getBoolean("displayInProgressVideos");
            }
            editor.putBoolean("display_in_progress_videos", displayInProgressVideos);

            if (jObj.has("themeURL") && jObj.has("themeID")) {
                // Theme values go to a separate preferences file with its own editor. They persist
                // even if a later step aborts the main editor.
                SharedPreferences themePrefs = context.getSharedPreferences("themeSharedPrefs", 0);
                final SharedPreferences.Editor themeEditor = themePrefs.edit();
                themeEditor.putString("themeURL", jObj.getString("themeURL"));
                themeEditor.putString("themeID", jObj.getString("themeID"));
                themeEditor.apply();
            }
            if (jObj.has("protocolConfig")) {
                editor.putBoolean("protocolConfig", true);
                storeProtocolConfig(jObj.getJSONObject("protocolConfig"), editor);
            }

            // update timestamp:
            editor.putLong("lastconfigupdate_ts", System.currentTimeMillis());
            editor.apply();
        } catch (final Exception e) {
            Logger.e("RestWrapper: Exception getting  configuration ", e);
        } finally {
            Logger.dd("RestWrapper: updateConfig: " + configString);
        }
    }

    // helper method for gzipping a string
    private static byte[] gzip(final String buff) throws IOException {
        // The initial buffer size is only a hint, and the stream grows as needed. getBytes uses
        // the platform default charset. close must run before toByteArray so the gzip trailer is
        // flushed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(buff.length());
        final GZIPOutputStream gout = new GZIPOutputStream(out);
        gout.write(buff.getBytes());
        gout.close();
        final byte[] gzBuff = out.toByteArray();
        out.close();
        return gzBuff;
    }

    /**
     * Post PurgeAck to the server.
     *
     * @param purgeType Type of purge
     * @param purgeIds  List of purge ids to be acknowledged.
     */
    protected void sendPurgeAck(final String purgeType, final ArrayList<String> purgeIds) {
        final String vocId = AnaUtils.getVocId(context);
        final String requestUrl = getBaseUrl() + "Anaina/v0/PurgeAck";

        if (!vocId.isEmpty()) {
            try {
                final JSONObject purgeStatusObj = new JSONObject();

                purgeStatusObj.put("vocId", vocId);
                purgeStatusObj.put("purgeType", purgeType);
                final String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                purgeStatusObj.put("deviceId", deviceId);
                final String platform = "Android";
                purgeStatusObj.put("platform", platform);
                final String version = AnaUtils.getBuildVersion();
                purgeStatusObj.put("version", version);
                final String hostAppVersion = AnaUtils.getHostAppVersion(context);
                purgeStatusObj.put("hostAppVersion", hostAppVersion);
                purgeStatusObj.put("accessToken", getAccessToken(context));
                final JSONObject serverState = AnaUtils.getServerState(context);
                purgeStatusObj.put("serverState", serverState);

                final JSONArray purgeArr = new JSONArray();
                if (purgeIds != null && purgeIds.size() > 0) {
                    for (String id : purgeIds) {
                        purgeArr.put(id);
                    }
                }
                purgeStatusObj.put("purgeId", purgeArr);

                final RequestEntity entity = new RequestEntity("application/json");
                entity.setRequestBody(purgeStatusObj.toString().getBytes());
                requestSender.post(context, requestUrl, entity,
                        new AkaAsyncResponseHandler() {
                            @Override
                            public void onSuccess(int status, Map<String, List<String>> headers, byte[] responseBody) {
                                Logger.d("RestWrapper: Successfully sent purge status to server");
                            }

                            @Override
                            public void onFailure(int status, Map<String, List<String>> headers, byte[] responseBody, Throwable error) {
                                Logger.d("RestWrapper: Failed to send purge status to server");
                                logFailureResponse(responseBody);
                            }
                        });
            } catch (Exception e) {
                Logger.e("RestWrapper: Cannot form PurgeStatus message");
            }
        }
    }

    /**
     * Lookup sent as a POST request, see also {@link RestWrapper#getLookup(Bundle, VocService.VocAysncResponseHandler)}.
     * Registration follows whether or not the lookup succeeded.
     */
    protected void postLookup(final Bundle params,
                              final VocService.VocAysncResponseHandler handler) {

        try {
            final String reg = AnaGooglePlaySdkWrapper.getInstance().getRegistrationId(context);
            if (!TextUtils.isEmpty(reg)) {
                Logger.dd("RestWrapper: Registration active");
                return;
            }
            validateSslCertificates(true);

            final JSONObject reqObject = new JSONObject();

            final String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            reqObject.put("deviceId", id);

            final String platform = "Android";
            reqObject.put("platform", platform);

            reqObject.put("deviceType", android.os.Build.MODEL);

            reqObject.put("userId", params.get("userId"));
            reqObject.put("password", params.get("password"));
            reqObject.put("mobileCountryCode", params.get("mobileCountryCode"));
            reqObject.put("mobileNetworkCode", params.get("mobileNetworkCode"));

            final String version = AnaUtils.getBuildVersion();
            reqObject.put("version", version);
            final String hostAppVersion = AnaUtils.getHostAppVersion(context);
            reqObject.put("hostAppVersion", hostAppVersion);
            final String publicKey = (String) params.get("publicKey");
            if (publicKey != null && !publicKey.isEmpty()) {
                reqObject.put("publicKey", params.get("publicKey"));
            }
            final RequestEntity entity = new RequestEntity("application/json");
            entity.setRequestBody(reqObject.toString().getBytes());
            final String requestUrl = getLookupUrl();
            requestSender.post(context, requestUrl, entity,
                    new AkaAsyncResponseHandler() {
                        @Override
                        public void onSuccess(int status, Map<String, List<String>> headers, byte[] responseBody) {
                            // set timestamp for lookup in SharedPrefs:
                            final SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(context);
                            final SharedPreferences.Editor editor = prefs.edit();
                            editor.putLong("lookup_ts", System.currentTimeMillis());
                            editor.apply();
                            try {
                                // A parse failure is only logged, and registration still proceeds.
                                final String responseJson = new String(responseBody);
                                JSONObject jsApiObj = new JSONObject(responseJson);
                                applyLookupResult(jsApiObj);
                            } catch (final Exception e) {
                                Logger.e("RestWrapper: Cannot parse response from server");
                            }
                            register(params, handler);
                        }

                        @Override
                        public void onFailure(int status, Map<String, List<String>> headers, byte[] responseBody, final Throwable error) {
                            checkForSslError(error, context);
                            Logger.e("RestWrapper: POST Lookup failed with server " + requestUrl +
                                    " status " + status + ", license: " + publicKey +
                                    ", version: " + version);
                            logFailureResponse(responseBody);
                            if (error != null) {
                                Logger.e("RestWrapper: msg " + error.toString());
                            }
                            // proceed anyway to register
                            register(params, handler);
                        }
                    });
        } catch (final Exception e) {
            Logger.e("RestWrapper: Cannot form POST lookup message");
            // proceed anyway to register
            register(params, handler);
        }
    }

    /**
     * The GET variant of lookup. When a lookup has already succeeded, the in-progress flag is
     * cleared and the handler gets 0 without any request. Every failure path clears the
     * in-progress flag. The registration-active return is the one path that leaves the flag alone.
     */
    protected void getLookup(final Bundle params,
                             final VocService.VocAysncResponseHandler handler) {
        //Do Lookup only if success is not received already
        if (AnaUtils.isLookupDone(context)) {
            AnaGooglePlaySdkWrapper.getInstance().resetRegInProgress();
            handler.send(0, new Bundle());
            return;
        }
        try {
            final String reg = AnaGooglePlaySdkWrapper.getInstance().getRegistrationId(context);
            if (!TextUtils.isEmpty(reg)) {
                Logger.dd("RestWrapper: Registration active");
                return;
            }
            validateSslCertificates(true);
            final HashMap<String, String> queryParams = new HashMap<>();
            final String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            queryParams.put("deviceId", id);
            final String platform = "Android";
            queryParams.put("platform", platform);
            queryParams.put("deviceType", android.os.Build.MODEL);
            queryParams.put("userId", params.getString("userId"));
            queryParams.put("mobileCountryCode", params.getString("mobileCountryCode"));
            queryParams.put("mobileNetworkCode", params.getString("mobileNetworkCode"));

            final String version = AnaUtils.getBuildVersion();
            queryParams.put("version", version);
            final String hostAppVersion = AnaUtils.getHostAppVersion(context);
            queryParams.put("hostAppVersion", hostAppVersion);
            final String publicKey = (String) params.get("publicKey");
            if (publicKey != null && !publicKey.isEmpty()) {
                queryParams.put("publicKey", params.getString("publicKey"));
            }

            // Parameters travel in the query string, so the password is left out here, unlike in
            // postLookup.
            final String requestUrl = getLookupUrl() + "?" + buildQueryString(queryParams);
            requestSender.get(context, requestUrl,
                    new AkaAsyncResponseHandler() {
                        @Override
                        public void onSuccess(int status, Map<String, List<String>> headers, byte[] responseBody) {
                            // set timestamp for lookup in SharedPrefs:
                            final SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(context);
                            final SharedPreferences.Editor editor = prefs.edit();
                            editor.putLong("lookup_ts", System.currentTimeMillis());
                            boolean delayRegistration = false;
                            try {
                                final String responseJson = new String(responseBody);
                                JSONObject jsApiObj = new JSONObject(responseJson);
                                applyLookupResult(jsApiObj);
                                delayRegistration = jsApiObj.optBoolean("delay_registration");
                            } catch (final Exception e) {
                                Logger.e("RestWrapper: Cannot parse response from server");
                            }
                            // When the server asks for delayed registration, MCC, MNC and the push
                            // token are stored so registration can run later. The handler is then
                            // told the call succeeded without registering.
                            if (delayRegistration) {
                                // set flag and just return
                                editor.putBoolean("delay_registration", true);
                                editor.putBoolean("re_register_on_cache_fill", true);
                                // store mobileCountryCode and mobileNETWORKcode, pushToken
                                editor.putString("mobileCountryCode", params.getString("mobileCountryCode"));
                                editor.putString("mobileNetworkCode", params.getString("mobileNetworkCode"));
                                AnaGooglePlaySdkWrapper.getInstance().storeRegistrationId(context, params.getString("pushToken"));
                                AnaGooglePlaySdkWrapper.getInstance().resetRegInProgress();
                                Bundle bundle = new Bundle();
                                handler.send(0, bundle);
                            } else {
                                // immediate registration
                                register(params, handler);
                            }
                            // Applied after both branches so lookup_ts is persisted whether
                            // registration is delayed or immediate.
                            editor.apply();
                        }

                        @Override
                        public void onFailure(int status, Map<String, List<String>> headers, byte[] responseBody, final Throwable error) {
                            // A 400 on GET falls back to the POST lookup, which then performs
                            // registration itself. The in-progress flag is left for that path to
                            // handle.
                            if (status == 400) {
                                postLookup(params, handler);
                            } else {
                                checkForSslError(error, context);
                                Logger.e("RestWrapper: GET Lookup failed with server " + requestUrl +
                                        " status " + status + ", license: " + publicKey +
                                        ", version: " + version);
                                logFailureResponse(responseBody);
                                if (error != null) {
                                    Logger.e("RestWrapper: msg " + error.toString());
                                }
                                sendErrorResponse(status, responseBody, handler);
                                AnaGooglePlaySdkWrapper.getInstance().resetRegInProgress();
                            }
                        }
                    });
        } catch (Exception e) {
            Logger.e("RestWrapper: Cannot form GET lookup message");
            AnaGooglePlaySdkWrapper.getInstance().resetRegInProgress();
        }
    }

    /**
     * Fetches the topic list from the server with a blocking request.
     */

    protected JSONArray fetchTopicList() {

        final String dataUrl = "Anaina/v0/topic_list";
        JSONArray topicList = null;
        AkaSyncHttpClient client = new AkaSyncHttpClient(context);
        final HttpPost httpPost = new HttpPost(getBaseUrl() + dataUrl);
        // check vocId :
        final String vocId = AnaUtils.getVocId(context);
        if (!TextUtils.isEmpty(vocId) && isDue(dataUrl)) {
            try {
                final JSONObject reqObj = new JSONObject();
                reqObj.put("vocId", vocId);
                String devId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                reqObj.put("deviceId", devId);
                reqObj.put("platform", "Android");
                final String version = AnaUtils.getBuildVersion();
                reqObj.put("version", version);
                final String hostAppVersion = AnaUtils.getHostAppVersion(context);
                reqObj.put("hostAppVersion", hostAppVersion);
                reqObj.put("accessToken", getAccessToken(context));
                final JSONObject serverState = AnaUtils.getServerState(context);
                reqObj.put("serverState", serverState);

                final StringEntity entity = new StringEntity(reqObj.toString(), "UTF8");
                httpPost.setEntity(entity);
                httpPost.setHeader("Content-type", "application/json");
                String val = VocAccelerator.getInstance().getHeaderString(false);
                if (!TextUtils.isEmpty(val)) {
                    httpPost.setHeader("Akamai-Mobile-Connectivity", val);
                }

                final HttpResponse response = client.execute(httpPost);
                final int status = response.getStatusLine().getStatusCode();
                // The timestamp is updated for every status, not only 200. This is what isDue
                // later checks.
                updateTimestamp(dataUrl, status);
                if (status == HttpStatus.SC_OK) {
                    final JSONObject readJsonContent = readJsonContent(response.getEntity().getContent());
                    // get throws when the key is missing, so the null check never runs. The
                    // exception is caught below, and null is returned.
                    if (readJsonContent.get("topicList") != null) {
                        // get data topic list:
                        topicList = readJsonContent.getJSONArray("topicList");
                    }
                }
            } catch (Exception e) {
                Logger.e("RestWrapper: Exception topic list ", e);
            }
        }

        return topicList;
    }

    /**
     * Sends subscribed topic ids only when subscriptions changed and the call is due. The changed
     * flag is cleared only on success, so a failed send is retried on a later call.
     */
    protected void sendTopicStatus() {

        final String vocId = AnaUtils.getVocId(context);
        final String dataUrl = "Anaina/v0/topic_status";
        if (!TextUtils.isEmpty(vocId) && isDue(dataUrl)) {
            // check if any changes are there from last call
            if (AnaUtils.isTopicSubscriptionchanged(context)) {
                final String requestUrl = getBaseUrl() + dataUrl;
                try {
                    // The extra spaces after the selection are passed unchanged to the provider.
                    String selections = "subscribed=1   ";
                    Cursor cursor = context.getContentResolver().query(
                            Uri.parse(AnaProviderContract.FEED_TOPICS_URI.toString()), null, selections, null, null);
                    final JSONArray subscrArr = new JSONArray();
                    if (cursor != null) {
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            subscrArr.put(cursor.getString(cursor.getColumnIndex("_id")));
                            cursor.moveToNext();
                        }
                        cursor.close();
                    }

                    // When no topic is subscribed nothing is sent, and the changed flag stays set.
                    if (subscrArr.length() > 0) {

                        final JSONObject subscrObj = new JSONObject();
                        subscrObj.put("vocId", vocId);
                        String devId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                        subscrObj.put("deviceId", devId);
                        subscrObj.put("platform", "Android");
                        subscrObj.put("selectedTopics", subscrArr);
                        final String version = AnaUtils.getBuildVersion();
                        subscrObj.put("version", version);
                        final String hostAppVersion = AnaUtils.getHostAppVersion(context);
                        subscrObj.put("hostAppVersion", hostAppVersion);
                        subscrObj.put("accessToken", getAccessToken(context));
                        final JSONObject serverState = AnaUtils.getServerState(context);
                        subscrObj.put("serverState", serverState);
                        final RequestEntity entity = new RequestEntity("application/json");
                        entity.setRequestBody(subscrObj.toString().getBytes());
                        requestSender.post(context, requestUrl, entity,
                                new AkaAsyncResponseHandler() {

                                    @Override
                                    public void onSuccess(int status, Map<String, List<String>> headers, byte[] responseBody) {
                                        // Unlike fetchTopicList, the due timestamp is updated only
                                        // when the post succeeds.
                                        updateTimestamp(dataUrl, status);
                                        Logger.d("RestWrapper: Successfully sent topic status to server");
                                        AnaUtils.setTopicSubscriptionchanged(context, false);
                                    }

                                    @Override
                                    public void onFailure(int status, Map<String, List<String>> headers, byte[] responseBody, Throwable error) {
                                        checkForSslError(error, context);
                                        Logger.d("RestWrapper: Failed to send topic status to server");
                                        logFailureResponse(responseBody);
                                    }
                                });
                    }

                } catch (Exception e) {
                    Logger.e("RestWrapper: Cannot form PurgeStatus message");
                }
            }
        }
    }
}
