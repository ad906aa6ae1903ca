/*
 * Maps each of the two supported cache eviction strategies to a short code and an SQL ORDER BY
 * fragment used to rank cached items.
 */
package com.akamai.android.sdk.model;

/**
 * Strategy to use when evicting already cached items to make space for new items.
 */
public enum AkaEvictionStrategy {
    /**
     * Ranks by access timestamp, oldest first, with ascending preference breaking ties; LFU ranks
     * by view count the same way.
     */
    Least_Recently_Used("LRU", "accessts ASC, preference ASC"),
    Least_Frequently_Used("LFU", "viewcount ASC, preference ASC");

    private final String shortName;
    private final String sortOrder;

    AkaEvictionStrategy(String name, String sortOrder) {
        this.shortName = name;
        this.sortOrder = sortOrder;
    }

    public String getShortName() {
        return this.shortName;
    }

    public String getSortOrder() {
        return this.sortOrder;
    }

    /**
     * Exact, case-sensitive match on the short code. Any other value throws
     * IllegalArgumentException, and a null argument throws NullPointerException.
     */
    public static AkaEvictionStrategy get(String shortName) {
        if (shortName.equals(Least_Recently_Used.shortName)) {
            return Least_Recently_Used;
        } else if (shortName.equals(Least_Frequently_Used.shortName)) {
            return Least_Frequently_Used;
        }
        throw new IllegalArgumentException("LRU/LFU supported");
    }
}
