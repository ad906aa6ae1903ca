package com.akamai.android.sdk.internal;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.model.AnaContentSource;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.net.AkaHttpUtils;
import com.akamai.android.sdk.net.AkaResponseHeaderParser;
import com.akamai.android.sdk.util.AnaDiskUtils;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * This class orchestrates Media Feeds download operations.
 * The internal workings of download orchestration including creating network connections, creating local files and downloading
 * data into these files is managed by FeedDownloadRunnable
 *
 * Singleton
 */
public class AnaDownloadManager {

    private static AnaDownloadManager instance = null;
    private FeedDownloadRunnable currentDownload;
    private Thread downloadThread;
    private Context context;
    private ExecutorService downloadExecutor;
    private ExecutorService foregroundCacheHandler;
    private AnaDownloadPolicyManager policyManager;
    /**
     * Web content younger than this interval is not fetched again while its max-age has not
     * expired either.
     */
    private final long minRefreshIntervalMillis = TimeUnit.MINUTES.toMillis(15);

    /**
     * A key with a null value marks a foreground cache download that has no runnable; it still
     * counts toward the thread limit.
     */
    private Map<String, FeedDownloadRunnable> activeDownloads = new HashMap<String, FeedDownloadRunnable>();
    private HashSet<String> feedIds = new HashSet<String>();
    private Map<String, AnaContentSource> contentSources = new HashMap<String, AnaContentSource>();

    private boolean signedOut = false;

    private AnaDownloadManager(Context context) {
        this.context = context;
        foregroundCacheHandler = Executors.newSingleThreadExecutor();
        policyManager = new AnaDownloadPolicyManager(this.context);
        SharedPreferences sharedPreferences = AnaUtils.getSDKSharedPreferences(this.context);
        // This size is read once here, so later changes to max_threads_sync apply only to pools
        // created afterwards.
        int maxThreadsForSync = sharedPreferences.getInt("max_threads_sync", 2);
        downloadExecutor = Executors.newFixedThreadPool(maxThreadsForSync);
        //cache content sources
        reloadContentSources();
    }

    public static synchronized AnaDownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new AnaDownloadManager(context);
        }
        return instance;
    }

    public void downloadSingleFeed(final AnaFeedItem feed, final int maxAllowedFileSize) {
        // reload content sources cache if cache is empty or feed provider is not found in the cache
        if (contentSources.isEmpty() || !contentSources.containsKey(feed.getProvider())) {
            reloadContentSources();
        }

        //Find the content source to which this feed belongs
        AnaContentSource contentSource = contentSources.get(feed.getProvider());
        boolean urlAuthRequired = false;
        if (contentSource != null) {
            urlAuthRequired = contentSource.isUrlAuthRequired();
        }

        //Pause current download
        if (downloadThread != null) {
            // Only the previous single-feed download is paused; batch downloads keep running.
            // downloadThread and currentDownload are set together, so currentDownload is not null
            // here.
            currentDownload.pause();
        }

        ContentValues values = new ContentValues();
        values.put("paused", false);
        context.getContentResolver().update(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString() + "/" + feed.getId()), values, null, null);
        currentDownload = new FeedDownloadRunnable(feed, policyManager, context, urlAuthRequired, maxAllowedFileSize, false);

        //Start current download
        if (addRunnable(feed.getId(), currentDownload)) {
            downloadThread = new Thread(currentDownload);
            downloadThread.start();
        }
    }

    /*
        Downloads video and thumb for a list of given feeds.
        Use the provided ExecutorService if shared
        Returns the ExecutorService created for the list of feeds.
    */
    public ExecutorService downloadFeeds(final List<AnaFeedItem> feeds, boolean shared) {
        ExecutorService executor = null;
        // The free count is taken before any feed is added, so the new pool is sized to the slots
        // that were free at that moment.
        final int freeThreadCount = getFreeThreadCount();

        if (shared) {
            executor = downloadExecutor;
        } else if (freeThreadCount > 0) {
            executor = Executors.newFixedThreadPool(freeThreadCount);
        } else {
            // Null is returned when no slot is free and the shared pool was not requested; callers
            // have to handle null.
            return executor;
        }

        //cache content sources
        reloadContentSources();

        for (AnaFeedItem feed : feeds) {
            int maxAllowedFileSize = AnaUtils.getMaxDurationToCache(context, feed.getId());

            //Resume ongoing download.
            ContentValues values = new ContentValues();
            values.put("paused", false);
            context.getContentResolver().update(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString() + "/" + feed.getId()), values, null, null);
            boolean urlAuthRequired = false;

            //Find the content source to which this feed belongs
            AnaContentSource contentSource = contentSources.get(feed.getProvider());
            if (contentSource != null) {
                urlAuthRequired = contentSource.isUrlAuthRequired();
            }

            FeedDownloadRunnable task = new FeedDownloadRunnable(feed, policyManager, context, urlAuthRequired, maxAllowedFileSize, shared);
            // submit only if download is not already enqueued and user is not signing out
            if (addRunnable(feed.getId(), task) && !signedOut) {
                DownloadStatusUpdater.onFeedDownloadQueued(context, feed.getId());
                executor.submit(task);
            }

        }
        // the executor is not shut down here; the shared one outlives this call
        return executor;
    }

    /*
        Download web content items, in parallel if requested
        returns the ExecutorService created for the web content items
   */
    public ExecutorService downloadGenericFeeds(LinkedHashMap<String, AnaFeedItem> webFeeds, boolean downloadInParallel) {
        ExecutorService executor;

        if (downloadInParallel) {
            SharedPreferences sharedPreferences = AnaUtils.getSDKSharedPreferences(context);
            int maxThreads = sharedPreferences.getInt("max_threads_sync", 2);
            executor = Executors.newFixedThreadPool(maxThreads);
        } else {
            executor = Executors.newSingleThreadExecutor();
        }

        for (AnaFeedItem feed : webFeeds.values()) {
            // Every web item gets the same global duration limit, unlike the per-feed limit in
            // downloadFeeds.
            int maxAllowedFileSize = AnaUtils.getMaxContentDuration(context);
            FeedDownloadRunnable task = new FeedDownloadRunnable(feed, policyManager, context, false, maxAllowedFileSize, false);
            if (addRunnable(feed.getId(), task))//don't submit duplicates
                executor.submit(task);
        }
        // shutdown lets queued tasks finish but accepts no new ones; callers can wait on the
        // returned executor.
        executor.shutdown();
        return executor;
    }

    /**
     * Pauses ongoing or queued download for a given media feed.
     **/
    public void pauseDownload(AnaFeedItem feed) {

        // download states 3 and 5 are left untouched
        if (feed == null || feed.isDownloadPaused() || feed.getDownloadState() == 3
                || feed.getDownloadState() == 5) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put("paused", true);
        values.put("status", 0);
        context.getContentResolver().update(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString() + "/" + feed.getId()), values, null, null);
        FeedDownloadRunnable task = getRunnable(feed.getId());
        if (task != null) {
            task.pauseIfSameFeed(feed);
            // The task's preload flag is passed as isFinalFeed, which decides whether the
            // sync-in-progress flag may be cleared.
            removeFeed(feed.getId(), task.isPreload());
        }
    }

    /**
     * Downloads the stream from InputStream to a file object.
     *
     **/
    public void downloadFromInputStream(String url, InputStream stream, String feedId, AkaResponseHeaderParser parser, long downloadSize) throws IOException {
        // An SDK context of 2 is treated as the non-PCD mode, which may create web feed items for
        // unknown URLs.
        downloadFromInputStream(url, stream, feedId, parser, downloadSize, AnaUtils.getSDKContext(context) != 2);
    }

    /**
     * Universal caching (MAP, non-PCD mode): saves the stream as the content of the url's feed
     * item, which is created when the url has none.
     **/
    public void downloadFromInputStream(String url, InputStream stream, AkaResponseHeaderParser parser, long downloadSize) throws IOException {
        AnaFeedItem feed = AnaFeedController.getAnaFeedItemByUrl(context, url);
        downloadFromInputStream(url, stream, feed == null ? null : feed.getId(), parser, downloadSize, false);
    }

    private void downloadFromInputStream(String url, InputStream stream, String feedId, AkaResponseHeaderParser parser, long downloadSize, boolean isPCD) throws IOException {
        BufferedOutputStream bufferedOutputStream = null;
        long tStartMillis = 0, tEndMillis = 0, downloadDurationMillis = 0;
        String sourcePath;
        File targetFile;
        AnaFeedItem feed = null;
        boolean reserved = false;

        //pre-cache check for policy failures
        SharedPreferences sharedPreferences = AnaUtils.getSDKSharedPreferences(context);
        boolean mapFgPolicyCheckEnabled = sharedPreferences.getBoolean("enablePolicyForegroundCaching", false);

        if (mapFgPolicyCheckEnabled) {
            int reason = policyManager.isDownloadPermitted();
            if (reason != 0) {
                String err = AnaDownloadPolicyManager.getPolicyDescription(reason);
                Logger.dd("DwnldMgr: Foreground caching: policy failure, skip reason: " + err);
                return;
            }
        }

        tStartMillis = System.currentTimeMillis();

        boolean findByFeedId = !TextUtils.isEmpty(feedId);

        if (findByFeedId) {
            feed = AnaFeedController.getAnaFeedItem(context, feedId);
        }

        if (feed == null) {
            // In PCD mode, or when an id was given but not found, nothing is cached; otherwise a
            // web feed item is created using the current time as its id.
            if (isPCD || findByFeedId) {
                Logger.dd("DwnldMgr: Foreground caching: ID not found, skip, id: " + feedId);
                return;
            }

            feed = AnaFeedController.createWebFeedItem(context, url, String.valueOf(System.currentTimeMillis()), downloadSize);
        }

        try {
            if (feed != null) {
                boolean allowCaching;
                final boolean isWebContent = feed.getScope() == MapScope.WEBCONTENT;
                boolean updateRefreshTime = isWebContent;

                if (feed.isResourceReady()) {
                    if (isWebContent) {

                        //sdk controlled refresh interval.
                        long currentTimeMillis = tStartMillis;
                        // A refresh is skipped only when both checks hold: the copy is younger
                        // than 15 minutes and still within its max-age.
                        if (((currentTimeMillis - feed.getRefreshTimeStamp()) < minRefreshIntervalMillis)
                                && (currentTimeMillis < (feed.getRefreshTimeStamp() + TimeUnit.SECONDS.toMillis(AkaHttpUtils.getMaxAge(feed, sharedPreferences))))) {
                            Logger.dd("DwnldMgr: Foreground caching: skip web content download within min refresh interval for id: " + feed.getId());
                            allowCaching = false;
                        } else {
                            allowCaching = true;//fresh copy
                        }

                    } else {
                        Logger.dd("DwnldMgr: Foreground caching: NON web content: already downloaded, skip id: " + feed.getId());
                        allowCaching = false;
                    }
                } else {
                    allowCaching = true;
                }

                if (allowCaching) {
                    boolean isCardAvailable = false;
                    String mediaPath;

                    if (isPCD) {
                        mediaPath = VocUtils.getMediaPath(context, feed);
                        sourcePath = AnaDiskUtils.getInternalStoragePath(context);
                        isCardAvailable = mediaPath.equalsIgnoreCase(sourcePath);
                    } else {
                        sourcePath = mediaPath = AnaDiskUtils.getInternalStoragePath(context);
                        isCardAvailable = true;
                    }

                    //Caching to SD or Map, Check space.
                    if (!AnaDiskUtils.isCacheStorageAvailable(downloadSize, mediaPath, context, isCardAvailable)) {
                        if (isPCD) {
                            Logger.dd("DwnldMgr: Foreground caching (PCD): No space, skip");
                            return;
                        } else {
                            if (!hasSpaceAfterEviction(downloadSize)) {
                                Logger.dd("DwnldMgr: Foreground caching (MAP): No space, skip");
                                return;
                            }
                        }
                    }
                    // A null runnable reserves the feed id so that concurrent foreground or
                    // background downloads skip it. The finally block releases it only when
                    // this call added it.
                    reserved = addRunnable(feed.getId(), null);
                    if (reserved) {
                        // copy stream
                        targetFile = new File(mediaPath + feed.getVideoFileName());
                        if (!targetFile.exists()) {
                            targetFile.createNewFile();
                        }

                        bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(targetFile));
                        // The target file is already created and opened at this point, so an
                        // invalid size leaves an empty file behind.
                        if (downloadSize < 0) {
                            throw new IOException("Invalid download size: " + downloadSize);
                        }
                        // a single read may return fewer bytes than requested
                        ByteArrayOutputStream received = new ByteArrayOutputStream();
                        byte[] chunk = new byte[AnaCacheManager.BUFFER_SIZE];
                        long remaining = downloadSize;
                        while (remaining > 0) {
                            // The read is capped at the bytes still remaining, so at most
                            // downloadSize bytes are taken. The whole body is held in memory
                            // before it is written.
                            int bytesRead = stream.read(chunk, 0, (int) Math.min(chunk.length, remaining));
                            if (bytesRead == -1) {
                                break;
                            }
                            received.write(chunk, 0, bytesRead);
                            remaining -= bytesRead;
                        }
                        if (remaining > 0) {
                            throw new IOException("Incomplete download, missing bytes: " + remaining);
                        }
                        byte[] response = received.toByteArray();

                        // Only web content fetched over https is stored encrypted.
                        if (isWebContent && url.startsWith("https")) {
                            CipherProvider cipher = new CipherProvider(context);
                            bufferedOutputStream.write(cipher.encryptBytes(response));
                        } else {
                            bufferedOutputStream.write(response);
                        }

                        bufferedOutputStream.flush();

                        tEndMillis = System.currentTimeMillis();
                        downloadDurationMillis = (long) (tEndMillis - tStartMillis);

                        // content item already exists, just update its status to Ready
                        ContentValues updatedValues = new ContentValues();
                        updatedValues.put("resourceready", true);
                        long actualSize = targetFile.length();

                        // A zero actual size never overwrites the stored size.
                        if (feed.getSize() != actualSize && actualSize > 0) {
                            updatedValues.put("size", actualSize);
                        }

                        if (updateRefreshTime) {
                            String contentType = parser.getContentType();

                            //Update the content type if it changed
                            if (!TextUtils.isEmpty(contentType)
                                    && !contentType.equals(feed.getType())) {
                                updatedValues.put("feedtype", contentType);
                            }

                            //Update response headers, maxage and refresh timestamp
                            updatedValues.put("responseheaders", AkaHttpUtils.convertToStringHeaders(parser.getBareHeaders()));
                            // The expiry is divided by 1000, which assumes it is in milliseconds.
                            updatedValues.put("maxage", parser.getExpiry() / 1000);
                            updatedValues.put("refreshtimestamp", System.currentTimeMillis());
                        }

                        context.getContentResolver().update(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString() + "/" + feed.getId()), updatedValues, null, null);

                        if (isPCD) {
                            // save download stats, only for PCD
                            updatedValues.clear();
                            updatedValues.put("_id", feed.getId());
                            updatedValues.put("downloadsize", actualSize);
                            updatedValues.put("downloadtime", System.currentTimeMillis());
                            // The duration is stored in seconds as a float. Example: 2500 ms is
                            // stored as 2.5.
                            updatedValues.put("downloadduration", downloadDurationMillis / 1000F);
                            updatedValues.put("downloadtype", AnaUtils.getCurrentNetworkType(context));
                            updatedValues.put("downloadquality", AnaUtils.getPreferredQuality(context, feed));
                            context.getContentResolver().insert(AnaProviderContract.DOWNLOAD_STATS_URI, updatedValues);
                        }
                    } else {
                        Logger.dd("DwnldMgr: Foreground caching: already in queue skip id: " + feed.getId());
                    }
                }
            } else {
                Logger.dd("DwnldMgr: Foreground caching: feeditem null!, id: " + feedId + ", url: " + url);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (feed != null && reserved) {
                synchronized (this) {
                    activeDownloads.remove(feed.getId());
                }
            }
            if (bufferedOutputStream != null) {
                bufferedOutputStream.close();
            }
        }
    }

    //Calculates available download thread count
    public int getFreeThreadCount() {
        SharedPreferences sharedPreferences = AnaUtils.getSDKSharedPreferences(context);
        int maxThreadsForSync = sharedPreferences.getInt("max_threads_sync", 2);
        int freeCount = maxThreadsForSync - activeDownloads.size();
        return freeCount;
    }

    /**
     * Candidates are deleted one at a time, in the eviction strategy's order, until space is
     * enough. Deleted items stay deleted even when space is never found, and any exception reports
     * no space.
     */
    private boolean hasSpaceAfterEviction(long downloadSize) {
        boolean hasSpace = false;
        Cursor mOptimalFeedCursor = null;
        String sortOrderDesc = AnaUtils.getEvictionStrategy(context).getSortOrder();
        try {
            mOptimalFeedCursor = context.getApplicationContext().getContentResolver().query(AnaProviderContract.CONTENT_URI_FEEDS,
                    null, "syncPending=? and resourceready=?", new String[]{String.valueOf(1), "1"},
                    sortOrderDesc);

            if (mOptimalFeedCursor != null && mOptimalFeedCursor.moveToFirst()) {
                do {
                    AnaFeedItem ff = new AnaFeedItem(mOptimalFeedCursor);
                    Logger.dd("DwnldMgr: Foreground cache: deleting id: " + ff.getId() + ", url: " + ff.getUrl());
                    AnaFeedController.deleteFeed(context, ff.getId(), 1, false, false);
                    final boolean isCardAvailable;
                    String cachePath = VocUtils.getMediaPath(context, ff);
                    isCardAvailable = cachePath.equalsIgnoreCase(AnaDiskUtils.getInternalStoragePath(context));
                    //some space deleted for cache, now check space availability
                    if (AnaDiskUtils.isCacheStorageAvailable(downloadSize, cachePath, context, isCardAvailable)) {
                        hasSpace = true;
                        break;
                    }
                } while (mOptimalFeedCursor.moveToNext());
            }
        } catch (Exception e) {
            hasSpace = false;
        } finally {
            if (mOptimalFeedCursor != null)
                mOptimalFeedCursor.close();
        }

        return hasSpace;
    }

    public ExecutorService getForegroundCacheHandler() {
        return foregroundCacheHandler;
    }

    /**
     * Add a Runnable object if feed item is not present
     *
     * @param feedId Feed id of which Runnable is to be added to the currently active Downloads queue
     * @param runnable Runnable of feedId
     * @return true if the element has been added to this set, that is if the element was not already present
     */
    public synchronized boolean addRunnable(String feedId, FeedDownloadRunnable runnable) {

        if (!activeDownloads.containsKey(feedId)) {
            activeDownloads.put(feedId, runnable);
        } else {
            return false;
        }

        return true;
    }

    /**
     * Retrieve a Runnable object by feed id
     *
     * @param feedId Feed id of which Runnable to be returned
     * @return FeedDownloadRunnable thread for feed id. Null if not present
     */
    public synchronized FeedDownloadRunnable getRunnable(String feedId) {
        return activeDownloads.get(feedId);
    }

    /**
     * Adds a feed ID to the active download queue
     *
     * @param feedId feed id to be added to the active download queue
     * @return true if the feed id was not already present
     */

    public synchronized boolean addFeed(String feedId) {

        boolean result = feedIds.add(feedId);
        return result;
    }

    public synchronized boolean containsFeed(String feedId) {
        return feedIds.contains(feedId);
    }

    /**
     * Removes a feed ID and the associated Runnable from the active download queue
     *
     * @param feedId feed id to be removed to the active download queue
     * @param isFinalFeed is this the last feed to removed as in a scenario of batch download of feeds.
     * @return true if the element was present in the set, else false.
     */
    public synchronized boolean removeFeed(String feedId, boolean isFinalFeed) {

        // The sync flag is cleared only when the final feed of a batch leaves an empty map.
        activeDownloads.remove(feedId);

        //No downloads left, sync is no longer in progress
        if (isFinalFeed && activeDownloads.isEmpty()) {
            AnaCacheService.setSyncInProgress(false);
        }

        boolean result = feedIds.remove(feedId);
        return result;
    }

    /**
     * Clears active download queue
     */
    public synchronized void clearFeeds() {
        feedIds.clear();
        activeDownloads.clear();
    }

    public HashSet<String> getPausedDownloads() {
        HashSet<String> unfinishedFeeds = new HashSet<String>();
        Cursor c = null;
        final String selection = "paused=?";
        final String selectionargs[] = new String[]{"1"};
        c = context.getContentResolver().query(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString()), null, selection, selectionargs, null);
        if (c != null) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                // Column 0 is taken to be the feed id.
                unfinishedFeeds.add(c.getString(0));
                c.moveToNext();
            }
            c.close();
        }
        return (unfinishedFeeds);
    }

    /**
     * This runs without synchronization and clears the shared map, so a concurrent lookup can miss
     * a source while the map reloads.
     */
    private void reloadContentSources() {
        // clear cache
        contentSources.clear();

        // retrieve all content sources and maintain cache
        Cursor contentSourceCursor = context.getContentResolver().query(Uri.parse(AnaProviderContract.CONTENT_URI_SOURCES.toString()), null, null, null, null);
        if (contentSourceCursor != null) {
            contentSourceCursor.moveToFirst();
            while (!contentSourceCursor.isAfterLast()) {
                AnaContentSource contentSource = new AnaContentSource(contentSourceCursor);
                contentSources.put(contentSource.getId(), contentSource);
                contentSourceCursor.moveToNext();
            }
            contentSourceCursor.close();
        }
    }

    /**
     * Set the flag that defines if user is signing out of the SDK.
     *
     * @param signOut true, when user triggered a sign out operation.
     */
    public void setSignOut(boolean signOut) {
        this.signedOut = signOut;
    }

    /**
     * @see #setSignOut(boolean)
     */
    public boolean isSignOut() {
        return signedOut;
    }

    /**
     * if download is ongoing, pause the download process
     */
    public synchronized void stopOngoingDownloads() {
        // The sign-out flag is set first, so downloadFeeds submits nothing new while the active
        // runnables are being paused. Null entries are foreground downloads that cannot be paused.
        setSignOut(true);
        for (FeedDownloadRunnable runnable : activeDownloads.values()) {
            if (runnable != null) {
                runnable.pause();
            }
        }
    }
}
