/*
 * Builds a JSON debug snapshot of SDK state with three sections. config holds secure-preference
 * flags and engine availability; status holds shared-preference values, content-provider counts,
 * location permission and network type; counters holds download counts grouped by download type.
 * All reading happens once in the private constructor, reached through getDebugRecord, and
 * getJSONObject hands back the result. setHighTtfbRecord is the writing side: it stores the
 * high_ttfb_1 and high_ttfb_5 strings that a later snapshot parses into status. Any exception ends
 * building and is logged, leaving only the sections put before it.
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

public class AnaWebDebugRecord {

    /**
     * Root object; it is partial if the constructor fails while building.
     */
    private JSONObject mJSONObject;
    private static final String CONFIG = "config";
    private static final String STATUS = "status";
    private static final String COUNTERS = "counters";
    private static final String URL = "url";
    private static final String MASTER_AB = "mas_ab";
    private static final String MP = "mp";
    private static final String FTCP = "ftcp";
    private static final String UC = "uc";
    private static final String PREPOSITION = "pp";
    private static final String PRECACHING = "pc";
    private static final String NQ = "nq";
    private static final String QUIC = "quic";
    private static final String QUIC_LIB = "quic_lib";
    private static final String IM = "im";
    private static final String CONFIG_TS = "config_ts";
    private static final String MANIFEST_TS = "manifest_ts";
    private static final String LOC = "loc";
    private static final String NET_TYPE = "net_type";
    private static final String CONTENT_COUNT = "content_count";
    private static final String MANIFEST_CACHED = "manifest_cached";
    private static final String UC_CACHED = "uc_cached";
    private static final String REQ_HDR = "req_hdr";
    private static final String AMC_ID = "amc-id";
    private static final String SPROF = "sprof";
    private static final String NO_FTCP_URL = "no_ftcp_url";
    private static final String EC = "ec";
    private static final String CTR_PATH_FAIL = "ctr_path_fail";
    private static final String TS = "ts";
    private static final String PING_FAIL = "ping_fail";
    private static final String DB_ERR = "db_err";
    private static final String DEVICE_INFO = "device_info";
    private static final String CACHE_FETCH = "cache_fetch";
    private static final String CACHE_FETCH_ADHOC = "cache_fetch_adhoc";
    private static final String CACHE_MISS = "cache_miss";
    private static final String BROTLI = "br";
    private static final String FGSEGMENTS = "fgSegments";
    private static final String HIGHTTFB1 = "highTtfb1";
    private static final String HIGHTTFB5 = "highTtfb5";
    private static final String STARTTIME = "sTime";
    private static final String CONNECTTIME = "cTime";
    private static final String READSTARTTIME = "rTime";

    private static final String CACHE_FETCH_OS = "cache_fetch_os";

    /**
     * Values of the downloadtype column that are counted for the four counters entries.
     */
    private static final String TYPE_USER_CACHED = "CACHE_FETCH";
    private static final String TYPE_USER_CACHED_ADHOC = "CACHE_FETCH_ADHOC";
    private static final String TYPE_USER_NETWORK = "CACHE_MISS";
    private static final String TYPE_USER_OSCACHE = "CACHE_FETCH_OS";

    //Clients can get this record in a JSONObject format.
    public static AnaWebDebugRecord getDebugRecord(Context context) {
        return new AnaWebDebugRecord(context);
    }

    /**
     * Runs every count query first, then attaches config, status and counters in that order, so a
     * failure while building status leaves both status and counters out.
     */
    private AnaWebDebugRecord(Context ctx) {

        try {
            final Context context = ctx;
            mJSONObject = new JSONObject();

            VocAccelerator vocAccelerator = VocAccelerator.getInstance();
            SharedPreferences sharedPreferences = AnaUtils.getSDKSharedPreferences(context);

            // check number of feed entries in the MAP db.
            int count = 0;
            int cached = 0;
            int ucCount = 0;
            // Counts feed rows with _id above 0; a null cursor or one with no rows leaves the
            // count at 0, and getCount is checked before moveToFirst so getInt never reads from an
            // empty cursor.
            Cursor c = context.getContentResolver().query(AnaProviderContract.CONTENT_URI_FEEDS_COUNT, null,
                    "_id>?", new String[] {"0"}, null);
            if ( c != null) {
                if( c.getCount() > 0) {
                    c.moveToFirst();
                    count = c.getInt(0);
                }
                c.close();
            }
            //Check how many manifests were fully cached.
            Cursor cachedCursor = context.getContentResolver().query(AnaProviderContract.CONTENT_URI_FEEDS_COUNT, null,
                    "resourceready=?", new String[] {"1"}, null);
            if ( cachedCursor != null) {
                if( cachedCursor.getCount() > 0) {
                    cachedCursor.moveToFirst();
                    cached = cachedCursor.getInt(0);
                }
                cachedCursor.close();
            }

            //Check UC count.
            Cursor ucCursor = context.getContentResolver().query(AnaProviderContract.CONTENT_URI_FEEDS_COUNT, null,
                    "resourceready=? AND syncPending=?",
                    new String[] {"1", String.valueOf(1)}, null);
            if ( ucCursor != null) {
                if( ucCursor.getCount() > 0) {
                    ucCursor.moveToFirst();
                    ucCount = ucCursor.getInt(0);
                }
                ucCursor.close();
            }
            int userCached = 0;
            int userCachedAdhoc = 0;
            int userMiss = 0;
            int userOsCached = 0;

            //Counters for status.
            Cursor userCacheCount = context.getContentResolver().query(AnaProviderContract.HTTP_CONSUMPTION_STATS_URI,new String[] {"count (*)"},"downloadtype=?",new String[]{AnaWebDebugRecord.TYPE_USER_CACHED},null);
            if ( userCacheCount != null) {
                if( userCacheCount.getCount() > 0) {
                    userCacheCount.moveToFirst();

                    userCached = userCacheCount.getInt(0);

                }
                userCacheCount.close();
            }

            //Counters for status.
            Cursor userCacheCountAdhoc = context.getContentResolver().query(AnaProviderContract.HTTP_CONSUMPTION_STATS_URI,new String[] {"count (*)"},"downloadtype=?",new String[]{AnaWebDebugRecord.TYPE_USER_CACHED_ADHOC},null);
            if ( userCacheCountAdhoc != null) {
                if( userCacheCountAdhoc.getCount() > 0) {
                    userCacheCountAdhoc.moveToFirst();

                    userCachedAdhoc = userCacheCountAdhoc.getInt(0);

                }
                userCacheCountAdhoc.close();
            }

            Cursor userNetworkCount = context.getContentResolver().query(AnaProviderContract.HTTP_CONSUMPTION_STATS_URI,new String[] {"count (*)"},"downloadtype=?",new String[]{AnaWebDebugRecord.TYPE_USER_NETWORK},null);
            if ( userNetworkCount != null) {
                if( userNetworkCount.getCount() > 0) {
                    userNetworkCount.moveToFirst();

                    userMiss = userNetworkCount.getInt(0);
                }
                userNetworkCount.close();
            }

            Cursor userOsCacheCount = context.getContentResolver().query(AnaProviderContract.HTTP_CONSUMPTION_STATS_URI,new String[] {"count (*)"},"downloadtype=?",new String[]{AnaWebDebugRecord.TYPE_USER_OSCACHE},null);
            if ( userOsCacheCount != null) {
                if( userOsCacheCount.getCount() > 0) {
                    userOsCacheCount.moveToFirst();

                    userOsCached = userOsCacheCount.getInt(0);

                }
                userOsCacheCount.close();
            }

            // Build the JSONObject tree
            JSONObject config = new JSONObject();

            // ftcp is kept in a local because it also decides below whether no_ftcp_url is added.
            boolean ftcp = vocAccelerator.getSecurePreferenceBoolean("transport_opt", false);
            config.put(MASTER_AB,vocAccelerator.getSecurePreferenceBoolean("use_master_ab", false));
            config.put(MP,vocAccelerator.getSecurePreferenceBoolean("use_multipath", false));
            config.put(FTCP,ftcp);
            config.put(UC,vocAccelerator.getSecurePreferenceBoolean("universal_cache", false));
            config.put(PREPOSITION,vocAccelerator.getSecurePreferenceBoolean("preposition", true));
            // pc and fgSegments both read enable_fgsegments, so they report the same preference.
            config.put(PRECACHING,vocAccelerator.getSecurePreferenceBoolean("enable_fgsegments", false));
            config.put(NQ,AnaUtils.isCongestionControlEnabled());
            config.put(QUIC,vocAccelerator.getSecurePreferenceBoolean("use_quic", false));
            // quic_lib is true only when the accelerator holds a Cronet engine, independent of the
            // use_quic flag.
            config.put(QUIC_LIB,vocAccelerator.getCronetEngine() != null);
            config.put(IM,vocAccelerator.getSecurePreferenceBoolean("use_IM", false));
            config.put(BROTLI,vocAccelerator.getSecurePreferenceBoolean("use_brotli", false));
            config.put(FGSEGMENTS,vocAccelerator.getSecurePreferenceBoolean("enable_fgsegments", false));
            mJSONObject.put(CONFIG,config);

            JSONObject status = new JSONObject();
            // config_ts is 0 when it was never stored.
            status.put(CONFIG_TS,sharedPreferences.getLong("config_ts", 0l));
            JSONObject manifest_ts = new JSONObject();
            //Add segment level timestamps.
            Cursor cursor = context.getContentResolver().query(AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION, null,null,null,null);
            if(cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    manifest_ts.put(cursor.getString(cursor.getColumnIndex("sgmntlname")),cursor.getLong(cursor.getColumnIndex("downloadManifestTS")));
                    cursor.moveToNext();
                }
                cursor.close();
            }

            status.put(MANIFEST_TS,manifest_ts);

            PackageManager pm = context.getPackageManager();

            // Coarse location is checked only when fine location is not granted;
            // considerCoarseLocation starts at 0, which equals PERMISSION_GRANTED, but it is left
            // at 0 only when fine is already granted, so loc is 1 exactly when either permission
            // is granted.
            int considerFineLocation = pm.checkPermission(
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    context.getPackageName());
            int considerCoarseLocation = 0;
            if(considerFineLocation != PackageManager.PERMISSION_GRANTED) {
                considerCoarseLocation = pm.checkPermission(
                        android.Manifest.permission.ACCESS_COARSE_LOCATION,
                        context.getPackageName());
            }

            int hasLocation=0;
            if((considerFineLocation == PackageManager.PERMISSION_GRANTED) || (considerCoarseLocation == PackageManager.PERMISSION_GRANTED)) {
                hasLocation=1;
            }
            status.put(LOC,hasLocation);
            status.put(NET_TYPE, AnaUtils.getNetworkTypeName(context));

            //Information about connectivity.
            status.put(CONTENT_COUNT,count);
            status.put(MANIFEST_CACHED,cached);
            status.put(UC_CACHED,ucCount);
            status.put(REQ_HDR,sharedPreferences.getString("last_conn_header_string",""));
            String lastServerProfile = sharedPreferences.getString("last_server_profile","");
            String lastAmcId = sharedPreferences.getString("last_amc_id","");
            // no_ftcp_url is added only while ftcp is on and either the server profile or the amc
            // id has not been stored yet, carrying the last connected url with whichever of the
            // two is present.
            if(ftcp && (TextUtils.isEmpty(lastServerProfile) || TextUtils.isEmpty(lastAmcId))) {
                //if ftcp is set but we have not yet received a response then we still need the url.
                String lastUrlConnected = sharedPreferences.getString("last_url_connected","");
                JSONObject noFtcptURL = new JSONObject();
                noFtcptURL.put(URL,lastUrlConnected);
                noFtcptURL.put(AMC_ID,lastAmcId);
                noFtcptURL.put(SPROF,lastServerProfile);
                status.put(NO_FTCP_URL,noFtcptURL);
            }
            // ctr_path_fail is added on every successful build; with nothing stored it holds an
            // empty url and ec 0.
            String ctrPathBadURL = sharedPreferences.getString("last_ctr_path_fail_url","");
            int ctrPathFailEc = sharedPreferences.getInt("last_ctr_path_fail_ec",0);
            JSONObject ctrPathFailJson = new JSONObject();
            ctrPathFailJson.put(URL,ctrPathBadURL);
            ctrPathFailJson.put(EC,ctrPathFailEc);
            status.put(CTR_PATH_FAIL,ctrPathFailJson);

            int pingFailEc = sharedPreferences.getInt("last_ping_fail_ec",0);
            // ping_fail appears only when a positive error code was stored, together with its
            // timestamp.
            if(pingFailEc > 0) {
                JSONObject pingFailJson = new JSONObject();
                pingFailJson.put(EC,pingFailEc);
                pingFailJson.put(TS, sharedPreferences.getLong("last_ping_fail_ts",0l));
                status.put(PING_FAIL,pingFailJson);
            }

            // For example, a model X on API level 30 gives "X/30".
            status.put(DEVICE_INFO,Build.MODEL +"/"+ Build.VERSION.SDK_INT);
            // db_err carries the last stored database corruption timestamp, or 0 if none was
            // stored.
            long lastDBCorruptionTS = sharedPreferences.getLong("last_db_corruption_ts", 0);
            status.put(DB_ERR, lastDBCorruptionTS);

            //High TTFB info
            String ttfb1 = sharedPreferences.getString("high_ttfb_1","");
            if(!TextUtils.isEmpty(ttfb1))
                status.put(HIGHTTFB1,new JSONObject(ttfb1));

            String ttfb5 = sharedPreferences.getString("high_ttfb_5","");
            if(!TextUtils.isEmpty(ttfb5))
                status.put(HIGHTTFB5,new JSONObject(ttfb5));
            mJSONObject.put(STATUS,status);

            // counters is attached before it is filled; the puts below still appear because the
            // root holds this same object.
            JSONObject counters = new JSONObject();

            mJSONObject.put(COUNTERS,counters);

            counters.put(CACHE_FETCH,userCached);
            counters.put(CACHE_FETCH_ADHOC,userCachedAdhoc);
            counters.put(CACHE_MISS,userMiss);

            counters.put(CACHE_FETCH_OS,userOsCached);
        } catch (Exception e) {
            // Every exception, including cursor and JSON failures, is only logged, so callers get
            // whatever was built up to that point.
            Logger.e("AkaSdkLogger-map", AnaWebDebugRecord.class.getSimpleName(),e);
        }

    }

    /**
     * Non-null, though it may lack sections when building failed.
     */
    public JSONObject getJSONObject() {
        return mJSONObject;
    }

    /**
     * Stores url, start, connect and read-start times as a JSON string under high_ttfb_1 when
     * ttfb1 is true, else under high_ttfb_5, replacing any earlier record of that kind; apply
     * writes asynchronously, and on an exception the error is logged and nothing is applied.
     */
    public static void setHighTtfbRecord(String url, long startTime, long connectTime, long readStart, boolean ttfb1, Context context) {
        SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(context).edit();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(URL,url);
            jsonObject.put(STARTTIME,startTime);
            jsonObject.put(CONNECTTIME,connectTime);
            jsonObject.put(READSTARTTIME,readStart);
            if(ttfb1)
                editor.putString("high_ttfb_1",jsonObject.toString());
            else
                editor.putString("high_ttfb_5",jsonObject.toString());
            editor.apply();
        } catch (Exception e) {
            Logger.dd("AnaWebDebugRecord: "+e.toString());
        }
    }
}
