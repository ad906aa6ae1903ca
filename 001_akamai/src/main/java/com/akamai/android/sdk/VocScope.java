package com.akamai.android.sdk;

public enum VocScope {

	/**
	 * Content kinds the SDK can be set up to handle.
	 */
	VIDEO, 			//Video content is supported for usage
	AUDIO,			//Audio content is supported for usage
	WEBCONTENT		//Web content is supported for usage 

}
