package com.akamai.android.sdk;

/**
 * {@link VocContentRelevance} constants describe the strictness
 * of matching resources to OTDs registered on the client.
 */

public enum VocContentRelevance {
    /**
     * Stored as "1" by VocConfigBuilder.contentRelevance; BALANCED is "2" and BROADSELECTION is
     * "3".
     */
    HIGHLYFOCUSED,

    BALANCED,

    BROADSELECTION
}
