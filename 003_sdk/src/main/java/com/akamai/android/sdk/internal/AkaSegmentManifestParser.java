/*
 * Builds database feed rows from the locally stored JSON metadata of each subscribed segment and
 * reconciles them with the feeds table. parse() reads one JSON file per segment through the
 * inherited readJsonData and merges the resulting url-to-row maps. addFeedDataFromJson is the
 * override that turns one url/timestamp entry into a row, using the inherited uniqueKeys and
 * duplicateCount state. insertParsedContentToDB then compares the merged rows with the urls
 * returned by getNonUcUrlsFromDb: new urls are bulk-inserted, urls already stored are kept, and
 * the rest are purged on a background task through PurgeRunnable.
 */
package com.akamai.android.sdk.internal;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.akamai.android.AkaLogger;
import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

class AkaSegmentManifestParser extends AbstractFeedContentParser {
    static final int EXPIRY_IN_DAYS = 30;
    private static final String LOG_TAG = "AkaSegmentManifestParser";
    private final Context mContext;

    AkaSegmentManifestParser(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Looks up urls for the given segment string through the inherited getNonUcUrlsFromDb. When
     * any are found, their cached content is removed on the accelerator's task executor instead of
     * the calling thread.
     */
    public static void deleteUrlsAssociatedWithSegment(final String combinedSegments, Context context) {
        List<String> deleteUrlsList = getNonUcUrlsFromDb(combinedSegments, context);
        if (!deleteUrlsList.isEmpty()) {
            AkaLogger.in("AkaSdkLogger-map", "Delete Segment Items:" + deleteUrlsList);
            VocAccelerator.getInstance().submitTask(new PurgeRunnable(deleteUrlsList, context));
        }
    }

    @Override
    void parse() {
        // This can be null, which the check below handles by leaving the map empty.
        List<AkaSegmentManifestDownloader.SegmentInfo> existingSubscribedSegmentList =
                AkaSegmentManifestDownloader.getExistingSubscribedSegments(mContext);
        Map<String, ContentValues> feedContentMap = new HashMap<>();

        // parsing existing meta-data files
        String fileLocation = VocUtils.getDataPath(mContext);
        if (existingSubscribedSegmentList != null) {
            for (AkaSegmentManifestDownloader.SegmentInfo segmentInfo : existingSubscribedSegmentList) {
                // The path is a plain concatenation with no separator added, so a long name "news"
                // gives the data path followed directly by "news.json".
                String filePath = fileLocation + segmentInfo.mLongName + ".json";
                Map<String, ContentValues> parsedContentMap = readJsonData(filePath, segmentInfo.mLongName);
                // The first segment's map is copied whole. Later segments only add urls that are
                // still absent, so the order of the subscribed list decides which segment a shared
                // url is recorded under.
                if (feedContentMap.isEmpty()) {
                    feedContentMap.putAll(parsedContentMap);
                } else {
                    // keep the entry of the first segment that lists a url
                    for (Map.Entry<String, ContentValues> entry : parsedContentMap.entrySet()) {
                        if (!feedContentMap.containsKey(entry.getKey())) {
                            feedContentMap.put(entry.getKey(), entry.getValue());
                        }
                    }

                }
            }
        }

        // This also runs with an empty map when no segments exist. Every url returned by
        // getNonUcUrlsFromDb(null) is then scheduled for purge.
        insertParsedContentToDB(feedContentMap);
    }

    /**
     * The entry key is the url and the value is its creation timestamp. The id is a name-based
     * UUID of the url bytes with the current millis appended, giving a 36-character UUID followed
     * by the time. The same url therefore gets a different id on each parse.
     */
    @Override
    protected void addFeedDataFromJson(Map.Entry<String, String> feedEntry, AkaManifestData akamaiManifestData, Map<String, ContentValues> feedContentMap, String combinedSegments) {
        String feedUrl = "";
        try {
            feedUrl = feedEntry.getKey();
            String creationTimeStamp = feedEntry.getValue();
            byte[] bytes = feedUrl.getBytes();
            UUID uuid = UUID.nameUUIDFromBytes(bytes);
            String id = uuid.toString() + System.currentTimeMillis();
            String feedType = akamaiManifestData.getSegmentType();
            ContentValues values = new ContentValues();

            if (feedUrl == null) {
                return;
            }

            // uniqueKeys is shared across calls; a url already seen is counted in duplicateCount
            // and skipped.
            if (!uniqueKeys.contains(feedUrl)) {
                uniqueKeys.add(feedUrl);

                String provider = akamaiManifestData.getSegmentType();
                String key = MapScope.WEBCONTENT.name();
                long currentTs = AnaUtils.getCurrentUTCTimeInMillis();
                // The video file name reuses the row id, so it is unique per parse as well.
                String videoFile = "file_" + id;
                long size = 0;

                // size is always 0 here, so this branch never runs unless individualFileLimit is
                // negative.
                if (size > individualFileLimit) {
                    Logger.e("AkaSdkLogger-map", "AkaSegmentManifestParser: Size > FileLimit...Skip: " + individualFileLimit);
                    return;
                }

                long expiryDate = AnaUtils.getCurrentUTCTimeInMillis() + (EXPIRY_IN_DAYS * 24 * 60 * 60 * 1000L);

                String title = "";
                String summary = "";
                String thumbFile = "";
                String shareUrl = "";
                String categories = "";
                String tags = "";
                String duration = "0";
                String priority = "1";


                values.put("_id", id);
                values.put("url", feedUrl);
                values.put("size", size);
                values.put("provider", provider);
                values.put("title", title);
                values.put("summary", summary);
                values.put("thumbfile", thumbFile);
                values.put("duration", duration);
                values.put("feedtype", feedType);
                values.put("scope", key);
                values.put("timestamp", currentTs);
                values.put("videofile", videoFile);
                values.put("expirydate", expiryDate);
                values.put("viewbookmark", 0);
                values.put("viewcount", 0);
                values.put("resourceready", 0);
                // New rows start hidden and not resource-ready, with zero views and no bookmark.
                values.put("hidden", 1);
                values.put("shareurl", shareUrl);
                values.put("categories", categories);
                values.put("tags", tags);
                values.put("priority", priority);

                // The combined segment string is stored so that insertParsedContentToDB can test
                // it with AkaSessionHandler.isFgSegment.
                values.put("segment", combinedSegments);
                values.put("creationtimestamp", creationTimeStamp);

                feedContentMap.put(feedUrl, values);
            } else {
                duplicateCount++;
            }
        } catch (Exception e) {
            Logger.e("AkaSdkLogger-map", "AkaSegmentManifestParser: Exception Parsing url: " + feedUrl);
            e.printStackTrace();
        }
    }

    /**
     * The url list from the database doubles as the delete list. Each url seen in the new map is
     * removed from it, so whatever remains afterwards is in the database but not in the current
     * manifest, or was filtered out below.
     */
    private void insertParsedContentToDB(Map<String, ContentValues> feedContentMap) {
        if (feedContentMap == null) {
            return;
        }
        List<String> deleteUrlsList = getNonUcUrlsFromDb(null, mContext);
        VocAccelerator voc = VocAccelerator.getInstance();
        // Defaults: background prepositioning is on and foreground-segment prepositioning is off
        // when the preferences are unset.
        boolean preposition = voc.getSecurePreferenceBoolean("preposition", true);
        boolean fgSegPreposition = voc.getSecurePreferenceBoolean("enable_fgsegments", false);
        if (preposition || fgSegPreposition) {
            try {
                List<ContentValues> insertContentValues = new ArrayList<>();
                for (String key : feedContentMap.keySet()) {
                    ContentValues values = feedContentMap.get(key);
                    // isFgSegment splits the stored fg_segments on commas and needs an exact
                    // match. A combined value such as "a,b" therefore does not count as foreground
                    // even if "a" is listed.
                    final boolean isFgSegment = AkaSessionHandler.isFgSegment(values.getAsString("segment"));
                    // Foreground rows pass only when fgSegPreposition is on, and other rows only
                    // when preposition is on. A url filtered out here is not removed from
                    // deleteUrlsList, so if it is already stored it gets purged.
                    if ((preposition || isFgSegment) && (fgSegPreposition || !isFgSegment)) {
                        // insert content values to be collected for later bulk insertion to db
                        String feedUrl = values.getAsString("url");
                        // A url already in the database is not inserted again. Removing it from
                        // the delete list keeps its cached content.
                        if (!deleteUrlsList.contains(feedUrl)) {
                            values.put("syncPending", 0);
                            insertContentValues.add(values);
                        } else {
                            deleteUrlsList.remove(feedUrl);
                        }
                    }
                }
                if (!insertContentValues.isEmpty()) {
                    AkaLogger.in("AkaSdkLogger-map", "New Segment Items inserted:" + insertContentValues);
                    // All new rows go to the feeds provider in one bulkInsert call.
                    mContext.getContentResolver().bulkInsert(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString()), insertContentValues.toArray(new ContentValues[insertContentValues.size()]));
                }
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", "AkaSegmentManifestParser: Error inserting/updating feeds: " + e);
                e.printStackTrace();
            }
        }

        if (!deleteUrlsList.isEmpty()) {
            // spawn a background task so the app isn't blocked
            AkaLogger.in("AkaSdkLogger-map", "Delete Segment Items:" + deleteUrlsList);

            VocAccelerator.getInstance().submitTask(new PurgeRunnable(deleteUrlsList, mContext));
        }
    }

    /**
     * Captures the url list and a context so the cache deletion can run later on the executor that
     * submitTask hands it to.
     */
    static class PurgeRunnable implements Runnable {
        final List<String> mUrls;
        final Context mContext;

        PurgeRunnable(final List<String> list, Context context) {
            mUrls = list;
            mContext = context;
        }

        @Override
        public void run() {
            // remove the cached content of these urls
            AkaCacheHandler.deleteSegmentContentByUrl(mContext, mUrls);
        }
    }

}
