package com.akamai.android.sdk.internal;

/**
 * Release target of this build; the shipped build targets "production".
 */
class TargetVersion {
    /**
     * A compile-time constant, so classes reading it get the value inlined when they are compiled.
     */
    static final String TARGET_RELEASE_VOLUME = "production";
}
