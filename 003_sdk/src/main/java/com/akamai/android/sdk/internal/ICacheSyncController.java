/*
 * Declares four cache sync steps, from metadata download to web content.
 */
package com.akamai.android.sdk.internal;

interface ICacheSyncController {
    public boolean downloadMetadata();
    public void parseManifestAndInsertToDb();
    public void getConfig();
    public void downloadWebContent();
}
