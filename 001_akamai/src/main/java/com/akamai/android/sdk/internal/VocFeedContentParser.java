/*
 * Turns a download manifest into rows for the app's content provider. parse() reads the manifest
 * one JSON entry at a time, buildFeedData turns each entry into feed column values plus its
 * streams, file groups and tags, and saveFeeds writes the batch. A feed whose id is in the blocked
 * set from loadDeletedFeedIds is not inserted; if its content id and provider pair already exists,
 * that row is updated through retainLocalState, which drops columns holding on-device download or
 * view state. The sourceIds and tagIds sets cache ids across calls, and tagIds must match the tag
 * table because insertTags relies on it to avoid writing a tag twice.
 */
package com.akamai.android.sdk.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.VocScope;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.model.AnaContentSource;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.model.AnaFeedStream;
import com.akamai.android.sdk.model.AnaFeedTag;
import com.akamai.android.sdk.model.AnaFileGroup;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parser for manifest entries keyed by uniqueId; one instance keeps its id caches between parse()
 * calls, so it should not be shared across threads without outside locking.
 */
class VocFeedContentParser extends AbstractFeedContentParser {

    /**
     * Provider ids read from the sources table, plus every provider met in buildFeedData; the
     * constructor fills it, and parse() refills it if it is empty.
     */
    private Set<String> sourceIds = new HashSet<>();
    /**
     * Tag ids taken to be present in the feed tag table: insertTags adds to it and
     * removeUnusedTags removes the ids it deletes, so it mirrors the table as long as only this
     * class writes tags.
     */
    private Set<String> tagIds = new HashSet<>();
    /**
     * Deleted-feed records younger than this (three days) keep their id blocked from re-insertion;
     * older records are purged by loadDeletedFeedIds.
     */
    private static final long deletedFeedWindowMillis = TimeUnit.DAYS.toMillis(3);
    /**
     * Read once at construction; parseStreams ranks each stream by how far its quality is from
     * this value.
     */
    private int videoQualityPreference;

    /**
     * Loads the quality preference and the source ids eagerly; tag ids are loaded later by parse()
     * or insertTags.
     */
    VocFeedContentParser(Context context) {
        super(context);
        videoQualityPreference = AnaUtils.getVideoQualityPreference(this.context);
        loadSourceIds();
    }

    @Override
    void parse() {
        // An empty cache is reloaded here because the table may have had no rows when the
        // constructor ran.
        if (sourceIds.isEmpty()) {
            loadSourceIds();
        }
        if (tagIds.isEmpty()) {
            loadTagIds();
        }
        // The order matters: parsing fills the map, unused tags are pruned next, and only then are
        // feeds saved, so insertTags re-adds any pruned tag that a new feed still names.
        Map<String, FeedData> feedDataMap = parseManifest(VocUtils.getDataPath(context) + "downloadmanifest.json");
        removeUnusedTags();
        saveFeeds(feedDataMap);
    }

    @Override
    protected void parseManifestEntry(String manifestFileEntry, Map<String, FeedData> feedDataMap) {
        // Each manifest line holds one JSON object; an exception here drops only this entry and
        // parsing continues with the next line.
        try {
            AkaJsonObject jsonEntry = new AkaJsonObject(new JSONObject(manifestFileEntry));
            String feedId = jsonEntry.getString("uniqueId", null);
            // A missing uniqueId and an id already seen in this pass both count as duplicates, so
            // the first entry with a given id wins.
            if (feedId == null || uniqueKeys.contains(feedId)) {
                duplicateCount++;
            } else {
                uniqueKeys.add(feedId);
                FeedData feedData = buildFeedData(jsonEntry);
                // A null result means buildFeedData rejected the entry; its id stays in
                // uniqueKeys, so a later entry with the same id is counted as a duplicate.
                if (feedData != null) {
                    feedDataMap.put(feedId, feedData);
                }
            }
        } catch (Exception e) {
            Logger.e("AnaVocFeedContentParser: AnaFeedContentParser: Exception " + manifestFileEntry, e);
        }
    }

    /**
     * Returns null when uniqueId or provider is missing, when url or objectType cannot be resolved
     * from the entry or its first stream, or when prefetch is allowed and the largest known size
     * exceeds individualFileLimit. Otherwise it returns a complete feeditem row with local state
     * reset (hidden, zero views and bookmark, resource not ready), together with the parsed
     * streams, file groups and tags.
     */
    public FeedData buildFeedData(AkaJsonObject elementObject) throws JSONException {
        ContentValues contentValues = new ContentValues();
        FeedData feedData = new FeedData();

        String feedId = "";
        String url = "";
        String provider = "";
        long size = 0;

        String type = "";

        feedId = elementObject.getString("uniqueId", null);
        provider = elementObject.getString("provider", null);
        if (feedId == null || provider == null) {
            return null; // Parameters for feed are absent. Ignore current feed parsing
        }
        // Providers named by the manifest are added to the cache even when the feed is later
        // rejected.
        if (!sourceIds.contains(provider)) {
            sourceIds.add(provider);
        }

        contentValues.put("_id", feedId);
        url = elementObject.getString("url", null);
        type = elementObject.getString("objectType", null);

        String title = elementObject.getString("title", "");
        String summary = elementObject.getString("summary", "");
        String thumbFile = elementObject.getString("thumbFile", "");

        String duration = "0";
        // If the manifest has no timeStamp, the current UTC time in milliseconds is used.
        long timeStamp = elementObject.getLong("timeStamp", Calendar.getInstance(TimeZone.getTimeZone("utc")).getTimeInMillis());
        String shareUrl = elementObject.getString("sharedUrl", "");


        // The catId array is flattened into one string for the categories column.
        String categories = joinStrings(elementObject.getJsonArray("catId", null));
        ArrayList<AnaFeedTag> tagList = null;
        StringBuilder tagString = new StringBuilder();
        ArrayList<AnaFeedStream> streamList = null;

        // objectSize is only the fallback; a non-empty stream list replaces both size and
        // largestSize below.
        size = elementObject.getLong("objectSize", 0);
        // Largest known size, checked against the per-file limit
        long largestSize = size;

        // Local file name for the asset; later branches append .m3u8 or .mpd for HLS or DASH
        // types.
        String videoFile = "file_" + feedId;
        try {
            // objectAttrs is a comma-separated list of name=value pairs; for example
            // "duration=120,x=1" gives duration "120". On any failure duration stays "0".
            String objectAttrString = elementObject.getString("objectAttrs", "");
            if (!objectAttrString.isEmpty()) {
                duration = extractParam("duration", objectAttrString);
            }
        } catch (Exception e) {
            Logger.d("AnaVocFeedContentParser OBJECTATTRS parsing error " + e);
        }

        // TAGS, STREAMS, FILEGROUP
        JSONArray tagJsonArray = elementObject.getJsonArray("tags", null);
        if (tagJsonArray != null) {
            // parseTags also fills tagString as a side effect, and that string is stored in the
            // tags column.
            tagList = parseTags(tagJsonArray, tagString);
        }

        contentValues.put("adserver", elementObject.getString("adServerUrl", ""));
        JSONArray streamJsonArray = null;
        try {
            // A malformed streams value is treated as absent, so the entry falls back to its
            // top-level url, type and size.
            streamJsonArray = elementObject.getJsonArray("streams", null);
        } catch (Exception e) {
            streamJsonArray = null;
        }
        if (streamJsonArray != null) {
            streamList = parseStreams(feedId, streamJsonArray, videoQualityPreference);
            // maxStreamSize gives -1 for a null or empty list, which keeps objectSize. Otherwise
            // the largest stream is checked against the limit, not the first one: streams of 40
            // and 90 units give 90 even when the 40 one is ranked first.
            long size1 = maxStreamSize(streamList);
            if (size1 != -1) {
                largestSize = size1;
            }

            // The first stream is the one parseStreams ranked with priority 1; its type, url and
            // size override the top-level values.
            if (streamList != null && streamList.size() > 0) {
                AnaFeedStream anaFeedStream = streamList.get(0);
                type = anaFeedStream.getType();
                url = anaFeedStream.getUrl();
                size = anaFeedStream.getSize();

                contentValues.put("preferredstream", anaFeedStream.getPreferredBitrate());
                contentValues.put("source", anaFeedStream.getPriority());
                // Only the exact normalized type names get an extension here, because parseStreams
                // has already reduced every stream type to m3u8, mpd or mp4.
                if (type.equals("m3u8")) {
                    videoFile += ".m3u8";
                } else if (type.equals("mpd")) {
                    videoFile += ".mpd";
                }
                contentValues.put("lowcost_map_use", anaFeedStream.isUseLowcostMap() ? 1 : 0);
                contentValues.put("lowcost_map_url", anaFeedStream.getLowcostMapUrl());
                contentValues.put("lowcost_map_host", anaFeedStream.getLowcostMapHost());
            }
        }

        // File groups go into FeedData only; they are written to their own table after the feed
        // row is saved.
        JSONArray fgJsonArray = elementObject.getJsonArray("file_group", null);
        if (fgJsonArray != null) {
            if (fgJsonArray.length() > 0) {
                feedData.fileGroups = parseFileGroups(feedId, fgJsonArray);
            }
        }

        // url and type can come from either the entry or its first stream; if either one is still
        // null here, the feed is dropped.
        if (url == null || type == null)
            return null;

        String assetScope = "";
        // The scope is chosen from the type string, testing m3u8 before mpd before mp4. For
        // example "video/m3u8" gives VIDEO with type "m3u8" and a .m3u8 file name, "audio/mpeg"
        // gives AUDIO, and "text/html" gives WEBCONTENT with duration "-1".
        if (type.startsWith("video") || type.contains("m3u8") || type.contains("mp4") || type.contains("mpd")) {
            assetScope = VocScope.VIDEO.name();
            if (type.contains("m3u8")) {
                type = "m3u8";
                // This check keeps the extension from being appended twice when the stream branch
                // above has already added it.
                if (!videoFile.endsWith(".m3u8")) {
                    videoFile += ".m3u8";
                }
            } else if (type.contains("mpd")) {
                type = "mpd";
                if (!videoFile.endsWith(".mpd")) {
                    videoFile += ".mpd";
                }
            } else if (type.contains("mp4")) {
                type = "mp4";
            }
        } else if (type.startsWith("audio")) {
            assetScope = VocScope.AUDIO.name();
        } else {
            assetScope = VocScope.WEBCONTENT.name();
            // Web content has no playable length, so duration is set to "-1" in place of the
            // parsed value.
            duration = "-1";
        }

        String metaData = elementObject.getString("sdkMetadataPassthrough", "");
        contentValues.put("metadata", metaData);
        String keyServerUrl = elementObject.getString("keyServerUrl", "");
        contentValues.put("keyserver", keyServerUrl);
        // drmstatus is written only when the key server URL matches, compared case-insensitively;
        // otherwise the column is left out of the values.
        if (keyServerUrl.toLowerCase().contains("verimatrix")) {
            contentValues.put("drmstatus", 1);
        }

        // Skipping here records rating code 4 for the feed id, and nothing is saved.
        if (AnaUtils.isPrefetchAllowed(context) && largestSize > individualFileLimit) {
            Logger.e("AnaVocFeedContentParser: Size > FileLimit...Skip: " + individualFileLimit);
            AnaServiceUtil.saveRatingStats(context,feedId, 4,0);
            return null;
        }

        // contentUniqueId and provider together identify a feed across manifests; saveFeeds and
        // saveFeed match existing rows on this pair.
        String contentUniqueId = elementObject.getString("contentUniqueId", "");
        if (TextUtils.isEmpty(contentUniqueId))
            contentUniqueId = elementObject.getString("file", ""); // Default to filename if absent.

        // Expires two days from now unless the feed persists to its own expiry date
        long expiryDate = AnaUtils.getCurrentUTCTimeInMillis() + (2 * 86400000L);
        // expireDate is read as seconds and converted to milliseconds, so 1000 becomes 1000000. A
        // missing or zero value keeps the two-day default, which also applies when
        // persistToExpiration is false.
        if (elementObject.getBoolean("persistToExpiration", false)) {
            contentValues.put("persisttoexpiration", 1);
            long tmpExpiryDate = elementObject.getLong("expireDate", 0);
            if (tmpExpiryDate != 0)
                expiryDate = tmpExpiryDate * 1000;
        } else {
            contentValues.put("persisttoexpiration", 0);
        }

        contentValues.put("url", url);
        contentValues.put("size", size);
        contentValues.put("provider", provider);
        contentValues.put("title", title);
        contentValues.put("summary", summary);
        contentValues.put("thumbfile", thumbFile);
        contentValues.put("duration", duration);
        contentValues.put("feedtype", type);
        contentValues.put("scope", assetScope);

        contentValues.put("timestamp", timeStamp);
        contentValues.put("videofile", videoFile);
        contentValues.put("contentId", contentUniqueId);

        contentValues.put("expirydate", expiryDate);
        contentValues.put("viewbookmark", 0);
        contentValues.put("viewcount", 0);
        contentValues.put("resourceready", 0);
        contentValues.put("hidden", 1); //make it hidden initially
        contentValues.put("shareurl", shareUrl);
        contentValues.put("categories", categories);
        contentValues.put("tags", tagString.toString());

        // The priority is stored as the manifest's string, or "" when it is absent.
        contentValues.put("priority", elementObject.getString("priority", ""));
        JSONObject headerJsonObject = elementObject.getJsonObject("headers", null);
        // The headers object is stored as JSON text; if it is absent, the billingheaders column is
        // not written.
        if (headerJsonObject != null)
            contentValues.put("billingheaders", headerJsonObject.toString());
        // creationtimestamp is the parse time in UTC milliseconds, separate from the manifest's
        // timestamp column.
        contentValues.put("creationtimestamp", Calendar.getInstance(TimeZone.getTimeZone("utc")).getTimeInMillis());

        feedData.values = contentValues;
        feedData.streams = streamList;
        feedData.tags = tagList;
        feedData.scope = assetScope;
        feedData.contentId = contentUniqueId;
        // This pair is compared against getContentIdProviderPairs in saveFeeds, so it depends on
        // ContentIdProviderPair equality.
        feedData.contentIdProviderPair = new ContentIdProviderPair(provider, contentUniqueId);
        return feedData;
    }

    /**
     * Sorts each parsed feed into one of three outcomes. New feeds are bulk-inserted together with
     * their streams, file groups and tags. A blocked web-content feed only gets its expiry date
     * refreshed. A feed whose content id and provider already exist is updated in place, keeping
     * its local state. Any exception stops the remaining writes and is only logged, so a batch can
     * be partly written.
     */
    private void saveFeeds(Map<String, FeedData> feedDataMap) {
        if (feedDataMap == null) {
            return;
        }

        final ArrayList<AnaFeedTag> tagsToInsert = new ArrayList<>();
        ArrayList<ContentValues> feedValuesList = new ArrayList<>();
        final ArrayList<AnaFeedStream> feedStreamList = new ArrayList<>();
        final ArrayList<AnaFileGroup> fileGroupList = new ArrayList<>();

        final ArrayList<FeedData> cvList = new ArrayList<>();

        try {
            // The blocked set combines the ids from getFeedIds with deleted ids from the last
            // three days.
            final Set<String> deletedFeedIds = loadDeletedFeedIds();
            final Set<ContentIdProviderPair> pairs = getContentIdProviderPairs();

            for (String id : feedDataMap.keySet()) {

                FeedData feedData = feedDataMap.get(id);
                ContentValues cv = feedData.values;

                // A feed is new only when its id is not blocked and its content id and provider
                // pair is not already stored.
                if (!deletedFeedIds.contains(id) && !pairs.contains(feedData.contentIdProviderPair)) {

                    feedValuesList.add(cv);

                    if (feedData.streams != null && feedData.streams.size() > 0)
                        feedStreamList.addAll(feedData.streams);
                    if (feedData.fileGroups != null && feedData.fileGroups.size() > 0)
                        fileGroupList.addAll(feedData.fileGroups);
                    if (feedData.tags != null && feedData.tags.size() > 0)
                        tagsToInsert.addAll(feedData.tags);
                } else {
                    // Web content in the blocked or existing case keeps its row; only expirydate
                    // is overwritten, and the row is addressed by feed id in the URI path.
                    if (feedData.scope.equals(VocScope.WEBCONTENT.toString())) {
                        deletedFeedIds.remove(id);
                        ContentValues tempcv = new ContentValues();

                        tempcv.put("expirydate", cv.getAsLong("expirydate"));

                        String selection = null;
                        String[] selectionArgs = null;
                        String uri = AnaProviderContract.CONTENT_URI_FEEDS.toString() + "/" + id;
                        context.getContentResolver().update(Uri.parse(uri), tempcv, selection, selectionArgs);

                    } else if (pairs.contains(feedData.contentIdProviderPair)) {
                        cvList.add(feedData);
                    }
                }
            }

            // All new feed rows go in one bulkInsert, before any child rows that reference them by
            // feedid.
            if (!feedValuesList.isEmpty()) {
                String uri = AnaProviderContract.CONTENT_URI_FEEDS.toString();
                context.getContentResolver().bulkInsert(Uri.parse(uri), feedValuesList.toArray(new ContentValues[feedValuesList.size()]));
            }

            // Update existing items that share content id and provider
            if (!cvList.isEmpty()) {
                for (int i = 0; i < cvList.size(); i++) {
                    ContentValues cv = cvList.get(i).values;
                    String contentId = cv.getAsString("contentId");
                    String provider = cv.getAsString("provider");
                    // The existing row is found by content id and provider but updated by its own
                    // stored id, which can differ from the new manifest id.
                    AnaFeedItem feedItem = AnaFeedController.getAnaFeedItemFromContentIdAndProvider(context, contentId, provider);
                    if (feedItem != null) {
                        // retainLocalState strips columns from cv, so the update overwrites only
                        // manifest-owned fields.
                        retainLocalState(cv, feedItem, cvList.get(i).streams);
                        String uri = AnaProviderContract.CONTENT_URI_FEEDS.toString();
                        context.getContentResolver().update(Uri.parse(uri), cv,
                                "_id=?",
                                new String[]{feedItem.getId()});
                    }
                }
            }

            // Streams, file groups and tags are collected only from newly inserted feeds; feeds
            // updated above keep the child rows they already have.
            if (!feedStreamList.isEmpty()) {
                insertStreams(feedStreamList);
            }
            if (!fileGroupList.isEmpty()) {
                insertFileGroups(fileGroupList);
            }

            if (!tagsToInsert.isEmpty()) {
                insertTags(tagsToInsert);
            }
        } catch (Exception e) {
            Logger.e("AnaVocFeedContentParser: Error inserting/updating feeds:" + e);
            e.printStackTrace();
        }
    }

    /**
     * Upserts a single feed by content id and provider. An existing row is updated with its local
     * state kept, and otherwise a new row is inserted. Stream and file-group rows are replaced
     * unless that row's download has already started, and tags are always added.
     */
    public void saveFeed(FeedData feedData) {
        ContentValues cv = feedData.values;
        boolean insertStreams = true;
        final String contentId = feedData.contentIdProviderPair.getContentId();
        final String provider = feedData.contentIdProviderPair.getProvider();
        String selection = "contentId =? AND provider =?";
        String[] selectionArgs = new String[]{contentId, provider};
        Cursor cursor = context.getContentResolver().query(AnaProviderContract.CONTENT_URI_FEEDS, null, selection, selectionArgs, null);
        // Only the first matching row is read for local state, but the update below uses the same
        // selection and so applies to every row matching the pair.
        if(cursor!=null && cursor.moveToFirst()) {
            AnaFeedItem existingFeed = new AnaFeedItem(cursor);
            retainLocalState(cv, existingFeed, feedData.streams);
            // Once a download has started, its stored stream and file-group rows are kept.
            // Otherwise the old rows are deleted so the inserts below do not leave duplicates for
            // that feed id.
            if(existingFeed.getDownloadInitiateTimestamp()>0){
                insertStreams = false; // Keep existing streams and file groups once a download has started
            } else {
                context.getContentResolver().delete(AnaProviderContract.FEED_STREAM_URI, "feedid=?", new String[]{existingFeed.getId()});
                context.getContentResolver().delete(AnaProviderContract.FILEGROUP_URI, "feedid=?", new String[]{existingFeed.getId()});
            }
            // If both an update and child inserts happen, the new child rows use the manifest's
            // feed id, while the old rows were deleted by the existing row's id.
            context.getContentResolver().update(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString()), cv, selection, selectionArgs);
        } else {
            context.getContentResolver().insert(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString()), cv);
        }
        if(cursor!=null){
            cursor.close();
        }

        // This flag is true for a new insert and for an update whose download has not started.
        if(insertStreams) {
            final ArrayList<AnaFeedStream> feedStreamList = new ArrayList<>();
            final ArrayList<AnaFileGroup> fileGroupList = new ArrayList<>();
            if (feedData.streams != null && feedData.streams.size() > 0)
                feedStreamList.addAll(feedData.streams);
            if (feedData.fileGroups != null && feedData.fileGroups.size() > 0)
                fileGroupList.addAll(feedData.fileGroups);
            if (!feedStreamList.isEmpty()) {
                insertStreams(feedStreamList);
            }
            if (!fileGroupList.isEmpty()) {
                insertFileGroups(fileGroupList);
            }
        }
        // FEED TAGS
        final ArrayList<AnaFeedTag> tagsToInsert = new ArrayList<>();
        // Tags are offered for every saved feed; insertTags itself filters out ids already
        // present.
        if (feedData.tags != null && feedData.tags.size() > 0)
            tagsToInsert.addAll(feedData.tags);
        if (!tagsToInsert.isEmpty())
            insertTags(tagsToInsert);
    }

    /**
     * Edits cv in place, using the stored item's flags, so that an update leaves on-device state
     * alone. Download, visibility and view columns are always removed. The thumbnail, metadata and
     * key server are kept when already set. Stream columns are frozen or reselected depending on
     * the download state.
     */
    private void retainLocalState(ContentValues cv, AnaFeedItem anaFeedItem, ArrayList<AnaFeedStream> anaFeedStreams) {
        // The new values clear syncPending if either sync flag is set on the stored item; the flag
        // checks below still read the stored item, not cv.
        if(anaFeedItem.isSyncPending() || anaFeedItem.isSyncPendingForDFL()){
            cv.put("syncPending", 0);
        }
        // Removing a key from cv means the update leaves that column's stored value unchanged.
        cv.remove("resourceready");
        cv.remove("status");
        cv.remove("downloadState");
        cv.remove("hidden");
        cv.remove("paused");
        cv.remove("markForDownloadTimestamp");
        cv.remove("downloadFailureErrorCode");
        // A stored thumbnail wins over the manifest's thumbFile, even when the manifest value
        // differs.
        if(!TextUtils.isEmpty(anaFeedItem.getThumbFile()))
            cv.remove("thumbfile");

        // New metadata replaces stored metadata only when it is non-empty and different; an empty
        // incoming value never clears a stored one.
        if(!TextUtils.isEmpty(anaFeedItem.getMetaData())){
            String newMetaData = cv.getAsString("metadata");
            if(TextUtils.isEmpty(newMetaData) || newMetaData.equals(anaFeedItem.getMetaData()))
                cv.remove("metadata");
        }

        if(!TextUtils.isEmpty(anaFeedItem.getKeyServer())){
            cv.remove("keyserver");
        }

        boolean updateStream = true;
        // An item marked for download with no pending sync keeps every stream column and gets no
        // reselection, so its download continues against the stream it started with.
        if(anaFeedItem.isMarkedForDownload() && !anaFeedItem.isSyncPending()){
            updateStream = false;
            cv.remove("feedtype");
            cv.remove("url");
            cv.remove("size");
            cv.remove("preferredstream");
            cv.remove("source");
            cv.remove("lowcost_map_use");
            cv.remove("lowcost_map_url");
            cv.remove("lowcost_map_host");
            cv.remove("videofile");
        } else if(anaFeedItem.isDownloadPaused() || anaFeedItem.isResourceReady()){
            // Stream Selection enabled for Pause feed or Resource Ready feeds
            cv.remove("feedtype");
            cv.remove("url");
            cv.remove("size");
            cv.remove("preferredstream");
            cv.remove("source");
            cv.remove("lowcost_map_use");
            cv.remove("lowcost_map_url");
            cv.remove("lowcost_map_host");
            cv.remove("videofile");
            // For a paused or resource-ready item, the stream is reselected only when a sync is
            // pending, which re-adds the stream columns just removed.
            updateStream = anaFeedItem.isSyncPending();
        }

        // When the stored item has a preferred bitrate above zero, the new stream matching it
        // replaces the first-stream values from buildFeedData; this requires anaFeedStreams to be
        // the new list, which may be null.
        if(updateStream && anaFeedItem.getPreferredBitrate() > 0) {
            // Apply the stream matching the stored preferred bitrate
            AnaFeedStream anaFeedStream = AnaUtils.getSelectedStream(anaFeedStreams, anaFeedItem.getPreferredBitrate());
            // If no stream matches the stored bitrate, cv keeps whatever stream columns it still
            // holds.
            if (anaFeedStream != null) {
                cv.put("feedtype", anaFeedStream.getType());
                cv.put("url", anaFeedStream.getUrl());
                cv.put("size", anaFeedStream.getSize());
                cv.put("preferredstream",anaFeedStream.getPreferredBitrate());
                cv.put("source", anaFeedStream.getPriority());
                cv.put("lowcost_map_use", anaFeedStream.isUseLowcostMap() ? 1: 0);
                cv.put("lowcost_map_url", anaFeedStream.getLowcostMapUrl());
                cv.put("lowcost_map_host", anaFeedStream.getLowcostMapHost());
            }
        }
    }

    /**
     * Returns the text after the first '=' in the first comma-separated entry that starts with
     * paraName and contains one, or "" if there is none. Only the second piece is kept, so
     * "duration=1=2" gives "1".
     */
    private String extractParam(String paraName, String attrString) {
        String value = "";
        String[] parms = attrString.split("\\,"); // Split up the string
        for (String entry : parms) {
            if (entry.startsWith(paraName)) {
                String[] look = entry.split("\\="); // Split into 2 sub parts
                if (look.length > 1) {
                    value = look[1];
                    break;
                }
            }
        }
        return value;
    }


    /**
     * Returns the ids from getFeedIds plus each deleted-feed id whose column 1 timestamp
     * (milliseconds) falls within the last three days. As a side effect it deletes older
     * deleted-feed rows, so an id deleted four days ago is no longer blocked and its rows are
     * purged.
     */
    private Set<String> loadDeletedFeedIds() {
        Set<String> feedIds = getFeedIds();
        ArrayList<String> deletedFeedIdsToRemove = new ArrayList<>();
        Cursor c = context.getContentResolver().query(AnaProviderContract.DELETED_FEEDS_URI, null, null, null, null);
        if (c != null) {
            // On an empty cursor, moveToFirst leaves isAfterLast true, so the loop body never
            // runs.
            c.moveToFirst();
            while (!c.isAfterLast()) {
                String feedId = c.getString(0);
                long lastModifiedTimeMillis = c.getLong(1);
                if (lastModifiedTimeMillis > System.currentTimeMillis() - deletedFeedWindowMillis) {
                    feedIds.add(feedId);
                } else {
                    deletedFeedIdsToRemove.add(feedId);
                }
                c.moveToNext();
            }
            c.close();
        }

        if (!deletedFeedIdsToRemove.isEmpty()) {
            // Expired rows are removed in one delete whose clause lists their ids, so a single
            // call covers all of them.
            String selectionClause = AnaProviderContract.getSelectionClauseByName("_id", deletedFeedIdsToRemove);
            context.getContentResolver().delete(AnaProviderContract.DELETED_FEEDS_URI, selectionClause, null);
        }

        return feedIds;
    }

    /**
     * Rebuilds the cache from the sources table; a null cursor leaves the cache empty, and parse()
     * then tries again.
     */
    private void loadSourceIds() {
        sourceIds.clear();
        Cursor c = context.getContentResolver().query(Uri.parse(AnaProviderContract.CONTENT_URI_SOURCES.toString()), null, null, null, null);
        if (c != null) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                AnaContentSource cs = new AnaContentSource(c);
                sourceIds.add(cs.getId());
                c.moveToNext();
            }
            c.close();
        }
    }

    /**
     * Inserts only tags whose id is not in tagIds, adding each id to the set as it is queued, so a
     * tag shared by several feeds in one batch is written once. The cache is loaded first if
     * empty, so ids already in the table are not inserted again.
     */
    private void insertTags(ArrayList<AnaFeedTag> feedTags) {
        if (tagIds.isEmpty()) {
            loadTagIds();
        }
        ArrayList<ContentValues> tagsToInsert = new ArrayList<>();
        for (AnaFeedTag tag : feedTags) {
            if (!tagIds.contains(tag.getId())) {
                try {
                    // Adding only tags not present in DB
                    ContentValues tcv = new ContentValues();
                    tcv.put("_id", tag.getId());
                    tcv.put("score", tag.getScore());
                    tcv.put("type", tag.getType());
                    tagsToInsert.add(tcv);
                    tagIds.add(tag.getId());
                } catch (Exception e) {
                    Logger.d("AnaVocFeedContentParser: Exception adding tag " + tag);
                }
            }
        }

        // bulkInsert runs even when every tag was filtered out, with an empty array.
        context.getContentResolver().bulkInsert(AnaProviderContract.FEED_TAGS_URI, tagsToInsert.toArray(new ContentValues[tagsToInsert.size()]));
    }

    /**
     * Rebuilds the cache from the _id column of the tag table; a null or empty cursor leaves it
     * empty.
     */
    private void loadTagIds() {
        tagIds.clear();
        Cursor c = context.getContentResolver().query(Uri.parse(AnaProviderContract.FEED_TAGS_URI.toString()), null, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    String tagId = c.getString(c.getColumnIndex("_id"));
                    tagIds.add(tagId);
                    c.moveToNext();
                }
            }
            c.close();
        }
    }

    /**
     * Appends each trimmed, non-empty id to tagString, separated by commas, and returns a matching
     * AnaFeedTag for each. A tag without an id or score throws and ends the loop, but the tags
     * parsed before it are still returned.
     */
    private ArrayList<AnaFeedTag> parseTags(JSONArray tagArray, StringBuilder tagString) {
        int size = tagArray.length();
        ArrayList<AnaFeedTag> feedTagList = new ArrayList<>();
        try {
            for (int i = 0; i < size; i++) {
                JSONObject tagObj = tagArray.getJSONObject(i);
                String tagId = tagObj.getString("id").trim();
                if (tagId.isEmpty()) {
                    continue;
                }
                int score = tagObj.getInt("score");
                if (i != 0) {
                    tagString.append(",");
                }
                tagString.append(tagId);
                feedTagList.add(new AnaFeedTag(tagId, score));
            }
        } catch (Exception e) {
            Logger.e("AnaVocFeedContentParser: getTags:" + e.toString());
        }
        return feedTagList;
    }

    /**
     * Returns the largest stream size, or -1 for a null or empty list; callers treat -1 as "no
     * stream size".
     */
    private long maxStreamSize(ArrayList<AnaFeedStream> streams){
        long size = -1;
        if(streams!=null){
            for(AnaFeedStream anaFeedStream : streams){
                if(anaFeedStream.getSize()>size)
                    size = anaFeedStream.getSize();
            }
        }
        return size;
    }

    /**
     * Writes one stream-table row per stream in a single bulkInsert; priority is the rank set by
     * parseStreams, and feedid links each row to its feed.
     */
    private void insertStreams(ArrayList<AnaFeedStream> alInsertStream) {
        ArrayList<ContentValues> cvList = new ArrayList<>();
        ContentValues cv;
        for (AnaFeedStream stream : alInsertStream) {
            cv = new ContentValues();
            cv.put("feedid", stream.getFeedId());
            cv.put("feedtype", stream.getType());
            cv.put("url", stream.getUrl());
            cv.put("size", stream.getSize());
            cv.put("preferredstream", stream.getPreferredBitrate());
            cv.put("priority", stream.getPriority());
            cv.put("quality", stream.getQuality());
            cv.put("lowcost_map_use", stream.isUseLowcostMap() ? 1 : 0);
            cv.put("lowcost_map_url", stream.getLowcostMapUrl());
            cv.put("lowcost_map_host", stream.getLowcostMapHost());
            cvList.add(cv);
        }
        context.getContentResolver().bulkInsert(Uri.parse(AnaProviderContract.FEED_STREAM_URI.toString()), cvList.toArray(new ContentValues[cvList.size()]));
    }

    /**
     * Writes one file-group row per file in a single bulkInsert; attribute is stored through its
     * toString form and boolean flags as 1 or 0.
     */
    private void insertFileGroups(ArrayList<AnaFileGroup> fileGroups) {
        ArrayList<ContentValues> cvList = new ArrayList<>();
        ContentValues cv;
        for (AnaFileGroup fileGroup : fileGroups) {
            cv = new ContentValues();
            cv.put("feedid", fileGroup.getFeedId());
            cv.put("feedtype", fileGroup.getFeedType());
            cv.put("feedsubtype", fileGroup.getFeedSubType());
            cv.put("filename", fileGroup.getFileName());
            cv.put("resourceready", fileGroup.isResourceReady() ? 1 : 0);
            cv.put("attribute", fileGroup.getAttribute().toString());
            cv.put("url", fileGroup.getUrl());
            cv.put("size", fileGroup.getSize());
            cv.put("autodownload", fileGroup.isAutoDownload() ? 1 : 0);
            cvList.add(cv);
        }
        context.getContentResolver().bulkInsert(AnaProviderContract.FILEGROUP_URI, cvList.toArray(new ContentValues[cvList.size()]));
    }

    /**
     * Groups usable streams in a TreeMap keyed by the distance between their quality and
     * qualityPreference, so the closest quality comes first, and sorts each group by
     * AnaFeedStream's natural order. Priorities are then numbered 1, 2, 3 across the groups. For
     * example, with preference 2 and qualities 2, 3, 2, 1, distance 0 holds both 2s (priorities 1
     * and 2) and distance 1 holds the others (3 and 4). Returns null for a null or empty array.
     */
    private ArrayList<AnaFeedStream> parseStreams(String feedId, JSONArray streamArray, int qualityPreference) {
        ArrayList<AnaFeedStream> multiBitrateStreams = null;
        AnaFeedStream stream;
        if (streamArray != null && streamArray.length() > 0) {
            TreeMap<Integer, ArrayList<AnaFeedStream>> streamMap = new TreeMap<>();
            multiBitrateStreams = new ArrayList<>();
            int size = streamArray.length();
            for (int i = 0; i < size; i++) {
                try {
                    JSONObject streamObj = streamArray.getJSONObject(i);
                    stream = new AnaFeedStream(feedId, streamObj);
                    int quality = stream.getQuality();
                    int qualityDiff = Math.abs(quality - qualityPreference);
                    // A stream with no type or url, or with size -1, is left out of the ranking
                    // entirely; a stream that throws while parsing is only logged.
                    if (TextUtils.isEmpty(stream.getType()) || TextUtils.isEmpty(stream.getUrl()) || stream.getSize() == -1) {
                        continue;
                    }

                    String type = stream.getType();
                    // Types are reduced to m3u8, mpd or mp4, in that order of checks. Adaptive
                    // types with no bitrate (-1) get 1048576 as their preferred bitrate, and any
                    // other type becomes mp4.
                    if(type.contains("m3u8")){
                        type = "m3u8";
                        if(stream.getPreferredBitrate() == -1){
                            stream.setPreferredBitrate(1048576);
                        }
                    }else if(type.contains("mpd")){
                        type = "mpd";
                        if(stream.getPreferredBitrate() == -1){
                            stream.setPreferredBitrate(1048576);
                        }
                    }else{
                        type = "mp4";
                    }
                    stream.setType(type);

                    if (streamMap.containsKey(qualityDiff)) {
                        // Same quality, different bitrate
                        streamMap.get(qualityDiff).add(stream);
                    } else { // New quality
                        ArrayList<AnaFeedStream> al = new ArrayList<>();
                        al.add(stream);
                        streamMap.put(qualityDiff, al);
                    }
                } catch (Exception e) {
                    Logger.d("AnaVocFeedContentParser: getAllStreams: " + e);
                }
            }

            // Priorities run across groups, not within them, so the first stream of the
            // second-closest quality continues the numbering after the last stream of the closest.
            int i = 1;
            for (Integer qualityDiff : streamMap.keySet()) {
                Collections.sort(streamMap.get(qualityDiff));
                for (AnaFeedStream streamInstance : streamMap.get(qualityDiff)) {
                    streamInstance.setPriority(i); // Relative order for similar bitrate
                    multiBitrateStreams.add(streamInstance);
                    i++;
                }
            }
        }
        return multiBitrateStreams;
    }

    /**
     * Flattens each group's files into one list, with each AnaFileGroup carrying its group's type.
     * A group without type or files is logged and skipped, and a bad file skips the rest of its
     * group while earlier files are kept.
     */
    private ArrayList<AnaFileGroup> parseFileGroups(String feedId, JSONArray fgJsonArray) {
        ArrayList<AnaFileGroup> fileGroup = new ArrayList<>();
        int fgSize = fgJsonArray.length();

        for (int i = 0; i < fgSize; i++) {
            try {
                JSONObject fg = fgJsonArray.getJSONObject(i);
                String fgType = fg.getString("type");
                JSONArray fileGroupFiles = fg.getJSONArray("files");
                if (fileGroupFiles != null) {
                    int fileGroupSize = fileGroupFiles.length();
                    for (int j = 0; j < fileGroupSize; j++) {
                        JSONObject fileGroupObj = fileGroupFiles.getJSONObject(j);
                        AnaFileGroup anaFileGroup = new AnaFileGroup(feedId, fgType, fileGroupObj);
                        fileGroup.add(anaFileGroup);
                    }
                }
            } catch (Exception e) {
                Logger.e("AnaVocFeedContentParser: getFileGroups: " + e);
            }
        }
        return fileGroup;
    }

    /**
     * For each cached tag id, deletes the tag row if it has type 4 and no feeditem.tags value
     * contains the id as a substring (LIKE %id%). Each id costs one delete call, and a failure on
     * one id is logged and the loop moves on.
     */
    private void removeUnusedTags() {

        String where = "feedtag._id=? AND feedtag.type=4 AND  ((select count(*) from feeditem where feeditem.tags like ? ) < 1)";
        int unusedTagsRemoved = 0;
        String tagId = "";
        final String[] whereArgs = new String[2];
        final long startTime = System.currentTimeMillis();
        // Deleted tag ids are also removed from tagIds, so insertTags re-adds them when needed.
        for (Iterator<String> it = tagIds.iterator(); it.hasNext(); ) {
            try {
                tagId = it.next();
                whereArgs[0] = tagId;
                whereArgs[1] = "%" + tagId + "%";
                int deleted = context.getContentResolver().delete(AnaProviderContract.FEED_TAGS_URI, where, whereArgs);
                if (deleted > 0) {
                    it.remove();
                    unusedTagsRemoved++;
                }
            } catch (Exception e) {
                Logger.d("AnaVocFeedContentParser: Exception deleting tag " + tagId);
            }
        }

        // Logs the count removed, the elapsed milliseconds and the remaining cache size.
        Logger.d("AnaVocFeedContentParser: Unused Tags removed " + unusedTagsRemoved + " ts " + (System.currentTimeMillis() - startTime) + " sz " + tagIds.size());
    }

    /**
     * Saves a single feed object outside the manifest pass; there is no duplicate check against
     * uniqueKeys, and a JSONException from buildFeedData reaches the caller.
     */
    public void saveFeedJson(JSONObject jsonFeedContent) throws JSONException {
        // buildFeedData returns null for skipped feeds, which are not saved.
        FeedData feedData = buildFeedData(new AkaJsonObject(jsonFeedContent));
        if (feedData != null) {
            saveFeed(feedData);
        }
    }
}
