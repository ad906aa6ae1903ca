/*
 * Presents a java.net.HttpURLConnection to callers but does the real request on a second,
 * underlying connection and reports timing and size statistics for it. Settings and request
 * properties are held on this object until connect(). connect() opens the underlying connection
 * through AkaHttpHelper, copies everything across, writes any buffered POST body and then
 * connects. Each response query calls connect() first and then reads from the underlying
 * connection. A start record is queued at connect; an end record is queued when the body stream
 * completes, on disconnect, or when an I/O error is recorded. Both kinds run on one single-thread
 * executor, and logStats sends at most one end record.
 */
package com.akamai.android.sdk.net;

import android.text.TextUtils;

import com.akamai.android.AkaLogger;
import com.akamai.android.sdk.Logger;
import com.akamai.android.utils.AkaCommonUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;

/**
 * Akamai debug SDK url connection wrapper for HttpUrlConnection
 * @hide
 */
public class AkaDefHttpURLConn extends HttpURLConnection {

    private static final String[] VALID_METHODS = {"OPTIONS", "GET", "HEAD",
        "POST", "PUT", "DELETE", "TRACE"};
    /**
     * Created on the first getInputStream() and returned by every later call, so byte counts
     * accumulate in one wrapper.
     */
    private AkaDefInputStream inputStream;
    /**
     * Null until doConnect() opens it; most query methods check for null or catch the resulting
     * NullPointerException.
     */
    protected URLConnection mUrlConnection;

    private HostnameVerifier hostnameVerifier;
    private SSLSocketFactory sslSocketFactory;
    /**
     * One worker thread keeps stat records in submission order, so the start record queued by
     * connect() runs before any end record; it ends after a second idle.
     */
    private final ExecutorService executor = new ThreadPoolExecutor(0, 1, 1L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    /**
     * When set, doConnect() opens the underlying connection through this proxy.
     */
    private Proxy proxy;
    /**
     * Either an in-memory buffer for a deferred POST body or a wrapper over the underlying
     * connection's stream, as chosen in getOutputStream().
     */
    protected AkaDefOutputStream mOutputStream;
    /**
     * Last I/O error recorded by updateException(); its message becomes the reason phrase of the
     * end record.
     */
    protected Exception mException;
    /**
     * Zero until connect() runs; logStats treats zero as unknown and then reports zero
     * time-to-first-byte and zero duration.
     */
    protected long mStartTime;
    /**
     * Cleared by the x-akamai-log request property, or after the first end record is sent, which
     * makes logStats one-shot.
     */
    protected boolean mLogStats=true;
    /**
     * Set through onUserReadStart by the stream wrappers on their first successful read.
     */
    private long userReadStartTime = 0;
    /**
     * Makes the redirect cookie copy happen once, whichever of getInputStream() or
     * getResponseCode() runs first.
     */
    private boolean cookiesSet;
    /**
     * Holds one string per key; addRequestProperty joins repeats into it, and doConnect() copies
     * every entry to the underlying connection.
     */
    Map<String, String> requestProperties = new HashMap<>();
    /**
     * The URL the connection was created for, before any rewriting.
     */
    protected URL mOriginalUrl;

    /**
     * Constructor.
     *
     * @param url The url.
     */
    public AkaDefHttpURLConn(URL url) {
        // Keeps the URL as given, since getURL() later reports the underlying connection's URL
        // instead.
        super(url);
        mOriginalUrl = url;
    }

    private void doConnect() throws IOException {
        final URL requestURL = this.url;

        // Picks the HTTPS or HTTP default handler by protocol name, ignoring case.
        boolean isHttps = requestURL.getProtocol().equalsIgnoreCase("https");

        if (this.proxy == null) {
            this.mUrlConnection = AkaHttpHelper
                .getURLWithDefaultHandlers(url.toString(), isHttps)
                .openConnection();
        } else {
            this.mUrlConnection = AkaHttpHelper
                .getURLWithDefaultHandlers(url.toString(), isHttps)
                .openConnection(this.proxy);
        }

        if (this.mUrlConnection != null) {
            // The verifier and socket factory apply only when the underlying connection is HTTPS;
            // on a plain HTTP one they are not applied.
            if (this.mUrlConnection instanceof HttpsURLConnection) {
                if (this.hostnameVerifier != null) {
                    ((HttpsURLConnection) this.mUrlConnection)
                        .setHostnameVerifier(this.hostnameVerifier);
                }
                if (this.sslSocketFactory != null) {
                    ((HttpsURLConnection) this.mUrlConnection)
                        .setSSLSocketFactory(this.sslSocketFactory);
                }
            }
            // Timeouts set on this object are copied so they take effect on the real connection.
            if (super.getConnectTimeout() != -1) {
                this.mUrlConnection.setConnectTimeout(super.getConnectTimeout());
            }
            if (super.getReadTimeout() != -1) {
                this.mUrlConnection.setReadTimeout(super.getReadTimeout());
            }
            // An empty method leaves the underlying connection's own default in place.
            if (!TextUtils.isEmpty(super.getRequestMethod())) {
                ((HttpURLConnection) this.mUrlConnection).setRequestMethod(super.getRequestMethod());
            }


            for (Map.Entry<String,String> entry: requestProperties.entrySet()) {
                this.mUrlConnection.setRequestProperty(entry.getKey(), entry.getValue());
            }
            // Set other properties to our underlying sdk stack
            this.mUrlConnection.setAllowUserInteraction(this.allowUserInteraction);
            this.mUrlConnection.setDoInput(this.doInput);
            this.mUrlConnection.setDoOutput(this.doOutput);
            this.mUrlConnection.setIfModifiedSince(this.ifModifiedSince);

            // A fixed content length takes precedence over chunked mode; when neither is set, the
            // underlying connection keeps its own mode.
            if (this.fixedContentLength >= 0) {
                ((HttpURLConnection) this.mUrlConnection)
                    .setFixedLengthStreamingMode(this.fixedContentLength);
            } else if (this.chunkLength > 0) {
                ((HttpURLConnection) this.mUrlConnection).setChunkedStreamingMode(this.chunkLength);
            }

            ((HttpURLConnection) this.mUrlConnection)
                .setInstanceFollowRedirects(this.instanceFollowRedirects);
            this.mUrlConnection.setUseCaches(this.useCaches);

            // A POST body buffered by getOutputStream() is written in full before connecting; with
            // no buffer, nothing is written here.
            byte[] postData = (this.mOutputStream==null? null:this.mOutputStream.getPostData());
            if (super.getRequestMethod().equals("POST") && postData != null) {
                OutputStream outputStream = this.mUrlConnection.getOutputStream();
                outputStream.write(postData);
                outputStream.flush();
                outputStream.close();
            }

            this.mUrlConnection.connect();
        }
    }

    /**
     * When no body stream was ever obtained, an end record of size zero is queued directly, so the
     * request is still reported.
     */
    private void closeInputStream() {
        if (this.inputStream != null) {
            try{
                this.inputStream.close();
            }catch (Exception e){
                //eat
            }
        }else{
            // if we don't get the inputstream, treat as if the socket operation is complete
            onReadComplete(0);
        }
    }

    /**
     * Failures while disconnecting are swallowed, so disconnect() never throws.
     */
    private void disconnectUrlConnection() {
        if (this.mUrlConnection != null) {
            try {
                ((HttpURLConnection) this.mUrlConnection).disconnect();
            }catch (Exception e){
                //eat
            }
        }
    }

    /**
     * Stores the cookies of the connection for the given url if the connection ended at another url
     *
     * @param destConnection The connection.
     * @param url            The url.
     */
    public static void setCookies(URLConnection destConnection, URL url) {
        // Acts only when the connection ended at a different URL than the one given; it then
        // stores the final response's headers in the default cookie handler under the given URL.
        // With no default handler or a null connection nothing happens, and failures are only
        // logged.
        CookieHandler cookieHandler = CookieHandler.getDefault();
        if (cookieHandler != null && destConnection != null && !destConnection.getURL().equals(url)) {
            try{
                cookieHandler.put(url.toURI(), destConnection.getHeaderFields());
            }catch (Exception e){
                Logger.d("AkaDefHttpURLConn: setCookies exception");
            }

        }
    }

    /**
     * Turns the one-string-per-key map into the list form HttpURLConnection uses. For response
     * maps, Set-Cookie and Set-Cookie2 values are parsed as JSON arrays into several entries.
     * Every other value, and cookie values of request maps, becomes a one-element list.
     */
    private Map<String, List<String>> convertHeaderFields(Map<String, String> headerFields, boolean isRequestProperty) {
        Map<String, List<String>> result = new HashMap<>();
        for (Map.Entry<String, String> entry : headerFields.entrySet()) {
            String key=entry.getKey();
            String value=entry.getValue();
            List<String> valueList=new ArrayList<>();
            if (key.equalsIgnoreCase("set-cookie") || key.equalsIgnoreCase("set-cookie2")) {
                if(!isRequestProperty){
                    valueList=parseCookies(value);
                }else {
                    valueList.add(value);
                }

            } else {
                valueList.add(value);
            }
            result.put(entry.getKey(), valueList);
        }
        return result;
    }

    /**
     * Expects the value to be JSON array text; an array of two strings gives two entries. A parse
     * or element error is logged and the entries read so far are returned, so text that is not an
     * array gives an empty list.
     */
    private List<String> parseCookies(String str) {
        List<String> cookie=new ArrayList<>(1);
        try {
            JSONArray jArray=new JSONArray(str);
            for(int i=0;i<jArray.length();i++) {
                cookie.add(jArray.getString(i));
            }
        } catch(Exception e) {
            Logger.e("AkaDefHttpURLConn", e);
        }
        return cookie;
    }
    /**
     * The connected flag is set only after doConnect() succeeds or fails with a
     * NullPointerException, so after an IOException a later call tries again. The start time is
     * taken before opening, so the duration includes connection setup.
     */
    @Override
    public void connect() throws IOException {
        if (!this.connected) {
            mStartTime = AkaCommonUtils.getCurrentUTCTimeInMillis();
            final URL requestUrl = this.url;
            try {
                this.doConnect();
            } catch (NullPointerException e) {
                Logger.e("AkaDefHttpURLConn: connect() failed with : " + e);
            } catch (IOException e) {
                updateException(e);
                throw e;
            }

            // The start record goes on the same executor as end records, so it is delivered ahead
            // of later ones. It carries the URL requested, not any redirect target.
            if(mLogStats){
                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        AkaUrlStat stat = new AkaUrlStat();
                        stat.mUrl= requestUrl;
                        stat.mStartTime= mStartTime;
                        AkaUrlStatCollector.getInstance().urlReqStart(mUrlConnection, stat);
                    }
                });
            }

            this.connected=true;
        }
    }

    @Override
    public void disconnect() {
        closeInputStream();
        disconnectUrlConnection();
    }

    /**
     * Notify network i/o read from user
     * @param startTimeMs time in ms when user request body read from network
     */
    protected void onUserReadStart(long startTimeMs) {
        this.userReadStartTime = startTimeMs;
    }

    /**
     * The end time is taken on the calling thread, so time spent waiting in the executor queue
     * does not count toward the duration.
     */
    protected void onReadComplete(final long contentSize){
        final long endTime = AkaCommonUtils.getCurrentUTCTimeInMillis();
        executor.submit(
            new Runnable() {
                @Override
                public void run() {
                    logStats(endTime, contentSize);
                }
            });
    }

    protected void logStats(long endTime, long mContentSize) {
        // Does nothing once logging is off or when no underlying connection exists.
        if(mLogStats && mUrlConnection !=null){
            try {
                AkaLogger.in("AkaDefHttpURLConn Logged -" + mUrlConnection.getURL());
                // Time to first byte runs from connect() to the first successful read and is zero
                // if either time is unknown or out of order. Example: start 1000 ms, first read
                // 1250 ms and end 1800 ms give 250 for time to first byte and 800 for duration.
                long ttfb = (userReadStartTime > mStartTime && mStartTime > 0 ? userReadStartTime - mStartTime : 0);

                AkaUrlStat stat = new AkaUrlStat();
                stat.mUrl = mUrlConnection.getURL();
                stat.mContentSize = mContentSize;
                stat.mConnection = this;
                // A failure to read the response code is printed, and the record is sent without
                // it.
                try {
                    stat.mResponseCode = ((HttpURLConnection) mUrlConnection).getResponseCode();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                stat.mTtfb = (int) ttfb;
                stat.mTimeStamp = new Date(mStartTime);
                stat.mException = mException;
                if (stat.mException != null) {
                    stat.mReasonPhrase = stat.mException.getMessage();
                }
                long duration = (endTime > mStartTime && mStartTime > 0 ? endTime - mStartTime : 0);
                stat.mDuration = (int) duration;
                AkaUrlStatCollector.getInstance().urlReqEnd(mUrlConnection,stat);

                // Cleared only after the collector accepts the record; if anything above throws,
                // the exception is swallowed and a later completion may report again.
                mLogStats=false;
            }catch (Exception e){
                //eat
            }
        }
    }

    @Override
    public InputStream getInputStream() throws IOException {
        this.connect();

        try {
            // The body is wrapped in a buffer and then in the counting wrapper, once; later calls
            // return that same wrapper.
            if (this.inputStream == null) {
                InputStream input = this.mUrlConnection.getInputStream();
                input = new BufferedInputStream(input);
                this.inputStream = new AkaDefInputStream(input,this);
            }
            if(!this.cookiesSet){
                setCookies(this.mUrlConnection, super.getURL());
                this.cookiesSet=true;
            }

        } catch (NullPointerException e) {
            Logger.e("AkaDefHttpURLConn: getInputStream() failed with : " + e);
            return null;
        }catch (IOException e) {
            updateException(e);
            throw e;
        }

        return this.inputStream;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        boolean collectPostData;
        try {
            // A POST with no chunk length set before connecting is buffered in memory and the
            // connect is deferred, so doConnect() can write the whole body. Any other case
            // connects now and writes straight to the underlying stream. A fixed length set by the
            // caller does not change this choice.
            if (super.getRequestMethod().equals("POST") && chunkLength==-1 && !connected) {
                collectPostData = true;
            } else {
                collectPostData = false;
            }

            if(!collectPostData) {
                this.connect();
            }
            // The wrapper is made once, so after a buffered POST has connected, later calls still
            // return the same buffer wrapper.
            if (this.mOutputStream == null) {
                java.io.OutputStream outputStream = (collectPostData?new ByteArrayOutputStream():this.mUrlConnection.getOutputStream());
                this.mOutputStream = new AkaDefOutputStream(outputStream,collectPostData);
            }
        } catch (NullPointerException e) {
            Logger.e("AkaDefHttpURLConn", e);
            return null;
        }catch (IOException e) {
            updateException(e);
            throw e;
        }
        return this.mOutputStream;
    }

    @Override
    public InputStream getErrorStream() {
        InputStream inputStream=null;
        try {
            this.connect();
            // Each call wraps the underlying error stream in a new AkaDefErrorStream. Null means
            // the underlying connection has none or connecting failed, in which case the error is
            // recorded.
            if(this.mUrlConnection != null && ((HttpURLConnection) this.mUrlConnection).getErrorStream() != null) {
                inputStream = new AkaDefErrorStream(
                    ((HttpURLConnection) this.mUrlConnection).getErrorStream(),
                    this);
            }
        } catch (NullPointerException e) {
            Logger.e("AkaDefHttpURLConn: getErrorStream() failed with : " + e);
        }catch (IOException e) {
            updateException(e);
        }
        return inputStream;
    }

    /**
     * Any failure, including connection errors, is swallowed and gives null without recording the
     * error.
     */
    @Override
    public String getHeaderFieldKey(int n) {
        String key=null;
        try {
            this.connect();
                key= this.mUrlConnection.getHeaderFieldKey(n);
        } catch (Exception e) {
            //eat
        }
        return key;
    }

    /**
     * Unlike getHeaderFieldKey, an I/O error here is recorded, which queues an end record, and
     * null is returned.
     */
    @Override
    public String getHeaderField(int n) {
        String header = null;
        try {
            this.connect();
            header= this.mUrlConnection.getHeaderField(n);

        } catch (IOException e) {
            updateException(e);
        }catch (Exception e){
            Logger.e("AkaDefHttpURLConn: getHeaderField() failed with : " + e);
        }
        return header;
    }

    @Override
    public String getHeaderField(String key) {
        String headerField=null;
        try {
            this.connect();
            headerField= this.mUrlConnection.getHeaderField(key);

        } catch (IOException e) {
            updateException(e);
        }catch (Exception e){
            Logger.e("AkaDefHttpURLConn: getHeaderField() failed with : " + e);
        }
        return headerField;

    }

    /**
     * Returns an empty map instead of throwing when connecting or reading fails.
     */
    @Override
    public Map<String, List<String>> getHeaderFields() {
        try{
            this.connect();
                return this.mUrlConnection.getHeaderFields();
        } catch (IOException e) {
            updateException(e);
        }catch (Exception e){
            Logger.e("AkaDefHttpURLConn: getHeaderFields() failed with : " + e);
        }
        return Collections.emptyMap();
    }

    /**
     * Does not throw despite its signature: I/O errors are recorded and null is returned.
     */
    @Override
    public String getResponseMessage() throws IOException {
        String responseMessage = null;
        try{
            this.connect();
            if(this.mUrlConnection!=null){
                responseMessage= ((HttpURLConnection) this.mUrlConnection).getResponseMessage();
            }
        } catch (IOException e) {
            updateException(e);
        }catch(Exception e){
            Logger.e("AkaDefHttpURLConn: getResponseMessage() failed with : " + e);
        }
        return responseMessage;
    }

    /**
     * Once connected, this is the underlying connection's URL, which may differ from the requested
     * one after redirects; before that, it is the URL from the constructor.
     */
    @Override
    public URL getURL() {
        try{
            if(this.mUrlConnection!=null){
                return this.mUrlConnection.getURL();
            }
        }catch (Exception e){
            Logger.e("AkaDefHttpURLConn: getURL() failed with : " + e);
        }
        return super.getURL();
    }

    /**
     * Returns -1 when no underlying connection exists; I/O errors are recorded and rethrown. The
     * first successful call also copies cookies across redirects.
     */
    @Override
    public int getResponseCode() throws IOException {
        int responseCode = -1;
        try{
            this.connect();
            if(this.mUrlConnection==null){
                return -1;
            }else{
                responseCode = ((HttpURLConnection) this.mUrlConnection).getResponseCode();
            }
            if(!this.cookiesSet){
                setCookies( this.mUrlConnection, super.getURL());
                this.cookiesSet=true;
            }
        } catch (IOException e) {
            updateException(e);
            throw e;
        }catch(NullPointerException e){
            Logger.e("AkaDefHttpURLConn: getResponseCode() failed with : " + e);
            return -1;
        }

        return responseCode;
    }

    /**
     * Requires a prior connect(); any failure of the underlying query reads as false.
     */
    @Override
    public boolean usingProxy() {
        boolean usingProxy = false;
        if (this.connected) {
            try{
                if (this.mUrlConnection==null)
                    return false;
                usingProxy = ((HttpURLConnection) this.mUrlConnection).usingProxy();
            }catch (Exception e){
                return false;
            }
        } else {
            throw new IllegalStateException("Not connected");
        }

        return usingProxy;
    }

    /**
     * Properties are only kept locally until connect(). The x-akamai-log key is consumed here and
     * never sent: any value other than true, ignoring case, turns statistics off for this
     * connection. A null value is ignored, and setting a property after connect throws.
     */
    @Override
    public void setRequestProperty(String key, String value) {
        if (!this.connected) {
            if (key == null) {
                throw new NullPointerException("key is null");
            }

            if (value == null) {
                return;
            }

            if (key.equals("x-akamai-log")) {
                boolean status;
                try{
                    status= Boolean.parseBoolean(value);
                }catch (Exception e){
                    status=true;
                }
                this.mLogStats=status;
                if(!status){
                    AkaLogger.in("Instrumentation disabled for the url="+this.url);
                }
                return;
            }
            this.requestProperties.put(key, value);
        } else {
            throw new IllegalStateException("Already connected");
        }
    }

    @Override
    public void addRequestProperty(String key, String value) {
        if (key == null) {
            throw new NullPointerException("key is null");
        }

        if (value == null) {
            return;
        }

        // Repeats are joined into one string, so adding b to an existing a stores a;b. Both paths
        // go through setRequestProperty, so the same null, x-akamai-log and connected rules apply.
        if (this.requestProperties.containsKey(key)) {
            this.setRequestProperty(key, this.requestProperties.get(key) + ";" + value);
        } else {
            this.setRequestProperty(key, value);
        }


    }

    /**
     * Reads only the local map, so a joined value comes back as one string.
     */
    @Override
    public String getRequestProperty(String key) {
        if (key == null || this.requestProperties==null) {
            return null;
        }
        if(this.requestProperties.containsKey(key)){
            return this.requestProperties.get(key);
        }
        return null;

    }

    /**
     * Each stored value becomes a one-element list; after connect this throws instead of
     * returning.
     */
    @Override
    public Map<String, List<String>> getRequestProperties() {
        if (!this.connected) {
            return convertHeaderFields(this.requestProperties, true);
        } else {
            throw new IllegalStateException("Already connected");
        }
    }

    /**
     * These package-level setters store values that doConnect() applies only when it next opens
     * the underlying connection.
     */
    void setProxy(Proxy proxy) {
        this.proxy = proxy;
    }

    boolean isConnected() {
        return connected;
    }

    URLConnection getUrlConnection() {
        return mUrlConnection;
    }

    void setHostnameVerifier2(HostnameVerifier hostnameVerifier) {
        this.hostnameVerifier = hostnameVerifier;
    }

    void setSslSocketFactory(SSLSocketFactory sslSocketFactory) {
        this.sslSocketFactory = sslSocketFactory;
    }

    /**
     * Storing the error and queuing a zero-size end record lets a failed request still be
     * reported; because logStats reports once, a later completion is then ignored.
     */
    protected void updateException(final Exception e) {
        mException=e;
        onReadComplete(0);
    }
}
