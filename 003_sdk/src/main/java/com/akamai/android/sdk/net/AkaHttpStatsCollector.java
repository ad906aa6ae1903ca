/*
 * Collects per-request metrics in one string-keyed map. Each key is a constant whose prefix (s_,
 * l_, i_, b_) matches the value type noted beside most of them. The constructor seeds the URL
 * through insert, and later callers add values with insert. getStats hands out the map itself, so
 * the caller sees entries added afterwards, and the caller's own changes reach this object.
 * toString reads a fixed subset of keys and prints any absent one as null.
 */
package com.akamai.android.sdk.net;

import androidx.annotation.Keep;

import com.akamai.android.annotations.PublicApi;

import java.util.HashMap;
import java.util.Map;

@PublicApi
@Keep
@SuppressWarnings({"unused", "WeakerAccess"})
public class AkaHttpStatsCollector {

    /********** Common defs starts here **********/
    @PublicApi
    @Keep
    public static final String KEY_UNIQUEID = "s_uniqueId";     // type = String

    // Package-private, unlike the other keys, and filled only by the constructor; toString prints
    // it first.
    static final String KEY_URL = "s_url";                      // type = String

    @PublicApi
    @Keep
    public static final String KEY_TYPE = "s_type";             // type = String

    @PublicApi
    @Keep
    public static final String KEY_START_TIME = "l_timeStamp";  // type = long

    @PublicApi
    @Keep
    public static final String KEY_DURATION = "l_duration";     // type = long

    @PublicApi
    @Keep
    public static final String KEY_TTFB = "l_ttfb";             // type = long

    @PublicApi
    @Keep
    public static final String KEY_BATTERYLEVEL = "i_batteryLevel"; // type = int

    @PublicApi
    @Keep
    public static final String KEY_ISCHARGING = "b_isCharging"; // type = boolean

    @PublicApi
    @Keep
    public static final String KEY_CONNECTION_TYPE = "s_connectionType"; // type = String

    @PublicApi
    @Keep
    public static final String KEY_LOCATION = "s_location";     // type = String

    @PublicApi
    @Keep
    public static final String KEY_SIGNAL_STRENGTH = "i_signalStrength"; // type = int

    @PublicApi
    @Keep
    public static final String KEY_RESPONSECODE = "i_responseCode"; // type = int

    @PublicApi
    @Keep
    public static final String KEY_REQUEST_SIZE = "l_requestHeaderSize";     // type = long

    @PublicApi
    @Keep
    public static final String KEY_RESPONSE_HEADER_SIZE = "l_responseHeaderSize";    // type = long

    @PublicApi
    @Keep
    public static final String KEY_CONTENT_LENGTH = "l_contentLength";     // type = long

    @PublicApi
    @Keep
    public static final String KEY_MIME_TYPE = "s_mimeType";     // type = String

    @PublicApi
    @Keep
    public static final String KEY_MULTIPATH_TYPE = "i_mpType";     // type = int

    @PublicApi
    @Keep
    public static final String KEY_MULTIPATH_WINNER = "i_mpWinner";     // type = int

    @PublicApi
    @Keep
    public static final String KEY_MULTIPATH_METHOD = "i_mpMethod";     // type = int

    @PublicApi
    @Keep
    public static final String KEY_SERVER_PROFILE = "s_serverProfile";     // type = String

    @PublicApi
    @Keep
    public static final String KEY_AMC_ID = "s_amcId";     // type = String

    @PublicApi
    @Keep
    public static final String KEY_QUIC_ENABLED = "s_quic_enabled";     // type = String

    // This key and those below carry no type note. Their prefixes (s_ here, l_ on KEY_MAX_RWND)
    // follow the scheme of the annotated keys above, but nothing here checks what is stored under
    // them.
    @PublicApi
    @Keep
    public static final String KEY_REQUEST_TYPE = "s_requestType";

    @PublicApi
    @Keep
    public static final String KEY_A_TRIES = "s_ATries";

    @PublicApi
    @Keep
    public static final String KEY_AAAA_TRIES = "s_AAAATries";

    @PublicApi
    @Keep
    public static final String KEY_CONTENT_LENGTH_HEADER = "s_contentLengthHeader";

    @PublicApi
    @Keep
    public static final String KEY_MAX_RWND = "l_maxRwnd";

    @PublicApi
    @Keep
    public static final String KEY_BROTLI_ENABLED = "s_brotliEnabled";

    @PublicApi
    @Keep
    public static final String KEY_BROTLI_USED = "s_brotliUsed";

    @PublicApi
    @Keep
    public static final String KEY_CACHEABLE = "s_cacheable";

    @PublicApi
    @Keep
    public static final String KEY_EXCEPTION_MESSAGE = "s_exception_message";

    @PublicApi
    @Keep
    public static final String KEY_PRECACHED = "s_pre_cached";

    @PublicApi
    @Keep
    public static final String KEY_REDIRECTED = "s_redirected";

    @PublicApi
    @Keep
    public static final String KEY_SENTREQUEST = "s_sent_request";

    @PublicApi
    @Keep
    public static final String KEY_RCVDRESPONSE = "s_rcvd_response";

    @PublicApi
    @Keep
    public static final String KEY_READSTARTTIME = "s_read_start_time";

    @PublicApi
    @Keep
    public static final String KEY_CONNECTTIME = "s_connect_time";

    @PublicApi
    @Keep
    public static final String KEY_REASONPHRASE = "s_reason_phrase";
    /******* Common defs ends here ********/

    static final String TYPE_USER_CACHED = "CACHE_FETCH";
    // Package-private like TYPE_USER_CACHED and TYPE_USER_OSCACHE; only TYPE_USER_NETWORK and
    // TYPE_USER_CACHED_ADHOC are visible outside the package.
    static final String TYPE_SDK_DOWNLOAD = "CACHE_FILL";

    @PublicApi
    @Keep
    public static final String TYPE_USER_NETWORK = "CACHE_MISS";

    static final String TYPE_USER_OSCACHE = "CACHE_FETCH_OS";

    @PublicApi
    @Keep
    public static final String TYPE_USER_CACHED_ADHOC = "CACHE_FETCH_ADHOC";

    // The URL goes through insert, so a null url leaves the map empty and toString then shows
    // "URL: null".
    @PublicApi
    @Keep
    public AkaHttpStatsCollector(String url) {
        // Insert default parameters
        insert(KEY_URL, url);
    }

    // Null keys and null values are dropped without error, so insert never stores a null value. A
    // repeated key replaces the earlier value: inserting KEY_RESPONSECODE 200 and then 304 leaves
    // 304.
    @PublicApi
    @Keep
    public void insert(String key, Object value) {
        if (key != null && value != null) mStatsMap.put(key, value);
    }

    // Returns the backing map rather than a copy, so puts or removals by the caller bypass
    // insert's null filtering.
    @PublicApi
    @Keep
    public Map<String, Object> getStats() {
        return mStatsMap;
    }

    @PublicApi
    @Keep
    @Override
    public String toString() {
        return "URL: " + mStatsMap.get(KEY_URL) +
                ", Type: " + mStatsMap.get(KEY_TYPE) +
                ", Connection: " + mStatsMap.get(KEY_CONNECTION_TYPE) +
                ", RespCode: " + mStatsMap.get(KEY_RESPONSECODE) +
                ", ContentLength: " + mStatsMap.get(KEY_CONTENT_LENGTH) +
                ", StartTime: " + mStatsMap.get(KEY_START_TIME) +
                ", Duration: " + mStatsMap.get(KEY_DURATION) +
                ", Ttfb: " + mStatsMap.get(KEY_TTFB);
    }

    // Declared after the constructor but initialized before its body runs, because field
    // initializers run first, so the constructor's insert finds the map ready.
    private final Map<String, Object> mStatsMap = new HashMap<>();
}
