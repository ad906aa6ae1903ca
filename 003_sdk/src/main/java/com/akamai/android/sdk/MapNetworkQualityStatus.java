/*
 * Integer codes from -1 to 2 for the network quality that AkaMap.getNetworkQuality returns, plus a
 * mapping from a code to a display label.
 */
package com.akamai.android.sdk;

import androidx.annotation.Keep;

import com.akamai.android.annotations.PublicApi;

/**
 * Constants for the Map network quality
 *
 */
@PublicApi @Keep
public class MapNetworkQualityStatus {
    @PublicApi @Keep
    public static final int NA = -1;

    @PublicApi @Keep
    public static final int EXCELLENT = 0;

    @PublicApi @Keep
    public static final int GOOD = 1;

    @PublicApi @Keep
    public static final int POOR = 2;

    @PublicApi @Keep
    public static String valueOf(int networkQuality) {
        // Any code outside 0 to 2, such as 5, falls through to "NA", the same as -1.
        switch (networkQuality) {
            case EXCELLENT:
                return "Excellent";
            case GOOD:
                return "GOOD";
            case POOR:
                return "POOR";
            case NA:
            default:
                return "NA";
        }
    }
}
