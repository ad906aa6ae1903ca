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
 * AkaSURLConnection is a secure URL connection that has the ability to direct
 * the request over NetSession network. AkaSURLConnection is an extension of
 * HttpsURLConnection and forwards all calls to an internal AkaURLConnection.
 */
public class AkaSURLConnection extends HttpsURLConnection {

    /**
     * All connection state lives in the delegate. Every override reads or writes the delegate, not
     * the fields inherited from HttpsURLConnection.
     */
    private AkaURLConnection delegate;

    /**
     * Constructor that must be called with a valid url.
     *
     * @param url
     *            Url to connect to
     */
    protected AkaSURLConnection(URL url) {
        // HttpsURLConnection has no constructor without a URL, so the superclass is built with the
        // same URL as the delegate.
        super(url);
        delegate = new AkaURLConnection(url);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getCipherSuite() {
        // Only valid after connect; before that this throws instead of returning null.
        if (!delegate.isConnected()) {
            throw new IllegalStateException("Not connected");
        }
        String res = null;
        // When the delegate's type is 0, or its connection is not an HttpsURLConnection, the
        // result is null.
        if (delegate.getType() != 0) {
            URLConnection cn = delegate.getConnection();
            if (cn != null && cn instanceof HttpsURLConnection) {
                res = ((HttpsURLConnection) cn).getCipherSuite();
            }
        }
        return res;
    }

    /**
     * set proxy
     *
     * @param proxy proxy
     */
    protected void setProxy(Proxy proxy) {
        // Used by AkaURLStreamHandler before the connection is handed out.
        delegate.setProxy(proxy);
    }

    /**
     * Sets the host name verifier to be used. Must be called before connecting.
     *
     * @param hnv HostNameVerifier
     */
    @Override
    public void setHostnameVerifier(HostnameVerifier hnv) {
        // TLS settings are applied by the delegate when it connects, so changing them afterwards
        // is rejected.
        if (delegate.isConnected()) {
            throw new IllegalStateException("Already connected");
        }
        delegate.setHostnameVerifier(hnv);
    }

    /**
     * Gets the HostNameVerifier to be used or the default one if none
     * was set.
     *
     * @return HostNameVerifier to be used or the default one if none
     * was set.
     */
    @Override
    public HostnameVerifier getHostnameVerifier() {
        // Reads the delegate's field directly. A null there means none was set, and the platform
        // default is returned instead.
        return delegate.mHostnameVerifier == null ? HttpsURLConnection
                .getDefaultHostnameVerifier() : delegate.mHostnameVerifier;
    }

    /**
     * Gets the SSLSocketFactory instance to be used or the default one
     * if none was set.
     *
     * @return SSLSocketFactory to be used
     */
    @Override
    public SSLSocketFactory getSSLSocketFactory() {
        // Same fallback as getHostnameVerifier, using the default socket factory.
        return delegate.mSSLSocketFactory == null ? HttpsURLConnection
                .getDefaultSSLSocketFactory() : delegate.mSSLSocketFactory;
    }

    /**
     * Sets the SSLSocketFactory instance to be used. Must be called before connecting.
     *
     * @param factory SSLSocketFactory instance to be used
     */
    @Override
    public void setSSLSocketFactory(SSLSocketFactory factory) {
        // Like setHostnameVerifier, this is rejected once connected.
        if (delegate.isConnected()) {
            throw new IllegalStateException("Already connected");
        }
        delegate.setSSLSocketFactory(factory);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Certificate[] getLocalCertificates() {
        if (!delegate.isConnected()) {
            throw new IllegalStateException("Not connected");
        }

        // Returns an empty array rather than null when the delegate's type is 0 or the connection
        // is not HTTPS. The underlying call itself may still return null.
        java.security.cert.Certificate[] res = new java.security.cert.Certificate[] {};
        if (delegate.getType() != 0) {
            URLConnection cn = delegate.getConnection();
            if (cn != null && cn instanceof HttpsURLConnection) {
                res = ((HttpsURLConnection) cn).getLocalCertificates();
            }
        }
        return res;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Certificate[] getServerCertificates()
            throws SSLPeerUnverifiedException {
        if (!delegate.isConnected()) {
            throw new IllegalStateException("Not connected");
        }
        // An SSLPeerUnverifiedException from the underlying connection propagates unchanged. The
        // empty array only covers type 0 or a non-HTTPS connection.
        java.security.cert.Certificate[] res = new java.security.cert.Certificate[] {};
        if (delegate.getType() != 0) {
            URLConnection cn = delegate.getConnection();
            if (cn != null && cn instanceof HttpsURLConnection) {
                res = ((HttpsURLConnection) cn).getServerCertificates();
            }
        }
        return res;
    }

    /**
     * Disconnects the underlying connection.
     */
    @Override
    public void disconnect() {
        delegate.disconnect();
    }

    /**
     * Returns if a proxy is being used
     */
    @Override
    public boolean usingProxy() {
        return delegate.usingProxy();
    }

    /**
     * Explicitly calls connect to establish a connection to the server.
     *
     * @throws IOException Forwarded from underlying stream. Can happen for
     *                     example if there are I/O issues while connecting to the
     *                     server.
     */
    @Override
    public void connect() throws IOException {
        delegate.connect();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getResponseCode() throws IOException {
        return delegate.getResponseCode();
    }

    /**
     * Returns the InputStream of the underlying connection.
     *
     * @return InputStream of the underlying connection
     * @throws IOException Forwarded from the underlying connection
     */
    @Override
    public InputStream getInputStream() throws IOException {
        return delegate.getInputStream();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getHeaderField(String key) {
        return delegate.getHeaderField(key);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, List<String>> getHeaderFields() {
        return delegate.getHeaderFields();
    }

    /**
     * Sets the requested property against current UrlConnection's session.
     *
     * @param field Name of the property that needs to be set
     * @param newValue Value of the property that needs to be set
     */
    @Override
    public void setRequestProperty(String field, String newValue) {
        delegate.setRequestProperty(field, newValue);
    }

    /**
     * Sets the HTTP request method to be invoked.
     *
     * @param method HTTP request method
     * @throws ProtocolException           Forwarded from the underlying connection
     */
    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        delegate.setRequestMethod(method);
    }

    /**
     * Adds to requested property against current UrlConnection's session.
     *
     * @param field Key of the property
     * @param newValue Value of the property
     */
    @Override
    public void addRequestProperty(String field, String newValue) {
        delegate.addRequestProperty(field, newValue);
    }

    /**
     * Sets the read timeout for the UrlConnection
     *
     * @param timeoutMillis Timeout period to be set
     */
    @Override
    public void setReadTimeout(int timeoutMillis) {
        delegate.setReadTimeout(timeoutMillis);
    }

    /**
     * Sets the connect timeout for the UrlConnection
     *
     * @param timeoutMillis Timeout period to be set
     */
    @Override
    public void setConnectTimeout(int timeoutMillis) {
        delegate.setConnectTimeout(timeoutMillis);
    }

    /**
     * Sets fixed length streaming mode for the HttpUrlConnection object.
     *
     * @param contentLength Content length value to be set for outgoing data
     */
    @Override
    public void setFixedLengthStreamingMode(int contentLength) {
        delegate.setFixedLengthStreamingMode(contentLength);
    }

    /**
     * Sets chunk length for creating chunks while transmitting data.
     *
     * @param chunkLength Chunk length value if length is known before transmission of data
     */
    @Override
    public void setChunkedStreamingMode(int chunkLength) {
        delegate.setChunkedStreamingMode(chunkLength);
    }

    /**
     * Obtains the OutputStream for writing data to the underlying connection.
     *
     * @return OutputStream to which all the data must have to be placed
     * @throws IOException Forwarded from the underlying connection
     */
    @Override
    public OutputStream getOutputStream() throws IOException {
        return delegate.getOutputStream();
    }

    /**
     * Sets whether redirects are followed.
     *
     * @param followRedirects if set to false, does not follow redirects
     */
    @Override
    public void setInstanceFollowRedirects(boolean followRedirects) {
        delegate.setInstanceFollowRedirects(followRedirects);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getResponseMessage() throws IOException {
        return delegate.getResponseMessage();
    }

    /**
     * Returns the ErrorStream of the underlying connection.
     *
     * @return InputStream
     */
    @Override
    public InputStream getErrorStream() {
        return delegate.getErrorStream();
    }

    /**
     * Gets if data can be read from the UrlConnection object.
     *
     * @return true if data can be read through the UrlConnection object.
     */
    @Override
    public boolean getDoInput() {
        return delegate.getDoInput();
    }

    /**
     * Sets if data can be read from the UrlConnection object.
     *
     * @param flag If set to false, data cannot be read from the UrlConnection
     */
    @Override
    public void setDoInput(boolean flag) {
        delegate.setDoInput(flag);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getDoOutput() {
        return delegate.getDoOutput();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDoOutput(boolean flag) {
        delegate.setDoOutput(flag);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getRequestProperty(String field) {
        return delegate.getRequestProperty(field);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getURL() {
        return delegate.getURL();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getInstanceFollowRedirects() {
        return delegate.getInstanceFollowRedirects();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getRequestMethod() {
        return delegate.getRequestMethod();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getHeaderFieldKey(int posn) {
        return delegate.getHeaderFieldKey(posn);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getHeaderField(int pos) {
        return delegate.getHeaderField(pos);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, List<String>> getRequestProperties() {
        return delegate.getRequestProperties();
    }
}
