/*
 * Static helpers that each pair a broadcast built by AnaStatusHelper with an update of the feed's
 * row in the download-state table, keyed by feed id. The same integer codes serve as broadcast
 * type and stored downloadState: 0 for progress, 1 queued, 2 started and 4 failed. Code 6 is sent
 * once on the first start and 100 for an error list. Start, completion and failure are also
 * reported to the DownloadStatsUpdater singleton.
 */
package com.akamai.android.sdk.internal;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.model.AnaFeedItem;

import java.util.ArrayList;

/**
 * DownloadStatusUpdater provides helper methods to update the database and
 * status broadcasts for downloading feeds. Update is performed for 
 * statistics, download state, and completion timestamps.
 */
public class DownloadStatusUpdater {

    /**
     * Shared by all feeds and threads, so the throttle is global. A progress call for one feed can
     * be dropped because another feed just reported.
     */
    private static long lastStatusTime = 0;

    public static void onFeedDownloadStatus(Context context, String feedId,
            long bytesReceived, long totalSize, long estimatedTimeRemaining) {
        
        // A call with totalSize 0 always goes through. Example: after a send at 10000 ms, a call
        // at 11000 ms is dropped and one at 11600 ms is sent.
        if (totalSize != 0 && (System.currentTimeMillis() - lastStatusTime) < 1500) {
            //do not send status update more than once in 1.5 secs.
            return;
        }
        
        Bundle downloadStatus = new Bundle();
        downloadStatus.putString("feedId", feedId);
        downloadStatus.putInt("downloadStatusType", 0);
        downloadStatus.putLong("bytesDownloaded", bytesReceived);
        downloadStatus.putLong("bytesRemaining", totalSize);
        downloadStatus.putLong("eta", estimatedTimeRemaining);
        Intent statusIntent = AnaStatusHelper.createDownloadStatusIntent(context, downloadStatus);
        context.sendBroadcast(statusIntent);
        
        // update DB
        ContentValues values = new ContentValues();
        values.put("downloadState", 0);
        values.put("bytesDownloaded", bytesReceived);
        context.getContentResolver().update(AnaProviderContract.CONTENT_URI_FEED_DOWNLOAD_STATE, values, "_id=?", new String[]{feedId});
        
        // Taken after the database write, so the 1.5 s window starts when the update has finished.
        lastStatusTime = System.currentTimeMillis();
    }
    
    public static void onFeedDownloadQueued(Context context, String feedId) {
        Bundle downloadStatus = new Bundle();
        downloadStatus.putString("feedId", feedId);
        downloadStatus.putInt("downloadStatusType", 1);
        Intent statusIntent = AnaStatusHelper.createDownloadStatusIntent(context, downloadStatus);
        context.sendBroadcast(statusIntent);
        
        // update DB
        ContentValues values = new ContentValues();
        values.put("downloadState", 1);
        // Rows already in state 3 keep that state; the broadcast is sent regardless.
        context.getContentResolver().update(AnaProviderContract.CONTENT_URI_FEED_DOWNLOAD_STATE, values, "_id=? AND downloadState != 3", new String[]{feedId});
    }
    
    public static void onFeedDownloadStarted(Context context, AnaFeedItem feed) {
        ContentValues values = new ContentValues();
        // Example: a feed whose initiate timestamp is 0 triggers onDownloadInitiated plus a type 6
        // and a type 2 broadcast. Later restarts trigger onDownloadStarted and only the type 2
        // broadcast.
        if(feed.getDownloadInitiateTimestamp() == 0){
            //download initiated timestamp will only be saved for the first download
            DownloadStatsUpdater.getInstance(context).onDownloadInitiated(feed.getId());
            values.put("downloadInitiatedTimestamp", System.currentTimeMillis());
            Bundle downloadStatus = new Bundle();
            downloadStatus.putString("feedId", feed.getId());
            downloadStatus.putInt("downloadStatusType", 6);
            Intent statusIntent = AnaStatusHelper.createDownloadStatusIntent(context, downloadStatus);
            context.sendBroadcast(statusIntent);
            
            
        }else{
            DownloadStatsUpdater.getInstance(context).onDownloadStarted(feed.getId());
        }
        
        Bundle downloadStatus = new Bundle();
        downloadStatus.putString("feedId", feed.getId());
        downloadStatus.putInt("downloadStatusType", 2);
        Intent statusIntent = AnaStatusHelper.createDownloadStatusIntent(context, downloadStatus);
        context.sendBroadcast(statusIntent);
        
        // update DB    
        values.put("downloadState", 2);
        // -1 clears any error code left in the row by an earlier failure.
        values.put("downloadFailureErrorCode", -1);
        context.getContentResolver().update(AnaProviderContract.CONTENT_URI_FEED_DOWNLOAD_STATE, values, "_id=?", new String[]{feed.getId()});
    }
    
    /**
     * status serves both as the broadcast type and as the stored downloadState, and stats are told
     * of completion whatever its value.
     */
    public static void onFeedDownloadCompleted(Context context, String feedId, int status) {
        DownloadStatsUpdater.getInstance(context).onDownloadCompleted(feedId);
        
        Bundle downloadStatus = new Bundle();
        downloadStatus.putString("feedId", feedId);
        downloadStatus.putInt("downloadStatusType", status);
        Intent statusIntent = AnaStatusHelper.createDownloadStatusIntent(context, downloadStatus);
        context.sendBroadcast(statusIntent);
        
        // update DB
        ContentValues values = new ContentValues();
        values.put("downloadState", status);
        values.put("downloadCompletionTimestamp", System.currentTimeMillis());
        values.put("downloadFailureErrorCode", -1);
        context.getContentResolver().update(AnaProviderContract.CONTENT_URI_FEED_DOWNLOAD_STATE, values, "_id=?", new String[]{feedId});
    }
    
    public static void onFeedDownloadFailed(Context context, String feedId, int errorCode, String error) {
        if(errorCode != 1) {//Do not increment failure count for this error
            DownloadStatsUpdater.getInstance(context).onDownloadFailed(feedId, errorCode);
            
            Bundle downloadStatus = new Bundle();
            downloadStatus.putString("feedId", feedId);
            downloadStatus.putInt("downloadStatusType", 4);
            downloadStatus.putInt("downloadErrorCode", errorCode);
            downloadStatus.putString("downloadErrorString", error);
            Intent statusIntent = AnaStatusHelper.createDownloadStatusIntent(context, downloadStatus);
            context.sendBroadcast(statusIntent);
        }
        
        // update DB
        ContentValues values = new ContentValues();
        // The row is marked failed even for error code 1, which skips only the stats and the
        // broadcast.
        values.put("downloadState", 4);
        values.put("downloadFailureErrorCode", errorCode);
        context.getContentResolver().update(AnaProviderContract.CONTENT_URI_FEED_DOWNLOAD_STATE, values, "_id=?", new String[]{feedId});
    }
    
    /**
     * Sends a broadcast only, with no feed id and no database change.
     */
    static void broadcastErrorWithContent(Context context, ArrayList<String> errorContent, String errorMsg) {
        Bundle downloadStatus = new Bundle();
        downloadStatus.putString("downloadErrorMsg", errorMsg);
        downloadStatus.putStringArrayList("contentList", errorContent);
        downloadStatus.putInt("downloadStatusType", 100);
        Intent statusIntent = AnaStatusHelper.createDownloadStatusIntent(context, downloadStatus);
        context.sendBroadcast(statusIntent);
    }
}
