package com.akamai.android.sdk.net;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Reads the caching rules of a response from its Cache-Control, Expires, Date and Content-Type
 * headers, as HTTP defines them for a private cache. Header names are matched in any case.
 * @hide
 */
public class AkaResponseHeaderParser {
    // Headers of the exchange, not of the stored body: the body is kept decoded and its length
    // is taken from the file when it is served.
    private static final List<String> NOT_STORED = Arrays.asList("connection", "keep-alive",
            "transfer-encoding", "content-encoding", "content-length");
    // The three HTTP-date forms: IMF-fixdate, RFC 850 and asctime.
    private static final String[] DATE_FORMATS = {"EEE, dd MMM yyyy HH:mm:ss zzz",
            "EEEE, dd-MMM-yy HH:mm:ss zzz", "EEE MMM d HH:mm:ss yyyy"};

    private final Map<String, String> mHeaders = new HashMap<>();
    private final AkaHttpUtils.CacheControlRequestParser mCacheControl;

    public AkaResponseHeaderParser(Map<String, String> responseHeaders) {
        if (responseHeaders != null) {
            for (Map.Entry<String, String> entry : responseHeaders.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    // Keys are lower-cased so every lookup uses one form; a key differing only in
                    // case replaces the earlier one.
                    mHeaders.put(entry.getKey().toLowerCase(Locale.US), entry.getValue());
                }
            }
        }
        mCacheControl = new AkaHttpUtils.CacheControlRequestParser(mHeaders.get("cache-control"));
    }

    /**
     * A response may be stored unless it says no-store.
     */
    public boolean canDownload() {
        return !mCacheControl.isNoStore();
    }

    /**
     * The headers to store with the content, keys in lower case.
     */
    public Map<String, String> getBareHeaders() {
        // Works on a copy, so removal leaves mHeaders, and with it getExpiry, untouched.
        Map<String, String> headers = new HashMap<>(mHeaders);
        headers.keySet().removeAll(NOT_STORED);
        return headers;
    }

    /**
     * Freshness lifetime in milliseconds: 0 for no-cache, else max-age, else Expires minus Date
     * (or now when Date is missing), else 0. An Expires that is no date means already expired.
     */
    public long getExpiry() {
        if (mCacheControl.isNoCache()) {
            return 0;
        }
        int maxAge = mCacheControl.getMaxAge();
        // max-age wins over Expires, and max-age=0 gives 0 without looking at Expires.
        if (maxAge >= 0) {
            return TimeUnit.SECONDS.toMillis(maxAge);
        }
        String expires = mHeaders.get("expires");
        if (expires == null) {
            return 0;
        }
        long date = parseDate(mHeaders.get("date"));
        // Expires at 10:01:00 with Date at 10:00:00 gives 60000 ms. A past or unparsable Expires
        // (-1) clamps to 0.
        return Math.max(0, parseDate(expires) - (date < 0 ? System.currentTimeMillis() : date));
    }

    /**
     * True when a stale copy may not be served without asking the origin: must-revalidate or
     * no-cache.
     */
    public boolean mustRevalidate() {
        return mCacheControl.mDirectives.containsKey("must-revalidate") || mCacheControl.isNoCache();
    }

    public String getContentType() {
        return mHeaders.get("content-type");
    }

    private static long parseDate(String value) {
        if (value != null) {
            for (String format : DATE_FORMATS) {
                // A new SimpleDateFormat per format and call, since instances are not thread-safe.
                // Locale.US makes English day and month names parse on any device locale.
                SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
                dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                try {
                    // parse may stop before the end of the text, so trailing text after a valid
                    // date is ignored.
                    return dateFormat.parse(value.trim()).getTime();
                } catch (ParseException ignored) {
                }
            }
        }
        // Null input, or input that matches no format.
        return -1;
    }
}
