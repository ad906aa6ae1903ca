package com.akamai.android.sdk;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.akamai.android.annotations.PublicApi;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.internal.AkaConstants;
import com.akamai.android.sdk.internal.AkaSessionHandler;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.CommonUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A set of APIs used to log the current configuration details and existing content on the device.
 */

@Keep
@PublicApi
public class MapSdkInfo extends Logger {
	// logging thread
	private static final ExecutorService sLogThread = Executors.newSingleThreadExecutor();
	// Log tag
	private static final String LOG_TAG = "MapSdkInfo";

	/**
	 * Retrieves the user-defined subscribed segments list. Alternatively, you can also use {@link #getSegments(Context)} that returns a set of strings.
	 *
	 * @return				a comma-separated string of names of segments to which the user has subscribed.
	 * Returns an empty string indicating that the user did not subscribe to any segment.
	 */
	@Keep
	@PublicApi
	public static String getSegments() {
		// Segments come from the caller-free overload using the accelerator's stored app context,
		// so this assumes the accelerator already holds a context.
		Set<String> segments = getSegments(VocAccelerator.getInstance().getAppContext());
		String result = ""; // default
		// An empty set yields an empty string rather than null, so callers can split the result
		// without a null check.
		if (!segments.isEmpty()) {
			result = TextUtils.join(",", segments);
		}
		return result;
	}

	/**
	 * Retrieves a {@link Set} of the user-defined subscribed segments.
	 *
	 * @param	context	the app context
	 * @return			a set of strings of the names of segments to which the user has subscribed.
	 * Returns an empty set indicating that the user did not subscribe to any segment.
	 */
	@Keep
	@PublicApi
	// Only subscribed segments that are not foreground segments are returned.
	@NonNull
	public static Set<String> getSegments(Context context) {
		Set<String> segmentSet = new HashSet<>();
		final ContentResolver cr = context.getContentResolver();

		// The contract constant is turned into a string and parsed again, giving a fresh Uri equal
		// to the contract's.
		Uri uri = Uri.parse(AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION.toString());
		// Only rows with subscribed=1 and fgSegment=0 are read, so foreground (precache) segments
		// never appear here even when subscribed.
		final Cursor cursor = cr.query(uri, new String[]{"sgmntlname"},
				"subscribed=? AND fgSegment=?",
				new String[]{String.valueOf(1), String.valueOf(0)}, null);
		// A null cursor, for example when the provider is not available, gives an empty set rather
		// than an exception.
		if (null != cursor) {
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					String sgName = cursor.getString(0);
					// Names are trimmed only when non-empty; a null name is still added, so the
					// set can hold one null entry.
					if (!TextUtils.isEmpty(sgName))
						sgName = sgName.trim();
					// Using a set folds duplicate names into one, including names that only differ
					// by surrounding whitespace.
					segmentSet.add(sgName);
					cursor.moveToNext();
				}
			}
			// The cursor is closed only on the normal path; an exception inside the loop would
			// leave it open.
			cursor.close();
		}
		return segmentSet;
	}

	/**
	 * Checks whether Akamai service is enabled.
	 *
	 * @return	{@code true} if Akamai service is enabled, or {@code false}, otherwise.
	 */
	@Keep
	@PublicApi
	//Check if Akamai service is enabled and not aborted.
	public static boolean isEnabled() {
		// If enabled returns true else false
		boolean isAkaEnabled = VocAccelerator.getInstance().
				getSecurePreferenceBoolean("enable_web_acceleration", false);
		//If service is aborted is true.
		boolean isAborted = VocAccelerator.getInstance().
				getSecurePreferenceBoolean("kill_switch", false);
		//Combine the two flags
		return (isAkaEnabled && !isAborted);
	}

	/**
	 * Starts logging information about the currently available configurations that you have registered using the {@link MapConfigBuilder},
	 * for example, whether or not universal cache is enabled, whether multipath is configured, etc. <br>
	 * <b>Note:</b> use this for debugging only.
	 *
	 * @param	context	the app context
	 * @throws Exception if the debug check fails
	 */
	@Keep
	@PublicApi
	//Log current configuration details; logging is only allowed in debug mode.
	public static void logCurrentConfiguration(Context context) throws Exception {
		//Check for debug and log only if enabled.
		checkIfDebug();
		// The application context is captured so the queued task does not hold an activity or
		// other short-lived context.
		final Context appContext = context.getApplicationContext();
		// Work runs on the single logging thread, so the call returns at once and logging requests
		// are written one after another in submit order.
		sLogThread.submit(new Runnable() {
			@Override
			public void run() {
				StringBuilder sb = new StringBuilder();
				VocAccelerator accl = VocAccelerator.getInstance();
				SharedPreferences sp = AnaUtils.getSDKSharedPreferences(appContext);
				CommonUtils.append(sb, "***Logging Current Configuration***", ":");
				CommonUtils.append(sb, "SDK Version", AnaUtils.getBuildVersion(), true);
				CommonUtils.append(sb, "App Version", VocAccelerator.sPackageName, true);
				CommonUtils.append(sb, "SDK license key", sp.getString("publicKey", ""),true);
				CommonUtils.append(sb, "Server Config Ts", sp.getLong("config_ts", 0),true);
				CommonUtils.append(sb, "Last Fcm Ts", sp.getLong("fcm_recv_ts", 0),true);
				CommonUtils.append(sb, "Last Cache Fill", sp.getLong("last_cache_fill", 0),true);
				CommonUtils.append(sb, "Last Analytics Upload Ts", sp.getLong("lastanalyticsupload_ts", 0),true);
				CommonUtils.append(sb, "WebAcceleration", accl.getSecurePreferenceBoolean("enable_web_acceleration", false), true);
				CommonUtils.append(sb, "Master A/B ", accl.getSecurePreferenceBoolean("use_master_ab", false), true);
				CommonUtils.append(sb, "MultiPath", accl.getSecurePreferenceBoolean("use_multipath", false), true);
				CommonUtils.append(sb, "MultiPath: StickinessInterval (sec)", sp.getInt("stickyTime", AkaConstants.SETTINGS_MULTIPATH_DEFAULT_STICKINESS_INTERVAL), true);
				// This assumes the multipath handler is already set up on the accelerator; the
				// task has no null check for it.
				CommonUtils.append(sb, "MultiPath: Patterns", accl.getMultiPathHandler().getCompiledPatternList(), true);
				CommonUtils.append(sb, "Preposition", accl.getSecurePreferenceBoolean("preposition", false), true);
                CommonUtils.append(sb, "Precache", accl.getSecurePreferenceBoolean("enable_fgsegments", false), true);
                // This reads the same flag as the Precache line, so both lines always print the
                // same value.
                boolean checkFgSegments=accl.getSecurePreferenceBoolean("enable_fgsegments", false);
                CommonUtils.append(sb, "Precache Segments", checkFgSegments, true);
				CommonUtils.append(sb, "Universal Cache", accl.getSecurePreferenceBoolean("universal_cache", false), true);
				CommonUtils.append(sb, "TransportOpt", accl.getSecurePreferenceBoolean("transport_opt", false), true);
				// These two calls leave out the trailing boolean used by the other lines, so their
				// formatting follows the other append overload.
				CommonUtils.append(sb, "Image Manager support enabled ", accl.getSecurePreferenceBoolean("use_IM", false));
				CommonUtils.append(sb, "AIC support enabled ", accl.getSecurePreferenceBoolean("use_aic", false));
				CommonUtils.append(sb, "Quic", accl.getSecurePreferenceBoolean("use_quic",false),true);
				CommonUtils.append(sb, "Quic library added ", accl.getCronetEngine() != null);
				CommonUtils.append(sb, "Brotli", accl.getSecurePreferenceBoolean("use_brotli", false),true);
				CommonUtils.append(sb, "Brotli library added ", accl.getBrotliDecoder() != null);
				CommonUtils.append(sb, "NetworkQuality", AnaUtils.isCongestionControlEnabled(), true);
				CommonUtils.append(sb, "NetworkQuality: Method", AnaUtils.getNetworkQualityMethod(appContext), true);
				CommonUtils.append(sb, "NetworkQuality: URI", AnaUtils.getNetworkQualityUri(appContext), true);

				// Each row records the low and high congestion thresholds and the test timeout for
				// one network generation.
				JSONArray ntRsltArray = new JSONArray();
				// If any put fails, the rows already added are kept and later ones are skipped, so
				// the logged array can be partial.
				try {
					ntRsltArray.put(new JSONObject()
							.put("type", "2G")
							.put("low", AnaUtils.getEDGECongLowThreshold(appContext))
							.put("high", AnaUtils.getEDGECongHighThreshold(appContext))
							.put("timeout", AnaUtils.get2GTestTimeout(appContext)));

					ntRsltArray.put(new JSONObject()
							.put("type", "3G")
							.put("low", AnaUtils.get3GCongLowThreshold(appContext))
							.put("high", AnaUtils.get3GCongHighThreshold(appContext))
							.put("timeout", AnaUtils.get3GTestTimeout(appContext)));

					ntRsltArray.put(new JSONObject()
							.put("type", "3.5G")
							.put("low", AnaUtils.getHSPACongLowThreshold(appContext))
							.put("high", AnaUtils.getHSPACongHighThreshold(appContext))
							.put("timeout", AnaUtils.get3_5GTestTimeout(appContext)));

					ntRsltArray.put(new JSONObject()
							.put("type", "4G")
							.put("low", AnaUtils.getLTECongLowThreshold(appContext))
							.put("high", AnaUtils.getLTECongHighThreshold(appContext))
							.put("timeout", AnaUtils.get4GTestTimeout(appContext)));
				} catch (Exception e) {
					// ignore
				}

				// The thresholds line is left out only when even the 2G row failed.
				if (ntRsltArray.length() > 0) {
					CommonUtils.append(sb, "NetworkQuality: Thresholds", ntRsltArray, true);
				}

				CommonUtils.append(sb, "Analytics", accl.getSecurePreferenceBoolean("log_analytics", false), true);
				CommonUtils.append(sb, "Analytics: IgnoreQueryString", accl.getSecurePreferenceBoolean("ignore_query", false), true);
				CommonUtils.append(sb, "Analytics: Location", accl.getSecurePreferenceBoolean("get_location", false), true);
				CommonUtils.append(sb, "Analytics: Carrier", accl.getSecurePreferenceBoolean("get_carrier", false), true);
				CommonUtils.append(sb, "Analytics: SessionLength", accl.getSecurePreferenceBoolean("store_session", false), true);
				Logger.d(LOG_TAG, sb.toString());
			}
		});
	}

	/**
	 * Starts logging information about the current content managed by the SDK, for example,
	 * preposition entries, universal cache contents or files downloaded for selected segments.
	 *
	 * @param	context	the app context
	 * @throws Exception if the debug check fails
	 */
	@Keep
	@PublicApi
	public static void logExistingContent(Context context) throws Exception {
		//Check for debug and log only if enabled.
		checkIfDebug();
		final Context appContext = context.getApplicationContext();
		sLogThread.submit(new Runnable() {
			@Override
			public void run() {
				StringBuilder sb = new StringBuilder();
				CommonUtils.append(sb, "***Logging Existing Content***", ":");
				// Only non-foreground subscribed segments are listed here, matching
				// getSegments(Context).
				CommonUtils.append(sb,"Subscribed Segments", getSegments(appContext), true);
				CommonUtils.append(sb,"Id, Url, Type, Downloaded", "", true);
				Logger.d(LOG_TAG, sb.toString());
				// The buffer is reset after the header is logged because each feed row is logged
				// separately below.
				sb.setLength(0);
				ContentResolver cr = appContext.getContentResolver();
				Cursor cursor = cr.query(AnaProviderContract.CONTENT_URI_FEEDS,
						new String[] {
								"_id",
								"contentId",
								"url",
								"feedtype",
								"resourceready",
								"syncPending",
								"segment" },
						null, null, null);

				if (null != cursor) {
					if (cursor.moveToFirst()) {
						while (!cursor.isAfterLast()) {
							String id = cursor.getString(0);
							// The content id column is read but its value is not used.
							cursor.getString(1);
							String url = cursor.getString(2);
							String type = cursor.getString(3);
							// The flag columns count as true only when they hold exactly 1.
							boolean resourceReady = cursor.getInt(4) == 1;
							boolean syncPending = cursor.getInt(5) == 1;
							String sg = "Universal Cache";
							// Rows with a pending sync are labelled universal cache; otherwise the
							// segment column decides between Precache and Preposition.
							if (!syncPending) {
								sg = cursor.getString(6);
								if (AkaSessionHandler.isFgSegment(sg)) sg = "Precache " + sg;
								else sg = "Preposition " + sg;
							}

							StringBuilder val = new StringBuilder();
							val.append(id +", "+url+", "+type+", resourceReady-"+resourceReady+" ,"+sg);
							Logger.d(LOG_TAG, val.toString()+"\n");
							cursor.moveToNext();
						}
					} else {
						// This message goes straight to the platform log, not through Logger like
						// the other lines.
						Log.d(LOG_TAG, "No Content on the device");
					}
					cursor.close();
				}
			}
		});
	}
}
