/*
 * Hook that takes a feed item and a header map and returns the URL string to use.
 */
package com.akamai.android.sdk;

import com.akamai.android.sdk.model.AnaFeedItem;

import java.util.HashMap;

/**
 *  Token-Header Auth
 *
 */
public interface VocUrlTokenAuthInterface {
	public String getTokenizedUrl (AnaFeedItem item, HashMap<String , String> headerMap );
}
