package com.akamai.android.sdk.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.akamai.android.AkaLogger;
import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.cronet.IAkaCronetEngine;
import com.akamai.android.sdk.internal.AkaCacheHandler;
import com.akamai.android.sdk.internal.AkaConstants;
import com.akamai.android.sdk.internal.AkaSessionHandler;
import com.akamai.android.sdk.internal.AnaBitRateCalculator;
import com.akamai.android.sdk.internal.AnaFeedController;
import com.akamai.android.sdk.internal.AnaWebDebugRecord;
import com.akamai.android.sdk.internal.MapScope;
import com.akamai.android.sdk.internal.VocPolicyController;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.model.VocFeedPolicy;
import com.akamai.android.sdk.util.AnaDiskUtils;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.ErrorUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;

/**
 * This class overrides functionality of URL Connection, using this class you
 * can send HTTP post/get request.
 *
 * @hide
 */
public class AkaURLConnection extends AkaDefHttpURLConn {
    private static final String TAG = "AkaURLConnection";
    private static final String LOGGER_TAG = "AkaSdkLogger-map";

    /**
     * Values of mType. TYPE_CACHED serves the feed item's local file. TYPE_CACHED_EXPIRED means a
     * cached copy exists but must first be checked with a conditional request. TYPE_HTTP and
     * TYPE_HTTPS go to the network, chosen only by whether the URL scheme is https.
     */
    static final int TYPE_CACHED = 0;
    private final static int TYPE_HTTP = 1;
    private final static int TYPE_HTTPS = 2;
    private final static int TYPE_CACHED_EXPIRED = 3;
    private static final String ACCEPT_ENCODING_HEADER = "Accept-Encoding";
    private static final String CONTENT_ENCODING_HEADER = "Content-Encoding";
    /**
     * Sent only when brotli decoding is enabled and the caller set no Accept-Encoding of its own.
     * getBrotliEnabledStream then decodes the body here, which is why Content-Encoding is hidden
     * from callers while brotli is enabled.
     */
    private static final String ACCEPT_ENCODING_HEADER_VALUE = "gzip, br";
    /**
     * Header added by the platform HTTP stack to say where a response came from. isOSCached reads
     * its first word and, for a conditional cache hit, the status code that follows it.
     */
    private static final String X_ANDROID_RESPONSE_HEADER = "X-Android-Response-Source";
    private static final String X_ANDROID_RESPONSE_HEADER_VALUE_CACHE = "CACHE";
    private static final String X_ANDROID_RESPONSE_HEADER_VALUE_COND_CACHE = "CONDITIONAL_CACHE";
    private static final String CONTENT_LENGTH_HEADER = "Content-Length";
    /**
     * Request URL as text. createUrlConnection may replace it with the URL returned by
     * AkaHttpUtils.getAkaUrl, and logStats compares the delegate's final URL against it to report
     * a redirect.
     */
    String mUrl_toString;
    String mOriginalUrl_toString;
    boolean mIsSecureRequest;
    /**
     * Caller headers are held here until createUrlConnection has built the delegate;
     * setDelegateRequestHeaders then copies them. connect() also adds conditional headers here,
     * and getRequestSize counts them.
     */
    Map<String, String> mRequestHeaders;
    /**
     * Snapshot of the buffered POST body, taken in sendRequest from mOutputStream. It is null when
     * getOutputStream was never called.
     */
    byte[] mPostData;
    Proxy mProxy;
    String mRequestMethod = "GET";
    /**
     * A value of -1 means the caller never set the option. createUrlConnection copies only values
     * that were set, and it prefers fixed-length over chunked mode if both are set.
     */
    int mReadTimeout = -1;
    int mConnectTimeout = -1;
    int mFixedContentLength = -1;
    int mChunkLength = -1;
    HostnameVerifier mHostnameVerifier;
    SSLSocketFactory mSSLSocketFactory;
    private static final int DEFAULT_CHUNK_LENGTH = 1024;
    /**
     * Absolute time of the first user read, set through onUserReadStart. logStats turns it into a
     * delay relative to mStartTime.
     */
    private long mTTFB = 0;
    private boolean mSetInstanceFollowRedirects = true;
    /**
     * True when a single-path request reused a remembered multipath winner IP. logStats then
     * reports mpType 3.
     */
    private boolean mSinglePathUsingMPWinner = false;
    private String mPathToContent;
    private int mType;
    private boolean mNoCache_request;
    private long mRequestTime;
    private boolean mIsCacheFill;
    private boolean mIsMultiPath;
    /**
     * Stays -1 outside multipath. It is 2 when a multipath request reused a previous winner, and
     * otherwise holds the handler's selectMethod value. Under method 1 a losing request in
     * onConnect may still download a small body.
     */
    private int mMultiPathMethod = -1;
    /**
     * Written by the racing MultiPathRequest threads through onConnect and read by the thread
     * waiting in sendRequest. Changes happen inside synchronized(this), and the wait loop checks
     * mIsWinnerSelected.
     */
    private volatile boolean mIsWinnerSelected;
    private volatile int mErrorCount = 0;
    /**
     * First exception from a racing request, kept only while no winner exists. connect() rethrows
     * it on later calls, and sendRequest throws it when both racers fail.
     */
    private IOException mConnectException;
    /**
     * The racing request whose connection becomes mUrlConnection: the winner, or the second
     * request to fail.
     */
    private MultiPathRequest mMainRequest;
    private boolean mIsCookieUpdated = false;
    private boolean mIsJpgRequest;
    private boolean mIsQUIC;
    private AnaFeedItem mFeedItem;
    private boolean mIsBrotliEnabled = false;
    private boolean mIsBrotliUsed = false;
    private Map<String, String> mResponseHeaders;
    /**
     * Address family tag of the remembered winner IP. It stays -1 when no winner was found, and
     * logStats reports it for multipath method 2.
     */
    private int mWinningIpType = -1;
    private long mConnectTime = 0;
    /**
     * Set by onConnect when the type-2 racer reports isAbortedByGhost. When both racers then fail,
     * sendRequest retries on a forced single path instead of throwing.
     */
    private boolean mWasSecondaryAbortedByGhost;
    /**
     * Read from secure preferences at init. A Cache-Control no-store header clears it, and
     * shouldAddToUniversalCache checks it.
     */
    private boolean mUniversalCacheEnabled;
    private boolean mUseCaches = true;
    /**
     * Replaced with a new empty set before each race in sendRequest.
     */
    HashSet<String> mIPTested;
    VocAccelerator mAccelerator;
    /**
     * setRequestMethod compares against these with exact, case-sensitive equals, so "get" is
     * rejected with a ProtocolException.
     */
    private static final String[] PERMITTED_USER_METHODS = {
            "OPTIONS",
            "GET",
            "HEAD",
            "POST",
            "PUT",
            "DELETE",
            "TRACE"
    };

    /**
     * One cached pool shared by every instance; each race submits two tasks to it.
     */
    static final ExecutorService sThreadPool = Executors.newCachedThreadPool();
    static boolean sIsDNSLibraryPresent = false;

    private AkaInputStream mInputStream;

    /**
     * Totals updated by debugLog(long, long), only while ENABLE_DEBUG_STATS is true. Updates
     * happen under sLock, and resetDebugLog zeroes the totals and turns collection on.
     */
    public static int NETWORK_REQUESTS = 0;
    public static int CACHED_REQUESTS = 0;
    public static long NETWORK_DOWNLOAD_SZ = 0;
    public static long CACHED_DOWNLOAD_SZ = 0;
    public static long NETWORK_LOAD_TIME = 0;
    public static long CACHED_LOAD_TIME = 0;

    // for locks
    private static final Object sLock = new Object();
    private static volatile boolean ENABLE_DEBUG_STATS = false;

    static {
        // Evaluated once when the class loads. Multipath racing is considered only when this is
        // true.
        sIsDNSLibraryPresent = DnsHandler.sDNSWrapperImpl != null;
    }

    /**
     * The request time is recorded before anything else, so cache expiry is judged from creation
     * time, not from connect time. The constructor throws IllegalStateException when the
     * accelerator has no app context, before any header or type is set up.
     */
    AkaURLConnection(URL url) {
        super(url);
        mRequestTime = System.currentTimeMillis();
        mAccelerator = VocAccelerator.getInstance();
        if (mAccelerator.getAppContext() == null) {
            throw new IllegalStateException(
                    "SDK not initialized. Refer integration guide to see if there is any missing setup.");
        } else {
            init();
        }
    }

    private void init() {
        mRequestHeaders = new HashMap<>();
        mUrl_toString = url.toString();
        mOriginalUrl_toString = url.toString();
        mIsSecureRequest = url.getProtocol().equalsIgnoreCase("https");
        // Every request carries a referrer header with the app's package name, and getRequestSize
        // counts it.
        mRequestHeaders.put("Akamai-Referrer", VocAccelerator.sPackageName);
        mUniversalCacheEnabled = mAccelerator.getSecurePreferenceBoolean("universal_cache", false);
        // A feed item is looked up only when the accelerator reports the URL as cached and ready.
        // Otherwise mFeedItem stays null and the scheme alone decides the type.
        if (mAccelerator.isURLCachedAndReady(mUrl_toString)) {
            mFeedItem = AnaFeedController.getWebFeedItemByUrl(mAccelerator.getAppContext(),
                    mUrl_toString);
        }

        // An empty connection type is treated as offline. A cached item whose policy does not
        // allow offline display is dropped, so the request goes to the network. A null policy
        // keeps the item.
        if (mFeedItem != null && TextUtils.isEmpty(AkaHttpUtils.getConnectionType())) {
            VocPolicyController policyController = new VocPolicyController();
            VocFeedPolicy feedPolicy = policyController.getPolicy(mAccelerator.getAppContext(),
                    mFeedItem);
            if (feedPolicy != null) {
                debugLog(TAG, feedPolicy);
                if (!feedPolicy.isDisplayWhenOffline()) {
                    mFeedItem = null;
                }
            }
        }

        // The item must report its resource ready. Otherwise the request is treated like an
        // uncached one.
        if (mFeedItem != null
                && mFeedItem.isResourceReady()) {
            if (mFeedItem.getScope() == MapScope.WEBCONTENT) {
                // Expiry is the refresh time plus the max age in seconds. Example: refresh at
                // 1,000,000 ms and max age 60 s give an expiry of 1,060,000. A request at
                // 1,050,000 is cached; one at 1,070,000 is cached-expired.
                long expiryTimeStamp = mFeedItem.getRefreshTimeStamp() +
                        TimeUnit.SECONDS.toMillis(
                                AkaHttpUtils.getMaxAge(
                                        mFeedItem, mAccelerator.getSharedPreferences()));
                if (mRequestTime <= expiryTimeStamp) {
                    mType = TYPE_CACHED;
                    debugLog(TAG, "type: cached");
                } else {
                    mType = TYPE_CACHED_EXPIRED;
                    debugLog(TAG, "type: cached expired");
                }
            } else {
                // Items outside WEBCONTENT scope are not checked for age here and count as fresh.
                debugLog(TAG, "type: cached", "scope", mFeedItem.getScope());
                mType = TYPE_CACHED;
            }

        } else {
            // No usable feed item exists, so the choice between HTTP and HTTPS follows the URL
            // scheme.
            if (!mIsSecureRequest) {
                mType = TYPE_HTTP;
            } else {
                mType = TYPE_HTTPS;
            }
        }
    }

    /**
     * Quiet unless stats logging is on, and always quiet for cache-fill requests.
     */
    private void debugLog(Object... obj) {
        if (mLogStats && !mIsCacheFill) {
            Logger.dd(LOGGER_TAG, obj);
        }
    }

    @Override
    protected void setProxy(Proxy proxy) {
        // Stored only. createUrlConnection opens the delegate through this proxy; with a proxy, an
        // HTTPS winning IP does not get the IP-dialing socket factory.
        mProxy = proxy;
    }

    /**
     * Setting a custom verifier or socket factory makes sendRequest treat the request as custom
     * TLS, which rules out both multipath racing and QUIC.
     */
    public void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
        mHostnameVerifier = hostnameVerifier;
    }

    public void setSSLSocketFactory(SSLSocketFactory sslSocketFactory) {
        mSSLSocketFactory = sslSocketFactory;
    }

    protected boolean isConnected() {
        return connected;
    }

    int getType() {
        return mType;
    }

    protected URLConnection getConnection() {
        return mUrlConnection;
    }

    /**
     * `connected` is set only after the type's work finishes. A failure therefore leaves it false,
     * and a later call tries again, except that a stored race exception is rethrown at once.
     */
    @Override
    public void connect() throws IOException {
        if (!connected) {
            if (mConnectException != null) {
                throw mConnectException;
            }

            // The start record is built on the accelerator's task executor, so mStartTime is read
            // when the task runs, not when it is queued.
            if (mLogStats) {
                mAccelerator.submitTask(new Runnable() {
                    @Override
                    public void run() {
                        AkaUrlStat urlStat = new AkaUrlStat();
                        urlStat.mUrl = (mOriginalUrl != null) ? mOriginalUrl : url;
                        urlStat.mStartTime = mStartTime;
                        AkaUrlStatCollector.getInstance().urlReqStart(mUrlConnection, urlStat);
                    }
                });
            }

            try {
                switch (mType) {
                    case TYPE_CACHED:
                        boolean fileExists = false;
                        try {
                            String localPath = AnaDiskUtils.getInternalStoragePath(mAccelerator.getAppContext()) +
                                    mFeedItem.getVideoFileName();
                            File file = new File(localPath);
                            // A cache hit needs an existing non-empty file and mUseCaches.
                            // Content-Length comes from the item's size when that is positive,
                            // else from the file: item size 0 and a 2048-byte file give "2048".
                            if (file.exists() && file.length() > 0 && mUseCaches) {
                                long fileSize = mFeedItem.getSize() > 0 ?
                                        mFeedItem.getSize() : file.length();
                                mStartTime = AnaUtils.getCurrentUTCTimeInMillis();
                                mConnectTime = mStartTime;
                                fileExists = true;
                                mPathToContent = localPath;
                                // Stored header keys are lowercase; getHeaderField lowercases the
                                // requested name before its lookup.
                                mResponseHeaders = AkaHttpUtils.parseHeadersFromString(
                                        mFeedItem.getRespHeaders());
                                mResponseHeaders.put(CONTENT_LENGTH_HEADER.toLowerCase(),
                                        Long.toString(fileSize));
                                mResponseHeaders.put("Content-Type".toLowerCase(),
                                        mFeedItem.getType());
                                mAccelerator.updateFeedStats(mFeedItem, mStartTime, true);
                            }
                        } catch (Exception e) {
                            // Any exception here, such as bad stored headers, is logged and
                            // handled as a missing file, so the request falls back to the network.
                            Logger.e(LOGGER_TAG,
                                    "AkaURLConnection: File not found: Invalid cache entry");
                        }
                        // The fallback switches to a network type and calls connect() again. That
                        // inner call sets `connected`, so returning here skips the outer
                        // assignment.
                        if (!fileExists) {
                            if (!mIsSecureRequest) {
                                mType = TYPE_HTTP;
                            } else {
                                mType = TYPE_HTTPS;
                            }
                            connect();
                            return;
                        }
                        break;

                    case TYPE_HTTP:
                    case TYPE_HTTPS:
                        sendRequest(false);
                        break;

                    case TYPE_CACHED_EXPIRED:
                        // Without Last-Modified or ETag in the stored headers the copy cannot be
                        // revalidated, and the request is sent to the network as a plain request.
                        boolean containsRevalidationHeaders = false;
                        if (!TextUtils.isEmpty(mFeedItem.getRespHeaders())) {
                            containsRevalidationHeaders = AkaHttpUtils
                                    .containsRevalidationHeaders(mFeedItem.getRespHeaders());
                        }
                        if (!containsRevalidationHeaders) {
                            debugLog(TAG, "cache expired: no revalidation headers");
                            if (!mIsSecureRequest) {
                                mType = TYPE_HTTP;
                            } else {
                                mType = TYPE_HTTPS;
                            }
                            connect();
                            return;
                        } else {
                            Map<String, String> responseHeaders = AkaHttpUtils.
                                    parseHeadersFromString(mFeedItem.getRespHeaders());
                            String lastModified = responseHeaders.get("last-modified");
                            // The stored validators become If-Modified-Since and a quoted
                            // If-None-Match. They stay in mRequestHeaders for the rest of the
                            // connection.
                            if (!TextUtils.isEmpty(lastModified)) {
                                mRequestHeaders.put("If-Modified-Since",
                                        lastModified);
                            }
                            String eTag = responseHeaders.get("etag");
                            if (!TextUtils.isEmpty(eTag)) {
                                mRequestHeaders.put("If-None-Match", AkaHttpUtils
                                        .getQuotedString(eTag));
                            }
                            // Passing true forces a single path with no multipath race and no
                            // QUIC. The status is then read immediately.
                            sendRequest(true);
                            HttpURLConnection urlConnection = (HttpURLConnection) mUrlConnection;
                            // On 304 the fresh response headers are merged into the stored ones.
                            // The type becomes cached, the delegate is dropped, and connect()
                            // recurses so the cached branch opens the file.
                            if (urlConnection.getResponseCode() == 304) {
                                debugLog(TAG, "Content not modified, serve from cache");
                                Map<String, String> headers = AkaHttpUtils
                                        .convertToWebViewHeaders(mUrlConnection.getHeaderFields(), true);
                                AkaHttpUtils.updateResponseHeaders(headers, responseHeaders, mAccelerator.getAppContext(),
                                        mFeedItem);
                                mType = TYPE_CACHED;
                                urlConnection.disconnect();
                                connect();
                                return;
                            } else {
                                // Any other status keeps the delegate that was just opened. The
                                // break falls through to set `connected`, and reads then use the
                                // network response.
                                debugLog(TAG, "Content modified");
                                if (!mIsSecureRequest) {
                                    mType = TYPE_HTTP;
                                } else {
                                    mType = TYPE_HTTPS;
                                }
                                break;
                            }
                        }

                }
                // Reached only through a break. Paths that recurse return earlier because the
                // inner call already set the flag.
                connected = true;
            } catch (IOException ie) {
                // updateException stores the error and queues a zero-byte stats record before the
                // exception is rethrown.
                updateException(ie);
                throw ie;
            } catch (Exception e) {
                // Other exceptions are logged and swallowed. `connected` stays false and
                // mUrlConnection may be null, which the getters turn into -1 or null.
                Logger.e(LOGGER_TAG, "AkaURLConnection: connect() failed with : " + e);
            }
        }
    }

    public void setInstanceFollowRedirects(boolean followRedirects) {
        mSetInstanceFollowRedirects = followRedirects;
    }

    @Override
    public void setUseCaches(boolean useCaches) {
        // Controls both whether the local cached file may be served and the useCaches flag copied
        // to the delegate.
        mUseCaches = useCaches;
    }

    @Override
    public boolean getUseCaches() {
        return mUseCaches;
    }

    /**
     * Builds and starts mUrlConnection. Passing true forces a plain single-path request, used for
     * revalidation and for race fallbacks.
     */
    private void sendRequest(boolean isNonMultiPathRequest) throws IOException {
        mIsMultiPath = false;
        // The connectivity header is added only when the caller did not set it. An empty result
        // from AkaHttpUtils adds nothing.
        if (!mRequestHeaders.containsKey("Akamai-Mobile-Connectivity")) {
            String result = AkaHttpUtils.getAMCHeaderString(mIsCacheFill);
            if (!TextUtils.isEmpty(result)) {
                mRequestHeaders.put("Akamai-Mobile-Connectivity", result);
            }
        }
        if (Logger.getCurrentLogLevel() == Logger.LEVEL.DEBUG) {
            try {
                if (AkaHttpUtils.isJPGRequest(this.getURL().toURI())) {
                    mIsJpgRequest = true;
                    mRequestHeaders.put("Pragma",
                            "Pragma: akamai-x-flush-log, akamai-x-cache-on, akamai-x-get-cache-key," +
                                    "akamai-x-check-cacheable, akamai-x-serial-no, akamai-x-get-extracted-values," +
                                    "akamai-x-get-true-cache-key, akamai-x-get-request-id, akamai-" +
                                    " x-cache-remote-on, x-akamai-logging-mode: verbose");
                }
            } catch (Exception ignored) {
            }
        }

        // A body is captured only when the caller buffered one through getOutputStream before
        // connecting.
        mPostData = mOutputStream == null ? null : mOutputStream.getPostData();

        boolean isUrlPost = mRequestMethod.equals("POST") && (mPostData != null);
        boolean isGetMethod = mRequestMethod.equals("GET");
        // Only GET, or POST with a body, may use QUIC.
        boolean experimentEligible = isGetMethod || isUrlPost;
        boolean isCustomSSL = (mHostnameVerifier != null) || (mSSLSocketFactory != null);
        // All conditions must hold for a race. A request to a host whose race is still running
        // takes the single path.
        final boolean isMpBeingExplored = sIsDNSLibraryPresent
                && !isCustomSSL
                && !isNonMultiPathRequest
                && !mIsCacheFill
                && isGetMethod
                && mAccelerator.getSecurePreferenceBoolean("use_multipath", false)
                && mAccelerator.getMultiPathHandler().match(mUrl_toString)
                && !mAccelerator.getMultiPathHandler().isRaceInProgress(url.getHost());
        Logger.dd(LOGGER_TAG, "Request headers for Url: " + mUrl_toString +
                mRequestHeaders.entrySet().toString());
        // The remembered winner for this host is used by both the single path and the multipath
        // branch.
        AkaMultiPathHandler.WinnerIP winnerIP = mAccelerator.getMultiPathHandler()
                .getWinningIp(url.getHost());
        String winnerIp = "";
        if (winnerIP != null) {
            winnerIp = winnerIP.ip;
            mWinningIpType = winnerIP.ipType;
        }
        if (!isMpBeingExplored) {
            try {
                // QUIC is requested only without custom TLS, cache fill or forced single path, for
                // eligible methods, and when the use_quic preference is on. createUrlConnection
                // clears it again if no Cronet engine exists.
                mIsQUIC = !isCustomSSL && !mIsCacheFill && !isNonMultiPathRequest && experimentEligible
                        && !mIsCacheFill && mAccelerator.getSecurePreferenceBoolean("use_quic", false);
                mSinglePathUsingMPWinner = !TextUtils.isEmpty(winnerIp);
                debugLog(TAG, "Single path using previous multipath winner: " +
                        mSinglePathUsingMPWinner);
                // Order matters. setPostData opens the delegate's output stream, which starts the
                // exchange, so the method, headers and cookies must already be set. mStartTime is
                // stamped after the body is written.
                createUrlConnection(winnerIp);
                setDelegateRequestMethod();
                setDelegateRequestHeaders();
                AkaHttpUtils.addCookies(mUrlConnection, getURL(), mIsQUIC);
                setPostData();
                mStartTime = AnaUtils.getCurrentUTCTimeInMillis();
            } catch (IOException e) {
                // A failure while dialing a remembered winner removes that winner for the host and
                // calls sendRequest again. A failure with no winner propagates.
                if (!TextUtils.isEmpty(winnerIp)) {
                    mAccelerator.getMultiPathHandler().removeWinningIp(url.getHost());
                    sendRequest(isNonMultiPathRequest);
                } else {
                    throw e;
                }
            }
        } else {
            // Multipath branch: reusing a remembered winner skips the race entirely and is logged
            // as method 2.
            mIsMultiPath = true;
            debugLog(TAG, "MultiPath: true");
            if (!TextUtils.isEmpty(winnerIp)) {
                debugLog(TAG, "Multipath using previous winner", winnerIp, "for request", mUrl_toString);
                try {
                    createUrlConnection(winnerIp);
                    setDelegateRequestMethod();
                    setDelegateRequestHeaders();
                    AkaHttpUtils.addCookies(mUrlConnection, getURL(), false);
                    setPostData();
                    mStartTime = AnaUtils.getCurrentUTCTimeInMillis();
                    mMultiPathMethod = 2;
                    return;
                } catch (IOException e1) {
                    mAccelerator.getMultiPathHandler().removeWinningIp(url.getHost());
                }
            }
            // The DNS server comes from shared preferences with a built-in default. An empty value
            // cancels the race in favour of a forced single path.
            String dnsServer = mAccelerator.getSharedPreferences().getString("dns",
                    "208.67.222.222");
            if (TextUtils.isEmpty(dnsServer)) {
                sendRequest(true);
                return;
            }
            // The host is marked as racing before the two tasks start. They differ by a type
            // number (1 and 2) and a DNS server string, which is empty for the first.
            mIPTested = new HashSet<>(4);
            mMultiPathMethod = mAccelerator.getMultiPathHandler().selectMethod();
            mStartTime = AnaUtils.getCurrentUTCTimeInMillis();
            mAccelerator.getMultiPathHandler().markRaceInProgress(url.getHost());
            sThreadPool.submit(new MultiPathRequest(this, 1, "", 1));
            sThreadPool.submit(new MultiPathRequest(this, 2, dnsServer, 2));
            // Blocks until onConnect signals a winner or a second failure. The loop guards against
            // spurious wake-ups, and an interrupt does not end the wait.
            synchronized (this) {
                while (!mIsWinnerSelected) {
                    try {
                        this.wait();
                    } catch (InterruptedException ignored) {
                    }
                }
            }
            // The race flag is cleared for the host before the result is used, so later requests
            // may race again.
            mAccelerator.getMultiPathHandler().clearRaceInProgress(url.getHost());
            mUrlConnection = mMainRequest.getConnection();
            // Both racers failed. If the type-2 racer was aborted, sendRequest retries on a forced
            // single path; otherwise the first stored exception is thrown.
            if (mErrorCount == 2) {
                if (mWasSecondaryAbortedByGhost) {
                    mWasSecondaryAbortedByGhost = false;
                    sendRequest(true);
                    return;
                }
                if (mConnectException != null) {
                    throw mConnectException;
                }
            }
        }
    }

    /**
     * Called by each racing MultiPathRequest when it connects or fails. Under the lock, the first
     * successful caller becomes the winner, clears any stored exception and wakes the thread
     * waiting in sendRequest.
     */
    void onConnect(MultiPathRequest currentRequest) {
        if (!currentRequest.isError()) {
            synchronized (this) {
                if (!mIsWinnerSelected) {
                    mIsWinnerSelected = true;
                    currentRequest.setWinner(true);
                    mConnectException = null;
                    mMainRequest = currentRequest;
                    updateConnectTime();
                    this.notifyAll();
                }
            }
            // The winner's end server IP and request type are remembered per host for later
            // requests.
            if (currentRequest.isWinner()) {
                mAccelerator.getMultiPathHandler().addWinner(url.getHost(),
                        currentRequest.getEndServerIp(), currentRequest.getRequestType());
            } else {
                // A losing request under method 1 downloads its body when the content length is
                // within the configured limit; otherwise its input is closed. Either way its stats
                // are logged and it is disconnected.
                int maxContentLen = mAccelerator.getSharedPreferences().getInt(
                        "maxContentLen", AkaConstants.SETTINGS_MULTIPATH_DEFAULT_MAX_CONTENT_LEN);
                if (mMultiPathMethod == 1
                        && currentRequest.getContentLength() <= maxContentLen) {
                    currentRequest.executeDownload(maxContentLen);
                } else {
                    currentRequest.closeInputStream();
                }
                logStats(currentRequest, AnaUtils.getCurrentUTCTimeInMillis());
                currentRequest.disconnect();
            }
        } else {
            // Failure branch. The flag for an aborted type-2 racer is set before the lock, so
            // sendRequest sees it once woken.
            boolean isOkToLog = false;
            long currentTime = AnaUtils.getCurrentUTCTimeInMillis();
            if (currentRequest.getRequestType() == 2
                    && currentRequest.isAbortedByGhost()) {
                mWasSecondaryAbortedByGhost = true;
            }
            synchronized (this) {
                // The first failure's exception is kept only if no winner exists yet. A failure
                // after a winner only raises the count.
                mErrorCount++;
                if (mConnectException == null) {
                    if (currentRequest.getException() != null && !mIsWinnerSelected) {
                        mConnectException = currentRequest.getException();
                    }
                }
                // Two failures end the wait. The second failed request becomes mMainRequest so
                // sendRequest can take its connection.
                if (mErrorCount == 2) {
                    isOkToLog = true;
                    if (mWasSecondaryAbortedByGhost) {
                        isOkToLog = false;
                    }
                    mIsWinnerSelected = true;
                    mMainRequest = currentRequest;
                    this.notifyAll();
                }
            }
            // A failed racer is logged and disconnected here, except for the second failure when
            // no abort occurred. That request's connection becomes the main one and is logged
            // later through onReadComplete.
            if (!isOkToLog) {
                logStats(currentRequest, currentTime);
                currentRequest.disconnect();
            }
        }
    }

    /**
     * Request values are captured on the calling thread before the task is queued. The failure
     * time is passed both as end time and as connect time.
     */
    private void logStats(MultiPathRequest currentRequest, final long currentTime) {
        final int bytesRead = currentRequest.getBytesRead();
        final URLConnection connection = currentRequest.getConnection();
        final MultiPathRequest request = currentRequest;
        final long ttfb = currentRequest.getTTFB();
        mAccelerator.submitTask(new Runnable() {
            @Override
            public void run() {
                logStats(bytesRead, ttfb, currentTime, connection, request, currentTime);
            }
        });
    }

    private void createUrlConnection(String winningIp) throws IOException {
        // A winning IP is used in one of two ways. Over HTTP the host in the URL is swapped for
        // the IP, with IPv6 addresses in brackets, and the real name goes in a Host header. Over
        // HTTPS the URL keeps the host name and, without a proxy, a custom socket factory dials
        // the IP; a proxy's tunnel is kept.
        if (!winningIp.equals("")) {
            String str = mUrl_toString;
            String host = url.getHost();
            if (!mIsSecureRequest) {
                if (winningIp.contains(":")) {
                    winningIp = "[" + winningIp + "]";
                }
                str = mUrl_toString.replaceFirst(host, winningIp);
            }
            mUrlConnection = (mProxy == null) ? AkaHttpUtils.getURLWithDefaultHandlers(str, mIsSecureRequest).openConnection() :
                    AkaHttpUtils.getURLWithDefaultHandlers(str, mIsSecureRequest).openConnection(mProxy);

            if (!mIsSecureRequest) {
                mUrlConnection.setRequestProperty("Host", host);
            } else if (mProxy == null) {
                MultiPathRequest.CustomSSLSocketFactory customSSLSocketFactory =
                        new MultiPathRequest.CustomSSLSocketFactory(winningIp, host);
                ((HttpsURLConnection) mUrlConnection).setSSLSocketFactory(customSSLSocketFactory);
            }
            ((HttpURLConnection) mUrlConnection).setInstanceFollowRedirects(false);
        } else {
            // Without a winning IP, a configured URL from getAkaUrl replaces mUrl_toString when it
            // is non-empty, so later stats and the redirect check use that URL.
            String configUrl = AkaHttpUtils.getAkaUrl(url, mRequestMethod);
            if (!TextUtils.isEmpty(configUrl)) {
                mUrl_toString = configUrl;
            }
            IAkaCronetEngine cronetEngine = mAccelerator.getCronetEngine();
            // Cronet serves the request only when QUIC was chosen and an engine exists. Otherwise
            // mIsQUIC is cleared, so cookies and QUIC stats treat the request as a plain one.
            if (mIsQUIC && cronetEngine != null) {
                mUrlConnection = cronetEngine.getUrlConnection(mAccelerator.getAppContext(),
                        new URL(mUrl_toString));
                debugLog(TAG, "Request served using Cronet library", mUrl_toString);
            } else {
                mIsQUIC = false;
                mUrlConnection = (mProxy == null) ? AkaHttpUtils.getURLWithDefaultHandlers(mUrl_toString, mIsSecureRequest).openConnection() :
                        AkaHttpUtils.getURLWithDefaultHandlers(mUrl_toString, mIsSecureRequest).openConnection(mProxy);
                if (mUrlConnection instanceof HttpsURLConnection) {
                    // The caller's verifier and socket factory are applied only on this path, for
                    // a delegate opened without a winning IP.
                    if (mHostnameVerifier != null) {
                        ((HttpsURLConnection) mUrlConnection).setHostnameVerifier(mHostnameVerifier);
                    }
                    if (mSSLSocketFactory != null) {
                        ((HttpsURLConnection) mUrlConnection).setSSLSocketFactory(mSSLSocketFactory);
                    }
                }
            }
        }

        // Timeouts, the input and output flags and the streaming mode are copied onto whichever
        // delegate was built above.
        if (mConnectTimeout != -1) {
            mUrlConnection.setConnectTimeout(mConnectTimeout);
        }

        if (mReadTimeout != -1) {
            mUrlConnection.setReadTimeout(mReadTimeout);
        }

        mUrlConnection.setDoInput(doInput);
        mUrlConnection.setDoOutput(doOutput);

        // Fixed-length mode takes precedence. Chunked mode is applied only when a positive chunk
        // size was set.
        if (mFixedContentLength >= 0) {
            ((HttpURLConnection) mUrlConnection).setFixedLengthStreamingMode(mFixedContentLength);
        } else if (mChunkLength > 0) {
            ((HttpURLConnection) mUrlConnection).setChunkedStreamingMode(mChunkLength);
        }

        ((HttpURLConnection) mUrlConnection).setInstanceFollowRedirects(mSetInstanceFollowRedirects);
        // Copies the caller's useCaches choice to the delegate.
        mUrlConnection.setUseCaches(mUseCaches);
    }

    /**
     * An empty method leaves the delegate on its default.
     */
    private void setDelegateRequestMethod() throws ProtocolException {
        if (!TextUtils.isEmpty(mRequestMethod))
            ((HttpURLConnection) mUrlConnection).setRequestMethod(mRequestMethod);
    }

    private void setDelegateRequestHeaders() {
        // Brotli is offered only when a decoder exists, the type is not cached, and the use_brotli
        // preference is on. A caller header named Accept-Encoding, in any case, turns it off
        // again.
        mIsBrotliEnabled = mAccelerator.getBrotliDecoder() != null
                && mType != TYPE_CACHED
                && mAccelerator.getSecurePreferenceBoolean("use_brotli", false);
        if (mRequestHeaders != null && mRequestHeaders.size() > 0) {
            for (Map.Entry<String, String> entry : mRequestHeaders.entrySet()) {
                mUrlConnection.setRequestProperty(entry.getKey(), entry.getValue());
                if (mIsBrotliEnabled && entry.getKey().equalsIgnoreCase(ACCEPT_ENCODING_HEADER)) {
                    mIsBrotliEnabled = false;
                }
            }
        }
        if (mIsBrotliEnabled) {
            mUrlConnection.setRequestProperty(
                    ACCEPT_ENCODING_HEADER,
                    ACCEPT_ENCODING_HEADER_VALUE
            );
            debugLog(TAG, "Enabling brotli");
        }

    }

    private void setPostData() throws IOException {
        // Only POST with a captured body writes one. Getting the delegate's output stream sends
        // the request headers, and the stream is closed after the write.
        if (mRequestMethod.equals("POST") && mPostData != null) {
            OutputStream out = mUrlConnection.getOutputStream();
            out.write(mPostData);
            out.flush();
            out.close();
        }
    }

    @Override
    public int getResponseCode() throws IOException {
        try {
            connect();
            // Cached responses report 200 without touching the network.
            if (mType == TYPE_CACHED) {
                return 200;
            }
            // No delegate exists, for example after connect() swallowed a non-IO exception, so -1
            // is returned.
            if (mUrlConnection == null) {
                return -1;
            }

            int responseCode = ((HttpURLConnection) mUrlConnection).getResponseCode();
            updateConnectTime();

            // Response cookies are stored once per connection. The flag is shared with
            // getInputStream so whichever call comes first stores them.
            if (!mIsCookieUpdated) {
                AkaHttpUtils.setCookies(mUrlConnection, getURL(), mIsQUIC);
                mIsCookieUpdated = true;
            }

            return responseCode;
        } catch (IOException ie) {
            updateException(ie);
            throw ie;
        } catch (Exception e) {
            Logger.e(LOGGER_TAG, TAG, e);
        }
        return -1;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // The stream is built on the first call and returned again afterwards.
        connect();
        try {
            if (mInputStream == null) {
                InputStream iStream;
                if (mType == TYPE_CACHED) {
                    iStream = new FileInputStream(mPathToContent);

                    boolean isWebContent = mFeedItem.getScope() == MapScope.WEBCONTENT;

                    SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(
                            mAccelerator.getAppContext());
                    // Cached HTTPS web content is decrypted when the encryption_enabled preference
                    // is on (default true); handleBadPaddingException can turn that preference
                    // off.
                    Boolean enableEncryption = prefs.getBoolean("encryption_enabled", true);
                    if (mIsSecureRequest  && isWebContent && enableEncryption) {
                        AkaCryptoHandler cryptoHandler =
                                new AkaCryptoHandler(mAccelerator.getAppContext());
                        Cipher c = cryptoHandler.getCipher(Cipher.DECRYPT_MODE);
                        // Without a cipher the cached copy cannot be read. The connection resets
                        // to a network HTTPS request and recurses, which connects again and reads
                        // from the network.
                        if(c == null) {
                            Logger.d(LOGGER_TAG, "AkaURLConnection: Can't decrypt, switch");
                            connected = false;
                            mType = TYPE_HTTPS;
                            return getInputStream();
                        }
                        iStream = new CipherInputStream(iStream, c);
                    }

                } else {
                    iStream = mUrlConnection.getInputStream();
                    updateConnectTime();
                }
                // With brotli enabled, the body is decoded here according to the delegate's
                // Content-Encoding. AkaInputStream receives this connection either way.
                if (mIsBrotliEnabled) {
                    mInputStream = new AkaInputStream(new BufferedInputStream(getBrotliEnabledStream(iStream)), this);
                } else {
                    mInputStream = new AkaInputStream(new BufferedInputStream(iStream), this);
                }
            }

            // For cached responses this call receives the delegate, which may be null.
            if (!mIsCookieUpdated) {
                AkaHttpUtils.setCookies(mUrlConnection, getURL(), mIsQUIC);
                mIsCookieUpdated = true;
            }
            return mInputStream;
        } catch (IOException ie) {
            updateException(ie);
            throw ie;
        } catch (IllegalArgumentException le) {
            // IllegalArgumentException is recorded and rethrown like an IOException. Other
            // exceptions are logged and yield null.
            updateException(le);
            throw le;
        } catch (Exception e) {
            Logger.e(LOGGER_TAG, TAG, e);
        }
        return null;
    }

    /**
     * Stores an absolute timestamp; logStats subtracts mStartTime to get the time to first byte.
     */
    protected void onUserReadStart(long time) {
        mTTFB = time;
    }

    /**
     * The end time is taken now, before queuing. updateException and closeStreams call this with
     * zero bytes, so a failed or unread request still produces a stats record.
     */
    protected void onReadComplete(final long bytesRead) {
        final long endTime = AnaUtils.getCurrentUTCTimeInMillis();
        mAccelerator.submitTask(new Runnable() {
            @Override
            public void run() {
                logStats(bytesRead, mTTFB, endTime, mUrlConnection, mMainRequest, mConnectTime);
            }
        });
    }

    /**
     * Returns an empty map for a null connection or when header conversion throws.
     */
    private Map<String, String> getResponseHeadersForLogging(URLConnection urlConnection) {
        Map<String, String> returnHeaders = new HashMap<>();
        if (urlConnection == null) {
            return returnHeaders;
        }
        try {
            returnHeaders = AkaHttpUtils.convertToWebViewHeaders(urlConnection.getHeaderFields(),
                    false);
        } catch (Exception e) {
            Logger.e(LOGGER_TAG, TAG, e);
        }
        return returnHeaders;
    }

    private String getContentTypeForLogging(URLConnection urlConnection) {
        String contentType = "";
        try {
            // For cached responses the content type comes from this connection's own headers,
            // which are built from the stored headers.
            if (mType == TYPE_CACHED) {
                contentType = getContentType();
            } else {
                if (urlConnection != null) {
                    contentType = urlConnection.getContentType();
                }
            }
        } catch (Exception e) {
            Logger.e(LOGGER_TAG, TAG, e);
        }
        return contentType;
    }

    /**
     * Synchronized so that stats tasks queued from several threads do not interleave.
     */
    private synchronized void logStats(long bytesRead, long ttfb, long requestEndTime,
                                       URLConnection urlConnection,
                                       MultiPathRequest mpReq, long connectTime) {
        // Returns early only when stats logging is off and no racing request is involved.
        if (!mLogStats && mpReq == null) {
            return;
        }

        long duration = 0;
        long actualStartTime = mStartTime;
        long ttfbTime = 0;

        // Times count only when the start is positive and the later stamp follows it. Example:
        // start 10,000, end 10,450, first read 10,120 give a duration of 450 and a ttfb of 120.
        if (requestEndTime > actualStartTime && actualStartTime > 0)
            duration = requestEndTime - actualStartTime;

        if (ttfb > actualStartTime && actualStartTime > 0)
            ttfbTime = ttfb - actualStartTime;

        try {
            // Server time comes from the platform's sent and received headers. Example: 5,000
            // bytes give 40,000 bits, which are added with a 450 ms duration and 100 ms server
            // time. Missing headers or a null connection throw, and no sample is added.
            String sendMillis = urlConnection.getHeaderField("X-Android-Sent-Millis");
            String rcvMillis = urlConnection.getHeaderField("X-Android-Received-Millis");
            long serverTime = Long.parseLong(rcvMillis) - Long.parseLong(sendMillis);
            long bitsRead = bytesRead * 8;
            if (bitsRead > 0 && duration > 0 && serverTime > 0) {
                AnaBitRateCalculator.getInstance(mAccelerator.getAppContext()).addBitRate(bitsRead, duration, serverTime);
            }
        } catch (Exception ignored) {
        }

        boolean isQuicServerAvailable = false;
        // QUIC availability is checked only for requests that used QUIC. The same check may record
        // a max age for the host.
        if (mIsQUIC) {
            isQuicServerAvailable = updateQuicMaxAgeifEnabled(urlConnection);
        }

        Context context = mAccelerator.getAppContext();
        boolean logAnalytics = mAccelerator.getSecurePreferenceBoolean(
                "log_analytics", false);
        String url = AkaHttpUtils.getUrl(mUrl_toString);

        AkaHttpStatsCollector logObject = new AkaHttpStatsCollector(url);

        // The base class's stats run for every call that passes the early return.
        super.logStats(requestEndTime, bytesRead);

        // The detailed record is built only when the log_analytics preference is on or sessions
        // are disabled.
        if (logAnalytics || !AkaSessionHandler.isEnabled()) {
            String mRequestType;
            int responseCode = 0;

            // Cached hits log CACHE_FETCH, or CACHE_FETCH_ADHOC while the item's sync is pending,
            // with code 200. Network responses log CACHE_FETCH_OS or CACHE_MISS. Cache fill
            // overrides both.
            if (mType == TYPE_CACHED) {
                if (mFeedItem.isSyncPending()) {
                    mRequestType = "CACHE_FETCH_ADHOC";
                } else {
                    mRequestType = "CACHE_FETCH";
                }
                responseCode = 200;
            } else {
                if (isOSCached(urlConnection)) {
                    mRequestType = "CACHE_FETCH_OS";
                } else {
                    mRequestType = "CACHE_MISS";
                }
                try {
                    responseCode = ((HttpURLConnection) urlConnection).getResponseCode();
                } catch (Exception e) {
                }
            }
            if (mIsCacheFill) {
                mRequestType = "CACHE_FILL";
            }

            logObject.insert("s_quic_enabled", isQuicServerAvailable ? 1 : 0);
            // The item id is logged only for a feed item with no pending sync.
            logObject.insert("s_uniqueId", (mFeedItem == null || mFeedItem.isSyncPending())
                    ? "" : mFeedItem.getId());
            // A negative response code is logged as 0.
            logObject.insert("i_responseCode", responseCode < 0 ? 0 : responseCode);
            logObject.insert("l_requestHeaderSize", getRequestSize());
            Map<String, String> responseHeaders = mType == TYPE_CACHED ? getResponseHeaders(false) :
                    getResponseHeadersForLogging(urlConnection);
            logObject.insert("l_responseHeaderSize",
                    AkaHttpUtils.getHeaderSize(responseHeaders));
            logObject.insert("l_contentLength", bytesRead);
            logObject.insert("l_timeStamp", mStartTime);
            logObject.insert("l_duration", duration);
            logObject.insert("l_ttfb", ttfbTime);
            logObject.insert("s_type", mRequestType);
            logObject.insert("i_batteryLevel", AkaHttpUtils.getBatteryLevel(context));
            logObject.insert("b_isCharging", AkaHttpUtils.isCharging(context));
            logObject.insert("s_connectionType", AkaHttpUtils.getConnectionType());
            logObject.insert("s_location", AkaHttpUtils.getLocation());
            logObject.insert("i_signalStrength", AkaHttpUtils.getSignalStrength());
            String mimeType = getContentTypeForLogging(urlConnection);
            if (TextUtils.isEmpty(mimeType)) {
                mimeType = "";
            }
            logObject.insert("s_mimeType", mimeType);
            String serverProfile = "";
            String amcID = "";
            String contentLengthString = "";
            // Server profile, its id header and Content-Length come only from network responses;
            // cached hits log empty strings.
            if (mType != TYPE_CACHED) {
                serverProfile = getHeaderField(urlConnection, "Akamai-Mobile-Connectivity");
                amcID = getHeaderField(urlConnection, "AMC-ID");
                contentLengthString = getHeaderField(urlConnection, CONTENT_LENGTH_HEADER);
            }
            logObject.insert("s_serverProfile", serverProfile);
            logObject.insert("s_amcId", amcID);
            logObject.insert("s_contentLengthHeader", contentLengthString);
            logObject.insert("l_maxRwnd", AkaHttpUtils.getRmemMax());
            // The last profile, id and URL are saved to SDK preferences on every detailed record.
            // apply() writes them asynchronously.
            SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(mAccelerator.getAppContext());
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putString("last_server_profile", serverProfile);
            prefsEditor.putString("last_amc_id", amcID);
            prefsEditor.putString("last_url_connected", url);
            prefsEditor.apply();
            // Multipath fields default to -1, and the tries counters default to 0.
            int requestType = -1;
            int requestWinner = -1;
            int multipathMethod = -1;
            int ATries = 0;
            int AAAATries = 0;
            // Method 2 reports the remembered winner's IP type as the winner. For a raced request,
            // an abort changes the method to 3 and a missing end server IP changes it to 4. A
            // single path using a winner reports type 3, and any other single path reports 0.
            if (mIsMultiPath) {
                multipathMethod = mMultiPathMethod;
                if (multipathMethod == 2) {
                    requestType = mWinningIpType;
                    requestWinner = 1;
                } else if (mpReq != null) {
                    requestType = mpReq.getRequestType();
                    requestWinner = mpReq.isWinner() ? 1 : 0;
                    if (mpReq.isAbortedByGhost()) {
                        multipathMethod = 3;
                    } else if (TextUtils.isEmpty(mpReq.getEndServerIp())) {
                        multipathMethod = 4;
                    }
                    AAAATries = mpReq.getAAAATries();
                    ATries = mpReq.getATries();
                }
            } else if (mSinglePathUsingMPWinner) {
                requestType = 3;
            } else {
                requestType = 0;
            }
            // Only network responses are rated. A response is cacheable when the header parser
            // allows a download and the body is below the foreground cache buffer limit; cached
            // hits log -1.
            int cacheable = -1;
            if (mType == TYPE_HTTP || mType == TYPE_HTTPS) {
                AkaResponseHeaderParser parser = new
                        AkaResponseHeaderParser(getResponseHeadersForLogging(urlConnection));
                cacheable = parser.canDownload() &&
                        bytesRead < AkaInputStream.FOREGROUND_CACHE_BUFFER_LIMIT ? 1 : 0;
            }


            logObject.insert("s_cacheable", cacheable);
            logObject.insert("i_mpType", requestType);
            logObject.insert("i_mpWinner", requestWinner);
            logObject.insert("i_mpMethod", multipathMethod);
            logObject.insert("s_ATries", ATries);
            logObject.insert("s_AAAATries", AAAATries);
            logObject.insert("s_brotliEnabled", mIsBrotliEnabled ? 1 : 0);
            logObject.insert("s_brotliUsed", mIsBrotliUsed ? 1 : 0);
            logObject.insert("s_requestType", mRequestMethod);
            // Uses the exception stored by updateException for this connection.
            logObject.insert("s_exception_message", mException == null ? "" : ErrorUtils.getError(mException));
            logObject.insert("s_pre_cached", (mFeedItem != null) && (AkaSessionHandler.isFgSegment(mFeedItem.getSegment())) ? "true" : "false");
            // Any failure while reading the delegate's URL, for example a null delegate, leaves
            // the value "false".
            String redirected = "false";
            try {
                redirected = urlConnection.getURL().toString().equals(mUrl_toString) ? "false" : "true";
            } catch (Exception ignored) {
            }
            logObject.insert("s_redirected", redirected);
            AkaHttpUtils.insertHttpStats(logObject);

            // A first byte later than 60 s writes a debug record. The passed flag is true below
            // 300000 ms, that is 5 minutes.
            if (ttfbTime > 60 * 1000) {
                AnaWebDebugRecord.setHighTtfbRecord(mUrl_toString, mStartTime, connectTime, ttfb,
                        ttfbTime < 300000L, mAccelerator.getAppContext());
            }
            // Aggregate debug counters count a request only when it is not a race loser.
            if (mpReq == null || mpReq.isWinner()) {
                debugLog(bytesRead, requestEndTime);
            }
        }
        if (!mIsCacheFill) {
            if (mIsJpgRequest && urlConnection != null) {
                String product = getHeaderField(urlConnection, "X-Image-Server-Product");
                Logger.dd(LOGGER_TAG, TAG, "AIC", !TextUtils.isEmpty(product) && product.equalsIgnoreCase("aic"));
            }
            if (mpReq != null) {
                Logger.dd(LOGGER_TAG, TAG, "Stats", logObject, "MultiPath related info", mpReq);
            } else {
                Logger.dd(LOGGER_TAG, TAG, "Stats", logObject);
            }
        }
        // Runs after every stats pass, including passes that returned no detailed record.
        handleBadPaddingException(context);
    }

    private void handleBadPaddingException(Context context) {
        SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(context);
        prefs.getString("media_path", "");

        // A stored IOException whose message names a cipher finalization error or a padding
        // failure means the cached files cannot be decrypted. The whole cache is then cleared.
        if (mException != null && mException instanceof IOException
                && mException.getMessage() != null
                && (mException.getMessage().equals("Error while finalizing cipher")
                || mException.getMessage().contains("javax.crypto.BadPaddingException"))) {
            AkaCacheHandler.clearCache(mAccelerator.getAppContext(), true);

            SharedPreferences.Editor editor = prefs.edit();
            Logger.d(LOGGER_TAG, "AkaURLConnectionHandling BadPaddingException."
                    + " Clearing cache and turn off encryption flag");
            // commit() writes synchronously, so a later getInputStream reads cached HTTPS content
            // without decryption.
            editor.putBoolean("encryption_enabled", false);
            editor.commit();
        }
    }

    /**
     * Returns an empty string for a missing header or any exception, so log fields are never null.
     */
    private String getHeaderField(URLConnection urlConnection, String field) {
        String headerField = "";
        try {
            headerField = urlConnection.getHeaderField(field);
            if (headerField == null) {
                headerField = "";
            }
        } catch (Exception e) {
            AkaLogger.in(LOGGER_TAG, new Object[]{TAG, e});
        }
        return headerField;
    }

    /**
     * Counts header key and value bytes in the platform default charset, plus bytes written to the
     * output stream. Example: Accept with value a adds 7. Headers added by the delegate are not
     * counted.
     */
    private long getRequestSize() {
        long size = 0;
        for (Map.Entry<String, String> e : mRequestHeaders.entrySet()) {
            size += (e.getKey().getBytes().length + e.getValue().getBytes().length);
        }
        size += (mOutputStream == null ? 0 : mOutputStream.getBytesWritten());
        return size;
    }

    /**
     * Streams are closed before the delegate is disconnected.
     */
    public void disconnect() {
        closeStreams();
        releaseConnection();
    }

    private void closeStreams() {
        // With no input stream ever opened, a zero-byte completion is logged directly so the
        // request still gets a stats record.
        if (mInputStream != null) {
            try {
                mInputStream.close();
            } catch (Exception e) {
            }
        } else {
            onReadComplete(0);
        }
    }

    private void releaseConnection() {
        if (mUrlConnection != null) {
            try {
                ((HttpURLConnection) mUrlConnection).disconnect();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public String getContentEncoding() {
        // Goes through getHeaderField, so it returns null while brotli is enabled.
        return getHeaderField(CONTENT_ENCODING_HEADER);
    }

    @Override
    public String getHeaderField(String field) {
        try {
            connect();
            String headerValue = null;

            if (mType == TYPE_CACHED) {
                // Cached header keys are stored lowercase, so the requested name is lowercased
                // before the lookup.
                field = field.toLowerCase();
                headerValue = mResponseHeaders.get(field);
                // Cached cookie headers hold a JSON array as text, and only its first element is
                // returned. If parsing fails, the raw text is returned.
                if (field.equals("set-cookie") || field.equals("set-cookie2")) {
                    try {
                        headerValue = new JSONArray(headerValue).getString(0);
                    } catch (Exception e) {
                    }
                }
            } else {
                headerValue = mUrlConnection.getHeaderField(field);
                updateConnectTime();
            }

            // While brotli is enabled the body handed to callers is already decoded, so
            // Content-Encoding is reported as absent.
            if (field != null && field.equalsIgnoreCase(CONTENT_ENCODING_HEADER)
                    && mIsBrotliEnabled) {
                headerValue = null;
            }

            return headerValue;
        } catch (Exception e) {
            Logger.e(LOGGER_TAG, TAG, e);
        }
        return null;
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        try {
            connect();
            Map<String, List<String>> returnMap = null;
            // Cached headers are expanded into lists, with cookie arrays split into one entry per
            // cookie.
            if (mType == TYPE_CACHED) {
                returnMap = convertToUrlConnectionHeaders(mResponseHeaders, false);
            } else {
                returnMap = mUrlConnection.getHeaderFields();
            }

            // With brotli enabled the map is copied without Content-Encoding and made
            // unmodifiable. Any exception yields an empty map.
            if (returnMap != null && !returnMap.isEmpty() && mIsBrotliEnabled) {
                Map<String, List<String>> returnMap1 = new HashMap<>();
                for (String key : returnMap.keySet()) {
                    if (key != null && key.equalsIgnoreCase(CONTENT_ENCODING_HEADER)) {
                        continue;
                    }
                    returnMap1.put(key, returnMap.get(key));
                }
                returnMap = Collections.unmodifiableMap(returnMap1);
            }
            return returnMap;
        } catch (Exception e) {
            Logger.e(LOGGER_TAG, TAG, e);
        }
        return Collections.emptyMap();
    }

    public Map<String, String> getResponseHeaders(boolean convertOnlyOnce) {
        // For a connected cached response with convertOnlyOnce true, the internal map itself is
        // returned, not a copy.
        if (connected && mType == TYPE_CACHED && convertOnlyOnce) {
            return mResponseHeaders;
        }
        return AkaHttpUtils.convertToWebViewHeaders(getHeaderFields(), convertOnlyOnce);
    }

    private boolean updateQuicMaxAgeifEnabled(URLConnection urlConnection) {
        boolean isQuicAvailable = false;
        try {
            if (urlConnection == null)
                return false;
            // A non-empty quic-version header alone marks QUIC as available. alt-svc only adds a
            // max age for the host.
            String altSvc = urlConnection.getHeaderField("alt-svc");
            String quicVersion = urlConnection.getHeaderField("quic-version");
            if (!TextUtils.isEmpty(quicVersion)) {
                isQuicAvailable = true;
                if (!TextUtils.isEmpty(altSvc)) {
                    Logger.d(LOGGER_TAG, "AkaURLConnection alt-svc received " +
                            altSvc + " quic version " + quicVersion);
                    // Items are split on semicolons. Example: quic=":443"; ma=3600 marks QUIC as
                    // advertised with a max age of 3600 s, and the expiry is stored as now plus
                    // 3,600,000 ms. An item containing quic is never read as a max age.
                    String[] items = altSvc.split(";");
                    boolean isQuicAdveritsed = false;
                    long maxAge = 0;
                    for (String item : items) {
                        if (item.contains("quic")) {
                            isQuicAdveritsed = true;
                        } else if (item.contains("ma")) {
                            String[] maxAgeItems = item.split("=");
                            maxAge = Long.parseLong(maxAgeItems[1]);
                        }
                    }
                    // A parse error in the max age makes the method return false, even when
                    // quic-version was present.
                    if (isQuicAdveritsed && (maxAge > 0)) {
                        mAccelerator.updateQuicMaxAge(url.getHost(),
                                (System.currentTimeMillis() + (maxAge * 1000)));
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(LOGGER_TAG, TAG, e);
            return false;
        }
        return isQuicAvailable;
    }

    @Override
    public void setRequestProperty(String field, String newValue) {
        // Rejects changes after connect and null keys. A null value is silently ignored.
        if (connected) {
            throw new IllegalStateException("Already connected");
        }
        if (field == null) {
            throw new NullPointerException("key is null");
        }
        if (field == null || newValue == null) {
            return;
        }

        // The x-user-type header is not sent. It switches the request to cache-fill mode, which
        // forces the network and suppresses most debug logging.
        if (field.equalsIgnoreCase("x-user-type")) {
            mIsCacheFill = true;
            if (mType == TYPE_CACHED || mType == TYPE_CACHED_EXPIRED) {
                if (!mIsSecureRequest) {
                    mType = TYPE_HTTP;
                } else {
                    mType = TYPE_HTTPS;
                }
            }
            return;
        }

        // This header is not sent either. Its value turns stats logging on or off for this
        // connection.
        if (field.equalsIgnoreCase("x-akamai-log")) {
            try {
                mLogStats = Boolean.parseBoolean(newValue);
            } catch (Exception e) {
                mLogStats = true;
            }
            return;
        }

        // Other headers are stored under the caller's exact key, replacing any earlier value for
        // that key.
        mRequestHeaders.put(field, newValue);
        if (field.equalsIgnoreCase("pragma")) {
            if (newValue.toLowerCase().contains("no-cache")) {
                mNoCache_request = true;
                if (mType == TYPE_CACHED) {
                    debugLog(TAG, "Revalidate cached content");
                    mType = TYPE_CACHED_EXPIRED;
                }
            }
        } else if (field.equalsIgnoreCase("cache-control")) {
            // no-store disables the universal cache and also counts as no-cache. no-cache, or an
            // earlier no-cache request, forces revalidation of a cached copy.
            AkaHttpUtils.CacheControlRequestParser parser = new AkaHttpUtils.CacheControlRequestParser(newValue);
            if (parser.isNoStore()) {
                mUniversalCacheEnabled = false;
                mNoCache_request = true;
            }
            if (parser.isNoCache() || mNoCache_request) {
                mNoCache_request = true;
                if (mType == TYPE_CACHED) {
                    debugLog(TAG, "Revalidate cached content");
                    mType = TYPE_CACHED_EXPIRED;
                }
            } else {
                if (mType == TYPE_CACHED || mType == TYPE_CACHED_EXPIRED) {
                    // must-revalidate forces max-stale to 0. A max-stale of Integer.MIN_VALUE from
                    // the parser becomes 0, and -1 serves the cached copy whatever its age.
                    int requester_max_stale = mFeedItem.mustRevalidate() ? 0 : parser.getMaxStale();
                    if (requester_max_stale == Integer.MIN_VALUE) {
                        requester_max_stale = 0;
                    } else if (requester_max_stale == -1) {
                        if (mType == TYPE_CACHED_EXPIRED) {
                            debugLog(TAG, "Serve stale content");
                        }
                        mType = TYPE_CACHED;
                        return;
                    }
                    int requester_max_age = parser.getMaxAge();
                    int swaConfig = AkaHttpUtils.getMaxAge(mFeedItem, mAccelerator.getSharedPreferences());

                    // The effective max age is the smaller of the request's max-age and the
                    // configured one. A negative request value means that only the configured one
                    // applies.
                    int max_age = requester_max_age < 0 ? swaConfig :
                            Math.min(requester_max_age, swaConfig);

                    // Example: configured 600 s, request max-age 300 s and max-stale 60 s give an
                    // expiry at refresh time plus 360 s. A request made 400 s after refresh is
                    // then cached-expired. A later header can also move an expired type back to
                    // cached.
                    long expiryTimeStamp = mFeedItem.getRefreshTimeStamp() +
                            TimeUnit.SECONDS.toMillis(max_age + requester_max_stale);

                    if (mRequestTime > expiryTimeStamp) {
                        if (mType == TYPE_CACHED) {
                            debugLog(TAG, "Revalidate cached content");
                        }
                        mType = TYPE_CACHED_EXPIRED;
                    } else {
                        if (mType == TYPE_CACHED_EXPIRED) {
                            debugLog(TAG, "Serve stale content");
                        }
                        mType = TYPE_CACHED;
                    }
                }
            }
        }
    }

    @Override
    public void addRequestProperty(String field, String newValue) {
        // Values are joined with a semicolon and passed through setRequestProperty, so that
        // method's special headers and cache rules still apply. The key match is case-sensitive.
        if (field == null) {
            throw new NullPointerException("key is null");
        }
        if (newValue == null) {
            return;
        }
        if (mRequestHeaders.containsKey(field)) {
            setRequestProperty(field, mRequestHeaders.get(field) + ";" + newValue);
        } else {
            setRequestProperty(field, newValue);
        }

    }

    public void setRequestMethod(String value) throws ProtocolException {
        if (connected) {
            throw new ProtocolException("Already connected");
        }

        // Any permitted method other than GET moves a cached or cached-expired request to the
        // network.
        for (String permitted : PERMITTED_USER_METHODS) {
            if (permitted.equals(value)) {
                mRequestMethod = value;
                // non-GET requests can't be served from the cache
                if ((mType == TYPE_CACHED || mType == TYPE_CACHED_EXPIRED) && !value.equals("GET")) {
                    debugLog(TAG, "non-GET request: Serve from network");
                    if (!mIsSecureRequest) {
                        mType = TYPE_HTTP;
                    } else {
                        mType = TYPE_HTTPS;
                    }
                }
                return;
            }
        }

        throw new ProtocolException("Unknown method '" + value
                + "'; must be one of " + Arrays.toString(PERMITTED_USER_METHODS));
    }

    public String getRequestMethod() {
        return mRequestMethod;
    }

    @Override
    public boolean usingProxy() {
        // Throws before connect. Cached hits report false, and so does a missing delegate or any
        // exception.
        if (!connected) {
            throw new IllegalStateException("Not connected");
        }

        if (mType == TYPE_CACHED)
            return false;

        try {
            if (mUrlConnection == null)
                return false;

            return ((HttpURLConnection) mUrlConnection).usingProxy();
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isResponseFromCache() {
        // Valid only after connect(); the type may change during connect through fallback or
        // revalidation.
        if (!connected) {
            throw new IllegalStateException("Not connected");
        }
        return mType == TYPE_CACHED;
    }

    public boolean isUsingMultiPath() {
        if (!connected) {
            throw new IllegalStateException("Not connected");
        }
        return mIsMultiPath;
    }

    @Override
    public void setReadTimeout(int timeoutMillis) {
        // Both timeouts are only stored and copied to the delegate when it is built. A value of 0
        // is passed through, which the platform treats as no timeout.
        if (timeoutMillis < 0) {
            throw new IllegalArgumentException("timeoutMillis < 0");
        }
        if (connected) {
            throw new IllegalStateException("Already connected");
        }
        mReadTimeout = timeoutMillis;
    }

    @Override
    public void setConnectTimeout(int timeoutMillis) {
        if (timeoutMillis < 0) {
            throw new IllegalArgumentException("timeoutMillis < 0");
        }
        if (connected) {
            throw new IllegalStateException("Already connected");
        }
        mConnectTimeout = timeoutMillis;
    }

    public void setFixedLengthStreamingMode(int contentLength) {
        if (connected || mOutputStream != null) {
            throw new IllegalStateException("Already connected");
        }
        // Fixed-length and chunked modes exclude each other, and neither may change once connected
        // or once an output stream exists.
        if (mChunkLength > 0) {
            throw new IllegalStateException("Already in chunked mode");
        }
        if (contentLength < 0) {
            throw new IllegalArgumentException("contentLength < 0");
        }
        mFixedContentLength = contentLength;
    }

    public void setChunkedStreamingMode(int maxChunk) {
        if (connected || mOutputStream != null) {
            throw new IllegalStateException("Already connected");
        }
        if (mFixedContentLength >= 0) {
            throw new IllegalStateException("Already in fixed-length mode");
        }
        // A chunk size of zero or less selects the 1024-byte default.
        if (maxChunk <= 0) {
            mChunkLength = DEFAULT_CHUNK_LENGTH;
        } else {
            mChunkLength = maxChunk;
        }
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        try {
            // A POST without chunked mode made before connect is buffered in memory, and
            // sendRequest later sends it as mPostData. Any other case connects now and streams
            // straight to the delegate.
            boolean isBuffering = mRequestMethod.equals("POST") && mChunkLength == -1 && !connected;
            if (!isBuffering) {
                connect();
            }
            if (mOutputStream == null) {
                // Cached responses have no output stream
                if (mType == TYPE_CACHED)
                    return null;
                OutputStream os;
                // The stream is created once and wrapped in AkaDefOutputStream, which records
                // whether it buffers. Cached hits have no stream and get null.
                if (isBuffering) {
                    os = new ByteArrayOutputStream();
                } else {
                    os = mUrlConnection.getOutputStream();
                }
                mOutputStream = new AkaDefOutputStream(os, isBuffering);
            }
            return mOutputStream;
        } catch (Exception e) {
            if (e instanceof IOException) {
                updateException(e);
                throw (IOException) e;
            }
            Logger.e(LOGGER_TAG, TAG, e);
            return null;
        }
    }

    @Override
    public String getResponseMessage() throws IOException {
        try {
            connect();

            // Cached hits report OK without a network status line.
            if (mType == TYPE_CACHED) {
                return "OK";
            }
            if (mUrlConnection == null) {
                return null;
            }

            return ((HttpURLConnection) mUrlConnection).getResponseMessage();
        } catch (Exception e) {
            if (e instanceof IOException) {
                updateException(e);
                throw (IOException) e;
            }
            Logger.e(LOGGER_TAG, TAG, e);
        }
        return null;
    }

    @Override
    public InputStream getErrorStream() {
        // Cached hits return null without connecting. Otherwise the delegate's error stream is
        // wrapped, or null is returned when there is none.
        if (mType == TYPE_CACHED) {
            return null;
        }
        try {
            connect();

            if (mUrlConnection == null || ((HttpURLConnection) mUrlConnection).getErrorStream() == null) {
                return null;
            } else {
                return new AkaDefErrorStream(((HttpURLConnection) mUrlConnection).getErrorStream(), this);
            }
        } catch (IOException ie) {
            updateException(ie);
        } catch (Exception e) {
            Logger.e(LOGGER_TAG, TAG, e);
        }
        return null;
    }

    @Override
    public String getRequestProperty(String field) {
        // The lookup is exact-case on the stored map, and headers intercepted by
        // setRequestProperty are never present.
        if (field != null && mRequestHeaders != null) {
            if (mRequestHeaders.containsKey(field)) {
                return mRequestHeaders.get(field);
            }
        }
        return null;
    }


    @Override
    public Map<String, List<String>> getRequestProperties() {
        if (connected) {
            throw new IllegalStateException("Already connected");
        }
        // Throws after connect. With convertOnlyOnce true, cookie values stay single entries
        // instead of being parsed as JSON.
        return convertToUrlConnectionHeaders(mRequestHeaders, true);
    }

    @Override
    public URL getURL() {
        // Once a delegate exists this is its URL, which may hold a winning IP or a configured URL;
        // before that, the URL given to the constructor is returned.
        if (mUrlConnection != null) {
            return mUrlConnection.getURL();
        }
        return super.getURL();
    }


    public boolean getInstanceFollowRedirects() {
        return mSetInstanceFollowRedirects;
    }

    @Override
    public String getHeaderFieldKey(int position) {
        try {
            connect();
            // Cached responses have no positional headers here and return null, as the next getter
            // does.
            if (mType == TYPE_CACHED) {
                return null;
            }
            return mUrlConnection.getHeaderFieldKey(position);
        } catch (IOException ie) {
            updateException(ie);
        } catch (Exception e) {
            Logger.e(LOGGER_TAG, "AkaURLConnection: connect() failed with : " + e);
        }
        return null;
    }

    @Override
    public String getHeaderField(int position) {
        try {
            connect();
            if (mType == TYPE_CACHED) {
                return null;
            }
            return mUrlConnection.getHeaderField(position);
        } catch (Exception e) {
            Logger.e(LOGGER_TAG, TAG, e);
        }
        return null;
    }

    boolean shouldAddToUniversalCache() {
        // Only network GET responses qualify, never in cache-fill mode and only while the
        // universal cache is enabled. getResponseCode may connect, and only a 200 counts.
        boolean dontAddtoCache = mIsCacheFill || !mUniversalCacheEnabled
                || mType == TYPE_CACHED || !mRequestMethod.equals("GET");
        if (!dontAddtoCache) {
            int responseCode = 0;
            try {
                responseCode = getResponseCode();
            } catch (Exception ignored) {
            }
            return responseCode == 200;
        } else {
            return false;
        }
    }

    private Map<String, List<String>> convertToUrlConnectionHeaders(Map<String, String> headers, boolean convertOnlyOnce) {
        // Each value becomes a one-item list. Cookie headers, when convertOnlyOnce is false, are
        // parsed as JSON arrays instead. Example: ["a=1","b=2"] becomes two entries.
        Map<String, List<String>> returnValue = new HashMap<>();
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            List<String> values = new ArrayList<>();
            if ((key.equalsIgnoreCase("set-cookie") || key.equalsIgnoreCase("set-cookie2")) && !convertOnlyOnce) {
                values = getCookiesFromJson(value);
            } else {
                values.add(value);
            }
            returnValue.put(entry.getKey(), values);
        }
        return returnValue;
    }

    private List<String> getCookiesFromJson(String value) {
        List<String> returnJson = new ArrayList<>(1);
        try {
            // An unparsable value is logged and yields an empty list, or whatever entries were
            // read before the error.
            JSONArray jsonArray = new JSONArray(value);
            for (int i = 0; i < jsonArray.length(); i++) {
                returnJson.add(jsonArray.getString(i));
            }
        } catch (Exception e) {
            Logger.e(LOGGER_TAG, TAG, e);
        }

        return returnJson;
    }

    private void debugLog(long mLength, long endTime) {
        // Adds to the aggregate totals only while collection is enabled and never for cache fill.
        // A duration is counted only when the start is positive and earlier than the end.
        if (!ENABLE_DEBUG_STATS) {
            return;
        }
        if (mIsCacheFill) {
            return;
        }
        long duration = 0;

        if (endTime > mStartTime && mStartTime > 0)
            duration = endTime - mStartTime;

        // The shared lock keeps updates from concurrent connections from being lost.
        synchronized (sLock) {
            if (mType == TYPE_CACHED) {
                CACHED_REQUESTS++;
                CACHED_DOWNLOAD_SZ += mLength;
                CACHED_LOAD_TIME += duration;
            } else {
                NETWORK_REQUESTS++;
                NETWORK_DOWNLOAD_SZ += mLength;
                NETWORK_LOAD_TIME += duration;
            }
        }
    }

    public static void disableDebugLog() {
        ENABLE_DEBUG_STATS = false;
    }

    public static void resetDebugLog() {
        // Resetting also enables collection; disableDebugLog stops it without clearing the totals.
        ENABLE_DEBUG_STATS = true;
        NETWORK_REQUESTS = 0;
        CACHED_REQUESTS = 0;
        NETWORK_DOWNLOAD_SZ = 0;
        CACHED_DOWNLOAD_SZ = 0;
        NETWORK_LOAD_TIME = 0;
        CACHED_LOAD_TIME = 0;
    }

    private InputStream getBrotliEnabledStream(InputStream inputStream) throws IOException {
        InputStream returnInputStream = inputStream;
        // Codings are read from the delegate's Content-Encoding, split on commas with optional
        // spaces, and applied in header order. br wraps the raw delegate stream and marks brotli
        // as used; gzip wraps the stream built so far; other codings are left as they are.
        if (mUrlConnection != null &&  mUrlConnection.getContentEncoding() != null) {
            List<String> encodings = Arrays.asList(mUrlConnection.getContentEncoding().split("\\s*,\\s*"));
            for(String encoding: encodings) {
                switch (encoding) {
                    case "br":
                        returnInputStream = mAccelerator.getBrotliDecoder().getDecodedStream(inputStream);
                        mIsBrotliUsed = true;
                        break;
                    case "gzip":
                        returnInputStream = new GZIPInputStream(returnInputStream);
                        break;
                }
            }
        }
        return returnInputStream;
    }

    protected void updateException(Exception exception) {
        // Besides storing the exception for logStats and the padding check, this queues a
        // zero-byte completion record.
        mException = exception;
        onReadComplete(0);
    }

    private void updateConnectTime(){
        // Only the first call records a time. The race winner, the status, header and stream
        // getters all call this, so the earliest of them wins.
        if (mConnectTime == 0) {
            mConnectTime = AnaUtils.getCurrentUTCTimeInMillis();
        }
    }

    private boolean isOSCached(URLConnection urlConnection) {
        if (urlConnection != null) {
            // Examples: CACHE 200 and CONDITIONAL_CACHE 304 return true; CONDITIONAL_CACHE 200,
            // NETWORK 200 and a non-numeric code return false.
            String responseSource = urlConnection.getHeaderField(X_ANDROID_RESPONSE_HEADER);
            if (!TextUtils.isEmpty(responseSource)) {
                String [] splits = responseSource.split(" ", 2);
                if (X_ANDROID_RESPONSE_HEADER_VALUE_CACHE.equals(splits[0])) {
                    return true;
                }
                else if(splits.length == 1) {
                    return false;
                } else {
                    try {
                        return X_ANDROID_RESPONSE_HEADER_VALUE_COND_CACHE.equals(splits[0]) &&
                                Integer.parseInt(splits[1]) == 304;
                    } catch (NumberFormatException e) {
                        return false ;
                    }
                }
            }
        }

        return false;
    }
}
