package com.akamai.android.sdk;

import androidx.annotation.Keep;

import com.akamai.android.annotations.PublicApi;

/** @deprecated No longer used. */
@Deprecated
@PublicApi
@Keep
public final class VocPolicyStatus {
	/**
	 * The policy for downloading media items has been met.<br>
	 */
	@PublicApi
	@Keep
	public static final int POLICY_OK = 0;
	/**
	 * Battery level is low.
	 */
	@PublicApi
	@Keep
	public static final int POLICY_LOW_BATTERY = 1; // devicebattery
	/**
	 * Device is not connected to Wi-Fi.
	 */
	@PublicApi
	@Keep
	public static final int POLICY_NO_WIFI = 2; // no wifi

	/**
	 * Device is not connected to a power source either via battery or wall charger.
	 */
	@PublicApi
	@Keep
	public static final int POLICY_NOT_CHARGING = 3; // device not power source

	/**
	 * Maximum defined media cache size has been met.
	 */
	@PublicApi
	@Keep
	public static final int POLICY_CACHE_FULL = 4; // media cache full

	/**
	 * No network available.
	 */
	@PublicApi
	@Keep
	public static final int POLICY_NO_NETWORK = 5;

	/**
	 * Prefetch is not allowed by time of day.
	 */
	@PublicApi
	@Keep
	public static final int POLICY_TOD_NOT_ALLOWED = 6;

	/**
	 * Prefetch is not allowed by network type.
	 */
	@PublicApi
	@Keep
	public static final int POLICY_DOWNLOAD_NOT_PERMITTED = 7;
	/**
	 * Daily data limit reached
	 */
	@PublicApi
	@Keep
	public static final int POLICY_DAY_LIMIT_REACHED = 8;
	/**
	 * Network is cellular but the policy NETWORK_POLICY_LOW or NETWORK_POLICY_NO are selected.
	 */
	@PublicApi
	@Keep
	public static final int POLICY_INVALID_PRIORITY_FOR_CELL = 9;
}
