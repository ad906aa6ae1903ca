/*
 * Lists two download orderings, PRIORITY and TIMESTAMP, carrying no other data.
 */
package com.akamai.android.sdk.model;

public enum VocDownloadOrder {
    PRIORITY, TIMESTAMP
}
