/*
 * Callback whose onComplete receives a VocServiceResult; the default body ignores it.
 */
package com.akamai.android.sdk;

public class VocResultCallback {
	
	public void onComplete (VocServiceResult result)
	{

	}
}
