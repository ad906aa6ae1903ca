/*
 * Builds a JSON snapshot of SDK state in three sections: "config" holds feature flags, "status"
 * holds timestamps, permission, network and last-failure details, and "counters" holds cache
 * fetch/miss counts. All work happens in the private constructor, reached through create(). It
 * runs count queries against the content provider and reads the accelerator's secure preferences
 * and the SDK shared preferences. Any exception is logged and ends construction early, so
 * getReport() returns only the sections added before the failure.
 */
package com.akamai.android.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaUtils;

import org.json.JSONObject;

class StatusReport {

	/**
	 * Assigned before anything that can throw, so it is never null; after a failure it holds only
	 * the sections already put.
	 */
	private JSONObject report;

	/**
	 * Each call reruns every provider query, so the report reflects state at that moment.
	 */
	public static StatusReport create(Context context) {
		return new StatusReport(context);
	}
	

	private StatusReport(Context context) {
		try {
			report = new JSONObject();
			VocAccelerator acc = VocAccelerator.getInstance();
			SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(context);

			// Each counter stays 0 when its query returns a null cursor or no rows.
			int feedCount = 0, manifestCached = 0, ucCached = 0;
			
			// The feeds-count URI returns the count in column 0 of the first row; "_id>?" with "0"
			// counts every row with a positive id.
			Cursor c = context.getContentResolver().query(AnaProviderContract.CONTENT_URI_FEEDS_COUNT, null, 
					"_id>?", new String[]{"0"}, null);
			if (c != null) {
				if (c.getCount() > 0){
					c.moveToFirst();
					feedCount = c.getInt(0);
				}
				c.close();
			}

			c = context.getContentResolver().query(AnaProviderContract.CONTENT_URI_FEEDS_COUNT, null, 
					"resourceready=?", new String[]{"1"}, null);
			if (c != null) {
				if (c.getCount() > 0){
					c.moveToFirst();
					manifestCached = c.getInt(0);
				}
				c.close();
			}

			// Counts items that are both resource-ready and pending sync; String.valueOf(1) yields
			// the same "1" as the literal.
			c = context.getContentResolver().query(AnaProviderContract.CONTENT_URI_FEEDS_COUNT, null, 
					"resourceready=? AND syncPending=?", new String[]{String.valueOf(1),"1"}, null);
			if (c != null) {
				if (c.getCount() > 0){
					c.moveToFirst();
					ucCached = c.getInt(0);
				}
				c.close();
			}

			int cacheFetchCount = 0, cacheFetchAdhocCount = 0, cacheMissCount = 0;

			// The "count (*)" projection makes each of these three queries return one row with the
			// number of consumption records of that download type.
			c = context.getContentResolver().query(AnaProviderContract.HTTP_CONSUMPTION_STATS_URI, new String[]{"count (*)"}, 
					"downloadtype=?", new String[]{"CACHE_FETCH"}, null);
			if (c != null) {
				if (c.getCount() > 0){
					c.moveToFirst();
					cacheFetchCount = c.getInt(0);
				}
				c.close();
			}
			c = context.getContentResolver().query(AnaProviderContract.HTTP_CONSUMPTION_STATS_URI, new String[]{"count (*)"}, 
					"downloadtype=?", new String[]{"CACHE_FETCH_ADHOC"}, null);
			if (c != null) {
				if (c.getCount() > 0){
					c.moveToFirst();
					cacheFetchAdhocCount = c.getInt(0);
				}
				c.close();
			}
			c = context.getContentResolver().query(AnaProviderContract.HTTP_CONSUMPTION_STATS_URI,new String[]{"count (*)"}, 
					"downloadtype=?", new String[]{"CACHE_MISS"}, null);
			if (c != null) {
				if (c.getCount() > 0){
					c.moveToFirst();
					cacheMissCount = c.getInt(0);
				}
				c.close();
			}

			JSONObject config = new JSONObject();
			// Kept in a local because it also gates the "no_ftcp_url" entry further down.
			boolean ftcp = acc.getSecurePreferenceBoolean("transport_opt", false);
			config.put("mp", acc.getSecurePreferenceBoolean("use_multipath", false));
			config.put("ftcp", ftcp);
			config.put("uc", acc.getSecurePreferenceBoolean("universal_cache", false));
			config.put("nq", AnaUtils.isCongestionControlEnabled());
			report.put("config", config);

		// status
			JSONObject status = new JSONObject();
			status.put("config_ts", prefs.getLong("config_ts", 0));
	//timestamps for registered segments
			JSONObject manifestTs = new JSONObject();
			// One entry per subscription row, keyed by short segment name; a repeated name
			// overwrites the earlier value. An empty cursor reports isAfterLast at once, so the
			// loop body never runs.
			c = context.getContentResolver().query(AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION, null, null, null, null);
			if (c != null) {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					manifestTs.put(c.getString(c.getColumnIndex("sgmntsname")), 
						c.getLong(c.getColumnIndex("downloadManifestTS")));
					c.moveToNext();
				}
				c.close();
			}
			status.put("manifest_ts", manifestTs);

			PackageManager pkM = context.getPackageManager();
			int fine = pkM.checkPermission(android.Manifest.permission.ACCESS_FINE_LOCATION, context.getPackageName());
			// Starting from the fine result means the coarse check is skipped when fine is
			// granted; "loc" is 1 if either permission is granted.
			int coarse = fine; 
			if (fine != PackageManager.PERMISSION_GRANTED) {
				coarse = pkM.checkPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION, context.getPackageName());
			}
			status.put("loc", coarse == PackageManager.PERMISSION_GRANTED ? 1 : 0);

			String networkTypeName = AnaUtils.getNetworkTypeName(context);
			status.put("net_type", networkTypeName);

			status.put("content_count", feedCount);
			status.put("manifest_cached", manifestCached);
			status.put("uc_cached", ucCached);
			
			status.put("req_hdr", prefs.getString("last_conn_header_string", ""));

			String lastServerProfile = prefs.getString("last_server_profile", "");
			String lastAmcId = prefs.getString("last_amc_id", "");
			// Added only with transport_opt on and a missing profile or AMC id, e.g. profile "p"
			// with id "" adds it, while both set omits it.
			if (ftcp && (TextUtils.isEmpty(lastServerProfile) || TextUtils.isEmpty(lastAmcId))) {
				String lastUrl = prefs.getString("last_url_connected", "");
				JSONObject urlInfo = new JSONObject();
				urlInfo.put("url", lastUrl);
				urlInfo.put("amc-id", lastAmcId);
				urlInfo.put("sprof", lastServerProfile);
				status.put("no_ftcp_url", urlInfo);
			}

			// Always present, defaulting to "" and 0 when no failure was recorded.
			String ctrPathUrl = prefs.getString("last_ctr_path_fail_url", "");
			int ctrPathError = prefs.getInt("last_ctr_path_fail_ec", 0);
			JSONObject pathInfo = new JSONObject();
			pathInfo.put("url", ctrPathUrl);
			pathInfo.put("ec", ctrPathError);
			status.put("ctr_path_fail", pathInfo);
			
			int pingFailEC = prefs.getInt("last_ping_fail_ec", 0);
			// The ping failure entry appears only for a positive stored error code.
			if (pingFailEC > 0) {
				pathInfo = new JSONObject();
				long pingFailTS = prefs.getLong("last_ping_fail_ts", 0);
				pathInfo.put("ec", pingFailEC);
				pathInfo.put("ts", pingFailTS);
				status.put("ping_fail", pathInfo);
			}
			String deviceInfo = Build.MODEL + "/" + Build.VERSION.SDK_INT;
			status.put("device_info", deviceInfo);
			status.put("db_err", prefs.getLong("last_db_corruption_ts", 0));
			report.put("status", status);
			
			JSONObject counters = new JSONObject();
			// Put before it is filled; the report holds the same object, so the three counts that
			// follow still appear.
			report.put("counters", counters);
			counters.put("cache_fetch", cacheFetchCount);
			counters.put("cache_fetch_adhoc", cacheFetchAdhocCount);
			counters.put("cache_miss", cacheMissCount);


		} catch (Exception e) {
			// Covers JSON and provider failures alike; remaining sections are skipped.
			Logger.e(StatusReport.class.getSimpleName(), e);
		}
	}
	
	public JSONObject getReport() {
		return report;
	}

}
