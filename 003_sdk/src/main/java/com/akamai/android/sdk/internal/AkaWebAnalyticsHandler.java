/*
 * Uploads the SDK's stored analytics to an HTTPS collection endpoint and then removes the uploaded
 * rows. The public sendWebAnalytics picks one of two modes: a full in-process drain when the
 * download policy allows it, or a single out-of-process batch otherwise. Each batch is filled from
 * content-provider tables in a fixed order: an optional SDK usage event, then HTTP stats, then
 * user events, then log events, up to the space the batch reports as left. The batch is posted as
 * gzipped JSON. On HTTP 200, counters and timestamps in the SDK shared preferences are updated and
 * only the row ids gathered for that batch are deleted. A static in-progress flag shared by all
 * instances keeps a second send from starting while one is running.
 */
package com.akamai.android.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.akamai.android.AkaLogger;
import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.net.AkaHttpUtils;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * The analytics handling which processes the stats stored in the
 * database and upload/post it to a HTTP server
 * Calls DB directly for fetching stats
 */
public class AkaWebAnalyticsHandler {

	private static final String LOG_TAG = "AkaWebAnalyticsHandler";
	private static final String SDK_LOG_TAG = "AkaSdkLogger-map";
	private final Context mContext;

    /**
     * Top-level keys of the JSON payload posted to the server.
     */
    private static final String PLATFORM = "platform";
	private static final String DEVICE_TYPE = "deviceType";
	
	private static final String PLATFORM_TYPE = "Android";

    private static final String VERSION_2 = "version";	
	private static final String HOST_APP_VERSION = "hostAppVersion";

	/**
	 * Keys used inside each HTTP, user-event and log-event object in the payload.
	 */
	private static final String STATS_DOWNLOAD_TYPE = "type";
	private static final String STATS_TIMESTAMP = "timeStamp";
	private static final String STATS_TTFB = "ttfb";
	private static final String STATS_BATTERYLEVEL = "batteryLevel";
	private static final String STATS_ISCHARGING= "isCharging";
	private static final String STATS_CONNECTION_TYPE= "connectionType";
	private static final String STATS_RESPONSE_CODE= "responseCode";
	private static final String STATS_REQUEST_HEADER_SZ= "requestHeaderSize";
	private static final String STATS_RESPONSE_HEADER_SZ= "responseHeaderSize";
	private static final String STATS_CONTENT_LENGTH= "contentLength";
	private static final String STATS_MIME_TYPE= "mimeType";
	private static final String STATS_MP_TYPE= "mpType";
	private static final String STATS_MP_WINNER= "mpWinner";
	private static final String STATS_MP_METHOD= "mpMethod";
	private static final String STATS_SERVER_PROFILE = "serverProfile";
	private static final String STATS_AMC_ID = "amcId";
	private static final String STATS_QUIC_ENABLED = "isQuic";
	private static final String STATS_REQUEST_TYPE = "requestType";
    private static final String STATS_IP_V4_TRIES = "v4Tries";
    private static final String STATS_IP_V6_TRIES = "v6Tries";
    private static final String STATS_CONTENT_LENGTH_HEADER = "contentLengthHeader";
	private static final String STATS_MAX_RWND = "maxRwnd";
	private static final String STATS_CACHEABLE = "cacheable";
	private static final String STATS_SESSIONS_ID = "sessionId";
	private static final String STATS_PRECACHED = "precached";
	private static final String STATS_REDIRECTED = "redirected";
	private static final String STATS_EVENT_NAME = "name";
	private static final String STATS_START_TIME = "startTime";
	private static final String STATS_STOP_TIME = "stopTime";
	private static final String STATS_TPRESULT = "tpResult";
	private static final String STATS_EXCEPTION = "error";


    /**
     * getHttpStats leaves such rows out of the payload but still collects their ids, so a
     * successful upload deletes them too.
     */
    private static final long HTTPSTATS_INVALID_DURATION_MILLISECS = 600 * 1000;            //If the duration is greater than 10 minute, it is in an invalid stats
	/**
	 * More payload keys; the cell, AB-group and location keys are nested objects built by
	 * getCellParams and getAbGroups.
	 */
	private static final String SESSION_LENGTH = "sessionLength";
	private static final String CARRIER = "carrier";
	private static final String URL_LIST = "urlList";
	private static final String USER_EVENTS = "userEvents";
    private static final String LOG_EVENTS = "logEvents";
    private static final String SDK_EVENTS = "sdkEvents";
    private static final String DEBUG_RECORD = "debug_record";
	private static final String STATS_BROTLI_USED = "isBrotliUsed";
	private static final int HTTP_SUCCESS = 200;
	private static final String CELL_PARAMS = "cellParams";
	private static final String AB_GROUPS = "abGroups";
	private static final String UNIQUE_ID = "uniqueId";
	private static final String DOWNLOAD_DURATION = "duration";
	private static final String LOCATION = "location";
	private static final String LATITUDE = "latitude";
	private static final String LONGITUDE = "longitude";
	private static final String ACCURACY = "accuracy";
	private static final String GEO_LOCATION = "geolocation";
	private static final String URL = "url";
	private static final String QUIC = "quic";
	private static final String AIC = "aic";
	private static final String IMAGE_MANAGER = "imageManager";
	private static final String NETWORK_QUALITY = "networkQuality";
	private static final String MASTER_AB = "masterAb";
	private static final String MASTER_ENABLED = "masterEnabled";
	private static final String UNIVERSAL_CACHE = "universalCache";
	private static final String TCP_OPTIMIZATION = "tcpOptimization";
	private static final String MULTIPATH = "multiPath";

	private static final String RAT_TYPE = "ratType";
	private static final String	CELL_MCC = "mcc";
	private static final String CELL_MNC = "mnc";
	private static final String CELL_LAC = "lac";
	private static final String CELL_ID = "cellId";
	private static final String SIGNAL_STRENGTH = "sgs";
	private static final String BROTLI = "brotli";
	private static final String FGSEGMENTS = "fgSegments";
	private static final String SERVER_STATE = "serverState";
    private static final String EVENT_ID = "event_id";

	/**
	 * the expiry time of web analytics. anything older than this is deleted
	 */
	private static final long ANALYTICS_EXPIRY_TIME_MILLIS = TimeUnit.DAYS.toMillis(7);
	
	/**
	 * Shared by every instance and read or written only through the synchronized accessors below.
	 * While it is true, any further call to sendWebAccAnalytics(boolean) returns at once,
	 * including the nested one reached through sendDailyUsageAnalytics.
	 */
	private static boolean sIsSendingWebAnalytics;


	private static final String EMP_VOC_CERT_NAME = "analytics-api.vendor.example";
	private static final HostnameVerifier NON_PROD_HOSTNAME_VERIFIER = new HostnameVerifier() {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			return ("production".equals("dev") && hostname.equals("198.18.130.34")  || ("production".equals("mock") && hostname.equals("127.0.0.1")));
		}
	};

	/**
	 * Private, so instances exist only inside sendWebAnalytics and each one lives for a single
	 * send.
	 */
	private AkaWebAnalyticsHandler(Context context) {
		this.mContext = context;
	}

	/**
	 * Entry point. A fresh handler is made on each call; the static flag, not the instance,
	 * decides whether a send is already under way.
	 */
	public static void sendWebAnalytics(Context context) {
		AnaDownloadPolicyManager downloadPolicyManager = new AnaDownloadPolicyManager(context);
		AkaWebAnalyticsHandler handler = new AkaWebAnalyticsHandler(context);

		// Only POLICY_OK gets the multi-batch in-process drain. Any other policy result falls back
		// to the out-of-process path, which posts at most one batch.
		if (downloadPolicyManager.isDownloadPermitted() == AnaDownloadPolicyManager.POLICY_OK) {
			handler.sendWebAccAnalytics(false);
		} else {
			handler.sendWebAccAnalyticsOOP();
		}

	}

	/**
	 * @see #sendWebAccAnalytics(boolean)
	 * Sends the analytics stats unless out-of-process upload is disabled
	 */
	private void sendWebAccAnalyticsOOP() {
		// The default is true, so a missing preference still allows the out-of-process upload.
		if (!VocAccelerator.getInstance().getSecurePreferenceBoolean("upload_analytics_oop",true)) {
			return;
		}
		// Passing true ends the batch loop after the first successful post, however full that
		// batch is.
		sendWebAccAnalytics(true);
	}

	/**
	 * Send the analytics stats to the server by utilizing {@link AkaWebAnalyticsRecord}
	 *
	 * Records are collected in batches. A batch is filled with http stats first, then user
	 * events and log events while space is left. While a batch is full and the upload is not
	 * out of process, another batch is prepared and sent.
	 * Once the data is posted to the server, the processed records are deleted from the DB.
	 */
	private void sendWebAccAnalytics(boolean transferOOP) {
		// The default is false, so nothing is collected or posted unless analytics capture has
		// been switched on.
		boolean captureAnalytics = VocAccelerator.getInstance().getSecurePreferenceBoolean("log_analytics",false);
		Logger.d(SDK_LOG_TAG, "AkaWebAnalyticsHandler: capture analytics: " + captureAnalytics);

		// The check and the set below are two separate synchronized calls. The guard's purpose is
		// to stop a nested or repeated send while the flag is set.
		if (!captureAnalytics || isSendingWebAnalytics()) {
			return;
		}
		// Set before any work starts, so the nested call inside the loop returns at the guard
		// above. The finally block clears it on every exit path.
		setSendingWebAnalytics(true);

		try {
			// Used only in the batch log message; it starts at 1 and the loop header increments
			// it.
			int count = 1;
			// Read once. It is cleared after the first batch takes the debug record, so later
			// batches carry none.
			boolean sendDebugRecordData = VocAccelerator.getInstance().getSecurePreferenceBoolean("debug_logs",false);
			/*
				The debug record is attached to the first batch only.
			 */
			
			//First deletes all the records which are older than the
			//analytics expiry time
			deleteOldStats(true, this.mContext);      

			//This loop is required to send all the existing records if we have more than a record entries 
			for (boolean isDone= false; !isDone;count++) {

				// Each pass builds a new record. Its id lists start empty, so a delete after a
				// successful post touches only the rows read in that pass.
				Logger.d(SDK_LOG_TAG, "AkaWebAnalyticsHandler: sendWebAccAnalytics: " + "Preparing batch#" + count);
                AkaWebAnalyticsRecord akaWebAnalyticsRecord = new AkaWebAnalyticsRecord();
                // Only the first batch gets the debug record, because the flag is cleared right
                // after it is attached.
                if (sendDebugRecordData) {
					akaWebAnalyticsRecord.setDebugRecord(AnaWebDebugRecord.getDebugRecord(mContext));
					sendDebugRecordData = false;
				}

				// This call starts a nested sendWebAnalytics, which returns at the in-progress
				// guard because the flag is set. What matters here is the true result: not sent
				// today and a foreground newer than the last upload. In that case the
				// first_use/last_use object is attached.
				if (sendDailyUsageAnalytics(this.mContext)) {
					akaWebAnalyticsRecord.setSdkEventRecordData(getSdkEventStat());
				}

                // HTTP stats are read first and may use the whole batch. The getter appends row
                // ids straight into the record's own list, which deleteStats later reads.
                akaWebAnalyticsRecord.setHttpRecordData(getHttpStats(akaWebAnalyticsRecord.getHttpRecordIds(),
                        akaWebAnalyticsRecord.spaceLeft()));

                // Fetch the event records only if there is space left after fetching http records
                if (!akaWebAnalyticsRecord.isFull()) {
                    // User events get only the room left after HTTP rows. Log events then get
                    // whatever room is left after that.
                    akaWebAnalyticsRecord.setUserEventRecordData(getUserEventStats(akaWebAnalyticsRecord.getUserEventRecordIds(),
                            akaWebAnalyticsRecord.spaceLeft()));
                    if (!akaWebAnalyticsRecord.isFull()) {
                        akaWebAnalyticsRecord.setLogEventRecordData(getLogEventStats(akaWebAnalyticsRecord.getLogEventRecordIds(),
                                akaWebAnalyticsRecord.spaceLeft()));
                    }
                }
				
				// An empty batch ends the whole send, even on a later pass where earlier batches
				// were already posted.
				if (akaWebAnalyticsRecord.isEmpty()) {
					AkaLogger.in(SDK_LOG_TAG,"AkaWebAnalyticsHandler Nothing available to send");
					return;
				} else if(!sendWebAccAnalytics(akaWebAnalyticsRecord)) {	
					// Otherwise the loop repeats only while in process and while the batch was
					// filled to capacity, since a partly filled batch means the tables are
					// drained.
					return;	
				}

				// Send the analytics data until internal VA is transferred OOP or
				// we are done with all the entries
				isDone = !akaWebAnalyticsRecord.isFull() || transferOOP; 
			}
		} catch (Exception e) {

			// This catches errors from deleteOldStats and from batch assembly. Only the message is
			// logged, and later batches are not tried.
			Logger.e(SDK_LOG_TAG, "AkaWebAnalyticsHandler: Exception in sendWebAccAnalytics, error message = " + e.getMessage());
		} finally {
			// Runs on the early returns above as well, so a failed or empty send never leaves the
			// flag set.
			setSendingWebAnalytics(false);
		}
	}

	/**
	 * @param akaWebAnalyticsRecord the batch of records to post
	 * @return true if the server accepted the data
	 */
	private boolean sendWebAccAnalytics(AkaWebAnalyticsRecord akaWebAnalyticsRecord) {
		URL url;
		HttpsURLConnection 	con = null;
		boolean isDataSentSuccessfully = false;
		JSONObject postData;
		OutputStream os = null;

		try {
			// The upload URL comes from the session handler on every post. Casting a connection
			// that is not HTTPS throws, and the catch below turns that into a false result.
			url = new URL(AkaSessionHandler.getAnalyticsUploadUrl(mContext));
			con = (HttpsURLConnection) url.openConnection();
			if (con != null) {
				con.setDoInput(true);
				// A 3000 ms connect timeout. No read timeout is set here.
				con.setConnectTimeout(3000);
				con.setRequestMethod("POST");
				con.setRequestProperty("Content-Type", "application/json");
				// This header describes the body produced by gzipString below; the JSON text
				// itself is never sent uncompressed.
				con.setRequestProperty("Content-Encoding", "gzip");

                if(!"production".equals("production")) {
                    con.setSSLSocketFactory(AkaSSLWrapper.getPinnedSSLSocketFactory(this.mContext));
                    con.setHostnameVerifier(NON_PROD_HOSTNAME_VERIFIER);
                }

				AkaHttpUtils.setControlPathHeaders(con);
				// The device-level fields go in first. The record arrays are added after the
				// optional session, carrier and server-state fields.
				postData = new JSONObject();
				postData.put(VERSION_2, AnaUtils.getBuildVersion());
				postData.put(HOST_APP_VERSION, AnaUtils.getHostAppVersion(mContext));
				postData.put(PLATFORM, PLATFORM_TYPE);
				// Model and OS release are joined with one space into a single string.
				postData.put(DEVICE_TYPE, Build.MODEL + " " + Build.VERSION.RELEASE);
				postData.put(CELL_PARAMS, getCellParams());
				postData.put(AB_GROUPS, getAbGroups());

                // The id exists once getSdkEventStat has generated it. Until then the event_id key
                // is left out of the payload entirely.
                String eventId = getEventId();
                if (!eventId.isEmpty()) {
                    postData.put(EVENT_ID, eventId);
                } else {
                    Logger.e(SDK_LOG_TAG, "First use is not send and even id is not getting send.");
                }

                // If no license hash is present, the server state falls back to the JSON kept in
                // preferences. Otherwise it is rebuilt from the hash, the license key and the
                // package name.
                if (TextUtils.isEmpty(AkaSessionHandler.getLicenseHash())) {
                    postData.put(SERVER_STATE, getOldServerState(mContext));
                } else {
                    JSONObject serverState = new JSONObject();
                    serverState.put("sdkHash", AkaSessionHandler.getLicenseHash());
                    serverState.put("sdkKey", AkaSessionHandler.getLicense(mContext));
                    serverState.put("appId", mContext.getPackageName());
                    postData.put(SERVER_STATE, serverState);
                }

				// When session tracking is off, sessionLengthIdsList stays empty, so deleteStats
				// deletes no session rows.
				boolean trackActivitySession = VocAccelerator.getInstance().getSecurePreferenceBoolean("store_session", false);
				Logger.dd(SDK_LOG_TAG, "AkaWebAnalyticsHandler: capture session length: " + trackActivitySession);
				//Get session length only if trackActivitySession is set to true		
				List<Integer> sessionLengthIdsList = new ArrayList<Integer>();

				if(trackActivitySession) {
					// This fills sessionLengthIdsList with every session row id as a side effect.
					// Those rows are deleted only after a 200.
					postData.put(SESSION_LENGTH, getSessionLength(sessionLengthIdsList));
				}

				/*
				 * Check if the carrier information is allowed to be collected.
				 * If yes then fetch the information using AnaUtils
				 */
				boolean trackCarrier = VocAccelerator.getInstance().getSecurePreferenceBoolean("get_carrier", false);

				Logger.dd(SDK_LOG_TAG, "AkaWebAnalyticsHandler: get carrier info: " + trackCarrier);

				// The same get_carrier preference also controls the MCC/MNC/cell fields in
				// getCellParams.
				if (trackCarrier) {
					String szCarrier = AnaUtils.getCarrier(this.mContext);
					if (!TextUtils.isEmpty(szCarrier)) {
						postData.put(CARRIER, szCarrier);
					} else {
						Logger.e(SDK_LOG_TAG, "AkaWebAnalyticsHandler: " + "Unable to get carrier info.");
					}
				}

				//Add the collected records
				postData.put(URL_LIST, akaWebAnalyticsRecord.getHttpRecordData());
				// All three arrays are always present, possibly empty, because the getters return
				// an empty JSONArray on failure.
				postData.put(USER_EVENTS, akaWebAnalyticsRecord.getUserEventRecordData());
				postData.put(LOG_EVENTS, akaWebAnalyticsRecord.getLogEventRecordData());

				// Non-null only when the loop attached a usage event. It is also checked after the
				// post to decide whether lastsdkeventupload_ts moves.
				JSONObject sdkEventData = akaWebAnalyticsRecord.getSdkEventRecordData();
				if (sdkEventData != null) {
					postData.put(SDK_EVENTS, sdkEventData);
				}

				//Attach the debug record if present
				if(akaWebAnalyticsRecord.getDebugRecord() != null ) {
					postData.put(DEBUG_RECORD,  akaWebAnalyticsRecord.getDebugRecord().getJSONObject());
				}

				// Compression happens before the connection is configured further, because
				// fixed-length streaming needs the exact byte count.
				byte gzippedData[] = gzipString(postData.toString());
                Logger.d(SDK_LOG_TAG,"AkaWebAnalyticsHandler: upload sz " + gzippedData.length);

				// Fixing the length to the gzipped size lets the body stream without chunking.
				// Writing a different number of bytes would fail the request.
				con.setFixedLengthStreamingMode(gzippedData.length);
				os = con.getOutputStream();
				os.write(gzippedData);

				os.flush();
				os.close();
				con.connect();
				// getResponseCode blocks until the server answers. Any exception from here on is
				// caught below and gives a false result.
				int responseCode = con.getResponseCode();
				Logger.d(SDK_LOG_TAG, "AkaWebAnalyticsHandler: sendWebAccAnalytics: " + responseCode);

				// Only 200 counts as success. Any other status, including other 2xx codes, is
				// logged, and every row stays in the provider.
				if (responseCode == HTTP_SUCCESS) {
					//Update the stats data				
					SharedPreferences sharedPreferences = AnaUtils.getSDKSharedPreferences(mContext);
					// Running totals are kept per record type. For example, a stored 40 plus 25
					// HTTP rows in this batch stores 65.
					int existingCountForHttp = sharedPreferences.getInt("http_stats_count", 0);
					int currentCountForHttp = akaWebAnalyticsRecord.getHttpRecordData().length();

					int existingCountForLogs = sharedPreferences.getInt("log_events_count", 0);
					int currentCountForLogs= akaWebAnalyticsRecord.getLogEventRecordData().length();

					int existingCountForUserEvents = sharedPreferences.getInt("user_events_count", 0);
					int currentCountForUserEvents = akaWebAnalyticsRecord.getUserEventRecordData().length();

					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putInt("http_stats_count", existingCountForHttp + currentCountForHttp);
					editor.putInt("log_events_count", existingCountForLogs + currentCountForLogs);
					editor.putInt("user_events_count", existingCountForUserEvents + currentCountForUserEvents);
					// This timestamp feeds sendDailyUsageAnalytics, which compares it against the
					// last foreground time.
					editor.putLong("lastanalyticsupload_ts", System.currentTimeMillis());
					// These two keys are removed on every successful upload.
					editor.remove("high_ttfb_1");
					editor.remove("high_ttfb_5");

					// This moves only when the batch carried the usage event, so the daily event
					// is not re-sent the same day.
					if (sdkEventData != null) {
						editor.putLong("lastsdkeventupload_ts", System.currentTimeMillis());
					}
					// apply writes asynchronously, so the new values are in memory at once but may
					// reach disk later.
					editor.apply();

					//Delete the records that were uploaded
					Logger.d(SDK_LOG_TAG, "AkaWebAnalyticsHandler: " + "Clearing stats...: " + akaWebAnalyticsRecord);
					// Rows are deleted only after the counters are updated. A delete failure is
					// swallowed inside deleteStats and does not change the true result.
					deleteStats(sessionLengthIdsList, akaWebAnalyticsRecord);
					isDataSentSuccessfully = true;

				} else {
					// The response body is not read, so the message ends with an empty
					// "response:".
					String message = "AkaWebAnalyticsHandler: Analytics upload failure " + responseCode
							+ ", response:";

					Logger.e(SDK_LOG_TAG, message);
				}

			}			
		} catch (Exception e) {
			// Malformed URLs, IO errors, JSON errors and the HTTPS cast all land here and give
			// false.
			Logger.e(SDK_LOG_TAG, "AkaWebAnalyticsHandler: Exception sending analytics to server", e);
		} finally {

			// The stream may already have been closed after the write; closing it again here
			// covers exits that threw before that point.
			try {
				if (os != null) {
					os.close();
				}
				if (con != null) {
					con.disconnect();
				}
			} catch (Exception e) {
				Logger.e(SDK_LOG_TAG, "AkaWebAnalyticsHandler:  Unable to close the connection", e);
			}
		}

		return isDataSentSuccessfully;
	}
	
	/** 
	 * Delete the stats DB records.Once after posting of the data is successfully sent to the server, 
	 * use the record ID to delete an already posted record from the DB
	 * @param sessionLengthIdsList
	 * @param akaWebAnalyticsRecord 
	 */
	private void deleteStats(List<Integer> sessionLengthIdsList, AkaWebAnalyticsRecord akaWebAnalyticsRecord) {

		// One try covers all four deletes. If one throws, the tables after it keep their rows, and
		// those rows are uploaded again in a later batch.
		try {
			if(!sessionLengthIdsList.isEmpty()) {
				String selectionString = getSelectionClauseByName("_id", sessionLengthIdsList);	
				mContext.getContentResolver().delete(AnaProviderContract.ACTIVITY_SESSION_STATS_URI, selectionString, null);
			}

            // The HTTP id list also holds the rows skipped for a too-long duration, so they are
            // purged along with the sent ones.
            if (!akaWebAnalyticsRecord.getHttpRecordIds().isEmpty()) {
                    String selectionString = getSelectionClauseByName("_id", akaWebAnalyticsRecord.getHttpRecordIds());
                    mContext.getContentResolver().delete(AnaProviderContract.HTTP_CONSUMPTION_STATS_URI, selectionString, null);
            }

            if (!akaWebAnalyticsRecord.getUserEventRecordIds().isEmpty()) {
                String selectionString = getSelectionClauseByName("_id", akaWebAnalyticsRecord.getUserEventRecordIds());
                mContext.getContentResolver().delete(AnaProviderContract.USER_EVENTS_URI, selectionString, null);
            }

            if (!akaWebAnalyticsRecord.getLogEventRecordIds().isEmpty()) {
                String selectionString = getSelectionClauseByName("_id", akaWebAnalyticsRecord.getLogEventRecordIds());
                mContext.getContentResolver().delete(AnaProviderContract.EVENT_LOG_URI, selectionString, null);
            }
		} catch (Exception e) {
			Logger.e(SDK_LOG_TAG, "AkaWebAnalyticsHandler: Unable to delete stats: " + e);
		}
	}
	
	/**
	 * Synchronized static accessors make each read or write of the shared flag visible across
	 * threads.
	 */
	private static synchronized boolean isSendingWebAnalytics() {
		return sIsSendingWebAnalytics;
	}

	private static synchronized void setSendingWebAnalytics (boolean value) {
		sIsSendingWebAnalytics = value;
	}

	/**
	 * Returns the selection clause string for a list of Integers using the name passed in the parameter
	 * @param nameString
	 * @param idsList
	 * @return a String  
	 */
	private String getSelectionClauseByName(String nameString, List<Integer> idsList) {

		StringBuilder whereClauseToDeleteHttpRecords = new StringBuilder();

		int count = idsList.size();
		if (count > 0) {
			whereClauseToDeleteHttpRecords.append(nameString);
			whereClauseToDeleteHttpRecords.append(" IN (");
			for(int i = 0; i < count; i++) {		
				whereClauseToDeleteHttpRecords.append(idsList.get(i));
				// The comma goes between items only, never after the last one.
				if (i != count - 1) {
					whereClauseToDeleteHttpRecords.append(",");
				}				
			}
			whereClauseToDeleteHttpRecords.append(")");
		}
		return whereClauseToDeleteHttpRecords.toString();
	}

	/**
	 * Return the sdk event usage stats
	 * @return SDK event stat
	 */
	private JSONObject getSdkEventStat(){
        JSONObject sdkEvents = new JSONObject();
        try {
            SharedPreferences pref = AnaUtils.getSDKSharedPreferences(mContext);
            // The default is 0, so a device never seen in the foreground reports 0 for both
            // fields.
            long timestamp = pref.getLong("last_fg_ts", 0);
            // Integer division truncates milliseconds to whole seconds, for example 5500 ms gives
            // 5.
            timestamp = timestamp / (1000); //Sending time in seconds -since epoch.

            String eventId = getEventId();
            // first_use is sent only on the call that creates the id. Later calls find the id and
            // send last_use alone.
            if (TextUtils.isEmpty(eventId)) {
                // The id is written before the payload is assembled, so the same post already
                // carries it as event_id.
                generateEventId();
                sdkEvents.put("first_use", timestamp);
            }

            sdkEvents.put("last_use", timestamp);
        } catch (Exception e) {
            // ignored
        }
        return sdkEvents;
    }

    /**
     * Returns the stored id, or an empty string when none has been generated yet. Callers test for
     * emptiness, not null.
     */
    private String getEventId() {
        SharedPreferences pref = AnaUtils.getSDKSharedPreferences(mContext);
        return pref.getString("unique_src_id", "");
    }

    /**
     * A new random UUID replaces any stored id. The returned value is not used by getSdkEventStat.
     */
    private String generateEventId(){
        SharedPreferences pref = AnaUtils.getSDKSharedPreferences(mContext);
        SharedPreferences.Editor editor = pref.edit();
        String uuid = UUID.randomUUID().toString();
        editor.putString("unique_src_id", uuid);
        editor.apply();
        return uuid;
    }

    /**
     * Return the log event stats, grouped by event name and session id
     * @param idsList
     * @param numberOfRecordsToRetrieve
     * @return LogEvents stat
     */
    private JSONArray getLogEventStats(List<Integer> idsList, int numberOfRecordsToRetrieve){
        JSONArray jsonArray = new JSONArray();

        HashMap<String, List<Long>> rawLogEvents = new HashMap<String, List<Long>>();

        Map<String,JSONArray> organisedLogEvents = new HashMap<String,JSONArray>();

        // The LIMIT is carried inside the sort-order argument, so the query returns at most the
        // batch's remaining room.
        String orderBy = "_id, sessionId ASC LIMIT " + numberOfRecordsToRetrieve;
        try {
            Cursor cursor = mContext.getContentResolver().query(AnaProviderContract.EVENT_LOG_URI, null, null, null, orderBy);
            if(cursor != null)
            {
                // On an empty cursor moveToFirst fails and isAfterLast is true, so the loop never
                // runs.
                cursor.moveToFirst();
                while(!cursor.isAfterLast())
                {
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
                    String sessionID = cursor.getString(cursor.getColumnIndex("sessionId"));
                    // Rows with no session id are grouped by name alone. Otherwise the key is
                    // "name,sessionId", for example "login,s1".
                    String uniqueKey = TextUtils.isEmpty(sessionID) ? name : name + "," + sessionID;

                    List<Long> timestampList = rawLogEvents.get(uniqueKey);

                    if (timestampList == null) {
                        timestampList = new ArrayList<Long>();
                    }

                    // Timestamps keep cursor order within each group.
                    timestampList.add(timestamp);
                    rawLogEvents.put(uniqueKey, timestampList);

                    // The id is added once per row, not per group, so every grouped row is
                    // deleted.
                    idsList.add(cursor.getInt(cursor.getColumnIndex("_id")));
                    cursor.moveToNext();
                }
                cursor.close();

                // HashMap iteration order is unspecified, so the groups in the output array are
                // not ordered by id.
                Iterator it = rawLogEvents.entrySet().iterator();
                while (it.hasNext()) {
                    JSONObject logEventObj = new JSONObject();
                    Map.Entry pair = (Map.Entry)it.next();
                    String name = (String)pair.getKey();
                    String sessionId = "";
                    int index = ((String) pair.getKey()).indexOf(",");


                    // This splits at the first comma, so "login,s1" gives name "login" and session
                    // "s1". A key with no usable comma keeps the full key as the name and an empty
                    // session id.
                    if(index > 0 && index + 1 < name.length()) {
                        name = ((String) pair.getKey()).substring(0, index);
                        sessionId = ((String) pair.getKey()).substring(index + 1);
                    }

                    logEventObj.put(STATS_EVENT_NAME, name);

                    JSONArray timeStamps = new JSONArray();
                    List<Long> timestamps = (List<Long>) pair.getValue();

                    for (Long timeStamp : timestamps) {
                        timeStamps.put(timeStamp.longValue());
                    }
                    logEventObj.put(STATS_TIMESTAMP, timeStamps);
                    // The session id is always present, as an empty string for the
                    // ungrouped-by-session case.
                    logEventObj.put(STATS_SESSIONS_ID, sessionId);
                    jsonArray.put(logEventObj);
                }
            }
        } catch (Exception e) {
            Logger.d(SDK_LOG_TAG, "AkaWebAnalyticsHandler: Exception getting log event stats: "
                    + e);
        }

        return jsonArray;
    }

	/**
	 * Return the user event stats
	 * @param idsList
	 * @param numberOfRecordsToRetrieve
	 * @return UserEvents stat
	 */
    private JSONArray getUserEventStats(List<Integer> idsList, int numberOfRecordsToRetrieve){
        JSONArray jsonArray = new JSONArray();

        String orderBy = "_id ASC LIMIT " + numberOfRecordsToRetrieve;
        try {
            Cursor cursor = mContext.getContentResolver().query(AnaProviderContract.USER_EVENTS_URI, null, null, null, orderBy);
            if(cursor != null)
            {
                cursor.moveToFirst();
                while(!cursor.isAfterLast())
                {
                    JSONObject userEventObj = new JSONObject();
                    userEventObj.put(STATS_EVENT_NAME, cursor.getString(cursor.getColumnIndex("name")));
                    userEventObj.put(STATS_START_TIME, cursor.getLong(cursor.getColumnIndex("starttime")));
                    userEventObj.put(STATS_STOP_TIME, cursor.getLong(cursor.getColumnIndex("stoptime")));
                    String connType = cursor.getString(cursor.getColumnIndex("connectiontype"));
                    // A null or empty connection type becomes "" so the key is always present.
                    userEventObj.put(STATS_CONNECTION_TYPE, TextUtils.isEmpty(connType) ? "" : connType);
                    userEventObj.put(STATS_SESSIONS_ID, cursor.getString(cursor.getColumnIndex("sessionId")));
                    jsonArray.put(userEventObj);

                    idsList.add(cursor.getInt(cursor.getColumnIndex("_id")));
                    cursor.moveToNext();
                }
                cursor.close();
            }
        } catch (Exception e) {
            Logger.d(SDK_LOG_TAG, "AkaWebAnalyticsHandler: Exception getting user event stats: "
                    + e);
        }

        return jsonArray;
    }

	/**
	 * Return the http stats. Records with an invalid duration are skipped but their ids are
	 * collected so that they get deleted.
	 * @param idsList
	 * @param numberOfRecordsToRetrieve
	 * @return HTTP stats
	 */
    private JSONArray getHttpStats(List<Integer> idsList, int numberOfRecordsToRetrieve) {
        JSONArray jsonArray = new JSONArray();
        String orderBy = "_id ASC LIMIT " + numberOfRecordsToRetrieve;
        try {
            Cursor cursor = mContext.getContentResolver().query(AnaProviderContract.HTTP_CONSUMPTION_STATS_URI, null, null, null, orderBy);
            if(cursor != null)
            {
                cursor.moveToFirst();
                while(!cursor.isAfterLast())
                {
                    // Such a row adds only its id and is skipped before any JSON is built. It
                    // still takes one of the LIMIT rows, so a batch can hold fewer objects than it
                    // was given room for.
                    if(cursor.getLong(cursor.getColumnIndex("duration")) > HTTPSTATS_INVALID_DURATION_MILLISECS) {
                        idsList.add(cursor.getInt(cursor.getColumnIndex("_id")));
                        cursor.moveToNext();
                        continue;
                    }
                    JSONObject httpObj = new JSONObject();
                    httpObj.put(URL, cursor.getString(cursor.getColumnIndex("url")));
                    httpObj.put(UNIQUE_ID, cursor.getString(cursor.getColumnIndex("feedid")));
                    httpObj.put(STATS_DOWNLOAD_TYPE, cursor.getString(cursor.getColumnIndex("downloadtype")));
                    httpObj.put(STATS_TIMESTAMP, cursor.getLong(cursor.getColumnIndex("timestamp")));
                    httpObj.put(DOWNLOAD_DURATION, cursor.getLong(cursor.getColumnIndex("duration")));
                    httpObj.put(STATS_TTFB, cursor.getLong(cursor.getColumnIndex("ttfb")));
                    httpObj.put(STATS_BATTERYLEVEL, cursor.getInt(cursor.getColumnIndex("batterylevel")));
                    httpObj.put(STATS_ISCHARGING, cursor.getString(cursor.getColumnIndex("ischarging")));
                    httpObj.put(STATS_CONNECTION_TYPE, cursor.getString(cursor.getColumnIndex("connectiontype")));
                    httpObj.put(LOCATION, cursor.getString(cursor.getColumnIndex("location")));
                    httpObj.put(STATS_RESPONSE_CODE, cursor.getInt(cursor.getColumnIndex("respcode")));
                    httpObj.put(STATS_REQUEST_HEADER_SZ, cursor.getLong(cursor.getColumnIndex("requestheadersize")));
                    httpObj.put(STATS_RESPONSE_HEADER_SZ, cursor.getLong(cursor.getColumnIndex("responseheadersize")));
                    httpObj.put(STATS_CONTENT_LENGTH, cursor.getLong(cursor.getColumnIndex("contentlength")));
                    httpObj.put(STATS_MIME_TYPE, cursor.getString(cursor.getColumnIndex("mimetype")));
                    httpObj.put(STATS_MP_TYPE, cursor.getInt(cursor.getColumnIndex("mptype")));
                    int mpMethod = cursor.getInt(cursor.getColumnIndex("mpmethod"));

                    // -1 in mpmethod marks the row as having no multipath data. In that case the
                    // method, winner and v4/v6 try counts are all left out.
                    if(mpMethod != -1) {
                        httpObj.put(STATS_MP_METHOD, mpMethod);
                        httpObj.put(STATS_MP_WINNER, cursor.getInt(cursor.getColumnIndex("mpwinner")));
                        httpObj.put(STATS_IP_V6_TRIES, cursor.getInt(cursor.getColumnIndex("v6Tries")));
                        httpObj.put(STATS_IP_V4_TRIES, cursor.getInt(cursor.getColumnIndex("v4Tries")));
                    }

                    // The QUIC flag is reported only while QUIC is enabled and a Cronet engine
                    // exists at upload time, whatever the state was when the row was stored.
                    if (VocAccelerator.getInstance().getSecurePreferenceBoolean("use_quic", false) &&
                            VocAccelerator.getInstance().getCronetEngine() != null) {
                        httpObj.put(STATS_QUIC_ENABLED, cursor.getInt(cursor.getColumnIndex("quicEnabled")));
                    }
                    String szContentLengthHeader = cursor.getString(cursor.getColumnIndex("contentLengthHeader"));
                    // The header value is sent as stored text and is left out when null or empty.
                    if (!TextUtils.isEmpty(szContentLengthHeader)) {
                        httpObj.put(STATS_CONTENT_LENGTH_HEADER, szContentLengthHeader);
                    }

                    long maxRwndSize = cursor.getLong(cursor.getColumnIndex("maxRwnd"));

                    // Zero or negative window sizes are omitted.
                    if (maxRwndSize > 0) {
                        httpObj.put(STATS_MAX_RWND, maxRwndSize);
                    }

                    httpObj.put(STATS_SERVER_PROFILE, cursor.getString(cursor.getColumnIndex("serverprofile")));
                    httpObj.put(STATS_AMC_ID, cursor.getString(cursor.getColumnIndex("amcid")));
                    httpObj.put(STATS_REQUEST_TYPE, cursor.getString(cursor.getColumnIndex("requestType")));
                    httpObj.put(STATS_BROTLI_USED, cursor.getInt(cursor.getColumnIndex("brotliUsed")));

                    int cacheable = cursor.getInt(cursor.getColumnIndex("cacheable"));
                    // Negative cacheable values are omitted, so 0 and 1 are sent but -1 is not.
                    if (cacheable >= 0) {
                        httpObj.put(STATS_CACHEABLE, cacheable);
                    }

                    int tpResult = cursor.getInt(cursor.getColumnIndex("tpResult"));
                    // -1 means no throughput result, and the key is then left out.
                    if (tpResult != -1) {
                        httpObj.put(STATS_TPRESULT, tpResult);
                    }

                    httpObj.put(STATS_SESSIONS_ID, cursor.getString(cursor.getColumnIndex("sessionId")));

                    String exceptionMessage = cursor.getString(cursor.getColumnIndex("exceptionMessage"));
                    if (!TextUtils.isEmpty(exceptionMessage)) {
                        httpObj.put(STATS_EXCEPTION, exceptionMessage);
                    }

                    httpObj.put(STATS_PRECACHED, cursor.getString(cursor.getColumnIndex("precached")));
                    httpObj.put(STATS_REDIRECTED, cursor.getString(cursor.getColumnIndex("redirected")));

                    jsonArray.put(httpObj);
                    // The id is added only after the object is in the array, so a JSON error on
                    // this row drops both, and the catch ends the scan.
                    idsList.add(cursor.getInt(cursor.getColumnIndex("_id")));
                    cursor.moveToNext();
                }
                cursor.close();
            }
        } catch (Exception e) {
            Logger.d(SDK_LOG_TAG, "AkaWebAnalyticsHandler: Exception getting http stats: "
                    + e);

        }
        return jsonArray;
    }

    /**
     * Sums the duration column over every session row, with no limit, for example 120 and 300 give
     * 420. Every id goes into idsList so a successful post deletes exactly the rows summed.
     */
    private long getSessionLength(List<Integer> idsList){
        // Fetch the records and get the sum of the records	

        long sessionLength = 0;		
        try {
            Cursor cursor = mContext.getContentResolver().query(AnaProviderContract.ACTIVITY_SESSION_STATS_URI, null, null, null, null);
            if(cursor != null)
            {
                cursor.moveToFirst();
                while(!cursor.isAfterLast())
                {
                    int currentId = cursor.getInt(cursor.getColumnIndex("_id"));
                    long duration = cursor.getLong(cursor.getColumnIndex("duration"));

                    sessionLength = sessionLength + duration;
                    idsList.add(currentId);
                    cursor.moveToNext();
                }
                cursor.close();
            }
        } catch (Exception e) {

            Logger.d(SDK_LOG_TAG, "AkaWebAnalyticsHandler: Exception getting session length: " + e);
        }

        return sessionLength;
    }
	
	/**
	 * Utility method to gzip a String
	 */
	private static byte[] gzipString(String stringToGzip) throws IOException {

		// The buffer starts at the uncompressed length, which is usually larger than the gzipped
		// output.
		ByteArrayOutputStream outstr = new ByteArrayOutputStream(stringToGzip.length());
		GZIPOutputStream gzipOutputStream = new GZIPOutputStream(outstr);
		// getBytes uses the platform default charset.
		gzipOutputStream.write(stringToGzip.getBytes());
		// Closing the gzip stream writes the trailer. The bytes are copied out only after that, so
		// the array holds a complete gzip stream.
		gzipOutputStream.close();
		byte[]   ret = outstr.toByteArray();
		outstr.close();

		return ret;
	}

	/**
	 * Builds the cell object. Carrier codes, cell location and signal strength are added only when
	 * carrier collection is on, the radio type always when known, and a rounded location only when
	 * location collection is on. A failure anywhere returns whatever was filled so far.
	 */
	private JSONObject getCellParams() {
		JSONObject retObj = new JSONObject();
		try {
            String szMcc = "";
            String szMnc = "";
            String szLac= "";
            String szCellId = "";

            if (VocAccelerator.getInstance().getSecurePreferenceBoolean("get_carrier", false)) {
                TelephonyManager networkManager = ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE));
                // A missing TelephonyManager gives a null operator, and MCC and MNC stay empty.
                String networkOp = (networkManager != null) ? networkManager.getSimOperator() : null;

                if (networkOp != null) {
                    try {
                        // The operator string is split after three characters, for example
                        // "310260" gives MCC "310" and MNC "260". A string shorter than three
                        // characters throws, and both stay empty.
                        szMcc = networkOp.substring(0,3);
                        szMnc = networkOp.substring(3);
                    } catch (Exception e) {
                        // operator code too short; leave the values empty
                    }
                }

                // Cell location is read only on GSM phones, because it is cast to GsmCellLocation.
                if (networkManager != null && networkManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
                    try {
                        GsmCellLocation _cellLocation = (GsmCellLocation) networkManager	.getCellLocation();
                        if (_cellLocation != null) {
                            int lac = _cellLocation.getLac();
                            // LAC and cell id are sent as lowercase hex with no padding, for
                            // example 4660 becomes "1234" and 255 becomes "ff".
                            szLac = Integer.toHexString(lac);
                            int cellId = _cellLocation.getCid();
                            szCellId = Integer.toHexString(cellId);
                        }
                    } catch (Exception e) {
                        Logger.d(SDK_LOG_TAG, "AkaWebAnalyticsHandler: Exception getting cell location ");
                    }
                }

                // Empty values are omitted, so the object may hold only the signal strength and
                // the radio type.
                if (!TextUtils.isEmpty(szMcc)) {
                    retObj.put(CELL_MCC, szMcc);
                }

                if (!TextUtils.isEmpty(szMcc)) {
                    retObj.put(CELL_MNC, szMnc);
                }

                if(!TextUtils.isEmpty(szLac)) {
                    retObj.put(CELL_LAC, szLac);
                }

                if(!TextUtils.isEmpty(szCellId)) {
                    retObj.put(CELL_ID, szCellId);
                }

                retObj.put(SIGNAL_STRENGTH, AnaUtils.getSignalStrength(this.mContext));
            }

            // The radio type is added even when carrier collection is off.
            String networkName = AnaUtils.getNetworkTypeName(this.mContext);

            if (!TextUtils.isEmpty(networkName)) {
                retObj.put(RAT_TYPE, networkName);
            }

			// A null location adds no geolocation key at all.
			if (VocAccelerator.getInstance().getSecurePreferenceBoolean("get_location", false)) {
				Location loc = AnaUtils.getLocation(this.mContext);
				JSONObject geoObj = new JSONObject();
				if (loc != null) {
					try {
						// At most four decimals with no trailing zeros, for example 37.123456
						// becomes "37.1235" and 12.5 stays "12.5".
						DecimalFormat df = new DecimalFormat("#.####");
						geoObj.put(LATITUDE, df.format(loc.getLatitude()));
						geoObj.put(LONGITUDE, df.format(loc.getLongitude()));
						geoObj.put(ACCURACY, df.format(loc.getAccuracy()));
						retObj.put(GEO_LOCATION, geoObj);
					} catch (Exception e) {
						Logger.d(SDK_LOG_TAG, "AkaWebAnalyticsHandler: Exception getting location ");
					}
				}
			}
		} catch (Exception e) {
			// An exception here leaves out every field not yet added.
			Logger.dd(SDK_LOG_TAG, "AkaWebAnalyticsHandler Unable to create cell params object ");
		}
		return retObj;
	}
	
	/**
	 * Reports each feature flag from secure preferences as a boolean, defaulting to false when
	 * unset. A failure returns the keys added so far.
	 */
	private JSONObject getAbGroups() {
		JSONObject retObj = new JSONObject();
		try {
            retObj.put(MASTER_AB, VocAccelerator.getInstance().getSecurePreferenceBoolean("use_master_ab", false));
            retObj.put(MASTER_ENABLED, VocAccelerator.getInstance().getSecurePreferenceBoolean("use_master_ab_server_flag", false));
            retObj.put(QUIC, VocAccelerator.getInstance().getSecurePreferenceBoolean("use_quic", false));
            retObj.put(UNIVERSAL_CACHE, VocAccelerator.getInstance().getSecurePreferenceBoolean("universal_cache", false));
            retObj.put(TCP_OPTIMIZATION, VocAccelerator.getInstance().getSecurePreferenceBoolean("transport_opt", false));
            retObj.put(MULTIPATH, VocAccelerator.getInstance().getSecurePreferenceBoolean("use_multipath", false));
            retObj.put(NETWORK_QUALITY, VocAccelerator.getInstance().getSecurePreferenceBoolean("congestion_control", false));
            retObj.put(AIC, VocAccelerator.getInstance().getSecurePreferenceBoolean("use_aic", false));
            retObj.put(BROTLI, VocAccelerator.getInstance().getSecurePreferenceBoolean("use_brotli", false));
            retObj.put(IMAGE_MANAGER, VocAccelerator.getInstance().getSecurePreferenceBoolean("use_IM", false));
            retObj.put(FGSEGMENTS, VocAccelerator.getInstance().getSecurePreferenceBoolean("enable_fgsegments", false));
        }catch (Exception e) {
			Logger.e(SDK_LOG_TAG, "AkaWebAnalyticsHandler Unable to create AB groups object " + e);
		}
		return retObj;
	}

	/**
	 * Delete analytics stats records. When onlyExpired is set, only records older
	 * than the analytics expiry time are deleted, otherwise all records are deleted.
	 * @param onlyExpired
	 * @param context
	 */
	public static void deleteOldStats(boolean onlyExpired, Context context) {
		// With onlyExpired false the clause stays null and is passed as the selection, meaning no
		// row filter.
		String whereClause = null;
		if (onlyExpired) {
			// The cutoff is now minus seven days in milliseconds, that is now minus 604800000.
			// Rows whose timestamp is below it match.
			whereClause = "timestamp" +
					" < " + (System.currentTimeMillis() - ANALYTICS_EXPIRY_TIME_MILLIS);
		}

		// HTTP, session and log tables are filtered by their timestamp column.
		context.getContentResolver().delete(AnaProviderContract.HTTP_CONSUMPTION_STATS_URI, whereClause, null);
		context.getContentResolver().delete(AnaProviderContract.ACTIVITY_SESSION_STATS_URI, whereClause, null);
		context.getContentResolver().delete(AnaProviderContract.EVENT_LOG_URI, whereClause, null);

		if (onlyExpired) {
			// User events have no timestamp column here, so their age is judged by stoptime with
			// the same cutoff.
			whereClause = "stoptime" +
					" < " + (System.currentTimeMillis() - ANALYTICS_EXPIRY_TIME_MILLIS);
		}

		context.getContentResolver().delete(AnaProviderContract.USER_EVENTS_URI, whereClause, null);
	}

	/**
	 * First use reporting.
	 * @param context
	 */
	public static boolean sendDailyUsageAnalytics(Context context) {
		boolean sDataSent= false;
        SharedPreferences sp = AnaUtils.getSDKSharedPreferences(context);
        // All three values default to 0. On a fresh install the SDK event timestamp is 0, which is
        // not today, so the event is due once any foreground time is newer than the last upload.
        long last_foreground_timestamp = sp.getLong("last_fg_ts",0);
        long analyticsuploadtimestamp= sp.getLong("lastanalyticsupload_ts",0);
        long sdktimestamp= sp.getLong("lastsdkeventupload_ts",0);

		// Both must hold. The SDK event was not uploaded on today's local date, and the app came
		// to the foreground after the last successful upload, for example upload at 100 and
		// foreground at 250.
		if(!DateUtils.isToday(sdktimestamp) && (analyticsuploadtimestamp < last_foreground_timestamp)) {
			sendWebAnalytics(context);
			sDataSent= true;
		}
		return sDataSent;
	}

	/**
     * Generate the server state json object from old preference store data
     * This is for cases we are sending analytics data with application entries which doesnot get licence hash
     * @param context
     * @return
     */
    public static JSONObject getOldServerState(Context context) {
        JSONObject serverState = new JSONObject();
        try {
            String serverStateString = AnaUtils.getSDKSharedPreferences(context).getString("server_state",
                "");

            if (!TextUtils.isEmpty(serverStateString)) {
                // The default object is replaced only after a successful parse, so a JSONException
                // leaves the empty one in place.
                serverState = new JSONObject(serverStateString);
            }
        }catch (JSONException exception){
            // fall back to an empty state
        }

        return serverState;
    }
}
