package com.akamai.android.sdk;

/**
 * Download network choice; NODOWNLOAD turns downloading off entirely.
 */
public enum VocNetworkPreference {
	
	WIFI,					//Download content only over WIFI
	CELLULAR,				//Download content only over Cellular Network
	WIFICELLULAR,			//Download content over Cellular or WIFI
	WIFI3G,					//Download content over only 3G Cellular
	NODOWNLOAD,				//Download not supported
}
