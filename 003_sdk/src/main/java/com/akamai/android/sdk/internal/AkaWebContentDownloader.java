package com.akamai.android.sdk.internal;

import android.content.Context;

import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.util.AnaUtils;

import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads the web content (prefetch) items: {@link WebContentDownloader} queues them by policy,
 * priority and size, and each item is fetched by an {@link AnaResourceDownloadRunnable}.
 */
class AkaWebContentDownloader extends WebContentDownloader {

    AkaWebContentDownloader(Context context) {
        super(context, true);
    }

    void downloadWebContent() {
        prepare();
    }

    @Override
    ExecutorService downloadFeeds(AnaDownloadManager anaDownloadManager, LinkedHashMap<String, AnaFeedItem> itemsToDownload) {
        // Pool size comes from SETTINGS_MAX_THREADS_FOR_SYNC, or 2 when unset. A stored value
        // below 1 makes newFixedThreadPool throw IllegalArgumentException before any item is
        // submitted.
        ExecutorService executor = Executors.newFixedThreadPool(
                AnaUtils.getSDKSharedPreferences(context).getInt(AkaConstants.SETTINGS_MAX_THREADS_FOR_SYNC, 2));
        for (AnaFeedItem feed : itemsToDownload.values()) {
            executor.submit(new AnaResourceDownloadRunnable(feed, policyManager, context, false, false));
        }
        // shutdown lets the submitted downloads finish but accepts no more tasks, so callers can
        // await termination on the returned executor.
        executor.shutdown();
        return executor;
    }

    /**
     * Evicts expired and then least used or oldest items (eviction_strategy) while the cache is at
     * its threshold.
     */
    static void pruneCacheIfNeeded(Context context, AnaDownloadPolicyManager policyManager) {
        AkaWebContentDownloader downloader = new AkaWebContentDownloader(context);
        // The caller's policy manager is set before getIds runs.
        downloader.policyManager = policyManager;
        downloader.getIds();
    }
}
