/*
 * Keeps feed item records in a content provider and their media files on disk consistent with each
 * other. New rows come from three insert paths: migrated content, which is checked field by field
 * and can fail with an error code; regular feed items, which fill in defaults; and web content
 * items keyed by an ETag. Most other operations load a row with getAnaFeedItem and then update or
 * delete it through CONTENT_URI_FEEDS plus "/" plus the feed id. Deletion runs in order: mark the
 * row, remove playlist, key, thumbnail and file-group files, delete the row, record it as deleted,
 * update rating stats and prune unused tags. Content paths from AnaUtils decide whether a source
 * path counts as migrated and what its path relative to a root is.
 */
package com.akamai.android.sdk.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.StoragePreference;
import com.akamai.android.sdk.VocScope;
import com.akamai.android.sdk.VocServiceResult;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.model.AnaFeedStream;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaDiskUtils;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

/**
 * Helper utility for db queries and file system operations relating to feedItems.
 */
public class AnaFeedController {

    //make sure you make these asynchronous as it might block UI thread

    public static int setPreference(Context context, String feedId, int preference){
        //update the preference column for the feed item
        int requestStatus = 0;
        // The row is addressed by appending feedId to the feeds URI, and the method returns
        // whatever count the provider reports for that update. Rating stats are then rewritten
        // with evictionInfo 0 and the new preference, even when the update count is 0.
        ContentValues feedItemContentValues = new ContentValues();
        feedItemContentValues.put("preference", preference);
        requestStatus = context.getContentResolver().update(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString() + "/" +feedId), feedItemContentValues, null, null);

        //update the rating statistics
        updateRatingStats(context, feedId, 0, preference);
        return requestStatus;
    }
    
    /**
     * Each check runs in turn, and the first failure writes success=false, a code and a message
     * into result, then returns with nothing inserted. Code 3 means an invalid field, 4 means
     * content paths are not configured, and 1 means the provider insert returned null. Nothing
     * here sets success to true, so on success result keeps whatever state the caller gave it.
     */
    public static void insertMigratedFeedToDB(Context context, AnaFeedItem feedItem, VocServiceResult result) {
        ContentValues contentValues  = new ContentValues();
        if(feedItem == null) {
            result.setSuccess(false);
            result.setErrorCode(3);
            result.setErrorMessage("Invalid feedItem, feedItem == null");
            return;
        }

        // Only download states 1, 3 and 4 are accepted. Below, state 1 is named feedInQueue and
        // state 3 is named feedDownloadPaused, and those names steer the rest of the checks.
        int feedDownloadState = feedItem.getDownloadState();
        boolean feedInQueue = feedDownloadState == 1;
        boolean feedDownloadPaused = feedDownloadState == 3;
        if(!(feedDownloadState == 4 || feedDownloadState == 3 || feedDownloadState == 1)) {
            result.setSuccess(false);
            result.setErrorCode(3);
            result.setErrorMessage("Invalid download state, must set either in completed or paused or queued state.");
            return;
        } else {
            contentValues.put("downloadState", feedDownloadState);
        }

        // This branch runs only for state 4. For example, state 4 is stored with paused=1 and
        // downloadFailureErrorCode=1, while states 1 and 3 leave both columns unset.
        if(!feedDownloadPaused && !feedInQueue) {
            //any other accepted state is stored as paused so that the download can be resumed
            contentValues.put("paused", 1);
            contentValues.put("downloadFailureErrorCode", 1);
        }

        if(!TextUtils.isEmpty(feedItem.getContentId())) {
            contentValues.put("contentId", feedItem.getContentId());
        } else {
            result.setSuccess(false);
            result.setErrorCode(3);
            result.setErrorMessage("Invalid contentId, cannot be null or empty");
            return;
        }

        // The id formula matches insertFeedItem, so both insert paths give the same _id for a
        // given pair. For example, provider "p" and contentId "c1" give "p_c1".
        if(!TextUtils.isEmpty(feedItem.getProvider())) {
            contentValues.put("provider", feedItem.getProvider());

            //the feed id is built as provider_contentId
            contentValues.put("_id", feedItem.getProvider()+"_"+feedItem.getContentId());
        } else {
            result.setSuccess(false);
            result.setErrorCode(3);
            result.setErrorMessage("Invalid provider, cannot be null or empty");
            return;
        }

        // Without a url, the bare contentId is stored as the url. insertFeedItem uses
        // provider_contentId for the same fallback.
        if(!TextUtils.isEmpty(feedItem.getUrl())) {
            contentValues.put("url", feedItem.getUrl());
        } else {
            contentValues.put("url", feedItem.getContentId());
        }

        // A missing or unknown type fails here. That guarantees getType() is non-null and one of
        // the three values when the extension logic further down compares it.
        if(!TextUtils.isEmpty(feedItem.getType()) && (feedItem.getType().equals("m3u8") || feedItem.getType().equals("mp4") || feedItem.getType().equals("mpd"))) {
            contentValues.put("feedtype", feedItem.getType());
        } else {
            result.setSuccess(false);
            result.setErrorCode(3);
            result.setErrorMessage("Invalid type, feed type can only be mp4, mpd or m3u8");
            return;
        }

        // Size must be strictly positive; 0 or a negative value rejects the item with code 3.
        if(feedItem.getSize() > 0) {
            contentValues.put("size", feedItem.getSize());
        } else {
            result.setSuccess(false);
            result.setErrorCode(3);
            result.setErrorMessage("Invalid contentId, cannot be null or empty");
            return;
        }

        if(feedItem.getDuration() > 0) {
            contentValues.put("duration", feedItem.getDuration());
        } else {
            result.setSuccess(false);
            result.setErrorCode(3);
            result.setErrorMessage("Invalid duration, cannot be less than or equal to zero");
            return;
        }

        // State 3 content must already exist on disk. Content paths must be configured, and
        // sourcePath must be an existing directory that lies strictly below one of the content
        // roots.
        if(feedDownloadPaused) {
            //check if contentpaths set
            if(AnaUtils.getAllContentPaths(context).isEmpty()) {
                result.setSuccess(false);
                result.setErrorCode(4);
                result.setErrorMessage("Content paths not set, use VocConfigBuilder.addContentPaths() to set content paths");
                return;
            }

            boolean sourcePathCheck = true;
            String errorMsg = "";
            if (!TextUtils.isEmpty(feedItem.getSourcePath())) {
                File sourcePathFile = new File(feedItem.getSourcePath());
                if (sourcePathFile.exists() && sourcePathFile.isDirectory()) {
                    //source path must be a child of one of the configured content paths
                    String relativeSourcePath = getRelativeSourcePath(feedItem.getSourcePath(), context);
                    if(!relativeSourcePath.isEmpty()) {
                        contentValues.put("sourcePath", feedItem.getSourcePath());
                    } else {
                        sourcePathCheck = false;
                        errorMsg = "Invalid sourcePath, source path is same as a root path or is not a child directory of any root path";
                    }
                } else {
                    sourcePathCheck = false;
                    errorMsg = "Invalid sourcePath, not a valid directory";
                }
            } else {
                sourcePathCheck = false;
                errorMsg = "Invalid sourcePath, cannot be null or empty";
            }

            // The three sourcePath checks share a single failure exit, which reports whichever
            // message was set last with code 3.
            if(!sourcePathCheck) {
                result.setSuccess(false);
                result.setErrorCode(3);
                result.setErrorMessage(errorMsg);
                return;
            }
        }

        // A video file name is required in every accepted state. Only state 3 also checks that the
        // file exists and makes its extension match the type.
        if(!TextUtils.isEmpty(feedItem.getVideoFileName())) {
            //Checks if files exists in the source path
            //Make sure sourcePath is set first before setting videoFileName
            if (feedDownloadPaused) {
                // The path is plain string concatenation, so sourcePath must end with a separator
                // for this to name a file inside that directory.
                File videoFile = new File(feedItem.getSourcePath() + feedItem.getVideoFileName());
                if (videoFile.exists()) {
                    boolean renameRequired = false;
                    String videoFileName = feedItem.getVideoFileName();
                    // For example, type "m3u8" with name "index" becomes "index.m3u8", and
                    // "manifest" with type "mpd" becomes "manifest.mpd". mp4 names are left
                    // unchanged.
                    if (feedItem.getType().equals("m3u8")) {
                        if (!videoFileName.endsWith(".m3u8")) {
                            //append the extension
                            videoFileName = videoFileName + ".m3u8";
                            renameRequired = true;
                        }
                    } else if (feedItem.getType().equals("mpd")) {
                        if (!videoFileName.endsWith(".mpd")) {
                            //append the extension
                            videoFileName = videoFileName + ".mpd";
                            renameRequired = true;
                        }
                    }

                    // The item object itself is updated, so the caller's AnaFeedItem also carries
                    // the name with the extension after this call.
                    feedItem.setVideoFileName(videoFileName);
                    //rename the file on disk so that it matches the stored file name with its extension
                    if (renameRequired) {
                        // After the rename, the stored name and the on-disk name both carry the
                        // appended extension.
                        videoFile.renameTo(new File(feedItem.getSourcePath() + feedItem.getVideoFileName()));
                    }
                    contentValues.put("videofile", feedItem.getVideoFileName());
                } else {
                    result.setSuccess(false);
                    result.setErrorCode(3);
                    result.setErrorMessage("Invalid videoFileName, file does not exist");
                    return;
                }
            } else {
                contentValues.put("videofile", feedItem.getVideoFileName());
            }
        } else {
            result.setSuccess(false);
            result.setErrorCode(3);
            result.setErrorMessage("Invalid videoFileName, cannot be null or empty");
            return;
        }

        //Optional parameters
        if(feedItem.getTimeStamp() > 0 && feedItem.getExpiryDate() > 0) {
            contentValues.put("timestamp", feedItem.getTimeStamp());
            contentValues.put("expirydate", feedItem.getExpiryDate());
        } else {
            contentValues.put("timestamp", Calendar.getInstance(TimeZone.getTimeZone("utc")).getTimeInMillis());
            contentValues.put("expirydate", AnaUtils.getCurrentUTCTimeInMillis() + 172800000L); //+ 2 days
        }

        // Title, summary and thumbfile are always written, with an empty string instead of null
        // when the item has no value.
        String title = "";
        if(!TextUtils.isEmpty(feedItem.getTitle())) {
            title = feedItem.getTitle();
        }
        contentValues.put("title", title);

        String summary = "";
        if(!TextUtils.isEmpty(feedItem.getSummary())) {
            summary = feedItem.getSummary();
        }
        contentValues.put("summary", summary);

        String thumbnailFilename = "";
        if(!TextUtils.isEmpty(feedItem.getThumbFile())) {
            thumbnailFilename = feedItem.getThumbFile();
        }
        contentValues.put("thumbfile", thumbnailFilename);

        // The fallback reads the item's own url, not the contentId written to the url column
        // above. An item without a url can therefore get a null or empty shareurl.
        if(!TextUtils.isEmpty(feedItem.getShareUrl())) {
            contentValues.put("shareurl", feedItem.getShareUrl());
        } else {
            contentValues.put("shareurl", feedItem.getUrl());
        }

        if(!TextUtils.isEmpty(feedItem.getMetaData())) {
            contentValues.put("metadata", feedItem.getMetaData());
        }

        if(!TextUtils.isEmpty(feedItem.getCategory())) {
            contentValues.put("categories", feedItem.getCategory());
        }

        if(feedItem.getMarkForDownloadTimestamp() > 0) {
            contentValues.put("markForDownloadTimestamp", feedItem.getMarkForDownloadTimestamp());
        }

        if(feedDownloadPaused && feedItem.getDownloadCompletionTimestamp() > 0) {
            contentValues.put("downloadCompletionTimestamp", feedItem.getDownloadCompletionTimestamp());
        }

        // Migrated rows always get syncPending=1; insertFeedItem uses 2 for subscribed items.
        contentValues.put("syncPending", 1);

        // Only state 3 rows get resourceready=1 at insert time.
        if(feedDownloadPaused) {
            contentValues.put("resourceready", 1);
        }

        // A positive bitrate is optional for states 1 and 3 but required for state 4. This check
        // comes after the state 3 rename, so a state 4 failure here happens after other columns
        // have been prepared but before anything is inserted.
        if(feedItem.getPreferredBitrate() > 0) {
            contentValues.put("preferredstream", feedItem.getPreferredBitrate());
        } else {
            if(!feedInQueue && !feedDownloadPaused) {
                //a positive bitrate is required for content in any other state
                result.setSuccess(false);
                result.setErrorCode(3);
                result.setErrorMessage("Invalid preferredBitrate, should be greater than 0");
                return;
            }
        }

        // Migrated content is always stored with VIDEO scope.
        contentValues.put("scope", VocScope.VIDEO.name());

        //Insert values into feeditem
        if(context.getContentResolver().insert(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString()), contentValues) == null) {
            result.setSuccess(false);
            result.setErrorCode(1);
            result.setErrorMessage("Unable to add the migrated content to the db");
        }
    }
    /**
     * Inserts a feed item into the DB.
     *
     * @param context The context.
     * @param feedItem The feed item
     * @return True if insert was successful, false otherwise.
     */
    /* package */static boolean insertFeedItem(
            Context context, AnaFeedItem feedItem, boolean isSubscribed) {
        // Only null contentId or provider is rejected. Empty strings pass, so an item with empty
        // provider and contentId gets the id "_".
        if(feedItem == null || feedItem.getContentId() == null || feedItem.getProvider() == null) {
            return false;
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("contentId", feedItem.getContentId());
        
        contentValues.put("provider", feedItem.getProvider());
        contentValues.put("_id",feedItem.getProvider() + "_" +
                feedItem.getContentId());

        //without a url, provider_contentId is stored as the url
        if (!TextUtils.isEmpty(feedItem.getUrl())) {
            contentValues.put("url", feedItem.getUrl());
        }else{
            // The url fallback is the provider_contentId pair, the same string as _id.
            contentValues.put("url",feedItem.getProvider() + "_" +
                    feedItem.getContentId());

        }


        // Unlike the migrated path, a missing or unsupported type is not an error here; it is
        // stored as "m3u8".
        if(!TextUtils.isEmpty(feedItem.getType()) && (feedItem.getType().equals("m3u8") || feedItem.getType().equals("mp4") || feedItem.getType().equals("mpd"))) {
            contentValues.put("feedtype", feedItem.getType());
        } else {
            contentValues.put("feedtype", "m3u8");
        }

        if(feedItem.getSize() > 0) {
            contentValues.put("size", feedItem.getSize());
        }

        if(feedItem.getDuration() > 0) {
            contentValues.put("duration", feedItem.getDuration());
        }
        
        // Without a video file name, the contentId is used as the file name.
        if(!TextUtils.isEmpty(feedItem.getVideoFileName())) {
            contentValues.put("videofile", feedItem.getVideoFileName());
        } else {
            contentValues.put("videofile",feedItem.getContentId());
        }
        
        //Optional parameters
        if(feedItem.getTimeStamp() > 0 && feedItem.getExpiryDate() > 0) {
            contentValues.put("timestamp", feedItem.getTimeStamp());
            contentValues.put("expirydate", feedItem.getExpiryDate());
        }

        // A missing creation time is filled with the device's current epoch milliseconds.
        if(feedItem.getCreationTimestamp() > 0) {
            contentValues.put("creationtimestamp", feedItem.getCreationTimestamp());
        } else {
            contentValues.put("creationtimestamp", System.currentTimeMillis());
        }

        String title = "";
        if(!TextUtils.isEmpty(feedItem.getTitle())) {
            title = feedItem.getTitle();
        }
        contentValues.put("title", title);

        String summary = "";
        if(!TextUtils.isEmpty(feedItem.getSummary())) {
            summary = feedItem.getSummary();
        }
        contentValues.put("summary", summary);

        String thumbnailFilename = "";
        if(!TextUtils.isEmpty(feedItem.getThumbFile())) {
            thumbnailFilename = feedItem.getThumbFile();
        }
        contentValues.put("thumbfile", thumbnailFilename);

        if(!TextUtils.isEmpty(feedItem.getShareUrl())) {
            contentValues.put("shareurl", feedItem.getShareUrl());
        } else {
            // Here shareurl falls back to the item's url getter, which can be null even though the
            // url column received the provider_contentId fallback.
            contentValues.put("shareurl", feedItem.getUrl());
        }

        if(!TextUtils.isEmpty(feedItem.getMetaData())) {
            contentValues.put("metadata", feedItem.getMetaData());
        }

        if(!TextUtils.isEmpty(feedItem.getCategory())) {
            contentValues.put("categories", feedItem.getCategory());
        }
        // isSubscribed selects the sync marker: 2 for subscribed items, 1 otherwise.
        contentValues.put("syncPending", isSubscribed ? 2 : 1);

        if(feedItem.getPreferredBitrate() > 0) {
            contentValues.put("preferredstream", feedItem.getPreferredBitrate());
        }

        if(feedItem.getPreferredQuality() > 0) {
            contentValues.put("preferredquality", feedItem.getPreferredQuality());
        }

        if(feedItem.getMaxDurationToCache() > 0) {
            contentValues.put("maxdurationtocache", feedItem.getMaxDurationToCache());
        }

        StoragePreference storagePreference = feedItem.getStoragePreference();
        // A null preference and PCD_DEFAULT both leave the storagePreference column unset.
        if (storagePreference != null && storagePreference != StoragePreference.PCD_DEFAULT) {
            contentValues.put("storagePreference", storagePreference.name());
        }

        // The availability timestamp is stored only when positive.
        long hlsCreatedTS = feedItem.getAvailabilityTS();
        if (hlsCreatedTS > 0) {
            contentValues.put("availability_ts", hlsCreatedTS);
        }

        // keyserver is written whatever its value, including null.
        contentValues.put("keyserver", feedItem.getKeyServer());

        contentValues.put("scope", VocScope.VIDEO.name());
        
        //Insert values into feeditem
        boolean success = false;
        // The method returns true only when the provider hands back a non-null Uri for the new
        // row.
        Uri uri = context.getContentResolver().insert(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString()), contentValues);
        if(uri != null) {
            success = true;
        }
        
        return success;
    }

    /**
     * When no row has this id, getAnaFeedItem returns null and the overload below returns 0
     * without touching the provider.
     */
    public static int markAsRead(Context context, String feedId) {
        //fetch feeditem object and initialize all members of the model class and then update feed item
        AnaFeedItem feedItem = getAnaFeedItem(context, feedId);
        //mark feed item as read
        return markAsRead(context, feedItem);
    }

    /**
     * mark feed as read
     * @param context
     * @param feedItem
     * @return number of rows updated
     */
    public static int markAsRead(Context context, AnaFeedItem feedItem) {
        int count = 0;
        if(feedItem!=null) {
            ContentValues feedItemContentValues = new ContentValues();
            // The increment happens on the passed object as well as in the row, so callers holding
            // this item see the new count. For example, a viewCount of 0 is written as 1, and the
            // absolute value is stored rather than an increment done in the database.
            feedItem.setViewCount(feedItem.getViewCount() + 1);  //increment by 1 to mark the feed as read, as a convention
            feedItemContentValues.put("viewcount", feedItem.getViewCount());
            count = context.getContentResolver().update(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString() + "/" + feedItem.getId()),
                    feedItemContentValues, null, null);
        }
        return count;
    }
    
    /**
     * Switches the feed to its stream with the next priority.
     *
     * @param context the {@link Context}
     * @param videoId the video id
     * @return 0 on success, 1 on feed not found, 2 on stream not found
     */
    public static int switchFeedSource(Context context, String videoId){
        // The next stream is the one whose priority is the current source plus one. For example,
        // source 0 looks up the stream with priority 1 for this feed; if there is none, 2 is
        // returned.
        AnaFeedItem feedItem = AnaFeedController.getAnaFeedItem(context, videoId);
        if(feedItem != null) {
            AnaFeedStream anaFeedStream = AnaFeedController.getSpecifiedFeedStream(videoId, feedItem.getSource()+1, context);
            if(anaFeedStream != null) {
                Logger.d("AnaFeedController: switchFeedSource: Changing feed stream to: " + anaFeedStream);

                ContentValues anaFeedItemContentValues = new ContentValues();
                // The in-memory item and the row's "source" column both move to the new stream's
                // priority.
                feedItem.setSource(anaFeedStream.getPriority());

                // The row is set not ready and hidden, and every stream-specific column (type,
                // url, size, bitrate, source and the lowcost map fields) is replaced with the new
                // stream's values.
                anaFeedItemContentValues.put("resourceready", false);
                anaFeedItemContentValues.put("hidden", 1);
                anaFeedItemContentValues.put("feedtype", anaFeedStream.getType());
                anaFeedItemContentValues.put("url", anaFeedStream.getUrl());
                anaFeedItemContentValues.put("size", anaFeedStream.getSize());
                anaFeedItemContentValues.put("preferredstream", anaFeedStream.getPreferredBitrate());
                anaFeedItemContentValues.put("source", anaFeedStream.getPriority());
                anaFeedItemContentValues.put("lowcost_map_use", anaFeedStream.isUseLowcostMap());
                anaFeedItemContentValues.put("lowcost_map_url", anaFeedStream.getLowcostMapUrl());
                anaFeedItemContentValues.put("lowcost_map_host", anaFeedStream.getLowcostMapHost());

                // The row update runs first. The file deletion below then uses the in-memory item,
                // which still holds the old sourcePath and file names, so it removes the previous
                // stream's files.
                context.getContentResolver().update(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString()+"/"+feedItem.getId()), anaFeedItemContentValues, null, null);

                //delete the old feed resources but not the thumbnail
                deleteFeedInFileSystem(context, feedItem, false,true);
                // Because deleteFileGroupResources is true, deleteFeedInFileSystem also resets the
                // download columns and clears sourcePath on this row, on top of the update above.
                return 0;
            }else{
                //no additional streams present to switch
                Logger.d("AnaFeedController: switchFeedSource: Next Feed stream not available...");
                return 2;
            }
        }
        return 1;
    }

    /**
     * Deletes the stored local resources for all web content that are of the HTTPS scheme
     * and clears their stored response headers.
     *
     * @param context the {@link Context}
     */
    public static void clearHttpsWebContent(Context context){
        //clear any locally stored web content for which the scheme is https;
        String selection = "scope='"+VocScope.WEBCONTENT.name()+"' and "
            + "url" + " like 'https%'";

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString()), null, selection, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // One ContentValues object is reused for every matching row, since each row gets
                // the same two column values.
                ContentValues values = new ContentValues();
                values.put("resourceready", false);
                //delete the stored headers
                values.put("responseheaders", "");
                while (!cursor.isAfterLast()) {
                    //iterate across all feed items and reset their state and file contents
                    AnaFeedItem anaFeedItem = new AnaFeedItem(cursor);
                    // The media path is resolved with a null item, so every row's thumbnail and
                    // video file are looked up in the same directory.
                    String localPath = VocUtils.getMediaPath(context, null);
                    File thumbnailFile = new File(localPath + anaFeedItem.getThumbFileName());
                    File videoFile = new File(localPath + anaFeedItem.getVideoFileName());
                    if(thumbnailFile.exists()){
                        thumbnailFile.delete();
                    }
                    if(videoFile.exists()){
                        videoFile.delete();
                    }
                    //update database entry
                    context.getContentResolver().update(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString() + "/" + anaFeedItem.getId()), values, null, null);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            Logger.e("AnaFeedController: clearHttpsContent: ", e);
        } finally {
            if (cursor != null) {
                try{
                    cursor.close();
                }catch(Exception e){
                    //nop
                }
            }
        }
    }

    /**
     * Returns the first stream row for this feed id with exactly this priority. It returns null
     * when there is no match or when the query throws, which is only logged.
     */
    public static AnaFeedStream getSpecifiedFeedStream(String videoId, int priority, Context context){
        Uri.Builder builder = AnaProviderContract.FEED_STREAM_URI.buildUpon();
        Cursor cursor = null;
        AnaFeedStream anaFeedStream = null;
        try {
            cursor = context.getContentResolver().query(builder.build(), null, "feedid=? and priority=?", new String[] {videoId, Integer.toString(priority)}, null);
            if (cursor != null && cursor.moveToFirst()) {
                anaFeedStream = new AnaFeedStream(cursor);
            }
        } catch (Exception e) {
            Logger.e("AnaFeedController: getSpecifiedFeedStream: "+e);
        } finally {
            if (cursor != null) cursor.close();
        }
        
        return anaFeedStream;
    }
    
    /**
     * Only the hidden flag is set; files and the row stay in place. The return value is the
     * provider's update count.
     */
    public static int hideFeed(Context context, String videoId) {
        ContentValues values = new ContentValues();
        values.put("hidden", 1);
        return context.getContentResolver().update(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString() + "/" + videoId), values, null, null);
    }
    
    /**
     * The delete sequence is: notify VocAccelerator, mark the row with status 2, delete its files,
     * delete the row, record the id in deletedfeeds, optionally update rating stats, and prune
     * tags. Because status 2 is written before the row is deleted, a row left behind by an
     * interrupted delete is picked up again by deleteFeedItemsMarkedAsDeleted. The return value is
     * the count from the row delete, or 0 when the id is not found.
     */
    public static int deleteFeed(Context context, String videoId, int evictionInfo, boolean deleteFileGroupResources, boolean updateRatingsStats) {
        AnaFeedItem anaFeedItem = getAnaFeedItem(context, videoId);
        int count = 0;
        if(anaFeedItem != null) {
            Set<String> feedIds = new HashSet<String>();
            feedIds.add(anaFeedItem.getId());
            VocAccelerator.getInstance().onDelete(feedIds);
            ContentValues values = new ContentValues();
            values.put("status", 2);
            values.put("paused", 0);
            values.put("resourceready", 0);
            context.getContentResolver().update(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString() + "/" + anaFeedItem.getId()), values, null, null);
            // anaFeedItem was read before the update above, so deleteFeedInFileSystem still sees
            // its earlier resourceReady value when deciding whether to report a canceled download.
            deleteFeedInFileSystem(context, anaFeedItem, true, deleteFileGroupResources);
            count = context.getContentResolver().delete(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString() + "/" + anaFeedItem.getId()), null, null);

            //add item to deletedfeeds table
            ContentValues deletedFeedContentVal = new ContentValues();
            // The deletion record stores the id as passed in, together with the current epoch
            // milliseconds.
            deletedFeedContentVal.put("_id", videoId);
            deletedFeedContentVal.put("timestamp", System.currentTimeMillis());
            context.getContentResolver().insert(Uri.parse(AnaProviderContract.DELETED_FEEDS_URI.toString()), deletedFeedContentVal);

            if(updateRatingsStats) {
                //update the rating statistics
                updateRatingStats(context, anaFeedItem.getId(), evictionInfo, anaFeedItem.getPreference());
            }

            //clean up tags of this feed that no feed item uses any more
            removeUnusedTags(context, anaFeedItem.getTag());
        }
        return count;
    }

    /**
     * Removes a feed's files and, when deleteFileGroupResources is set, resets its download
     * columns. The return value is 0 unless that reset runs, in which case it is the provider's
     * update count. A null item returns 0 immediately.
     */
    public static int deleteFeedInFileSystem(Context context, AnaFeedItem anaFeedItem, boolean deleteThumbnail, boolean deleteFileGroupResources) {
        if(anaFeedItem == null) {
            return 0;
        }
        int count = 0;

        //report a download that did not finish as canceled
        if(!anaFeedItem.isResourceReady() && deleteFileGroupResources) {
            DownloadStatsUpdater.getInstance(context).onDownloadCanceled(anaFeedItem.getId());
        }

        // sourcePath is read from the item before any reset, and every file path below is built
        // from this value.
        String sourcePath = anaFeedItem.getSourcePath();
        if (deleteFileGroupResources) {
            deleteFileGroupFiles(context, anaFeedItem);
        }

        // Whether the content is migrated decides two things: whether the whole source directory
        // and key directory are removed, or only files matching the video name.
        boolean isMigratedContent = isMigratedContent(context,sourcePath);

        //Delete the playlist files
        if(AnaUtils.isFeedTypeHLSOrDASH(anaFeedItem.getType())) {
            if(isMigratedContent) {
                deleteMigratedSourceDirectory(sourcePath,context);
            } else {
                File dir = new File(sourcePath);
                if (dir.exists()) {
                    File[] files = dir.listFiles();
                    if (files != null) {
                        for (File f : files) {
                            if (f.getName().contains(anaFeedItem.getVideoFileName())) {
                                // Each match is first renamed to its path with the current millis
                                // appended, and then the renamed file is deleted, so the original
                                // name is freed by the rename itself.
                                File dummyFile = new File(f.getAbsolutePath() + System.currentTimeMillis());
                                f.renameTo(dummyFile);
                                dummyFile.delete();
                            }
                        }
                    }
                }
            }

            //Remove the keys for this playlist
            String keyPath = VocUtils.getDataPath(context)+ "app_downloads/";

            // For migrated content the key directory mirrors the playlist's relative path. For
            // example, relative path "show1/" gives dataPath + "app_downloads/show1/", which is
            // deleted recursively.
            if(isMigratedContent) {
                String relativeSourcePath = getRelativeSourcePath(sourcePath, context);
                if(!TextUtils.isEmpty(relativeSourcePath)) {
                    File keyPathFile = new File(keyPath+relativeSourcePath); //keys are stored in a directory with the same relative path as the playlist
                    if(keyPathFile.exists() && keyPathFile.isDirectory()) {
                        //delete only if key directory exists
                        deleteDirectory(keyPathFile);
                    }
                }
            } else {
                File dir = new File(keyPath);
                if(dir.exists()) {
                    File[] files = dir.listFiles();
                    if(files != null) {
                        for (File f : files) {
                            // For other content, only key files whose names contain both "_key"
                            // and the video file name are deleted.
                            if (f.getName().contains("_key") && f.getName().contains(anaFeedItem.getVideoFileName())) {
                                f.delete();
                            }
                        }
                    }
                }
            }
        }
        
        //Delete thumbnail
        File thumbnailFile = new File(sourcePath + anaFeedItem.getThumbFileName());
        // Both files are resolved by string concatenation under sourcePath. The thumbnail is
        // deleted only when deleteThumbnail is set, and the video file is always deleted if it
        // exists.
        File videoFile = new File(sourcePath + anaFeedItem.getVideoFileName());
        if(deleteThumbnail) {
            if (thumbnailFile.exists()) {
                thumbnailFile.delete();
            }
        }

        //Delete video file
        if(videoFile.exists()){
            videoFile.delete();
        }
        
        // The reset makes the row read as not downloaded: status 0, downloadState -1, no bytes, no
        // timestamps, and an empty sourcePath. Without deleteFileGroupResources the row is left
        // unchanged.
        if(deleteFileGroupResources) {
            ContentValues values = new ContentValues();
            values.put("paused", false);
            values.put("resourceready", false);
            values.put("status", 0);
            values.put("downloadState",-1);
            values.put("bytesDownloaded",0);
            values.put("downloadFailureErrorCode", -1);
            values.put("markForDownloadTimestamp", 0);
            values.put("downloadCompletionTimestamp", 0);
            //clear the source path
            values.put("sourcePath", "");
            Uri updateUri = Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString() + "/" + anaFeedItem.getId());
            count = context.getContentResolver().update(updateUri, values, null, null);
        }

        return count;
    }

    /**
     * Content counts as migrated whenever a non-empty source path differs from the internal
     * storage path and from the removable storage path. When no removable path is available, only
     * the internal path is compared. An empty source path is never migrated.
     */
    public static boolean isMigratedContent(Context context, String feedSourcePath) {
        if(TextUtils.isEmpty(feedSourcePath)) {
            return false;
        }
        boolean isMigratedContent = false;
        String internalStoragePath = AnaDiskUtils.getInternalStoragePath(context);
        String removableStoragePath = AnaDiskUtils.getRemovableStoragePath(context, true);
        if(!feedSourcePath.equals(internalStoragePath) && (TextUtils.isEmpty(removableStoragePath) || !removableStoragePath.equals(feedSourcePath))) {
            isMigratedContent = true;
        }
        return isMigratedContent;
    }
    /**
     * Looks up every file-group filename for this feed, deletes each file under the feed's media
     * path, and then deletes the file-group rows. The rows are removed only when the cursor
     * returned at least one row, and an empty feed id skips everything.
     */
    private static void deleteFileGroupFiles(Context context, AnaFeedItem anaFeedItem) {
        String mediaPath = VocUtils.getMediaPath(context,anaFeedItem);
        String selection = null, filename, videoid = anaFeedItem.getId();
        if (!TextUtils.isEmpty(videoid)) {
            String[] projection = {
                    "filename"
            };
            selection = "feedid=?";
            String[] selectionArgs = {
                    videoid
            };

            Cursor c = context.getContentResolver().query(AnaProviderContract.FILEGROUP_URI, projection, selection, selectionArgs, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    while (!c.isAfterLast()) {
                        filename = c.getString(0);
                        File file = new File(mediaPath + filename);
                        if(file.exists()){
                            file.delete();
                        }
                        c.moveToNext();
                    }

                    //after deleting all files, remove from DB;
                    context.getContentResolver().delete(AnaProviderContract.FILEGROUP_URI, selection, selectionArgs);
                }
                c.close();
            }
        }
    }

    /**
     * Deletes the source directory and the directories with the same relative path
     * under every content path.
     *
     * @param sourcePath the path where video files are stored
     * @param context
     */
    private static void deleteMigratedSourceDirectory(String sourcePath, Context context) {
        // After removing the source directory, the same relative path is removed under every
        // configured content root, so copies under other roots are deleted too.
        File sourcePathDir = new File(sourcePath);
        if(sourcePathDir.exists()) {
            deleteDirectory(sourcePathDir);
        }
        String relativeSourcePath = getRelativeSourcePath(sourcePath,context);
        if(!relativeSourcePath.isEmpty()) {
            for(String rootPath: AnaUtils.getAllContentPaths(context)) {
                File dir = new File(rootPath+relativeSourcePath);
                if(dir.exists()) {
                    deleteDirectory(dir);
                }
            }
        } else {
            Logger.e("AnaFeedController Cannot delete migrated feed as source path is same as a root path");
        }
    }


    /**
     * Deletion is depth-first, because File.delete does not remove a directory that still has
     * entries. A plain file is simply deleted, and every delete result is ignored.
     */
    public static void deleteDirectory(File file) {
        Logger.d("AnaFeedControllerdeleteDirectory: file = " + file.getAbsolutePath());
        if (file.isDirectory()) {
            File[] entries = file.listFiles();
            if(entries != null) {
                for (File entry : entries) {
                    deleteDirectory(entry);
                }
            }
        }

        file.delete();
    }

    /**
     *
     * @param migratedFileSourcePath the absolute path of the directory where the migrated content is stored
     * @param context
     * @return relative path to the content root path. Returns empty string if the migrateFileSourcePath does not match any of the content root paths
     */
    public static String getRelativeSourcePath(String migratedFileSourcePath, Context context) {
        // The first root, in getAllContentPaths order, that is a string prefix of the path wins,
        // and the rest of the path after it is returned. For example, root "/sd/media/" and path
        // "/sd/media/show/" give "show/"; an exact match gives "", as does an empty path or one
        // with no matching root.
        if(!TextUtils.isEmpty(migratedFileSourcePath)) {
            for (String key: AnaUtils.getAllContentPaths(context)) {
                if(migratedFileSourcePath.length() >= key.length() && migratedFileSourcePath.startsWith(key)) {
                    return migratedFileSourcePath.substring(key.length());
                }
            }
        }
        return "";
    }

    /**
     * tags is a comma-separated list. For each entry, the feedtag row with that _id and type 4 is
     * deleted only if no feeditem's tags column contains the entry as a substring. Per-entry
     * failures are logged and skipped, and the count and elapsed time are logged at the end.
     */
    private static void removeUnusedTags(Context context, String tags) {
        if(tags == null || tags.isEmpty()) return;
        String clause = "feedtag._id=? AND feedtag.type=4 AND  ((select count(*) from feeditem where feeditem.tags like ? ) < 1)";

        String [] entries = tags.split(",");
        long start = System.currentTimeMillis();
        int count = 0;
        for (String entry:entries) {
            try{
                String[] selectionArgs = {entry, '%'+ entry +'%'};
                int rows = context.getContentResolver().delete(AnaProviderContract.FEED_TAGS_URI,
                                       clause, selectionArgs);
                if(rows > 0) count++;
            }catch(Exception e){
                Logger.d("AnaFeedController: Exception deleting tag "+entry);
            }
        }
        Logger.d("AnaFeedController: Unused Tags removed "+count+" ts "+(System.currentTimeMillis() - start));
    }
    
    /**
     * The existing stats row, if any, is copied in full into the values, and then _id,
     * evictioninfo and userrating are overridden. The whole row is sent through insert, so its
     * other columns keep their stored values in what is sent. Success means the provider returned
     * a non-null Uri.
     */
    public static boolean updateRatingStats(Context context, String videoId, int evictionInfo, int userRating) {
        boolean success = false;
        Cursor cursor = context.getContentResolver().query(Uri.parse(AnaProviderContract.RATING_STATS_URI.toString() + "/" + videoId), null, "_id = ?", new String[]{videoId}, null);
        ContentValues contentValues = new ContentValues();
        if(cursor != null && cursor.getCount() > 0) {
            //update feed items rating stats row
            cursor.moveToFirst();
            DatabaseUtils.cursorRowToContentValues(cursor, contentValues);
        } 
        contentValues.put("_id", videoId);
        // Any non-zero evictionInfo is stored as given, and 0 is stored otherwise.
        if(evictionInfo != 0) {
            contentValues.put("evictioninfo", evictionInfo);
        } else {
            contentValues.put("evictioninfo", 0);
        }
        contentValues.put("userrating", userRating);
        Uri uri = context.getContentResolver().insert(AnaProviderContract.RATING_STATS_URI, contentValues);
        if(uri != null) {
            success = true;
        }
        if(cursor != null) {
            cursor.close();
        }
        
        return success;
    }
    
    /**
     * Sets the saved column on one feed row and returns the provider's update count.
     */
    public static int updateFeedSaveStatus(Context context, String videoId, int status) {
        ContentValues values = new ContentValues();
        values.put("saved", status);
        return context.getContentResolver().update(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString() + "/" + videoId), values, null, null);
    }

    /**
     * Returns null for a null context or an empty id. Otherwise it returns the first row matching
     * the id selection that AnaProviderContract builds from a one-element list, or null when there
     * is none.
     */
    public static AnaFeedItem getAnaFeedItem(Context context, String videoId) {
        if(context == null || TextUtils.isEmpty(videoId)){
            return null;
        }
        AnaFeedItem anaFeedItem = null;
        ArrayList<String> ids = new ArrayList<String>();
        ids.add(videoId);
        Cursor cursor = context.getContentResolver().query(AnaProviderContract.CONTENT_URI_FEEDS, null, AnaProviderContract.getIdSelectionClause(ids), null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                anaFeedItem = new AnaFeedItem(cursor);
            }
            cursor.close();
        }
        return anaFeedItem;
    }

    /**
     * Matches the url exactly with no scope or readiness filter, and returns the first row or
     * null.
     */
    public static AnaFeedItem getAnaFeedItemByUrl(Context context, String videoUrl){
        AnaFeedItem anaFeedItem = null;
        Cursor cursor = context.getContentResolver().query(AnaProviderContract.CONTENT_URI_FEEDS, null, "url=?", new String[] {videoUrl}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                anaFeedItem = new AnaFeedItem(cursor);
            }
            cursor.close();
        }
        return anaFeedItem;
    }

    /**
     * Retrieve resource ready webfeed item by specifying url,
     * @param context the {@link Context}
     * @param videoUrl the video url
     * @return feed item if present, else null
     */
    public static AnaFeedItem getWebFeedItemByUrl(Context context, String videoUrl){
        // Only WEBFEEDITEM_COLUMNS are fetched, and createFeedItemFromCursor reads them by
        // position. The order of that array must therefore match indexes 0 to 14 there.
        Cursor cursor = context.getContentResolver().query(AnaProviderContract.CONTENT_URI_FEEDS, AnaProviderContract.WEBFEEDITEM_COLUMNS, "url=? and resourceready=?", new String[] {videoUrl, "1"}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return createFeedItemFromCursor(cursor);
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Each index maps to one field of the web feed item. VocScope.valueOf throws when the stored
     * scope string is not an enum constant name, so every row read here needs a valid scope value.
     */
    private static AnaFeedItem createFeedItemFromCursor(Cursor cursor){
        if(cursor == null)
            return null;

        AnaFeedItem ret = new AnaFeedItem();
        ret.setId(cursor.getString(0));
        ret.setUrl(cursor.getString(1));
        ret.setResourceReady(cursor.getInt(2) == 1);
        ret.setRefreshTimeStamp(cursor.getLong(3));
        ret.setMaxAge(cursor.getInt(4));
        ret.setParentId(cursor.getString(5));
        ret.setChildId(cursor.getString(6));
        ret.setRespHeaders(cursor.getString(7));
        ret.setPolicyId(cursor.getString(8));
        ret.setVideoFileName(cursor.getString(9));
        ret.setType(cursor.getString(10));
        ret.setScope(VocScope.valueOf(cursor.getString(11)));
        ret.setViewCount(cursor.getInt(12));
        ret.setAccessTs(cursor.getLong(13));
        ret.setSyncPending(cursor.getInt(14) == 1);
        return ret;
    }

    /**
     * The ETag becomes the row id, and the video file name is "file_" plus that ETag. The expiry
     * date is now plus 2592000000 ms. The row starts hidden and not ready, with WEBCONTENT scope.
     */
    static AnaFeedItem createWebFeedItem(Context context, String url, String eTag, long responseSize) {
        ContentValues contentValues  = new ContentValues();
        String videoId = eTag;

        contentValues.put("_id", videoId);
        contentValues.put("url", url);
        contentValues.put("size", responseSize);
        contentValues.put("provider", "sdk");
        contentValues.put("title", "");
        contentValues.put("summary", "");
        contentValues.put("thumbfile", "");
        contentValues.put("duration", "0");
        contentValues.put("feedtype", "sdk/fg");
        contentValues.put("scope", VocScope.WEBCONTENT.name());

        contentValues.put("timestamp", AnaUtils.getCurrentUTCTimeInMillis());
        contentValues.put("videofile", "file_" + videoId);
        contentValues.put("expirydate", AnaUtils.getCurrentUTCTimeInMillis()+ 2592000000L);
        contentValues.put("viewbookmark", 0);
        contentValues.put("viewcount", 0);
        contentValues.put("resourceready", 0);
        contentValues.put("hidden", 1);
        contentValues.put("shareurl", "");
        contentValues.put("categories", "");
        contentValues.put("tags", "");
        contentValues.put("priority", "10");
        contentValues.put("creationtimestamp", AnaUtils.getCurrentUTCTimeInMillis());
        contentValues.put("syncPending", 1);

        //Insert values into feeditem
        try {
            // Insert errors are only logged. The row is then read back by id, so the result is the
            // existing row if one already had this id, or null if nothing was stored.
            Context appContext = context.getApplicationContext();
            appContext.getContentResolver().insert(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString()), contentValues);
        } catch (Exception e){
            Logger.dd("AnaFeedController: createWebFeedItem, ex: "+e);
        }
        AnaFeedItem item = getAnaFeedItem(context, videoId);
        return item;
    }

    /**
     * Function to update the given source id for subscribing or unsubscribing
     * @param context
     * @param sourceId
     * @param subscribe
     */
    public static int updateSourceSubscribeStatus(Context context, String sourceId, boolean subscribe) {

        // Only the source row's subscribed flag changes; feed rows are untouched. The provider's
        // update count is returned.
        ContentValues values = new ContentValues();
        values.put("subscribed", subscribe);
        return context.getContentResolver().update(Uri.parse(AnaProviderContract.CONTENT_URI_SOURCES.toString() + "/" + sourceId), values, null, null);

        
    }
      
    
    /**
     * The returned value is the update count for the category row only; the count from the feed
     * rows update below is discarded.
     */
    public static int updateCategorySubscribeStatus (Context context,String category, boolean subscribe) {
        
        ContentValues values=new ContentValues();
        
        values.put("subscribed", subscribe);
        int temp = context.getContentResolver().update(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDCATEGORY.toString() + "/" + category), values, null, null);
        
        // The ContentValues object is cleared and reused for the feed rows update.
        values.clear();
        StringBuilder whereClause=new StringBuilder();     
        ArrayList<String> whereArgs=new ArrayList<String>();
        // The category is passed to LIKE exactly as given, with no wildcards added around it.
        whereClause.append("categories LIKE ? ");
        whereArgs.add(category);
        
        // Unsubscribing hides every matching feed. Subscribing unhides only matching feeds with
        // resourceready=1, so items that are not yet ready stay hidden.
        if (!subscribe) {
            values.put("hidden", 1);
        } else {
            values.put("hidden", 0);
            whereClause.append(" AND resourceready=1");
        }
        
        context.getContentResolver().update(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString()),values, whereClause.toString(), whereArgs.toArray(new String[0]));
        
        return temp;
        
     }
    
    /**
     * Each id is queued only if its row exists, its status is 0 and its download state is not 3.
     * Queuing sets status 1 and clears paused through the download-state URI. Ids skipped here can
     * still get a queued report in the loop below.
     */
    public static void markForDownload(Context context, String[] videoIds) {
        int feedItemCount = videoIds.length;
        for(int i = 0; i < feedItemCount; i++) {
            AnaFeedItem feedItem = AnaFeedController.getAnaFeedItem(context, videoIds[i]);
            if(feedItem != null && feedItem.getDownloadState() != 3 && feedItem.getStatus() == 0) {
                ContentValues feedItemContentValues = new ContentValues();
                feedItemContentValues.put("status", 1);
                feedItemContentValues.put("paused", 0);
                //set the mark for download timestamp only if not already set
                if(feedItem.getMarkForDownloadTimestamp() <= 0) {
                    feedItemContentValues.put("markForDownloadTimestamp", System.currentTimeMillis());
                }

                context.getContentResolver().update(Uri.parse(AnaProviderContract.CONTENT_URI_FEED_DOWNLOAD_STATE.toString()), feedItemContentValues,
                        "_id=?",new String[]{videoIds[i]});
            }
        }

        // Queued reports are sent for every context value except 2.
        boolean updateDownloadManager = false;
        int sdkContext = AnaUtils.getSDKContext(context.getApplicationContext());
        if(sdkContext != 2) {
            updateDownloadManager = true;
        }

        AnaDownloadManager dm = AnaDownloadManager.getInstance(context);
        if(!updateDownloadManager) {
            return; //don't report queued status in SDK context 2
        }

        for(String videoId: videoIds) {
            if(dm.getRunnable(videoId) == null) { //sending queued status only if no download runnable exists yet for this feed
                DownloadStatusUpdater.onFeedDownloadQueued(context, videoId);
            }
        }
    }

    /**
     * Records one playback. The bookmark is updated only when the SDK context is not 2, while a
     * consumption stats row is always inserted for a non-null item. Times are stored in whole
     * seconds using integer division, so an end point of 95500 ms is stored as 95. durationstart
     * is always 0.
     */
    public static void updateFeedConsumptionStats(Context context, AnaFeedItem feedItem, long whenWatchedInMillis, long endPlayPointInMillis, int startPoint) {
        if(feedItem != null) {
            ContentValues values = new ContentValues();

            //update bookmark unless the SDK context is 2
            int sdkContext = AnaUtils.getSDKContext(context);
            if(sdkContext != 2) {
                values.put("viewbookmark", endPlayPointInMillis);
                context.getContentResolver().update(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString() + "/" + feedItem.getId()), values, null, null);
                // The values are cleared so the bookmark column does not leak into the consumption
                // stats insert.
                values.clear();
            }

            values.put("itemid", feedItem.getId());
            values.put("durationstart", 0);
            values.put("durationend", endPlayPointInMillis/1000);
            values.put("whenwatched", whenWatchedInMillis/1000);


            // firsttime depends only on the view count held by the passed item: it is 1 only when
            // that count is exactly 1.
            if(feedItem.getViewCount() == 1) {
                values.put("firsttime", 1);
            } else {
                values.put("firsttime", 0);
            }

            values.put("status", 1);
            values.put("network", AnaUtils.getNetworkTypeName(context));
            context.getContentResolver().insert(AnaProviderContract.CONSUMPTION_STATS_URI, values);
        }
    }

    //No check for multiple contentId
    public static AnaFeedItem getAnaFeedItemFromContentId(Context context, String contentId) {
        // Because ids are provider_contentId, several providers can share one contentId. The row
        // returned is whichever one the provider yields first, as no sort order is given.
        AnaFeedItem feedItem = null;
        Cursor cursor = context.getContentResolver().query(AnaProviderContract.CONTENT_URI_FEEDS, null,
                "contentId=?",
                new String[]{contentId}, null);
        if(cursor != null) {
            if(cursor.moveToFirst()) {
                feedItem = new AnaFeedItem(cursor);
            }
            cursor.close();
        }
        return feedItem;
    }

    public static AnaFeedItem getAnaFeedItemFromContentIdAndProvider(Context context, String contentId, String provider) {
        AnaFeedItem feedItem = null;
        // A null provider is matched as the empty string, so only rows stored with an empty
        // provider qualify.
        if(contentId == null) {
            return null;
        }
        if(provider == null) {
            provider = "";  //if no provider value is passed, use an empty provider
        }

        Cursor cursor = context.getContentResolver().query(AnaProviderContract.CONTENT_URI_FEEDS, null,
                "contentId=? AND provider=?",
                new String[]{contentId, provider}, null);
        if(cursor != null) {
            if(cursor.moveToFirst()) {
                feedItem = new AnaFeedItem(cursor);
            }
            cursor.close();
        }
        return feedItem;
    }

    /**
     * Return the first feedId found for an existing content id
     * @param context
     * @param contentId
     * @return feedId  if a feeditem exists for given contentId, else return empty string
     */
    public static String getFeedIdFromContentId(Context context, String contentId) {
        // Returns "" for an empty contentId or when no row matches; otherwise the first matching
        // row's _id.
        String feedId = "";
        if(!TextUtils.isEmpty(contentId)) {
            String[] projection = {
                    "_id"
            };
            String selection = "contentId=?";
            String[] selectionArgs = {contentId};
            Cursor cursor = context.getContentResolver().query(AnaProviderContract.CONTENT_URI_FEEDS, projection, selection, selectionArgs, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    feedId = cursor.getString(0);
                }
                cursor.close();
            }
        }
        return feedId;

    }

    /**
     * Return the first feedId present for given contentId provider pair.
     * @param context
     * @param contentId
     * @param provider
     * @return feedId if a feeditem exists for given contentid provider pair, else return empty string
     */
    public static String getFeedIdFromContentIdProviderPair(Context context, String contentId, String provider) {
        String feedId = "";
        // Both contentId and provider must be non-empty, or "" is returned without querying.
        if(!TextUtils.isEmpty(contentId) && !TextUtils.isEmpty(provider)) {
            String[] projection = {
                    "_id"
            };
            String selection = "contentId =? AND provider =?";

            String[] selectionArgs = {contentId, provider};
            Cursor cursor = context.getContentResolver().query(AnaProviderContract.CONTENT_URI_FEEDS, projection, selection, selectionArgs, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    feedId = cursor.getString(0);
                }
                cursor.close();
            }
        }
        return feedId;
    }

    /**
     * Return the contentId if feedId present in DB
     * @param context
     * @param feedId
     * @return contentId if a feeditem exists for given feedId, else return empty string
     */
    public static String getContentIdFromFeedId(Context context, String feedId) {
        // No input check is made; "" is returned when no row has this id.
        String contentId = "";
        String[] projection = {
                "contentId"
        };
        Cursor cursor = context.getContentResolver().query(AnaProviderContract.CONTENT_URI_FEEDS, projection,
                "_id=?",
                new String[]{feedId}, null);
        if(cursor != null) {
            if(cursor.moveToFirst()) {
                contentId = cursor.getString(0);
            }
            cursor.close();
        }
        return contentId;
    }

    /**
     * Work runs on a new thread, so this method returns before any deletion happens. Every row
     * with status 2 is deleted through deleteFeed with evictionInfo 2, file-group cleanup and a
     * rating stats update.
     */
    public static void deleteFeedItemsMarkedAsDeleted(final Context applicationContext) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Cursor c = applicationContext.getContentResolver().query(AnaProviderContract.CONTENT_URI_FEEDS,
                        new String[]{"_id"},
                        "status=?",
                        new String[]{String.valueOf(2)}, null);

                if(c != null) {
                    // The cursor stays open while deleteFeed removes the rows it has already
                    // listed. Each deleteFeed call reloads its item by id, and a row that is
                    // already gone is skipped with a count of 0.
                    for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                        String videoId = c.getString(c.getColumnIndex("_id"));
                        AnaFeedController.deleteFeed(applicationContext, videoId, 2, true, true);
                    }
                    c.close();
                }
            }
        });
        thread.start();
    }

}
