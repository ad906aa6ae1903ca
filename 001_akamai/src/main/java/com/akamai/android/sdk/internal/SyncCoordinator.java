/*
 * Maps the FeedSource calls onto a web-content downloader built with the sync flag false and a
 * feed parser: open runs the downloader's downloadContent, sync calls its prepare, delete passes
 * the guid to its onStatus, and flush runs the parser. lookupIds returns a new empty list on each
 * call and size reports zero.
 */
package com.akamai.android.sdk.internal;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

class SyncCoordinator implements FeedSource {
    private Context context;
    private WebContentDownloader manifestDownloader;
    private WebFeedContentParser scheduler;

    SyncCoordinator(Context applicationContext) {
        this.context = applicationContext;
        manifestDownloader = new WebContentDownloader(context, false);
        scheduler = new WebFeedContentParser(context);
    }

    @Override
    public AbstractContentDownloader.DownloadResult open(boolean forced, String guid) {
        return manifestDownloader.downloadContent(forced, guid);
    }

    @Override
    public List<String> lookupIds(String[] guids) {
        // always empty
        return new ArrayList<>();
    }

    @Override
    public void sync() {
        manifestDownloader.prepare();
    }

    @Override
    public void flush() {
        scheduler.parse();
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public void delete(String guid) {
        manifestDownloader.onStatus(guid);
    }
}
