/*
 * Lists three storage choices: internal, external, or PCD_DEFAULT.
 */
package com.akamai.android.sdk;

public enum StoragePreference {
    INTERNAL,
    EXTERNAL,
    PCD_DEFAULT
}
