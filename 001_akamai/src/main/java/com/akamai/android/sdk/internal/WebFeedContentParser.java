/*
 * Builds web content feed records from the JSON manifests of each subscribed segment and writes
 * them to the feeds content provider. parse loads the subscribed segments, reads each segment's
 * manifest file with parseManifest and merges the per-segment maps by feed id; parseManifestEntry
 * turns one JSON line into FeedData. storeFeeds then matches the merged feeds against stored ones
 * by URL: unknown URLs are bulk inserted, known ones are updated, and stored feeds left unmatched
 * and not pending are purged. Parent and child links travel as tagIds and streamIds sets and are
 * stored as comma-joined id strings.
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
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses the JSON manifests of the subscribed segments into web content feeds and stores them.
 */
class WebFeedContentParser extends AbstractFeedContentParser {

    WebFeedContentParser(Context context){
        super(context);
    }

    @Override
    void parse(){
        List<WebContentDownloader.SegmentSubscription> subscribedSegments = loadSubscriptions();
        Map<String,FeedData> feeds = new HashMap<String,FeedData>();
        String path = VocUtils.getDataPath(context);

        // A feed listed by several segments is merged, combining its parent and child ids
        if (subscribedSegments != null){
            for (WebContentDownloader.SegmentSubscription subscribedSegment : subscribedSegments){
                // The manifest path is the data path followed by the segment name and .json, so
                // segment news gives <dataPath>news.json; no separator is added, so the data path
                // has to end with one.
                String manifestFile = path + subscribedSegment.segmentName + ".json";
                Map<String,FeedData> parsedFeeds = parseManifest(manifestFile);
                // While nothing has been collected yet, the parsed map is taken whole; after that,
                // entries are merged one by one.
                if (feeds.isEmpty()){
                    feeds.putAll(parsedFeeds);
                }else {
                    for (Map.Entry<String,FeedData> entry : parsedFeeds.entrySet()) {
                        if (!feeds.containsKey(entry.getKey())){
                            feeds.put(entry.getKey(), entry.getValue());
                        }else{
                            FeedData feed = feeds.get(entry.getKey());
                            FeedData parsedFeedData = entry.getValue();
                            // The first segment that supplied values for an id wins; later values
                            // are used only when the earlier entry was a placeholder created for a
                            // child feed.
                            if (feed.values == null){
                                feed.values = parsedFeedData.values;
                            }
                            // Parent ids are unioned, so a child listed under parents in different
                            // segments keeps all of them.
                            if (parsedFeedData.tagIds != null){
                                if (feed.tagIds == null){
                                    feed.tagIds = new HashSet<String>();
                                }
                                for (String tag : parsedFeedData.tagIds){
                                    // The earlier entry may lack a tagIds set, so one is created. An
                                    // entry created only as the parent of a child feed has no
                                    // streamIds set.
                                    feed.tagIds.add(tag);
                                }
                            }
                            // Child ids are unioned the same way.
                            if (parsedFeedData.streamIds != null){
                                if (feed.streamIds == null){
                                    feed.streamIds = new HashSet<String>();
                                }
                                for (String stream : parsedFeedData.streamIds){
                                    feed.streamIds.add(stream);
                                }
                            }
                        }
                    }
                }
            }
        }

        // An empty map still reaches storeFeeds, so with no subscriptions every stored feed that
        // is not pending is purged.
        storeFeeds(feeds);
    }

    @Override
    protected void parseManifestEntry(String strLine, Map<String,FeedData> feeds) {

        String id = null;
        try {
            // Each call handles one manifest line holding a single JSON object; a parse error is
            // logged with whatever id was read so far, and the line is dropped.
            JSONObject jsonObj = new JSONObject(strLine);
            AkaJsonObject json = new AkaJsonObject(jsonObj);
            id = json.getString("uniqueId", null);
            String objectUrl = json.getString("url", null);
            String objectType = json.getString("objectType", null);

            ContentValues values = new ContentValues();

            // Lines missing uniqueId, url or objectType are dropped silently and are not counted
            // as duplicates.
            if (id == null || objectUrl == null || objectType == null){
                return;
            }

            // The id is marked as seen before the size check, so an oversized id is still recorded
            // and a repeat of it is counted in duplicateCount.
            if(!uniqueKeys.contains(id)){

                uniqueKeys.add(id);

                String provider = json.getString("provider", "");
                String scope = VocScope.WEBCONTENT.name();
                int expiryDays = 30;
                String title = "";
                String description = "";
                String thumbFile = "";
                String shareUrl = "";
                String categories = "";
                String tags = "";
                // Title, summary, thumbnail, share URL, categories and tags are stored empty, and
                // duration as 0; none of these is read from the JSON.
                String duration = "0";
                long timestamp = AnaUtils.getCurrentUTCTimeInMillis();
                // The local file name comes from the id; for example, id 42 gives file_42.
                String videoFile = "file_" + id;
                long objectSize = json.getLong("objectSize", 0);

                // The size is compared with the inherited per-file limit; a missing objectSize
                // reads as 0 and passes any limit of 0 or more.
                if (objectSize > individualFileLimit){
                    Logger.e("AnaWebFeedContentParser: Size > FileLimit...Skip: " + individualFileLimit);
                    // A rating stat is recorded for the rejected id before the line is skipped.
                    AnaServiceUtil.saveRatingStats(context, id, 4, 0);
                    return;
                }

                // The long literal makes the product long: 30 * 86400000 = 2,592,000,000, which
                // would overflow int. The expiry is 30 days from now in UTC milliseconds.
                long expiryTimestamp = AnaUtils.getCurrentUTCTimeInMillis() + expiryDays * 86400000L;

                String priority = json.getString("priority", "");

                values.put("_id", id);
                values.put("url", objectUrl);
                values.put("size", objectSize);
                values.put("provider", provider);
                values.put("title", title);
                values.put("summary", description);
                values.put("thumbfile", thumbFile);
                values.put("duration", duration);
                values.put("feedtype", objectType);
                values.put("scope", scope);
                values.put("timestamp", timestamp);
                values.put("videofile", videoFile);
                values.put("expirydate", expiryTimestamp);
                values.put("viewbookmark", 0);
                values.put("viewcount", 0);
                values.put("resourceready", 0);

                // web feeds are stored hidden
                values.put("hidden", 1);

                values.put("shareurl", shareUrl);
                values.put("categories", categories);
                values.put("tags", tags);
                values.put("priority", priority);

                // The children array is stored as a single string through joinStrings, and
                // splitChildIds below splits it back on commas and trims each part.
                JSONArray jArray = json.getJsonArray("children", null);
                if(jArray != null) {
                    values.put("childid", joinStrings(jArray));
                }

                String policyName = json.getString("policyName", "");
                // policyid is set only for a non-empty policyName, and storeFeeds checks for the
                // key before overwriting a stored policy.
                if(!policyName.isEmpty()){
                    values.put("policyid", policyName);
                }

                Object headers = json.getJsonObject("headers", null);
                // Headers are kept as the text form of the JSON object.
                if(headers != null) {
                    values.put("billingheaders", headers.toString());
                }

                values.put("creationtimestamp", AnaUtils.getCurrentUTCTimeInMillis());

                // An entry may already exist as a placeholder made when a parent listed this id as
                // a child; reusing it keeps the parent ids gathered so far.
                FeedData feedData = feeds.get(id);
                if (feedData == null){
                    feedData = new FeedData();
                }
                feedData.values = values;

                if (values.containsKey("childid")){
                    // For example, id A with children B, C, A gives streamIds {B, C}; removing its
                    // own id keeps a feed from being its own child.
                    feedData.streamIds = splitChildIds(values.getAsString("childid"));
                    feedData.streamIds.remove(id);
                    // Each child gets this feed's id in its tagIds. A child not seen yet gets a
                    // placeholder with no values, which storeFeeds skips unless the child's own
                    // line fills it in later.
                    for (String streamId : feedData.streamIds){
                        FeedData childFeedData = feeds.get(streamId);
                        if (childFeedData == null){
                            childFeedData = new FeedData();
                        }

                        if (childFeedData.tagIds == null){
                            childFeedData.tagIds = new HashSet<String>();
                        }
                        childFeedData.tagIds.add(id);

                        feeds.put(streamId, childFeedData);
                    }
                }

                feeds.put(id, feedData);
            }else{
                // A repeated id keeps the data from its first line.
                duplicateCount++;
            }

        } catch (Exception e) {
            Logger.e("AnaWebFeedContentParser: Exception Parsing Id: " + id);
            e.printStackTrace();
        }

    }

    /*/
        This method updates existing feeds or inserts new ones as necessary,
        then purges stored feeds that are no longer listed and not pending
     */
    private void storeFeeds(Map<String,FeedData> feeds){
        if (feeds == null) return;

        // Stored feeds are keyed by URL, so a manifest entry is matched by URL, and the same URL
        // under a new id becomes an update.
        Map<String,FeedBundle> oldFeeds = getFeedBundles();

        try {

            ArrayList<ContentValues> valuesList = new ArrayList<ContentValues>();

            for (String id : feeds.keySet()){
                FeedData feedData = feeds.get(id);
                // Placeholders for children whose own lines never appeared carry no values and are
                // not written.
                if (feedData.values == null){
                    continue;
                }
                ContentValues in = feedData.values;
                String parentIds = joinIds(feedData.tagIds);
                String childIds = joinIds(feedData.streamIds);

                String url = in.getAsString("url");
                // A URL not yet stored is queued for a single bulk insert, together with its
                // joined parent and child ids.
                if (!oldFeeds.containsKey(url)){ // new feed

                    in.put("parentid", parentIds);
                    in.put("childid", childIds);

                    valuesList.add(in);
                }else{ // existing one

                    // For a known URL only the link and expiry columns are refreshed; view counts,
                    // bookmarks and readiness keep their stored values.
                    ContentValues values = new ContentValues();
                    values.put("childid", childIds);
                    values.put("parentid", parentIds);
                    values.put("expirydate", in.getAsLong("expirydate"));

                    // When the manifest now uses another id for the same URL, the row's _id is
                    // rewritten, syncPending is cleared, and provider, priority and categories are
                    // replaced; policyid is replaced only if the new entry has one.
                    if (!(oldFeeds.get(url).id).equals(id)) { // update id to reflect latest
                        values.put("_id", id);
                        values.put("syncPending", 0);
                        if(in.containsKey("policyid")) {
                            values.put("policyid", in.getAsString("policyid"));
                        }
                        values.put("provider", in.getAsString("provider"));
                        values.put("priority", in.getAsString("priority"));
                        values.put("categories", in.getAsString("categories"));
                    }
                    // The row is addressed by its old id, because this same update may change _id.
                    Uri ourUri = Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString() + "/" + oldFeeds.get(url).id);
                    context.getContentResolver().update(ourUri, values, null, null);

                    // Removing each matched URL leaves oldFeeds holding only stored feeds absent
                    // from the manifests, and these become purge candidates.
                    oldFeeds.remove(url);
                }
            }

            if (!valuesList.isEmpty()){
                Uri ourUri = Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString());
                // All new feeds go in one bulkInsert call after the updates are done.
                context.getContentResolver().bulkInsert(
                        ourUri, valuesList.toArray(new ContentValues[valuesList.size()]));
            }

        } catch (Exception e1) {
            Logger.e("AnaWebFeedContentParser: Error inserting/updating feeds: " + e1);
            e1.printStackTrace();
            return;
        }

        // The purge is skipped if inserting or updating failed partway through.
        ArrayList<String> feedIds = collectPurgeIds(oldFeeds);
        if (!feedIds.isEmpty()){
            Logger.d("AnaWebFeedContentParser: auto purge size: " + feedIds.size());
            AnaServiceUtil.purgeFeeds("identifierPurge", feedIds, false, context);
        }
    }

    /**
     * Pending feeds are kept out of the purge list; every other leftover is returned by its id.
     */
    private ArrayList<String> collectPurgeIds(Map<String,FeedBundle> feeds){
        ArrayList<String> ids = new ArrayList<String>();
        for (FeedBundle feed : feeds.values()){
            if (!feed.pending){
                ids.add(feed.id);
            }
        }
        return ids;
    }

    /**
     * Reads only rows with subscribed equal to 1, building one SegmentSubscription per cursor row.
     * It returns an empty list, never null, when the query gives no cursor or no rows.
     */
    private List<WebContentDownloader.SegmentSubscription> loadSubscriptions(){
        List<WebContentDownloader.SegmentSubscription> subscribedSegments = new ArrayList<WebContentDownloader.SegmentSubscription>();

        Cursor c = context.getApplicationContext().getContentResolver().query(
                Uri.parse(AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION.toString()), null,
                "subscribed=?", new String[]{String.valueOf(1)}, null);

        if (c != null){

            if (c.moveToFirst()) {
                while (c.isAfterLast() == false) {
                    subscribedSegments.add(new WebContentDownloader.SegmentSubscription(c));
                    c.moveToNext();
                }
            }
            c.close();
        }

        return subscribedSegments;
    }

    /**
     * Build hash set from a comma separated string.
     */
    private HashSet<String> splitChildIds(String string){
        HashSet<String> ret = new HashSet<String>();
        // Spaces around commas are trimmed, so "B, C" gives {B, C}; an empty string gives a set
        // holding one empty string, because split returns a single empty element.
        String[] elements = string.split(",");

        for (String element : elements){
            ret.add(element.trim());
        }

        return ret;
    }

    private String joinIds(HashSet<String> ids){
        String ret = "";
        // A null or empty set gives an empty string; element order follows HashSet iteration and
        // is not fixed.
        if (ids != null && ids.size() > 0) {
            ret = TextUtils.join(",", ids.toArray(new String[ids.size()]));
        }
        return ret;
    }

}
