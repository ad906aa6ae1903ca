package com.akamai.android.sdk;

/**
 * Unchecked, so callers are not forced to catch it; the message is held in its own field, not
 * passed to super, so getMessage() returns null.
 */
public class VocServiceException extends RuntimeException {
	
	private int errorCode;
	private String errorMessage;
	
	/**
	 * Error codes carried by a VocServiceException.
	 * 
	 * EC_INVALID_REQUEST	the request was invalid
	 * EC_INVALID_FIELD_SET_FOR_FEED_ITEM	bad or missing required AnaFeedItem field values
	 * EC_CONTENT_PATH_INVALID	bad content path
	 */
	public final static int EC_UNKNOWN_ERROR 					= 1;
	public final static int EC_INVALID_REQUEST 					= 2;
	public final static int EC_INVALID_FIELD_SET_FOR_FEED_ITEM 	= 3;
	public final static int EC_CONTENT_PATH_INVALID 			= 4;
	
		
	/**
	 * errorCode is expected to be one of the EC_ constants above.
	 */
	public VocServiceException(int errorCode, String errorMessage) {
		super();
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}
	public int getErrorCode() {
		return errorCode;
	}
	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
	public String getErrorMessage() {
		return errorMessage;
	}
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	

}
