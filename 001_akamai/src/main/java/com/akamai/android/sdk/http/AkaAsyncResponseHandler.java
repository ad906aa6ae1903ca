/*
 * Callbacks for one request: onSuccess for a 2xx reply with its body, and onFailure for every
 * other outcome.
 */
package com.akamai.android.sdk.http;

import java.util.List;
import java.util.Map;

public abstract class AkaAsyncResponseHandler {
	public abstract void onSuccess(int respCode, Map<String,List<String>> headers, byte[] responseBody);
	public abstract void onFailure(int respCode, Map<String,List<String>> headers, byte[] errorRespChunks, Throwable e);
}
