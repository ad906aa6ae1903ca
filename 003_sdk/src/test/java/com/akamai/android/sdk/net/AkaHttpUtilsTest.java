/*
 * Exercises the HTTP caching helpers: freshness and storability read from response headers,
 * request Cache-Control parsing, converting response fields to a stored header string and back,
 * and ETag quoting. Each test builds its inputs inline and asserts only on returned values.
 */
package com.akamai.android.sdk.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class AkaHttpUtilsTest {

    /**
     * Pairs alternating name and value arguments into a map; a repeated name keeps only its last
     * value.
     */
    private static AkaResponseHeaderParser parse(String... nameValues) {
        Map<String, String> headers = new HashMap<>();
        for (int i = 0; i < nameValues.length; i += 2) {
            headers.put(nameValues[i], nameValues[i + 1]);
        }
        return new AkaResponseHeaderParser(headers);
    }

    @Test
    public void responseCacheabilityAndExpiry() {
        assertFalse(parse("Cache-Control", "private, no-store").canDownload());

        AkaResponseHeaderParser noCache = parse("Cache-Control", "no-cache, max-age=60");
        assertTrue(noCache.canDownload());
        // no-cache overrides max-age=60: the response may be stored but counts as expired at once.
        assertEquals(0, noCache.getExpiry());
        assertTrue(noCache.mustRevalidate());

        // max-age wins over Expires; names match in any case
        AkaResponseHeaderParser maxAge = parse("cache-control", "Max-Age=60, must-revalidate",
                "EXPIRES", "Thu, 01 Jan 1970 00:00:00 GMT");
        // Expiry is in milliseconds: max-age=60 gives 60 * 1000 = 60000.
        assertEquals(60000, maxAge.getExpiry());
        assertTrue(maxAge.mustRevalidate());

        AkaResponseHeaderParser expires = parse("Date", "Sun, 06 Nov 1994 08:49:37 GMT",
                "Expires", "Sun, 06 Nov 1994 09:49:37 GMT");
        // With no max-age, expiry is Expires minus Date: 09:49:37 minus 08:49:37 is one hour,
        // 3600000 ms.
        assertEquals(3600000, expires.getExpiry());
        assertFalse(expires.mustRevalidate());
        // an Expires that is no date means already expired, as does no freshness at all
        assertEquals(0, parse("Date", "Sun, 06 Nov 1994 08:49:37 GMT", "Expires", "0").getExpiry());
        assertEquals(0, parse("Content-Type", "text/html").getExpiry());
    }

    @Test
    public void requestCacheControl() {
        AkaHttpUtils.CacheControlRequestParser parser =
                new AkaHttpUtils.CacheControlRequestParser("No-Store, max-age=\"30\", max-stale");
        assertTrue(parser.isNoStore());
        assertFalse(parser.isNoCache());
        assertEquals(30, parser.getMaxAge());
        // A bare max-stale reads as -1, while a null header gives Integer.MIN_VALUE, so the two
        // cases stay distinct.
        assertEquals(-1, parser.getMaxStale());

        parser = new AkaHttpUtils.CacheControlRequestParser("no-cache, max-stale=10, max-age=x");
        assertTrue(parser.isNoCache());
        assertEquals(10, parser.getMaxStale());
        // An unparsable max-age gives a negative value rather than an exception.
        assertTrue(parser.getMaxAge() < 0);
        assertEquals(Integer.MIN_VALUE, new AkaHttpUtils.CacheControlRequestParser(null).getMaxStale());
    }

    @Test
    public void storedHeaderStringRoundTrip() {
        Map<String, List<String>> fields = new HashMap<>();
        fields.put(null, Collections.singletonList("HTTP/1.1 200 OK"));
        fields.put("ETag", Collections.singletonList("\"v1\""));
        fields.put("Set-Cookie", Arrays.asList("a=1", "b=2"));
        fields.put("Content-Encoding", Collections.singletonList("gzip"));
        // The status line under the null key and Content-Encoding are dropped along the way,
        // leaving two entries, with names lowercased and multiple values stored as a JSON-style
        // array.
        String stored = AkaHttpUtils.convertToStringHeaders(new AkaResponseHeaderParser(
                AkaHttpUtils.convertToWebViewHeaders(fields, false)).getBareHeaders());

        Map<String, String> headers = AkaHttpUtils.parseHeadersFromString(stored);
        assertEquals(2, headers.size());
        assertEquals("\"v1\"", headers.get("etag"));
        assertEquals("[\"a=1\",\"b=2\"]", headers.get("set-cookie"));
        // ETag counts as a revalidation header; a stored string with only a date does not.
        assertTrue(AkaHttpUtils.containsRevalidationHeaders(stored));
        assertFalse(AkaHttpUtils.containsRevalidationHeaders("{\"date\":\"x\"}"));
        assertTrue(AkaHttpUtils.parseHeadersFromString("").isEmpty());
    }

    @Test
    public void etagQuoting() {
        assertEquals("\"abc\"", AkaHttpUtils.getQuotedString("abc"));
        assertEquals("\"abc\"", AkaHttpUtils.getQuotedString("\"abc\""));
        assertEquals("W/\"abc\"", AkaHttpUtils.getQuotedString("W/\"abc\""));
        // A lone quote is treated as unquoted and wrapped, giving three quotes.
        assertEquals("\"\"\"", AkaHttpUtils.getQuotedString("\""));
    }
}
