/*
 * Runs an Apache HttpClient request on the calling thread with up to four attempts, waiting
 * between 5xx replies and exceptions for HttpClient.getRetryIntervalMillis. A 301 with a Location
 * rewrites the request URI and repeats without using up an attempt, up to four times. The final
 * response is returned whatever its status, and a non-2xx one records its URL and code in
 * preferences. The last attempt's exception is rethrown.
 */
package com.akamai.android.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.http.HttpClient;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaUtils;

import java.net.URI;
import java.net.URL;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;

public class AkaSyncHttpClient {
	private Context context;

	public AkaSyncHttpClient(Context context) {
		this.context = context;
	}

	public HttpResponse execute(HttpUriRequest request) throws Exception {
		HttpResponse response = null;
		int MAX_ATTEMPTS = 4;
		// Counts followed redirects starting from 1. Values 1 to 4 pass the check below, so four
		// redirects are followed and a fifth 301 is returned as is.
		int REDIR_ATTEMPTS = 1;
		for (int i = 1; i <= MAX_ATTEMPTS; i++) {
			try {
				// Automatic redirect handling is turned off so that a 301 is handled here.
				request.getParams().setParameter("http.protocol.handle-redirects", false);
				// A new client is built for each attempt.
				response = AkaHttpHelper.createSelfSignedHttpClient(context).execute(request);

				int httpResponse = response.getStatusLine().getStatusCode();
				if (httpResponse >= 500 && httpResponse < 600) {
					if (i != MAX_ATTEMPTS) {
						// The wait uses this object's monitor, so a notify on this instance also
						// ends it early. The continue leaves the synchronized block and starts the
						// next attempt.
						synchronized (this) {
							try {
								Logger.d("AkaSyncHttpClient: " + request.getURI().toString()
										+ " Request failed with " + httpResponse + "  Retrying: " + i);
								this.wait(HttpClient.getRetryIntervalMillis(i));
								continue;
							} catch (InterruptedException ex) {
								// interrupted while waiting: handle the current response
							}
						}
					}
				}

				// A 5xx on the last attempt, or after an interrupted wait, reaches this point and
				// is returned after being recorded as a failure.
				if (httpResponse == HttpStatus.SC_MOVED_PERMANENTLY) {
					Header h = response.getFirstHeader("Location");
					if (h != null && h.getValue() != null) {
						String location = h.getValue();

						// If the target path contains /Anaina/, its host is saved as
						// server_ip_address.
						if (location.contains("/Anaina/")) {
							URL url = new URL(location);
							String ip = url.getHost();
							SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(context);
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString("server_ip_address", ip);
							editor.apply();
						}

						Logger.d("HttpClient: Redirecting request from "
								+ request.getURI().toString() + " to " + location);
						// Only HttpGet and HttpPost requests get the new URI.
						if (request.getMethod().equalsIgnoreCase("GET") && request instanceof HttpGet) {
							((HttpGet) request).setURI(new URI(location));
						} else if (request.getMethod().equalsIgnoreCase("POST") && request instanceof HttpPost){
							((HttpPost) request).setURI(new URI(location));
						}
						if (REDIR_ATTEMPTS <= 4) {
                            // Undoing the loop's increment keeps redirects from using up the four
                            // attempts.
                            i--;
							REDIR_ATTEMPTS += 1;
							continue;
						}
					} else {
						Logger.d("AkaSyncHttpClient: location parameter of the redirect response is empty or null");
					}
				}

				// Any status outside 200-299 that ends the loop, including a 5xx on the last
				// attempt or an unfollowed 3xx, is stored as the last failure.
				if (httpResponse < HttpStatus.SC_OK || httpResponse >= HttpStatus.SC_MULTIPLE_CHOICES) {
					SharedPreferences.Editor editor = VocAccelerator.getInstance().getSharedPreferences().edit();
					editor.putString("last_ctr_path_fail_url", request.getURI().toString());
					editor.putInt("last_ctr_path_fail_ec", httpResponse);
					editor.apply();
				}

				break;
			} catch (Exception ex) {
				// Exceptions on earlier attempts wait and then retry, and an interrupted wait
				// retries at once.
				if (i == MAX_ATTEMPTS)
					throw ex;
				synchronized (this) {
					try {
						Logger.d("AkaSyncHttpClient: " + request.getURI().toString()
								+ " Cannot get connection, wait and attempt " + i);
						this.wait(HttpClient.getRetryIntervalMillis(i));
					} catch (InterruptedException ee) {
					}
				}
			}
		}

		return response;
	}
}
