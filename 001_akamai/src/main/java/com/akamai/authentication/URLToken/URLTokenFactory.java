package com.akamai.authentication.URLToken;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * URLTokenFactory - appends an authentication token to a URL.
 *
 * The token is {@code <expiry>_<hash>}. expiry = time + window, in seconds since the epoch (a time of
 * 0 or less means now). hash = lower-case hex HMAC-SHA256, keyed by the salt, over
 * {@code <expiry>:<subject>}; subject is the extract value when one is given, else the path of the URL
 * (without scheme, host and query). The URL is returned with {@code ?<param>=<token>} appended
 * ({@code &} when it has a query already); param defaults to {@code __gda__}. The extension fix also
 * appends {@code &ext=<.extension of the path>}, so that the URL still ends with the file's extension.
 * A missing URL or salt, or a negative window, throws IllegalArgumentException.
 */
public class URLTokenFactory {

    private static final String VERSION = "1.0";

    public static String getVersion() {
        return VERSION;
    }

    public String generateURL(String url, String param, long window, String salt, String extract, long time, boolean extFix) {
        if (url == null || url.isEmpty() || salt == null || salt.isEmpty()) {
            throw new IllegalArgumentException("URL and salt are required");
        }
        if (window < 0) {
            throw new IllegalArgumentException("Negative window: " + window);
        }
        if (param == null || param.isEmpty()) {
            param = "__gda__";
        }
        // Time 1000 with window 300 gives expiry 1300. A time of 0 uses the current second.
        long expiry = (time > 0 ? time : System.currentTimeMillis() / 1000) + window;
        String path = getPath(url);
        String subject = extract == null || extract.isEmpty() ? path : extract;
        // The hash covers only expiry and subject, not param or the query of the URL.
        StringBuilder result = new StringBuilder(url).append(url.indexOf('?') < 0 ? '?' : '&')
                .append(param).append('=').append(expiry).append('_').append(hmac(salt, expiry + ":" + subject));
        int dot = path.lastIndexOf('.');
        // Only a dot in the last path segment counts. /a.b/c has no extension and gets no ext
        // parameter.
        if (extFix && dot > path.lastIndexOf('/')) {
            result.append("&ext=").append(path.substring(dot));
        }
        return result.toString();
    }

    private static String getPath(String url) {
        int start = url.indexOf("://");
        if (start >= 0) {
            start = url.indexOf('/', start + 3);
            url = start < 0 ? "/" : url.substring(start);
        }
        int end = url.indexOf('?');
        return end < 0 ? url : url.substring(0, end);
    }

    private static String hmac(String salt, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // The UTF-8 bytes of the salt are the key.
            mac.init(new SecretKeySpec(salt.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
                // Two hex digits per byte, so the hash is 64 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
