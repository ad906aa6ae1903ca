/*
 * Holds one network quality sample (quality, round-trip time, network type and generation,
 * timestamp) as public fields. The fields start at -1, empty or 0 to mean unknown, and toString
 * formats the sample for logs.
 */
package com.akamai.android.sdk.internal;

import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.akamai.android.sdk.VocNetworkQualityStatus;

public class AnaNetworkQualityStatus {
    /* -1 means unknown */
    public int networkQuality = -1;
    public long rtt = -1;
    public int networkSubType = -1;
    public String networkGen = "";
    public int networkType = -1;
    public long timeStamp = 0;
    public final static String version = "tpv1";

    /**
     * Package-private, so only code in this package creates samples.
     */
    AnaNetworkQualityStatus () {}

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("ts: ");
        sb.append(timeStamp);
        sb.append(", quality: ");
        sb.append(VocNetworkQualityStatus.valueOf(networkQuality));
        sb.append(", rtt: ");
        sb.append(rtt);
        sb.append(", type: ");
        // Only the wifi and mobile types are named. The generation is appended for mobile when it
        // is set, and any other type prints n/a.
        if (networkType == ConnectivityManager.TYPE_WIFI)
            sb.append("wifi");
        else if (networkType == ConnectivityManager.TYPE_MOBILE) {
            sb.append("cell");
            if (!TextUtils.isEmpty(networkGen)) {
                sb.append(", subtype: ");
                sb.append(networkGen);
            }
        }
        else
            sb.append("n/a");

        return sb.toString();
    }
}
