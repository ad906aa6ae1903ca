package com.akamai.android.sdk;

public  final class VocNetworkQualityStatus {
	
	public static final int NA                          = -1;   //Not applicable
	public static final int EXCELLENT                   = 0;    //Network quality is excellent
	public static final int GOOD                        = 1;    //Network quality is good
	public static final int POOR                        = 2;    //Network quality is poor
	
	/**
	 * Any value other than 0, 1 or 2, including -1, maps to "NA"; note the mixed case of
	 * "Excellent" against "GOOD" and "POOR".
	 */
	public static String valueOf(int value){
		switch(value){
		case(EXCELLENT):
			return "Excellent";
		case(GOOD):
			return "GOOD";
		case(POOR):
			return "POOR";
		default:
			return "NA";
		}
	}
}
