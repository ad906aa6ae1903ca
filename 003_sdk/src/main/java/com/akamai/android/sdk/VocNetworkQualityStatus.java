package com.akamai.android.sdk;

import androidx.annotation.Keep;

import com.akamai.android.annotations.PublicApi;

/**
 * Encapsulates the current network quality measurement process.
 * 
 * @deprecated Use {@link MapNetworkQualityStatus MapNetworkQualityStatus} instead.
 */
@Deprecated
@PublicApi
@Keep
public final class VocNetworkQualityStatus extends MapNetworkQualityStatus {
}
