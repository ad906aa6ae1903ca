/*
 * Builds a JSON snapshot of SDK state for debugging, in three parts. "config" holds feature flags
 * from the VocAccelerator secure preferences. "status" holds counts, timestamps and last-failure
 * records taken from the content provider and shared preferences. "counters" holds row counts per
 * download type from the HTTP consumption stats. The whole snapshot is assembled in the
 * constructor, and an exception stops assembly, keeping only what was already put.
 * setHighTtfbRecord stores the JSON strings that a later snapshot reads back as highTtfb1 and
 * highTtfb5.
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
import com.akamai.android.sdk.net.AkaHttpStatsCollector;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaUtils;

import org.json.JSONObject;

public class AnaWebDebugRecord {
    /**
     * Created first in the constructor, so getJSONObject returns an object even when a later step
     * fails.
     */
    private JSONObject json;
    /**
     * Each call builds a new record that reflects the state at that moment.
     */
    public static AnaWebDebugRecord getDebugRecord(Context context) {
        return new AnaWebDebugRecord(context);
    }

    private AnaWebDebugRecord(Context context) {
        try {
            json = new JSONObject();

            VocAccelerator vocAccelerator = VocAccelerator.getInstance();
            SharedPreferences sharedPreferences = AnaUtils.getSDKSharedPreferences(context);

            int allURLCount = 0;
            int cachedURLCount = 0;
            int userCacheCount = 0;

            // Each feeds-count query reads the first column of the first row as the count. A null
            // cursor or an empty result leaves the count at 0, and the cursor is closed either
            // way.
            Cursor c = context.getContentResolver().query(
                    AnaProviderContract.CONTENT_URI_FEEDS_COUNT, null, "_id>?",new String[]{ "0" }, null);
            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    allURLCount = c.getInt(0);
                }
                c.close();
            }

            c = context.getContentResolver().query(
                    AnaProviderContract.CONTENT_URI_FEEDS_COUNT, null, "resourceready=?",new String[]{"1" }, null);
            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    cachedURLCount = c.getInt(0);
                }
                c.close();
            }

            // Counts feeds where both resourceready and syncPending are 1; the result is reported
            // as uc_cached.
            c = context.getContentResolver().query(
                    AnaProviderContract.CONTENT_URI_FEEDS_COUNT, null, "resourceready=? AND syncPending=?",
                    new String[]{String.valueOf(1), "1"}, null);
            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    userCacheCount = c.getInt(0);
                }
                c.close();
            }

            // Each counter is count(*) over stats rows whose downloadtype equals one type string.
            // CACHE_FETCH and CACHE_FETCH_OS are literals, while the adhoc and miss types come
            // from AkaHttpStatsCollector constants.
            int cacheFetch = 0;
            int cacheFetchAdhoc = 0;
            int cacheMiss = 0;
            int cacheFetchOs = 0;
            c = context.getContentResolver().query(
                    AnaProviderContract.HTTP_CONSUMPTION_STATS_URI, new String[]{"count (*)"},
                    "downloadtype=?",
                    new String[]{"CACHE_FETCH"}, null);
            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    cacheFetch = c.getInt(0);
                }
                c.close();
            }

            c = context.getContentResolver().query(
                    AnaProviderContract.HTTP_CONSUMPTION_STATS_URI, new String[]{"count (*)"},
                    "downloadtype=?",
                    new String[]{AkaHttpStatsCollector.TYPE_USER_CACHED_ADHOC}, null);
            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    cacheFetchAdhoc = c.getInt(0);
                }
                c.close();
            }

            c = context.getContentResolver().query(
                    AnaProviderContract.HTTP_CONSUMPTION_STATS_URI, new String[]{"count (*)"},
                    "downloadtype=?",
                    new String[]{AkaHttpStatsCollector.TYPE_USER_NETWORK}, null);
            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    cacheMiss = c.getInt(0);
                }
                c.close();
            }

            c = context.getContentResolver().query(
                    AnaProviderContract.HTTP_CONSUMPTION_STATS_URI, new String[]{"count (*)"},
                    "downloadtype=?",
                    new String[]{"CACHE_FETCH_OS"}, null);
            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    cacheFetchOs = c.getInt(0);
                }
                c.close();
            }

            JSONObject o1 = new JSONObject();
            // The ftcp flag is read once and used both for the config entry and for deciding
            // whether no_ftcp_url is added.
            boolean ftcp = vocAccelerator.getSecurePreferenceBoolean("transport_opt", false);
            o1.put("mas_ab", vocAccelerator.getSecurePreferenceBoolean("use_master_ab", false));
            o1.put("mp",     vocAccelerator.getSecurePreferenceBoolean("use_multipath", false));
            o1.put("ftcp",   ftcp);
            o1.put("uc",     vocAccelerator.getSecurePreferenceBoolean("universal_cache", false));
            // "pp" is the only flag here that defaults to true when the preference is unset.
            o1.put("pp",     vocAccelerator.getSecurePreferenceBoolean("preposition", true));
            // "pc" and "fgSegments" both read enable_fgsegments, so they always hold the same
            // value.
            o1.put("pc",     vocAccelerator.getSecurePreferenceBoolean("enable_fgsegments", false));
            o1.put("nq",     AnaUtils.isCongestionControlEnabled());
            o1.put("quic",   vocAccelerator.getSecurePreferenceBoolean("use_quic", false));
            // quic_lib reflects whether a Cronet engine exists, not a stored preference.
            o1.put("quic_lib", vocAccelerator.getCronetEngine() != null);
            o1.put("im",     vocAccelerator.getSecurePreferenceBoolean("use_IM", false));
            o1.put("br",     vocAccelerator.getSecurePreferenceBoolean("use_brotli", false));
            o1.put("fgSegments", vocAccelerator.getSecurePreferenceBoolean("enable_fgsegments", false));

            json.put("config", o1);

            JSONObject o2 = new JSONObject();
            o2.put("config_ts", sharedPreferences.getLong("config_ts", 0));

            JSONObject manifestTSJson = new JSONObject();
            c = context.getContentResolver().query(AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION, null,
                    null,null,null);
            if (c != null) {
                // On an empty cursor, moveToFirst leaves isAfterLast true, so the loop is skipped.
                // Each row maps a subscription name to its downloadManifestTS, and a repeated name
                // keeps the last row's value.
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    manifestTSJson.put(c.getString(c.getColumnIndex("sgmntsname")),
                            c.getLong(c.getColumnIndex("downloadManifestTS")));
                    c.moveToNext();
                }
                c.close();
            }
            o2.put("manifest_ts", manifestTSJson);

            PackageManager packageManager = context.getPackageManager();
            // loc is 1 when either fine or coarse location is granted. Coarse is checked only when
            // fine is not granted.
            int ret = packageManager.checkPermission(android.Manifest.permission.ACCESS_FINE_LOCATION,
                    context.getPackageName());
            if (ret != PackageManager.PERMISSION_GRANTED) {
                ret = packageManager.checkPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION,
                        context.getPackageName());
            }

            o2.put("loc", ret == PackageManager.PERMISSION_GRANTED ? 1 : 0);
            o2.put("net_type", AnaUtils.getNetworkTypeName(context));
            o2.put("content_count", allURLCount);
            o2.put("manifest_cached", cachedURLCount);
            o2.put("uc_cached", userCacheCount);

            o2.put("req_hdr", sharedPreferences.getString("last_conn_header_string", ""));
            String serverProfile = sharedPreferences.getString("last_server_profile", "");
            String amcId = sharedPreferences.getString("last_amc_id", "");
            // no_ftcp_url is added only when transport_opt is on and the last server profile or
            // AMC id is empty. It records the last connected URL alongside the two values.
            if (ftcp && (TextUtils.isEmpty(serverProfile) || TextUtils.isEmpty(amcId))) {
                String url = sharedPreferences.getString("last_url_connected", "");
                JSONObject ftcpMiss = new JSONObject();
                ftcpMiss.put("url", url);
                ftcpMiss.put("amc-id", amcId);
                ftcpMiss.put("sprof", serverProfile);
                o2.put("no_ftcp_url", ftcpMiss);
            }

            // ctr_path_fail is always present, holding "" and 0 when nothing has been stored.
            String ctrPathFailURL = sharedPreferences.getString("last_ctr_path_fail_url", "");
            int ctrPathFailEC = sharedPreferences.getInt("last_ctr_path_fail_ec", 0);
            JSONObject ctrPathFailRecord = new JSONObject();
            ctrPathFailRecord.put("url", ctrPathFailURL);
            ctrPathFailRecord.put("ec", ctrPathFailEC);
            o2.put("ctr_path_fail", ctrPathFailRecord);

            int pingFailEC = sharedPreferences.getInt("last_ping_fail_ec", 0);
            // ping_fail is added only for a stored error code above 0.
            if (pingFailEC > 0) {
                JSONObject pingFail = new JSONObject();
                pingFail.put("ec", pingFailEC);
                pingFail.put("ts", sharedPreferences.getLong("last_ping_fail_ts", 0));
                o2.put("ping_fail", pingFail);
            }

            o2.put("device_info", Build.MODEL + "/" + Build.VERSION.SDK_INT);
            o2.put("db_err", sharedPreferences.getLong("last_db_corruption_ts", 0));

            // The stored strings are parsed back into objects. A malformed string throws
            // JSONException, which leaves status and counters out of the snapshot.
            String hStr1 = sharedPreferences.getString("high_ttfb_1", "");
            if (!TextUtils.isEmpty(hStr1)) {
                JSONObject jHStr1 = new JSONObject(hStr1);
                o2.put("highTtfb1", jHStr1);
            }

            String hStr5 = sharedPreferences.getString("high_ttfb_5", "");
            if (!TextUtils.isEmpty(hStr5)) {
                JSONObject jHStr5 = new JSONObject(hStr5);
                o2.put("highTtfb5", jHStr5);
            }
            json.put("status", o2);

            JSONObject o3 = new JSONObject();
            // o3 is attached before it is filled; the object is held by reference, so the puts
            // that follow still appear in json.
            json.put("counters", o3);
            o3.put("cache_fetch", cacheFetch);
            o3.put("cache_fetch_adhoc", cacheFetchAdhoc);
            o3.put("cache_miss", cacheMiss);
            o3.put("cache_fetch_os", cacheFetchOs);

        } catch (Exception e) {
            Logger.e(AnaWebDebugRecord.class.getSimpleName(), e);
        }
    }

    public JSONObject getJSONObject() {
        return json;
    }

    /**
     * first selects the slot: high_ttfb_1 when true, high_ttfb_5 otherwise. Each call overwrites
     * that slot. For example, first=true with url "u" and times 1, 2, 3 stores
     * {"url":"u","sTime":1,"cTime":2,"rTime":3} under high_ttfb_1. apply() writes the preference
     * asynchronously.
     */
    public static void setHighTtfbRecord(String _url, long _sTime, long _cTime, long _rTime, boolean first,
                                         Context c) {
        SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(c).edit();
        try {
            JSONObject jobject = new JSONObject();
            jobject.put("url", _url);
            jobject.put("sTime", _sTime);
            jobject.put("cTime", _cTime);
            jobject.put("rTime", _rTime);

            if (first) {
                editor.putString("high_ttfb_1", jobject.toString());
            } else {
                editor.putString("high_ttfb_5", jobject.toString());
            }

            editor.apply();
        } catch (Exception e) {
            Logger.dd("AnaWebDebugRecord: " + e.toString());
        }
    }
}
