package com.akamai.android.sdk.net;

import android.text.TextUtils;

import com.akamai.android.sdk.util.AnaUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * An instance of this class encapsulates one request of a multipath
 * connection against a single IPv4 or IPv6 server address, which is
 * chosen from the results of an {@link AkaResolver} lookup.
 */
class MultiPathRequest implements Runnable {

	public static final int TYPE_SINGLE_PATH = 0;
	public static final int TYPE_PRIMARY = 1;
	public static final int TYPE_SECONDARY = 2;
	public static final int TYPE_SINGLE_PATH_USING_MULTIPATH_WINNER = 3;

	public static final int DNS_LOCAL = 1;
	public static final int DNS_SECONDARY = 2;

	/**
	 * Assigned once per attempted IP in prepareRequest; holds the last attempt.
	 */
	private URLConnection mURLConnection;
	private final AkaURLConnection mParent;
	final int mDNSType;
	final String mDNS;
	private final int mRequestType;
	private String mServerToConnect;
	private boolean mAmITheWinner;

	private IOException mException;
	private boolean mIsError = false;
	
	private int mBytesRead = 0;
	private long mTTFB = 0;
	private boolean mIsAbortedByGhost;
	private int mAAAATries;
	private int mATries;

	/**
	 * Creates an instance bound to a parent connection, a DNS resolver type
	 * and a request type.
	 *
	 * @param parent
	 * @param dnsType
	 * @param dnsAddress
	 * @param requestType
	 */
	MultiPathRequest(AkaURLConnection parent, int dnsType, String dnsAddress, int requestType) {
		mParent = parent;
		mDNSType = dnsType;
		mDNS = dnsAddress;
		mRequestType = requestType;
	}

	@Override
	public String toString() {
		return "type: " + getDebugName() +
				", server: " + mServerToConnect +
				", winner: " + mAmITheWinner +
				", abortByGhost: " + mIsAbortedByGhost +
				", error: " + mIsError +
				", exception: " + getErrorString();
	}

	private String getErrorString() {
		if(mException != null) {
			return mException.toString();
		}
		if(TextUtils.isEmpty(mServerToConnect)) {
			return "No distinct IP";
		}
		return "";
	}

	private String getDebugName() {
		// Every type except PRIMARY is labelled SECONDARY, including the single-path types.
		return mRequestType == TYPE_PRIMARY ? "PRIMARY" : "SECONDARY";
	}

	void setWinner(boolean winner) {
		mAmITheWinner = winner;
	}

	/**
	 * Checks whether this request was aborted by the ghost server.
	 *
	 * @return True if the secondary request was aborted by the Ghost.
	 */
	boolean isAbortedByGhost() {
		return mIsAbortedByGhost;
	}
	
	boolean isWinner() {
		return mAmITheWinner;
	}
	
	int getRequestType() {
		return mRequestType;
	}

	/**
	 *
	 * @return IOException in case of any failure during this request
	 */
	IOException getException() {
		return mException;
	}

	URLConnection getConnection() {
		return mURLConnection;
	}	

	boolean isError() {
		return mIsError;
	}

	String getEndServerIp() {
		return mServerToConnect;
	}
	
	int getBytesRead() {
		return mBytesRead;
	}
	
	long getTTFB() {
		return mTTFB;
	}

	/**
	 * Closes this URLConnection
	 */
	void disconnect() {
		// The connection is cast to HttpURLConnection; a failed cast or disconnect error is
		// swallowed.
		if(mURLConnection != null) {
			try {
				((HttpURLConnection) mURLConnection).disconnect();
			} catch (Exception e) {
				//Ignore
			}
		}
	}

	/**
	 * Closes the input stream of this connection, if any.
	 */
	void closeInputStream() {
		if(mURLConnection != null) {
			InputStream stream = null;
			try {
				// Calling getInputStream can itself start the request if it has not run yet; any
				// failure is ignored.
				stream = mURLConnection.getInputStream();
				if(stream != null) {
					stream.close();
				}
			} catch (Exception e) {
				//Ignore
			}
		}
	}

	@Override
	public void run() {
		try {
			final String host = mParent.getURL().getHost();
			final AkaResolver resolver = new AkaResolver(this, host);
			resolver.run();
			List<String> ipAddresses;
			boolean isAAAA;
			String serverIP;
			// Two passes: primary resolver results, then secondary; an empty secondary list marks
			// the request as failed.
			for(int ii = 0; ii < 2; ii++) {
				if(ii == 0) {
					ipAddresses = resolver.getPrimaryResults();
					isAAAA = resolver.isPrimaryAAAA();
				} else {
					ipAddresses = resolver.getSecondaryResults();
					isAAAA = resolver.isSecondaryAAAA();
					if(ipAddresses.isEmpty()) {
						mIsError = true;
						return;
					}
				}
				// The tested-IP list is shared with the parent's other requests, so checking and
				// adding happen under the parent's lock to keep two requests off the same IP.
				Set<String> ipsTested = mParent.mIPTested;
				for(String ip : ipAddresses) {
					serverIP = "";
					synchronized (mParent) {
						if(!ipsTested.contains(ip)) {
							ipsTested.add(ip);
							serverIP = ip;
							if(isAAAA) {
								mAAAATries++;
							} else {
								mATries++;
							}
						}
					}
					// serverIP is reset for every entry, so entries already claimed are skipped.
					if(TextUtils.isEmpty(serverIP)) {
						//No untested IP address so far
						continue;
					}
					try {
						mServerToConnect = serverIP;
						boolean isSecure = mParent.mIsSecureRequest;
						prepareRequest(isSecure, mServerToConnect, host);
						int responseCode = ((HttpURLConnection)mURLConnection).getResponseCode();
						//Now only set this if we reach here successfully
						mException = null;
						mIsError = false;
						// A secondary that gets 204 with an abort marker in Akamai-Multi-Path
						// counts as aborted and as an error, not a winner.
						if(mRequestType == TYPE_SECONDARY && responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
							String contentHeaderVal = mURLConnection.getHeaderField("Akamai-Multi-Path");
							if(contentHeaderVal != null
									&& contentHeaderVal.toLowerCase().contains("abort")) {
								mIsAbortedByGhost = true;
								mIsError = true;
							}
						}
						// Returns after the first IP that produces any response code; an IOException
						// moves on to the next IP, and IPs claimed by the other request are skipped.
						return;
					} catch (IOException e) {
						mException = e;
						mIsError = true;
					}
				}
			}
			//No untested IP address led to a response
			mIsError = true;
		} catch (IOException e) {
			mException = e;
			mIsError = true;
		} finally {
			// The parent is always notified, on success, error or early return.
			mParent.onConnect(this);
		}
	}

	/**
	 * Returns 0 when no connection exists or the call fails.
	 */
	int getContentLength() {
		int len = 0;
		try {
			len = mURLConnection.getContentLength();
		} catch (Exception e) {
			//ignore
		}
		return len;
	}

	/**
	 * Stops after the first read that takes the total past maxLength, so up to 2047 bytes beyond
	 * it may be counted.
	 */
	void executeDownload(int maxLength) {
		BufferedInputStream inputStream = null;
		boolean isFirst = true;
		try {
			inputStream = new BufferedInputStream(mURLConnection.getInputStream());
			byte[] data = new byte[2048];
			int count;
			int total = 0;
			while (true) {
				count = inputStream.read(data);
				if(count == -1) {
					break;
				}
				if(isFirst) {
					// TTFB is an absolute UTC timestamp of the first data read, not a duration.
					mTTFB = AnaUtils.getCurrentUTCTimeInMillis();
					isFirst = false;
				}
				total += count;
				mBytesRead = total;
				if(total > maxLength) {
					break;
				}
			}
		} catch (Exception e) {
			//Ignore
		} finally {
			if(inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
					//ignore
				}
			}
		}
	}

	/**
	 * Sets up the URL connection for this request: the target URL, request
	 * headers, timeouts, streaming mode, method, any POST body and cookies.
	 * For plain HTTP the host in the URL is replaced by the server IP and sent
	 * in the Host header; for HTTPS the URL is kept and, without a proxy, the
	 * socket factory connects to the server IP.
	 *
	 * @param isSecure Whether the request is HTTPS
	 * @param serverToConnect Server IP to connect directly to
	 * @param hostName Hostname that is used to connect to server
	 * @throws IOException
	 */
	private void prepareRequest(boolean isSecure, String serverToConnect, String hostName) throws IOException {
		String urlString = mParent.mUrl_toString;
		if(!isSecure) {
			// IPv6 literals need brackets in a URL, e.g. 2001:db8::1 becomes [2001:db8::1].
			if(serverToConnect.contains(":")) {
				serverToConnect = "[" + serverToConnect + "]";
			}
			// replaceFirst treats hostName as a regex, and the first match may lie before the host
			// part of the URL.
			urlString = mParent.mUrl_toString.replaceFirst(hostName, serverToConnect);
		}
		URL url = AkaHttpUtils.getURLWithDefaultHandlers(urlString, isSecure);
		if(mParent.mProxy == null) {
			mURLConnection = url.openConnection();
		} else {
			mURLConnection = url.openConnection(mParent.mProxy);
		}

		if(!isSecure) {
			mURLConnection.setRequestProperty("Host", hostName);
		} else if(mParent.mProxy == null) {
			// HTTPS keeps the hostname in the URL for certificate checks and SNI, while the
			// factory connects to the chosen IP. Through a proxy the tunnel is kept, and the
			// proxy picks the address.
			CustomSSLSocketFactory factory = new CustomSSLSocketFactory(serverToConnect, hostName);
			((HttpsURLConnection) mURLConnection).setSSLSocketFactory(factory);
		}
		// Tells the server which request type this is, as its numeric value.
		mURLConnection.setRequestProperty("Akamai-Multi-Path", Integer.toString(mRequestType));
		if(mParent.mConnectTimeout != -1) {
			mURLConnection.setConnectTimeout(mParent.mConnectTimeout);
		}
		if(mParent.mReadTimeout != -1) {
			mURLConnection.setReadTimeout(mParent.mReadTimeout);
		}

		mURLConnection.setDoInput(mParent.getDoInput());
		mURLConnection.setDoOutput(mParent.getDoOutput());
		// Fixed length takes priority over chunked; -1 disables both.
		if(mParent.mFixedContentLength >= 0) {
			((HttpURLConnection)mURLConnection).setFixedLengthStreamingMode(mParent.mFixedContentLength);
		} else if(mParent.mChunkLength > 0) {
			((HttpURLConnection)mURLConnection).setChunkedStreamingMode(mParent.mChunkLength);
		}
		((HttpURLConnection)mURLConnection).setRequestMethod(mParent.mRequestMethod);
		// Parent headers are applied after Host and Akamai-Multi-Path, so they can overwrite them.
		if (mParent.mRequestHeaders != null && mParent.mRequestHeaders.size() > 0) {
			Set<Map.Entry<String, String>> entrySet = mParent.mRequestHeaders.entrySet();
			for (Map.Entry<String, String> entry : entrySet) {
				mURLConnection.setRequestProperty(entry.getKey(), entry.getValue());
			}
		}
		((HttpURLConnection)mURLConnection).setInstanceFollowRedirects(false);

		// The body is written before cookies are added.
		if(mParent.mRequestMethod.equals("POST") && mParent.mPostData != null) {
			OutputStream postStream = mURLConnection.getOutputStream();
			postStream.write(mParent.mPostData);
			postStream.flush();
			postStream.close();
		}
		AkaHttpUtils.addCookies(mURLConnection, mParent.getURL(), false);
	}

	public int getAAAATries() {
		return mAAAATries;
	}

	public int getATries() {
		return mATries;
	}

	static class CustomSSLSocketFactory extends SSLSocketFactory {
		private static final SSLSocketFactory sDelegateSocketFactory =
				(SSLSocketFactory) SSLSocketFactory.getDefault();
		private final String mEndServerIp;
		private final String mRequestHost;

		CustomSSLSocketFactory(String endServerIp, String requestHost) {
			mEndServerIp = endServerIp;
			mRequestHost = requestHost;
		}

		@Override
		public String[] getDefaultCipherSuites() {
			return sDelegateSocketFactory.getDefaultCipherSuites();
		}

		@Override
		public String[] getSupportedCipherSuites() {
			return sDelegateSocketFactory.getSupportedCipherSuites();
		}

		@Override
		public Socket createSocket(Socket s, String host, int port,
								   boolean autoClose) throws IOException {
			// The layered socket is discarded and a fresh TLS socket is opened to the target
			// instead.
			if (autoClose) {
				// we don't need the plainSocket
				s.close();
			}
			return createSocket(host, port);
		}

		@Override
		public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
			//Sockets for the request host go to the chosen server IP; other hosts are left as they are
			if(!host.equals(mRequestHost)) {
				return sDelegateSocketFactory.createSocket(host, port);
			}
			// Only the request host is redirected; the hostname passed on is dropped, so TLS
			// handshakes use the IP.
			return sDelegateSocketFactory.createSocket(mEndServerIp, port);
		}

		@Override
		public Socket createSocket(String host, int port, InetAddress localHost,
								   int localPort) throws IOException, UnknownHostException {
			// The local bind address and port are ignored.
			return createSocket(host, port);
		}

		@Override
		public Socket createSocket(InetAddress host, int port) throws IOException {
			// getHostName may do a reverse lookup, and the result is compared with the request
			// host.
			return createSocket(host.getHostName(), port);
		}

		@Override
		public Socket createSocket(InetAddress address, int port,
								   InetAddress localAddress, int localPort) throws IOException {
			return createSocket(address.getHostName(), port);
		}

		/**
		 * equals is overridden without hashCode, so equal factories may hash differently.
		 */
		@Override
		public boolean equals(Object obj) {
			if(this == obj) {
				return true;
			}
			if(obj instanceof CustomSSLSocketFactory) {
				CustomSSLSocketFactory other = (CustomSSLSocketFactory)obj;
				return mEndServerIp.equals(other.mEndServerIp) &&
						mRequestHost.equals(other.mRequestHost);
			}
			return false;
		}
	}
}
