package com.akamai.android.sdk;

public enum VocVideoQualityPreference {
	
	/**
	 * Picks which rendition of a multi-rate file is used.
	 */
	LOWRES,		//To use Low resolution video files from a multi-rate file
	MEDRES,		//To use Medium resolution video files from a multi-rate file
	HIGHRES,	//To use High resolution video files from a multi-rate file
}
