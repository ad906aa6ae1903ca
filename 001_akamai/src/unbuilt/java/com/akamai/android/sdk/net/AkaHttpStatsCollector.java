/*
 * Collects one request's HTTP statistics in a map from string keys to values, seeded with the URL
 * under "s_url". Callers add entries through insert using the key constants and read the map back
 * through getStats. toString prints a fixed subset of entries for logging. The two TYPE constants
 * are download-type values, which AnaWebDebugRecord matches against the downloadtype column to
 * fill its cache_fetch_adhoc and cache_miss counters.
 */
package com.akamai.android.sdk.net;

import java.util.HashMap;
import java.util.Map;

public class AkaHttpStatsCollector {
    /**
     * These are used as downloadtype values; note that TYPE_USER_NETWORK holds "CACHE_MISS", which
     * is the value AnaWebDebugRecord reports as cache_miss.
     */
    public static final String TYPE_USER_CACHED_ADHOC = "CACHE_FETCH_ADHOC";
    public static final String TYPE_USER_NETWORK = "CACHE_MISS";

    /**
     * Key names for entries in the stats map; toString reads KEY_TYPE, KEY_CONNECTION_TYPE,
     * KEY_RESPONSECODE, KEY_CONTENT_LENGTH, KEY_START_TIME, KEY_DURATION and KEY_TTFB.
     */
    public static final String KEY_UNIQUEID = "s_uniqueId";
    public static final String KEY_TYPE = "s_type";
    public static final String KEY_START_TIME = "l_timeStamp";
    public static final String KEY_DURATION = "l_duration";
    public static final String KEY_TTFB = "l_ttfb";
    public static final String KEY_BATTERYLEVEL = "i_batteryLevel";
    public static final String KEY_ISCHARGING = "b_isCharging";
    public static final String KEY_CONNECTION_TYPE = "s_connectionType";
    public static final String KEY_LOCATION = "s_location";
    public static final String KEY_SIGNAL_STRENGTH = "i_signalStrength";
    public static final String KEY_RESPONSECODE = "i_responseCode";
    public static final String KEY_REQUEST_SIZE = "l_requestHeaderSize";
    public static final String KEY_RESPONSE_HEADER_SIZE = "l_responseHeaderSize";
    public static final String KEY_CONTENT_LENGTH = "l_contentLength";
    public static final String KEY_MIME_TYPE = "s_mimeType";
    public static final String KEY_MULTIPATH_TYPE = "i_mpType";
    public static final String KEY_MULTIPATH_WINNER = "i_mpWinner";
    public static final String KEY_MULTIPATH_METHOD = "i_mpMethod";
    public static final String KEY_SERVER_PROFILE = "s_serverProfile";
    public static final String KEY_AMC_ID = "s_amcId";
    public static final String KEY_QUIC_ENABLED = "s_quic_enabled";
    public static final String KEY_REQUEST_TYPE = "s_requestType";
    public static final String KEY_A_TRIES = "s_ATries";
    public static final String KEY_AAAA_TRIES = "s_AAAATries";
    public static final String KEY_CONTENT_LENGTH_HEADER = "s_contentLengthHeader";
    public static final String KEY_MAX_RWND = "l_maxRwnd";
    public static final String KEY_BROTLI_ENABLED = "s_brotliEnabled";
    public static final String KEY_BROTLI_USED = "s_brotliUsed";
    public static final String KEY_CACHEABLE = "s_cacheable";
    public static final String KEY_EXCEPTION_MESSAGE = "s_exception_message";
    public static final String KEY_PRECACHED = "s_pre_cached";
    public static final String KEY_REDIRECTED = "s_redirected";
    public static final String KEY_SENTREQUEST = "s_sent_request";
    public static final String KEY_RCVDRESPONSE = "s_rcvd_response";
    public static final String KEY_READSTARTTIME = "s_read_start_time";
    public static final String KEY_CONNECTTIME = "s_connect_time";
    public static final String KEY_REASONPHRASE = "s_reason_phrase";

    /**
     * A plain HashMap with no synchronization. Inserting an existing key replaces its value.
     */
    private Map<String, Object> stats = new HashMap<String, Object>();

    /**
     * A null url is dropped by insert, so "s_url" is then absent and toString prints "URL: null".
     */
    public AkaHttpStatsCollector(String url) {
        insert("s_url", url);
    }

    /**
     * A null key or value is ignored silently, so insert can never clear an existing entry.
     */
    public void insert(final String key, final Object value) {
        if (key != null && value != null) {
            stats.put(key, value);
        }
    }

    /**
     * Returns the live map rather than a copy, so changes made by a caller affect this collector.
     */
    public Map<String, Object> getStats() {
        return stats;
    }

    @Override
    public String toString() {
        return "URL: " + stats.get("s_url")
                + ", Type: " + stats.get(KEY_TYPE)
                + ", Connection: " + stats.get(KEY_CONNECTION_TYPE)
                + ", RespCode: " + stats.get(KEY_RESPONSECODE)
                + ", ContentLength: " + stats.get(KEY_CONTENT_LENGTH)
                + ", StartTime: " + stats.get(KEY_START_TIME)
                + ", Duration: " + stats.get(KEY_DURATION)
                + ", Ttfb: " + stats.get(KEY_TTFB);
    }
}
