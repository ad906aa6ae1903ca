package com.akamai.android.sdk.internal;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.VocService;
import com.akamai.android.sdk.VocServiceException;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.http.AkaAsyncResponseHandler;
import com.akamai.android.sdk.http.RequestEntity;
import com.akamai.android.sdk.model.AnaDownloadPrefs;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class RestWrapper {

    private Context context;

    private AkaHttpHelper requestSender = new AkaHttpHelper();

    private  static boolean initialized;

    /**
     * Sends the social auth token to the server.
     */
    public void sendSocialAuthToken(final String accountName, String authToken, long expiryDate) {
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
                                // The refresh token is stored only in encrypted form. apply()
                                // writes asynchronously.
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

                        // A failed send triggers an access-token refresh, most likely so the next
                        // call uses a fresh token. The server gets no retry here.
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

                        // Local state is cleared only after the server confirms the unregister.
                        // The broadcast and the handler follow, in that order.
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
                        handler.send(code, errorB);
                    }
                });
            } catch (Exception ex) {
                Logger.e("RestWrapper: Cannot form Unregister message");
                // Unlike the other requests, a failure to build the request is turned into a
                // VocServiceException that the caller receives. An empty vocId does nothing, and
                // the handler is never called.
                throw new VocServiceException(2, "Cannot form Unregister message");
            }
        }
    }

    /**
     * Sends Change Profile message to server.
     */
    public void changeProfile(final VocService.VocAysncResponseHandler handler, final String firstName, final String lastName) {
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
                changeProfileObj.put("userId", sharedPreferences.getString("userId", ""));

                String fname = sharedPreferences.getString("firstName", "");
                // Only names that differ from the stored values are sent. A field the server does
                // not receive means it is unchanged.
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

                            // Preferences are updated only when the server answers result=true. A
                            // missing "result" field counts as failure with code 1.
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
                            Logger.e("RestWrapper: Cannot parse response from server " + jex.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(int code, Map<String, List<String>> headers, byte[] responseBody, Throwable e) {
                        checkForSslError(e, context);
                        Logger.d("RestWrapper: Failed to change Profile");
                        logFailureResponse(responseBody);

                        int respCode = code;

                        // A code of 0, typically meaning no HTTP response at all, becomes 1, so
                        // the handler never reads a failure as success (0).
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

    private void getProfile() {
        String vocId = AnaUtils.getVocId(context);

        // The profile is fetched only when the interval for this endpoint is due. The timestamp is
        // updated on success with the response code.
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
                        updateTimestamp("Anaina/v0/profile", code);

                        try {

                            JSONObject profileResFromServer = new JSONObject(new String(responseBody));
                            SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(context).edit();

                            // Only fields present in the response overwrite the stored values.
                            // Absent fields keep their old values.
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

                                // The forced-change flag is cleared only if it was set, which
                                // avoids a needless preferences write.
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

                        // As in changeProfile, 0 becomes 1 so a failure is never reported as
                        // success.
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
     * This method sends the request synchronously, so it must not run on the main thread. On a
     * non-200 status or a parse error, downloads still proceed using whatever maps were built so
     * far, and the handler gets -1. Exceptions thrown before the response arrives are only logged,
     * and the handler is not told.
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

            StringEntity entity = new StringEntity(providerManifestObj.toString(), "UTF8");
            post.setEntity(entity);
            post.setHeader("Content-type", "application/json");

            // The connectivity header is added only when a value exists. An empty value is not
            // sent.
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
                    // The timestamp is written only on a 200 status, before parsing, so a response
                    // that later fails to parse still counts as fetched.
                    if (updateTimestamp) {
                        SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(context).edit();
                        editor.putLong("provider_manifest_ts", System.currentTimeMillis());
                        editor.apply();
                    }

                    InputStream inputStream = res.getEntity().getContent();
                    AkaJsonObject manifestObject = new AkaJsonObject(readJsonContent(inputStream));
                    JSONArray contentListArr = manifestObject.getJsonArray("contentList", null);

                    ArrayList<JSONObject> manifestEntries = new ArrayList<>();
                    if (contentListArr != null) {
                        for (int i = 0 ; i < contentListArr.length(); i++) {
                            // Each element is re-read as a string and parsed again, so the
                            // elements must be JSON objects or strings holding JSON objects.
                            // Anything else throws, and the whole batch goes down the error path.
                            JSONObject obj = new JSONObject(contentListArr.getString(i));
                            manifestEntries.add(obj);
                        }
                    }

                    // contentIdProviderListMap is filled in place by this call and read by
                    // downloadContent, so the order of these two calls must stay as it is.
                    feedItemsMap = parseManifestEntries(context, manifestEntries, handler, contentIdProviderListMap);
                    if (allowDownload)
                        downloadContent(downloadPrefsList, feedItemsToDownload, feedItemsMap, contentIdProviderListMap,
                                itemsNotDownloaded, "not available");
                } catch (Exception e) {
                    Logger.e("RestWrapper: Cannot parse response from server " + e.getMessage());
                    // The download runs with maps that may be partly filled, holding only the
                    // entries parsed before the failure.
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
     * If reading or parsing fails, this returns an empty JSONObject instead of throwing, so
     * callers see a missing contentList rather than an exception. Line breaks are dropped, which
     * is harmless for JSON between tokens.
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

    private void downloadContent(ArrayList<AnaDownloadPrefs> downloadPrefsList, ArrayList<String> feedItemsToDownload,
                                 HashMap<ContentIdProviderPair, String> feedItemsMap,
                                 HashMap<String, ArrayList<String>> contentIdProviderListMap,
                                 ArrayList<String> itemsNotDownloaded, String errorMessage) {
        // With no explicit preferences, every feed from the manifest is queued unless its download
        // is paused. The map is empty on a failed request, so nothing from the manifest is queued
        // then.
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

                if(TextUtils.isEmpty(provider)) {
                    ArrayList<String> providerList = contentIdProviderListMap.get(contentId);
                    if(providerList == null) {
                        itemsNotDownloaded.add(contentId);
                        continue;
                    }

                    // With no provider given and more than one provider listed for the contentId,
                    // the target is ambiguous, so the item is reported as not downloaded rather
                    // than picking one.
                    if(providerList.size() > 1) {
                        itemsNotDownloaded.add(contentId);
                        Logger.d("RestWrapper: API caller must set provider as there are multiple providers with same contentId");
                        continue;
                    }

                    // Exactly one provider is known here, so it is used to build the lookup key.
                    provider = providerList.get(0);
                }

                ContentIdProviderPair contentIdProviderPair = new ContentIdProviderPair(provider, contentId);
                String feedId = feedItemsMap.get(contentIdProviderPair);

                if(!TextUtils.isEmpty(feedId)) {
                    feedItemsToDownload.add(feedId);

                    AnaServiceUtil.updateStoragePreference(context, prefs.getStoragePreference(), feedId);

                    int quality = prefs.getQualityAsInteger();
                    AnaFeedItem feedItem = AnaFeedController.getAnaFeedItem(context, feedId);

                    if (feedItem != null) {
                        // Values of zero or below become 0. The store is updated when the new
                        // value is 0 or larger than the stored one, so a smaller positive value
                        // never shrinks it. For example, stored 300 and requested 120 leaves 300,
                        // while requested 600 or 0 overwrites it.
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

                        AnaServiceUtil.switchFeedStream(context, feedItem, quality);
                    } else {
                        itemsNotDownloaded.add(contentId);
                    }
                } else {
                    // Looks up the feed id stored for this contentId/provider pair.
                    feedId = AnaFeedController.getFeedIdFromContentIdProviderPair(context, contentId, provider);
                    AnaFeedItem feedItem = AnaFeedController.getAnaFeedItem(context, feedId);

                    // An empty feedId counts as not downloaded. Otherwise feedItem is assumed
                    // non-null, because the sync-pending checks dereference it.
                    if (TextUtils.isEmpty(feedId)) {
                        itemsNotDownloaded.add(contentId);
                    } else if(!feedItem.isSyncPending() && !feedItem.isSyncPendingForDFL()) {
                        AnaServiceUtil.updateStoragePreference(context, prefs.getStoragePreference(), feedId);
                    } else {
                        // A sync-pending feed missing from the manifest is marked for download and
                        // reported as failed with code 9, so callers hear about it instead of
                        // waiting forever.
                        itemsNotDownloaded.add(contentId);
                        AnaFeedController.markForDownload(context, new String[]{feedId});

                        DownloadStatusUpdater.onFeedDownloadFailed(context, feedId, 9,
                                "Sync pending item not found in PCD server");
                    }
                }
            }
        }

        // Every contentId that could not be resolved is reported together in one broadcast, which
        // carries the caller's errorMessage.
        if(!itemsNotDownloaded.isEmpty())
            DownloadStatusUpdater.broadcastErrorWithContent(context, itemsNotDownloaded, errorMessage);

        // downloadFeeds is always called, even with an empty array, on every path into this
        // method.
        String[] feedIdArray = feedItemsToDownload.toArray(new String[feedItemsToDownload.size()]);
        VocService vocService = VocService.createVocService(context);
        vocService.downloadFeeds(feedIdArray);
    }

    // Parses and saves the meta data entries of the ProviderManifest response; duplicate pairs are dropped.
    private static synchronized HashMap<ContentIdProviderPair, String> parseManifestEntries(Context context,
                                                                                            List<JSONObject> manifestEntries,
                                                                                            VocService.VocAysncResponseHandler handler,
                                                                                            HashMap<String, ArrayList<String>> contentIdProviderListMap) {
        AbstractFeedContentParser.FeedData feedData;
        HashMap<ContentIdProviderPair, String> feedItemsMap = new HashMap<>();

        if(manifestEntries != null && !manifestEntries.isEmpty()) {

            VocFeedContentParser vocFeedParser = new VocFeedContentParser(context);

            for (int i = 0 ; i < manifestEntries.size(); i++) {
                try {
                    AkaJsonObject manifestEntry = new AkaJsonObject(manifestEntries.get(i));
                    // A null FeedData skips the entry silently. A JSONException logs and moves on
                    // to the next entry, so one bad entry never aborts the rest.
                    feedData = vocFeedParser.buildFeedData(manifestEntry);

                    if(feedData != null) {
                        String contentId = feedData.contentIdProviderPair.getContentId();
                        String provider = feedData.contentIdProviderPair.getProvider();

                        ArrayList<String> providerList = null;
                        // The list is created once per contentId and then mutated in place. The
                        // put below only matters the first time a contentId is seen.
                        if (contentIdProviderListMap.containsKey(contentId)) {
                            providerList = contentIdProviderListMap.get(contentId);
                        } else {
                            providerList = new ArrayList<>();
                        }

                        // Every parsed entry adds its provider here, duplicates included, so a
                        // list longer than one can mean either several providers or one provider
                        // listed twice. downloadContent treats both cases the same way and refuses
                        // to guess a provider.
                        providerList.add(provider);
                        contentIdProviderListMap.put(contentId, providerList);

                        if (feedItemsMap.containsKey(feedData.contentIdProviderPair)) {
                            // A pair already seen is dropped from the list and i is stepped back
                            // so the entry that shifts into slot i is not skipped. The provider
                            // was already added to contentIdProviderListMap above, so a repeated
                            // pair still counts toward the provider list for its contentId.
                            manifestEntries.remove(i);
                            i--;
                            continue;
                        }

                        String feedId = feedData.values.getAsString("_id");
                        feedItemsMap.put(feedData.contentIdProviderPair, feedId);

                        vocFeedParser.saveFeed(feedData);
                    }

                } catch (JSONException jex) {
                    Logger.e("RestWrapper: Cannot parse response from server " + jex.getMessage());
                }
            }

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

}
