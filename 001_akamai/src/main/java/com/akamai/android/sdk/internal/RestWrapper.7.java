package com.akamai.android.sdk.internal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.VocService;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaUtils;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class RestWrapper {

	private Context context;
	private AkaHttpHelper requestSender = new AkaHttpHelper();
	private static final long ANALYTICS_RETENTION_MS = TimeUnit.DAYS.toMillis(7);
	private static boolean initialized = false;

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
		boolean trackAnalytics = VocAccelerator.getInstance().getSecurePreferenceBoolean("log_analytics", false);

		Logger.d("RestWrapper: capture analytics: " + trackAnalytics);

		// This check and the set below are two separate synchronized calls, not one atomic step.
		// Two callers that arrive together can both pass the check and start two upload threads.
		if (!trackAnalytics || isAnalyticsRunning()) {
			return;
		}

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
						AnaWebAnalyticsRecord webAnalyticsRecord = new AnaWebAnalyticsRecord();

						// The status report goes into the first batch of a run and no other.
						if (!isDebugRecordPosted && debugLogsEnabled) {
							webAnalyticsRecord.setDebugRecord(StatusReport.create(context));
							isDebugRecordPosted = true;
						}

						// HTTP stats claim space first, then user events, then log events. Each
						// read asks only for spaceLeft(), so the lower-priority kinds are sent
						// only once the kinds before them are drained.
						webAnalyticsRecord.setHttpRecordData(readHttpStats(webAnalyticsRecord.getHttpRecordIds(), webAnalyticsRecord.spaceLeft()));
						if (!webAnalyticsRecord.isFull()) {
							webAnalyticsRecord.setUserEventRecordData(readUserEventStats(webAnalyticsRecord.getUserEventRecordIds(), webAnalyticsRecord.spaceLeft()));
							if (!webAnalyticsRecord.isFull())
								webAnalyticsRecord.setLogEventRecordData(readLogEventStats(webAnalyticsRecord.getLogEventRecordIds(), webAnalyticsRecord.spaceLeft()));
						}

						batch++;
						// An empty record or a failed upload ends the loop, so rows that could not
						// be sent stay in the tables for the next run. Nothing is deleted here;
						// deletion happens only inside uploadAnalytics.
						if (webAnalyticsRecord.isEmpty() || !uploadAnalytics(webAnalyticsRecord)) {
							return;
						}

						// Another batch runs only when this one filled every slot, since a full
						// record means more rows may be waiting. When disabling is true, at most
						// one batch is sent.
						hasMore = webAnalyticsRecord.isFull() && !disabling;
					}
				} catch (Exception e) {
					Logger.e("RestWrapper: Exception in sendWebAccAnalytics, error message = " + e.getMessage());
				} finally {
					// The flag is cleared in finally, so the early return and any exception both
					// release it. Otherwise analytics would never run again in this process.
					setAnalyticsRunning(false);
				}
			}
		}).start();

	}

	/**
	 * Drops rows older than the seven-day window before anything is read, so expired rows are
	 * never uploaded. User events are aged by stoptime; the other tables are aged by timestamp.
	 */
	private void deleteExpiredStats() {
		String where = "timestamp < " + (System.currentTimeMillis() - ANALYTICS_RETENTION_MS);

		context.getContentResolver().delete(AnaProviderContract.HTTP_CONSUMPTION_STATS_URI, where, null);
		context.getContentResolver().delete(AnaProviderContract.ACTIVITY_SESSION_STATS_URI, where, null);
		context.getContentResolver().delete(AnaProviderContract.EVENT_LOG_URI, where, null);

		where = "stoptime < " + (System.currentTimeMillis() - ANALYTICS_RETENTION_MS);

		context.getContentResolver().delete(AnaProviderContract.USER_EVENTS_URI, where, null);
	}

	protected boolean uploadAnalytics(AnaWebAnalyticsRecord webAnalyticsRecord) {
		String vocId = AnaUtils.getVocId(context);
		AkaSyncHttpClient httpClient = new AkaSyncHttpClient(context);
		HttpPost httpRequest = new HttpPost(getAnalyticsUploadUrl());

		boolean respPostStats = false;

		// An empty voc id skips the request entirely and returns false, which ends the batch loop
		// in sendAnalytics.
		if(!vocId.isEmpty()) {
			try {
				JSONObject sdkStatus = new JSONObject();
				sdkStatus.put(APP_VERSION, AnaUtils.getBuildVersion());
				sdkStatus.put(APP_HOST_APP_VERSION, AnaUtils.getHostAppVersion(this.context));
				sdkStatus.put(APP_PLATFORM, "Android");
				sdkStatus.put(APP_SERVER_STATE, AnaUtils.getServerState(this.context));

				String device = Build.MODEL + " " + Build.VERSION.RELEASE;
				sdkStatus.put(APP_DEVICE_TYPE, device);

				JSONObject cellParams = this.buildNetworkParams(false);
				sdkStatus.put("cellParams", cellParams);
				sdkStatus.put("abGroups", this.buildAbGroups());

				boolean session = VocAccelerator.getInstance().getSecurePreferenceBoolean("store_session", false);
				Logger.dd("RestWrapper: capture session length: " + session);
				List<Integer> sessionStatsRecords = new ArrayList<>();
				if (session) {
					// Fills sessionStatsRecords with the ids of every session row read. When
					// store_session is off, the list stays empty and deleteUploadedStats deletes
					// no session rows.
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

				// The JSON body is gzipped, and the Content-Encoding header below tells the server
				// so. Keep the body and the header in step.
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
					// The running counters grow by the number of JSON entries sent. For log events
					// that is the number of distinct event names, not the number of rows. For
					// example, three rows that share one name add 1 to log_events_count.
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
					// Rows are deleted by the ids collected while reading, not by a time range.
					// Rows added after the read survive until a later batch.
					deleteUploadedStats(sessionStatsRecords, webAnalyticsRecord);

					respPostStats = true;
				} else {
					Logger.e("RestWrapper: Analytics upload failure " + statusCode + ", response: " + readResponseString(httpResponse));
					// A failed upload still deletes the batch's rows when the settings have
					// changed. In every other failure case the rows stay for a later retry.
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

		// True only for HTTP 200. Any other status, or any exception, returns false.
		return respPostStats;
	}

	private void deleteUploadedStats(List<Integer> sessionStatsRecords, AnaWebAnalyticsRecord analyticsRecord) {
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
		return initialized;
	}

	private synchronized static void setAnalyticsRunning(boolean init) {
		initialized = init;
	}

	/**
	 * Returns an empty string for an empty list. In a delete call, an empty selection matches
	 * every row, so callers check for an empty list before calling.
	 */
	private String buildInClause(String columnName, List<Integer> ids) {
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
		JSONArray logEventsStats = new JSONArray();
		Cursor cursor;
		// group by event name
		Map<String, List<Long>> eventsList = new HashMap<>();
		// Rows are read in ascending id order with a row limit, so each batch takes the oldest
		// rows first. The same ids are later used for deletion.
		String sortOrder = BaseColumns._ID + " ASC LIMIT " + maxRecordsToGet;

		try {
			cursor = context.getContentResolver().query(
					AnaProviderContract.EVENT_LOG_URI,
					null,
					null,
					null,
					sortOrder);

			if (cursor != null) {
				// On an empty cursor, moveToFirst leaves the cursor after the last row, so the
				// loop body never runs.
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

			// HashMap iteration order is not defined, so the order of event names in the payload
			// can change from run to run. Timestamps within each name keep id order.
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
					// A stored mpmethod of -1 leaves out all four multipath fields.
					if (mpMethod != -1) {
						httpStat.put("mpMethod", mpMethod);
						httpStat.put("mpWinner", cursor.getInt(cursor.getColumnIndex("mpwinner")));
						httpStat.put("v6Tries", cursor.getInt(cursor.getColumnIndex("v6Tries")));
						httpStat.put("v4Tries", cursor.getInt(cursor.getColumnIndex("v4Tries")));
					}
					// isQuic is sent only while QUIC is enabled and a Cronet engine exists.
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

	/**
	 * Sums the duration of every session row, with no limit. The ids of all rows read are
	 * collected so they can be deleted after a successful upload.
	 */
	private long getSessionLength(List<Integer> sessionStatsRecords) {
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
        Context ctx = this.context;
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("com.akamai.android.sdk.internal.VocContentScheduler");

        // FLAG_UPDATE_CURRENT with request code 1 reuses the same PendingIntent. Scheduling again
        // replaces the earlier alarm instead of adding a second one.
        PendingIntent sender = PendingIntent.getBroadcast(this.context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// repeats every two hours
		am.setRepeating(AlarmManager.RTC_WAKEUP,
				System.currentTimeMillis() + 7200000L,
				7200000L,
				sender);
	}

	/**
	 * With resetCache false, this keeps the registration id, the server state, the upload counters
	 * and the stored tables. It clears identity, tokens, quotas and timestamps.
	 */
	private void clearLocalState(boolean resetCache) {
		try {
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
		// Clears whichever quota keys are currently in use: the single daily quota or the split
		// Wi-Fi and cellular quotas.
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
		SharedPreferences sharedPreferences = AnaUtils.getSDKSharedPreferences(context);

		// fall back to the plain shared preferences and move the value into the secure preferences
		String access_token = VocAccelerator.getInstance().getSecurePreferenceString("access_token", "");
		if(access_token.isEmpty()) {
			access_token = sharedPreferences.getString("access_token", "");
			EncryptedPrefs encryptedPrefs = new EncryptedPrefs(context);
			try {
				encryptedPrefs.putEncrypted("access_token", access_token);
				// The plain copy is removed only if the encrypted write did not throw, so a failed
				// write keeps the value readable.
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
	 * Treats 400, 401 and 403 as authentication failures.
	 */
	private boolean isAuthFailure(int code) {
		return (code == 403) || code == 400 || code == 401;
	}

	private void applyLookupResult(JSONObject responseJson) {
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

			// Called even when either key is absent, with an empty string for that value.
			saveServerAddress(domainName, serverState);

		} catch (JSONException e) {
			Logger.d("RestWrapper: " + " updateLookupState ", e);
		}
	}

	/**
	 * Always performs the full reset. The handler, when present, gets code 0 and an empty Bundle.
	 */
	public void resetAndNotify(final VocService.VocAysncResponseHandler handler) {
		clearLocalState(true);
		if (handler != null) {
			handler.send(0, new Bundle());
		}
	}

}
