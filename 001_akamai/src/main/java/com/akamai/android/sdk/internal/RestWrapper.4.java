package com.akamai.android.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.CommonUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class RestWrapper {

    private Context context;
    private AkaHttpHelper requestSender = new AkaHttpHelper();

    private JSONArray buildStatsJson() {

        Map<String, JSONObject> statsMap = new HashMap<String, JSONObject>();
        Cursor c = context.getContentResolver().query(Uri.parse(AnaProviderContract.RATING_STATS_URI.toString()), null, null, null, null);
        if (c != null) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                // Both stat cursors fill one map keyed by item id, so rating and download fields
                // for the same id end up in a single object.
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

        // Entry order in the returned array follows HashMap iteration, not query order; an item
        // appears once however many sections it has.
        return new JSONArray(statsMap.values());
    }

    /**
     * Reads the cursor's current row only; the caller moves the cursor. On a JSONException the row
     * is logged and skipped.
     */
    private void addRatingStatus(Cursor c, Map<String, JSONObject> statsMap) {
        try {

            int colValue;
            // Missing "uniqueId" is added only when the object is created here, so an id seen
            // earlier keeps its first object and gains fields.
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
     * Maps the stored eviction code to its reported name; any code outside 0..5 is reported the
     * same as 0.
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
     * Items with a status 0 row report only their status 0 rows; status 1 rows are used only for
     * items with no status 0 row at all.
     */
    private void addConsumptionStatus(Map<String, JSONObject> statsMap) {
        try {

            // First the entries with status 0
            String itemId;
            Map<String, JSONArray> cstatsMap = new HashMap<String, JSONArray>();
            Cursor c = context.getContentResolver().query(Uri.parse(AnaProviderContract.CONSUMPTION_STATS_URI.toString()),
                    null,
                    "status=?",
                    new String[]{Integer.toString(0)}, // Current status
                    null);
            // Collects every item id seen in the status 0 pass so the status 1 pass can leave
            // those items out.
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
                    // Skipping here keeps the two statuses from being mixed in one item's
                    // consumption array.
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
     * Appends one watch record to the item's array and writes that same array into the item's
     * stats object, so later rows for the id extend it.
     */
    private void addConsumptionEntry(String id, Cursor c, Map<String, JSONArray> cstatsMap, Map<String, JSONObject> gstatsMap) {
        JSONArray itemJArray;
        JSONObject itemJObject;
        try {
            // The per-call array map carries the growing array between rows; without it each row
            // would replace the item's earlier records.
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
            // Putting the array again on every row is harmless: it is the same array instance,
            // already holding all earlier rows.
            statsJobject.put("consumption", itemJArray);
            gstatsMap.put(id, statsJobject);
        } catch (JSONException e) {
            Logger.e("RestWrapper: Exception forming consumption status");
        }
    }

    /**
     * All ad rows are read in one query with no status filter; each row becomes one entry in the
     * item's "adConsumption" array.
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
                    // An unreadable clicked value falls back to false instead of dropping the row;
                    // parseBoolean also gives false for anything but "true".
                    try {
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
                    // The cursor moves only after a row is fully built, so a JSONException leaves
                    // the loop and skips the rest of the ad rows.
                    c.moveToNext();
                }
                c.close();
            }
        } catch (JSONException e) {
            Logger.e("RestWrapper: Exception forming ad consumption status");
        }
    }

    /**
     * Reads the cursor's current row only; fields are kept as strings except ttfb, which is read
     * as an int.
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
            // Merges into any object the rating pass already made for this id.
            statsMap.put(itemId, jsonObj);
        } catch (JSONException je) {
            Logger.e("RestWrapper: Exception forming download status");
        }
    }

    /**
     * Returns null when no location is known or a field cannot be added, so callers must allow a
     * missing location object.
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
                        if (cong.has("abPct")) {
                            double abPercent = cong.getDouble("abPct");
                            considerAbTest = isInSample(abPercent);
                        }
                        if (cong.has("uri")) {
                            str = cong.getString("uri");
                            if (!TextUtils.isEmpty(str)) {
                                // The scheme is removed so only host and path are stored; a value
                                // without a scheme is stored as given.
                                if (str.startsWith("http://")) {
                                    str = str.replaceFirst("http://", "");
                                } else if (str.startsWith("https://")) {
                                    str = str.replaceFirst("https://", "");
                                }
                                editor.putString("network_quality_uri", str);
                                CommonUtils.append(caps, "congUri", str);
                            }
                        }
                        if( cong.has("pingCount")) {
                            try {
                                int i = cong.getInt("pingCount");
                                // Zero or negative counts are ignored, leaving the stored value in
                                // place; a non-integer value is swallowed the same way.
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
                    // Outside the sample the flag is stored as false even when the server sent
                    // true.
                    boolean bC = considerAbTest ? capsJson.getBoolean("congestionDetection") : false;
                    encryptedPrefs.putBoolean("congestion_control", bC);
                    CommonUtils.append(caps, "congDetection", bC);
                }
                // Web acceleration.
                // If not provisioned, return the existing one
                boolean EnableAcc;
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
                            if( useCacheObj.has("universalAbPct")) {
                                boolean bPctOK = isInSample(useCacheObj.getDouble("universalAbPct"));
                                // A percentage check only narrows the server value; it never turns
                                // the feature on.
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
                    Logger.d("RestWrapper: Foreground caching disabled, purge fg downloaded items");
                    ArrayList<String> serviceNames = new ArrayList<String>(1);
                    serviceNames.add("sdk");
                    AnaServiceUtil.purgeFeeds("providerPurge", serviceNames, false, context);
                }

                // Transport optimnization. On if the AB test sample matched.
                // If not provisioned, return the existing one
                boolean bTo = VocAccelerator.getInstance().getSecurePreferenceBoolean("transport_opt", false);
                if( capsJson.has("tcpOptimization")) {
                    // A malformed tcpOptimization block is logged and the stored value is kept;
                    // other blocks have no such local catch and would end the whole parse.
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
                            // Zero is allowed here, unlike the other integer settings, which must
                            // be positive.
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
                                            urlList.add("^" + url);
                                        }
                                        catch (Exception e) {
                                            Logger.e("RestWrapper: Url list: " + url + ", ex=" + e );
                                        }
                                    }
                                }
                                // An empty result leaves the previously stored list unchanged
                                // rather than clearing it.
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
                            // The percentage is sampled again on each call, so a device can enter
                            // or leave debug logging between refreshes.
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
                // The finally block always clears cached capabilities, commits plain preferences
                // and restarts detection, multi-path patterns and the signal listener, so new
                // values take effect even after a partial parse.
                VocAccelerator.getInstance().clearCapabilities();
                // apply() commits in the background; settings put on the encrypted store were
                // written as each was set.
                editor.apply();
                // restart congestion detection
                CongestionDetector.getInstance(context).startDetection();
                VocAccelerator.getInstance().getMultiPathHandler().initPatterns();
                VocAccelerator.getInstance().addOrRemoveSigStrengthListener(true);

                Logger.dd("SDK Capabilities: " + caps.toString());
            }
        }
    }

}
