/*
 * Builds JSON requests for registration, lookup, status, profile, password, token refresh,
 * manifests, policy, configuration, topics and analytics, and sends them to endpoints under a base
 * URL taken from the SDK preferences. Asynchronous calls go through requestSender with callback
 * objects. Blocking calls create an AkaSyncHttpClient and get the response back directly. Replies
 * pass through updateConfig, which hands parts to storeSdkParams, applyCapabilities,
 * insertCategories, storeTokens and storeProtocolConfig; these write SDK shared preferences,
 * encrypted preferences and content-provider tables. The message-list rows written by
 * storeProtocolConfig feed isDue and updateTimestamp, which throttle the periodic endpoints.
 * clearLocalState undoes registration state when the server rejects the device or its token.
 */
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
import com.akamai.android.sdk.VocServiceException;
import com.akamai.android.sdk.model.AnaDownloadPrefs;
import com.akamai.android.sdk.model.AnaFeedItem;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.HashMap;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import android.database.Cursor;
import com.akamai.android.sdk.model.AnaContentSource;
import com.akamai.android.sdk.model.AnaFeedCategory;
import java.util.HashSet;
import java.util.Set;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import org.apache.http.client.HttpClient;
import android.location.Location;
import com.akamai.android.sdk.util.VocUtils;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpGet;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;
import org.apache.http.HttpStatus;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.provider.BaseColumns;
import java.net.CookieManager;
import org.apache.http.entity.ByteArrayEntity;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import java.text.DecimalFormat;

// Sends registration, status and prediction-hint requests to the server and stores the returned configuration.
class RestWrapper {

    /**
     * Context for preferences, the content resolver, broadcasts and cache-service work. The
     * anonymous callbacks below reach it through the enclosing instance.
     */
    private Context context;
    /**
     * Sends the asynchronous requests. Each call gets its own AkaAsyncResponseHandler, whose
     * onSuccess or onFailure runs after the calling method has already returned.
     */
    private AkaHttpHelper requestSender = new AkaHttpHelper();
    /**
     * Seven days in milliseconds: 7 × 86,400,000 = 604,800,000. deleteExpiredStats removes
     * analytics rows older than the current time minus this value.
     */
    private static final long ANALYTICS_RETENTION_MS = TimeUnit.DAYS.toMillis(7L);
    private static boolean statusFlag;

    /**
     * Only stores the context; no request is sent until one of the methods below is called.
     */
    public RestWrapper(Context context) {
        this.context = context;
    }
    
    /**
     * Posts device, user and SDK details to the Register endpoint and reports to responseHandler:
     * 0 after a parsed success, an error code from sendErrorResponse on an HTTP failure, and 1
     * when the request cannot be built. Each outcome also calls resetRegInProgress. The SSL probe
     * runs before the body is built, and a separate log string is assembled alongside the JSON.
     */
    protected void register(final Bundle userInfo, final VocService.VocAysncResponseHandler responseHandler) {
        try {
            this.validateSslCertificates(true);
            // Collects a log-only summary next to the JSON body. Fields such as email, country and
            // network codes go into the JSON only.
            final StringBuilder msgBuilder = new StringBuilder();
            final JSONObject jsonObject = new JSONObject();
            // The secure ANDROID_ID setting identifies the device. Most requests in this class
            // send it under the same deviceId key.
            jsonObject.put("deviceId",
                           Settings.Secure.getString(this.context.getContentResolver(), "android_id"));
            jsonObject.put("platform", "Android");
            jsonObject.put("deviceType", Build.MODEL);
            // Bundle.get returns null for a missing key, and org.json's put with a null value
            // removes the key, so absent user fields are left out of the body.
            jsonObject.put("pushToken", userInfo.get("pushToken"));
            jsonObject.put("userId", userInfo.get("userId"));
            jsonObject.put("emailAddress", userInfo.get("emailAddress"));
            jsonObject.put("password", userInfo.get("password"));
            jsonObject.put("mobileCountryCode", userInfo.get("mobileCountryCode"));
            jsonObject.put("mobileNetworkCode", userInfo.get("mobileNetworkCode"));
            jsonObject.put("version", AnaUtils.getBuildVersion());
            jsonObject.put("hostAppVersion", AnaUtils.getHostAppVersion(this.context));
            jsonObject.put("serverState", AnaUtils.getServerState(this.context));
            // Final so the failure callback can include the license key in its log line.
            final String licenseKey;
            String ctxtId = this.context.getApplicationContext().getPackageName();
            jsonObject.put("appId", ctxtId);
            // appid in the log is the host app's package name, the same value sent as appId.
            CommonUtils.append(msgBuilder, "appid", ctxtId);
            CommonUtils.append(msgBuilder, "userId", userInfo.get("userId"));
            // never write the password itself into the log
            CommonUtils.append(msgBuilder, "pwd", userInfo.get("password") == null ? null : "***");
            CommonUtils.append(msgBuilder, "appVersion", AnaUtils.getHostAppVersion(this.context));
            final String versionTag = AnaUtils.getBuildVersion();
            CommonUtils.append(msgBuilder, "sdkVersion", versionTag);

            // The cast needs a String. Any other type throws ClassCastException, which lands in
            // the outer catch and reports code 1 to the handler.
            licenseKey = (String) userInfo.get("publicKey");
            if (null != licenseKey && !licenseKey.isEmpty()) {
                jsonObject.put("publicKey", licenseKey);
                CommonUtils.append(msgBuilder, "licenseKey", licenseKey);
            }

            // getString returns null for a missing key, and TextUtils.isEmpty treats null as
            // empty, so sdkUser is sent only when it has text.
            final String userName = userInfo.getString("sdkUser");
            if (!TextUtils.isEmpty(userName)) {
                jsonObject.put("sdkUser", userName);
            }

            String cdnRegion = (String)userInfo.get("region");
            if (cdnRegion != null && !cdnRegion.isEmpty()) {
                jsonObject.put("region", cdnRegion);
            }

            // Blank entries are dropped, and the key is omitted when nothing is left. Example:
            // {"a", "", "b"} is sent as ["a","b"], while {""} sends no segments key.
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


            // The body is the JSON text encoded in the platform default charset by
            // String.getBytes.
            final RequestEntity entity = new RequestEntity("application/json");
            entity.setRequestBody(jsonObject.toString().getBytes());
            // Read again into a final local so the success callback can choose which registration
            // id to store.
            final String pushToken = userInfo.getString("pushToken");
            CommonUtils.append(msgBuilder, "pushToken", pushToken);
            Logger.dd("Registering with Info: " + msgBuilder.toString());
            // The callbacks run later, after register has returned, so every value they use is
            // held in a final local or a field.
            this.requestSender.post(this.context, this.getRegisterUrl(), entity, new AkaAsyncResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Map<String, List<String>> headers, byte[] responseBody) {
                    Logger.d("RestWrapper: Successfully registered with server");
                    //Clear the re-register flag
                    SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(context.getApplicationContext()).edit();
                    // A successful registration clears the re-registration flag that the 5xx path
                    // below, the status failure path and delayed lookups set.
                    editor.putBoolean("re_register_on_cache_fill", false);
                    editor.apply();
                    try {
                        JSONObject obj = new JSONObject(new String(responseBody));
                        // A real push token is stored as the registration id. When there is none,
                        // or it is the literal NA placeholder, the vocId issued by the server is
                        // stored instead; a reply without vocId throws and skips to the catch.
                        if (pushToken != null && !pushToken.equals("NA")) {
                            AnaGooglePlaySdkWrapper.getInstance().storeRegistrationId(
                                    context, pushToken);
                        } else {
                            AnaGooglePlaySdkWrapper.getInstance().storeRegistrationId(
                                    context, obj.getString("vocId"));
                        }
                        // fromRegister true resets quota usage and lets skipPolicyFirstTime apply.
                        // updateConfig also saves the reply's vocId under voc_id before getProfile
                        // runs, and getProfile sends nothing while AnaUtils.getVocId is empty.
                        RestWrapper.this.updateConfig(obj, true);
                        RestWrapper.this.getProfile();

                        // Asks the cache service to build its initial cache now that the
                        // configuration has been stored.
                        final Intent cacheIntent = new Intent(context, AnaCacheService.class);
                        cacheIntent.setAction("com.akamai.anaina.INIT_CACHE");
                        AnaCacheService.enqueueWork(context, cacheIntent);
                        int sdkCtx = AnaUtils.getSDKContext(context);
                        // Any SDK context other than 2 counts as test mode here. Only then, and
                        // only on a Chromebook or a TV, is the two-hourly content alarm scheduled.
                        boolean isTestMode = (sdkCtx != 2);
                        if (isTestMode && (AnaUtils.isChromeBook() || AnaUtils.isRunningOnTelevision(context))) {
                            scheduleContentAlarm();
                        }
                        Bundle data = new Bundle();
                        // The handler hears of success only after the JSON parsed. A parse failure
                        // logs and sends nothing to the handler, though the finally block below
                        // still runs.
                        responseHandler.send(0, data);
                    } catch (JSONException e) {
                        Logger.e("RestWrapper: Cannot parse response from server");
                    } finally {
                        // Runs whether or not the body parsed. The accelerator hooks are installed
                        // first, then analytics tables are emptied unless the matching secure
                        // flags allow keeping them.
                        VocAccelerator.getInstance().registerActivityLifecyleListener();
                        VocAccelerator.getInstance().initializeFeedManager();
                        VocAccelerator.getInstance().setupInterceptor();
                        boolean storeSession = false;
                        boolean logAnalytics = false;
                        int sdkCtx = AnaUtils.getSDKContext(context);
                        // The secure store_session and log_analytics flags are read only in SDK
                        // context 2. In any other context both stay false, so all four analytics
                        // tables are emptied.
                        if (sdkCtx == 2) {
                            storeSession = VocAccelerator.getInstance().getSecurePreferenceBoolean("store_session", false);
                            logAnalytics = VocAccelerator.getInstance().getSecurePreferenceBoolean("log_analytics", false);
                        }
                        if (!storeSession) {
                            // Session rows go unless store_session is on.
                            context.getContentResolver().delete(AnaProviderContract.ACTIVITY_SESSION_STATS_URI, null, null);
                        }
                        if (!logAnalytics) {
                            // User events, log events and HTTP stats are deleted together unless
                            // log_analytics is on.
                            context.getContentResolver().delete(AnaProviderContract.USER_EVENTS_URI, null, null);
                            context.getContentResolver().delete(AnaProviderContract.EVENT_LOG_URI, null, null);
                            context.getContentResolver().delete(AnaProviderContract.HTTP_CONSUMPTION_STATS_URI, null, null);
                        }

                        // Placed in the finally block so the in-progress marker is cleared on both
                        // parse outcomes.
                        AnaGooglePlaySdkWrapper.getInstance().resetRegInProgress();
                    }
                }

                @Override
                public void onFailure(int statusCode, Map<String, List<String>> headers, byte[] responseBody,
                                      Throwable error) {
                    // Sets the sslError preference when the failure was an SSL exception. Other
                    // errors leave it alone.
                    checkForSslError(error, context);
                    Logger.e("RestWrapper: Registration failed with server " + statusCode
                                         + " for request" + getRegisterUrl()
                                         + ", license: " + licenseKey
                                         + ", version: " + versionTag
                                         + ", ctxt: " + ctxtId);
                    // Only server-side errors, 500 to 599, mark the device for re-registration on
                    // the next cache fill. A 4xx reply does not.
                    if (statusCode >= 500 && statusCode <= 599) {
                        SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(context);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("re_register_on_cache_fill", true);
                        editor.apply();
                    }
                    // Passes the Error field of the body, or Login error, to the handler, and
                    // replaces a status of 0 with 1.
                    sendErrorResponse(statusCode, responseBody, responseHandler);
                    AnaGooglePlaySdkWrapper.getInstance().resetRegInProgress();
                };
            });
        } catch (Exception e) {
            // Reached when building the request throws, for example on a JSONException or a failed
            // publicKey cast. The handler gets code 1 and a fixed message.
            Logger.e("RestWrapper: Cannot form Registration message");
            Bundle data = new Bundle();
            data.putString("error_message", "Cannot form Registration message");
            responseHandler.send(1, data);
            AnaGooglePlaySdkWrapper.getInstance().resetRegInProgress();
        }
    }

    /**
     * Stores the protocol settings: per-endpoint polling frequencies go into the message-list
     * table that isDue reads, idleDetectionTime goes into the caller's editor, and new topics are
     * subscribed through GcmPubSub. The caller applies its editor later, but the topic loop
     * applies it after each subscription so the next read sees the updated list. Any exception is
     * logged and ends the remaining steps.
     */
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
                                // Lowercases the endpoint and drops its first character so it
                                // matches the keys isDue builds. A server value of
                                // /Anaina/v0/Status is stored as anaina/v0/status, which is what
                                // isDue produces from Anaina/v0/Status.
                                String messageType = threshold.getString("endPoint").toLowerCase().substring(1);
                                //convert to milliseconds, frequency in seconds from server.
                                long messageFreq = threshold.getLong("frequency") * 1000;
                                // Example: a frequency of 300 seconds is stored as 300,000 ms, so
                                // isDue treats the endpoint as due five minutes after its last 2xx
                                // reply.
                                ContentValues values = new ContentValues();
                                values.put("endpoint", messageType);
                                values.put("frequency", messageFreq);
                                // Each entry needs both endPoint and frequency; entries missing
                                // either are skipped.
                                context.getContentResolver().insert(AnaProviderContract.MESSAGELIST_URI, values);
                            }
                        }
                    }
                }
                //idle detection time, converted to milliseconds
                if (config.has("idleDetectionTime")) {
                    // Sent in seconds and stored in milliseconds: 30 becomes 30,000.
                    final long idleDetectionTime = config.getLong("idleDetectionTime");
                    editor.putLong("idleDetectionTime", idleDetectionTime * 1000);
                }

                //subscribe to GCM topics
                if (config.has("topics")) {
                    JSONArray topics = config.getJSONArray("topics");
                    if (null != topics) {
                        // Comma-and-space separated list of topics already subscribed on this
                        // device. clearLocalState empties it on a full reset.
                        String subscribedTopics = sharedPref.getString("gcm_subscribed_topics", "");
                        final GcmPubSub pubSub = GcmPubSub.getInstance(context);
                        final String localRegId = AnaGooglePlaySdkWrapper.getInstance().getRegistrationId(context);
                        for (int i = 0; i < topics.length(); i++) {
                            String topic = topics.getString(i);
                            // A topic already present in the stored string is skipped, so a call
                            // subscribes only topics it has not seen.
                            if (!subscribedTopics.contains(topic)) {
                                // subscribe does network I/O and can throw IOException. The outer
                                // catch then skips every remaining topic.
                                pubSub.subscribe(localRegId, "/topics/" + topic, null);
                                //Update tracker for subscribed topics
                                subscribedTopics = sharedPref.getString("gcm_subscribed_topics", "");
                                // Re-read after the previous apply, which updates the in-memory
                                // preferences at once, so topics added earlier in this loop are
                                // kept. Example: an empty list plus a gives a; adding b then gives
                                // a, b.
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

    /**
     * Saves the sdkParameters block: configuration, policy and manifest paths with their
     * timestamps, segment subscriptions and the SDK type. Each block is parsed in its own try, so
     * a malformed block does not stop the others. All preference edits are applied together at the
     * end.
     */
    private void storeSdkParams(JSONObject params) {
        SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(context).edit();
        StringBuilder builder = new StringBuilder();

        if (params.has("configuration")) {
            try {
                JSONObject namespace = params.getJSONObject("configuration");
                // A block without path throws here, so neither the path nor its ts is stored. A
                // present path is normalised to no leading slash and one trailing slash: /cfg/v1
                // becomes cfg/v1/, and cfg/ stays cfg/.
                final String nsPath = namespace.getString("path");
                //remove any leading /
                editor.putString("config_path", appendTrailingSlash(stripLeadingSlash(nsPath)));
                // ts falls back to 0 when missing or unreadable as a long, and config_ts is still
                // written.
                long ns_ts = 0;
                if (namespace.has("ts")) {
                    try {
                        ns_ts = namespace.getLong("ts");
                    } catch (Exception e) {
                    }
                }
                // Written on every configuration block, so a block without ts resets the stored
                // value to 0.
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
                // The manifest block has a path but no timestamp.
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
                // One ContentValues object is reused for every segment. The clear() after each
                // segment keeps fields from leaking into the next row.
                ContentValues values = new ContentValues();
                for (int i = 0; i < segments.length(); i++) {
                    JSONObject segment = segments.getJSONObject(i);
                    if (segment.has("lname") && segment.has("sname")) {
                        String lname = segment.getString("lname");
                        String sname = segment.getString("sname");
                        // Both names must be non-empty. Rows are inserted as subscribed, with the
                        // ts value or 0.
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
                            // Only segments actually inserted appear in the debug log line.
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
            // Starts at 3, the value kept for an unknown or empty type and for a type that cannot
            // be read. The three recognised strings, compared ignoring case, map to 0, 1 and 2 in
            // the order they are tested.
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
                // Written in finally, so sdk_ctx is set even when reading type throws.
                editor.putInt("sdk_ctx", internalAppSdkType);
            }
        }
        // Path, timestamp and type edits become visible together here. Segment rows were already
        // inserted directly through the content resolver.
        editor.apply();
        Logger.dd("SDK params: " + builder.toString());
    }

    /**
     * Removes one leading slash only: //x becomes /x.
     */
    private String stripLeadingSlash(String path) {
        if (path.startsWith("/")) {
            return path.substring(1);
        } else {
            return path;
        }
    }

    /**
     * Adds a slash unless one is already last. An empty path becomes /.
     */
    private String appendTrailingSlash(String path) {
        if (path.endsWith("/")) {
            return path;
        } else {
            return path + "/";
        }
    }

    /**
     * Uploads the stored search words as gzip-compressed JSON. It returns early when there is no
     * vocId or isDue reports the endpoint as not due. On success the endpoint timestamp is
     * refreshed and the search-word table emptied; on failure the words stay for a later attempt.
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

            // Compressed in memory. The gzip content encoding set on the entity lets the server
            // inflate the body.
            byte[] gzippedData = gzip(jsonObject.toString());

            final RequestEntity entity = new RequestEntity("application/json");
            entity.setRequestBody(gzippedData);
            entity.setContentEncoding("gzip");
            // Same compressed JSON form as the status report.
            this.requestSender.post(this.context, this.getPredictionHintsUrl(), entity, new AkaAsyncResponseHandler() {
                
                @Override
                public void onSuccess(int statusCode, Map<String, List<String>> headers,
                                      byte[] responseBody) {
                    // updateTimestamp moves the due timestamp only for 2xx codes, restarting the
                    // isDue interval.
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
    
    /**
     * Sends the periodic status report and handles its reply. isImmediate becomes
     * clientStatus.isForceFill, and runAutoDownload is passed to the cache service as the
     * foreground-fill flag. When there is no vocId or Status is not due, it only triggers a
     * pending cache fill and returns. In this code it is called from refreshTokensSync, after any
     * due token refresh.
     */
    private void sendStatus(final boolean isImmediate, boolean runAutoDownload) {
        final String vocId = AnaUtils.getVocId(this.context);
        if (TextUtils.isEmpty(vocId) || this.isDue("Anaina/v0/Status") == false) {
            // Even when no report is sent, pending cache updates are still handed to the cache
            // service.
            if (AnaCacheService.isPendingSync(context)) {
                Intent cacheIntent = new Intent(context, AnaCacheService.class);
                cacheIntent.setAction("com.akamai.anaina.NOTIFICATION_FILL_CACHE");
                cacheIntent.putExtra("com.akamai.anaina.FOREGROUND_FILL_CACHE", runAutoDownload);
                AnaCacheService.enqueueWork(context, cacheIntent);
            }
            return;
        } else {
            // The attempt time is stored before sending; onFailure puts 0 back.
            saveLastPostTime(System.currentTimeMillis());
        }

        try {
            // SDK context 2 sends a reduced report: no device, content, deviceId, quality or cell
            // fields, and a clientStatus holding only the force-fill flag and the foreground
            // timestamp.
            boolean isTestMode = AnaUtils.getSDKContext(context) != 2;
            final boolean isFullStatus = isImmediate;
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("vocId", vocId);
            jsonObject.put("version", AnaUtils.getBuildVersion());
            jsonObject.put("hostAppVersion", AnaUtils.getHostAppVersion(this.context));
            if (isTestMode) {
                jsonObject.put("deviceStatus", this.buildDeviceStatus());
                jsonObject.put("contentStatus", this.buildStatsJson());
                jsonObject.put("deviceId",
                        Settings.Secure.getString(this.context.getContentResolver(), "android_id"));
                jsonObject.put("quality", AnaUtils.getVideoQualityPreference(context));
                jsonObject.put("cellParams", this.buildNetworkParams(true));
            }
            // clientStatus is always present; buildClientStatus decides its content from
            // isTestMode.
            jsonObject.put("clientStatus", this.buildClientStatus(isTestMode, isFullStatus));
            jsonObject.put("platform", "Android");
            // getAccessToken also moves a token found only in the plain preferences into the
            // encrypted store the first time it runs.
            jsonObject.put("accessToken", getAccessToken(this.context));
            jsonObject.put("serverState", AnaUtils.getServerState(this.context));
            // The download statistics sent here are reset only after the server accepts the
            // report.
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
                    // Stays empty unless the reply carries purgeType. It later decides whether the
                    // notification-driven fill is skipped.
                    String purgeType = "";
                    ArrayList<String> purgeIdList = new ArrayList<String>();
                    String notification = "";
                    Logger.d("RestWrapper: Successfully sent status to server 18.4.2");
                    try {
                        // Counters are reset and the subscription-changed flag cleared because the
                        // report that carried them was accepted.
                        DownloadStatsUpdater.getInstance(context).resetStats();
                        AnaUtils.setSubscriptionchanged(context, false);
                        // A parse error from here on skips the purge and notification steps, but
                        // not the statistics deletions below.
                        JSONObject obj = new JSONObject(new String(responseBody));
                        RestWrapper.this.updateConfig(obj, false);

                        //This is Cache purge specific
                        if (obj.has("purgeType")) {
                            // The purge is handed to the cache service with its ids. A purgeType
                            // without purgeId sends an empty id list.
                            purgeType = obj.getString("purgeType");
                            if (obj.has("purgeId")) {
                                JSONArray ids = obj.getJSONArray("purgeId");
                                int idCount = ids.length();
                                for (int i = 0; i < idCount; i++) {
                                    purgeIdList.add(ids.getString(i));
                                }
                            }
                            final Intent cacheIntent = new Intent(context, AnaCacheService.class);
                            cacheIntent.setAction("com.akamai.anaina.PURGE_CACHE");
                            cacheIntent.putExtra("purgeType", purgeType);
                            cacheIntent.putStringArrayListExtra("purgeId", purgeIdList);
                            AnaCacheService.enqueueWork(context, cacheIntent);
                        }

                        if (obj.has("notification")) {
                            // The notification object reaches the cache service as JSON text.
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

                        // A globalPurge suppresses the notification-driven fill. Any other purge
                        // type, or none, lets pending syncs proceed with the notification JSON
                        // attached.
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
                    saveLastPostTime(0);// reset on failure
                    checkForSslError(error, context);
                    Logger.e("RestWrapper: Status update to server failed code " + statusCode + " for request"
                                         + RestWrapper.this.getStatusUrl());
                    logFailureResponse(responseBody);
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
                        // The raw body is compared in lower case first; the parsed Error field is
                        // checked again below.
                        if (response.toLowerCase().contains("Invalid vocId".toLowerCase())) {
                            SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(context);
                            // True when a re-registration is already pending. It decides between
                            // the two recoveries below.
                            boolean registrationChanged = prefs.getBoolean("re_register_on_cache_fill", false);
                            String errMsg = "";
                            try {
                                JSONObject errorJsonObject = new JSONObject(response);
                                errMsg = errorJsonObject.getString("Error").toLowerCase(Locale.ENGLISH);
                            } catch (Exception e) {
                            }
                            // First Invalid vocId reply: local state is cleared while keeping the
                            // registration id and cache, and re-registration is flagged for the
                            // next cache fill. If the flag was already set, or the body matched
                            // but its Error field did not, an active registration is fully reset
                            // and an unregister broadcast sent.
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
                            // Any other error body announces a server status failure. Codes 400,
                            // 401 and 403 also start an asynchronous token refresh.
                            Intent stateIntent = new Intent();
                            stateIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            stateIntent.setAction("com.akamai.anaina.SERVER_STATUS_FAILURE");
                            context.sendBroadcast(stateIntent);
                            if (isAuthFailure(statusCode)) {
                                RestWrapper.this.refreshAccessToken();
                            }
                        }

                    } else {
                        // Same handling when the failure arrived without a readable body.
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
     * Stores when a status post was last started, in epoch milliseconds, or 0 after a failed post.
     */
    private void saveLastPostTime(long timestamp) {
        SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(context).edit();
        editor.putLong("last_post_status", timestamp);
        editor.apply();
    }



    /**
     * Static, so at most one analytics upload runs per process across all RestWrapper instances.
     * It is read and written only through the synchronized static accessors below.
     */
    private  static boolean analyticsRunning;

    /**
     * Sends the social auth token to the server.
     */
    public void sendSocialAuthToken(final String accountName, String authToken, long expiryDate) {
        // Posts an account token and its expiry to the social-authentication endpoint when a vocId
        // exists. A googleRefreshToken in the reply is encrypted before it is stored. Any failure
        // starts an access-token refresh.
        String vocId = AnaUtils.getVocId(context);

        if(!vocId.isEmpty()) {

            try {

                JSONObject socialAuthToken = new JSONObject();
                socialAuthToken.put("vocId", vocId);
                socialAuthToken.put("version", AnaUtils.getBuildVersion());
                socialAuthToken.put("hostAppVersion", AnaUtils.getHostAppVersion(context));
                socialAuthToken.put("accountName", accountName);
                socialAuthToken.put("authToken", authToken);
                socialAuthToken.put("expiryDate", expiryDate);
                socialAuthToken.put("deviceId", android.provider.Settings.Secure.getString(context.getContentResolver(),
                        android.provider.Settings.Secure.ANDROID_ID));
                socialAuthToken.put("platform", "Android");
                socialAuthToken.put("accessToken", getAccessToken(context));
                socialAuthToken.put("serverState", AnaUtils.getServerState(context));

                RequestEntity reqEntity = new RequestEntity("application/json");
                byte[] requestBody = socialAuthToken.toString().getBytes();
                reqEntity.setRequestBody(requestBody);

                requestSender.post(context, getSocialAuthUrl(), reqEntity, new AkaAsyncResponseHandler() {

                    @Override
                    public void onSuccess(int code, Map<String, List<String>> headers, byte[] responseBody) {
                        Logger.d("RestWrapper: Successfully send auth token to server for: " + accountName);

                        try {
                            JSONObject response = new JSONObject(new String(responseBody));
                            if(response.has("googleRefreshToken")) {
                                String refreshToken = response.getString("googleRefreshToken");

                                SharedPreferences sharedPreferences = AnaUtils.getSDKSharedPreferences(context);
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                // Encrypted with AnaUtils.encryptString before it is written to
                                // the plain shared preferences.
                                editor.putString("googleRefreshToken", AnaUtils.encryptString(refreshToken));
                                editor.apply();
                            }

                        } catch (Exception ex) {
                            Logger.e("RestWrapper: Cannot parse response from server");
                        }
                    }

                    @Override
                    public void onFailure(int code, Map<String, List<String>> headers, byte[] responseBody,
                                          Throwable e) {
                        checkForSslError(e, context);
                        Logger.d("RestWrapper: Failed to send auth token to server " + code + " for request " + getSocialAuthUrl());
                        logFailureResponse(responseBody);

                        // Called for every failure, whatever the status code.
                        refreshAccessToken();

                    }
                });
            } catch (Exception ex) {
                Logger.e("RestWrapper: Cannot form SocialAuthToken message");
            }
        }
    }

    /**
     * Sends Unregister message to server to deregister.
     */
    public void unregister(final VocService.VocAysncResponseHandler handler) {
        // Sends UnRegister for the stored vocId. With no vocId nothing is sent and the handler is
        // not called. Success clears all local state, broadcasts the unregister intent and reports
        // 0; failure refreshes the token and passes the HTTP code through.
        String vocId = AnaUtils.getVocId(context);

        if(!vocId.isEmpty()) {
            try {

                JSONObject registerObj = new JSONObject();
                registerObj.put("vocId", vocId);
                registerObj.put("version", AnaUtils.getBuildVersion());
                registerObj.put("hostAppVersion", AnaUtils.getHostAppVersion(context));
                registerObj.put("deviceId", android.provider.Settings.Secure.getString(context.getContentResolver(),
                        android.provider.Settings.Secure.ANDROID_ID));
                registerObj.put("platform", "Android");
                registerObj.put("accessToken", getAccessToken(context));
                registerObj.put("serverState", AnaUtils.getServerState(context));

                RequestEntity reqEntity = new RequestEntity("application/json");
                byte[] requestBody = registerObj.toString().getBytes();
                reqEntity.setRequestBody(requestBody);

                requestSender.post(context, getUnRegisterUrl(), reqEntity, new AkaAsyncResponseHandler() {

                    @Override
                    public void onSuccess(int code, Map<String, List<String>> headers, byte[] responseBody) {
                        Logger.d("RestWrapper: Successfully send Unregister message to server");

                        // Full reset: the registration id, server state, statistics and segment
                        // tables are cleared as well.
                        clearLocalState(true);

                        Intent intent = AnaStatusHelper.createUnregisterIntent(context);
                        context.sendBroadcast(intent);

                        Bundle bundle = new Bundle();
                        handler.send(0, bundle);
                    }

                    @Override
                    public void onFailure(int code, Map<String, List<String>> headers, byte[] responseBody, Throwable e) {
                        checkForSslError(e, context);
                        Logger.d("RestWrapper: Failed to Unregister message to server");
                        logFailureResponse(responseBody);

                        refreshAccessToken();

                        Bundle errorB = new Bundle();
                        errorB.putString("error_message", "Failed to Unregister message to server");
                        // The code is passed through unchanged, including 0.
                        handler.send(code, errorB);
                    }
                });
            } catch (Exception ex) {
                Logger.e("RestWrapper: Cannot form Unregister message");
                // A build failure is thrown to the caller as VocServiceException code 2; most
                // other request builders here only log it.
                throw new VocServiceException(2, "Cannot form Unregister message");
            }
        }
    }

    /**
     * Sends Change Profile message to server.
     */
    public void changeProfile(final VocService.VocAysncResponseHandler handler, final String firstName, final String lastName) {
        // Sends only the names that differ from the stored ones. The stored names are updated only
        // when the server answers result true. A false result reports 1 with the server's message;
        // an HTTP failure reports its code, with 0 turned into 1.
        String vocId = AnaUtils.getVocId(context);
        final SharedPreferences sharedPreferences = AnaUtils.getSDKSharedPreferences(context);

        if(!vocId.isEmpty()) {
            try {
                JSONObject changeProfileObj = new JSONObject();
                changeProfileObj.put("vocId", vocId);
                changeProfileObj.put("version", AnaUtils.getBuildVersion());
                changeProfileObj.put("hostAppVersion", AnaUtils.getHostAppVersion(context));
                changeProfileObj.put("deviceId", android.provider.Settings.Secure.getString(context.getContentResolver(),
                        android.provider.Settings.Secure.ANDROID_ID));
                changeProfileObj.put("platform", "Android");
                changeProfileObj.put("accessToken", getAccessToken(context));
                // userId comes from the profile that getProfile stores. It is empty if no profile
                // was ever fetched.
                changeProfileObj.put("userId", sharedPreferences.getString("userId", ""));

                String fname = sharedPreferences.getString("firstName", "");
                // Example: stored firstName Ann with Ann passed in leaves firstName out of the
                // request.
                if(!fname.equals(firstName))
                    changeProfileObj.put("firstName", firstName);

                String lname = sharedPreferences.getString("lastName", "");
                if(!lname.equals(lastName))
                    changeProfileObj.put("lastName", lastName);

                changeProfileObj.put("serverState", AnaUtils.getServerState(context));

                RequestEntity reqEntity = new RequestEntity("application/json");
                byte[] requestBody = changeProfileObj.toString().getBytes();
                reqEntity.setRequestBody(requestBody);

                requestSender.post(context, getProfileUpdateUrl(), reqEntity, new AkaAsyncResponseHandler() {

                    @Override
                    public void onSuccess(int code, Map<String, List<String>> headers, byte[] responseBody) {
                        try {

                            JSONObject changeProfileResFromServer = new JSONObject(new String(responseBody));

                            boolean result = false;
                            String message = "";
                            Bundle b = new Bundle();

                            if (changeProfileResFromServer.has("result")) {
                                result = changeProfileResFromServer.getBoolean("result");
                            }

                            if (changeProfileResFromServer.has("message")) {
                                message = changeProfileResFromServer.getString("message");
                            }

                            // Stores only the names that differ, matching what was sent.
                            if(result) {
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                String fname = sharedPreferences.getString("firstName", "");
                                if(!fname.equals(firstName))
                                    editor.putString("firstName", firstName);

                                String lname = sharedPreferences.getString("lastName", "");
                                if(!lname.equals(lastName))
                                    editor.putString("lastName", lastName);
                                editor.apply();

                                handler.send(0, b);
                            } else {
                                b.putString("error_message", message);
                                Logger.d("RestWrapper: Failed to change Profile: " + message);
                                handler.send(1, b);
                            }

                        } catch (JSONException jex) {
                            // A reply that is not JSON is logged, and the handler does not hear
                            // back on this path.
                            Logger.e("RestWrapper: Cannot parse response from server " + jex.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(int code, Map<String, List<String>> headers, byte[] responseBody, Throwable e) {
                        checkForSslError(e, context);
                        Logger.d("RestWrapper: Failed to change Profile");
                        logFailureResponse(responseBody);

                        int respCode = code;

                        // 0 is the code the success paths send, so a failure with status 0 is
                        // reported as 1.
                        if(respCode == 0)
                            respCode = 1;

                        Bundle b = new Bundle();
                        b.putString("error_message", "Host Unreachable. Please try again later");
                        handler.send(respCode, b);
                    }
                });
            } catch (Exception e) {
                Logger.e("RestWrapper: Change Profile request failed " + e);
            }
        }
    }

    /**
     * Fetches firstName, lastName and userId into the SDK preferences when a vocId exists and the
     * profile endpoint is due. Keys missing from the reply keep their stored values. register
     * calls this after a successful registration.
     */
    private void getProfile() {
        String vocId = AnaUtils.getVocId(context);

        if(!TextUtils.isEmpty(vocId) && isDue("Anaina/v0/profile")) {
            try {
                JSONObject profileObj = new JSONObject();
                profileObj.put("vocId", vocId);
                profileObj.put("version", AnaUtils.getBuildVersion());
                profileObj.put("hostAppVersion", AnaUtils.getHostAppVersion(context));
                profileObj.put("deviceId", android.provider.Settings.Secure.getString(context.getContentResolver(),
                        android.provider.Settings.Secure.ANDROID_ID));
                profileObj.put("platform", "Android");
                profileObj.put("accessToken", getAccessToken(context));
                profileObj.put("serverState", AnaUtils.getServerState(context));

                RequestEntity reqEntity = new RequestEntity("application/json");
                byte[] requestBody = profileObj.toString().getBytes();
                reqEntity.setRequestBody(requestBody);

                requestSender.post(context, getProfileUrl(), reqEntity, new AkaAsyncResponseHandler() {

                    @Override
                    public void onSuccess(int code, Map<String, List<String>> headers, byte[] responseBody) {
                        // Refreshes the due timestamp before parsing, so a reply with a bad body
                        // still counts as a completed call.
                        updateTimestamp("Anaina/v0/profile", code);

                        try {

                            JSONObject profileResFromServer = new JSONObject(new String(responseBody));
                            SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(context).edit();

                            if (profileResFromServer.has("firstName"))
                                editor.putString("firstName", profileResFromServer.getString("firstName"));

                            if (profileResFromServer.has("lastName"))
                                editor.putString("lastName", profileResFromServer.getString("lastName"));

                            if (profileResFromServer.has("userId"))
                                editor.putString("userId", profileResFromServer.getString("userId"));

                            editor.apply();
                            Logger.d("RestWrapper: Sucessfully retrieved the profile");

                        } catch (JSONException jex) {
                            Logger.e("RestWrapper: Cannot parse response from server " + jex.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(int code, Map<String, List<String>> headers, byte[] responseBody, Throwable e) {
                        checkForSslError(e, context);
                        Logger.d("RestWrapper: Cannot fetch profile details from server");
                        logFailureResponse(responseBody);
                    }
                });

            } catch (Exception e) {
                Logger.e("RestWrapper: Get Profile request failed " + e);
            }
        }
    }

    /**
     * Sends change Password message to server.
     */
    public void changePassword(final VocService.VocAysncResponseHandler handler, final String oldPassword, final String newPassword) {
        // Sends the old and new password with the stored userId. On result true a pending
        // passwordMustChange flag is cleared and the handler gets 0. Result false gives 1 with the
        // server message, and an HTTP failure gives its status, with 0 turned into 1.
        final SharedPreferences sharedPreferences = AnaUtils.getSDKSharedPreferences(context);
        String vocId = AnaUtils.getVocId(context);

        if(!vocId.isEmpty()) {
            try {
                JSONObject changePwdObj = new JSONObject();
                changePwdObj.put("vocId", vocId);
                changePwdObj.put("version", AnaUtils.getBuildVersion());
                changePwdObj.put("hostAppVersion", AnaUtils.getHostAppVersion(context));
                changePwdObj.put("deviceId", android.provider.Settings.Secure.getString(context.getContentResolver(),
                        android.provider.Settings.Secure.ANDROID_ID));
                changePwdObj.put("platform", "Android");
                changePwdObj.put("oldPassword", oldPassword);
                changePwdObj.put("newPassword", newPassword);
                changePwdObj.put("accessToken", getAccessToken(context));
                changePwdObj.put("userId", sharedPreferences.getString("userId", ""));
                changePwdObj.put("serverState", AnaUtils.getServerState(context));

                RequestEntity reqEntity = new RequestEntity("application/json");
                reqEntity.setRequestBody(changePwdObj.toString().getBytes());

                requestSender.post(context, getChangePasswordUrl(), reqEntity,new AkaAsyncResponseHandler() {

                    @Override
                    public void onSuccess(int code, Map<String, List<String>> headers, byte[] responseBody) {
                        try {

                            JSONObject changePwdResFromServer = new JSONObject(new String(responseBody));

                            boolean result = false;
                            String message = "";

                            Bundle b = new Bundle();
                            if (changePwdResFromServer.has("result")) {
                                result = changePwdResFromServer.getBoolean("result");
                            }

                            if (changePwdResFromServer.has("message")) {
                                message = changePwdResFromServer.getString("message");
                            }

                            if(result) {
                                Logger.d("RestWrapper: Successfully changed the password ");

                                Boolean isPwdExpirationInit = sharedPreferences.getBoolean("passwordMustChange", false);

                                if(isPwdExpirationInit) {
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putBoolean("passwordMustChange", false);
                                    editor.apply();
                                }

                                handler.send(0, b);
                            } else {
                                b.putString("error_message", message);
                                Logger.d("RestWrapper: Failed to change Password: " + message);
                                handler.send(1, b);
                            }

                        } catch(JSONException jex) {
                            Logger.e("RestWrapper: Cannot parse response from server");
                        }
                    }

                    @Override
                    public void onFailure(int code, Map<String, List<String>> headers, byte[] responseBody, Throwable e) {
                        checkForSslError(e, context);
                        Logger.d("RestWrapper: Failed to change Password");
                        logFailureResponse(responseBody);

                        int respCode = code;

                        if(respCode == 0)
                            respCode = 1;

                        Bundle b = new Bundle();
                        b.putString("error_message", "Host Unreachable. Please try again later.");
                        handler.send(respCode, b);
                    }
                });

            } catch (Exception e) {
                Logger.e("RestWrapper: Password change request failed: " + e);
            }
        }
    }


    /**
     * Blocking request that sends contentList to the Provider-Manifest endpoint. Each returned
     * entry is saved as a feed through parseManifestEntries, and with allowDownload the resolved
     * feeds go to downloadContent. On a parse error or a non-200 reply, downloadContent still runs
     * with whatever the maps hold, errorMessage naming the reason, and the handler receives -1.
     * Failures while building or executing the request are only logged.
     */
    public void fetchProviderManifest(JSONArray contentList, ArrayList<AnaDownloadPrefs> downloadPrefsList,
                                      ArrayList<String> feedItemsToDownload, boolean allowDownload,
                                      boolean updateTimestamp, VocService.VocAysncResponseHandler handler) {

        String vocId = AnaUtils.getVocId(context);

        try {
            AkaSyncHttpClient client = new AkaSyncHttpClient(context);
            HttpPost post = new HttpPost(getProviderManifestUrl());

            JSONObject providerManifestObj = new JSONObject();
            providerManifestObj.put("vocId", vocId);
            providerManifestObj.put("version", AnaUtils.getBuildVersion());
            providerManifestObj.put("hostAppVersion", AnaUtils.getHostAppVersion(context));
            providerManifestObj.put("deviceId", android.provider.Settings.Secure.getString(context.getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID));
            providerManifestObj.put("platform", "Android");
            providerManifestObj.put("accessToken", getAccessToken(context));
            providerManifestObj.put("serverState", AnaUtils.getServerState(context));
            providerManifestObj.put("contentList", contentList);

            // UTF8 names the charset of the JSON body.
            StringEntity entity = new StringEntity(providerManifestObj.toString(), "UTF8");
            post.setEntity(entity);
            post.setHeader("Content-type", "application/json");

            // Adds the connectivity header from the accelerator when it has a value. The other
            // blocking requests in this class do the same.
            String connectivityHeaderValue = VocAccelerator.getInstance().getHeaderString(false);
            if (!TextUtils.isEmpty(connectivityHeaderValue)) {
                post.setHeader("Akamai-Mobile-Connectivity", connectivityHeaderValue);
            }

            HttpResponse res = client.execute(post);

            ArrayList<String> itemsNotDownloaded = new ArrayList<>();
            HashMap<ContentIdProviderPair, String> feedItemsMap = new HashMap<>();
            HashMap<String, ArrayList<String>> contentIdProviderListMap = new HashMap<>();
            int status = res.getStatusLine().getStatusCode();

            if (status == 200) {
                try {
                    // With updateTimestamp false a caller can fetch without moving
                    // provider_manifest_ts.
                    if (updateTimestamp) {
                        SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(context).edit();
                        editor.putLong("provider_manifest_ts", System.currentTimeMillis());
                        editor.apply();
                    }

                    InputStream inputStream = res.getEntity().getContent();
                    // readJsonContent yields an empty object for a malformed body, so the result
                    // is an empty entry list rather than an exception.
                    AkaJsonObject manifestObject = new AkaJsonObject(readJsonContent(inputStream));
                    JSONArray contentListArr = manifestObject.getJsonArray("contentList", null);

                    ArrayList<JSONObject> manifestEntries = new ArrayList<>();
                    if (contentListArr != null) {
                        for (int i = 0 ; i < contentListArr.length(); i++) {
                            // Each element is read as a string and parsed again, which accepts
                            // both nested objects and objects sent as JSON text.
                            JSONObject obj = new JSONObject(contentListArr.getString(i));
                            manifestEntries.add(obj);
                        }
                    }

                    // Fills contentIdProviderListMap, which downloadContent reads to resolve items
                    // that came without a provider.
                    feedItemsMap = parseManifestEntries(context, manifestEntries, handler, contentIdProviderListMap);
                    if (allowDownload)
                        downloadContent(downloadPrefsList, feedItemsToDownload, feedItemsMap, contentIdProviderListMap,
                                itemsNotDownloaded, "not available");
                } catch (Exception e) {
                    Logger.e("RestWrapper: Cannot parse response from server " + e.getMessage());
                    if(allowDownload) {
                        downloadContent(downloadPrefsList, feedItemsToDownload, feedItemsMap, contentIdProviderListMap,
                                itemsNotDownloaded, " parsing error ");
                    }
                    if(handler != null) {
                        Bundle b = new Bundle();
                        b.putString("error_message", "Failed to parse meta data obtained from server.");
                        handler.send(-1, b);
                    }
                }
            } else {
                Logger.d("RestWrapper: Failed to get Provider Manifest ");
                if(allowDownload) {
                    downloadContent(downloadPrefsList, feedItemsToDownload, feedItemsMap, contentIdProviderListMap,
                            itemsNotDownloaded, "Failed to get Provider Manifest");
                }
                if(handler != null) {
                    Bundle b = new Bundle();
                    b.putString("error_message", "Failed to get meta data from server.");
                    handler.send(-1, b);
                }
            }

        } catch (Exception e) {
            Logger.e("RestWrapper: Provider Manifest request failed " + e);
        }
    }

    /**
     * Reads the stream line by line and parses the joined text as one JSON object. Line breaks are
     * dropped. Any read or parse error is logged and an empty JSONObject returned, so callers see
     * missing keys instead of an exception. The reader is closed in every case, which also closes
     * the stream.
     */
    private JSONObject readJsonContent(InputStream is) throws IOException {

        BufferedReader reader	= null;
        JSONObject object		= new JSONObject();

        try {
            StringBuilder responseStrBuilder    = new StringBuilder();
            reader								= new BufferedReader(new InputStreamReader(is));

            String inputStr;
            while ((inputStr = reader.readLine()) != null)
                responseStrBuilder.append(inputStr);

            object = new JSONObject(responseStrBuilder.toString());

        } catch (Exception e) {
            Logger.e("RestWrapper: Exception in readJSONContent: " + e);
        } finally {
            try {
                if (reader != null)
                    reader.close();
            } catch (Exception e) {}
        }

        return object;
    }

    /**
     * Turns the manifest result into feed ids and starts them through VocService.downloadFeeds,
     * which is called even with an empty list. Without download preferences, every manifest feed
     * that is not paused is queued. Otherwise each preference is resolved to a feed, and its
     * storage, duration and quality settings are applied. Items that cannot be resolved are
     * collected and broadcast with errorMessage.
     */
    private void downloadContent(ArrayList<AnaDownloadPrefs> downloadPrefsList, ArrayList<String> feedItemsToDownload,
                                 HashMap<ContentIdProviderPair, String> feedItemsMap,
                                 HashMap<String, ArrayList<String>> contentIdProviderListMap,
                                 ArrayList<String> itemsNotDownloaded, String errorMessage) {
        if(downloadPrefsList.isEmpty()) {
            Collection<String> feedIds = feedItemsMap.values();

            if(feedIds != null && !feedIds.isEmpty()) {
                for (String feedId : feedIds) {
                    AnaFeedItem feedItem = AnaFeedController.getAnaFeedItem(context, feedId);
                    if (feedItem != null && !feedItem.isDownloadPaused())
                        feedItemsToDownload.add(feedId);
                }
            }
        } else {
            for (AnaDownloadPrefs prefs : downloadPrefsList) {
                String contentId = prefs.getContentId();
                String provider = prefs.getProvider();

                // Without a provider, the contentId must map to exactly one provider in this
                // manifest. None or several leave the item undownloaded.
                if(TextUtils.isEmpty(provider)) {
                    ArrayList<String> providerList = contentIdProviderListMap.get(contentId);
                    if(providerList == null) {
                        itemsNotDownloaded.add(contentId);
                        continue;
                    }

                    if(providerList.size() > 1) {
                        itemsNotDownloaded.add(contentId);
                        Logger.d("RestWrapper: API caller must set provider as there are multiple providers with same contentId");
                        continue;
                    }

                    provider = providerList.get(0);
                }

                ContentIdProviderPair contentIdProviderPair = new ContentIdProviderPair(provider, contentId);
                String feedId = feedItemsMap.get(contentIdProviderPair);

                // Found in this manifest: the feed is queued and the caller's storage choice
                // applied.
                if(!TextUtils.isEmpty(feedId)) {
                    feedItemsToDownload.add(feedId);

                    AnaServiceUtil.updateStoragePreference(context, prefs.getStoragePreference(), feedId);

                    int quality = prefs.getQualityAsInteger();
                    AnaFeedItem feedItem = AnaFeedController.getAnaFeedItem(context, feedId);

                    if (feedItem != null) {
                        // Zero or negative limits become 0. The stored limit is replaced when the
                        // new one is 0 or larger than the current one: 120 over 60 updates, 30
                        // over 60 keeps 60, and -5 writes 0.
                        int newMaxDuration = prefs.getMaxDurationToCache() <= 0 ? 0 : prefs.getMaxDurationToCache();
                        int maxDuration = newMaxDuration;

                        if ((maxDuration == 0 || maxDuration > feedItem.getMaxDurationToCache())) {
                            ContentValues values = new ContentValues();
                            values.put("maxdurationtocache", newMaxDuration);

                            context.getContentResolver().update(
                                    AnaProviderContract.CONTENT_URI_FEEDS,
                                    values,
                                    "_id=?",
                                    new String[]{feedItem.getId()});
                        }

                        // Applies the requested quality to the stored feed.
                        AnaServiceUtil.switchFeedStream(context, feedItem, quality);
                    } else {
                        itemsNotDownloaded.add(contentId);
                    }
                } else {
                    // Looks up the feed id stored for this contentId/provider pair.
                    feedId = AnaFeedController.getFeedIdFromContentIdProviderPair(context, contentId, provider);
                    AnaFeedItem feedItem = AnaFeedController.getAnaFeedItem(context, feedId);

                    // Not in this manifest, so the feed stored for the pair is used. With no
                    // stored feed the item is reported. A stored feed with no pending sync only
                    // gets its storage preference and is not queued. One still pending is marked
                    // for download but reported failed with code 9.
                    if (TextUtils.isEmpty(feedId)) {
                        itemsNotDownloaded.add(contentId);
                    } else if(!feedItem.isSyncPending() && !feedItem.isSyncPendingForDFL()) {
                        AnaServiceUtil.updateStoragePreference(context, prefs.getStoragePreference(), feedId);
                    } else {
                        itemsNotDownloaded.add(contentId);
                        AnaFeedController.markForDownload(context, new String[]{feedId});

                        DownloadStatusUpdater.onFeedDownloadFailed(context, feedId, 9,
                                "Sync pending item not found in PCD server");
                    }
                }
            }
        }

        // The broadcast goes out only when at least one item could not be placed.
        if(!itemsNotDownloaded.isEmpty())
            DownloadStatusUpdater.broadcastErrorWithContent(context, itemsNotDownloaded, errorMessage);

        // Holds the feeds queued by either branch, plus any ids the caller added beforehand.
        String[] feedIdArray = feedItemsToDownload.toArray(new String[feedItemsToDownload.size()]);
        VocService vocService = VocService.createVocService(context);
        vocService.downloadFeeds(feedIdArray);
    }

    // Parses and saves the meta data entries of the ProviderManifest response; duplicate pairs are dropped.
    private static synchronized HashMap<ContentIdProviderPair, String> parseManifestEntries(Context context,
                                                                                            List<JSONObject> manifestEntries,
                                                                                            VocService.VocAysncResponseHandler handler,
                                                                                            HashMap<String, ArrayList<String>> contentIdProviderListMap) {
        // Static and synchronized, so manifest saves from different instances run one at a time.
        // For each entry it builds feed data, records the provider under its contentId and saves
        // the feed unless its contentId/provider pair was already seen. The handler gets 0 after
        // processing a non-empty list, or -1 when the list is null or empty.
        AbstractFeedContentParser.FeedData feedData;
        HashMap<ContentIdProviderPair, String> feedItemsMap = new HashMap<>();

        if(manifestEntries != null && !manifestEntries.isEmpty()) {

            // One parser builds and saves every entry of this call.
            VocFeedContentParser vocFeedParser = new VocFeedContentParser(context);

            for (int i = 0 ; i < manifestEntries.size(); i++) {
                try {
                    AkaJsonObject manifestEntry = new AkaJsonObject(manifestEntries.get(i));
                    feedData = vocFeedParser.buildFeedData(manifestEntry);

                    if(feedData != null) {
                        String contentId = feedData.contentIdProviderPair.getContentId();
                        String provider = feedData.contentIdProviderPair.getProvider();

                        ArrayList<String> providerList = null;
                        if (contentIdProviderListMap.containsKey(contentId)) {
                            providerList = contentIdProviderListMap.get(contentId);
                        } else {
                            providerList = new ArrayList<>();
                        }

                        providerList.add(provider);
                        contentIdProviderListMap.put(contentId, providerList);

                        // A repeated pair is removed from manifestEntries itself, and i steps back
                        // so the entry shifted into slot i is not skipped. The caller's list is
                        // therefore changed.
                        if (feedItemsMap.containsKey(feedData.contentIdProviderPair)) {
                            manifestEntries.remove(i);
                            i--;
                            continue;
                        }

                        // The _id of the built values is the feed id mapped for this pair.
                        String feedId = feedData.values.getAsString("_id");
                        feedItemsMap.put(feedData.contentIdProviderPair, feedId);

                        vocFeedParser.saveFeed(feedData);
                    }

                } catch (JSONException jex) {
                    // A malformed entry is logged and skipped; later entries still run.
                    Logger.e("RestWrapper: Cannot parse response from server " + jex.getMessage());
                }
            }

            // The handler is told 0 even when some entries failed to parse.
            if(handler != null) {
                Bundle b = new Bundle();
                handler.send(0, b);
            }
        } else if(handler != null) {
            Bundle b = new Bundle();
            b.putString("error_message", "No meta data obtained from server.");
            handler.send(-1, b);
        }

        return feedItemsMap;
    }


	
	
	private  String getRegisterUrl() {
		return getBaseUrl() + "Anaina/v0/Register";
	}

	/**
	 * Runs a Lookup request to refresh the server address and state, then asks for a password
	 * reset for userId. resetPassword is called after a parsed lookup, after a failed lookup and
	 * when the lookup request cannot be built. A success body that does not parse ends the flow
	 * with a log line only.
	 */
	public void registerDevice(final VocService.VocAysncResponseHandler handler,
			Bundle values) {
		final String userId = values.getString("userId");
		try {
			JSONObject json = new JSONObject();
			json.put("deviceId", Settings.Secure.getString(
					context.getContentResolver(), Settings.Secure.ANDROID_ID));
			json.put("platform", "Android");
			json.put("deviceType", Build.MODEL);
			json.put("userId", userId);
			json.put("mobileCountryCode", values.get("mobileCountryCode"));
			json.put("mobileNetworkCode", values.get("mobileNetworkCode"));
			json.put("version", AnaUtils.getBuildVersion());
			json.put("hostAppVersion", AnaUtils.getHostAppVersion(context));
			
			RequestEntity entity = new RequestEntity("application/json");
			entity.setRequestBody(json.toString().getBytes());
			// Kept in a local for the failure log.
			final String url = getLookupUrl();

			requestSender.post(context, 
					url, 
					entity, 
					new AkaAsyncResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Map<String, List<String>> headers,
								byte[] responseBody) {
							try {
								JSONObject jsonResponse = new JSONObject(new String(
										responseBody));
								// Saves the looked-up address and server state before the reset
								// request is built.
								applyLookupResult(jsonResponse);

								// Continue with the password reset
								resetPassword(handler, userId);
							} catch (Exception e) {
								Logger.e("RestWrapper: Cannot parse response from server");
							}
						}

						@Override
						public void onFailure(int statusCode, Map<String, List<String>> headers,
								byte[] responseBody, Throwable error) {
							checkForSslError(error, context);
							String errorMsg = "RestWrapper: Lookup failed with server "
									+ url + " status " + statusCode;
							Logger.e(errorMsg);
							if (error != null) {
								Logger.e("RestWrapper: msg " + error.toString());
							}
							logFailureResponse(responseBody);

							// Continue with the password reset
							resetPassword(handler, userId);
						}
					});
		} catch (Exception e) {
			// Continue with the password reset
			resetPassword(handler, userId);
		}
	}

	/**
	 * Posts the forgot-password request, sending the vocId parameter as userId. Success reports 0.
	 * Failure reports the status code, with 0 turned into 1, and a host-unreachable message.
	 */
	private void resetPassword(final VocService.VocAysncResponseHandler handler,
			String vocId) {
		try {
			JSONObject json = new JSONObject();
			json.put("version", AnaUtils.getBuildVersion());
			json.put("hostAppVersion", AnaUtils.getHostAppVersion(context));
			json.put("deviceId", Settings.Secure.getString(
					context.getContentResolver(), Settings.Secure.ANDROID_ID));
			json.put("platform", "Android");
			json.put("userId", vocId);
			json.put("deviceType", Build.MODEL);
			RequestEntity entity = new RequestEntity("application/json");
			entity.setRequestBody(json.toString().getBytes());

			requestSender.post(context, 
					getForgotPasswordUrl(), 
					entity, 
					new AkaAsyncResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Map<String, List<String>> headers,
								byte[] responseBody) {
							Logger.d("RestWrapper: Password reset successful");
							Bundle responseBundle = new Bundle();
							handler.send(0, responseBundle);
						}

						@Override
						public void onFailure(int statusCode, Map<String, List<String>> headers,
								byte[] responseBody, Throwable error) {
							checkForSslError(error, context);
							Logger.d("RestWrapper: Failed to reset Password");
							logFailureResponse(responseBody);
							int errorCallback = statusCode;
							if (statusCode == 0) {
								errorCallback = 1;
							}
							Bundle responseBundle = new Bundle();
							responseBundle.putString("error_message",
									"Host Unreachable. Please try again later");
							handler.send(errorCallback, responseBundle);
						}
					});
		} catch (Exception e) {
			Logger.e("RestWrapper: Password reset request failed: " + e);
		}
	}

	/**
	 * Returns the Lookup URL built from the lookup_server_address preference. When that preference
	 * is empty, or the stored product flavor differs from production, it stores production and the
	 * address from AnaUtils.getLookupServerUrl, then calls itself to build the URL from the values
	 * just saved.
	 */
	private String getLookupUrl() {
		StringBuilder url = new StringBuilder();
		SharedPreferences pref = AnaUtils.getSDKSharedPreferences(context);
		String preferenceAddr = pref.getString("lookup_server_address", "");

		String productFlavor = "production";

		
		String previousProductFlavor = AnaUtils.getProductFlavor(context);
	 
		productFlavor = productFlavor.toLowerCase();
		
		
		boolean productFlavorChanged = false;
		if (!TextUtils.isEmpty(previousProductFlavor) && !previousProductFlavor.equals(productFlavor)) {
			productFlavorChanged = true;
		}
		if (!preferenceAddr.isEmpty() && !productFlavorChanged) {
			url.append("https://");
			url.append(preferenceAddr);
			url.append("/Anaina/v0/Lookup");
			return url.toString();
		}
		SharedPreferences.Editor editor = pref.edit();
		Logger.d("RestWrapper: sdk product flavor: " + productFlavor);
		// product_flavor is recorded so that a later flavor change is noticed and the address
		// reloaded.
		editor.putString("product_flavor", productFlavor);
		editor.putString("lookup_server_address",
				AnaUtils.getLookupServerUrl());
		editor.apply();
		return getLookupUrl();
	}

	/**
	 * Posts to HelloVoC and broadcasts CONNECTIVITY_SUCCESS or CONNECTIVITY_FAILURE. Every failure
	 * also starts a token refresh.
	 */
	public void testConnectivity() {
		try {
			JSONObject json = new JSONObject();
			json.put("version", AnaUtils.getBuildVersion());
			json.put("hostAppVersion", AnaUtils.getHostAppVersion(context));
			json.put("deviceId", Settings.Secure.getString(context.getContentResolver(), 
					Settings.Secure.ANDROID_ID));
			json.put("platform", "Android");
			json.put("accessToken", getAccessToken(context));
			json.put("serverState", AnaUtils.getServerState(context));
			RequestEntity entity = new RequestEntity("application/json");
			entity.setRequestBody(json.toString().getBytes());

			requestSender.post(context, 
					getHelloVocUrl(), 
					entity, 
					new AkaAsyncResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Map<String, List<String>> headers,
								byte[] responseBody) {
							Intent connectivityIntent = new Intent();
							connectivityIntent.addCategory(Intent.CATEGORY_DEFAULT);
							connectivityIntent.setAction("com.akamai.anaina.CONNECTIVITY_SUCCESS");

							Logger.d("RestWrapper: Connectivity test to server successful");
							context.sendBroadcast(connectivityIntent);
						}

						@Override
						public void onFailure(int statusCode, Map<String, List<String>> headers,
								byte[] responseBody, Throwable error) {
							checkForSslError(error, context);
							Intent connectivityIntent = new Intent();
							connectivityIntent.addCategory(Intent.CATEGORY_DEFAULT);
							connectivityIntent.setAction("com.akamai.anaina.CONNECTIVITY_FAILURE");
							context.sendBroadcast(connectivityIntent);

							String response = "";
							try {
								// A null body makes new String throw. The exception is swallowed,
								// and the logged response stays empty.
								response = new String(responseBody);
							} catch (Exception e) {// Do nothing
							}
							Logger.d("RestWrapper: Connectivity test to server failed: "
									+ statusCode + ", resp: " + response);

							refreshAccessToken();
						}
					});
		} catch (Exception e) {
			Logger.e("RestWrapper: Cannot perform connectivity test");
		}
	}

	/**
	 * Probes HelloVoC on the lookup or base server with a blocking client and stores in
	 * sslCertificate whether trusted certificates worked or the self-signed mode applies.
	 */
	protected void validateSslCertificates(final boolean isLookupUrl) {
		// Check SSL Handshake.
		String sslCertificate = "trustedCertificate";
		SharedPreferences pref = AnaUtils.getSDKSharedPreferences(context);
		if ("production".toLowerCase().contains("production")) {
			return;
		}

		try {
			HttpClient hc = AkaHttpHelper.createDefaultHttpClient();
			String baseUrl = isLookupUrl ? getLookupUrl() : getBaseUrl();

			HttpPost httpPost = new HttpPost(baseUrl + "Anaina/v0/HelloVoC");
            JSONObject json = new JSONObject();
            json.put("version",AnaUtils.getBuildVersion());
            json.put("hostAppVersion", AnaUtils.getHostAppVersion(context));
            json.put("deviceId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            json.put("platform", "Android");
            json.put("accessToken", getAccessToken(context));

            StringEntity entity =  new StringEntity(json.toString());
            httpPost.setEntity(entity);
            httpPost.setHeader("Content-type", "application/json");

            String vapeToken = VocAccelerator.getInstance().getHeaderString(false);
            if (!TextUtils.isEmpty(vapeToken)) {
                httpPost.setHeader("Akamai-Mobile-Connectivity", vapeToken);
            }
            
			hc.execute(httpPost);

			Logger.d("RestWrapper: Using Trusted Certs.");
		} catch (SSLPeerUnverifiedException p) {
			// Each of the three SSL exception types switches the stored mode to
			// selfSignedCertificate. Any other exception keeps trustedCertificate, which is still
			// written below.
			Logger.d("RestWrapper: Certificate change from "
					+ sslCertificate + " to " + "selfSignedCertificate");
			sslCertificate = "selfSignedCertificate";
		} catch (SSLHandshakeException se) {
			Logger.d("RestWrapper: Certificate change from "
					+ sslCertificate + " to " + "selfSignedCertificate");
			sslCertificate = "selfSignedCertificate";
		} catch (SSLException e) {
			Logger.d("RestWrapper: Certificate change from "
					+ sslCertificate + " to " + "selfSignedCertificate");
			sslCertificate = "selfSignedCertificate";
		} catch (Exception e1) {
			Logger.e("RestWrapper: Exception on validate SSL certificates");
			e1.printStackTrace();
		}
		pref.edit()
		.putString("sslCertificate", sslCertificate).apply();

	}

	/**
	 * Sets the sslError flag in the SDK preferences when a request failed with an SSL exception.
	 * Null and non-SSL errors change nothing, and nothing in this class clears the flag. Static
	 * and synchronized, so calls from the callbacks of different requests run one at a time.
	 */
	private synchronized static void checkForSslError(Throwable error, 
			Context context) {
		if (error != null && (error instanceof SSLPeerUnverifiedException 
				|| error instanceof SSLHandshakeException
				|| error instanceof SSLException)) {
			Logger.e("RestWrapper: SSLhandshakeError on checkForSSLError() "
					+ error);
			error.printStackTrace();

			SharedPreferences pref = AnaUtils.getSDKSharedPreferences(context);
			pref.edit().putBoolean("sslError", true).apply();
		}
	}

	/**
	 * Stores tokens only when the reply has accessToken. The access token and the optional refresh
	 * token go to encrypted preferences, and tokenExpiryDate goes to token_expiry. A reply with
	 * accessToken but no tokenExpiryDate throws after the tokens are saved; the error is logged
	 * and the old expiry kept. updateConfig calls this for every configuration reply.
	 */
	private void storeTokens(JSONObject response) {
		SharedPreferences.Editor editor = AnaUtils
				.getSDKSharedPreferences(context).edit();
		EncryptedPrefs authPrefs = new EncryptedPrefs(context);
		try {
			if (response.has("accessToken")) {
				authPrefs.putEncrypted("access_token",
						response.getString("accessToken"));

				if (response.has("refreshToken")) {
					authPrefs.putEncrypted("refresh_token",
							response.getString("refreshToken"));
				}
				// getLong throws on a missing or non-numeric expiry, so the expiry line and its
				// log line are skipped in that case.
				editor.putLong("token_expiry", response.getLong("tokenExpiryDate"));
				Logger.d("RestWrapper: Token exp "
						+ response.getLong("tokenExpiryDate"));
			}
		} catch (Exception e) {
			Logger.e("RestWrapper: Error parsing refresh token response "
					, e);
		}
		editor.apply();
	}

	private String getUnRegisterUrl() {
		return getBaseUrl() + "Anaina/v0/UnRegister";
	}

	private String getStatusUrl() {
		return getBaseUrl() + "Anaina/v0/Status";
	}

	private String getSocialAuthUrl() {
		return getBaseUrl() + "Anaina/v0/SocialAuthentication";
	}

	private String getHelloVocUrl() {
		return getBaseUrl() + "Anaina/v0/HelloVoC";
	}

	private String getAuthRefreshUrl() {
		return getBaseUrl() + "Anaina/v0/AuthRefresh";
	}

	private String getChangePasswordUrl() {
		return getBaseUrl() + "Anaina/v0/changePassword";
	}

	private String getForgotPasswordUrl() {
		return getBaseUrl() + "Anaina/v0/forgotPassword";
	}

	private String getProfileUrl() {
		return getBaseUrl() + "Anaina/v0/profile";
	}

	private String getAnalyticsUploadUrl() {
		return getBaseUrl() + "Anaina/v0/analyticsUpload";
	}

	private String getProfileUpdateUrl() {
		return getBaseUrl() + "Anaina/v0/profileUpdate";
	}

	private String getProviderManifestUrl() {
		return getBaseUrl() + "Anaina/v0/Provider-Manifest";
	}
	
	public String getPredictionHintsUrl() {
		return getBaseUrl() + "Anaina/v0/predictionHints";
	}

	/**
	 * Builds the AuthRefresh body shared by the asynchronous and blocking refresh paths. A JSON
	 * error leaves whatever keys were added before it.
	 */
	private JSONObject buildRefreshBody() {
		JSONObject json = new JSONObject();
		try {
			json.put("vocId", AnaUtils.getVocId(context));
			json.put("deviceId", Settings.Secure.getString(
					context.getContentResolver(), Settings.Secure.ANDROID_ID));
			json.put("platform", "Android");
			json.put("refreshToken", getRefreshToken(context));
			json.put("serverState", AnaUtils.getServerState(context));
		} catch (Exception e) {
			// do nothing
		}
		return json;
	}

	/**
	 * Asynchronous token refresh. Success stores the new tokens and, when cache syncs are pending,
	 * queues a cache fill so they are retried. A 401 reply is treated as a lost registration: all
	 * local state is cleared and an unregister intent broadcast. Other failures only log.
	 */
	private void refreshAccessToken() {
		try {
			JSONObject json = buildRefreshBody();
			RequestEntity entity = new RequestEntity("application/json");
			entity.setRequestBody(json.toString().getBytes());

			requestSender.post(context, 
					getAuthRefreshUrl(), 
					entity, 
					new AkaAsyncResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Map<String, List<String>> headers,
								byte[] responseBody) {
							try {
								JSONObject jsonResponse = new JSONObject(new String(
										responseBody));
								storeTokens(jsonResponse);
								Logger.d("RestWrapper: Refresh access success");
								
								// handle pending syncs
								if (AnaCacheService.isPendingSync(context)) {			
									// Trigger cache fill to issue outstanding syncs
									Intent service = new Intent(context,
											AnaCacheService.class);
									// Starts the fill that reissues the syncs left waiting for a
									// valid token.
									service.setAction("com.akamai.anaina.NOTIFICATION_FILL_CACHE");
									AnaCacheService.enqueueWork(context, service);
								}
								
							} catch (Exception e) {
								Logger.e("RestWrapper: Error parsing refresh token response "
										, e);
							}
						}

						@Override
						public void onFailure(int statusCode, Map<String, List<String>> headers,
								byte[] responseBody, Throwable error) {
							checkForSslError(error, context);
							Logger.d("RestWrapper: refresh Token failed.");
							logFailureResponse(responseBody);

							// Only 401 resets; other failure codes keep the stored tokens.
							if (statusCode == 401) {
								clearLocalState(true);
								context.sendBroadcast(AnaStatusHelper
										.createUnregisterIntent(context));
							}
						}
					});
		} catch (Exception e) {
			Logger.e("RestWrapper: Cannot perform refresh Token");
		}
	}
	
    /**
     * Refreshes the tokens synchronously when a refresh is due, then sends
     * the status update to the server if requested.
     */
	
	protected void refreshTokensSync(boolean isSync,
			boolean needFollowupStatus, boolean isPeriodicSync) {
		// Blocking variant. When AnaUtils.tokenRefresh reports a refresh as due, the refresh runs
		// first, and the status report follows only if it succeeded and isSync is set. With no
		// refresh due, isSync alone decides. needFollowupStatus and isPeriodicSync pass through as
		// sendStatus's isImmediate and runAutoDownload.
		if (AnaUtils.tokenRefresh(context)) {
			Logger.d("RestWrapper: Refreshing tokens");
			AkaSyncHttpClient hc = new AkaSyncHttpClient(context);
			final HttpPost httpPost = new HttpPost(getAuthRefreshUrl());

			try{
			
				final JSONObject json = buildRefreshBody();
				StringEntity input =  new StringEntity(json.toString(),"UTF8");
				
				httpPost.setEntity(input);
				httpPost.setHeader("Content-type", "application/json");
				
				String vapeToken = VocAccelerator.getInstance().getHeaderString(false);
	            if (!TextUtils.isEmpty(vapeToken)) {
	                httpPost.setHeader("Akamai-Mobile-Connectivity", vapeToken);
	            }
	            
	            HttpResponse response = hc.execute(httpPost);
	            
	            int responseCode = response.getStatusLine().getStatusCode();
	            if (responseCode == 200){
	            	storeTokens(
							readJsonContent(response.getEntity().getContent()));
	            	Logger.d("RestWrapper: Refresh access success");
	
					if (isSync) {
						sendStatus(needFollowupStatus, isPeriodicSync);
					}
	            } else {
					String message = "refresh Token failed. Resp: " + readResponseString(response)
							+ ", respCode: " + responseCode;
					Logger.e("RestWrapper: "+message);
	
					// As in the asynchronous path, 401 clears all local state and broadcasts
					// unregister. Other codes keep the tokens and skip the status report.
					if (responseCode == 401) {
						clearLocalState(true);
						context.sendBroadcast(
								AnaStatusHelper.createUnregisterIntent(
										context));
					}
				}
			} catch (Exception e) {
				Logger.e("RestWrapper: Cannot perform refresh Token, ex: "+e);
				// Passing the exception lets an SSL failure during execute set the sslError flag.
				checkForSslError(e, context);
			}
		} else {
			if (isSync) {
				sendStatus(needFollowupStatus, isPeriodicSync);
			}
		}
	}
	
	/**
	 * Method to store the voc Id in the SDK preferences
	 */
	private void saveVocId(String vocId) {
		// Null or empty ids are ignored, so an existing voc_id is not overwritten with a blank
		// value.
		SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(context).edit();
		if (vocId != null && !vocId.isEmpty()) {
			editor.putString("voc_id", vocId);
		}
		editor.apply();
	}
	
	/**
	 * Method to remove the spaces from the TOD Policy String
	 * and saving it to preference for future reference
	 */
	private String saveTodPolicy(String todPolicy) {
		// Removes every space: 01:00 - 05:00 becomes 01:00-05:00. Null or empty input is returned
		// unchanged and nothing is stored.
		SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(context).edit();
		if (todPolicy != null && !todPolicy.isEmpty()) {
			todPolicy = todPolicy.replace(" ", "");
			editor.putString("tod_policy", todPolicy);
		}
		editor.apply();
		return todPolicy;
	}

	/**
	 * Method to save the skip policy flag in the SharedPrefs
	 */
	private void saveSkipPolicy(boolean skipPolicy) {
		// Called only for registration replies; updateConfig ignores skipPolicyFirstTime
		// otherwise.
		SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(context).edit();
			editor.putBoolean("skip_policy", skipPolicy);
		editor.apply();
	}


	/**
	 * update the connection type preference with prefered network
	 */
	private void saveNetworkPreference(String pNetworkPref) {
		// Maps the server's network selection name to a code stored as a string under
		// network_preference. Names are matched case-sensitively.
		SharedPreferences preferences = AnaUtils.getSDKSharedPreferences(context);

		// A preference edited by the user takes priority over the one from the server.
		boolean isNetworkPreferenceSetFromUser = preferences.getBoolean("network_preference_user_edit", false);

		if (isNetworkPreferenceSetFromUser){
			return;
		}


		SharedPreferences.Editor editor = preferences.edit();

		if (pNetworkPref.equals("WIFI_AND_CELLULAR")){
			editor.putString("network_preference", String.valueOf(2));
		}else if (pNetworkPref.equals("WIFI_ONLY")){
			editor.putString("network_preference", String.valueOf(1));
		}else if (pNetworkPref.equals("CELLULAR_ONLY")){
			editor.putString("network_preference", String.valueOf(6));
		}else if (pNetworkPref.equals("WIFI_AND_3G")){
			editor.putString("network_preference", String.valueOf(5));
		}else if (pNetworkPref.equals("NO_DOWNLOAD")) {
			editor.putString("network_preference", String.valueOf(4));
		}else{//Default - WIFI only
			editor.putString("network_preference", String.valueOf(1));
		}

		editor.apply();
		Logger.dd("Network Prefs: "+pNetworkPref);
	}


	/**
	 * Every endpoint URL is https, the stored server address and a slash, so endpoint paths are
	 * appended without a leading slash, the form storeSdkParams gives its paths.
	 */
	private String getBaseUrl() {		
		StringBuilder url = new StringBuilder("https://");
		url.append(AnaUtils.getServerIpAddress(context));
		url.append("/");
		return url.toString();
	}

	/**
	 * The ip address from lookup should be written into the "server_ip_address" 
	 * key in sharedpreferences . Here we update the server ip address after lookup
	 * with the user preference
	 */
	private void  saveServerAddress(String ipAddress,String serverState) {
		// Skipped entirely when server_edit is user, so a server chosen by the user is not
		// replaced by a lookup. Otherwise a non-empty address is stored and server_edit set to
		// lookup, and a non-empty state string replaces server_state. Empty values keep what is
		// stored.
		SharedPreferences sharedPref =
				AnaUtils.getSDKSharedPreferences(context);
		 
		if (!sharedPref.getString("server_edit", "").equals("user")) {
			SharedPreferences.Editor editorLookup = sharedPref.edit();
			if(!TextUtils.isEmpty(ipAddress)){
				editorLookup.putString("server_ip_address",ipAddress);
				editorLookup.putString("server_edit","lookup");
			}
			
			if(!TextUtils.isEmpty(serverState)){
				editorLookup.putString("server_state", serverState);
			}
			editorLookup.apply();
		}
	}

	/**
	 * Snapshot for the status report: cache availability, connection type, charging state, battery
	 * as a fraction and the last location when known. Any connection that is not Wi-Fi is reported
	 * as cellular.
	 */
	private JSONObject buildDeviceStatus(){
		JSONObject deviceJson = null;
		try{
			deviceJson = new JSONObject();
			deviceJson.put("cacheAvailable", AnaUtils.cacheAvailable(context));
			if (AnaUtils.isWifiConnected(context)) {
				deviceJson.put("connection", "wifi");
			} else {
				deviceJson.put("connection", "cellular");
			}
			if (AnaUtils.isBatteryCharging(context)) {
				deviceJson.put("charger", true);
			} else {
				deviceJson.put("charger", false);
			}
			// The battery level is divided by 100F: 85 gives 0.85.
			deviceJson.put("batteryStatus", 
					AnaUtils.getBatteryLevel(context)/100F);
			JSONObject lLocation = getLocationJson();
			if (lLocation != null){
				deviceJson.put("location", lLocation);
			}
			
		}catch(JSONException jsonEx){
			Logger.e("RestWrapper: Exception forming Device status message");
		}
		return deviceJson;
	}
	/**
	 * Builds clientStatus. Without realStatus only isForceFill and the last foreground time are
	 * sent. Otherwise providers and categories are read and their ids sorted into subscribed and
	 * unsubscribed lists, which are sent only when the subscription-changed flag is set.
	 * Per-category keywords and feed counts in categoryStatus are sent on every full report.
	 */
	private JSONObject buildClientStatus(boolean realStatus, boolean isForceFill){
		JSONObject clientJson = null;
		try {
			clientJson = new JSONObject();
			clientJson.put("isForceFill", isForceFill);
			clientJson.put("appFgTs", AnaUtils.getSDKSharedPreferences(context)
					.getLong("last_fg_ts", 0L));
			// sendStatus passes its isTestMode here, so SDK context 2 returns at this point.
			if (!realStatus) {
				return clientJson;
			}
			
			JSONArray pProviderArray = new JSONArray();
			JSONArray pCategoryArray = new JSONArray();
			JSONArray pCategoryCountJsonArray = new JSONArray();
			JSONArray pUnSelectedProviderArray = new JSONArray();
			JSONArray pUnSelectedCategoryArray = new JSONArray();
			Cursor lCountCursor = null; 
			
			Cursor lProviderCursor = context.getContentResolver()
					.query(Uri.parse(AnaProviderContract.CONTENT_URI_SOURCES.toString())
							,
							null, null, null, null);
			if (lProviderCursor != null) {
				lProviderCursor.moveToFirst();
				while (!lProviderCursor.isAfterLast()) {
					AnaContentSource willBeSubscribeProvider = new AnaContentSource(
							lProviderCursor);
					boolean subscriptionStatus = willBeSubscribeProvider
							.isSubscriptionStatus();
					if (subscriptionStatus) {
						pProviderArray.put(willBeSubscribeProvider.getId());
					}else{
						pUnSelectedProviderArray.put(willBeSubscribeProvider.getId());
					}
					lProviderCursor.moveToNext();
				}
				lProviderCursor.close();
			}
			
			Cursor lCategoriesCursor = context.getContentResolver()
					.query(Uri	.parse(AnaProviderContract.CONTENT_URI_FEEDCATEGORY.toString())
								, 
							null, null, null, null);
			
			if (lCategoriesCursor != null) {
				lCategoriesCursor.moveToFirst();
				while (!lCategoriesCursor.isAfterLast()) {
					AnaFeedCategory lWillBeSubscribeCategory = new AnaFeedCategory(
							lCategoriesCursor);
					boolean lSubscriptionStatus = lWillBeSubscribeCategory.isSubscriptionStatus();
					// Categories whose id ends in Saved, such as the ZZZSaved row from
					// insertCategories, are left out of every list.
					if (!lWillBeSubscribeCategory.getId().endsWith("Saved")) {
						if (lSubscriptionStatus) {
							pCategoryArray.put(lWillBeSubscribeCategory.getId());
							try {
								JSONObject pCategoryObject = new JSONObject();
								pCategoryObject.put("category", lWillBeSubscribeCategory.getId());
								pCategoryObject.put("keywords", getCategoryKeywords(
										lWillBeSubscribeCategory.getId()));

								// The pattern has no wildcard characters, so only feeds whose
								// categories value matches the id as a whole are counted.
								lCountCursor = context
										.getContentResolver()
										.query(	AnaProviderContract.CONTENT_URI_FEEDS,
												null,
												"categories LIKE ? ",
												new String[] { String.valueOf(lWillBeSubscribeCategory.getId()) },
												null);
								if (lCountCursor != null) {
									pCategoryObject
											.put("count", lCountCursor.getCount());
									lCountCursor.close();
								}
								pCategoryCountJsonArray.put(pCategoryObject);
							} catch (JSONException jsonEx) {
								Logger.e("RestWrapper: Exception forming client status");

							}
						} else {
							pUnSelectedCategoryArray .put(lWillBeSubscribeCategory.getId());
						}
					}
					lCategoriesCursor.moveToNext();
				}
				lCategoriesCursor.close();
			}

			// sendStatus clears this flag after a successful report, so the subscription lists go
			// out once per change.
			boolean isSubscriptionChanged = AnaUtils.isSubscriptionchanged(context);

				if (isSubscriptionChanged) {
					clientJson.put("selectedCategories", pCategoryArray);
					clientJson.put("providers", pProviderArray);
					clientJson.put("unselectedProviders", pUnSelectedProviderArray);
					clientJson.put("unselectedCategories", pUnSelectedCategoryArray);
				}
			clientJson.put("categoryStatus", pCategoryCountJsonArray);

		} catch (JSONException jsonEx) {
			Logger.e("RestWrapper: Exception forming client status");
		}
		return clientJson;
	}
	
	/**
	 * Reads the first column of every search-word row into a set, so repeated words are sent once.
	 * Order in the resulting array is unspecified.
	 */
	private JSONArray getSearchWords(){
		Set<String> searchWords = new HashSet<String>();
		//get all searchWords from the db
		Cursor cursor =  context.getContentResolver().query(
				AnaProviderContract.SEARCH_WORDS_URI, null,null,null,null);
		 if (cursor != null) { 
			 try {
		        cursor.moveToFirst(); 
		        while (!cursor.isAfterLast()) {
		        	searchWords.add(cursor.getString(0));
		        	cursor.moveToNext(); 
		        } } catch (Exception e) {
					Logger.e("RestWrapper: Cursor Exception", e);
				}
		        finally {
		        cursor.close();
		        }
		 }
		
		return new JSONArray(searchWords);
	}
	
	/**
	 * Returns the keywords of one category in cursor order, or an empty array when there are none.
	 */
	private JSONArray getCategoryKeywords(String categoryId){
		//get all the keywords of the category
		Cursor cursor = context.getContentResolver().query(
				Uri.parse(AnaProviderContract.CATEGORY_KEYWORDS_URI.toString()),
				null, "categoryid=?",new String[]{categoryId}, null);
		//iterated to build json array manually
		JSONArray keywordList = new JSONArray();
		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				keywordList.put(cursor.getString(cursor.getColumnIndex("keyword")));
				cursor.moveToNext();
			}
			cursor.close();
		}
		
		return keywordList;
	}
	


    /**
     * Merges four sources into one JSON object per item id: rating and download rows set single
     * fields, while consumption and ad rows add arrays. The helpers share statsMap, so an item
     * found in several tables yields one merged object. Array order follows HashMap iteration and
     * is unspecified.
     */
    private JSONArray buildStatsJson() {

        Map<String, JSONObject> statsMap = new HashMap<String, JSONObject>();
        Cursor c = context.getContentResolver().query(Uri.parse(AnaProviderContract.RATING_STATS_URI.toString()), null, null, null, null);
        if (c != null) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                addRatingStatus(c, statsMap);
                c.moveToNext();
            }
            c.close();
        }

        c = context.getContentResolver().query(Uri.parse(AnaProviderContract.DOWNLOAD_STATS_URI.toString()), null, null, null, null);
        if (c != null) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                addDownloadStatus(c, statsMap);
                c.moveToNext();
            }
            c.close();
        }

        // Consumption stats
        addConsumptionStatus(statsMap);

        // Ad Consumption stats
        addAdConsumptionStatus(statsMap);

        return new JSONArray(statsMap.values());
    }

    /**
     * Adds userRating and the eviction name for the row's item, creating the item's object if this
     * is the first row seen for it.
     */
    private void addRatingStatus(Cursor c, Map<String, JSONObject> statsMap) {
        try {

            int colValue;
            String itemId = c.getString(c.getColumnIndex("_id"));
            JSONObject jsonObj = statsMap.get(itemId);
            if (jsonObj == null) {
                jsonObj = new JSONObject();
                jsonObj.put("uniqueId", itemId);
            }

            // User Rating
            jsonObj.put("userRating", c.getString(c.getColumnIndex("userrating")));
            // Eviction info
            colValue = c.getInt(c.getColumnIndex("evictioninfo"));
            jsonObj.put("evictionInfo", evictionStatusName(colValue));

            statsMap.put(itemId, jsonObj);
        } catch (JSONException je) {
            Logger.e("RestWrapper: Exception forming rating status");
        }
    }
    /**
     * Maps stored eviction codes 0 to 5 to their names. Any other value is reported as
     * ANAEvictionNotEvicted, the same as 0.
     */
    private String evictionStatusName(int evictionStatus) {
        String statusName;
        switch (evictionStatus) {
            case 0: {
                statusName = "ANAEvictionNotEvicted";
                break;
            }
            case 1: {
                statusName = "ANAEvictionExpired";
                break;
            }
            case 2: {
                statusName = "ANAEvictionUserDeleted";
                break;
            }
            case 3: {
                statusName = "ANAEvictionPurged";
                break;
            }
            case 4: {
                statusName = "ANAEvictionWontReceive";
                break;
            }
            case 5: {
                statusName = "ANAEvictionSaved";
                break;
            }
            default: {
                statusName = "ANAEvictionNotEvicted";
                break;
            }
        }
        return statusName;
    }

    /**
     * Status-0 rows are used for every item; status-1 rows only for items without any status-0
     * row. Example: item A with rows of both statuses reports only its status-0 views, while item
     * B with only status-1 rows reports those.
     */
    private void addConsumptionStatus(Map<String, JSONObject> statsMap) {
        try {

            // First the entries with status 0
            String itemId;
            // Holds each item's consumption array so later rows for the same id extend it.
            Map<String, JSONArray> cstatsMap = new HashMap<String, JSONArray>();
            Cursor c = context.getContentResolver().query(Uri.parse(AnaProviderContract.CONSUMPTION_STATS_URI.toString()),
                    null,
                    "status=?",
                    new String[]{Integer.toString(0)}, // Current status
                    null);
            Set<String> viewids = new HashSet<String>();
            if (c != null) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    itemId = c.getString(c.getColumnIndex("itemid"));
                    viewids.add(itemId);
                    addConsumptionEntry(itemId, c, cstatsMap, statsMap);
                    c.moveToNext();
                }
                c.close();
            }
            // Then the entries with status 1 for items not seen above
            c = context.getContentResolver().query(Uri.parse(AnaProviderContract.CONSUMPTION_STATS_URI.toString()),
                    null,
                    "status=?",
                    new String[]{Integer.toString(1)}, // Current status
                    null);
            if (c != null) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    itemId = c.getString(c.getColumnIndex("itemid"));
                    if (! viewids.contains(itemId)) {
                        addConsumptionEntry(itemId, c, cstatsMap, statsMap);
                    }
                    c.moveToNext();
                }
                c.close();
            }
        } catch (Exception e) {
            Logger.e("RestWrapper: Exception forming consumption status", e);
        }
    }

    /**
     * Appends one view record with fields ws, we, wt, ft and nw to the item's consumption array.
     * The array is kept in cstatsMap, so later rows for the same id extend it instead of replacing
     * it.
     */
    private void addConsumptionEntry(String id, Cursor c, Map<String, JSONArray> cstatsMap, Map<String, JSONObject> gstatsMap) {
        JSONArray itemJArray;
        JSONObject itemJObject;
        try {
            itemJArray = cstatsMap.get(id);
            if (itemJArray == null) {
                itemJArray = new JSONArray();
            }
            itemJObject = new JSONObject();
            // Start time
            itemJObject.put("ws", c.getInt(c.getColumnIndex("durationstart")));
            // End time
            itemJObject.put("we", c.getInt(c.getColumnIndex("durationend")));
            // Watched
            itemJObject.put("wt", c.getString(c.getColumnIndex("whenwatched")));
            itemJObject.put("ft", c.getInt(c.getColumnIndex("firsttime")));
            itemJObject.put("nw", c.getString(c.getColumnIndex("network")));

            itemJArray.put(itemJObject);
            JSONObject statsJobject = gstatsMap.get(id);
            if (statsJobject == null) {
                statsJobject = new JSONObject();
                statsJobject.put("uniqueId", id);
            }
            cstatsMap.put(id, itemJArray);
            statsJobject.put("consumption", itemJArray);
            gstatsMap.put(id, statsJobject);
        } catch (JSONException e) {
            Logger.e("RestWrapper: Exception forming consumption status");
        }
    }

    /**
     * Groups every ad row by item id into adConsumption arrays on the shared item objects.
     */
    private void addAdConsumptionStatus(Map<String, JSONObject> statsMap) {
        try {

            String itemId;
            Map<String, JSONArray> adStats = new HashMap<String, JSONArray>();
            Cursor c = context.getContentResolver().query(Uri.parse(AnaProviderContract.ADS_CONSUMPTION_STATS_URI.toString()),
                    null,
                    null,
                    null,
                    null);

            if (c != null) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    itemId = c.getString(c.getColumnIndex("itemid"));
                    JSONArray itemJArray = adStats.get(itemId);
                    if (itemJArray == null) {
                        itemJArray = new JSONArray();
                    }
                    JSONObject adObject = new JSONObject();

                    // URL
                    adObject.put("url", c.getString(c.getColumnIndex("url")));
                    // Ad duration
                    adObject.put("dur", c.getInt(c.getColumnIndex("duration")));
                    // Ad played datetime
                    adObject.put("wt", c.getString(c.getColumnIndex("whenwatched")));
                    // Ad played duration
                    adObject.put("durPlayed", c.getInt(c.getColumnIndex("durationend")));
                    // Has user clicked on ad URL
                    boolean url_clicked = false;
                    try {
                        // parseBoolean gives true only for the text true in any letter case. Null,
                        // other text or a missing column, which throws and is caught, give false.
                        url_clicked = Boolean.parseBoolean(c.getString(c.getColumnIndex("urlclicked")));
                    } catch (Exception e) {
                    }
                    adObject.put("clicked", url_clicked);

                    itemJArray.put(adObject);

                    JSONObject statsJObject = statsMap.get(itemId);
                    if (statsJObject == null) {
                        statsJObject = new JSONObject();
                        statsJObject.put("uniqueId", itemId);
                    }
                    adStats.put(itemId, itemJArray);
                    statsJObject.put("adConsumption", itemJArray);
                    statsMap.put(itemId, statsJObject);
                    c.moveToNext();
                }
                c.close();
            }
        } catch (JSONException e) {
            Logger.e("RestWrapper: Exception forming ad consumption status");
        }
    }

    /**
     * Copies the download row's fields onto the item's object. Values are sent as stored strings,
     * except ttfb, which is read as an int.
     */
    private void addDownloadStatus(Cursor c, Map<String, JSONObject> statsMap) {
        try {
            String itemId = c.getString(c.getColumnIndex("_id"));
            JSONObject jsonObj = statsMap.get(itemId);
            if (jsonObj == null) {
                jsonObj = new JSONObject();
                jsonObj.put("uniqueId", itemId);
            }
            // Download duration
            jsonObj.put("duration", c.getString(c.getColumnIndex("downloadduration")));
            // Download size
            jsonObj.put("downloadSize", c.getString(c.getColumnIndex("downloadsize")));
            // Download Time
            jsonObj.put("downloadTime", c.getString(c.getColumnIndex("downloadtime")));
            // Download Type
            jsonObj.put("downloadType", c.getString(c.getColumnIndex("downloadtype")));
            // Prioritized
            jsonObj.put("prioritized", c.getString(c.getColumnIndex("prioritized")));
            // Quality
            jsonObj.put("quality", c.getString(c.getColumnIndex("downloadquality")));
            // TTFB Time
            jsonObj.put("ttfb", c.getInt(c.getColumnIndex("ttfb")));
            statsMap.put(itemId, jsonObj);
        } catch (JSONException je) {
            Logger.e("RestWrapper: Exception forming download status");
        }
    }

    /**
     * Returns raw latitude, longitude and accuracy from AnaUtils.getLocation, or null when there
     * is no location, in which case buildDeviceStatus omits the key.
     */
    private JSONObject getLocationJson() {
        JSONObject locationObject = null;
        Location lastLocation = AnaUtils.getLocation(context);
        if (lastLocation != null) {
            try {
                locationObject = new JSONObject();
                locationObject.put("latitude", lastLocation.getLatitude());
                locationObject.put("longitude", lastLocation.getLongitude());
                locationObject.put("accuracy", lastLocation.getAccuracy());
            } catch (JSONException je) {
                Logger.e("RestWrapper: Exception adding location json");
            }
        }
        return locationObject;
    }

    /**
     * Apply SDK capabilities from the JSON object
     */
    private void applyCapabilities(JSONObject capsJson) {

        // Null changes nothing. Otherwise each capability is read from the JSON, or kept at its
        // stored value when absent, then gated: caching, transport optimisation, multipath, QUIC
        // and AIC need web acceleration, universal cache also needs caching, and every analytics
        // option needs log_analytics. Boolean flags go to encrypted preferences and tuning numbers
        // to SDK preferences. The finally block applies the editor and restarts dependent
        // components even if parsing stopped midway.
        if (capsJson != null) {

            EncryptedPrefs encryptedPrefs = new EncryptedPrefs(context);
            SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(context).edit();
            StringBuilder caps = new StringBuilder();

            try {
                // Built in HLS player
                if (capsJson.has("builtinHLSPlayer")) {
                    boolean bh = capsJson.getBoolean("builtinHLSPlayer");
                    encryptedPrefs.putBoolean("use_built_in_hls_player", bh);
                    CommonUtils.append(caps, "useHlsPlayer", bh);
                }

                // Whether this device falls into the congestion profile's AB test sample
                boolean considerAbTest = true;

                // Congestion detection profile
                if (capsJson.has("congestionProfile")) {
                    JSONObject cong = capsJson.getJSONObject("congestionProfile");
                    if (cong != null) {

                        String str;
                        if (cong.has("method")) {
                            str = cong.getString("method");
                            if ( !TextUtils.isEmpty(str)) {
                                editor.putString("network_quality_method", str);
                                CommonUtils.append(caps,"congMethod", str);
                            }
                        }
                        // abPct is rolled once per call through isInSample. A failed roll turns
                        // congestionDetection off even when the server enables it; without abPct
                        // the device counts as in the sample.
                        if (cong.has("abPct")) {
                            double abPercent = cong.getDouble("abPct");
                            considerAbTest = isInSample(abPercent);
                        }
                        if (cong.has("uri")) {
                            str = cong.getString("uri");
                            if (!TextUtils.isEmpty(str)) {
                                if (str.startsWith("http://")) {
                                    str = str.replaceFirst("http://", "");
                                } else if (str.startsWith("https://")) {
                                    str = str.replaceFirst("https://", "");
                                }
                                editor.putString("network_quality_uri", str);
                                CommonUtils.append(caps, "congUri", str);
                            }
                        }
                        // These tuning values must be positive. Zero, negatives or values that are
                        // not integers are ignored and the stored value kept.
                        if( cong.has("pingCount")) {
                            try {
                                int i = cong.getInt("pingCount");
                                if (i > 0) {
                                    editor.putInt("network_quality_ping_count", i);
                                }
                            } catch( Exception e2) {}
                        }
                        if( cong.has("pingFrequency")) {
                            try {
                                int i = cong.getInt("pingFrequency");
                                if (i > 0) {
                                    editor.putInt("network_quality_ping_frequency", i);
                                }
                            } catch( Exception e2) {}
                        }
                        if( cong.has("cycleDuration")) {
                            try {
                                int i = cong.getInt("cycleDuration");
                                if (i > 0) {
                                    editor.putInt("network_quality_duration", i);
                                }
                            } catch( Exception e2) {}
                        }
                        if( cong.has("cycleFrequency")) {
                            try {
                                int i = cong.getInt("cycleFrequency");
                                if (i > 0) {
                                    editor.putInt("network_quality_frequency", i);
                                }
                            } catch( Exception e2) {}
                        }
                    }
                }
                // Congestion detection. On only if the AB test sample matched.
                if (capsJson.has("congestionDetection")) {
                    // considerAbTest comes from the congestionProfile roll above, so the profile
                    // must be processed before this key.
                    boolean bC = considerAbTest ? capsJson.getBoolean("congestionDetection") : false;
                    encryptedPrefs.putBoolean("congestion_control", bC);
                    CommonUtils.append(caps, "congDetection", bC);
                }
                // Web acceleration.
                // If not provisioned, return the existing one
                boolean EnableAcc;
                // EnableAcc gates five features below. When the key is absent the stored value is
                // used.
                if (capsJson.has("enableWebAcceleration")) {
                    EnableAcc = capsJson.getBoolean("enableWebAcceleration");
                    encryptedPrefs.putBoolean("enable_web_acceleration", EnableAcc);
                    CommonUtils.append(caps, "enableAcc", EnableAcc);
                }else
                    EnableAcc = VocAccelerator.getInstance().getSecurePreferenceBoolean("enable_web_acceleration", false);
                // Use cache.
                // If not provisioned, return the existing one
                boolean bSC = VocAccelerator.getInstance().getSecurePreferenceBoolean("use_cache", true);
                //caching is allowed by default
                boolean bUniversalCache = VocAccelerator.getInstance().getSecurePreferenceBoolean("universal_cache", false);
                // bSC and bUniversalCache start from their stored values. useCache.enabled and
                // universalCache override them only when present.
                if (capsJson.has("useCache")) {
                    JSONObject useCacheObj = capsJson.getJSONObject("useCache");
                    if (useCacheObj != null) {
                        if (useCacheObj.has("enabled")) {
                            bSC = useCacheObj.getBoolean("enabled");
                            CommonUtils.append(caps,"useCache", bSC);
                        }
                        if( useCacheObj.has("contentHoldTime")) {
                            try {
                                int i = useCacheObj.getInt("contentHoldTime");
                                if (i > 0) {
                                    editor.putInt("content_hold_time", i);
                                    CommonUtils.append(caps, "contentHoldTime", i);
                                }
                            } catch( Exception e2) {}
                        }
                        if( useCacheObj.has("universalCache")){
                            bUniversalCache = useCacheObj.getBoolean("universalCache");
                            // Universal cache needs the server flag and, when universalAbPct is
                            // given, a successful sample roll.
                            if( useCacheObj.has("universalAbPct")) {
                                boolean bPctOK = isInSample(useCacheObj.getDouble("universalAbPct"));
                                bUniversalCache = bUniversalCache && bPctOK;
                            }
                        }
                    }
                }
                // enable caching only if web acceleration is enabled
                bSC = bSC && EnableAcc;
                encryptedPrefs.putBoolean("use_cache", bSC);
                // enable universal caching only if web acceleration and use cache are enabled
                bUniversalCache = bUniversalCache && bSC;
                encryptedPrefs.putBoolean("universal_cache", bUniversalCache);
                CommonUtils.append(caps, "universalCache", bUniversalCache);

                // If foreground download/caching disabled, purge previously downloaded foreground items
                if( ! bUniversalCache) {
                    // Runs each time capabilities are applied with universal cache off, purging
                    // the feeds of the sdk service.
                    Logger.d("RestWrapper: Foreground caching disabled, purge fg downloaded items");
                    ArrayList<String> serviceNames = new ArrayList<String>(1);
                    serviceNames.add("sdk");
                    AnaServiceUtil.purgeFeeds("providerPurge", serviceNames, false, context);
                }

                // Transport optimnization. On if the AB test sample matched.
                // If not provisioned, return the existing one
                boolean bTo = VocAccelerator.getInstance().getSecurePreferenceBoolean("transport_opt", false);
                // A malformed tcpOptimization block is logged here and the stored value kept. In
                // the other sections a JSON error ends the whole parse through the outer catch.
                if( capsJson.has("tcpOptimization")) {
                    try {
                        JSONObject tcpObj = capsJson.getJSONObject("tcpOptimization");
                        if(tcpObj.has("enabled")) {
                            bTo = tcpObj.getBoolean("enabled");
                            if(tcpObj.has("abPct")) {
                                boolean bPctOK = isInSample(tcpObj.getDouble("abPct"));
                                bTo = bTo && bPctOK;
                            }
                        }
                    } catch( Exception e) {
                        Logger.e("RestWrapper: ex. parsing connectivity params: " + e);
                    }
                }
                // enable transport optimization only if web acceleration is enabled
                bTo = bTo && EnableAcc;
                encryptedPrefs.putBoolean("transport_opt", bTo );
                CommonUtils.append(caps, "transportOpt", bTo);

                // Multi-path. On if the AB test sample matched.
                // If not provisioned, return the existing one
                boolean bMp = VocAccelerator.getInstance().getSecurePreferenceBoolean("use_multipath", false);
                if (capsJson.has("multiPath")) {
                    JSONObject multiPath = capsJson.getJSONObject("multiPath");
                    if (multiPath != null) {
                        if (multiPath.has("enabled")) {
                            bMp = multiPath.getBoolean("enabled");
                            CommonUtils.append(caps, "useMultipath", bMp);
                            if( multiPath.has("abPct")) {
                                boolean bPctOK = isInSample(multiPath.getDouble("abPct"));
                                bMp = bMp && bPctOK;
                            }
                        }
                        String str;
                        // dnsServer, maxContentLength and stickyTime are stored whether or not
                        // multipath ends up enabled. stickyTime accepts 0, while maxContentLength
                        // must be positive.
                        if (multiPath.has("dnsServer")) {
                            str = multiPath.getString("dnsServer");
                            if ( !TextUtils.isEmpty(str)) {
                                editor.putString("dns", str);
                            }
                        }

                        if( multiPath.has("maxContentLength")) {
                            int i = multiPath.getInt("maxContentLength");
                            if(i > 0) {
                                editor.putInt("maxContentLen", i);
                            }
                        }
                        if( multiPath.has("stickyTime")) {
                            int i = multiPath.getInt("stickyTime");
                            if(i >= 0) {
                                editor.putInt("stickyTime", i);
                                CommonUtils.append(caps, "stick_to_winner(sec)", i);
                            }
                        }
                        if(multiPath.has("urlList")) {
                            JSONArray urlPatterns = multiPath.getJSONArray("urlList");
                            CommonUtils.append(caps, "urlList", urlPatterns);

                            if( urlPatterns != null && urlPatterns.length() > 0) {
                                List<String> urlList = new ArrayList<String>();
                                String url;
                                // Keep only http(s) URLs that have a host followed by a path
                                for(int i = 0; i < urlPatterns.length(); i++) {
                                    url = urlPatterns.getString(i);
                                    if(!TextUtils.isEmpty(url)) {
                                        try {
                                            if( ! (url.startsWith("http://") || url.startsWith("https://"))) {
                                                continue;
                                            }
                                            int j = url.indexOf("//");
                                            if( j == -1) {
                                                continue;
                                            }
                                            j = url.indexOf("/", j + 2);
                                            if( j == -1 || TextUtils.isEmpty(url.substring(url.indexOf("//") + 2, j))) {
                                                continue;
                                            }
                                            // The ^ prefix anchors the pattern at the start of a
                                            // URL.
                                            urlList.add("^" + url);
                                        }
                                        catch (Exception e) {
                                            Logger.e("RestWrapper: Url list: " + url + ", ex=" + e );
                                        }
                                    }
                                }
                                // When no URL passes the checks, the stored url_list keeps its
                                // previous value instead of being cleared.
                                if( ! urlList.isEmpty()) {
                                    JSONArray urlArray = new JSONArray();
                                    for (String str_pat : urlList) {
                                        urlArray.put(str_pat);
                                    }
                                    editor.putString("url_list", urlArray.toString());
                                }
                            }
                        }
                    }
                }
                // enable multipath only if web acceleration is enabled
                bMp = bMp && EnableAcc;
                encryptedPrefs.putBoolean("use_multipath", bMp );

                // QUIC. On if the AB test sample matched.
                // If not provisioned, return the existing one
                boolean bQuic = VocAccelerator.getInstance().getSecurePreferenceBoolean("use_quic", false);
                if (capsJson.has("quic")) {
                    JSONObject quic = capsJson.getJSONObject("quic");
                    // QUIC and AIC follow the same pattern: enabled overrides the stored value,
                    // abPct adds a sample roll, and web acceleration gates the result.
                    if (quic != null && (quic.has("enabled"))) {
                        bQuic = quic.getBoolean("enabled");
                        CommonUtils.append(caps,"useQuic", bQuic);
                        if( quic.has("abPct")) {
                            boolean bPctOK = isInSample(quic.getDouble("abPct"));
                            bQuic = bQuic && bPctOK;
                        }
                    }
                }
                // enable Quic from capabilities only if web acceleration is enabled
                bQuic = bQuic && EnableAcc;
                encryptedPrefs.putBoolean("use_quic", bQuic );

                // AIC. On if the AB test sample matched.
                // If not provisioned, return the existing one
                boolean bAic = VocAccelerator.getInstance().getSecurePreferenceBoolean("use_aic", false);
                if (capsJson.has("aic")) {
                    JSONObject aic = capsJson.getJSONObject("aic");
                    if (aic != null && (aic.has("enabled"))) {
                        bAic = aic.getBoolean("enabled");
                        CommonUtils.append(caps, "useAic", bAic);
                        if( aic.has("abPct")) {
                            boolean bPctOK = isInSample(aic.getDouble("abPct"));
                            bAic = bAic && bPctOK;
                        }
                    }
                }
                // enable AIC from capabilities only if web acceleration is enabled
                bAic = bAic && EnableAcc;
                encryptedPrefs.putBoolean("use_aic", bAic );

                // Handle analytics section
                if (capsJson.has("analytics")) {
                    JSONObject analMap = capsJson.getJSONObject("analytics");
                    if (analMap != null) {
                        // First, is analytics logging enabled at all?
                        boolean isLogAnal;
                        // isLogAnal gates each option below. Each option is taken from the JSON or
                        // its stored value and then forced false when analytics logging is off.
                        if (analMap.has("enabled")) {
                            isLogAnal = analMap.getBoolean("enabled");
                            encryptedPrefs.putBoolean("log_analytics", isLogAnal);
                            CommonUtils.append(caps, "logAnalytics", isLogAnal);
                        }
                        else
                            isLogAnal = VocAccelerator.getInstance().getSecurePreferenceBoolean("log_analytics", false);

                        // Ignore query string in the URL
                        boolean bEnabled;
                        if( analMap.has("ignoreQueryString")) {
                            bEnabled = analMap.getBoolean("ignoreQueryString");
                            CommonUtils.append(caps, "ignoreQueryString", bEnabled);
                        }else
                            bEnabled = VocAccelerator.getInstance().getSecurePreferenceBoolean("ignore_query", false);
                        bEnabled = bEnabled && isLogAnal;
                        encryptedPrefs.putBoolean("ignore_query", bEnabled);

                        // Get location
                        if( analMap.has("captureLocation")) {
                            bEnabled = analMap.getBoolean("captureLocation");
                            CommonUtils.append(caps, "location", bEnabled);
                        }else
                            bEnabled = VocAccelerator.getInstance().getSecurePreferenceBoolean("get_location", false);
                        bEnabled = bEnabled && isLogAnal;
                        encryptedPrefs.putBoolean("get_location", bEnabled);

                        // Get carrier
                        if( analMap.has("getCarrier")) {
                            bEnabled = analMap.getBoolean("getCarrier");
                            CommonUtils.append(caps, "carrier", bEnabled);
                        }else
                            bEnabled = VocAccelerator.getInstance().getSecurePreferenceBoolean("get_carrier", false);
                        bEnabled = bEnabled && isLogAnal;
                        encryptedPrefs.putBoolean("get_carrier", bEnabled);

                        // Capture session length
                        if( analMap.has("captureSessionLength")) {
                            bEnabled = analMap.getBoolean("captureSessionLength");
                            CommonUtils.append(caps, "sessionLength", bEnabled);
                        }else
                            bEnabled = VocAccelerator.getInstance().getSecurePreferenceBoolean("store_session", false);
                        bEnabled = bEnabled && isLogAnal;
                        encryptedPrefs.putBoolean("store_session", bEnabled);

                        // Upload out of policy analytics
                        if( analMap.has("uploadOutOfPolicy")) {
                            bEnabled = analMap.getBoolean("uploadOutOfPolicy");
                            CommonUtils.append(caps, "uploadOOP", bEnabled);
                        }else
                            bEnabled = VocAccelerator.getInstance().getSecurePreferenceBoolean("upload_analytics_oop", false);
                        bEnabled = bEnabled && isLogAnal;
                        encryptedPrefs.putBoolean("upload_analytics_oop", bEnabled);

                        // Debug logging (percentage)
                        if( analMap.has("debugPct")) {
                            // debugPct is a percentage, so debug_logs is decided by a fresh roll
                            // each time capabilities arrive: 10 turns it on for about one call in
                            // ten.
                            bEnabled = isInSample(analMap.getDouble("debugPct"));
                            CommonUtils.append(caps, "debugPercent", bEnabled);
                        }else
                            bEnabled = VocAccelerator.getInstance().getSecurePreferenceBoolean("debug_logs", false);
                        bEnabled = bEnabled && isLogAnal;
                        encryptedPrefs.putBoolean("debug_logs", bEnabled);
                    }
                }
            } catch( Exception ex) {
                ex.printStackTrace();
            } finally {
                // Runs even after a parse error, applying whatever was stored before it and then
                // restarting congestion detection, the multipath patterns and the signal-strength
                // listener.
                VocAccelerator.getInstance().clearCapabilities();
                editor.apply();
                // restart congestion detection
                CongestionDetector.getInstance(context).startDetection();
                VocAccelerator.getInstance().getMultiPathHandler().initPatterns();
                VocAccelerator.getInstance().addOrRemoveSigStrengthListener(true);

                Logger.dd("SDK Capabilities: " + caps.toString());
            }
        }
    }



    /**
     * Removes the capability flags from encrypted preferences and detaches accelerator listeners.
     * The activity lifecycle listener is removed only when unsubscribeBackground is set, as on a
     * full reset in clearLocalState.
     */
    private void resetCapabilities(boolean unsubscribeBackground) {
        EncryptedPrefs encsp = new EncryptedPrefs(context);
        try {
            encsp.removeEncrypted("use_built_in_hls_player");
            encsp.removeEncrypted("congestion_control");
            encsp.removeEncrypted("enable_web_acceleration");
            encsp.removeEncrypted("log_analytics");
            encsp.removeEncrypted("ignore_query");
            encsp.removeEncrypted("get_location");
            encsp.removeEncrypted("get_carrier");
            encsp.removeEncrypted("store_session");
            encsp.removeEncrypted("use_cache");
            encsp.removeEncrypted("use_multipath");
            encsp.removeEncrypted("transport_opt");
            encsp.removeEncrypted("use_quic");
            encsp.removeEncrypted("use_aic");
            encsp.removeEncrypted("debug_logs");

            VocAccelerator.getInstance().clearCapabilities();
            if(unsubscribeBackground) {
                VocAccelerator.getInstance().unregisterActivityLifecyleListener();
            }
            VocAccelerator.getInstance().addOrRemoveSigStrengthListener(false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Adds categories that are not stored yet, each subscribed, with display name equal to its id,
     * plus a feed-tag row with score 100 and type 1. Display order comes from the theme sort list,
     * matched ignoring case, or 100 when a category is not listed. The Saved category is added
     * once as well, with its tag row using type 2.
     */
    private void insertCategories(JSONArray categories) {
        int catLen = categories.length();

        HashMap<String, Integer> sortOrder = loadCategorySortOrder();
        Set<String> existingCats = queryCategoryIds();

        for (int i = 0; i < catLen; i++) {
            try {
                String category = categories.getString(i);
                if(!existingCats.contains(category)) {
                    ContentValues values = new ContentValues();
                    int order = 100;    // default order for all categories
                    if(sortOrder != null && !sortOrder.isEmpty()) {
                        if(sortOrder.containsKey(category.toLowerCase())) {
                            // Example: a sort list of News and Sports gives news order 1 and
                            // sports 2, while a category Music gets the default 100.
                            order = sortOrder.get(category.toLowerCase());
                        }
                    }

                    values.put("_id", category);
                    values.put("displayname", category); // display name is same as the category id
                    values.put("subscribed", true); // all categories are subscribed by default
                    values.put("displayorder", order);
                    ContentValues fTagsValues = new ContentValues();
                    fTagsValues.put("_id", category);
                    fTagsValues.put("score", 100);
                    fTagsValues.put("type", 1);
                    context.getContentResolver().insert(AnaProviderContract.CONTENT_URI_FEEDCATEGORY, values);
                    context.getContentResolver().insert(AnaProviderContract.FEED_TAGS_URI, fTagsValues);
                }
            } catch (JSONException e) {
                Logger.e("RestWrapper: Json Exception adding a category");
            }
        }

        //Adding category for saved content
        try {
            if(!existingCats.contains("ZZZSaved")) {
                ContentValues values = new ContentValues();

                // The category row id is ZZZSaved, while its tag row id is Saved.
                values.put("_id", "ZZZSaved");
                values.put("displayname", "Saved");
                values.put("subscribed", true);
                values.put("displayorder", 100);
                context.getContentResolver().insert(AnaProviderContract.CONTENT_URI_FEEDCATEGORY, values);
                ContentValues values1 = new ContentValues();
                values1.put("_id", "Saved");
                values1.put("score", 100);
                values1.put("type", 2);
                context.getContentResolver().insert(AnaProviderContract.FEED_TAGS_URI, values1);
            }
        }catch (Exception e) {
            Logger.e("RestWrapper:  Exception adding a category");
        }
    }

    /**
     * Returns the ids of every stored category; insertCategories uses them to skip existing rows.
     */
    private Set<String> queryCategoryIds() {
        Set<String> categories = new HashSet<>();
        String[] projection = {
                "_id"
        };

        Cursor cursor = context.getContentResolver().query(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDCATEGORY.toString()), projection,
                null, null, null);

        if (cursor != null) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                categories.add(cursor.getString(0));
            }
            cursor.close();
        }

        return categories;
    }

    /**
     * Reads the categorySortOrder JSON array from themeSharedPrefs and maps each lowercased name
     * to its 1-based position. Returns null when the value is missing, empty, not a JSON array or
     * an empty array; callers treat null as no ordering.
     */
    private HashMap<String, Integer> loadCategorySortOrder() {
        SharedPreferences prefs = context.getSharedPreferences("themeSharedPrefs", Context.MODE_PRIVATE);
        String catSortOrder = prefs.getString("categorySortOrder", "");

        try {
            if(catSortOrder.isEmpty()) {
                return null;
            }

            JSONArray arr = new JSONArray(catSortOrder);
            if(arr.length() <= 0) {
                return null;
            }

            HashMap<String, Integer> sortOrderList = new HashMap<>();
            for(int i = 0; i < arr.length(); i++) {
                sortOrderList.put(arr.getString(i).toLowerCase(), i+1); //0 to n-1  ==> +1 --> 1 to n
            }

            return sortOrderList;
        }
        catch(JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Register update request
     * @param update3gWebConfig whether the update is for MAP data
     * @return 0 on success, 1 on error, 2 when the request is skipped
     */
    protected int registerUpdate(boolean update3gWebConfig, Map<String, WebContentDownloader.SegmentSubscription> forceUnsubscribeList, boolean isPushTokenMissing, boolean forceSubscribe, final boolean forceSend) {
        // Blocking RegisterUpdate call. A push token is fetched first when isPushTokenMissing. The
        // request goes out only with a new token, with forceSend, or for MAP data with unsent
        // segments. Returns 0 when the server accepts a non-MAP update or after MAP segments are
        // applied. Returns 2 when skipped or when a MAP reply is left unread, and 1 on any error
        // or non-200 reply.
        Logger.d("RestWrapper: isMAP: "+update3gWebConfig+", isPushTokenMissing: "+isPushTokenMissing+", unsendSegments: "+forceSubscribe);
        AkaSyncHttpClient httpClient = new AkaSyncHttpClient(context);
        HttpPost request = new HttpPost(getBaseUrl() + "Anaina/v0/RegisterUpdate");
        String vocId = AnaUtils.getVocId(context);

        try {
            boolean reregister = false;
            String newGoogleRegId = "";
            JSONObject paramObject = new JSONObject();
            paramObject.put("vocId", vocId);

            // Fetch a fresh push token when none has been registered yet
            if(isPushTokenMissing){
                newGoogleRegId = AnaGooglePlaySdkWrapper.getInstance().fetchRegistrationId(context);
                if (!TextUtils.isEmpty(newGoogleRegId)){
                    reregister = true;
                    paramObject.put("pushToken", newGoogleRegId);
                } else {
                    Logger.d("RestWrapper: Unable to get push token from Gcm");
                }
            }

            // Not MAP data, no new push token and not forced: skip sending request
            if(!update3gWebConfig && !reregister && !forceSend){
                return 2;
            }

            // MAP data without new push token or unsent segments and not forced: skip sending request
            if(update3gWebConfig && !reregister && !forceSubscribe && !forceSend){
                return 2;
            }

            paramObject.put("accessToken", getAccessToken(context));

            if(update3gWebConfig && forceSubscribe){
                // segments_not_send is comma-separated. toJsonArray splits it without trimming,
                // and the key is removed once a reply has been processed.
                String subscribedSegments = AnaUtils.getSDKSharedPreferences(context).getString("segments_not_send", "");
                Logger.dd("New segments to subscribe: "+subscribedSegments);
                JSONArray segments = toJsonArray(subscribedSegments);
                paramObject.put("segments", segments);
            }

            paramObject.put("platform", "Android");
            paramObject.put("version", AnaUtils.getBuildVersion());
            paramObject.put("oldVersion", AnaUtils.getOldBuildVersion(context));
            // This is host app version
            paramObject.put("hostAppVersion", AnaUtils.getHostAppVersion(context));
            paramObject.put("serverState", AnaUtils.getServerState(context));

            StringEntity params = new StringEntity(paramObject.toString(), "UTF8");

            request.setEntity(params);
            request.setHeader("Content-type", "application/json");

            String headerStr = VocAccelerator.getInstance().getHeaderString(false);
            if(!TextUtils.isEmpty(headerStr)) {
                request.setHeader("Akamai-Mobile-Connectivity", headerStr);
            }

            HttpResponse response = httpClient.execute(request);
            int respCode = response.getStatusLine().getStatusCode();
            Logger.d("RestWrapper: registerUpdate: " + respCode);
            if (respCode == 200) {
                // you have to extract update info and store in database
                if (reregister) {
                    // The new push token is stored only after the server accepted it.
                    AnaGooglePlaySdkWrapper.getInstance().storeRegistrationId(context, newGoogleRegId);
                }

                // Without MAP data nothing in the reply is needed. With MAP data but no
                // forceSubscribe the reply is not read and 2 is returned, leaving
                // segments_not_send in place.
                if(!update3gWebConfig) {
                    return 0;
                } else if(!forceSubscribe) {
                    return 2;    // Skip processing reg update packet
                }

                // add or remove segments
                JSONObject json = readJsonContent(response.getEntity().getContent());

                // Only the segments of sdkParameters are read; other configuration in this reply
                // is ignored.
                if (json.has("sdkParameters")) { //sdkParams
                    json = json.getJSONObject("sdkParameters");

                    if (json.has("segments")) {
                        try {
                            JSONArray segments = json.getJSONArray("segments");
                            ContentValues values = new ContentValues();
                            for (int i = 0; i < segments.length(); i++) {
                                JSONObject segment = segments.getJSONObject(i);

                                if (segment.has("lname") && segment.has("sname")) {
                                    String lName = segment.getString("lname");
                                    String sName = segment.getString("sname");

                                    if (TextUtils.isEmpty(lName) || TextUtils.isEmpty(sName)) {
                                        continue;
                                    }

                                    long ts = 0;
                                    if (segment.has("ts")) {
                                        try {
                                            ts = segment.getLong("ts");
                                        } catch (Exception e) {
                                        }
                                    }

                                    // Adding segments
                                    values.put("sgmntlname", lName);
                                    values.put("sgmntsname", sName);
                                    values.put("subscribed", 1);
                                    values.put("timestamp", ts);
                                    Logger.dd("Subscribing segment: "+lName);
                                    String httpTs = "";
                                    if(forceUnsubscribeList != null) {
                                        // A segment the server still lists is kept: its stored
                                        // HTTP timestamp is carried into the new row and it is
                                        // taken off the unsubscribe list.
                                        WebContentDownloader.SegmentSubscription segSub = forceUnsubscribeList.get(lName);
                                        if (segSub != null) {
                                            httpTs = segSub.httpTs;
                                            forceUnsubscribeList.remove(lName);
                                        }
                                    }
                                    values.put("httpts", httpTs);
                                    context.getApplicationContext().getContentResolver().insert(Uri.parse(AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION.toString()), values);
                                }

                                values.clear();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Segments left in forceUnsubscribeList were not confirmed by the server, so their
                // rows and manifest files are deleted. The caller's map is changed by the removals
                // above.
                if(forceUnsubscribeList != null && !forceUnsubscribeList.isEmpty()) {
                    String dataPath = VocUtils.getDataPath(context);
                    // Delete segments which should be unsubcribed
                    Iterator<Map.Entry<String, WebContentDownloader.SegmentSubscription>> itr = forceUnsubscribeList.entrySet().iterator();
                    while (itr.hasNext()) {
                        Map.Entry<String, WebContentDownloader.SegmentSubscription> pair = itr.next();
                        Logger.dd("Unsubscribing segment: "+pair.getKey());
                        context.getApplicationContext().getContentResolver().delete(Uri.parse(AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION.toString()), "sgmntlname=?",
                                new String[]{pair.getKey()});

                        // Both the current .json file and its .json.old backup are removed for
                        // each unconfirmed segment.
                        File manifestFile = new File(dataPath + pair.getValue().segmentName + ".json");
                        if (manifestFile.exists()) {
                            manifestFile.delete(); // Delete current file
                        }

                        File oldFile = new File(dataPath + pair.getValue().segmentName + ".json.old");
                        if (oldFile.exists()) {
                            oldFile.delete(); // Delete old file
                        }
                    }
                }

                // Empty segments_not_send preference
                SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(context).edit();
                // Cleared only after a processed MAP reply; the skip and error paths keep it for
                // the next attempt.
                editor.remove("segments_not_send");
                editor.apply();

                return 0;
            }
            else {
                String errorMsg = readResponseString(response);
                Logger.e("RestWrapper: registerUpdate: "+errorMsg);
            }
        } catch (Exception e) {
            Logger.e("RestWrapper: Exception sending register update ", e);
        }

        return 1;
    }

    /**
     * Logs the body as UTF-8 text when there is one. Decoding errors are ignored.
     */
    private void logFailureResponse(byte[] responseBody) {
        if (responseBody != null) {
            try {
                String s = new String(responseBody, "UTF-8");
                Logger.e("RestWrapper: failure response: " + s);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads the whole body as text without line breaks. Errors are swallowed, and what was read so
     * far is returned, possibly an empty string.
     */
    private String readResponseString(HttpResponse response) {
        StringBuilder stringBuilder = new StringBuilder();
        try {
            InputStream instream = response.getEntity().getContent();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(instream));
            String line;

            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }

            reader.close();
            instream.close();
        } catch (Exception ex) {

        }

        return stringBuilder.toString();
    }

    /**
     * Splits on commas without trimming: a,b gives two strings a and b, while a, b gives a and a
     * string with a leading space. Null or empty input gives an empty array.
     */
    private JSONArray toJsonArray(String commaSepVal) {
        JSONArray jArray = new JSONArray();

        if(!TextUtils.isEmpty(commaSepVal)) {
            String[] strArr = commaSepVal.split(",");
            for (String str : strArr) {
                jArray.put(str);
            }
        }

        return jArray;
    }

    protected boolean downloadManifest() {
        // Blocking fetch of the download manifest into downloadmanifest.json. Returns true when
        // skipped (no vocId or not due) or on a non-200 reply, and false only when an exception
        // occurs. The body is streamed into a temporary file; then the current manifest is renamed
        // to .old and the temporary file takes its name, so a failed download leaves the previous
        // manifest in place.
        boolean success = true;
        String vocId = AnaUtils.getVocId(context);

        if (TextUtils.isEmpty(vocId) || !isDue("Anaina/v0/Download-Manifest")) {
            return success;
        }

        InputStream in = null;
        BufferedWriter writer=null ;
        AkaSyncHttpClient httpClient = new AkaSyncHttpClient(context);
        HttpPost request = new HttpPost(getBaseUrl() + "Anaina/v0/Download-Manifest");
        try {
            JSONObject paramObject = new JSONObject();

            paramObject.put("vocId", vocId);
            paramObject.put("deviceId",
                    Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            paramObject.put("platform", "Android");
            paramObject.put("version", AnaUtils.getBuildVersion());
            paramObject.put("hostAppVersion", AnaUtils.getHostAppVersion(context));
            paramObject.put("accessToken", getAccessToken(context));
            paramObject.put("serverState", AnaUtils.getServerState(context));

            StringEntity params = new StringEntity(paramObject.toString(), "UTF8");

            request.setEntity(params);
            request.setHeader("Content-type", "application/json");
            request.addHeader("Accept-Encoding", "gzip");

            String headerStr = VocAccelerator.getInstance().getHeaderString(false);
            if(!TextUtils.isEmpty(headerStr)) {
                request.setHeader("Akamai-Mobile-Connectivity", headerStr);
            }

            HttpResponse response = httpClient.execute(request);
            int statusCode = response.getStatusLine().getStatusCode();
            // Called before the status check; updateTimestamp ignores codes outside 2xx.
            updateTimestamp("Anaina/v0/Download-Manifest", statusCode);
            if (statusCode == 200) {
                HttpEntity entity = response.getEntity();
                in = entity.getContent();
                // Gzip is requested through Accept-Encoding but inflated only when the reply says
                // it was used.
                Header ceheader = response.getFirstHeader("Content-Encoding");
                if (ceheader != null && ceheader.getValue().equalsIgnoreCase("gzip")){
                    in = new GZIPInputStream(in);
                }
                // Copied in chunks of 8,192 characters, so line breaks are kept, unlike the
                // segment manifest copy.
                char[] buffer = new char[8192];

                BufferedReader reader = new BufferedReader(new InputStreamReader(in)) ;
                String dataPath = VocUtils.getDataPath(context);
                // The temporary name comes from the current time in ms; createNewFile creates the
                // file only if it is missing.
                File tmpFile = new File(dataPath + "temp_" + System.currentTimeMillis());
                if(!tmpFile.exists()){
                    tmpFile.createNewFile() ;
                }
                int len = 0;
                writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tmpFile))) ;
                while ((len = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, len);
                }
                writer.flush() ;

                // Files are -- downloadmanifest.json and ".old" file
                File manifestFile = new File(dataPath + "downloadmanifest.json");
                if (manifestFile.exists()) {
                    File oldFile = new File(dataPath + "downloadmanifest.json" + ".old");
                    manifestFile.renameTo(oldFile);
                }

                //Renaming tmp_timeStamp to downloadmanifest.json
                tmpFile.renameTo(new File(dataPath + "downloadmanifest.json"));
            } else {
                String resp = readResponseString(response);
                Logger.d("RestWrapper: getDownloadManifest: Status code: " +
                        statusCode + ", resp: " + resp);
            }
        } catch (Exception ex) {
            success = false;
            Logger.e("RestWrapper: Exception downloading manifest " + ex.toString());
        } finally {
            try {
                if(in !=null) {
                    in.close();
                }
                if(writer != null) {
                    writer.close() ;
                }
            } catch (Exception ex2) {
            }

        }

        return success;
    }

    protected boolean isManifestDownloaded() {
        return new File(VocUtils.getDataPath(context) + "downloadmanifest.json").exists();
    }

    /**
     * Get segment manifest into the file named after the segment
     * @param URL path of the segment manifest endpoint
     * @param name short name of the segment
     * @param lastModified value sent as If-Modified-Since, may be empty
     * @return false if the download failed
     */
    protected boolean downloadSegmentManifest(String URL, String name, String lastModified) {
        // Conditional GET of a segment manifest from the base URL plus URL plus name. Any 2xx
        // reply replaces name.json through a temporary file and a .old backup: 200 writes the body
        // and stamps downloadManifestTS, while other 2xx codes write an empty array. 304 counts as
        // success and leaves the file. A Last-Modified value different from lastModified is saved
        // as the segment's httpts for the next request.
        boolean success = true;
        InputStream in = null;
        BufferedWriter writer = null;
        AkaSyncHttpClient httpClient = new AkaSyncHttpClient(context);
        HttpGet request = new HttpGet(getBaseUrl() + URL+ name);
        try {
            String headerStr = VocAccelerator.getInstance().getHeaderString(false);
            if(!TextUtils.isEmpty(headerStr)) {
                request.setHeader("Akamai-Mobile-Connectivity", headerStr);
            }

            // Without a previous Last-Modified value the request is unconditional.
            if(!(TextUtils.isEmpty(lastModified))) {
                request.setHeader("If-Modified-Since", lastModified);
            }

            HttpResponse response = httpClient.execute(request);

            int statusCode = response.getStatusLine().getStatusCode();
            Header lmHeader = null;
            Logger.d("RestWrapper: getDownloadManifest: Status code: " + statusCode + ", sname: "+name);
            if (statusCode >= 200 && statusCode < 300) {
                String dataPath = VocUtils.getDataPath(context);
                //copy from input stream
                File tmpFile = new File(dataPath + "temp_" + System.currentTimeMillis());
                writer=new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tmpFile)));

                if(statusCode == 200) {
                    HttpEntity entity = response.getEntity();
                    lmHeader = response.getFirstHeader("Last-Modified");
                    in = entity.getContent();
                    Header ceheader = response.getFirstHeader("Content-Encoding");
                    if (ceheader != null && ceheader.getValue().equalsIgnoreCase("gzip")){
                        in = new GZIPInputStream(in);
                    }
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String line;

                    // Lines are written without their line breaks.
                    while ((line = reader.readLine()) != null) {
                        writer.write(line);
                    }
                    ContentValues values = new ContentValues();
                    // getTimeInMillis is epoch time and does not depend on the calendar's time
                    // zone.
                    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("utc"));
                    long currentTime = calendar.getTimeInMillis();
                    values.put("downloadManifestTS", currentTime);
                    // Records the epoch time of the last full download for rows whose short name
                    // matches.
                    context.getApplicationContext().getContentResolver().update(Uri.parse(AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION.toString()), values, "sgmntsname=?",
                            new String[]{name});
                }
                else {
                    // other success codes store an empty manifest
                    writer.write("[]");
                }

                writer.flush();
                File manifestFile = new File(dataPath+ name + ".json");
                if (manifestFile.exists()){
                    File oldFile = new File(dataPath + name  + ".json.old");
                    manifestFile.renameTo(oldFile);
                }
                //Renaming tmp_timeStamp to the segment manifest file
                tmpFile.renameTo(manifestFile);
            } else if(statusCode == 304) {
                success = true;
                lmHeader = response.getFirstHeader("Last-Modified");
            } else {
                success = false;
                String resp = readResponseString(response);
                Logger.e("RestWrapper: getDownloadManifestForSegment: " + resp + ", sname: "+name);
            }

            // Example: sending If-Modified-Since X and receiving Last-Modified X stores nothing,
            // while receiving Y stores Y.
            if(lmHeader == null || lmHeader.getValue() == null) {
                lmHeader = null;
            } else if(lmHeader.getValue().equalsIgnoreCase(lastModified)) {
                lmHeader = null;
            }

            if(lmHeader != null) {
                ContentValues values = new ContentValues(1);
                values.put("httpts", lmHeader.getValue());
                context.getApplicationContext().getContentResolver().update(Uri.parse(AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION.toString()), values,
                        "sgmntsname=?", new String[] { name });
            }
        } catch (Exception ex) {
            success = false;
            Logger.e("RestWrapper: Exception downloading manifest " + ex.toString());
        } finally {
            try {
                if(in != null) {
                    in.close();
                }
                if(writer != null) {
                    writer.close();
                }
            } catch (Exception ex2) {
            }

        }

        return success;
    }



    protected JSONArray fetchProviderList() {
        // Blocking provider-list fetch. Returns the parsed array on 200, and null when there is no
        // vocId, the endpoint is not due, the reply is not 200 or anything throws.
        AkaSyncHttpClient httpClient = new AkaSyncHttpClient(context);
        HttpPost request = new HttpPost(getBaseUrl() + "Anaina/v0/Provider-List");
        String vocId = AnaUtils.getVocId(context);

        if (TextUtils.isEmpty(vocId) || !isDue("Anaina/v0/Provider-List")) {
            return null;
        }

        try {
            JSONObject mParams = new JSONObject();

            mParams.put("vocId", vocId);
            mParams.put("deviceId",
                    Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            mParams.put("platform", "Android");
            mParams.put("version", AnaUtils.getBuildVersion());
            mParams.put("hostAppVersion", AnaUtils.getHostAppVersion(context));
            mParams.put("accessToken", getAccessToken(context));
            mParams.put("serverState", AnaUtils.getServerState(context));

            StringEntity params = new StringEntity(mParams.toString(), "UTF8");

            request.setEntity(params);
            request.setHeader("Content-type", "application/json");

            String headerStr = VocAccelerator.getInstance().getHeaderString(false);
            if(!TextUtils.isEmpty(headerStr)) {
                request.setHeader("Akamai-Mobile-Connectivity", headerStr);
            }

            HttpResponse response = httpClient.execute(request);
            int statusCode = response.getStatusLine().getStatusCode();
            updateTimestamp("Anaina/v0/Provider-List", statusCode);
            if (statusCode == 200) {
                StringBuilder stringBuilder = new StringBuilder();
                InputStream instream = response.getEntity().getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
                String line;

                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }

                return new JSONArray(stringBuilder.toString());
            } else {
                String resp = readResponseString(response);
                Logger.e("RestWrapper: getProviderList: " + resp + ", respCode: " + statusCode);
            }
        } catch (Exception e) {
            Logger.e("RestWrapper: Exception provider list ", e);
        }

        return null;
    }





    protected JSONArray fetchPolicy(String requestUrl) {
        // GET of the base URL plus requestUrl that returns the body as a JSON array, or null on a
        // non-200 reply or any error.
        JSONArray policyListArrayObj = null;
        InputStream inputStream = null;
        BufferedReader reader = null;
        final AkaSyncHttpClient client = new AkaSyncHttpClient(context);
        final HttpGet httpGet = new HttpGet(getBaseUrl() + requestUrl);
        try {
            String val = VocAccelerator.getInstance().getHeaderString(false);
            if (!TextUtils.isEmpty(val)) {
                httpGet.setHeader("Akamai-Mobile-Connectivity", val);
            }

            final HttpResponse response = client.execute(httpGet);
            final StringBuilder result = new StringBuilder();
            String line = null;
            int status = response.getStatusLine().getStatusCode();

            Logger.d("RestWrapper: getPolicy: status code: " + status);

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

    protected boolean fetchConfiguration(final String requestUrl) {
        // GET of the base URL plus requestUrl whose JSON body goes to updateConfig as a
        // non-registration update. Returns true for any 200 reply, even when parts failed to
        // apply, because readJsonContent and updateConfig swallow their errors.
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

    private void updateConfig(final JSONObject jObj, final boolean fromRegister) {
        // Applies a server configuration object to local state: the Register reply, Status replies
        // and fetched configuration all arrive here. fromRegister resets quota usage and permits
        // skipPolicyFirstTime. Sections run in order, and an exception stops the rest, including
        // the final apply of this editor. storeSdkParams, applyCapabilities and storeTokens apply
        // their own edits independently.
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

            // Categories are inserted only outside SDK context 2.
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
                // providerList is read as text and parsed again, so both a JSON array and its
                // string form are accepted.
                final JSONArray providers = new JSONArray(jObj.getString("providerList"));
                AnaServiceUtil.updateProviderList(context, providers);
            }

            // Two quota schemes: separate Wi-Fi and cellular quotas take precedence when both keys
            // are present; otherwise a single quota with a type applies. use_new_quota_values
            // records which one is active, and clearLocalState reads it to reset the right keys.
            if (jObj.has("dailyDownloadWifi") &&
                    jObj.has("dailyDownloadCellular")) {

                editor.putLong("daily_wifi_quota", jObj.getLong("dailyDownloadWifi"));
                editor.putLong("daily_cellular_quota", jObj.getLong("dailyDownloadCellular"));
                CommonUtils.append(configString, "dailyWifiQuota", jObj.getLong("dailyDownloadWifi"));
                CommonUtils.append(configString, "dailyCellQuota", jObj.getLong("dailyDownloadCellular"));

                // Usage restarts at 0 on registration or when no usage was ever recorded; later
                // updates keep the count.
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

                // Example: a stored type A and a new type B reset usage to 0, while the same type
                // keeps it. Registration resets it in both cases.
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
            // play_ads and ads_frequency are written on every call, falling back to false and 0
            // unless both keys are present, so a reply without them turns ads off.
            boolean playAds = false;
            int adsFrequency = 0;
            if (jObj.has("playAds") &&
                    jObj.has("adsFrequency")) {
                playAds = jObj.getBoolean("playAds");
                adsFrequency = jObj.getInt("adsFrequency");
            }
            editor.putBoolean("play_ads", playAds);
            editor.putInt("ads_frequency", adsFrequency);

            // Also written on every call, 0 when absent.
            int maxContentDuration = 0;
            if (jObj.has("maxContentDuration")) {
                maxContentDuration = jObj.getInt("maxContentDuration");
            }
            editor.putInt("max_content_duration", maxContentDuration);
            CommonUtils.append(configString, "maxContentDuration", maxContentDuration);

            // Tokens in a configuration reply are stored too; storeTokens ignores objects without
            // accessToken.
            storeTokens(jObj);

            // Absent means false, so any configuration reply without the key clears a pending
            // forced password change.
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

            // The server state is stored as JSON text when the reply carries one.
            if (jObj.has("serverState")) {
                final JSONObject serverState = jObj.getJSONObject("serverState");
                final String s = serverState.toString();
                if (!TextUtils.isEmpty(s)) {
                    editor.putString("server_state", s);
                }
            }

            // Defaults to true when absent, and is written on every call.
            boolean displayInProgressVideos = true;
            if (jObj.has("displayInProgressVideos")) {
                displayInProgressVideos = jObj.getBoolean("displayInProgressVideos");
            }
            editor.putBoolean("display_in_progress_videos", displayInProgressVideos);

            // Theme values go to themeSharedPrefs, the store that loadCategorySortOrder reads, and
            // only when both keys are present.
            if (jObj.has("themeURL") && jObj.has("themeID")) {
                SharedPreferences themePrefs = context.getSharedPreferences("themeSharedPrefs", 0);
                final SharedPreferences.Editor themeEditor = themePrefs.edit();
                themeEditor.putString("themeURL", jObj.getString("themeURL"));
                themeEditor.putString("themeID", jObj.getString("themeID"));
                themeEditor.apply();
            }
            // protocolConfig is set before the message list is stored. From then on isDue no
            // longer treats every endpoint as due.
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
        // Compresses the string's platform-default bytes. Closing the GZIPOutputStream writes the
        // gzip trailer, which is why toByteArray comes after close.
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
        // Acknowledges a purge with its type and ids; a null or empty id list sends an empty
        // array. Results are only logged, and no caller is notified.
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
                // The ids keep the caller's order.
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

        // Returns at once when a registration id is stored. Otherwise the SSL probe runs and a
        // POST Lookup with the user's credentials is sent. On success lookup_ts and the returned
        // server address are stored. register follows on each path: after a parsed or unparsed
        // reply, after a failure and when the request cannot be built. getLookup falls back to
        // this on a 400 reply.
        try {
            final String reg = AnaGooglePlaySdkWrapper.getInstance().getRegistrationId(context);
            if (!TextUtils.isEmpty(reg)) {
                Logger.dd("RestWrapper: Registration active");
                return;
            }
            // Runs before the lookup request so the certificate mode is recorded first.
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
            // publicKey must be a String; any other type fails the cast and lands in the catch,
            // which still calls register.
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
                                final String responseJson = new String(responseBody);
                                JSONObject jsApiObj = new JSONObject(responseJson);
                                applyLookupResult(jsApiObj);
                            } catch (final Exception e) {
                                Logger.e("RestWrapper: Cannot parse response from server");
                            }
                            // register runs even when the body failed to parse.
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
     * GET form of Lookup with its parameters in the query string. It reports 0 at once when a
     * lookup already succeeded, and returns without calling the handler when a registration id is
     * stored. On success the server may ask to delay registration: the device details are stored,
     * re-registration is flagged for the next cache fill and the handler gets 0; otherwise
     * register runs now. A 400 reply retries with postLookup, and other failures go to
     * sendErrorResponse.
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

            // buildQueryString drops empty values and URL-encodes the rest. The password is not
            // among these parameters.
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
                                // optBoolean treats a missing or non-boolean key as false, and so
                                // does a body that failed to parse.
                                delayRegistration = jsApiObj.optBoolean("delay_registration");
                            } catch (final Exception e) {
                                Logger.e("RestWrapper: Cannot parse response from server");
                            }
                            if (delayRegistration) {
                                // set flag and just return
                                editor.putBoolean("delay_registration", true);
                                editor.putBoolean("re_register_on_cache_fill", true);
                                // store mobileCountryCode and mobileNETWORKcode, pushToken
                                editor.putString("mobileCountryCode", params.getString("mobileCountryCode"));
                                editor.putString("mobileNetworkCode", params.getString("mobileNetworkCode"));
                                // The caller's push token is stored as the registration id, so a
                                // later getLookup or postLookup returns early.
                                AnaGooglePlaySdkWrapper.getInstance().storeRegistrationId(context, params.getString("pushToken"));
                                AnaGooglePlaySdkWrapper.getInstance().resetRegInProgress();
                                Bundle bundle = new Bundle();
                                handler.send(0, bundle);
                            } else {
                                // immediate registration
                                register(params, handler);
                            }
                            // Applied after register has only been started; register's callbacks
                            // run later.
                            editor.apply();
                        }

                        @Override
                        public void onFailure(int status, Map<String, List<String>> headers, byte[] responseBody, final Throwable error) {
                            // A 400 reply to the GET form retries the lookup as a POST that also
                            // carries the password.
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

        // Blocking topic-list fetch. Returns the topicList array, or null when skipped, on a
        // non-200 reply or on error. readJsonContent gives an empty object for a bad body; get
        // then throws for the missing key, and the exception is caught.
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
                updateTimestamp(dataUrl, status);
                if (status == HttpStatus.SC_OK) {
                    final JSONObject readJsonContent = readJsonContent(response.getEntity().getContent());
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

    protected void sendTopicStatus() {

        // Sends the ids of subscribed topics when a vocId exists, the endpoint is due and the
        // topic-subscription-changed flag is set. When no topic is subscribed nothing is sent and
        // the flag stays set. Success clears the flag and refreshes the due timestamp.
        final String vocId = AnaUtils.getVocId(context);
        final String dataUrl = "Anaina/v0/topic_status";
        if (!TextUtils.isEmpty(vocId) && isDue(dataUrl)) {
            // check if any changes are there from last call
            if (AnaUtils.isTopicSubscriptionchanged(context)) {
                final String requestUrl = getBaseUrl() + dataUrl;
                try {
                    // The selection limits the query to rows whose subscribed column is 1.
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
                                        updateTimestamp(dataUrl, status);
                                        Logger.d("RestWrapper: Successfully sent topic status to server");
                                        // Cleared only on success, so a failed send is retried on
                                        // a later call.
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


	/**
	 * JSON keys of the analytics upload body built in uploadAnalytics.
	 */
	private static final String APP_VERSION = "version";
	private static final String APP_PLATFORM = "platform";
	private static final String APP_HOST_APP_VERSION = "hostAppVersion";
	private static final String APP_SERVER_STATE = "serverState";
	private static final String APP_DEVICE_TYPE = "deviceType";
	private static final String APP_SESSION_LENGTH = "sessionLength";
	private static final String APP_WEBACC_HTTP = "urlList";
	private static final String APP_USER_EVENTS = "userEvents";
	private static final String APP_LOG_EVENTS = "logEvents";
	private static final String APP_DEBUG_RECORD = "debug_record";
	static final String APP_CARRIER = "carrier";

	protected void sendAnalytics(final boolean disabling) {
		// Uploads stored analytics on a new background thread when log_analytics is on and no
		// upload is running. Each batch fills an AnaWebAnalyticsRecord in priority order: a
		// one-off debug report, HTTP stats, then user events and log events while space remains.
		// Batches continue while each one comes back full and disabling is false. An empty batch
		// or a failed upload ends the loop, and the running flag is cleared in finally.
		boolean trackAnalytics = VocAccelerator.getInstance().getSecurePreferenceBoolean("log_analytics", false);

		Logger.d("RestWrapper: capture analytics: " + trackAnalytics);

		if (!trackAnalytics || isAnalyticsRunning()) {
			return;
		}

		// Set before the thread starts, so a later call made while this upload is pending sees it
		// as running.
		setAnalyticsRunning(true);

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					deleteExpiredStats();
					boolean hasMore = true;
					boolean isDebugRecordPosted = false;
					int batch = 1;
					boolean debugLogsEnabled = VocAccelerator.getInstance().getSecurePreferenceBoolean("debug_logs", false);

					// keep sending batches while they come back full, unless only one batch is wanted
					while (hasMore) {
						Logger.d("RestWrapper: sendWebAccAnalytics: Preparing batch#" + batch);
						AnaWebAnalyticsRecord<StatusReport> webAnalyticsRecord = new AnaWebAnalyticsRecord<>();

						// The debug report goes into the first batch only.
						if (!isDebugRecordPosted && debugLogsEnabled) {
							webAnalyticsRecord.setDebugRecord(StatusReport.create(context));
							isDebugRecordPosted = true;
						}

						// spaceLeft caps each read so the record stays within its capacity. The
						// ids of read rows go into the record for deletion after upload.
						webAnalyticsRecord.setHttpRecordData(readHttpStats(webAnalyticsRecord.getHttpRecordIds(), webAnalyticsRecord.spaceLeft()));
						if (!webAnalyticsRecord.isFull()) {
							webAnalyticsRecord.setUserEventRecordData(readUserEventStats(webAnalyticsRecord.getUserEventRecordIds(), webAnalyticsRecord.spaceLeft()));
							if (!webAnalyticsRecord.isFull())
								webAnalyticsRecord.setLogEventRecordData(readLogEventStats(webAnalyticsRecord.getLogEventRecordIds(), webAnalyticsRecord.spaceLeft()));
						}

						batch++;
						// Stops when nothing was read or the upload failed. Rows of a failed batch
						// stay unless the feature flags changed.
						if (webAnalyticsRecord.isEmpty() || !uploadAnalytics(webAnalyticsRecord)) {
							return;
						}

						// A full record suggests more rows remain; disabling limits the run to one
						// batch.
						hasMore = webAnalyticsRecord.isFull() && !disabling;
					}
				} catch (Exception e) {
					Logger.e("RestWrapper: Exception in sendWebAccAnalytics, error message = " + e.getMessage());
				} finally {
					setAnalyticsRunning(false);
				}
			}
		}).start();

	}

	private void deleteExpiredStats() {
		// Drops rows older than seven days: HTTP, session and log-event rows by timestamp, user
		// events by stop time. Example: at 1,000,000,000 ms the cut-off is 1,000,000,000 minus
		// 604,800,000, that is 395,200,000.
		String where = "timestamp < " + (System.currentTimeMillis() - ANALYTICS_RETENTION_MS);

		context.getContentResolver().delete(AnaProviderContract.HTTP_CONSUMPTION_STATS_URI, where, null);
		context.getContentResolver().delete(AnaProviderContract.ACTIVITY_SESSION_STATS_URI, where, null);
		context.getContentResolver().delete(AnaProviderContract.EVENT_LOG_URI, where, null);

		where = "stoptime < " + (System.currentTimeMillis() - ANALYTICS_RETENTION_MS);

		context.getContentResolver().delete(AnaProviderContract.USER_EVENTS_URI, where, null);
	}

	protected boolean uploadAnalytics(AnaWebAnalyticsRecord<StatusReport> webAnalyticsRecord) {
		// Blocking upload of one batch to analyticsUpload with device, network and AB-group
		// context; returns true only on a 200 reply. On success the sent counts are added to
		// running totals, the upload time is recorded and the sent rows are deleted by id. On
		// failure the rows stay, unless the flag snapshot differs from the stored flags, in which
		// case they are deleted anyway. Nothing is sent without a vocId.
		String vocId = AnaUtils.getVocId(context);
		AkaSyncHttpClient httpClient = new AkaSyncHttpClient(context);
		HttpPost httpRequest = new HttpPost(getAnalyticsUploadUrl());

		boolean respPostStats = false;

		if(!vocId.isEmpty()) {
			try {
				JSONObject sdkStatus = new JSONObject();
				sdkStatus.put(APP_VERSION, AnaUtils.getBuildVersion());
				sdkStatus.put(APP_HOST_APP_VERSION, AnaUtils.getHostAppVersion(this.context));
				sdkStatus.put(APP_PLATFORM, "Android");
				sdkStatus.put(APP_SERVER_STATE, AnaUtils.getServerState(this.context));

				// Model and OS release, joined by a space.
				String device = Build.MODEL + " " + Build.VERSION.RELEASE;
				sdkStatus.put(APP_DEVICE_TYPE, device);

				// false means carrier and location fields follow the stored get_carrier and
				// get_location flags.
				JSONObject cellParams = this.buildNetworkParams(false);
				sdkStatus.put("cellParams", cellParams);
				sdkStatus.put("abGroups", this.buildAbGroups());

				boolean session = VocAccelerator.getInstance().getSecurePreferenceBoolean("store_session", false);
				Logger.dd("RestWrapper: capture session length: " + session);
				// Filled by getSessionLength with the id of every session row it summed, so
				// exactly those rows are deleted after upload.
				List<Integer> sessionStatsRecords = new ArrayList<>();
				if (session) {
					sdkStatus.put(APP_SESSION_LENGTH, getSessionLength(sessionStatsRecords));
				}

				boolean getCarrierInfo = VocAccelerator.getInstance().getSecurePreferenceBoolean("get_carrier", false);
				Logger.dd("RestWrapper: get carrier info: " + getCarrierInfo);
				if (getCarrierInfo) {
					String carrier = AnaUtils.getCarrier(context);
					if (!TextUtils.isEmpty(carrier)) {
						sdkStatus.put(APP_CARRIER, carrier);
					} else {
						Logger.e("RestWrapper: Unable to get carrier info.");
					}
				}

				sdkStatus.put(APP_WEBACC_HTTP, webAnalyticsRecord.getHttpRecordData());
				sdkStatus.put(APP_USER_EVENTS, webAnalyticsRecord.getUserEventRecordData());
				sdkStatus.put(APP_LOG_EVENTS, webAnalyticsRecord.getLogEventRecordData());

				if (webAnalyticsRecord.getDebugRecord() != null) {
					sdkStatus.put(APP_DEBUG_RECORD, webAnalyticsRecord.getDebugRecord().getReport());
				}

				byte[] jsonToGzip = gzip(sdkStatus.toString());

				Logger.d("RestWrapper: upload sz " + jsonToGzip.length);

				httpRequest.setEntity(new ByteArrayEntity(jsonToGzip));
				httpRequest.setHeader("Content-type", "application/json");
				httpRequest.setHeader("Content-Encoding", "gzip");

				String netinfo = VocAccelerator.getInstance().getHeaderString(false);
				if (!TextUtils.isEmpty(netinfo)) {
					httpRequest.setHeader("Akamai-Mobile-Connectivity", netinfo);
				}

				HttpResponse httpResponse = httpClient.execute(httpRequest);
				int statusCode = httpResponse.getStatusLine().getStatusCode();
				Logger.d("RestWrapper: sendWebAccAnalytics: " + statusCode);
				if (statusCode == 200) {
					SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(this.context);
					// Running totals per record type. clearLocalState resets them to 0 on a full
					// reset.
					int updatedHttpStatsCount = prefs.getInt("http_stats_count", 0) +
							webAnalyticsRecord.getHttpRecordData().length();

					int updatedLogEventsCount = prefs.getInt("log_events_count", 0) +
							webAnalyticsRecord.getLogEventRecordData().length();

					int updatedUserEventsCount = prefs.getInt("user_events_count", 0) +
							webAnalyticsRecord.getUserEventRecordData().length();

					prefs.edit().putInt("http_stats_count", updatedHttpStatsCount)
							.putInt("log_events_count", updatedLogEventsCount)
							.putInt("user_events_count", updatedUserEventsCount)
							.putLong("lastanalyticsupload_ts", System.currentTimeMillis()).apply();

					Logger.d("RestWrapper: Clearing stats...: " + webAnalyticsRecord);
					deleteUploadedStats(sessionStatsRecords, webAnalyticsRecord);

					respPostStats = true;
				} else {
					Logger.e("RestWrapper: Analytics upload failure " + statusCode + ", response: " + readResponseString(httpResponse));
					// collectSettings takes a snapshot of five acceleration flags, and
					// hasChangedSettings compares it with the stored values.
					if (hasChangedSettings(collectSettings())) {
						deleteUploadedStats(sessionStatsRecords, webAnalyticsRecord);
					}
				}
			}
			catch(Exception ex) {
				// log and move on
				Logger.e("RestWrapper: Exception sending analytics to server", ex);
				// Don't throw the exception
			}
		}

		return respPostStats;
	}

	private void deleteUploadedStats(List<Integer> sessionStatsRecords, AnaWebAnalyticsRecord analyticsRecord) {
		// Deletes by explicit _id lists, so rows added during the upload survive. An empty list
		// skips its table.
		String where;
		try {
			if (!sessionStatsRecords.isEmpty()) {
				where = buildInClause(BaseColumns._ID, sessionStatsRecords);
				context.getContentResolver().delete(AnaProviderContract.ACTIVITY_SESSION_STATS_URI, where, null);
			}

			if (!analyticsRecord.getHttpRecordIds().isEmpty()) {
				where = buildInClause(BaseColumns._ID, analyticsRecord.getHttpRecordIds());
				context.getContentResolver().delete(AnaProviderContract.HTTP_CONSUMPTION_STATS_URI, where, null);
			}

			if (!analyticsRecord.getUserEventRecordIds().isEmpty()) {
				where = buildInClause(BaseColumns._ID, analyticsRecord.getUserEventRecordIds());
				context.getContentResolver().delete(AnaProviderContract.USER_EVENTS_URI, where, null);
			}

			if (!analyticsRecord.getLogEventRecordIds().isEmpty()) {
				where = buildInClause(BaseColumns._ID, analyticsRecord.getLogEventRecordIds());
				context.getContentResolver().delete(AnaProviderContract.EVENT_LOG_URI, where, null);
			}
		} catch (Exception ex) {
			Logger.e("RestWrapper: Unable to delete stats: "+ ex);
		}
	}

	private synchronized static boolean isAnalyticsRunning() {
		return analyticsRunning;
	}

	private synchronized static void setAnalyticsRunning(boolean running) {
		analyticsRunning = running;
	}

	private String buildInClause(String columnName, List<Integer> ids) {
		// Example: column _id with ids 3, 7 and 9 gives _id IN (3,7,9). An empty list gives an
		// empty string, which the callers avoid by checking for emptiness first.
		StringBuilder whereInClause = new StringBuilder();
		int idsCount = ids.size();
		if (idsCount > 0) {
			whereInClause.append(columnName).append(" IN (");
			for (int i = 0; i < idsCount; i++) {
				whereInClause.append(ids.get(i));
				if (i != (idsCount - 1)) {
					whereInClause.append(",");
				}
			}

			whereInClause.append(")");
		}

		return whereInClause.toString();
	}

	private JSONArray readLogEventStats(List<Integer> webEventStatsRecords, int maxRecordsToGet) {
		// Reads up to maxRecordsToGet of the oldest log events by _id and groups their timestamps
		// by event name, one JSON object per name. Every read id is added to webEventStatsRecords
		// for deletion after upload. On error, what was built so far is returned.
		JSONArray logEventsStats = new JSONArray();
		Cursor cursor;
		// group by event name
		Map<String, List<Long>> eventsList = new HashMap<>();
		// The limit rides on the sort order: a maximum of 50 gives _id ASC LIMIT 50.
		String sortOrder = BaseColumns._ID + " ASC LIMIT " + maxRecordsToGet;

		try {
			cursor = context.getContentResolver().query(
					AnaProviderContract.EVENT_LOG_URI,
					null,
					null,
					null,
					sortOrder);

			if (cursor != null) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					String eventName = cursor.getString(cursor.getColumnIndex("name"));
					long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));

					List<Long> timestamps = eventsList.get(eventName);
					if (timestamps == null) {
						timestamps = new ArrayList<>();
					}
					timestamps.add(timestamp);
					eventsList.put(eventName, timestamps);

					webEventStatsRecords.add(cursor.getInt(cursor.getColumnIndex(BaseColumns._ID)));
					cursor.moveToNext();
				}

				cursor.close();
			}

			// Event groups come out in HashMap order; timestamps within a group stay in _id order.
			for (Map.Entry<String, List<Long>> stats : eventsList.entrySet()) {
				JSONObject logEventsStat = new JSONObject();
				logEventsStat.put("name", stats.getKey());

				JSONArray timeStamps = new JSONArray();
				for (Long timestamp : stats.getValue()) {
					timeStamps.put(timestamp.longValue());
				}

				logEventsStat.put("timeStamp", timeStamps);

				logEventsStats.put(logEventsStat);
			}

		} catch (Exception ex) {
			Logger.d("RestWrapper: Exception getting log event stats: " + ex);
		}
		return logEventsStats;
	}

	private JSONArray readUserEventStats(List<Integer> webEventStatsRecords, int maxRecordsToGet) {
		// One JSON object per user event, oldest first, up to maxRecordsToGet. Each read id is
		// recorded for deletion after upload.
		JSONArray userEventsStats = new JSONArray();
		Cursor cursor;
		String sortOrder = BaseColumns._ID + " ASC LIMIT " + maxRecordsToGet;

		try {
			cursor = context.getContentResolver().query(
					AnaProviderContract.USER_EVENTS_URI,
					null,
					null,
					null,
					sortOrder);

			if (cursor != null) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					JSONObject userEventStat = new JSONObject();
					userEventStat.put("name", cursor.getString(cursor.getColumnIndex("name")));
					userEventStat.put("startTime", cursor.getLong(cursor.getColumnIndex("starttime")));
					userEventStat.put("stopTime", cursor.getLong(cursor.getColumnIndex("stoptime")));
					String connTypeStr = cursor.getString(cursor.getColumnIndex("connectiontype"));
					// A null or empty connection type is sent as an empty string.
					userEventStat.put("connectionType", TextUtils.isEmpty(connTypeStr) ? "" : connTypeStr);

					userEventsStats.put(userEventStat);

					webEventStatsRecords.add(cursor.getInt(cursor.getColumnIndex(BaseColumns._ID)));
					cursor.moveToNext();
				}

				cursor.close();
			}

		} catch (Exception ex) {
			Logger.d("RestWrapper: Exception getting user event stats: " + ex);
		}
		return userEventsStats;
	}

	private JSONArray readHttpStats(List<Integer> httpStatsRecords, int maxRecordsToGet) {
		// Builds one JSON object per stored HTTP request, oldest first, up to maxRecordsToGet, and
		// records each _id for later deletion.
		JSONArray httpStats = new JSONArray();
		Cursor cursor;
		String sortOrder = BaseColumns._ID + " ASC LIMIT " + maxRecordsToGet;

		try {
			cursor = context.getContentResolver().query(
					AnaProviderContract.HTTP_CONSUMPTION_STATS_URI,
					null,
					null,
					null,
					sortOrder);

			if (cursor != null) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					JSONObject httpStat = new JSONObject();
					httpStat.put("url", cursor.getString(cursor.getColumnIndex("url")));
					httpStat.put("uniqueId", cursor.getString(cursor.getColumnIndex("feedid")));
					httpStat.put("type", cursor.getString(cursor.getColumnIndex("downloadtype")));
					httpStat.put("timeStamp", cursor.getLong(cursor.getColumnIndex("timestamp")));
					httpStat.put("duration", cursor.getLong(cursor.getColumnIndex("duration")));
					httpStat.put("ttfb", cursor.getLong(cursor.getColumnIndex("ttfb")));
					httpStat.put("batteryLevel", cursor.getInt(cursor.getColumnIndex("batterylevel")));
					httpStat.put("isCharging", cursor.getString(cursor.getColumnIndex("ischarging")));
					httpStat.put("connectionType", cursor.getString(cursor.getColumnIndex("connectiontype")));
					httpStat.put("location", cursor.getString(cursor.getColumnIndex("location")));
					httpStat.put("responseCode", cursor.getInt(cursor.getColumnIndex("respcode")));
					httpStat.put("requestHeaderSize", cursor.getLong(cursor.getColumnIndex("requestheadersize")));
					httpStat.put("responseHeaderSize", cursor.getLong(cursor.getColumnIndex("responseheadersize")));
					httpStat.put("contentLength", cursor.getLong(cursor.getColumnIndex("contentlength")));
					httpStat.put("mimeType", cursor.getString(cursor.getColumnIndex("mimetype")));
					httpStat.put("mpType", cursor.getInt(cursor.getColumnIndex("mptype")));
					int mpMethod = cursor.getInt(cursor.getColumnIndex("mpmethod"));
					// When mpMethod is -1, mpMethod, mpWinner and both try counts are left out.
					if (mpMethod != -1) {
						httpStat.put("mpMethod", mpMethod);
						httpStat.put("mpWinner", cursor.getInt(cursor.getColumnIndex("mpwinner")));
						httpStat.put("v6Tries", cursor.getInt(cursor.getColumnIndex("v6Tries")));
						httpStat.put("v4Tries", cursor.getInt(cursor.getColumnIndex("v4Tries")));
					}
					// isQuic is included only while use_quic is on and getCronetEngine returns an
					// engine.
					boolean useQuic = VocAccelerator.getInstance().getSecurePreferenceBoolean("use_quic", false);
					if (useQuic && VocAccelerator.getInstance().getCronetEngine() != null) {
						httpStat.put("isQuic", cursor.getInt(cursor.getColumnIndex("quicEnabled")));
					}
					httpStat.put("serverProfile", cursor.getString(cursor.getColumnIndex("serverprofile")));
					httpStat.put("amcId", cursor.getString(cursor.getColumnIndex("amcid")));
					httpStat.put("requestType", cursor.getString(cursor.getColumnIndex("requestType")));

					httpStats.put(httpStat);

					httpStatsRecords.add(cursor.getInt(cursor.getColumnIndex(BaseColumns._ID)));
					cursor.moveToNext();
				}

				cursor.close();
			}

		} catch (Exception ex) {
			Logger.d("RestWrapper: Exception getting http stats: " + ex);
		}
		return httpStats;
	}

	private long getSessionLength(List<Integer> sessionStatsRecords) {
		// Sums the duration of every session row and records their ids. The query has no limit, so
		// the sum covers all stored rows.
		long totalSessionLength = 0;
		Cursor cursor;

		try {
			cursor = context.getContentResolver().query(
					AnaProviderContract.ACTIVITY_SESSION_STATS_URI,
					null,
					null,
					null,
					null);

			if (cursor != null) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					int id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
					totalSessionLength += cursor.getLong(cursor.getColumnIndex("duration"));
					sessionStatsRecords.add(id);
					cursor.moveToNext();
				}

				cursor.close();
			}

		}catch (Exception ex) {
			Logger.d("RestWrapper: Exception getting session length: " + ex);
		}

		return totalSessionLength;
	}

    private void scheduleContentAlarm() {
        // Schedules a repeating wake-up broadcast of the VocContentScheduler action, first two
        // hours from now and then every 7,200,000 ms. Request code 1 with FLAG_UPDATE_CURRENT
        // reuses one PendingIntent, and setRepeating replaces an alarm already set for it, so
        // repeated calls do not add more alarms.
        Context ctx = this.context;
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("com.akamai.android.sdk.internal.VocContentScheduler");

        PendingIntent sender = PendingIntent.getBroadcast(this.context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// repeats every two hours
		am.setRepeating(AlarmManager.RTC_WAKEUP,
				System.currentTimeMillis() + 7200000L,
				7200000L,
				sender);
	}

	private void clearLocalState(boolean resetCache) {
		// Drops registration state after an unregister, a rejected token or an invalid vocId. Each
		// call clears cookies, vocId, capability flags, plain-preference tokens, the active quota
		// keys, lookup and quota timestamps, server edit mode, pending cache moves and the config,
		// policy and unsent-segment keys, then queues a CLEAR_CACHE job. resetCache also clears
		// the registration id, server state, analytics counters and topics, and empties the
		// statistics, segment, message-list and deleted-feed tables.
		try {
			// Only a java.net CookieManager installed as the default handler is cleared. Anything
			// else fails the cast or the null access, and the error is ignored.
			CookieManager cm = (CookieManager) CookieManager.getDefault();
			cm.getCookieStore().removeAll();
		} catch (Exception e) {
		}
		SharedPreferences sharedPreferences = AnaUtils.getSDKSharedPreferences(context);

		SharedPreferences.Editor editor = sharedPreferences.edit();
		// the registration id is only cleared on a full reset
		if (resetCache) {
			editor.putString("registration_id", "");
		}
		editor.putString("voc_id", "");
		resetCapabilities(resetCache);
		// Only the keys of the active quota scheme are zeroed.
		if (!sharedPreferences.getBoolean("use_new_quota_values", false)) {
			editor.putString("daily_quota_type", "");
			editor.putLong("daily_download_quota", 0);
			editor.putLong("daily_quota_usage", 0);
		} else {
			editor.putLong("daily_wifi_quota", 0);
			editor.putLong("daily_quota_usage_wifi", 0);
			editor.putLong("daily_cellular_quota", 0);
			editor.putLong("daily_quota_usage_cellular", 0);
		}
		editor.putLong("lookup_ts", 0);
		editor.putLong("daily_quota_ts", 0);
		editor.putString("server_edit", "");
		editor.putString("access_token", "");
		editor.putString("refresh_token", "");
		editor.putLong("token_expiry", 0);
		if (resetCache) {
			editor.putString("server_state", "");
		}
		editor.putBoolean("cache_move_pending", false);
		editor.putString("com.akamai.anaina.MOVE_CACHE_SOURCE_LOCATION", "");
		editor.putString("com.akamai.anaina.MOVE_CACHE_DEST_LOCATION", "");

		if (resetCache) {
			editor.putInt("http_stats_count", 0);
			editor.putInt("log_events_count", 0);
			editor.putInt("user_events_count", 0);
			editor.putString("gcm_subscribed_topics", "");

			context.getContentResolver().delete(AnaProviderContract.HTTP_CONSUMPTION_STATS_URI, null, null);
			context.getContentResolver().delete(AnaProviderContract.USER_EVENTS_URI, null, null);
			context.getContentResolver().delete(AnaProviderContract.EVENT_LOG_URI, null, null);
			context.getContentResolver().delete(Uri.parse(AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION.toString()), null, null);
			context.getContentResolver().delete(AnaProviderContract.DOWNLOAD_STATS_URI, null, null);
			context.getContentResolver().delete(AnaProviderContract.CONSUMPTION_STATS_URI, null, null);
			// With the message list emptied, isDue finds no row for any endpoint and reports it as
			// not due while protocolConfig stays true.
			context.getContentResolver().delete(AnaProviderContract.MESSAGELIST_URI, null, null);
			context.getContentResolver().delete(AnaProviderContract.DELETED_FEEDS_URI, null, null);
			context.getContentResolver().delete(AnaProviderContract.RATING_STATS_URI, null, null);
			context.getContentResolver().delete(AnaProviderContract.ACTIVITY_SESSION_STATS_URI, null, null);
		}
		editor.remove("config_ts");
		editor.remove("policy_ts");
		editor.remove("segments_not_send");
		editor.apply();

		DownloadStatsUpdater.getInstance(this.context).resetStats();

		Intent cacheIntent = new Intent(this.context, AnaCacheService.class);
		cacheIntent.setAction("com.akamai.anaina.CLEAR_CACHE");
		AnaCacheService.enqueueWork(this.context, cacheIntent);
	}

	private synchronized static String getAccessToken(Context context) {
		// Returns the access token from the secure preferences. A token found only in the plain
		// SDK preferences is moved into the encrypted store and removed from the plain ones. When
		// both are empty, an empty value is written to the encrypted store and an empty string
		// returned. Static and synchronized, so calls from all instances run one at a time.
		SharedPreferences sharedPreferences = AnaUtils.getSDKSharedPreferences(context);

		// fall back to the plain shared preferences and move the value into the secure preferences
		String access_token = VocAccelerator.getInstance().getSecurePreferenceString("access_token", "");
		if(access_token.isEmpty()) {
			access_token = sharedPreferences.getString("access_token", "");
			EncryptedPrefs encryptedPrefs = new EncryptedPrefs(context);
			try {
				encryptedPrefs.putEncrypted("access_token", access_token);
				sharedPreferences.edit().remove("access_token").apply();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return access_token;
	}

	private synchronized static String getRefreshToken(Context context) {

		SharedPreferences sharedPreferences = AnaUtils.getSDKSharedPreferences(context);

		// fall back to the plain shared preferences and move the value into the secure preferences
		String refresh_token = VocAccelerator.getInstance().getSecurePreferenceString("refresh_token", "");

		if(refresh_token.isEmpty()) {
			refresh_token = sharedPreferences.getString("refresh_token", "");
			EncryptedPrefs encryptedPrefs = new EncryptedPrefs(context);
			try {
				encryptedPrefs.putEncrypted("refresh_token" , refresh_token);
				sharedPreferences.edit().remove("refresh_token").apply();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return refresh_token;
	}

	/**
	 * 400, 401 and 403 are the codes that make sendStatus start a token refresh.
	 */
	private boolean isAuthFailure(int code) {
		return (code == 403) || code == 400 || code == 401;
	}

	private void applyLookupResult(JSONObject responseJson) {
		// Reads serverdomainname and serverState from a Lookup reply. Missing keys pass empty
		// strings, which saveServerAddress ignores.
		String domainName = "";
		String serverState = "";
		try {
			if (responseJson.has("serverdomainname")) {
				domainName = responseJson.getString("serverdomainname");
				Logger.d("RestWrapper: Domain Lookup success " + domainName);
			}
			if(responseJson.has("serverState")) {
				JSONObject serverStateJson = responseJson.getJSONObject("serverState");
				serverState = serverStateJson.toString();
			}

			saveServerAddress(domainName, serverState);

		} catch (JSONException e) {
			Logger.d("RestWrapper: " + " updateLookupState ", e);
		}
	}

	public void resetAndNotify(final VocService.VocAysncResponseHandler handler) {
		// Full local reset without contacting the server; afterwards the handler, if any, gets 0.
		clearLocalState(true);
		if (handler != null) {
			handler.send(0, new Bundle());
		}
	}



    //cellular and location parameters
    private JSONObject buildNetworkParams(boolean forceAnalytics) {
        // Builds cellParams. Carrier fields (country and network codes, GSM cell and signal
        // strength) are added when forceAnalytics is set or get_carrier is on. The radio type is
        // added whenever it is known, and a rounded location when forceAnalytics is set or
        // get_location is on. Status reports pass true and analytics uploads pass false.
        JSONObject cellParams = new JSONObject();
        try {
            String countryCode = "", mobileNetworkCode = "", locationAreaCode = "", cellID = "";
            boolean isCarrierEnabled = VocAccelerator.getInstance().getSecurePreferenceBoolean("get_carrier", false);
            if(forceAnalytics || isCarrierEnabled ) {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                String networkOperator = telephonyManager.getSimOperator();
                if (networkOperator != null) {
                    try {
                        // The SIM operator string is split after three characters: 12345 gives 123
                        // and 45. A shorter string throws, and both values stay empty.
                        countryCode = networkOperator.substring(0, 3);
                        mobileNetworkCode = networkOperator.substring(3);
                    } catch (Exception ignore) {
                    }
                }
                // Cell location is read only on GSM phones, the type the cast to GsmCellLocation
                // needs.
                if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
                    try {
                        GsmCellLocation location = (GsmCellLocation) telephonyManager.getCellLocation();
                        if (location != null) {
                            // Sent as lowercase hex: 4660 becomes 1234.
                            locationAreaCode = Integer.toHexString(location.getLac());
                            cellID = Integer.toHexString(location.getCid());
                        }
                    } catch (Exception e) {
                        Logger.d("RestWrapper: Exception getting cell location ", e);
                    }
                }
                if (!TextUtils.isEmpty(countryCode)) {
                    cellParams.put("mcc", countryCode);
                }
                if (!TextUtils.isEmpty(countryCode)) {
                    cellParams.put("mnc", mobileNetworkCode);
                }
                if (!TextUtils.isEmpty(locationAreaCode)) {
                    cellParams.put("lac", locationAreaCode);
                }
                if (!TextUtils.isEmpty(cellID)) {
                    cellParams.put("cellId", cellID);
                }
                cellParams.put("sgs", AnaUtils.getSignalStrength(context));
            }

            // Added independently of forceAnalytics and the carrier flag.
            String ratType = AnaUtils.getNetworkTypeName(context);
            if (!TextUtils.isEmpty(ratType))
                cellParams.put("ratType", ratType);
            boolean isGeolocationEnabled = VocAccelerator.getInstance().getSecurePreferenceBoolean("get_location", false);
            if(forceAnalytics || isGeolocationEnabled) {
                Location loc = AnaUtils.getLocation(context);
                JSONObject geoloc = new JSONObject();
                if (loc != null) {
                    try {
                        DecimalFormat decimalFormat;
                        // #.#### keeps at most four decimals and drops trailing zeros, using the
                        // default locale's separator: 12.345678 becomes 12.3457, and 3.1 stays
                        // 3.1.
                        decimalFormat = new DecimalFormat("#.####");
                        geoloc.put("latitude", decimalFormat.format(loc.getLatitude()));
                        geoloc.put("longitude", decimalFormat.format(loc.getLongitude()));
                        geoloc.put("accuracy", decimalFormat.format(loc.getAccuracy()));
                        cellParams.put("geolocation", geoloc);
                    } catch (Exception e) {
                        Logger.d("RestWrapper: Exception getting location ", e);
                    }
                }
            }
        } catch (Exception e) {
            Logger.e("RestWrapper Unable to create cell params object " + e);
        }
        return cellParams;
    }

    //current ab group settings of the sdk
    private JSONObject buildAbGroups() {
        // Reports the stored state of the six feature flags that applyCapabilities can set by
        // sample roll.
        JSONObject abgroups = new JSONObject();
        try {
            abgroups.put("quic", VocAccelerator.getInstance().getSecurePreferenceBoolean("use_quic", false));
            abgroups.put("universalCache", VocAccelerator.getInstance().getSecurePreferenceBoolean("universal_cache", false));
            abgroups.put("tcpOptimization", VocAccelerator.getInstance().getSecurePreferenceBoolean("transport_opt", false));
            abgroups.put("multiPath", VocAccelerator.getInstance().getSecurePreferenceBoolean("use_multipath", false));
            abgroups.put("networkQuality", VocAccelerator.getInstance().getSecurePreferenceBoolean("congestion_control", false));
            abgroups.put("aic", VocAccelerator.getInstance().getSecurePreferenceBoolean("use_aic", false));
        } catch (Exception e) {
            Logger.e("RestWrapper Unable to create AB groups object " + e);
        }
        return abgroups;
    }

    /*
     Looks up the provider database and checks to see if there is an endpoint that is due for downloading or analytics upload
    */
    private synchronized boolean isDue(String endpoint) {

        // Without a stored protocol config every endpoint is due.
        boolean hasProtocolConfig = AnaUtils.getSDKSharedPreferences(context).getBoolean("protocolConfig", false);
        if (!hasProtocolConfig) return true;
        // An endpoint is due once at least frequency ms have passed since its last 2xx timestamp.
        // Lowercasing matches the keys written by storeProtocolConfig. No row for the endpoint, or
        // a null cursor, means not due. Example: frequency 300,000, timestamp 1,000,000 and now
        // 1,250,000 give 250,000, so not due; at 1,300,000 it is due. Synchronized on this
        // instance.
        endpoint = endpoint.toLowerCase();
        boolean d = false;
        long freq = 0, updated = 0;
        String[] cols = new String[]{"frequency", "timestamp"};
        String where = "endpoint=?";
        String[] whereargs = new String[]{endpoint};
        Cursor cursor = context.getContentResolver().query(AnaProviderContract.MESSAGELIST_URI, cols, where, whereargs, null);
        if (null == cursor) return d;
        if (cursor.moveToFirst()) {
            freq = cursor.getLong(0);
            updated = cursor.getLong(1);
            long curr = System.currentTimeMillis();
            if (curr - updated >= freq) {
                d = true;
            }
        }
        if (null != cursor) {
            cursor.close();
        }
        return d;
    }

    /*
    Updates the timestamp of an endpoint after successful download or upload
     */
    private void updateTimestamp(String endpoint, int responseCode) {
        // Only 2xx codes restart the interval. The update touches existing rows only, so an
        // endpoint missing from the message list stays absent.
        if (responseCode >= 200 && responseCode < 300) {
            endpoint = endpoint.toLowerCase();
            String where = "endpoint=?";
            String[] whereargs = new String[]{endpoint};
            ContentValues cv = new ContentValues();
            cv.put("timestamp", System.currentTimeMillis());
            context.getContentResolver().update(AnaProviderContract.MESSAGELIST_URI, cv, where, whereargs);
        }
    }

    /*
     builds a query string from the non-empty params
    */
    private String buildQueryString(HashMap<String, String> params) {
        // Example: platform Android and an empty userId give platform=Android. With no non-empty
        // values the result is an empty string.
        StringBuilder sb = new StringBuilder();
        // HashMap iteration order is unspecified, so parameter order in the result can vary;
        // values are URL encoded before they are appended.
        for (String key : params.keySet()) {
            String val = params.get(key);
            if (!TextUtils.isEmpty(val)) {
                sb.append(key);
                sb.append("=");
                sb.append(Uri.encode(val));
                sb.append("&");
            }
        }
        if (sb.length() > 0) {
            String str = sb.substring(0, sb.length() - 1);
            return str;
        }
        return sb.toString();
    }

    /*
    Sends an error response to the handler
    */

    private void sendErrorResponse(int statusCode, byte[] response, VocService.VocAysncResponseHandler responseHandler) {
        // Reports a failure to the handler with the Error field of a JSON body, or Login error
        // when there is no body or it cannot be parsed. A status of 0 becomes 1 because 0 is the
        // code the success paths send.
        String msg = "Login error";
        try {
            // parse json
            if (response != null) {
                String responseBody = new String(response, "UTF-8");
                Logger.e("RestWrapper: failure response: " + responseBody);
                JSONObject error = new JSONObject(responseBody);
                msg = error.getString("Error");
            }
        } catch (Exception e) {
            Logger.e("RestWrapper: " + e.toString());
        }

        if (statusCode == 0) {
            statusCode = 1;
        }
        Bundle data = new Bundle();
        data.putString("error_message", msg);
        responseHandler.send(statusCode, data);
    }

    protected void maybeUploadAnalytics() {
        // Starts a single-batch analytics upload, with disabling true, in SDK context 2 when
        // upload_analytics_oop is on and the last successful upload is more than 86,400,000 ms
        // (one day) old. Only a successful uploadAnalytics writes lastanalyticsupload_ts, so
        // failures leave the next call eligible.
        boolean uploadEnabled = false;
        int sdkContext = AnaUtils.getSDKContext(context);
        // uploads only run in SDK context 2
        if (sdkContext == 2) {
            uploadEnabled = true;
        }
        boolean protocolOopEnabled = VocAccelerator.getInstance().getSecurePreferenceBoolean("upload_analytics_oop", false);
        if (!uploadEnabled || !protocolOopEnabled) {
            return;
        }
        //upload when the last upload is more than a day old
        long lastUploadTs, currentTs;
        lastUploadTs = AnaUtils.getSDKSharedPreferences(context).getLong("lastanalyticsupload_ts", 0);
        currentTs = System.currentTimeMillis();
        if ((currentTs - lastUploadTs) > 86400000) {
            sendAnalytics(true);
        }
    }

    private boolean hasChangedSettings(HashMap<String, Boolean> currentSettings) {
        // True when any flag in currentSettings differs from the stored secure value, read with
        // false as default. Null or empty input gives false.
        boolean hasSettingsChanged = false;
        if (currentSettings == null || currentSettings.isEmpty()) return hasSettingsChanged;
        for (String key : currentSettings.keySet()) {
            boolean preferenceValue = VocAccelerator.getInstance().getSecurePreferenceBoolean(key, false);
            if (currentSettings.get(key) != preferenceValue) {
                hasSettingsChanged = true;
                break;
            }
        }
        return hasSettingsChanged;
    }

    private HashMap<String, Boolean> collectSettings() {
        // Snapshot of five acceleration flags that hasChangedSettings checks after a failed
        // upload.
        HashMap<String, Boolean> settings = new HashMap<>();
        settings.put("use_quic", VocAccelerator.getInstance().getSecurePreferenceBoolean("use_quic", false));
        settings.put("use_multipath", VocAccelerator.getInstance().getSecurePreferenceBoolean("use_multipath", false));
        settings.put("congestion_control", VocAccelerator.getInstance().getSecurePreferenceBoolean("congestion_control", false));
        settings.put("transport_opt", VocAccelerator.getInstance().getSecurePreferenceBoolean("transport_opt", false));
        settings.put("universal_cache", VocAccelerator.getInstance().getSecurePreferenceBoolean("universal_cache", false));
        return settings;
    }

    private boolean isInSample(double samplePercentage) {
        // Draws a new random number on every call: with 25 about one call in four returns true,
        // with 100 every call returns true, and with 0 only an exact zero draw does. Membership is
        // not remembered, so each configuration update can move a device into or out of a sample.
        return (Math.random() * 100 <= samplePercentage);
    }

}
