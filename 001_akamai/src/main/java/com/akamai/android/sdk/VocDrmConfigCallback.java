package com.akamai.android.sdk;

import android.annotation.TargetApi;

import com.akamai.android.sdk.model.AnaFeedItem;

import java.util.Map;

/**
 *  Akamai client app can implement this interface to set the HTTP header information on the licence request
 *
 */
@TargetApi(18)
public interface VocDrmConfigCallback {
	/**
	 *
	 *
	 * @param  item
	 *            AnaFeedItem object with info about the feed.
	 *
	 * @param  headers
	 *            Map of header name/header value pairs 
	 *
	 */
	public void configureLicenseRequest(AnaFeedItem item, Map<String,String> headers);
}
