/*
 * Exposes an HttpsURLConnection whose work is all done by an inner AkaDefHttpURLConn built for the
 * same URL. HTTPS requests therefore get the same deferred connect, request-property handling and
 * statistics as plain HTTP. Overridden methods forward to that delegate. HTTPS-only queries such
 * as the cipher suite and certificates read the delegate's underlying connection once it has
 * connected. TLS settings are stored on the delegate before connect, for it to apply. Methods not
 * overridden here act on this object's own inherited fields, which the delegate does not read.
 */
package com.akamai.android.sdk.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

/**
 * Akamai SDK url connection wrapper for HttpsUrlConnection
 * @hide
 */

public class AkaDefHttpsURLConn extends HttpsURLConnection {

    /**
     * Holds all connection state; the overridden methods use neither this object's own connected
     * flag nor its settings.
     */
    private final AkaDefHttpURLConn delegate;

    protected AkaDefHttpsURLConn(URL url) {
        super(url);
        this.delegate = new AkaDefHttpURLConn(url);
    }

    /**
     * Null when the underlying connection is not HTTPS. Until the delegate has connected
     * successfully, this throws.
     */
    @Override
    public String getCipherSuite() {
        if (this.delegate.isConnected()) {
            URLConnection connection = this.delegate.getUrlConnection();
            return connection instanceof HttpsURLConnection
                ? ((HttpsURLConnection) connection).getCipherSuite() : null;
        } else {
            throw new IllegalStateException("Not connected");
        }
    }

    /**
     * The delegate opens its underlying connection through this proxy.
     */
    void setProxy(Proxy proxy) {
        this.delegate.setProxy(proxy);
    }

    /**
     * Stored on the delegate and applied at connect only if the underlying connection is HTTPS;
     * changing it after connect throws.
     */
    @Override
    public void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
        if (!this.delegate.isConnected()) {
            this.delegate.setHostnameVerifier2(hostnameVerifier);
        } else {
            throw new IllegalStateException("Already connected");
        }
    }

    @Override
    public void setSSLSocketFactory(SSLSocketFactory sslSocketFactory) {
        if (!this.delegate.isConnected()) {
            this.delegate.setSslSocketFactory(sslSocketFactory);
        } else {
            throw new IllegalStateException("Already connected");
        }
    }

    /**
     * Returns an empty array rather than null when the underlying connection is not HTTPS; the
     * server certificates below follow the same rule.
     */
    @Override
    public Certificate[] getLocalCertificates() {
        if (this.delegate.isConnected()) {
            URLConnection connection = this.delegate.getUrlConnection();
            return connection instanceof HttpsURLConnection
                ? ((HttpsURLConnection) connection).getLocalCertificates() : new Certificate[0];
        } else {
            throw new IllegalStateException("Not connected");
        }
    }

    @Override
    public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
        if (this.delegate.isConnected()) {
            URLConnection connection = this.delegate.getUrlConnection();
            return connection instanceof HttpsURLConnection
                ? ((HttpsURLConnection) connection).getServerCertificates() : new Certificate[0];
        } else {
            throw new IllegalStateException("Not connected");
        }
    }

    @Override
    public void disconnect() {
        this.delegate.disconnect();
    }

    @Override
    public boolean usingProxy() {
        return this.delegate.usingProxy();
    }

    /**
     * Statistics recording starts in the delegate's connect, and every response query below also
     * connects on demand.
     */
    @Override
    public void connect() throws IOException {
        this.delegate.connect();
    }

    @Override
    public int getResponseCode() throws IOException {
        return delegate.getResponseCode();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return this.delegate.getInputStream();
    }

    @Override
    public String getHeaderField(String field) {
        return this.delegate.getHeaderField(field);
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        return this.delegate.getHeaderFields();
    }

    @Override
    public void setRequestProperty(String field, String newValue) {
        this.delegate.setRequestProperty(field, newValue);
    }

    /**
     * The method, timeouts, redirect, caching and streaming settings below land in the delegate's
     * inherited fields, which it copies to the underlying connection at connect.
     */
    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        this.delegate.setRequestMethod(method);
    }

    /**
     * The delegate joins repeated keys with a semicolon, and it consumes the x-akamai-log key
     * instead of sending it.
     */
    @Override
    public void addRequestProperty(String key, String value) {
        this.delegate.addRequestProperty(key, value);
    }

    @Override
    public void setReadTimeout(int timeout) {
        this.delegate.setReadTimeout(timeout);
    }

    @Override
    public void setConnectTimeout(int timeout) {
        this.delegate.setConnectTimeout(timeout);
    }

    /**
     * A POST body may be buffered here and sent only when the delegate connects.
     */
    @Override
    public OutputStream getOutputStream() throws IOException {
        return this.delegate.getOutputStream();
    }

    @Override
    public void setInstanceFollowRedirects(boolean followRedirects) {
        this.delegate.setInstanceFollowRedirects(followRedirects);
    }

    @Override
    public InputStream getErrorStream() {
        return delegate.getErrorStream();
    }

    @Override
    public boolean getDoInput() {
        return delegate.getDoInput();
    }

    @Override
    public void setDoInput(boolean doInput) {
        delegate.setDoInput(doInput);
    }

    @Override
    public boolean getDoOutput() {
        return delegate.getDoOutput();
    }

    @Override
    public void setDoOutput(boolean doOutput) {
        delegate.setDoOutput(doOutput);
    }

    @Override
    public String getRequestProperty(String field) {
        return delegate.getRequestProperty(field);
    }

    /**
     * May be the redirected address once connected.
     */
    @Override
    public URL getURL() {
        return delegate.getURL();
    }

    @Override
    public boolean getInstanceFollowRedirects() {
        return delegate.getInstanceFollowRedirects();
    }

    @Override
    public String getRequestMethod() {
        return delegate.getRequestMethod();
    }

    @Override
    public String getHeaderFieldKey(int position) {
        return delegate.getHeaderFieldKey(position);
    }

    @Override
    public String getHeaderField(int pos) {
        return delegate.getHeaderField(pos);
    }

    /**
     * Throws once the delegate is connected.
     */
    @Override
    public Map<String, List<String>> getRequestProperties() {
        return delegate.getRequestProperties();
    }

    @Override
    public String getContentEncoding() {
        return delegate.getContentEncoding();
    }

    @Override
    public void setUseCaches(boolean newValue) {
        delegate.setUseCaches(newValue);
    }

    @Override
    public boolean getUseCaches() {
        return delegate.getUseCaches();
    }

    /**
     * The streaming mode is kept on the delegate and applied at connect, with a fixed length
     * taking precedence over chunked mode.
     */
    @Override
    public void setChunkedStreamingMode(int contentLength) {
        delegate.setChunkedStreamingMode(contentLength);
    }

    @Override
    public void setFixedLengthStreamingMode(int contentLength) {
        delegate.setFixedLengthStreamingMode(contentLength);
    }

}
