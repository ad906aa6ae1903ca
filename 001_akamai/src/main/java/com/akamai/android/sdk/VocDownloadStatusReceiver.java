package com.akamai.android.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Akamai client app can override this BroadCastReceiver to capture status messages from Akamai library.
 * These status messages are sent out during download of video as progress, error etc.
 *
 */
public class VocDownloadStatusReceiver extends BroadcastReceiver {
    /**
     * Not read anywhere in this class; logging goes through Logger with a literal prefix.
     */
    private final String logTag = "VocDownloadStatusReceiver";
    public static final String ACTION_DOWNLOAD_STATUS = "com.akamai.android.sdk.ACTION_VOC_DOWNLOAD_STATUS";
    //set only when a download fails
    private static String errorString = "";
    //error codes passed to onFeedDownloadFailed
    public static final int DOWNLOAD_ERROR_CODE_NO_ERROR = -1;
    /**
     * Codes 1 to 9 are what onFeedDownloadFailed receives; a failed broadcast without a code is
     * reported as DOWNLOAD_ERROR_CODE_UNKNOWN.
     */
    public static final int DOWNLOAD_ERROR_CODE_INTERRUPTED = 1;
    public static final int DOWNLOAD_ERROR_CODE_NOT_DOWNLOADABLE = 2;
    public static final int DOWNLOAD_ERROR_CODE_NETWORK_UNAVAILABLE = 3;
    public static final int DOWNLOAD_ERROR_CODE_UNKNOWN = 4;
    public static final int DOWNLOAD_ERROR_OUT_OF_POLICY = 5;
    public static final int DOWNLOAD_ERROR_CACHE_FULL = 6;

    public static final int DOWNLOAD_ERROR_HTTP_ERROR = 7;
    public static final int  DOWNLOAD_ERROR_DISK_SPACE_NA = 8;
    public static final int DOWNLOAD_ERROR_NOT_AVAILABLE = 9;

    public static final int TYPE_DOWNLOAD_STATE_DEFAULT = -1;
    public static final int TYPE_DOWNLOAD_STATE_PROGRESS = 0;
    public static final int TYPE_DOWNLOAD_STATE_QUEUED = 1;    // in queue
    public static final int TYPE_DOWNLOAD_STATE_STARTED = 2;
    public static final int TYPE_DOWNLOAD_STATE_COMPLETED = 3;
    public static final int TYPE_DOWNLOAD_STATE_FAILED = 4;
    public static final int TYPE_DOWNLOAD_STATE_PARTIAL = 5;
    /**
     * Lies outside the 0 to 6 state range, so adding states never collides with it; it carries a
     * content list instead of a feed ID.
     */
    public static final int TYPE_DOWNLOAD_CONTENT_IDS_NOT_FOUND = 100; // one or more requested IDs are missing
    /**
     * Numbered after PARTIAL although it comes first in a download's life; switch cases match by
     * value, so order of declaration is free.
     */
    public static final int TYPE_DOWNLOAD_STATE_INITIATED = 6;

    public static final String ERROR_CONTENT_UNAVAILABLE = "not available";


    @Override
    public void onReceive(Context context, Intent intent) {
        // The action is compared as the receiver, so an intent with no action throws here rather
        // than being ignored.
        if (intent.getAction().equals(VocDownloadStatusReceiver.ACTION_DOWNLOAD_STATUS)) {
            Bundle bundle = intent.getBundleExtra("downloadStatus");
            // A bundle without a status type is treated as a progress update; a missing bundle
            // throws on this line.
            int downloadStatusType = bundle.getInt("downloadStatusType", TYPE_DOWNLOAD_STATE_PROGRESS);
            String feedId = bundle.getString("feedId");
            switch (downloadStatusType) {
                case TYPE_DOWNLOAD_STATE_QUEUED:
                    onFeedDownloadQueued(context, feedId);
                    break;
                // Only this case reads contentList and downloadErrorMsg; feedId is read for it but
                // not passed on.
                case TYPE_DOWNLOAD_CONTENT_IDS_NOT_FOUND:
                    ArrayList<String> contentList = bundle.getStringArrayList("contentList");
                    String errorMsg = bundle.getString("downloadErrorMsg");
                    onContentNotFound(context, contentList, errorMsg);
                    break;
                case TYPE_DOWNLOAD_STATE_STARTED:
                    onFeedDownloadStarted(context, feedId);
                    break;
                case TYPE_DOWNLOAD_STATE_COMPLETED:
                // A partial download reaches the same callback as a full one, so the two cannot be
                // told apart there.
                case TYPE_DOWNLOAD_STATE_PARTIAL:
                    onFeedDownloadCompleted(context, feedId);
                    break;
                case TYPE_DOWNLOAD_STATE_FAILED:
                    int errorCode = bundle.getInt("downloadErrorCode", DOWNLOAD_ERROR_CODE_UNKNOWN);
                    // Stored in a static before the callback, so getErrorString() inside
                    // onFeedDownloadFailed sees this failure's text; it stays set until the next
                    // failure, shared by all instances.
                    errorString = bundle.getString("downloadErrorString", "");
                    onFeedDownloadFailed(context, feedId, errorCode);
                    break;
                case TYPE_DOWNLOAD_STATE_INITIATED:
                    onFeedDownloadInitiated(context, feedId);
                    break;
                case TYPE_DOWNLOAD_STATE_PROGRESS:
                // Unknown status types fall through to progress handling with zero defaults for
                // any missing byte counts and ETA.
                default:
                    long bytesRead = bundle.getLong("bytesDownloaded", 0);
                    long bytesRemaining = bundle.getLong("bytesRemaining", 0);
                    long etaSeconds = bundle.getLong("eta", 0);
                    onFeedDownloadStatus(context, feedId, bytesRead, bytesRemaining, etaSeconds);
                    break;
            }

        }
    }

    /**
     * Called for TYPE_DOWNLOAD_STATE_INITIATED.
     * Default implementation is available to just log a message
     */
    protected void onFeedDownloadInitiated(Context context, String feedId) {
        Logger.d("VocDownloadStatusReceiver: On Feed Download Initiated Feed id: " + feedId);
    }

    /**
     * Called for TYPE_DOWNLOAD_STATE_QUEUED.
     * Default implementation is available to just log a message
     */
    protected void onFeedDownloadQueued(Context context, String feedId) {
        Logger.d("VocDownloadStatusReceiver: On Feed Download Queued Feed id: " + feedId);
    }

    /**
     * Called for TYPE_DOWNLOAD_STATE_STARTED.
     * Default implementation is available to just log a message
     */
    protected void onFeedDownloadStarted(Context context, String feedId) {
        Logger.d("VocDownloadStatusReceiver: On Feed Download Started Feed id: " + feedId);
    }

    /**
     * Called for TYPE_DOWNLOAD_STATE_COMPLETED and TYPE_DOWNLOAD_STATE_PARTIAL.
     * Default implementation is available to just log a message
     */
    protected void onFeedDownloadCompleted(Context context, String feedId) {
        Logger.d("VocDownloadStatusReceiver: On Feed Download Completed Feed id: " + feedId);
    }

    /**
     * Called for TYPE_DOWNLOAD_STATE_FAILED.
     * Default implementation is available to just log a message
     */
    protected void onFeedDownloadFailed(Context context, String feedId, int errorCode) {
        Logger.d("VocDownloadStatusReceiver: On Feed Download Failed Feed id: " + feedId + " with errorCode = " + errorCode);

    }

    /**
     * Called for TYPE_DOWNLOAD_STATE_PROGRESS and unrecognised status types.
     * Default implementation does nothing.
     */
    protected void onFeedDownloadStatus(Context context, String feedId, long bytesReceived,
                                        long bytesRemaining, long etaSeconds) {
    }


    /**
     * Called for TYPE_DOWNLOAD_CONTENT_IDS_NOT_FOUND.
     * Default implementation is available to just log a message
     *
     * @param context
     * @param contentList
     * @param errorMsg
     */
    protected void onContentNotFound(Context context, ArrayList<String> contentList, String errorMsg) {
        Logger.d("VocDownloadStatusReceiver: On Content Not Found. Error msg: " + errorMsg);
    }
    /**
     * Returns the text of the most recent failure seen by any instance, or an empty string if none
     * has failed yet.
     */
    protected String getErrorString(){
        return errorString;
    }
}
