/*
 * Sends one HTTP request through HttpURLConnection, with retries, manual handling of 301 redirects
 * and reporting to an AkaAsyncResponseHandler. Headers, an SSL socket factory and a hostname
 * verifier set beforehand are applied to every connection that executeWithRetry opens. Each
 * attempt opens a new connection. 5xx replies and exceptions are retried after a randomized wait
 * from getRetryIntervalMillis, and a 301 restarts the sequence at the Location URL. Any other
 * reply ends the loop with a single handler call. Failed URLs and status codes are also written to
 * shared preferences.
 */
package com.akamai.android.sdk.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.net.AkaSURLConnection;
import com.akamai.android.sdk.net.AkaURLConnection;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public abstract class HttpClient {
	/**
	 * Applied to every connection after the SDK marker headers, so an entry with the same name
	 * replaces x-akamai-log or x-user-type. An entity's Content-Type or Content-Encoding is set
	 * later and replaces an entry here.
	 */
	private Map<String, String> headers = new HashMap<>();
	private SSLSocketFactory sslSocketFactory;
	private HostnameVerifier hostnameVerifier;

	public void setUserAgent(String userAgent) {
		// An empty or null user agent is ignored, which keeps any earlier value.
		if (!TextUtils.isEmpty(userAgent))
			setHeader("User-Agent", userAgent);
	}

	public void setHeader(String name, String value) {
		// Both name and value must be non-empty; setting a name again replaces its earlier value.
		if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(value))
			headers.put(name, value);
	}

	public void setSSLSocketFactory(SSLSocketFactory sslSocketFactory) {
		this.sslSocketFactory = sslSocketFactory;
	}

	public void setHostNameVerifier(HostnameVerifier hostnameVerifier) {
		this.hostnameVerifier = hostnameVerifier;
	}

	/**
	 * redirectCount is the number of 301 hops already taken. With a null handler, the final
	 * exception is rethrown instead of being reported.
	 */
	void executeWithRetry(Context context, String reqUrl, String method, RequestEntity rEntity, AkaAsyncResponseHandler handler, int redirectCount) throws Exception {
		// Starting from 0, the fourth redirect hop reaches 4 and fails here with code -1 without
		// connecting, so at most three redirect targets are fetched.
		if (redirectCount == 4) {
			if (handler != null)
				handler.onFailure(-1, null, "Too Many Redirects".getBytes("UTF-8"), null);
			return;
		}

		// Each redirect hop gets its own fresh set of 4 attempts.
		int MAX_ATTEMPTS = 4;

		for (int i = 1; i <= MAX_ATTEMPTS; i++) {
			// These are reset on each attempt, so a failure report never carries values from an
			// earlier attempt.
			HttpURLConnection connection = null;
			int errCode = 0;
			Map<String,List<String>> respHeaders = null;
			byte[] responseBody = null;
			byte[] errRespChunks = null;
			try {
				connection = (HttpURLConnection) (new URL(reqUrl)).openConnection();

				// Only the SDK's own connection classes get these marker headers.
				if (connection instanceof AkaSURLConnection || connection instanceof AkaURLConnection) {
					connection.setRequestProperty("x-akamai-log", "false");
					connection.setRequestProperty("x-user-type", "sdk");
				}

				if (connection instanceof HttpsURLConnection) {
					if (sslSocketFactory != null)
						((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
					if (hostnameVerifier != null)
						((HttpsURLConnection) connection).setHostnameVerifier(hostnameVerifier);
				}

				// A 60 s read timeout and a 20 s connect timeout; when either expires it throws
				// and is retried like any other exception.
				connection.setReadTimeout(60000);
				connection.setConnectTimeout(20000);
				connection.setUseCaches(false);
				connection.setRequestMethod(method);
				// Redirects are handled below so that the 301 Location can be inspected and the
				// hop count enforced.
				connection.setInstanceFollowRedirects(false);

				for (Map.Entry<String, String> entry : headers.entrySet()) {
					connection.setRequestProperty(entry.getKey(), entry.getValue());
				}

				// Only POST writes a body. A POST with no entity or a null body is sent with
				// output enabled and nothing written.
				if (method.equals("POST")) {
					connection.setDoOutput(true);

					if (rEntity != null) {
						String ctype = rEntity.getContentType();
						if (!TextUtils.isEmpty(ctype))
							connection.setRequestProperty("Content-Type", ctype);

						String cencoding = rEntity.getContentEncoding();
						if (!TextUtils.isEmpty(cencoding))
							connection.setRequestProperty("Content-Encoding", cencoding);

						byte[] body = rEntity.getBody();
						if (body != null) {
							// Fixed-length streaming sends the body without buffering it, and the
							// bytes written must match body.length exactly.
							connection.setRequestProperty("Content-Length", Long.toString(body.length));
							connection.setFixedLengthStreamingMode(body.length);
							OutputStream out = null;
							try {
								out = connection.getOutputStream();
								out.write(body);
							} finally {
								if (out != null) {
									out.close();
								}
							}
						}
					}
				}

				// errCode stays 0 if anything above throws, and 0 is then the code stored and
				// reported after the final exception.
				errCode = connection.getResponseCode();
				// A 5xx waits and retries. On the last attempt it reports failure with null
				// headers and a null body, since neither is read for 5xx.
				if (errCode >= 500 && errCode < 600) {
					if (i != MAX_ATTEMPTS) {
						Logger.d("HttpClient: Request failed with response code " + errCode + ", Retry: "+i);
						Thread.sleep(getRetryIntervalMillis(i));
						continue;
					}
					if (handler != null) {
						try {
							handler.onFailure(errCode, respHeaders, responseBody, null);
						} catch (Exception e1) {
							Logger.d("HttpClient: Exception onFailure: ", e1);
						}
					}
					break;
				}

				respHeaders = connection.getHeaderFields();
				// Only 301 is followed; other 3xx codes fall through to the failure branch. If the
				// target path contains /Anaina/, its host is saved as server_ip_address before the
				// redirect is followed.
				if (errCode == 301) {
					String location = connection.getHeaderField("Location");
					if (!TextUtils.isEmpty(location)) {
						if(location.contains("/Anaina/")) {
							URL url = new URL(location);
							String ip = url.getHost();
							SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(context);
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString("server_ip_address", ip);
							editor.apply();
						}

						Logger.dd("HttpClient: Redirecting request from " + reqUrl + " to " + location);
						// Resends the same method and entity to the new URL with the hop count
						// raised by one; this call then returns without reporting anything itself.
						executeWithRetry(context, location, method, rEntity, handler, redirectCount + 1);
						return;
					} else {
						// A 301 without a Location falls through and is reported as a failure
						// below.
						Logger.d("HttpClient: location parameter of the redirect response is empty or null");
					}
				}

				if (errCode >= 200 && errCode < 300) {
					if (handler != null) {
						// The body is read only when a handler will receive it.
						responseBody = readFully(connection.getInputStream());
						try {
							handler.onSuccess(errCode, respHeaders, responseBody);
						} catch (Exception e1) {
							Logger.d("HttpClient: Exception onSuccess: ", e1);
						}
					}
				} else {
					// Any non-2xx reply that reaches this point, such as a 4xx or an unfollowed
					// 3xx, records its URL and code.
					SharedPreferences.Editor editor = VocAccelerator.getInstance().getSharedPreferences().edit();
					editor.putString("last_ctr_path_fail_url", reqUrl);
					editor.putInt("last_ctr_path_fail_ec", errCode);
					editor.apply();

					if (handler != null) {
						InputStream errStream = connection.getErrorStream();
						// The error stream may be absent, in which case onFailure gets null bytes.
						errRespChunks = errStream != null ? readFully(errStream) : null;
						try {
							handler.onFailure(errCode, respHeaders, errRespChunks, null);
						} catch (Exception e1) {
							Logger.d("HttpClient: Exception onFailure: ", e1);
						}
					}
				}

				// Every reply other than a retried 5xx or a followed 301 ends the loop here.
				break;
			} catch (Exception e) {
				// Exceptions from opening the URL, writing the body or reading the reply are
				// retried after the same randomized wait.
				if (i != MAX_ATTEMPTS) {
					Logger.d("HttpClient: Request failed with exception " + e +", Retry: "+ i);
					Thread.sleep(getRetryIntervalMillis(i));
				} else {
					if (handler != null) {
						try {
							// The failure is recorded and reported only when there is a handler;
							// with none, the exception propagates to the caller.
							SharedPreferences.Editor editor = VocAccelerator.getInstance().getSharedPreferences().edit();
							editor.putString("last_ctr_path_fail_url", reqUrl);
							editor.putInt("last_ctr_path_fail_ec", errCode);
							editor.apply();

							handler.onFailure(errCode, respHeaders, errRespChunks, e);
						} catch (Exception ex) {
							Logger.d("HttpClient: Exception onFailure: ", ex);
						}
					} else
						throw e;
				}
			} finally {
				// Runs after every attempt, including retried ones, and after a redirect's nested
				// call returns.
				if (connection != null)
					connection.disconnect();
			}
		}
	}

	/**
	 * Picks a random wait that grows with the retry number; any value other than 1 to 3 uses the
	 * first range. For retry 1, nextInt(10-1+2) gives 0..10, plus 1 gives 1..11, and times 2000
	 * gives 2000 to 22000 ms. Retry 2 gives 11..22 times 3000, which is 33000 to 66000 ms. Retry 3
	 * gives 21..33 times 4000, which is 84000 to 132000 ms.
	 */
	public static int getRetryIntervalMillis(int retry) {
		int multiplier = 0;
		int min = 0, max =0, delta = 2;
		Random r = new Random();
		switch (retry) {
			case 1:
				min = 1;
				max = 10;
				delta = 2;
				multiplier = 1000 * delta;
				break;
			case 2:
				min = 11;
				max = 20;
				delta = 3;
				multiplier = 1000 * delta;
				break;
			case 3:
				min = 21;
				max = 30;
				delta = 4;
				multiplier = 1000 * delta;
				break;
			default:
				min = 1;
				max = 10;
				delta = 2;
				multiplier = 1000 * delta;
				break;
		}

		return (r.nextInt(max - min + delta) + min) * multiplier;
	}

	/**
	 * Copies the stream in 8 KB chunks until end of stream, and closes the stream even when
	 * reading fails.
	 */
	byte[] readFully(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[8192];
			int len;
			while ((len = is.read(buffer, 0, buffer.length)) != -1) {
				bos.write(buffer, 0, len);
			}

			bos.flush();

			bos.close();
			byte[] bValue = bos.toByteArray();

			return bValue;
		} finally {
			is.close();
		}
	}
}
