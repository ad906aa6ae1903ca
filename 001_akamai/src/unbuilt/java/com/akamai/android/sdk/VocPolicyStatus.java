package com.akamai.android.sdk;

/**
 * Codes passed to VocStatusReceiver.onPolicyStatusFailure; POLICY_OK, value 0, is the default used
 * there when the extra carries no value, so 0 means no failure.
 */
public final class VocPolicyStatus {

	public static final int POLICY_OK                              = 0;    //status ok
	public static final int POLICY_LOW_BATTERY                     = 1;    //low battery
	public static final int POLICY_NO_WIFI                         = 2;    //no Wi-Fi
	public static final int POLICY_NOT_CHARGING                    = 3;    //charging not in progress
	public static final int POLICY_CACHE_FULL                      = 4;    //cache full
	public static final int POLICY_NO_NETWORK                      = 5;    //network unavailable
	public static final int POLICY_TOD_NOT_ALLOWED                 = 6;    //policy not allowed by time of day
	public static final int POLICY_DOWNLOAD_NOT_PERMITTED          = 7;    //download over Cellular not permitted
	public static final int POLICY_DAY_LIMIT_REACHED               = 8;    //daily download limit is reached 
	public static final int POLICY_INVALID_PRIORITY_FOR_CELL       = 9;    //current priority is not valid for Cellular, priority has to be changed to download
	
}
