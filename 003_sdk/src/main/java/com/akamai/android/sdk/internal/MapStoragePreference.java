package com.akamai.android.sdk.internal;

/**
 * Where cached items are stored; new code should use PCD_DEFAULT, since the other values are
 * deprecated.
 */
public enum  MapStoragePreference {

    /**
     * Store the item in the device’s internal storage.
     * Deprecated.
     */
    @Deprecated INTERNAL,
    /**
     * Store the item on an external storage device.
     * Deprecated.
     */
    @Deprecated EXTERNAL,
    /**
     * Store the item based on the storage access policy set in the PCD.
     * Default Enum
     */
    PCD_DEFAULT;
}
