/*
 * Lists content scopes; only WEBCONTENT is not deprecated.
 */
package com.akamai.android.sdk.internal;

public enum MapScope {

    @Deprecated VIDEO,
    @Deprecated AUDIO,
    WEBCONTENT;

}
