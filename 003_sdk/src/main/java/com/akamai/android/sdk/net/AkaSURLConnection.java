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
 * HTTPS facade over an AkaURLConnection; the superclass is kept only for its type, and request
 * state, connecting and TLS settings all go to the delegate.
 */
public class AkaSURLConnection extends AkaDefHttpsURLConn {

	private final AkaURLConnection mDelegate;

	AkaSURLConnection(URL url) {
		super(url);
		// The delegate is created once here and is never replaced, so every setter and getter
		// works on the same connection.
		mDelegate = new AkaURLConnection(url);
	}
	
	/**
	 * Returns the cipher suite in use on this HTTPS connection.
	 * 
	 * @return Cipher suite, if any is used for the HTTPS service. null
	 *         otherwise.
	 * @throws IllegalStateException
	 *             if the connection is not established.
	 */
	public String getCipherSuite() {
		if(!mDelegate.isConnected()) {
			throw new IllegalStateException("Not connected");
		}
		// Single-path requests never expose an underlying connection here, so cipher suite and
		// certificates come back empty for them even when connected.
		if(mDelegate.getType() != MultiPathRequest.TYPE_SINGLE_PATH) {
			URLConnection connection = mDelegate.getConnection();
			// The underlying connection may be plain HTTP or not yet assigned; both cases fall
			// through to the empty result.
			if(connection != null && connection instanceof HttpsURLConnection) {
				return ((HttpsURLConnection)connection).getCipherSuite();
			}
		}
		// Null covers a single-path request as well as a connection that is not HTTPS.
		return null;
	}
	
	/**
	 * Protected, so the proxy can only be set from this package, as the stream handler does before
	 * returning the connection.
	 */
	@Override
	protected void setProxy(Proxy proxy) {
		mDelegate.setProxy(proxy);
	}
	

	/**
	 * Sets the Hostname Verifier. Should be used during initialization
	 * otherwise an IllegalStateException is thrown.
	 * 
	 * @param hv
	 *            HostnameVerifier to be used.
	 * @throws IllegalStateException
	 *             if the connection is already established.
	 */
	@Override
	public void setHostnameVerifier(HostnameVerifier hv) {
		// Verifier and socket factory are rejected after connecting because they only apply when
		// the delegate opens its sockets.
		if(mDelegate.isConnected()) {
			throw new IllegalStateException("Already connected");
		}
		mDelegate.setHostnameVerifier(hv);
	}

	/**
	 * Returns the Hostname Verifier in use.
	 * 
	 * @return Hostname verifier in use.
	 */
	@Override
	public HostnameVerifier getHostnameVerifier() {
		// Reads the delegate field directly, so a verifier that was never set reports the platform
		// default rather than null.
		return mDelegate.mHostnameVerifier == null ?
				HttpsURLConnection.getDefaultHostnameVerifier() : mDelegate.mHostnameVerifier;
	}

	/**
	 * Returns the SSL socket factory.
	 * 
	 * @return SSL Socket Factory
	 */
	@Override
	public SSLSocketFactory getSSLSocketFactory() {
		// Same fallback as the verifier: an unset factory reports the platform default SSL socket
		// factory.
		return mDelegate.mSSLSocketFactory == null ?
				HttpsURLConnection.getDefaultSSLSocketFactory() : mDelegate.mSSLSocketFactory;
	}

	/**
	 * Sets the SSLSocketFactory. Should be used during initialization
	 * otherwise an IllegalStateException is thrown.
	 * 
	 * @param sf
	 *            SSLSocketFactory
	 * @throws IllegalStateException
	 *             if the connection is already established.
	 */
	@Override
	public void setSSLSocketFactory(SSLSocketFactory sf) {
		if(mDelegate.isConnected()) {
			throw new IllegalStateException("Already connected");
		}
		mDelegate.setSSLSocketFactory(sf);
	}

	/**
	 * Returns the set of certificates sent in the latest SSL handshake.
	 * Throws IllegalStateException if the connection is not yet established.
	 * 
	 * @return Local Certificates.
	 *
	 * @throws IllegalStateException
	 *             if the connection is not established.
	 */
	@Override
	public Certificate[] getLocalCertificates() {
		if(!mDelegate.isConnected()) {
			throw new IllegalStateException("Not connected");
		}
		// Follows the same single-path rule as getCipherSuite.
		if(mDelegate.getType() != MultiPathRequest.TYPE_SINGLE_PATH) {
			URLConnection connection = mDelegate.getConnection();
			if(connection != null && connection instanceof HttpsURLConnection) {
				return ((HttpsURLConnection)connection).getLocalCertificates();
			}
		}
		// An empty array, not null, is returned when no HTTPS connection is available.
		return new Certificate[0];
	}

	/**
	 * Returns the server's certificate chain used on the most recently
	 * completed handshake. Throws IllegalStateException if the connection is
	 * not established.
	 *
	 * @return Server Certificates.
	 * @throws SSLPeerUnverifiedException
	 *
	 * @throws IllegalStateException
	 *             if the connection is not established.
	 */
	@Override
	public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
		if(!mDelegate.isConnected()) {
			throw new IllegalStateException("Not connected");
		}
		if(mDelegate.getType() != MultiPathRequest.TYPE_SINGLE_PATH) {
			URLConnection connection = mDelegate.getConnection();
			if(connection != null && connection instanceof HttpsURLConnection) {
				return ((HttpsURLConnection)connection).getServerCertificates();
			}
		}
		// Empty rather than throwing SSLPeerUnverifiedException when there is no HTTPS connection
		// to ask.
		return new Certificate[0];
	}

	/**
	 * Closes the connection associated with this request.
	 */
	@Override
	public void disconnect() {
		// Everything below forwards unchanged to the delegate, so any state checks are the
		// delegate's.
		mDelegate.disconnect();
	}

	/**
	 * Returns true if the request is being sent over a proxy.
	 * @return true if the request is being sent over a proxy.
	 */
	@Override
	public boolean usingProxy() {
		return mDelegate.usingProxy();
	}

	@Override
	public void connect() throws IOException {
		mDelegate.connect();
	}

	@Override
	public int getResponseCode() throws IOException {
		return mDelegate.getResponseCode();
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return mDelegate.getInputStream();
	}

	@Override
	public String getHeaderField(String name) {
		return mDelegate.getHeaderField(name);
	}

	@Override
	public Map<String, List<String>> getHeaderFields() {
		return mDelegate.getHeaderFields();
	}

	@Override
	public void setRequestProperty(String field, String newValue) {
		mDelegate.setRequestProperty(field, newValue);
	}

	@Override
	public void setRequestMethod(String method) throws ProtocolException {
		mDelegate.setRequestMethod(method);
	}

	@Override
	public void addRequestProperty(String field, String newValue) {
		mDelegate.addRequestProperty(field, newValue);
	}

	@Override
	public void setReadTimeout(int timeout) {
		mDelegate.setReadTimeout(timeout);
	}

	@Override
	public void setConnectTimeout(int timeout) {
		mDelegate.setConnectTimeout(timeout);
	}

	@Override
	public void setFixedLengthStreamingMode(int contentLength) {
		mDelegate.setFixedLengthStreamingMode(contentLength);
	}

	@Override
	public void setChunkedStreamingMode(int chunkLength) {
		mDelegate.setChunkedStreamingMode(chunkLength);
	}

	/**
	 * Gets an outputStream so that data can be written to the server for methods like POST.
	 *
	 * @return an OutputStream to write request data to the server.
	 * @throws IOException
	 */
	@Override
	public OutputStream getOutputStream() throws IOException {
		return mDelegate.getOutputStream();
	}

	@Override
	public void setInstanceFollowRedirects(boolean followRedirects) {
		mDelegate.setInstanceFollowRedirects(followRedirects);
	}

	@Override
	public String getResponseMessage() throws IOException {
		return mDelegate.getResponseMessage();
	}

	@Override
	public InputStream getErrorStream() {
		return mDelegate.getErrorStream();
	}

	@Override
	public boolean getDoInput() {
		return mDelegate.getDoInput();
	}

	@Override
	public void setDoInput(boolean newValue) {
		mDelegate.setDoInput(newValue);
	}

	@Override
	public boolean getDoOutput() {
		return mDelegate.getDoOutput();
	}

	@Override
	public void setDoOutput(boolean newValue) {
		mDelegate.setDoOutput(newValue);
	}

	@Override
	public String getRequestProperty(String field) {
		return mDelegate.getRequestProperty(field);
	}

	@Override
	public URL getURL() {
		return mDelegate.getURL();
	}

	@Override
	public boolean getInstanceFollowRedirects() {
		return mDelegate.getInstanceFollowRedirects();
	}

	@Override
	public String getRequestMethod() {
		return mDelegate.getRequestMethod();
	}

	@Override
	public String getHeaderFieldKey(int pos) {
		return mDelegate.getHeaderFieldKey(pos);
	}

	@Override
	public String getHeaderField(int pos) {
		return mDelegate.getHeaderField(pos);
	}

	@Override
	public Map<String, List<String>> getRequestProperties() {
		return mDelegate.getRequestProperties();
	}

	@Override
	public String getContentEncoding() {
		return mDelegate.getContentEncoding();
	}

	/**
	 * Not part of HttpsURLConnection; exposes the delegate's flattened response headers.
	 */
	@SuppressWarnings({"SameParameterValue", "WeakerAccess"})
	public Map<String, String> getResponseHeaders(boolean decompress) {
		return mDelegate.getResponseHeaders(decompress);
	}
	@Override
	public void setUseCaches(boolean useCaches) {
		mDelegate.setUseCaches(useCaches);
	}

	@Override
	public boolean getUseCaches() {
		return mDelegate.getUseCaches();
	}
	
}
