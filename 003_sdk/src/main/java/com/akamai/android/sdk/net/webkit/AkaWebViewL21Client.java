/*
 * Intercepts WebView resource loads on API 21 and later and fetches qualifying GET requests itself
 * through HttpURLConnection. shouldInterceptRequest guesses a MIME type from the URL extension and
 * leaves non-GET, untyped and Range requests to WebView. Qualifying requests then get either a
 * lazy response or an eagerly connected one. In the lazy path, AkaWebResourceResponse hands out an
 * AkaWebInputStream that opens the connection on its first read, and only then writes status,
 * type, encoding and headers back into the response. Both paths copy cookies from a process-wide
 * default CookieManager into the response headers, and a null return anywhere leaves the load to
 * WebView.
 */
package com.akamai.android.sdk.net.webkit;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.net.AkaHttpUtils;
import com.akamai.android.sdk.net.VocAccelerator;

import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class AkaWebViewL21Client extends WebViewClient {

    private static final String TAG = AkaWebViewL21Client.class.getSimpleName();
    /**
     * MIME types that qualify for lazy loading in addition to any image/ type; only
     * shouldLazyLoadRequest reads this set.
     */
    private static HashSet<String> sMimeTypeSet = new HashSet<>();
    /**
     * Fallback reason phrases for when the connection reports an empty message; a status code with
     * no entry makes the eager path return null and leaves the lazy response's default status
     * unchanged.
     */
    private static HashMap<Integer, String> sResponseMessageMap = new HashMap<>();
    //Static initializer block for supported mime types here
    static {
        sMimeTypeSet.add("text/plain");
        sMimeTypeSet.add("text/xml");
        sMimeTypeSet.add("text/css");
        sMimeTypeSet.add("application/pdf");
        sMimeTypeSet.add("application/zip");
        sMimeTypeSet.add("application/json");
        sMimeTypeSet.add("application/x-font");

        //Success codes
        sResponseMessageMap.put(200, "OK");
        sResponseMessageMap.put(201, "Created");
        sResponseMessageMap.put(202, "Accepted");
        sResponseMessageMap.put(203, "Non-Authoritative Information");
        sResponseMessageMap.put(204, "No Content");
        sResponseMessageMap.put(205, "Reset Content");
        sResponseMessageMap.put(206, "Partial Content");
        sResponseMessageMap.put(207, "Multi-Status");
        sResponseMessageMap.put(208, "Multi-Status");
        sResponseMessageMap.put(226, "IM Used");
    }
    /**
     * Set once in the constructor and read by addCookiesIfNeeded for both eager and lazy
     * responses.
     */
    CookieManager mCookieManager;

    public AkaWebViewL21Client() {
        super();
        // Reuses the existing default handler only when it is a CookieManager; otherwise installs
        // a new accept-all manager as the JVM-wide default, which every later
        // CookieHandler.getDefault() caller in the process then sees.
        CookieHandler handler = CookieHandler.getDefault();
        if (handler instanceof CookieManager) {
            mCookieManager = (CookieManager) handler;
        } else {
            mCookieManager = new CookieManager();
            mCookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
            CookieHandler.setDefault(mCookieManager);
        }
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(final WebView view, WebResourceRequest request) {
        HttpURLConnection con = null;
        // A null or empty method is treated as GET; any other method, such as POST, returns null
        // so WebView sends it itself.
        final String method = request.getMethod();
        if (!TextUtils.isEmpty(method) && !method.equalsIgnoreCase("GET")) {
            return null; //pass normally if not GET
        }

        String mime = "";
        String accessedUri = request.getUrl().toString();
        // The extension drives the initial MIME guess, e.g. "css" maps to "text/css" through
        // MimeTypeMap.
        String ext = AkaHttpUtils.getFileExtensionFromUrl(accessedUri);
        if (ext != null) {
            mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        }
        // MimeTypeMap may not know js or json, so those two get fixed types; any other unknown
        // extension keeps mime empty and is rejected below.
        if(TextUtils.isEmpty(mime)){
            if(ext != null && ext.equals("js")) {
                mime = "application/x-javascript";
            }
            if(ext != null && ext.equals("json")){
                mime = "application/json";
            }
        }

        // Requests carrying a Range header are never intercepted, so WebView handles all
        // partial-content loads.
        if (TextUtils.isEmpty(mime) || (request.getRequestHeaders() != null && request.getRequestHeaders().containsKey("Range"))) {
            return null;
        }

        // HTTP requests that qualify get a response whose body stream opens the connection only
        // on first read; others take the path below, which leaves non-HTTP URLs to WebView.
        if (accessedUri.startsWith("http") && shouldLazyLoadRequest(request.getRequestHeaders(), mime)) {
            return new AkaWebResourceResponse(request, mime);
        }

        try {
            URL url = new URL(accessedUri);
            // The cast expects an HTTP(S) URL; any other scheme throws ClassCastException, which
            // the catch below turns into a null return.
            con = (HttpURLConnection) url.openConnection();
            // Set headers
            for (Map.Entry<String, String> header : request.getRequestHeaders().entrySet()) {
                con.setRequestProperty(header.getKey(), header.getValue());
            }

            Context ctx = VocAccelerator.getInstance().getAppContext();

            // X-Requested-With carries the app package name only when VocAccelerator has a
            // context; otherwise the header is omitted.
            if (ctx != null)
                con.setRequestProperty("X-Requested-With", ctx.getPackageName());
            con.connect();

            String encoding = null;
            int responseCode = con.getResponseCode();
            // The server's Content-Type replaces the extension guess; e.g. "text/css;
            // charset=ISO-8859-1" splits into "text/css" and " charset=ISO-8859-1", and the
            // trimmed second part yields encoding "ISO-8859-1".
            mime = con.getContentType();
            // A Content-Encoding value, when present, is used as the encoding and the charset is
            // not parsed.
            encoding = con.getContentEncoding();

            if (!TextUtils.isEmpty(mime)) {
                String mimeArray[] = mime.split(";");
                mime = mimeArray[0];
                if (TextUtils.isEmpty(encoding)) {
                    for (String mimeArrayValue : mimeArray) {
                        mimeArrayValue = mimeArrayValue.trim();
                        if (mimeArrayValue.toLowerCase(Locale.ENGLISH).startsWith("charset=")) {
                            encoding = mimeArrayValue.substring("charset=".length());
                        }
                    }
                }
            }
            if (TextUtils.isEmpty(encoding)) {
                encoding = "UTF-8";
            }

            //Checking for only non error codes
            if (responseCode < 200 || responseCode >= 300) {
                return null;
            }
            String message = null;
            // WebResourceResponse rejects an empty reason phrase, so the server's phrase is
            // preferred, the table is the fallback, and the request falls back to WebView when
            // neither supplies one.
            if (!TextUtils.isEmpty(con.getResponseMessage())) {
                message = con.getResponseMessage();
            } else {
                message = sResponseMessageMap.get(responseCode);
            }
            if (TextUtils.isEmpty(message)) {
                return null; //do nothing for abnormal codes
            }

            // Converts the connection's header fields into the String-to-String map WebView
            // expects before cookies are merged in.
            Map<String, String> map = AkaHttpUtils.convertToWebViewHeaders(con.getHeaderFields(), false);
            addCookiesIfNeeded(map, accessedUri);

            // The body stream is handed to WebView unread, and WebView consumes and closes it.
            return new WebResourceResponse(mime, encoding,
                    con.getResponseCode(), message,
                    map, con.getInputStream());

        } catch (Exception e) {
            // Any failure during the eager path disconnects the connection, if one was opened, and
            // returns null so WebView performs the load itself.
            if (con != null) {
                con.disconnect();
            }
            Logger.e("AkaSdkLogger-map", TAG + ": Unable to process request: " + request.getUrl(), e);
            return null;
        }
    }

    /**
     * Logic to decide lazyloading for this request
     */
    private boolean shouldLazyLoadRequest(Map<String, String> headers, String mime) {
        /**
         * 1. Headers must be present
         * 2. No special headers set: Origin, Access-Control-Request-Headers, Access-Control-Request-Method
         * 3. Mime type should be supported for lazyloading
         */
        if (headers == null || headers.containsKey("Origin") || headers.containsKey("Access-Control-Request-Headers")
                || headers.containsKey("Access-Control-Request-Method")) {
            // CORS-related headers rule out lazy loading, so a request carrying Origin takes the
            // eager path instead.
            return false;
        }

        // E.g. "image/png" or "text/css" qualifies, while "text/html" or
        // "application/x-javascript" does not.
        if (!mime.startsWith("image/") && !sMimeTypeSet.contains(mime)) {
            return false;
        }
        return true;
    }

    /**
     * Response returned before any network work: it starts with the guessed mime, UTF-8 and a null
     * body, and each getData call wraps the request in a new AkaWebInputStream that fills in the
     * real metadata on its first read.
     */
    private class AkaWebResourceResponse extends WebResourceResponse {

        private WebResourceRequest mWebRequest;


        public AkaWebResourceResponse(WebResourceRequest webRequest, String mime) {
            super(mime, "UTF-8", null);
            mWebRequest = webRequest;
        }

        @Override
        public InputStream getData() {
            return new AkaWebInputStream(mWebRequest, this);
        }

        @Override
        public String getEncoding() {
            // The stream may later set the encoding from Content-Encoding, which can be null, so
            // an empty value is reported as UTF-8.
            String enc = super.getEncoding();
            if (TextUtils.isEmpty(enc)) {
                return "UTF-8";
            }
            return enc;
        }

        @Override
        public Map<String, String> getResponseHeaders() {
            // Headers stay null until the stream's first read; in that case cookies go into a new
            // map that is returned but not stored on the response.
            Map<String, String> superMap = super.getResponseHeaders();

            if (superMap == null) {
                superMap = new HashMap<String, String>();
            }

            addCookiesIfNeeded(superMap, mWebRequest.getUrl().toString());

            return superMap;
        }

    }

    /**
     * Writes each unexpired cookie the shared CookieManager holds for the URL under the same
     * Cookie key, so the entry left is the last one iterated; a malformed URL is logged and the
     * map is left as it was.
     */
    private void addCookiesIfNeeded(Map<String, String> map, String url) {
        try {
            URI uri = new URI(url);
            for (HttpCookie cookie : mCookieManager.getCookieStore().get(uri)) {
                if (!cookie.hasExpired()) {
                    map.put("Cookie", String.format("%s=%s; ", cookie.getName(), cookie.getValue()));
                }
            }
        } catch (Exception ex) {
            Logger.d("AkaSdkLogger-map", "AkaWebViewL21Client Failed to construct URI ", ex);
        }
    }

    /**
     * InputStream class to handle the InputStream related methods for lazyloading
     */
    private class AkaWebInputStream extends InputStream {

        private InputStream mInputStream;
        private WebResourceRequest mResourceRequest;
        /**
         * The lazy response that this stream updates with status, type, encoding and headers once
         * it connects.
         */
        private WebResourceResponse mWebResourceResponse;
        /**
         * Becomes true only after a body stream is obtained; every delegating method checks it.
         */
        private boolean mInitialized;

        public AkaWebInputStream(WebResourceRequest request, WebResourceResponse response) {
            mResourceRequest = request;
            mInitialized = false;
            mWebResourceResponse = response;
        }

        /**
         * Runs on every read but connects only while mInitialized is false; getContentType
         * connects implicitly, so no explicit connect() is needed.
         */
        private void createUrlConnection() throws IOException {
            try {
                if (!mInitialized) {
                    HttpURLConnection con = (HttpURLConnection) new URL(mResourceRequest.getUrl().toString()).openConnection();
                    for (Map.Entry<String, String> entry : mResourceRequest.getRequestHeaders().entrySet()) {
                        con.setRequestProperty(entry.getKey(), entry.getValue());
                    }

                    Context ctx = VocAccelerator.getInstance().getAppContext();

                    if (ctx != null)
                        con.setRequestProperty("X-Requested-With", ctx.getPackageName());

                    // Updated only here, so status, headers and type are correct only if WebView
                    // reads them after the first read.
                    mWebResourceResponse.setMimeType(con.getContentType());
                    mWebResourceResponse.setEncoding(con.getContentEncoding());
                    mWebResourceResponse.setResponseHeaders(AkaHttpUtils.convertToWebViewHeaders(con.getHeaderFields(), false));
                    String message = con.getResponseMessage();
                    if (TextUtils.isEmpty(message)) {
                        message = sResponseMessageMap.get(con.getResponseCode());
                    }
                    // WebView takes no redirect status from a client; a redirect not followed
                    // keeps the default.
                    if (!TextUtils.isEmpty(message) && (con.getResponseCode() < 300 || con.getResponseCode() >= 400)) {
                        mWebResourceResponse.setStatusCodeAndReasonPhrase(con.getResponseCode(), message);
                    }
                    mInputStream = con.getInputStream();
                    mInitialized = true;
                }
            } catch (Exception ex) {
                if (ex instanceof IOException) {
                    throw ex;
                }
            }
        }

        @Override
        public void mark(int readlimit) {
            // Before the first read there is no underlying stream, so mark, reset and close do
            // nothing.
            if (mInitialized && mInputStream != null) {
                mInputStream.mark(readlimit);
            }
        }

        @Override
        public boolean markSupported() {
            if (mInitialized && mInputStream != null) {
                return mInputStream.markSupported();
            }
            // Before connecting, the base class reports false.
            return super.markSupported();
        }

        @Override
        public int available() throws IOException {
            if (mInitialized && mInputStream != null) {
                return mInputStream.available();
            }
            // Before connecting, the base class reports 0 bytes available.
            return super.available();
        }

        @Override
        public long skip(long byteCount) throws IOException {
            if (mInitialized && mInputStream != null) {
                return mInputStream.skip(byteCount);
            }
            // InputStream's base skip reads through read(byte[], int, int), so skipping before the
            // first read also opens the connection.
            return super.skip(byteCount);
        }

        @Override
        public void close() throws IOException {
            // Closing a stream that was never read never opens a connection.
            if (mInitialized && mInputStream != null) {
                mInputStream.close();
            }
        }

        @Override
        public synchronized void reset() throws IOException {
            if (mInitialized && mInputStream != null) {
                mInputStream.reset();
            }
        }

        @Override
        public int read(@NonNull byte[] buffer) throws IOException {
            // Every read first ensures the connection; -1 is returned when it could not be opened
            // and no IOException was raised.
            createUrlConnection();
            if (mInitialized && mInputStream != null) {
                return mInputStream.read(buffer);
            }
            return -1;
        }

        @Override
        public int read(@NonNull byte[] buffer, int byteOffset, int byteCount) throws IOException {
            createUrlConnection();
            if (mInitialized && mInputStream != null) {
                return mInputStream.read(buffer, byteOffset, byteCount);
            }
            return -1;
        }

        @Override
        public int read() throws IOException {
            createUrlConnection();
            if (mInitialized && mInputStream != null) {
                return mInputStream.read();
            }
            return -1;
        }
    }
}
