package com.akamai.android.sdk.net;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.internal.AkaConstants;
import com.akamai.android.sdk.internal.AkaNetworkQualityHandler;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.util.AnaUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.CookieHandler;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * HTTP helpers of the URL interception, the cache and the control-path requests.
 * @hide
 */
public class AkaHttpUtils {
    private static final String LOG_TAG = "AkaSdkLogger-map";
    // Stats key and httpstats column, in pairs.
    private static final String[] HTTP_STATS_COLUMNS = {"s_uniqueId", "feedid", "s_url", "url",
            "s_type", "downloadtype", "l_timeStamp", "timestamp", "l_duration", "duration",
            "l_ttfb", "ttfb", "i_batteryLevel", "batterylevel", "b_isCharging", "ischarging",
            "s_connectionType", "connectiontype", "s_location", "location",
            "i_signalStrength", "signalstrength", "i_responseCode", "respcode",
            "l_requestHeaderSize", "requestheadersize", "l_responseHeaderSize", "responseheadersize",
            "l_contentLength", "contentlength", "s_mimeType", "mimetype", "i_mpMethod", "mpmethod",
            "i_mpType", "mptype", "i_mpWinner", "mpwinner", "s_serverProfile", "serverprofile",
            "s_amcId", "amcid", "s_quic_enabled", "quicEnabled", "s_requestType", "requestType",
            "s_ATries", "v4Tries", "s_AAAATries", "v6Tries",
            "s_contentLengthHeader", "contentLengthHeader", "l_maxRwnd", "maxRwnd",
            "s_brotliEnabled", "brotliEnabled", "s_brotliUsed", "brotliUsed",
            "s_cacheable", "cacheable", "s_exception_message", "exceptionMessage",
            "s_pre_cached", "precached", "s_redirected", "redirected"};

    public static URL getURLWithDefaultHandlers(String spec, boolean secure) throws MalformedURLException {
        return AkaHttpHelper.getURLWithDefaultHandlers(spec, secure);
    }

    public static URLStreamHandler getDefaultHandler(boolean secure) {
        return AkaHttpHelper.getDefaultHandler(secure);
    }

    /**
     * Puts the stored cookies of url on a request that the platform does not fill itself: QUIC
     * requests, and requests sent to another host (a multipath IP).
     */
    public static void addCookies(URLConnection connection, URL url, boolean quic) {
        CookieHandler cookieHandler = CookieHandler.getDefault();
        // Only the host is compared, so a different port or scheme on the same host still counts
        // as the same host.
        if (cookieHandler == null || connection == null
                || (!quic && connection.getURL().getHost().equals(url.getHost()))) {
            return;
        }
        try {
            // The current request properties are passed so the handler sees headers already set.
            Map<String, List<String>> cookies = cookieHandler.get(url.toURI(),
                    connection.getRequestProperties());
            for (Map.Entry<String, List<String>> entry : cookies.entrySet()) {
                // Empty lists are skipped so no empty Cookie header is sent; each returned header
                // replaces any value already set under that name.
                if (!entry.getValue().isEmpty()) {
                    connection.setRequestProperty(entry.getKey(), TextUtils.join("; ", entry.getValue()));
                }
            }
        } catch (Exception e) {
            // Any failure, such as a URISyntaxException from toURI, is logged and the request goes
            // on without these cookies.
            Logger.e(LOG_TAG, "AkaHttpUtils: addCookies failed", e);
        }
    }

    /**
     * Stores the response cookies: under the final URL for QUIC, which the platform does not
     * do, and under url when the connection ended elsewhere.
     */
    public static void setCookies(URLConnection connection, URL url, boolean quic) {
        CookieHandler cookieHandler = CookieHandler.getDefault();
        if (quic && cookieHandler != null && connection != null) {
            try {
                cookieHandler.put(connection.getURL().toURI(), connection.getHeaderFields());
            } catch (Exception e) {
                Logger.e(LOG_TAG, "AkaHttpUtils: setCookies failed", e);
            }
        }
        // Runs for every connection, QUIC or not, after the QUIC put.
        AkaDefHttpURLConn.setCookies(connection, url);
    }

    /**
     * "WIFI", "MOBILE:&lt;subtype&gt;", or empty when offline.
     */
    public static String getConnectionType() {
        Context context = VocAccelerator.getInstance().getAppContext();
        // Also empty before the SDK has an application context.
        return context == null ? "" : AnaUtils.getNetworkTypeName(context);
    }

    /**
     * Seconds the stored item stays fresh.
     */
    public static int getMaxAge(AnaFeedItem feedItem, SharedPreferences preferences) {
        // preferences is not read; the value comes only from the feed item.
        return feedItem.getMaxAge();
    }

    /**
     * The stored "responseheaders" value: a JSON object with lower-case keys.
     */
    public static String convertToStringHeaders(Map<String, String> headers) {
        JSONObject json = new JSONObject();
        try {
            // Null headers give "{}". Entries with a null key or value are dropped.
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    if (entry.getKey() != null && entry.getValue() != null) {
                        // Keys differing only in case collapse into one, and the one iterated last
                        // wins.
                        json.put(entry.getKey().toLowerCase(Locale.US), entry.getValue());
                    }
                }
            }
        } catch (JSONException e) {
            Logger.e(LOG_TAG, "AkaHttpUtils: convertToStringHeaders failed", e);
        }
        return json.toString();
    }

    public static Map<String, String> parseHeadersFromString(String headers) {
        Map<String, String> result = new HashMap<>();
        // Null, empty or malformed input gives an empty map.
        if (!TextUtils.isEmpty(headers)) {
            try {
                JSONObject json = new JSONObject(headers);
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    result.put(key.toLowerCase(Locale.US), json.getString(key));
                }
            } catch (JSONException e) {
                Logger.e(LOG_TAG, "AkaHttpUtils: parseHeadersFromString failed", e);
            }
        }
        return result;
    }

    public static boolean containsRevalidationHeaders(String headers) {
        Map<String, String> map = parseHeadersFromString(headers);
        // The parse lower-cases keys, so these lookups match headers stored in any case.
        return !TextUtils.isEmpty(map.get("etag")) || !TextUtils.isEmpty(map.get("last-modified"));
    }

    /**
     * An entity tag as If-None-Match wants it: in quotes, kept as is when already quoted or weak.
     */
    public static String getQuotedString(String value) {
        // length > 1 keeps a lone quote from passing as quoted. For example, abc becomes "abc",
        // while "abc" and W/"abc" stay unchanged. A null value throws NullPointerException.
        if (value.length() > 1 && value.endsWith("\"")
                && (value.startsWith("\"") || value.startsWith("W/\""))) {
            return value;
        }
        return "\"" + value + "\"";
    }

    /**
     * One value per header: Set-Cookie lists become one JSON array (the form the cache reads
     * back), other lists are joined with ", ". The status line (null key) is left out. Both
     * values of convertOnlyOnce give that same form, so the result can be stored and converted
     * back once.
     */
    public static Map<String, String> convertToWebViewHeaders(Map<String, List<String>> headers,
                                                              boolean convertOnlyOnce) {
        Map<String, String> result = new HashMap<>();
        if (headers == null) {
            return result;
        }
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            String key = entry.getKey();
            // The null key holds the status line in HttpURLConnection header maps.
            if (key == null || entry.getValue() == null) {
                continue;
            }
            // Keys keep their original case here.
            if (key.equalsIgnoreCase("set-cookie") || key.equalsIgnoreCase("set-cookie2")) {
                // Each cookie stays a separate array element, because cookie values can hold
                // commas (Expires dates) that joining would make ambiguous.
                result.put(key, new JSONArray(entry.getValue()).toString());
            } else {
                // For example, [a, b] becomes "a, b"; an empty list gives "".
                result.put(key, TextUtils.join(", ", entry.getValue()));
            }
        }
        return result;
    }

    /**
     * Merges the headers of a 304 into the stored ones and saves them, with the freshness they
     * now give, as a new download would.
     */
    public static void updateResponseHeaders(Map<String, String> newHeaders,
                                             Map<String, String> storedHeaders, Context context,
                                             AnaFeedItem feedItem) {
        // Only the bare headers of the 304 overwrite stored ones, so its connection, encoding and
        // length headers do not replace those of the stored body.
        storedHeaders.putAll(new AkaResponseHeaderParser(newHeaders).getBareHeaders());
        // Parsed after the merge, so freshness follows the combined headers. A 304 carrying only
        // Date keeps the stored max-age.
        AkaResponseHeaderParser parser = new AkaResponseHeaderParser(storedHeaders);
        String headers = convertToStringHeaders(storedHeaders);
        ContentValues values = new ContentValues();
        values.put("responseheaders", headers);
        // getExpiry is in milliseconds and the maxage column is in seconds: 3600000 becomes 3600.
        values.put("maxage", parser.getExpiry() / 1000);
        values.put("mustRevalidate", parser.mustRevalidate() ? 1 : 0);
        // Freshness now counts from this moment, as after a new download.
        values.put("refreshtimestamp", System.currentTimeMillis());
        // The row is addressed as CONTENT_URI_FEEDS/<feed id>.
        context.getContentResolver().update(Uri.parse(
                AnaProviderContract.CONTENT_URI_FEEDS.toString() + "/" + feedItem.getId()),
                values, null, null);
        // The in-memory item gets the same JSON string as the row.
        feedItem.setRespHeaders(headers);
    }

    /**
     * Value of the Akamai-Mobile-Connectivity request header; empty before the SDK started.
     */
    public static String getAMCHeaderString(boolean cacheFill) {
        VocAccelerator accelerator = VocAccelerator.getInstance();
        if (accelerator.getAppContext() == null) {
            return "";
        }
        return accelerator.checkHeaderValue(
                new StringBuilder(accelerator.getHeaderString(cacheFill))).toString();
    }

    public static boolean isJPGRequest(URI uri) {
        // A URI without a path counts as not JPEG. The match ignores case and any query.
        String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.US);
        return path.endsWith(".jpg") || path.endsWith(".jpeg");
    }

    /**
     * A replacement for the request URL, or empty to keep it. No rewrite rule is configured.
     */
    public static String getAkaUrl(URL url, String method) {
        return "";
    }

    /**
     * The URL as stats record it: without its query when "ignore_query" is set.
     */
    public static String getUrl(String url) {
        int query = url.indexOf('?');
        if (query >= 0 && VocAccelerator.getInstance().getSecurePreferenceBoolean("ignore_query", false)) {
            return url.substring(0, query);
        }
        return url;
    }

    public static long getHeaderSize(Map<String, String> headers) {
        long size = 0;
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            // Counts key and value bytes only, in the platform default charset; separators and
            // line ends are not counted. "etag" with value "x" gives 5. A null map throws.
            size += (entry.getKey() == null ? 0 : entry.getKey().getBytes().length)
                    + (entry.getValue() == null ? 0 : entry.getValue().getBytes().length);
        }
        return size;
    }

    public static int getBatteryLevel(Context context) {
        return AnaUtils.getBatteryLevel(context);
    }

    public static boolean isCharging(Context context) {
        return AnaUtils.isBatteryCharging(context);
    }

    /**
     * "latitude,longitude" when "get_location" allows it and a location is known, else empty.
     */
    public static String getLocation() {
        VocAccelerator accelerator = VocAccelerator.getInstance();
        if (accelerator.getSecurePreferenceBoolean("get_location", false)) {
            Location location = AnaUtils.getLocation(accelerator.getAppContext());
            if (location != null) {
                // Decimal degrees as Double.toString gives them, for example 12.5,-3.25.
                return location.getLatitude() + "," + location.getLongitude();
            }
        }
        return "";
    }

    /**
     * Cell signal strength (ASU) when "get_sigstrength" allows it, else -1.
     */
    public static int getSignalStrength() {
        VocAccelerator accelerator = VocAccelerator.getInstance();
        // This flag comes from the plain shared preferences, unlike get_location, which is a
        // secure preference.
        if (accelerator.getSharedPreferences().getBoolean("get_sigstrength", false)) {
            return AnaUtils.getSignalStrength(accelerator.getAppContext());
        }
        return -1;
    }

    /**
     * The kernel's largest socket receive buffer (bytes), 0 when it cannot be read.
     */
    public static long getRmemMax() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/sys/net/core/rmem_max"))) {
            // A missing or unreadable file, an empty file (null line) or a non-number all give 0.
            return Long.parseLong(reader.readLine().trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static void insertHttpStats(AkaHttpStatsCollector stats) {
        VocAccelerator accelerator = VocAccelerator.getInstance();
        Context context = accelerator.getAppContext();
        Map<String, Object> map = stats.getStats();
        ContentValues values = new ContentValues();
        // Even indexes are stats keys and odd ones are columns; an odd-length array would throw
        // ArrayIndexOutOfBoundsException on its last key. A missing or null stat leaves its column
        // out of the row, and every value is stored as a string.
        for (int i = 0; i < HTTP_STATS_COLUMNS.length; i += 2) {
            Object value = map.get(HTTP_STATS_COLUMNS[i]);
            if (value != null) {
                values.put(HTTP_STATS_COLUMNS[i + 1], String.valueOf(value));
            }
        }
        // tpResult and sessionId are put on every row, whatever the stats hold.
        values.put("tpResult", AkaNetworkQualityHandler.getNetworkQuality(context).networkQuality);
        values.put("sessionId", accelerator.getSessionId());
        context.getContentResolver().insert(AnaProviderContract.HTTP_CONSUMPTION_STATS_URI, values);
    }

    public static String getFileExtensionFromUrl(String url) {
        String path = url == null ? null : Uri.parse(url).getPath();
        // A null url, or one without a path, gives null.
        if (path == null) {
            return null;
        }
        int dot = path.lastIndexOf('.');
        // Only a dot in the last path segment counts. /a.b/c gives null, /x/pic.JPG gives jpg, and
        // a trailing dot gives "".
        return dot > path.lastIndexOf('/') ? path.substring(dot + 1).toLowerCase(Locale.US) : null;
    }

    /**
     * Headers of the SDK's own requests to its servers: no stats logging, marked as SDK
     * traffic, with the connectivity and referrer headers.
     */
    public static void setControlPathHeaders(HttpsURLConnection connection) {
        connection.setRequestProperty(AkaHttpHelper.SDK_LOGGING_IDENTIFIER, "false");
        connection.setRequestProperty(AkaConstants.SDK_DOWNLOAD_IDENTIFIER, "sdk");
        String connectivity = getAMCHeaderString(false);
        if (!TextUtils.isEmpty(connectivity)) {
            connection.setRequestProperty("Akamai-Mobile-Connectivity", connectivity);
        }
        if (!TextUtils.isEmpty(VocAccelerator.sPackageName)) {
            connection.setRequestProperty(AkaConstants.SETTINGS_REFERRER_HDR, VocAccelerator.sPackageName);
        }
    }

    /**
     * Directives of a Cache-Control value.
     */
    public static class CacheControlRequestParser {
        final Map<String, String> mDirectives = new HashMap<>();

        public CacheControlRequestParser(String headerValue) {
            if (headerValue == null) {
                return;
            }
            for (String directive : headerValue.split(",")) {
                // Splits on the first '=' only, so a value may contain '='. Quotes are stripped,
                // so max-age="60" gives 60.
                String[] nameValue = directive.split("=", 2);
                // Names are lower-cased so lookups match any case. A repeated directive keeps its
                // last value.
                String name = nameValue[0].trim().toLowerCase(Locale.US);
                if (!name.isEmpty()) {
                    // A directive without '=' maps to null; containsKey still finds it.
                    mDirectives.put(name, nameValue.length > 1 ? nameValue[1].trim().replace("\"", "") : null);
                }
            }
        }

        public boolean isNoStore() {
            return mDirectives.containsKey("no-store");
        }

        public boolean isNoCache() {
            return mDirectives.containsKey("no-cache");
        }

        /**
         * Seconds; Integer.MIN_VALUE when absent or not a number, -1 when given without a value
         * (any staleness).
         */
        public int getMaxStale() {
            if (!mDirectives.containsKey("max-stale")) {
                return Integer.MIN_VALUE;
            }
            String value = mDirectives.get("max-stale");
            return value == null ? -1 : getSeconds(value);
        }

        /**
         * Seconds; negative when absent or not a number.
         */
        public int getMaxAge() {
            return getSeconds(mDirectives.get("max-age"));
        }

        private static int getSeconds(String value) {
            try {
                long seconds = Long.parseLong(value);
                // Negative and non-numeric values both give MIN_VALUE, and a null value also
                // throws NumberFormatException here. Values past int range are clamped: 9999999999
                // gives 2147483647.
                return seconds < 0 ? Integer.MIN_VALUE : (int) Math.min(seconds, Integer.MAX_VALUE);
            } catch (NumberFormatException e) {
                return Integer.MIN_VALUE;
            }
        }
    }
}
