package com.akamai.android.sdk;

import androidx.annotation.Keep;

import com.akamai.android.annotations.PublicApi;

/** @deprecated No longer used. */
@Deprecated
@PublicApi
@Keep
public enum VocContentRelevance {
	/**
	 * High content relevance
	 */
	@Deprecated
	@PublicApi
	@Keep
	HIGHLYFOCUSED,
	/**
	 * Moderate content relevance
	 */
	@Deprecated
	@PublicApi
	@Keep
	BALANCED,
	/**
	 * Low content relevance
	 */
	@Deprecated
	@PublicApi
	@Keep
	BROADSELECTION
}
