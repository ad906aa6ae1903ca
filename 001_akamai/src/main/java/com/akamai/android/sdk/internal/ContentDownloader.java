/*
 * Refreshes provider and topic lists from a state store, then picks feed rows from the content
 * provider for download under a download policy, queues them through a shared download manager and
 * reports which queued ids end up resource-ready. downloadContent handles the manifest step: it
 * updates registration, syncs providers, topics and source thumbnails, and broadcasts when the
 * store reports the manifest downloaded. resolveUrls walks feed rows in download order, applies
 * subscription, priority and cache-space checks, unhides the chosen rows, starts a periodic
 * congestion check, fetches thumbnails and extra file groups, drops stale ids and hands the rest
 * to the download manager. The sync flag given at construction decides whether paused items may
 * still be queued and whether resolveUrls waits for the downloads.
 */
package com.akamai.android.sdk.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.akamai.android.amplite.media.AnaMediaJniWrapper;
import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.VocScope;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.model.AnaContentSource;
import com.akamai.android.sdk.model.AnaFeedCategory;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.model.AnaFileGroup;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

class ContentDownloader extends AbstractContentDownloader {
    /**
     * Mirrors the flag passed to the superclass; it lets paused items through in the non-prefetch
     * path, makes resolveUrls return without waiting on the executor, and lets it clear the
     * service's sync-in-progress flag when nothing was queued.
     */
    private boolean sync = false;

    ContentDownloader(Context context, boolean syncRequested) {
        super(context, syncRequested);
        this.sync = syncRequested;
    }

    @Override
    DownloadResult downloadContent(boolean forced, String guid) {
        // forced and guid are not used here; the result only carries whether the manifest was
        // downloaded, and the registration update runs before the manifest sync and only when VOC
        // registration exists.
        DownloadResult downloadResult = new DownloadResult();
        if (isVocRegistered()) {
            int regResult = stateStore.registerUpdate(false, null, true, false, false);
            Logger.d("AnaVocContentDownloader: regUpdate: " + describeResult(regResult));
        }
        // manifestDownloaded is set true when the manifest is reported downloaded, and the manifest broadcast
        // goes out only in that case.
        if (syncManifest()) {
            context.sendBroadcast(AnaStatusHelper.createManifestDownloadedIntent(context));
            downloadResult.setManifestDownloaded(true);
        } else {
            downloadResult.setManifestDownloaded(false);
        }
        return downloadResult;
    }

    @Override
    protected List<String> resolveUrls(String[] guids) {
        // totalSize holds the remaining bytes of every item accepted so far, so each later cache
        // check asks for room for the whole batch; skipped counts items refused by the per-item
        // check, which do not end the scan.
        long totalSize = 0;
        int skipped = 0;
        List<String> downLoadList = new ArrayList<>();
        // update feed sources list
        loadContentSources();
        String select = null;
        ArrayList<AnaFeedItem> items = new ArrayList<>();
        // A null guids array leaves select null, so every feed row is considered; otherwise only
        // the listed ids are read.
        if (guids != null) {
            select = AnaProviderContract.getIdSelectionClause(new ArrayList<>(Arrays.asList(guids)));
        }
        String orderBy = AnaUtils.getDownloadOrderClause(context);
        Uri uri = Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString());
        Cursor cursor = context.getContentResolver().query(uri, null, select, null, orderBy);
        AnaDownloadManager downloadManager = AnaDownloadManager.getInstance(context);
        try {
            // This policy result is checked once before the scan and any value but OK skips every
            // row; inside the loop the same variable is reused for the per-item cache check, so
            // its final value, logged and used for stale pruning below, is the last check made.
            int policyResult = policyManager.isDownloadPermitted();
            if (cursor != null) {
                cursor.moveToFirst();
                boolean prefetchReportedOnce = false;
                ArrayList<AnaFeedCategory> subCategories = AnaServiceUtil.getCategories(context);
                policyManager.verifyDayUsageTimestamp();
                policyManager.dailyUsagePrefs();

                if (policyResult == AnaDownloadPolicyManager.POLICY_OK) {
                    while (!cursor.isAfterLast()) {
                        AnaFeedItem feedItem = new AnaFeedItem(cursor);
                        long capSize;
                        int maxDurationToCache = AnaUtils.getMaxDurationToCache(context, feedItem.getId());
                        AnaContentSource cSource = contentSources.get(feedItem.getProvider());
                        boolean eligible = cSource != null && cSource.isSubscriptionStatus();
                        // A row is considered when its provider source is subscribed or it is
                        // marked for download, it is not marked for delete, it still needs work
                        // (marked, not yet ready, or web-content scope, which is re-examined even
                        // when ready), and the policy manager accepts its priority.
                        if ((eligible || feedItem.isMarkedForDownload()) && !feedItem.isMarkedForDelete() &&
                                (feedItem.isMarkedForDownload() || !feedItem.isResourceReady() || feedItem.getScope() == MapScope.WEBCONTENT) && policyManager.isAcceptedPriority(feedItem.getPriority())) {
                            capSize = feedItem.getSize();
                            // HLS media items might have longer durations and causes cap calculation to fail
                            // calculate the bitrate and estimate the media size
                            if (maxDurationToCache > 0 && AnaUtils.isFeedTypeHLSOrDASH(feedItem.getType()) &&
                                    feedItem.getDuration() > maxDurationToCache) {
                                // Worked example: size 600 MB, duration 3600, max duration 600
                                // gives capSize 600 / 3600 * 600 = 100 MB, so only the part that
                                // will be cached counts toward the cache check.
                                capSize = (long) ((double) feedItem.getSize() / feedItem.getDuration() * maxDurationToCache);
                            }
                            long downloadedSize = AnaUtils.getBytesDownloaded(context, feedItem);
                            // The requested space is the batch total plus this item's remaining
                            // bytes; with totalSize 50, capSize 100 and 30 already downloaded it
                            // asks for 120, and a null path means there is no room.
                            String localUrl = AnaUtils.getSourcePathForfeedItem(context, feedItem, totalSize + capSize - downloadedSize);
                            // 4 when no local path is available for the item
                            policyResult = localUrl == null ? AnaDownloadPolicyManager.POLICY_CACHE_FULL : AnaDownloadPolicyManager.POLICY_OK;
                            if (policyResult == AnaDownloadPolicyManager.POLICY_OK) {
                                // The item must also be in a subscribed category (or marked for
                                // download) and must not already have a runnable in the download
                                // manager, so an id already being downloaded is not queued again;
                                // only then does its remaining size join totalSize.
                                if ((AnaServiceUtil.isItemInSubscribedCategory(subCategories, feedItem) || feedItem.isMarkedForDownload()) &&
                                        downloadManager.getRunnable(feedItem.getId()) == null) {
                                    totalSize = totalSize + (capSize - downloadedSize);
                                    items.add(feedItem);
                                    downLoadList.add(feedItem.getId());
                                }
                            } else {
                                if (policyResult == AnaDownloadPolicyManager.POLICY_CACHE_FULL) {
                                    DownloadStatusUpdater.onFeedDownloadFailed(context, feedItem.getId(), 6, "");
                                } else {
                                    DownloadStatusUpdater.onFeedDownloadFailed(context, feedItem.getId(), 5, "");
                                }
                                if (policyResult == AnaDownloadPolicyManager.POLICY_DAY_LIMIT_REACHED &&
                                        AnaUtils.isPrefetchAllowed(context) && !prefetchReportedOnce) {
                                    prefetchReportedOnce = true;
                                    context.sendBroadcast(AnaStatusHelper.createPolicyResultIntent(context, policyResult));
                                }
                                if (policyResult != AnaDownloadPolicyManager.POLICY_INVALID_PRIORITY_FOR_CELL &&
                                        policyResult != AnaDownloadPolicyManager.POLICY_CACHE_FULL) {
                                    Logger.d("AnaVocContentDownloader: PCD Content: Done queueing for download " +
                                            policyResult + " size " + downLoadList.size());
                                    break;
                                }
                                // The refused item is counted and the scan continues with the next
                                // row.
                                skipped++;
                            }
                        }
                        cursor.moveToNext();
                    }
                } else {
                    // When the policy refuses up front no row is examined, listeners receive the
                    // policy code, and downLoadList stays empty so nothing is unhidden and no
                    // timer is scheduled.
                    context.sendBroadcast(AnaStatusHelper.createPolicyResultIntent(context, policyResult));

                }
                cursor.close();
            }

            // The timer is created every time and cancelled near the end, but it only runs when
            // something was queued and congestion control is enabled: first after one second, then
            // every poll interval converted from seconds to milliseconds (30 becomes 30000).
            int initDelay = 1000;
            long downloadPeriod = AnaUtils.getCongestionPollInterval(context);
            long delayMillis = downloadPeriod * 1000L;
            Timer congestionTimer = new Timer();
            if (downLoadList.size() > 0) {
                ContentValues values = new ContentValues();
                // Queued rows are made visible by setting hidden to 0 before their downloads are
                // started.
                values.put("hidden", 0);
                context.getContentResolver().update(AnaProviderContract.CONTENT_URI_FEEDS, values,
                        AnaProviderContract.getIdSelectionClause(downLoadList), null);

                CongestionDetector congestionDetector = CongestionDetector.getInstance(context);
                // The shared detector is reset before the periodic checks begin for the new batch.
                congestionDetector.resetStatus();
                if (AnaUtils.isCongestionControlEnabled()) {
                    congestionTimer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            CongestionDetector congestionDetector = CongestionDetector.getInstance(context);
                            congestionDetector.detectCongestion();
                        }
                    }, initDelay, delayMillis);
                }
            }

            // Thumbnails and extra files are fetched for every accepted item, including ones later
            // left out as stale or paused; extra files run on their own thread, so this call does
            // not wait for them.
            ArrayList<AnaFeedItem> finalList = new ArrayList<AnaFeedItem>(items);
            downloadThumbnails(finalList);
            downloadExtraFiles(finalList);
            Set<String> staleFeedIds = new HashSet<>();

            // Stale pruning runs only when prefetch is allowed and either something was accepted
            // or the last cache check reported the cache full; otherwise staleFeedIds stays empty
            // and excludes nothing.
            if (AnaUtils.isPrefetchAllowed(context) && (items.size() > 0 || policyResult == AnaDownloadPolicyManager.POLICY_CACHE_FULL)) {
                staleFeedIds = getStaleFeedIds();
            }
            // initialize VMX if not done yet
            if (!AnaMediaJniWrapper.getInstance().isVmxInitialized()) {
                try {
                    AnaUtils.setupVmx(context);
                } catch (Exception e) {
                    Logger.e("AnaVocContentDownloader: setupVmx", e);
                }
            }
            List<AnaFeedItem> readyList = null;
            // Under the Gfntv theme nothing is handed to the download manager and readyList stays
            // null.
            if (!AnaUtils.isAppThemeGfntv(context)) {
                // The prefetch path drops paused and sync-pending items; the other path also
                // requires status 1 and lets paused items through during a sync run.
                if (AnaUtils.isPrefetchAllowed(context)) {
                    readyList = selectPrefetchItems(staleFeedIds, items);
                } else {
                    Logger.d("AnaVocContentDownloader: prefetch not allowed");
                    readyList = selectDownloadItems(staleFeedIds, items);
                }

                Logger.d("AnaVocContentDownloader: PCD Content Queued for download  " + readyList.size()
                        + " skip " + skipped + " policy  " + policyResult + " pruned " + staleFeedIds.size());

                if (!readyList.isEmpty()) {
                    ExecutorService executorService = downloadManager.downloadFeeds(readyList, sync);
                    // For a non-sync run the executor is shut down and awaited with no practical
                    // time limit, so the method returns only after the queued downloads end; a
                    // sync run returns at once, and an interrupt just ends the wait.
                    if (executorService != null && !sync) {
                        try {
                            executorService.shutdown();
                            executorService.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
                        } catch (InterruptedException ignored) {

                        }
                    }
                }
            }

            // A sync run that queued nothing, including the Gfntv case where readyList is null,
            // clears the service's sync-in-progress flag here.
            if ((readyList == null || readyList.isEmpty()) && sync) {
                AnaCacheService.setSyncInProgress(false);
            }
            Logger.d("AnaVocContentDownloader: PCD Content: Done");
            AnaCacheService.setAbortedServerNotification(context, false);
            congestionTimer.cancel();
        } catch (Exception e) {
            Logger.e("AnaVocContentDownloader: Exception on downloadContent ", e);
        }
        return getReadyFeedIds(downLoadList);
    }

    /**
     * @param staleFeedIds ids of items to exclude.
     * @param items        candidate items; paused ones are excluded.
     * @return List of Media Items considered for prefetch.
     */
    private List<AnaFeedItem> selectPrefetchItems(Set<String> staleFeedIds, ArrayList<AnaFeedItem> items) {
        List<AnaFeedItem> readyList = new ArrayList<>();
        for (AnaFeedItem feedItem : items) {
            // Sync-pending items are left out too, and the input order is kept.
            if (!staleFeedIds.contains(feedItem.getId()) &&
                    !feedItem.isDownloadPaused() && feedItem.getSyncPending() == 0) {
                readyList.add(feedItem);
            }
        }
        return readyList;
    }

    /**
     * This returns list of downloadable items.
     * The order of items is maintained the same as the incoming list.
     *
     * @param staleFeedIds ids of items to exclude.
     * @param items        items to download.
     * @return List of feed items to download.
     */
    private List<AnaFeedItem> selectDownloadItems(Set<String> staleFeedIds, ArrayList<AnaFeedItem> items) {
        List<AnaFeedItem> readyList = new ArrayList<>();
        for (AnaFeedItem feedItem : items) {
            // Only rows whose status value is 1, with no sync pending, pass, and isEligible adds
            // the paused check outside sync runs.
            if (!staleFeedIds.contains(feedItem.getId()) &&
                    feedItem.getStatus() == 1 &&
                    feedItem.getSyncPending() == 0 &&
                    isEligible(feedItem)) {
                readyList.add(feedItem);
            }
        }
        return readyList;
    }

    /**
     * This returns true if the item is eligible for download.
     * When sync request comes feedItem's paused flag must be ignored.
     *
     * @param feedItem to check
     * @return true if download eligible. false if not eligible.
     */
    private boolean isEligible(AnaFeedItem feedItem) {
        if (sync) {
            return true;
        } else {
            return !feedItem.isDownloadPaused();
        }
    }

    private boolean syncManifest() {
        // Providers, topics and source thumbnails are refreshed only when the store returns a
        // provider list, but the return value comes from the store either way, so it can be true
        // even when nothing was refreshed in this call.
        JSONArray topics = stateStore.fetchProviderList();
        if (topics != null) {
            AnaServiceUtil.updateProviderList(context, topics);
            updateTopics(stateStore.fetchTopicList());
            Map<String, AnaContentSource> sources = AnaServiceUtil.getContentSources(context);
            for (AnaContentSource c : sources.values()) {
                downloadThumbnail(c.getThumbFile());
            }
        }
        return stateStore.isManifestDownloaded();
    }

    private List<String> getReadyFeedIds(List<String> downLoadList) {
        // Re-reads the queued rows after the downloads and keeps the ids marked resource-ready; no
        // order clause is passed, so the result follows the provider's default order, not download
        // order.
        String select = AnaProviderContract.getIdSelectionClause(downLoadList);
        Uri uri = Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString());
        Cursor cursor = context.getContentResolver().query(uri, null, select, null, null);
        List<String> readyList = new ArrayList<>();
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                AnaFeedItem feedItem = new AnaFeedItem(cursor);
                if (feedItem.isResourceReady()) {
                    readyList.add(feedItem.getId());
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
        return readyList;
    }

    protected Set<String> getStaleFeedIds() {
        // Stale rows are deleted first, then their ids go through pruneCache, and the result
        // becomes the set excluded from both download lists.
        return pruneCache(removeStaleFeedsHelper());
    }

    /*
         * Delete the old feeds of type video or audio that are not downloaded and return their ids
         */
    private Set<String> removeStaleFeedsHelper() {
        Set<String> feedIdList = new HashSet<>();
        // Without prefetch permission nothing is queried or deleted and an empty set comes back.
        if (!AnaUtils.isPrefetchAllowed(context)) {
            return feedIdList;
        }
        List<String> values = new ArrayList<>();
        values.add(VocScope.AUDIO.name());
        values.add(VocScope.VIDEO.name());
        // Only rows whose scope is AUDIO or VIDEO are examined.
        String select = AnaProviderContract.getSelectionClauseByName("scope", values);

        Uri uri = Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString());
        Cursor cursor = context.getContentResolver().query(uri, null, select, null, null);
        long currentTimeStamp = AnaUtils.getCurrentUTCTimeInMillis();
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                AnaFeedItem feedItem = new AnaFeedItem(cursor);
                if (!feedItem.isResourceReady()) {
                    // older than one day
                    if (currentTimeStamp - feedItem.getCreationTimestamp() > 86400000L) {
                        // delete stale feeds only if they are not saved
                        if (feedItem.getSavedStatus() != 1) {
                            Logger.d("AnaVocContentDownloader: Removing old content " + currentTimeStamp + " " + feedItem.getCreationTimestamp() + feedItem.getTitle());
                            // A row created 25 hours ago that is not ready and not saved
                            // qualifies; its deletable set may hold more ids than its own, and all
                            // collected ids are removed in one delete after the scan.
                            final Set<String> deleteableItems = AnaServiceUtil.getDeletableFeedIds(feedItem, context);
                            for (String id : deleteableItems) {
                                feedIdList.add(id);
                            }
                        }
                    }
                }
                cursor.moveToNext();
            }
            if (feedIdList.size() > 0) {
                context.getContentResolver().delete(AnaProviderContract.CONTENT_URI_FEEDS, AnaProviderContract.getIdSelectionClause(feedIdList), null);
            }
            cursor.close();
        }
        return feedIdList;
    }


    /**
     * The thread is started and not joined, so the caller continues while file groups are fetched.
     */
    private void downloadExtraFiles(final List<AnaFeedItem> items) {
        Logger.d("AnaVocContentDownloader: downloading extra files: " + items.size());
        Thread fetcherThread = new Thread(new Runnable() {
            @Override
            public void run() {
                fetchFileGroups(items);
            }
        });
        fetcherThread.start();
    }

    private void fetchFileGroups(List<AnaFeedItem> items) {
        for (AnaFeedItem feedItem : items) {
            final String path = VocUtils.getMediaPath(context, feedItem);
            final String feedId = feedItem.getId();
            String select = "feedid=?";
            String[] selectArgs = new String[1];
            selectArgs[0] = feedId;
            Cursor cursor = context.getContentResolver().query(AnaProviderContract.FILEGROUP_URI, null, select, selectArgs, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        AnaFileGroup fileGroup = new AnaFileGroup(context, cursor);
                        // A file group whose url equals the item's thumbnail is not downloaded
                        // here; rows with the group's current filename get the thumbnail file name
                        // instead.
                        if (fileGroup.getUrl().equals(feedItem.getThumbFile())) {
                            String whereClause = "filename=?";
                            String[] selectionArgs = new String[1];
                            selectionArgs[0] = fileGroup.getFileName();
                            ContentValues values = new ContentValues();
                            values.put("filename", feedItem.getThumbFileName());
                            context.getContentResolver().update(AnaProviderContract.FILEGROUP_URI, values, whereClause, selectionArgs);
                        } else {
                            // Other groups are fetched only when not ready, marked for auto
                            // download and with a filename; the resolved file must lie inside the
                            // media path (a name such as "../x" is skipped) and an existing file
                            // is left alone.
                            if (!fileGroup.isResourceReady() && fileGroup.isAutoDownload() && !TextUtils.isEmpty(fileGroup.getFileName())) {
                                File file = new File(path + fileGroup.getFileName());
                                if (!isWithin(path, file)) {
                                    Logger.d("AnaVocContentDownloader: skipping file outside media path " + fileGroup.getFileName());
                                } else if (!file.exists()) {
                                    if (downloadToFile(fileGroup.getUrl(), file, feedItem)) {
                                        String whereClause = "filename=?";
                                        String[] selectionArgs = new String[1];
                                        selectionArgs[0] = fileGroup.getFileName();
                                        ContentValues values = new ContentValues();
                                        // resourceready is set only after downloadToFile reports
                                        // success, and every row with this filename is updated.
                                        values.put("resourceready", true);
                                        context.getContentResolver().update(AnaProviderContract.FILEGROUP_URI, values, whereClause, selectionArgs);
                                    }
                                }
                            }
                        }
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        }
    }

    private void downloadThumbnail(String uri) {
        if (!TextUtils.isEmpty(uri)) {
            String path = VocUtils.getDataPath(context);
            // The thumbnail is stored in the data directory under the last segment of its uri,
            // while the fetch uses the server base url with the uri appended.
            File file = new File(path + Uri.parse(uri).getLastPathSegment());
            if (isWithin(path, file) && !file.exists()) {
                downloadToFile(getServerUrl() + uri, file, null);
            }
        }
    }

    /**
     * Compares canonical paths and adds a separator to the base, so a base of /data/media rejects
     * /data/media2/x; any IOException counts as outside.
     */
    private static boolean isWithin(String basePath, File file) {
        try {
            String base = new File(basePath).getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }


    /**
     * Reconciles the topic table with the given list: new names are inserted with subscribed 0,
     * names already present keep their rows untouched, and stored names missing from the list are
     * deleted; a JSON error stops before any deletion, and a null list leaves the table unchanged.
     */
    private void updateTopics(final JSONArray topics) {
        Uri uri = Uri.parse(AnaProviderContract.FEED_TOPICS_URI.toString());
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        Set<String> existingNames = new HashSet<>();
        String topicName = "";
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                existingNames.add(cursor.getString(cursor.getColumnIndex("_id")));
                cursor.moveToNext();
            }
            cursor.close();
        }
        if (topics != null) {
            int n = topics.length();
            try {
                for (int i = 0; i < n; ++i) {
                    ContentValues values = new ContentValues();
                    topicName = topics.getString(i);
                    if (!existingNames.contains(topicName)) {
                        values.put("_id", topics.getString(i));
                        values.put("subscribed", 0);
                        context.getContentResolver().insert(AnaProviderContract.FEED_TOPICS_URI, values);
                    } else {
                        existingNames.remove(topicName);
                    }
                }
                for (String id : existingNames) {
                    context.getContentResolver().delete(AnaProviderContract.FEED_TOPICS_URI,
                            "_id=?", new String[]{id});
                }
            } catch (JSONException e) {
                Logger.e("AnaVocContentDownloader: addUserTopics", e);
            }
        }
    }

    private String getServerUrl() {
        // Builds an http base url from the configured server address with a trailing slash, so
        // relative thumbnail uris can be appended directly.
        StringBuilder url = new StringBuilder();
        url.append("http://").append(AnaUtils.getServerIpAddress(context)).append("/");
        return url.toString();
    }

}
