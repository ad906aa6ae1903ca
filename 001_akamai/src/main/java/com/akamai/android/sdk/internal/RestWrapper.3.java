package com.akamai.android.sdk.internal;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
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
import com.akamai.android.sdk.model.AnaContentSource;
import com.akamai.android.sdk.model.AnaFeedCategory;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaUtils;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class  RestWrapper {

	private Context context;
	private static boolean initialized;
	
	private AkaHttpHelper requestSender = new AkaHttpHelper();
	
	private  String getRegisterUrl() {
		return getBaseUrl() + "Anaina/v0/Register";
	}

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
			// Registration posts to the lookup endpoint, not to the Register path, and its
			// response is fed to applyLookupResult before the reset.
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
								applyLookupResult(jsonResponse);

								// Continue with the password reset
								resetPassword(handler, userId);
							} catch (Exception e) {
								// A parse failure ends here without calling resetPassword, so the
								// handler gets no reply in that case.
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
							// A status of 0 is mapped to 1 so the handler can tell failure from
							// the success code 0 sent in onSuccess.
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
			// If the request cannot be built or sent, the handler is never called.
			Logger.e("RestWrapper: Password reset request failed: " + e);
		}
	}

	private String getLookupUrl() {
		StringBuilder url = new StringBuilder();
		SharedPreferences pref = AnaUtils.getSDKSharedPreferences(context);
		String preferenceAddr = pref.getString("lookup_server_address", "");

		String productFlavor = "production";

		
		String previousProductFlavor = AnaUtils.getProductFlavor(context);
	 
		productFlavor = productFlavor.toLowerCase();
		
		
		boolean productFlavorChanged = false;
		// A stored flavor that differs from the current one forces the stored lookup address to be
		// rewritten; an empty stored flavor counts as unchanged.
		if (!TextUtils.isEmpty(previousProductFlavor) && !previousProductFlavor.equals(productFlavor)) {
			productFlavorChanged = true;
		}
		// The stored address is a bare host; the scheme and Lookup path are added here, so the
		// stored value must not carry either.
		if (!preferenceAddr.isEmpty() && !productFlavorChanged) {
			url.append("https://");
			url.append(preferenceAddr);
			url.append("/Anaina/v0/Lookup");
			return url.toString();
		}
		SharedPreferences.Editor editor = pref.edit();
		Logger.d("RestWrapper: sdk product flavor: " + productFlavor);
		editor.putString("product_flavor", productFlavor);
		editor.putString("lookup_server_address",
				AnaUtils.getLookupServerUrl());
		editor.apply();
		// Recurses once: the editor has just stored a lookup address and the current flavor, so
		// the next call takes the early return unless getLookupServerUrl() returned an empty
		// string, in which case this recursion never ends.
		return getLookupUrl();
	}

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
								response = new String(responseBody);
							} catch (Exception e) {// Do nothing
							}
							Logger.d("RestWrapper: Connectivity test to server failed: "
									+ statusCode + ", resp: " + response);

							// A failed connectivity test triggers an asynchronous token refresh,
							// on the assumption the access token may have expired.
							refreshAccessToken();
						}
					});
		} catch (Exception e) {
			Logger.e("RestWrapper: Cannot perform connectivity test");
		}
	}

	protected void validateSslCertificates(final boolean isLookupUrl) {
		// Check SSL Handshake.
		String sslCertificate = "trustedCertificate";
		SharedPreferences pref = AnaUtils.getSDKSharedPreferences(context);
		// This condition is always true, so the method always returns here and never probes the
		// server or writes "sslCertificate".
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
		// Every SSL exception class is recorded as "selfSignedCertificate"; any other exception
		// leaves the value "trustedCertificate".
		pref.edit()
		.putString("sslCertificate", sslCertificate).apply();

	}

	/**
	 * Static and synchronized, so flag writes from concurrent callbacks are serialized on the
	 * class. The flag is only ever set true here.
	 */
	private synchronized static void checkForSslError(Throwable error, 
			Context context) {
		// SSLPeerUnverifiedException and SSLHandshakeException are subclasses of SSLException, so
		// the last test alone covers all three.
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

	private void storeTokens(JSONObject response) {
		SharedPreferences.Editor editor = AnaUtils
				.getSDKSharedPreferences(context).edit();
		EncryptedPrefs authPrefs = new EncryptedPrefs(context);
		try {
			// Tokens are stored only when the response has an accessToken; a refreshToken without
			// one is ignored.
			if (response.has("accessToken")) {
				authPrefs.putEncrypted("access_token",
						response.getString("accessToken"));

				if (response.has("refreshToken")) {
					authPrefs.putEncrypted("refresh_token",
							response.getString("refreshToken"));
				}
				// getLong throws when tokenExpiryDate is missing, after the tokens are already
				// written; the catch then logs and the expiry stays at its old value.
				editor.putLong("token_expiry", response.getLong("tokenExpiryDate"));
				Logger.d("RestWrapper: Token exp "
						+ response.getLong("tokenExpiryDate"));
			}
		} catch (Exception e) {
			Logger.e("RestWrapper: Error parsing refresh token response "
					, e);
		}
		// Applied even after a parse error, so any edits made before the throw are kept.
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
	 * Any JSON failure is swallowed and a partial body is returned, so callers always get a
	 * non-null object.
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

							// Only 401 is treated as a rejected refresh token: local state is
							// cleared and an unregister broadcast sent. Other failures leave state
							// as is.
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
		// Blocking call; must not run on the main thread. When no refresh is due, the status is
		// sent straight away.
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
	
					// The status is sent only after a 200 refresh; on any other code or exception
					// it is skipped even if isSync is true.
					if (isSync) {
						sendStatus(needFollowupStatus, isPeriodicSync);
					}
	            } else {
					String message = "refresh Token failed. Resp: " + readResponseString(response)
							+ ", respCode: " + responseCode;
					Logger.e("RestWrapper: "+message);
	
					if (responseCode == 401) {
						clearLocalState(true);
						context.sendBroadcast(
								AnaStatusHelper.createUnregisterIntent(
										context));
					}
				}
			} catch (Exception e) {
				Logger.e("RestWrapper: Cannot perform refresh Token, ex: "+e);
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
		SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(context).edit();
		// A null or empty id leaves the stored "voc_id" unchanged.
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
		SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(context).edit();
		if (todPolicy != null && !todPolicy.isEmpty()) {
			// Only spaces are removed. Example: "08:00 - 18:00" is stored as "08:00-18:00". A null
			// or empty policy is returned as given and not stored.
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
		SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(context).edit();
			editor.putBoolean("skip_policy", skipPolicy);
		editor.apply();
	}


	/**
	 * update the connection type preference with prefered network
	 */
	private void saveNetworkPreference(String pNetworkPref) {
		SharedPreferences preferences = AnaUtils.getSDKSharedPreferences(context);

		// A preference edited by the user takes priority over the one from the server.
		boolean isNetworkPreferenceSetFromUser = preferences.getBoolean("network_preference_user_edit", false);

		// A user-edited value is never overwritten by the server.
		if (isNetworkPreferenceSetFromUser){
			return;
		}


		SharedPreferences.Editor editor = preferences.edit();

		// pNetworkPref must not be null. The names map to stored codes WIFI_AND_CELLULAR 2,
		// WIFI_ONLY 1, CELLULAR_ONLY 6, WIFI_AND_3G 5, NO_DOWNLOAD 4; any other name falls back to
		// 1.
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
		SharedPreferences sharedPref =
				AnaUtils.getSDKSharedPreferences(context);
		 
		// When the user set the server by hand ("server_edit" is "user"), neither the address nor
		// the server state is touched.
		if (!sharedPref.getString("server_edit", "").equals("user")) {
			SharedPreferences.Editor editorLookup = sharedPref.edit();
			if(!TextUtils.isEmpty(ipAddress)){
				editorLookup.putString("server_ip_address",ipAddress);
				// Marks the address as coming from lookup, so a later user edit can still take
				// priority.
				editorLookup.putString("server_edit","lookup");
			}
			
			if(!TextUtils.isEmpty(serverState)){
				editorLookup.putString("server_state", serverState);
			}
			editorLookup.apply();
		}
	}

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
			// Example: a battery level of 75 is sent as 0.75.
			deviceJson.put("batteryStatus", 
					AnaUtils.getBatteryLevel(context)/100F);
			JSONObject lLocation = getLocationJson();
			if (lLocation != null){
				deviceJson.put("location", lLocation);
			}
			
		}catch(JSONException jsonEx){
			Logger.e("RestWrapper: Exception forming Device status message");
		}
		// Null only if a JSONException is thrown before the object exists, which cannot happen
		// here; callers get a possibly partial object otherwise.
		return deviceJson;
	}
	private JSONObject buildClientStatus(boolean realStatus, boolean isForceFill){
		JSONObject clientJson = null;
		try {
			clientJson = new JSONObject();
			clientJson.put("isForceFill", isForceFill);
			clientJson.put("appFgTs", AnaUtils.getSDKSharedPreferences(context)
					.getLong("last_fg_ts", 0L));
			// A non-real status only carries the force-fill flag and the last foreground
			// timestamp.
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
					// Categories whose id ends in "Saved" are left out of every list and count.
					if (!lWillBeSubscribeCategory.getId().endsWith("Saved")) {
						if (lSubscriptionStatus) {
							pCategoryArray.put(lWillBeSubscribeCategory.getId());
							try {
								JSONObject pCategoryObject = new JSONObject();
								pCategoryObject.put("category", lWillBeSubscribeCategory.getId());
								pCategoryObject.put("keywords", getCategoryKeywords(
										lWillBeSubscribeCategory.getId()));

								// If this query throws, the cursor is not closed, and the category
								// is still listed as selected but gets no count entry.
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

			boolean isSubscriptionChanged = AnaUtils.isSubscriptionchanged(context);

				// The selected and unselected lists are sent only when the subscription changed;
				// the category counts are always sent.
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
	
	private JSONArray getSearchWords(){
		// A set, so duplicate words from the table are sent once and in no fixed order.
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
				// getColumnIndex returns -1 when the "keyword" column is absent, and getString
				// then throws.
				keywordList.put(cursor.getString(cursor.getColumnIndex("keyword")));
				cursor.moveToNext();
			}
			cursor.close();
		}
		
		return keywordList;
	}
	
}
