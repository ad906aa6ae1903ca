/*
 * Contract for a feed source that opens a manifest download, resolves selected ids and maintains
 * its stored entries.
 */
package com.akamai.android.sdk.internal;

import java.util.List;

interface FeedSource {
    AbstractContentDownloader.DownloadResult open(boolean manifestOnly, String manifest);
    List<String> lookupIds(String[] selectedIds);
    void sync();
    void flush();
    int size();
    void delete(String id);
}
