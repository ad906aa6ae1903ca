/*
 * Shared base for content downloaders. It loads the content-source table into memory and trims the
 * on-device feed cache when the download policy reports the cache at its threshold. It also
 * fetches thumbnails and other files to disk with retries. Subclasses supply downloadContent and
 * may override onStatus, resolveUrls and prepare. The constructor builds a policy manager and a
 * RestWrapper from the same Context, and the cache methods read and delete feed rows through the
 * content resolver. pruneCache runs the expired pass before the eviction pass, and the expired
 * pass deletes its rows first, so the eviction query no longer sees them.
 */
package com.akamai.android.sdk.internal;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.model.AnaContentSource;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.net.AkaURLConnection;
import com.akamai.android.sdk.net.AkaURLStreamHandler;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaDiskUtils;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

abstract class AbstractContentDownloader {

    protected Context context;

    protected AnaDownloadPolicyManager policyManager;

    protected RestWrapper stateStore;

    /**
     * Keyed by source id and filled only by loadContentSources, which replaces the whole contents
     * each time.
     */
    protected Map<String, AnaContentSource> contentSources;

    protected boolean offline;

    protected void onStatus(String status) {
        // No-op by default; subclasses may override
    }

    /**
     * Implemented by each subclass. The result reports registration failure and manifest download
     * through the DownloadResult flags.
     */
    abstract DownloadResult downloadContent(boolean forceDownload, String source);

    /**
     * Throws unless a subclass overrides it, so call it only on downloaders that do.
     */
    protected List<String> resolveUrls(String[] urls) {
        throw new UnsupportedOperationException("Not Implemented");
    }

    /**
     * Like resolveUrls, this throws unless overridden.
     */
    protected void prepare() {
        throw new UnsupportedOperationException("Not Implemented");
    }

    AbstractContentDownloader(Context appContext, boolean isOffline) {
        context = appContext;
        policyManager = new AnaDownloadPolicyManager(appContext);
        stateStore = new RestWrapper(appContext);
        contentSources = new HashMap<String, AnaContentSource>();
        offline = isOffline;
    }

    protected void loadContentSources() {
        // Cleared first so that sources removed from the provider do not linger. A row with a
        // repeated id overwrites the earlier entry in the map.
        contentSources.clear();
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(Uri.parse(AnaProviderContract.CONTENT_URI_SOURCES.toString()), null, null, null, null);
        if (cursor != null) {
            // On an empty cursor isAfterLast is true right away, so the loop body never runs.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                AnaContentSource source = new AnaContentSource(cursor);
                contentSources.put(source.getId(), source);
                cursor.moveToNext();
            }
            cursor.close();
        }
    }

    protected Set<String> pruneCache(Set<String> deletionList) {
        // The caller's set is filled and returned directly, not copied. A null argument starts a
        // fresh set.
        Set<String> ids = deletionList;
        if (ids == null) {
            ids = new HashSet<String>();
        }
        // Both passes run only while the policy reports the cache at its threshold. Ids passed in
        // by the caller are deleted either way.
        if (policyManager.isCacheAtThreshold()) {
            // first get all expired feeds
            ids.addAll(collectExpiredFeeds());
            // evict further if needed
            ids.addAll(collectEvictableFeeds());
        }
        if (ids.size() > 0) {
        	// The accelerator is told about every id before the feed rows are deleted.
        	VocAccelerator.getInstance().onDelete(ids);
            Logger.d("AbstractContentDownloader: Prune cache size "+ids.size());
            context.getContentResolver().delete(AnaProviderContract.CONTENT_URI_FEEDS, AnaProviderContract.getIdSelectionClause(ids), null);
        }
        return ids;
    }

    protected Set<String> collectExpiredFeeds() {
        Set<String> ids = new HashSet<String>();
        //Query for expiredFeeds
        ContentResolver resolver = context.getContentResolver();

        // Reads every feed row; the expiry test is done in Java rather than in the query.
        Cursor cursor = resolver.query(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString()), null, 
                null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                AnaFeedItem entry = new AnaFeedItem(cursor);

                long expiryDate = entry.getExpiryDate();
                // The current time is read again for each row. Example: an expiry of 1000 with a
                // current time of 1001 counts as expired, while a current time of exactly 1000
                // does not.
                long currTime = AnaUtils.getCurrentUTCTimeInMillis();
                if (currTime > expiryDate) {//FeedItem is expired
                    if (entry.getSavedStatus() != 1) { //Should not remove feeds marked as saved
                        // One expired feed may yield several ids. All of them go into the same
                        // set, so duplicates collapse.
                        Set<String> deletionList = AnaServiceUtil.getDeletableFeedIds(entry, context);
                        for (String id:deletionList) {
                            ids.add(id);
                        }
                    }
                }
                cursor.moveToNext();
            }

            cursor.close();
            // The collected rows are deleted here, before returning, so the later eviction query
            // does not see them.
            if (ids.size() > 0) {
                context.getContentResolver().delete(AnaProviderContract.CONTENT_URI_FEEDS, AnaProviderContract.getIdSelectionClause(ids), null);
            }
        }

        return ids;
    }

    protected Set<String> collectEvictableFeeds() {
        Set<String> ids = new HashSet<String>();

        // sort order comes from the configured eviction strategy
        String order = AnaUtils.getEvictionStrategy(context).getSortOrder();

        //Query for feeds that are not persisted to expiration
        ContentResolver resolver = context.getContentResolver();

        // Only rows with persisttoexpiration=0 are candidates. They are ordered by the strategy's
        // sort clause, so the earliest rows are taken first.
        Cursor cursor = resolver.query(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString()), null, 
                "persisttoexpiration=0", null, 
                order);
        if (cursor!= null) {
            if (cursor.moveToFirst()) {
                // The do-while always examines the first row, then continues only while the policy
                // still reports the threshold reached. The isAfterLast check ends the loop when
                // the rows run out.
                do {
                    if (cursor.isAfterLast()) {
                        break;
                    }
                    AnaFeedItem entry = new AnaFeedItem(cursor);

                    if (entry.getSavedStatus() != 1) { //Should not remove feeds marked as saved
                        Set<String> deletionList = AnaServiceUtil.getDeletableFeedIds(entry, context);
                        for (String id:deletionList) {
                            ids.add(id);
                        }
                        // Disk usage is recalculated after each feed is taken, before the loop
                        // condition tests the threshold again.
                        AnaDiskUtils.forceRecalculateMemorySize(context);
                    }
                    cursor.moveToNext();
                } while (policyManager.isCacheAtThreshold());
            }
            cursor.close();
        }
        return ids;
    }

    protected boolean isVocRegistered() {
        String vocId = AnaUtils.getVocId(context);
        String regId = AnaGooglePlaySdkWrapper.getInstance().getRegistrationId(context);
        // True only when both the stored voc id and the registration id are non-empty and equal.
        return (!TextUtils.isEmpty(vocId) && !TextUtils.isEmpty(regId) && regId.equals(vocId));
    }

    protected void downloadThumbnails(final List<AnaFeedItem> items) {
        Logger.d("AbstractContentDownloader: downloading thumbnails: "+ items.size());
        // In watch-now mode thumbnails are fetched on the calling thread. Otherwise a new thread
        // fetches them and this method returns at once.
        if(AnaUtils.isWatchNow(context)){
            downloadThumbnailsNow(items);
        }else{
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    downloadThumbnailsNow(items);
                }
            });
            t.start();
        }

    }

    protected void downloadThumbnailsNow(List<AnaFeedItem> items) {
        long millis = System.currentTimeMillis();
        for (AnaFeedItem item:items) {
            if (!TextUtils.isEmpty(item.getThumbFile())) {
                String type = VocUtils.getMediaPath(context, item);
                File file = new File(type+item.getThumbFileName());
                String url = item.getThumbFile();
                // Skips thumbnails already on disk and those whose URL is the item's own content
                // URL.
                if (!file.exists() && !item.getUrl().equals(url)) {
                    downloadToFile(url, file, item);
                }
            }
        }
        Logger.d("AbstractContentDownloader: download thumbnails took "+(System.currentTimeMillis() - millis));
    }

    /**
     * Returns true only when some attempt wrote a non-empty file. Data goes to a timestamped temp
     * file in the item's media directory, which is renamed onto destFile on success and deleted
     * otherwise.
     */
    protected boolean downloadToFile(final String contentUrl, final File destFile, AnaFeedItem item) {
        boolean ok = false;
        String type = VocUtils.getMediaPath(context, item);
        final File tmpFile = new File(type+"temp_"+System.currentTimeMillis());
        try {
            int maxTries = 3;
            BufferedOutputStream bos = null;
            InputStream input = null;
            byte[] buffer = new byte[1024*4];
            if (!tmpFile.exists()) {
                tmpFile.createNewFile();
            }
            URL url = new URL(null, contentUrl, new AkaURLStreamHandler());
            AkaURLConnection connection = null;
            // Up to three attempts are made. An attempt the download policy forbids is skipped but
            // still counts, so if the policy is never OK, no connection is opened and false is
            // returned.
            for (int x=0; x< maxTries; x++) {
                if (policyManager.isDownloadPermitted() != AnaDownloadPolicyManager.POLICY_OK) {
                    continue;
                }
                try {
                    bos = new BufferedOutputStream(new FileOutputStream(tmpFile));
                    connection = (AkaURLConnection)url.openConnection();
                    connection.setRequestProperty("x-akamai-log", "false");
                    connection.setRequestProperty("x-user-type", "sdk");
                    // The connect and read timeouts are each 5000 ms per attempt.
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    input = connection.getInputStream();
                    int count = -1;
                    while ((count = input.read(buffer)) > 0) {
                        bos.write(buffer, 0, count);
                    }
                    bos.flush();
                    // An empty body counts as a failed attempt and leads to another try.
                    if (tmpFile.length() > 0) {
                        ok = true;
                        break;
                    }
                } catch (Exception e) {
                    Logger.e("AbstractContentDownloader: Exception downloading file "+tmpFile.getName()+e.toString());
                } finally {
                    if (input != null) {
                        input.close();
                    }
                    if (bos != null) {
                        bos.flush();
                        bos.close();
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }
        catch (Exception e) {
            Logger.e("AbstractContentDownloader: Exception downloading file "+tmpFile.getName() + e.toString());
        }
        finally {
            if (ok) {
                tmpFile.renameTo(destFile);
            } else {
                tmpFile.delete();
            }
        }
        return ok;
    }

    /**
     * An inner, non-static class, so each instance needs an enclosing downloader. Both flags start
     * false.
     */
    class DownloadResult {
        private boolean registrationFailed = false;
        private boolean manifestDownloaded = false;
        public boolean getRegistrationFailed() {
            return registrationFailed;
        }
        public void setRegistrationFailed(boolean registrationFailed) {
            this.registrationFailed = registrationFailed;
        }
        public boolean getManifestDownloaded() {
            return manifestDownloaded;
        }
        public void setManifestDownloaded(boolean manifestDownloaded) {
            this.manifestDownloaded = manifestDownloaded;
        }
    };

    /**
     * Maps 0, 1 and 2 to text. Any other value, for example 5, gives an empty string.
     */
    public static String describeResult(int value) {
        String result = "";
        switch (value) {
        case 0:
            result = "success";
            break;
        case 1:
            result = "failure";
            break;
        case 2:
            result = "not needed";
            break;
        }
        return result;
    }
}
