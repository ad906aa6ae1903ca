package com.akamai.android.sdk.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.akamai.android.sdk.VocResultCallback;
import com.akamai.android.sdk.VocService;
import com.akamai.android.sdk.VocServiceResult;
import com.akamai.android.sdk.VocVideoContentType;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.internal.AnaFeedController;
import com.akamai.android.sdk.internal.AnaResourceObserver;
import com.akamai.android.sdk.internal.AnaServiceUtil;
import com.akamai.android.sdk.internal.dash.drm.DrmUtils;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.model.AnaFeedStream;
import com.akamai.android.sdk.model.AnaFileGroup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Static helpers for locating cached feed resources, querying the feeds provider and persisting
 * cache move and storage removal flags in the SDK shared preferences.
 */
public class VocUtils {

    /**
     * Milliseconds; the shown code only stores and returns it, so any value, including zero or
     * negative, is accepted.
     */
    private static long downloadStatusInterval = 1000;

    public static String getDataPath(Context context) {
        try {
            String packageName = context.getPackageName();
            return ("/data/data/" + packageName + "/");
        } catch (Exception e) {
            // Falls back to a fixed package directory when the package name cannot be read, so
            // callers always get a non-null path ending in a slash.
            return ("/data/data/com.akamai.anaina/");
        }
    }

    /**
     * Resolution order is the feed item's own source path, then the stored "media_path"
     * preference, then the app's external files directory; any exception yields an empty string.
     */
    public static String getMediaPath(Context context, AnaFeedItem feedItem) {

        String mediaPath = "";
        //first try to get mediaPath if present in feedItem object
        if( feedItem!= null && !TextUtils.isEmpty(feedItem.getSourcePath())){
            mediaPath = feedItem.getSourcePath();
        } else {
            try {
                SharedPreferences sharedPrefs = AnaUtils.getSDKSharedPreferences(context);
                mediaPath = sharedPrefs.getString("media_path", "");
                if (mediaPath.isEmpty()) {
                    String packageName = context.getPackageName();
                    mediaPath = (Environment.getExternalStorageDirectory() + "/Android/data/"
                            + packageName + "/files/");
                }

            } catch (Exception e) {
                mediaPath = "";
            }
        }

        return mediaPath;
    }

    /**
     * Returns -1 when the media server is not running or no port has been stored, so callers must
     * treat -1 as "no local server".
     */
    private static int getMediaServerPort(Context context) {
        int mediaServerPort = -1;
        VocService vocService = VocService.createVocService(context);
        if (vocService.isMediaServerRunning()) {
            SharedPreferences sharedPrefs = AnaUtils.getSDKSharedPreferences(context);
            mediaServerPort = sharedPrefs.getInt("server_port", -1);
        }
        return mediaServerPort;
    }

    /**
     * Returns local file path if the resource is available in cache locally, else
     * will return the remote URL of the resource.
     * This method performs local I/O on the caller thread.
     * See also {@link #getResourcePath(String, Context, VocResultCallback)}.
     *
     * @param feedId - feed id for which local resource path or remote URL is required
     * @param context - application context
     * @return resource path
     */
    public static String getResourcePath(String feedId, Context context) {
        // An empty or null feed id returns an empty string without touching the provider.
        String resourcePath = "";
        if (!TextUtils.isEmpty(feedId)) {
            AnaFeedItem feedItem = AnaFeedController.getAnaFeedItem(context, feedId);
            resourcePath = getResourcePath(feedItem, context);
        }

        return resourcePath;
    }

    /**
     * Returns local file path if the resource is available in cache locally, else
     * will return the remote URL of the resource via VocResultCallback.
     * This method performs network I/O and local I/O asynchronously.
     * The VocServiceResult passed to the callback holds:
     *          - result: resource path
     *          - errorCode: 1
     *          - success: true or false
     *          - errorMessage: error message
     *
     * @param feedId - feed id for which local resource path or remote URL is required
     * @param context - application context
     * @param vocResultCallback - callback to be used to return the response
     * @throws Exception if no feed item is found, or context or callback is null
     */
    public static void getResourcePath(String feedId, Context context,
                                       VocResultCallback vocResultCallback) throws Exception {
        AnaFeedItem feedItem = AnaFeedController.getAnaFeedItem(context, feedId);
        getResourcePath(feedItem, context, vocResultCallback);
    }

    /**
     * Returns local file path if the resource is available in cache locally, else
     * will return the remote URL of the resource via VocResultCallback.
     * This method performs network I/O and local I/O asynchronously.
     * The VocServiceResult passed to the callback holds:
     *          - result: resource path
     *          - errorCode: 1
     *          - success: true or false
     *          - errorMessage: error message
     *
     * @param feedItem - feed item for which local resource path or remote URL is required
     * @param context - application context
     * @param vocResultCallback - callback to be used to return the response
     * @throws Exception if feedItem, context or vocResultCallback is null
     */
    public static void getResourcePath(AnaFeedItem feedItem, Context context,
                                       VocResultCallback vocResultCallback)
            throws Exception {
        // Checked up front so the failure reaches the caller as an exception instead of surfacing
        // later on the worker thread.
        if (feedItem == null || context == null || vocResultCallback == null) {
            throw new Exception("feedItem == null || context == null || vocResultCallback == null");
        }
        // A new thread per call; ResourceDownloadTask serializes the work itself by locking on
        // VocUtils.class.
        Thread fileDwnThread = new Thread(new ResourceDownloadTask(feedItem, context, vocResultCallback));
        fileDwnThread.start();
    }

    /**
     * The file name is appended directly, so both the source path and the media path are expected
     * to end with a separator.
     */
    static String getLocalSourcePath(AnaFeedItem feedItem, Context context) {
        String sourcePath = feedItem.getSourcePath();
        if(!TextUtils.isEmpty(sourcePath)){
            sourcePath +=  feedItem.getVideoFileName();
        }else{
            sourcePath = getMediaPath(context,feedItem) + feedItem.getVideoFileName();
        }
        return sourcePath;
    }

    /**
     * Returns local file path if the resource is available in cache locally, else
     * will return the remote URL of the resource.
     * This method performs local I/O on the caller thread.
     * See also {@link #getResourcePath(AnaFeedItem, Context, VocResultCallback)}.
     *
     * @param feedItem - feed item for which local resource path or remote URL is required
     * @param context - application context
     * @return resource path
     */
    public static String getResourcePath(AnaFeedItem feedItem, Context context) {

        String resourcePath = "";
        if (null != feedItem) {
            // Items not yet marked ready are streamed from their remote URL without any file
            // check.
            if (!feedItem.isResourceReady()) {
                return feedItem.getUrl();
            }

            String localMediaFilePath = getLocalSourcePath(feedItem,context);

            File mediaFile = new File(localMediaFilePath);
            if (!mediaFile.exists()) {
                // the cached file is gone, fall back to streaming mode
                resourcePath = feedItem.getUrl();

                // set to false so we do not keep checking for non existent resources
                clearResourceReady(feedItem.getId(), context);
                feedItem.setResourceReady(false);
            } else {
                //first check if it is hls and media server is up and running
                if (!feedItem.getType().equals("m3u8")) {
                    resourcePath = localMediaFilePath;
                } else {
                    int serverPort = getMediaServerPort(context);
                    if (serverPort != -1) {
                        String relativePath = AnaFeedController.getRelativeSourcePath(feedItem.getSourcePath(), context);
                        resourcePath = "http://localhost:" + serverPort + "/"
                                + relativePath +
                                feedItem.getVideoFileName();
                    }
                }

                // SDK context 2 skips resource watching and the resource update
                if (AnaUtils.getSDKContext(context) != 2
                        && !TextUtils.isEmpty(resourcePath)) {

                    SharedPreferences sharedPrefs = AnaUtils.getSDKSharedPreferences(context);

                    long lastFeedConsumptionTs =
                            sharedPrefs.getLong("feed_consumption_ts", 0);
                    long feedAccessTs =
                            sharedPrefs.getLong("feed_access_ts", 0);

                    // Watching starts when no access time has been recorded yet or the last access
                    // is newer than the last consumption.
                    if (feedAccessTs == 0 || feedAccessTs - lastFeedConsumptionTs > 0) {
                        AnaResourceObserver.getInstance()
                                .startWatching(context, feedItem, localMediaFilePath);
                    }

                    // Runs for every non-empty local path in SDK contexts other than 2, whether or
                    // not watching was started.
                    AnaServiceUtil.resourceUpdate(context);
                }
            }
        }
        return resourcePath;
    }

    /**
     * Mark the resource as not available.
     * @param feedId - feed id of the resource for which resource status is to be invalidated
     * @param context - application context
     */
    private static void clearResourceReady(String feedId, Context context) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("resourceready", 0);
        // Only the provider row changes here; the in-memory item must be updated by the caller.
        context.getContentResolver().update(AnaProviderContract.CONTENT_URI_FEEDS,
                contentValues, "_id=?", new String[] {feedId});
    }

    /**
     * Tells whether the path points to a local resource (a file path or the local media server).
     *
     * @param resourcePath - path or URL of the resource
     * @return true if the path is local
     */
    public static boolean isLocalResourcePath(String resourcePath) {
        if (TextUtils.isEmpty(resourcePath)) {
            return false;
        }
        // Because && binds tighter than ||, anything without an http or https scheme counts as
        // local, and so does any http URL on localhost; an https localhost URL does not.
        return !resourcePath.startsWith("http://") && !resourcePath.startsWith("https://") ||
                resourcePath.startsWith("http://localhost");
    }

    public static boolean isPendingMoveState(Context context) {
        SharedPreferences sp = AnaUtils.getSDKSharedPreferences(context);
        return sp.getBoolean("cache_move_pending", false);
    }

    public static String getPendingMoveSrc(Context context) {
        SharedPreferences sp = AnaUtils.getSDKSharedPreferences(context);
        return sp.getString("com.akamai.anaina.MOVE_CACHE_SOURCE_LOCATION", "");
    }

    public static String getPendingMoveDest(Context context) {
        SharedPreferences sp = AnaUtils.getSDKSharedPreferences(context);
        return sp.getString("com.akamai.anaina.MOVE_CACHE_DEST_LOCATION", "");
    }

    /**
     * All three values are written in one edit so the flag and its locations are stored together.
     */
    public static void persistPendingMoveState(Context context,
                                               boolean pendingMoveState,
                                               String source, String dest) {
        SharedPreferences sp = AnaUtils.getSDKSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("cache_move_pending", pendingMoveState);
        editor.putString("com.akamai.anaina.MOVE_CACHE_SOURCE_LOCATION", source);
        editor.putString("com.akamai.anaina.MOVE_CACHE_DEST_LOCATION", dest);
        // apply writes asynchronously, so a process kill right after this call can lose the
        // update.
        editor.apply(); //commit would guarantee to flush objects on disk immediately
    }

    public static boolean isSdCardRemoveHandled(Context context) {
        SharedPreferences sp = AnaUtils.getSDKSharedPreferences(context);
        return sp.getBoolean("com.akamai.anaina.HANDLE_STORAGE_REMOVAL", false);
    }

    public static void pendingSdCardRemoveHandle(Context context, boolean removeFlag) {
        SharedPreferences sp = AnaUtils.getSDKSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("com.akamai.anaina.HANDLE_STORAGE_REMOVAL", removeFlag);
        editor.apply(); //commit would guarantee to flush objects on disk immediately
    }

    /**
     * Clears the local cache and starts downloading the VODs.
     * @param context - application context
     */
    public static void clearAndSync(Context context) {
        VocService vocService = VocService.createVocService(context);
        vocService.clearCache();
        vocService.performCacheFill();
    }

    public static HashMap<String, String> getHeaders(Context context, String feedId) {
        return AnaUtils.getBillingHeaders(context, feedId);
    }

    // get the feed id given the url (hls or dash)
    public static String getFeedIdByUrl(Context context, String url) {
        // Returns null when no feed row has this exact URL; with several matches, the first row
        // returned wins.
        String feedId = null;

        String[] fields = { "_id" };
        String selection = "url=?";
        String[] selectionArgs = { url };

        Cursor cursor = context.getContentResolver().query(AnaProviderContract.CONTENT_URI_FEEDS,
                fields, selection, selectionArgs, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                feedId = cursor.getString(0);
            }
            cursor.close();
        }
        return feedId;
    }

    public static AnaFeedItem getFeedItemByUrl(Context context, String url) {
        return AnaFeedController.getAnaFeedItemByUrl(context, url);
    }

    public static AnaFeedItem getFeedItemById(Context context, String feedId) {
        return AnaFeedController.getAnaFeedItem(context, feedId);
    }

    // get a list of feedIds based on VocVideoContentType
    public static String[] getVideoContentByType(Context context, VocVideoContentType videoContentType) {
        // A type outside the three cases leaves the filter null.
        String type = null;
        switch (videoContentType) {
            case MP4 :
                type = "mp4";
                break;
            case HLS :
                type = "m3u8";
                break;
            case DASH :
                type = "mpd";
                break;
        }

        return getFeedIdsByType(context, type);
    }

    // get a list of feedIds based on VOD content type
    public static String[] getContentByType(Context context, String type) {
        // MIME types are matched case-insensitively; any other value passes through unchanged as
        // the type filter.
        switch (type.toLowerCase()) {
            case "application/vnd.apple.mpegurl":
            case "application/x-mpegurl":
                type = "m3u8";
                break;
            case "video/mp4":
                type = "mp4";
                break;
            case "application/dash+xml":
                type = "mpd";
                break;
        }

        return getFeedIdsByType(context, type);
    }

    // query feeds table and get feed ids for a particular format/delivery type
    private static String[] getFeedIdsByType(Context context, String type) {
        String[] strArray;
        List<String> list = new ArrayList<>();

        String[] fields = { "_id" };
        String selection = "feedtype LIKE ?";
        // A substring match, so "mp4" also matches any feed type containing those letters.
        String[] selectionArgs = { "%" + type + "%" };

        Cursor cursor = context.getContentResolver().query(AnaProviderContract.CONTENT_URI_FEEDS,
                fields, selection, selectionArgs, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    list.add(cursor.getString(0));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        // Empty array, never null, when the cursor is null or has no rows.
        strArray = list.toArray(new String[list.size()]);
        return strArray;
    }

    /**
     * Returns the list of feed streams for a given feed id.
     *
     * @param context - application context
     * @param feedId - feed id for which feed streams are to be retrieved
     * @return a list of feed streams
     */
    public static ArrayList<AnaFeedStream> getFeedStreamsById(Context context, String feedId) {
        ArrayList<AnaFeedStream> feedStreams = new ArrayList<>();
        String selection = "feedid=?";
        String[] fields = { feedId };
        Cursor cursor = context.getContentResolver().query(AnaProviderContract.FEED_STREAM_URI,
                null, selection, fields, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    AnaFeedStream feedStream = new AnaFeedStream(cursor);
                    feedStreams.add(feedStream);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        return feedStreams;
    }

    public static AnaFeedItem getAnaFeedItemFromContentId(Context context, String contentId) {
        return AnaFeedController.getAnaFeedItemFromContentId(context, contentId);
    }

    public static String getFeedIdFromContentId(Context context, String contentId) {
        return AnaFeedController.getFeedIdFromContentId(context, contentId);
    }

    public static String getContentIdFromFeedId(Context context, String feedId) {
        return AnaFeedController.getContentIdFromFeedId(context, feedId);
    }

    public static ArrayList<AnaFileGroup> getFileGroup(Context context, String feedId) {
        ArrayList<AnaFileGroup> fileGroups = new ArrayList<AnaFileGroup>();
        // A null or empty feed id returns an empty list without a query.
        if (!TextUtils.isEmpty(feedId)) {
            String selection = "feedid=?";
            String[] fields = { feedId };
            Cursor cursor = context.getContentResolver().query(AnaProviderContract.FILEGROUP_URI,
                    null, selection, fields, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        AnaFileGroup fileGroup = new AnaFileGroup(context, cursor);
                        fileGroups.add(fileGroup);
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        }

        return fileGroups;
    }

    public static void setDownloadStatusInterval(long interval) {
        downloadStatusInterval = interval;
    }

    public static long getDownloadStatusInterval() {
        return downloadStatusInterval;
    }

    public static void getWidevineLicense(final Context context, final AnaFeedItem item, final VocResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                BufferedReader bufferedReader = null;
                final VocServiceResult result = new VocServiceResult();
                try {
                    // The license metadata sits next to the video file, e.g. "clip.mpd" gives
                    // "clip.mpd_dash.meta".
                    final String loc = VocUtils.getMediaPath(context, item) + item.getVideoFileName() + "_dash.meta";
                    final File metaFile = new File(loc);
                    bufferedReader = new BufferedReader(new FileReader(metaFile));
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        if (line.startsWith("PSSH:")) {
                            final String psshStr = line.substring("PSSH:".length());
                            // A PSSH line may carry several comma-separated Base64 boxes; each one
                            // is sent for a persisted license.
                            final String psshArray[] = psshStr.split(",");
                            for (final String pssh: psshArray) {
                                final byte[] psshData = Base64.decode(pssh, Base64.DEFAULT);
                                final byte[] license = DrmUtils.getKeySetID(context, item, psshData, true /* persisted */);
                                if (license == null) {
                                    result.setSuccess(false);
                                    result.setErrorMessage("Couldn't fetch persisting license!");
                                    // This break leaves only the inner loop; later PSSH lines are
                                    // still processed.
                                    break;
                                }
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    result.setSuccess(false);
                } finally {
                    if (bufferedReader != null) {
                        try {
                            bufferedReader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // The callback always runs on the main thread, also after an I/O failure,
                    // because it is posted from finally.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onComplete(result);
                        }
                    });
                }
            }
        }).start();
    }
}
