package com.akamai.android.sdk.internal;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.akamai.android.AkaLogger;
import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaDiskUtils;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.io.File;
import java.net.CookieManager;
import java.net.CookieStore;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers that remove or expire cached feed content on disk and in the feed provider, and
 * that tell VocAccelerator which segment ids were deleted.
 */
public class AkaCacheHandler {

    private static final String LOG_TAG = "AkaCacheHandler";

    public static final Object REGISTER_UPDATE_LOCK = new Object();

    private static final String LAST_PURGE_TIME = "lastPurgeTime";

    private static final String PURGEBYURL_TIMESTAMP    = "timestamp";

    private static final String PURGEBYURL_URL          = "url";

    private static final String PURGEBYURL_TYPE         = "type";

    private static final String PURGEBYURL_TYPE_DELETE  = "DELETE";

    public static void removeData(final Context context) {
        clearCache(context, false);
    }

    public static void invalidateUCContent(final Context context, final long purgeTimestamp) {
        final SharedPreferences preferences = AnaUtils.getSDKSharedPreferences(context);
        // Only a purge newer than the last one applied does anything, so the same or an older
        // purge timestamp is ignored. On first use the stored value defaults to 0, so any positive
        // timestamp runs.
        if(purgeTimestamp > preferences.getLong(LAST_PURGE_TIME, 0)) {
            // expire http/https UC entries
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ContentValues values = new ContentValues();
                    values.put("maxage", 0);
                    // purgeTimestamp is in seconds and refreshtimestamp in milliseconds, hence the
                    // factor of 1000. For example, a purge at 1700000000 matches rows refreshed at
                    // or before 1700000000000. Setting maxage to 0 marks the rows as expired; it
                    // does not delete them.
                    context.getContentResolver().update(AnaProviderContract.CONTENT_URI_FEEDS, values,
                            "refreshtimestamp<=? and syncPending=? and scope=?",
                            new String[]{String.valueOf(purgeTimestamp * 1000), String.valueOf(1),
                                    MapScope.WEBCONTENT.name()});
                    preferences.edit().putLong(LAST_PURGE_TIME, purgeTimestamp).apply();
                }
            }).start();
        }
    }

    /**
     * Parses the JSON object to get the information for what has to be invalidated (content or
     * delete)
     *
     * @param context       the application context
     * @param purgeByUrls   the parameter with the JSON representation (an array)
     */
    public static void purgeCachedContentByUrl(final Context context, final JSONArray purgeByUrls) {

        // Collects the ids of deleted items so VocAccelerator is notified once, after the loop.
        final Set<String> segmentDeleted = new HashSet<>();
        if (null != context && purgeByUrls != null) {
            try {
                for (int i = 0; i < purgeByUrls.length(); i++) {
                    JSONObject obj = purgeByUrls.getJSONObject(i);
                    // Entries that lack url, timestamp or type are logged and skipped; the loop
                    // goes on to the next entry.
                    if(null != obj && obj.has(PURGEBYURL_URL) && obj.has(PURGEBYURL_TIMESTAMP) &&
                            obj.has(PURGEBYURL_TYPE)) {

                        String url = obj.getString(PURGEBYURL_URL);
                        AnaFeedItem anaFeedItem = AnaFeedController.getAnaFeedItemByUrl(context, url);
                        // The purge timestamp is in seconds and the stored refresh timestamp in
                        // milliseconds. Only items cached before the purge time are touched.
                        if(null != anaFeedItem && obj.getLong(PURGEBYURL_TIMESTAMP) > anaFeedItem.getRefreshTimeStamp()/1000) {
                            // Any type other than DELETE, including unknown values, is treated as
                            // an invalidation.
                            if (obj.getString(PURGEBYURL_TYPE).equalsIgnoreCase(PURGEBYURL_TYPE_DELETE)) {
                                AkaLogger.in("AkaSdkLogger-map", "AkaCacheHandler UC deleting url -" + url);
                                deleteCachedContentByUrl(context, anaFeedItem, segmentDeleted);
                            } else {
                                AkaLogger.in("AkaSdkLogger-map", "AkaCacheHandler UC invalidating url -" + url);
                                invalidateCachedContentByUrl(context, url);
                            }
                        }
                    } else {
                        Logger.e("AkaSdkLogger-map", "purgeCachedContentByUrl json content missing items");
                    }
                }
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", "purgeCachedContentByUrl exception parsing the item");
                e.printStackTrace();
            }
            if (!segmentDeleted.isEmpty()) {
                VocAccelerator.getInstance().onDelete(segmentDeleted);
            }
        } else {
            Logger.e("AkaSdkLogger-map", "purgeCachedContentByUrl: invalid parameters");
        }
    }

    /**
     * Deletes the cached content for each of the given URLs
     *
     * @param context       the application context
     * @param purgeByUrls   the URLs whose cached content has to be deleted
     */
    public static void deleteSegmentContentByUrl(final Context context, final List<String> purgeByUrls) {

        // A URL with no feed item is skipped silently.
        final Set<String> deletedSegments = new HashSet<>();
        if (null != context && purgeByUrls != null) {
            try {
                for (String segUrl : purgeByUrls) {
                    AnaFeedItem feedItem = AnaFeedController.getAnaFeedItemByUrl(context, segUrl);
                    if(null != feedItem) {
                        deleteCachedContentByUrl(context, feedItem, deletedSegments);
                    }
                }
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", "purgeCachedContentByUrl exception parsing the item");
                e.printStackTrace();
            }
            if (!deletedSegments.isEmpty()) {
                VocAccelerator.getInstance().onDelete(deletedSegments);
            }
        } else {
            Logger.e("AkaSdkLogger-map", "deleteSegmentContentByUrl: invalid parameters");
        }
    }

    /**
     * Function that handles the universal purge messages
     *
     * @param purgeType     the purge type tag
     * @param purgeArray    the action based on the purge type (e.g. deleting given providers)
     * @param context       the application context
     */
    static void purgeUniversalCache(final String purgeType, ArrayList<String> purgeArray, final Context context) {

        // clear webcontent
        if (purgeType.equals("globalPurge")) {
            clearCache(context, false);
            AnaDiskUtils.forceRecalculateMemorySize(context);

            final SharedPreferences preferences = AnaUtils.getSDKSharedPreferences(context);
            SharedPreferences.Editor editor = preferences.edit();
            // This applies an editor that holds no changes.
            editor.apply();
        } else if(null != purgeArray && purgeArray.size() > 0) {
            // delete the items matching the given providers or identifiers
            String clause = "";

            // Unknown purge types leave the clause empty, so nothing is queried or deleted.
            if (purgeType.equals("providerPurge")) {
                clause = AnaProviderContract.getProviderSelectionClause(purgeArray);
            } else if (purgeType.equals("identifierPurge")) {
                clause = AnaProviderContract.getIdSelectionClause(purgeArray);
            }

            if (!clause.isEmpty()) {
                Set<String> s = new HashSet<>();
                final Cursor cursor = context.getContentResolver().query(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString()), null, clause, null, null);
                if(null != cursor) {
                    if(cursor.moveToFirst()) {
                        while (!cursor.isAfterLast()) {
                            AnaFeedItem anaFeedItem = new AnaFeedItem(cursor);
                            // Passes version 3, which the shown removeCacheEntry does not use.
                            // Files are removed here, and rows are deleted in one batch below.
                            Set<String> itemsToDelete = removeCacheEntry(anaFeedItem, 3, context);
                            for (String id : itemsToDelete) {
                                s.add(id);
                            }
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                }
                if (!s.isEmpty()) {
                    Logger.dd("AkaSdkLogger-map", LOG_TAG, s.size() + " UC items deleted");
                    String deleteClause = AnaProviderContract.getIdSelectionClause(s);
                    if (!deleteClause.isEmpty()) {
                        // VocAccelerator is notified before the provider rows are deleted.
                        VocAccelerator.getInstance().onDelete(s);
                        context.getContentResolver().delete(AnaProviderContract.CONTENT_URI_FEEDS, deleteClause, null);
                    }
                    AnaDiskUtils.forceRecalculateMemorySize(context);
                }
            }
        }
    }

    /**
     * Clears the content from disk, and removes the entries from the feed provider; also resets
     * the SDK configuration.
     *
     * @param context       the application context
     * @param saveClearCacheData    passed on when resolving the internal storage path
     */
    public static void clearCache(final Context context, final Boolean saveClearCacheData) {

        // The default handler may not be a CookieManager, or may be unset, so any failure here is
        // ignored and the clear continues.
        try{
            CookieManager cookieManager = ((CookieManager) CookieManager.getDefault());
            CookieStore cookieStore = cookieManager.getCookieStore();
            cookieStore.removeAll();
        } catch (Exception e) {
            // do nothing
        }

        final Context cont = context.getApplicationContext();
        final String mediaPath = VocUtils.getMediaPath(cont, null);
        final String dataPath = VocUtils.getDataPath(cont);
        File file = new File(mediaPath);
        if(file.exists()) {
            // Only the files directly inside the directory are deleted; a subdirectory is removed
            // only if it is empty.
            File[] files = file.listFiles();
            if (null != files) {
                for (File f : files) {
                    f.delete();
                }
            }
        }

        // delete from internal storage
        final String internalPath = AnaDiskUtils.getInternalStoragePath(cont, saveClearCacheData);
        file = new File(internalPath);
        if(file.exists()) {
            File[] files = file.listFiles();
            if (null != files) {
                for (File f : files) {
                    f.delete();
                }
            }
        }
        // delete from SD card
        final String sdCardPath = AnaDiskUtils.getRemovableStoragePath(cont, true);

        if (!TextUtils.isEmpty(sdCardPath)) {
            file = new File(sdCardPath);
            if(file.exists()) {
                File[] files = file.listFiles();
                if (null != files) {
                    for (File f : files) {
                        f.delete();
                    }
                }
            }
        }

        // delete the associated files
        file = new File(dataPath);
        if(file.exists()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    // Only .json and .json.old files are removed from the data path; other files
                    // stay.
                    if (f.getName().endsWith(".json")) {
                        f.delete();
                    }
                    if (f.getName().endsWith(".json.old")) {
                        f.delete();
                    }
                }
            }
        }

        // delete the entries form the FeedProvider
        cont.getContentResolver().delete(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString()), null, null);

        // reset the timestamps of the segment subscription entries
        ContentValues values = new ContentValues();
        // Clearing these timestamps on every subscription row makes the next sync treat them as
        // not yet downloaded.
        values.put("httpts", "");
        values.put("downloadManifestTS", Long.valueOf(0));

        cont.getContentResolver().update(AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION, values, null, null);

        // unset the config properties
        final SharedPreferences p = AnaUtils.getSDKSharedPreferences(cont);
        SharedPreferences.Editor editor = p.edit();
        AkaConfigHandler.delPrefForclearCache(editor);
        editor.apply();

        // reset the memory counter
        AnaDiskUtils.forceRecalculateMemorySize(cont);
    }

    /**
     * A synchronous function to remove the cached data of an entry.
     *
     * @param anaFeedItem  the cacheItem
     * @param context      the application context
     *
     * @return the set with the ids of the deleted elements
     */
    static Set<String> removeCacheEntry(final AnaFeedItem anaFeedItem, final Context context) {
        return removeCacheEntry(anaFeedItem, 1, context);
    }

    /**
     * A synchronous function to remove the cached data of an entry.
     *
     * @param anaFeedItem  the cacheItem
     * @param version      the version to know where the calling code is coming from
     * @param context      the application context
     *
     * @return the set with the ids of the deleted elements
     */
    private static Set<String> removeCacheEntry(final AnaFeedItem anaFeedItem, final int version,
                                                final Context context) {

        // A set, so each id appears once even if the same item is queued more than once.
        Set<String> toDelete = new HashSet<>();
        // Only the starting item is ever queued, so the loop runs exactly once.
        Queue<AnaFeedItem> queue = new LinkedList<>();
        queue.add(anaFeedItem);

        AnaFeedItem feedItem;
        // remove the cached file of each queued item and collect its id
        while (!queue.isEmpty()) {
            feedItem = queue.remove();
            try {
                AnaFeedController.deleteFeedInFileSystem(context, feedItem, false, false);
                if (!toDelete.contains(feedItem.getId())) {
                    toDelete.add(feedItem.getId());
                }
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", "AkaCacheHandler: Cannot delete feed id: "
                        + feedItem.getId() + ", reason: " + e);
            }
        }
        return toDelete;
    }

    /**
     * Deletes the cached content based on the URL, stored inside the FeedProvider: deletes the
     * cached file, removes the entry from provider, and updates the cache size.
     *
     * @param context       the application context
     * @param anaFeedItem   the item that has to be deleted
     * @param segmentDeleted    the set of deleted segments (used by VOC)
     */
    private static void deleteCachedContentByUrl(final Context context, final AnaFeedItem anaFeedItem,
                                                final Set<String> segmentDeleted) {

        // A file is expected on disk only when the resource is ready; the provider row is removed
        // in either case.
        if (anaFeedItem.isResourceReady()) {
            String filePath = AnaDiskUtils.getInternalStoragePath(context);

            try {
                File f = new File(filePath + anaFeedItem.getVideoFileName());
                if (f.exists()) {
                    boolean deleted = f.delete();
                    AkaLogger.in("AkaSdkLogger-map", "deleteCachedContentByUrl: file " + f.getName() + " deleted " + (deleted ? "successfully." : "failed."));
                } else {
                    Logger.e("AkaSdkLogger-map", "deleteCachedContentByUrl: no such file " + f.getName());
                }
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", "deleteCachedContentByUrl exception deleting cached file");
            }
        }

        // Deletes every row with this URL, not only this item's row, but only this item's id is
        // recorded.
        String where =
                "url=?";
        context.getContentResolver().delete(AnaProviderContract.CONTENT_URI_FEEDS, where, new String[]{anaFeedItem.getUrl()});

        // The id is recorded even if deleting the file failed.
        segmentDeleted.add(anaFeedItem.getId());

        AnaDiskUtils.forceRecalculateMemorySize(context);
    }

    /**
     * Invalidates the items with the given URL, stored inside the FeedProvider: updates the
     * item with max-age=0.
     *
     * @param context       the application context
     * @param url           the url to be set as expired (max-age: 0)
     */
    private static void invalidateCachedContentByUrl(final Context context, final String url) {

        ContentValues values = new ContentValues();
        values.put("maxage", 0);

        // Only rows with syncPending set to 1 are expired, the same filter invalidateUCContent
        // uses.
        String where =
                "url=? and syncPending=?";
        context.getContentResolver().update(AnaProviderContract.CONTENT_URI_FEEDS, values, where, new String[]{url, "1"});
    }
}
