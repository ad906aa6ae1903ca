/*
 * Runs HttpClient's retrying request logic on background threads. post and get return at once, and
 * results arrive only through the handler, which is called on a pool thread.
 */
package com.akamai.android.sdk.http;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AkaAsyncHttpClient extends HttpClient {
	/**
	 * A cached pool creates threads as needed and reuses idle ones, so concurrent calls do not
	 * queue behind one another.
	 */
	private ExecutorService executor = Executors.newCachedThreadPool();

	public void post(final Context context, final String url, final RequestEntity entity, final AkaAsyncResponseHandler handler) {
		// Checked on the caller's thread before any work is queued.
		if (handler == null)
			throw new IllegalArgumentException("responseHandler = null");
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// Starts the redirect count at 0 and passes the application context rather
					// than the caller's context.
					AkaAsyncHttpClient.super.executeWithRetry(context.getApplicationContext(), url, "POST", entity, handler, 0);
				} catch (Exception e) {
				}
			}
		});
	}

	public void get(final Context context, final String url, final AkaAsyncResponseHandler handler) {
		if (handler == null)
			throw new IllegalArgumentException("responseHandler = null");

		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// GET sends no entity.
					AkaAsyncHttpClient.super.executeWithRetry(context.getApplicationContext(), url, "GET", null, handler, 0);
				} catch (Exception e) {
				}
			}

		});
	}
}
