package com.akamai.android.sdk;

import androidx.annotation.Keep;

import com.akamai.android.annotations.PublicApi;

/** @deprecated No longer used. */
@Deprecated
@PublicApi
@Keep
/**
 * MAP SDK can allow you to define download eligibility of media items for the following device connect settings -
 * Wi-Fi, Cellular, Wi-Fi & Cellular and no downloads.
 */
public enum VocNetworkPreference {
	/**
	 * Media items can be downloaded on Wi-Fi.
	 */
	@PublicApi
	@Keep
	WIFI,
	/**
	 * Media items can be downloaded on Cellular network.
	 */
	@PublicApi
	@Keep
	CELLULAR,
	/**
	 * Media items can be downloaded on Wi-Fi and Cellular network.
	 */
	@PublicApi
	@Keep
	WIFICELLULAR,
	/**
	 * Media items can be downloaded on Wi-Fi and 3G/LTE network
	 */
	@PublicApi
	@Keep
	WIFI3G,
	/**
	 * Media items should not be downloaded on any network
	 */
	@PublicApi
	@Keep
	NODOWNLOAD
}
