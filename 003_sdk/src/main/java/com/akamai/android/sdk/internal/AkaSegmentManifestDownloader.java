/*
 * Keeps per-segment manifest files and the segment subscription table of a content provider in
 * step. downloadMetaData calls downloadManifests, which reads subscribed rows whose timestamp is
 * above zero and sends a conditional HTTPS GET for each through getDownloadManifestForSegment. A
 * 2xx reply replaces <name>.json in the data path, keeps the previous file as .old, and updates
 * the row's downloadManifestTS and httpts columns. If any manifest changed, a broadcast intent is
 * sent. updateUserSegments reconciles a comma-separated list with the current set, and removeData
 * clears counters and several provider tables.
 */
package com.akamai.android.sdk.internal;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.akamai.android.AkaLogger;
import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.MapSdkInfo;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.net.AkaHttpUtils;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

@SuppressWarnings({"WeakerAccess", "TryFinallyCanBeTryWithResources"})
public class AkaSegmentManifestDownloader {
    private static final String LOG_TAG = "AkaSegmentManifestDownloader";
    // Any status in [HTTP_SUCCESS, HTTP_REDIRECTION), that is 200 to 299, counts as a successful
    // download.
    private static final int HTTP_SUCCESS = 200;
    private static final int HTTP_REDIRECTION = 300;
    private static final int HTTP_NOT_MODIFIED = 304;

    private static AkaSegmentManifestDownloader sInstance = null;

    // Get the downloader instance
    public static synchronized AkaSegmentManifestDownloader getInstance(Context context) {
        // Created on the first call and kept for the process; synchronized so that threads calling
        // at the same moment share one instance.
        if (sInstance == null) {
            sInstance = new AkaSegmentManifestDownloader();
        }

        return sInstance;
    }

    private AkaSegmentManifestDownloader() {
    }

    public boolean downloadMetaData() {
        // True when at least one segment manifest was rewritten, and only then is the broadcast
        // sent.
        boolean bManifestUpdated = downloadManifests();

        // Send message to UI framework when the manifest update is completed
        if (bManifestUpdated) {
            final Context context = VocAccelerator.getInstance().getAppContext();
            Intent manifestIntent = AkaStatusHelper.createManifestDownloadedIntent(context);
            context.sendBroadcast(manifestIntent);
        }

        return bManifestUpdated;
    }

    private boolean downloadManifests() {
        boolean bManifestUpdated = false;
        final Context context = VocAccelerator.getInstance().getAppContext();
        // Only rows with subscribed=1 and timestamp>0 are fetched; rows that updateUserSegments
        // inserts start with timestamp 0, so they are skipped until that column becomes positive.
        List<SegmentInfo> segmentList = getExistingSubscribedSegments(context);

        if (null != segmentList) {
            Logger.d("AkaSdkLogger-map", LOG_TAG + ": segmentList: " + segmentList);

            for (SegmentInfo segObj : segmentList) {
                // The download runs in its own statement before the flags are combined, so every
                // segment is fetched even after one has updated; results false, true, false give
                // true.
                boolean updated = getDownloadManifestForSegment(segObj.mLongName, segObj.mHttpTS, segObj.mServerTS);
                bManifestUpdated = bManifestUpdated | updated;
            }
        }

        return bManifestUpdated;
    }

    // Returns true only when the 2xx branch completes; a 304, any other status or any exception
    // returns false.
    private boolean getDownloadManifestForSegment(String name, String httpTS, long serverTS) {
        boolean isUpdated = false;
        final Context context = VocAccelerator.getInstance().getAppContext();

        StringBuilder json_string = new StringBuilder();
        String last_modified = "";
        HttpsURLConnection conn = null;
        InputStream in = null;
        BufferedInputStream bis = null;
        InputStreamReader isr = null;
        BufferedReader reader = null;
        BufferedWriter writer = null;

        try {
            // The manifest URL comes from AkaSessionHandler; a URL that does not open an
            // HttpsURLConnection makes the cast throw ClassCastException, which the catch below
            // logs.
            String segmentURL = AkaSessionHandler.getManifestUrl(context, name);
            URL url = new URL(segmentURL);

            conn = (HttpsURLConnection) url.openConnection();
            if (conn != null) {
                conn.setDoInput(true);

                conn.setRequestMethod("GET");

                // With servingEnv fixed to "production", neither branch below replaces the
                // connection.
                String servingEnv = "production";

                if ("dev".equals(servingEnv)) {
                    conn = new AppBatteryTestConnection().updateHttpsURLConnection(context, conn, "map-manifest.test.example");
                } else if ("mock".equals(servingEnv)) {
                    conn = new AppBatteryTestConnection().updateHttpsURLConnection(context, conn, "127.0.0.1");
                }

                if (!TextUtils.isEmpty(httpTS)) {
                    // Add the If-Modified-Since attribute if the timestamp is not null or empty
                    conn.setRequestProperty("If-Modified-Since", httpTS);
                }

                // Set the header attributes
                AkaHttpUtils.setControlPathHeaders(conn);

                in = conn.getInputStream();
                if (in == null) {
                    in = conn.getErrorStream();
                }

                // Routing by status: 200 copies the body, 201 to 299 write "[]", 304 only reads
                // Last-Modified, and anything else is logged.
                int status = conn.getResponseCode();

                Logger.d("AkaSdkLogger-map", LOG_TAG + ": getDownloadManifest: Status code: " + status + ", name: " + name);

                if ((status >= HTTP_SUCCESS) && (status < HTTP_REDIRECTION)) {
                    String base = VocUtils.getDataPath(context);
                    // The temporary name is appended to base without adding a separator, and the
                    // millisecond suffix gives each download its own file unless two start in the
                    // same millisecond.
                    File temp = new File(base + "temp_" + System.currentTimeMillis());

                    writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(temp)));
                    if (status == HTTP_SUCCESS) {
                        bis = new BufferedInputStream(in);
                        isr = new InputStreamReader(bis);
                        reader = new BufferedReader(isr);

                        String line;
                        // readLine drops line breaks and write adds none, so a body of
                        // "{\n\"a\":1\n}" is saved on one line as {"a":1}.
                        while ((line = reader.readLine()) != null) {
                            writer.write(line);
                        }

                        ContentValues updateValues = new ContentValues();
                        // Only a 200 records serverTS, which is the row's timestamp column, as
                        // downloadManifestTS for the named segment.
                        updateValues.put("downloadManifestTS", serverTS);

                        context.getApplicationContext().getContentResolver().update(Uri.parse(AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION.toString()),
                                updateValues, "sgmntlname=?", new String[]{name});
                    } else {
                        // Other 2xx replies replace the manifest with an empty JSON array.
                        writer.write("[]");
                    }

                    // Flushed before the rename so that the buffered text is in the file when it
                    // takes the manifest name.
                    writer.flush();

                    // Keep the previous manifest as .old and move the new one in place
                    File oldFile = new File(base + name + ".json");
                    if (oldFile.exists()) {
                        oldFile.renameTo(new File(base + name + ".json" + ".old"));
                    }
                    temp.renameTo(oldFile);

                    // getHeaderField returns null when the reply has no Last-Modified header, and
                    // that skips the httpts update below.
                    last_modified = conn.getHeaderField("Last-Modified");
                    isUpdated = true;
                } else if (status == HTTP_NOT_MODIFIED) {
                    Logger.dd("AkaSdkLogger-map", LOG_TAG, " manifest " + name + " not modified");
                    last_modified = conn.getHeaderField("Last-Modified");
                } else {
                    Logger.e("AkaSdkLogger-map", LOG_TAG + ": getDownloadManifestForSegment: " + json_string.toString() + ", name: " + name);
                }

                // The stored value is written only when it differs, ignoring case. An unexpected
                // status leaves last_modified as "", so with a stored httpTS of "X" the column is
                // overwritten with "" and the next request goes out without If-Modified-Since.
                if (null != last_modified && !last_modified.equalsIgnoreCase(httpTS)) {
                    ContentValues updateValues = new ContentValues(1);
                    updateValues.put("httpts", last_modified);

                    context.getApplicationContext().getContentResolver().update(Uri.parse(AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION.toString()),
                            updateValues, "sgmntlname=?", new String[]{name});
                }
            }
        } catch (Exception e) {
            Logger.e("AkaSdkLogger-map", LOG_TAG + ": Exception downloading manifest " + e.toString());
        } finally {
            // Runs after both success and exceptions; the reader wrappers are closed before the
            // raw stream, then the writer, and the connection is disconnected last.
            try {
                if (reader != null) {
                    reader.close();
                }
                if (isr != null) {
                    isr.close();
                }
                if (bis != null) {
                    bis.close();
                }
                if (in != null) {
                    in.close();
                }
                if (writer != null) {
                    writer.close();
                }
                if (conn != null) {
                    conn.disconnect();
                }
            } catch (Exception ie) {
            }
        }
        return isUpdated;
    }

    // update user segments.
    public static void updateUserSegments(Context context, Set<String> segment, String longName, boolean shouldSendBroadcast) {
        // segment holds the currently subscribed names and longName the wanted list, which must
        // not be null. Example: segment {a,b} with "b,c" subscribes c, unsubscribes a, leaves b
        // untouched and sets doNeedToSync. split drops trailing empty strings, so "a,b," yields
        // two names.
        String[] segmentArray = longName.split(",");
        List<String> idList = Arrays.asList(segmentArray);
        // newSegments also receives each trimmed name in the add loop, so " b" in longName keeps
        // an existing "b" subscribed.
        Set<String> newSegments = new HashSet<>(idList);

        boolean doNeedToSync = false;

        for (String subSegment : segmentArray) {
            String s = subSegment.trim();
            newSegments.add(s);
            // A name already in segment is left as it is; only new names are written.
            if (!segment.contains(s)) {
                // Add newly subscribed segments from the user
                doNeedToSync = true;
                AkaLogger.in("AkaSdkLogger-map", LOG_TAG + " subscribing the segment-" + s);

                ContentValues updateValues = new ContentValues();
                updateValues.put("subscribed", 1);
                updateValues.put("downloadManifestTS", 0L);

                long idUpdated = context.getApplicationContext().getContentResolver().update(Uri.parse(AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION.toString()),
                        updateValues, "sgmntlname=?", new String[]{s});

                // update returns the number of rows changed; 0 means the segment has no row yet,
                // so the same values plus the name and defaults are inserted, with timestamp 0.
                if (idUpdated == 0) {
                    AkaLogger.in("AkaSdkLogger-map", LOG_TAG + " creating new segment record for " + s);
                    updateValues.put("sgmntlname", s);
                    updateValues.put("sgmntsname", s);
                    updateValues.put("fgSegment", 0);
                    updateValues.put("timestamp", 0);
                    updateValues.put("subscribed", 1);
                    updateValues.put("downloadManifestTS", 0);

                    context.getApplicationContext().getContentResolver().insert(Uri.parse(AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION.toString()),
                            updateValues);
                }
            }
        }

        // Now resolve any unsubscribed segments
        for (String seg : segment) {
            if (!newSegments.contains(seg)) {
                // Reset all urls
                AkaSegmentManifestParser.deleteUrlsAssociatedWithSegment(seg, context);

                // Rows of dropped segments are kept but marked unsubscribed, and httpts is cleared
                // so that a later resubscription downloads without If-Modified-Since.
                ContentValues updateValues = new ContentValues();
                updateValues.put("subscribed", 0);
                updateValues.put("downloadManifestTS", 0L);
                updateValues.put("httpts", "");

                context.getApplicationContext().getContentResolver().update(Uri.parse(AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION.toString()),
                        updateValues, "sgmntlname=?", new String[]{seg});

                // Remove segment files which are no longer part of the new segment string
                AkaLogger.in("AkaSdkLogger-map", LOG_TAG + " unsubscribing the segment-" + seg);

                String base = VocUtils.getDataPath(context);

                // Both the current manifest and its .old copy are removed; an exception is logged
                // and the loop continues with the next segment.
                try {
                    // Segment file is obsolete, remove it
                    File oldfile = new File(base + seg + ".json");
                    if (oldfile.exists()) {
                        oldfile.delete();
                        AkaLogger.in("AkaSdkLogger-map", LOG_TAG + " segment files deleted");
                    }

                    File previousFile = new File(base + seg + ".json" + ".old");
                    if (previousFile.exists()) {
                        previousFile.delete();
                    }
                } catch (Exception e) {
                    Logger.e("AkaSdkLogger-map", LOG_TAG + " addSegments: " + e.toString());
                }
            }
        }


        Logger.d("AkaSdkLogger-map", LOG_TAG + "MAP segments are:" + MapSdkInfo.getSegments(context));

        // Only newly subscribed segments trigger the full sync, and only when the caller asks for
        // it; unsubscribes alone never do.
        if (doNeedToSync && shouldSendBroadcast) {
            AkaLogger.in("AkaSdkLogger-map", LOG_TAG + " Performing cache fill");
            AkaBackgroundService bgService = AkaBackgroundService.getInstance(context);
            bgService.performFullSync(context,null, true);
        }
    }


    // Adds src[startPos] through the last element to target, in order; a startPos at or past
    // src.length adds nothing.
    private static void append(LinkedList<String> target, String[] src, int startPos) {
        for (int i = startPos; i < src.length; i++) {
            target.add(src[i]);
        }
    }

    // Snapshot of the row at the cursor's current position; the constructor reads columns by name
    // and does not move the cursor.
    static class SegmentInfo {
        final String mLongName;
        final String mHttpTS;
        final boolean mIsSubscribed;
        final boolean mIsFgSegment;
        final long mServerTS;

        SegmentInfo(Cursor cursor) {
            mLongName = cursor.getString(cursor.getColumnIndex("sgmntlname"));
            mHttpTS = cursor.getString(cursor.getColumnIndex("httpts"));
            // The row's timestamp column, later passed to the download as serverTS and stored as
            // downloadManifestTS after a 200.
            mServerTS = cursor.getLong(cursor.getColumnIndex("timestamp"));
            // Both flags are true only for the exact value 1.
            mIsSubscribed = cursor.getInt(cursor.getColumnIndex("subscribed")) == 1;
            mIsFgSegment = cursor.getInt(cursor.getColumnIndex("fgSegment")) == 1;
        }

        @Override
        public String toString() {
            // Returning the long name makes a logged list read like [a, b].
            return mLongName;
        }
    }

    // Returns an empty list, never null, when nothing matches or the query yields no cursor; the
    // cursor is closed after its rows are copied.
    public static List<SegmentInfo> getExistingSubscribedSegments(Context context) {
        List<SegmentInfo> segmentList = new ArrayList<>();

        Cursor alreadyDownLoadedCursor = context.getApplicationContext().getContentResolver().query(
                Uri.parse(AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION.toString()),
                null,
                "subscribed=? AND timestamp>?",
                new String[]{"1", "0"}, null);

        if (alreadyDownLoadedCursor != null) {
            if (alreadyDownLoadedCursor.moveToFirst()) {
                while (!alreadyDownLoadedCursor.isAfterLast()) {
                    segmentList.add(new SegmentInfo(alreadyDownLoadedCursor));
                    alreadyDownLoadedCursor.moveToNext();
                }
            }
            alreadyDownLoadedCursor.close();
        }
        return segmentList;
    }

    // Get the subscribed segments
    public static List<SegmentInfo> getSegments(Context context) {
        // Unlike getExistingSubscribedSegments, this includes subscribed rows whose timestamp is
        // still 0.
        List<SegmentInfo> segmentList = new ArrayList<>();

        Cursor cursor = context.getApplicationContext().getContentResolver().query(Uri.parse(AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION.toString()),
                null, "subscribed=?", new String[]{"1"}, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    segmentList.add(new SegmentInfo(cursor));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        return segmentList;
    }

    public static void removeData(Context context) {
        // Counters are reset through apply, which writes asynchronously, and each delete with a
        // null selection removes every row of its table. Manifest files in the data path are not
        // touched here.
        SharedPreferences settings = AnaUtils.getSDKSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("http_stats_count", 0);
        editor.putInt("log_events_count", 0);
        editor.putInt("user_events_count", 0);
        editor.apply();
        context.getContentResolver().delete(AnaProviderContract.HTTP_CONSUMPTION_STATS_URI, null, null);
        context.getContentResolver().delete(AnaProviderContract.USER_EVENTS_URI, null, null);
        context.getContentResolver().delete(AnaProviderContract.EVENT_LOG_URI, null, null);
        context.getContentResolver().delete(Uri.parse(AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION.toString()), null, null);
        context.getContentResolver().delete(AnaProviderContract.MESSAGELIST_URI, null, null);
        context.getContentResolver().delete(AnaProviderContract.DELETED_FEEDS_URI, null, null);
        context.getContentResolver().delete(AnaProviderContract.ACTIVITY_SESSION_STATS_URI, null, null);
    }
}
