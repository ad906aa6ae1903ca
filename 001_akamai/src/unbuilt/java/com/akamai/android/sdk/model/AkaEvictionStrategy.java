/*
 * Names two eviction orders. Each pairs a short code with a sort-order clause: by access time or
 * by view count, then by preference, all ascending. get maps the exact, case-sensitive code back
 * to a constant, throws IllegalArgumentException for any other code, and cannot take null because
 * it calls equals on the argument.
 */
package com.akamai.android.sdk.model;

public enum AkaEvictionStrategy {
	Least_Recently_Used("LRU", "accessts ASC, preference ASC"), Least_Frequently_Used(
			"LFU", "viewcount ASC, preference ASC");
	private String shortName;
	private String sortOrder;

	private AkaEvictionStrategy(String sShortName, String strSortOrder) {
		shortName = sShortName;
		sortOrder = strSortOrder;
	}

	public String getShortName() {
		return shortName;
	}

	public static AkaEvictionStrategy get(String sValue) {
		if (sValue.equals("LRU")) {
			return Least_Recently_Used;
		} else if (sValue.equals("LFU")) {
			return Least_Frequently_Used;
		} else {
			throw new IllegalArgumentException("LRU/LFU supported");
		}

	}
	
	public String getSortOrder() {
		return sortOrder;
	}
}
