package com.akamai.android.sdk;

public enum VocVideoContentType {
	
	/**
	 * Progressive download file.
	 */
	MP4,	//Progressive ,MediaPlayer Support
	HLS,	//HTTP Live Streaming, ExoPlayer Support
	DASH	//MPEG-DASH Support,ExoPlayer Support
	
}
