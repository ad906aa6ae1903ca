/*
 * Sends SDK messages to Android's Log under one fixed tag, always from a single background thread,
 * so callers never block on logging and messages appear in the order they were submitted. A shared
 * level, INFO by default, gates the dd overloads and the two dump methods, while d and e log at
 * any level. The dump methods read SDK preferences and the content provider on that same thread.
 * They throw before queuing any work unless the level is DEBUG, so setLevel(DEBUG) must be called
 * first.
 */
package com.akamai.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Logger class primarily used for debugging and diagnostics.
 */
public class Logger {

    /**
     * Every message uses this tag, so all SDK output can be filtered together.
     */
    private static final String DEFAULT_TAG = "AkaSDKLogger";
    /**
     * One worker thread is shared by every method, so tasks run one at a time in submission order;
     * a log call returns before its message is written, and a later call's output never comes
     * before an earlier one's.
     */
    private final static ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * INFO is the default and suppresses the dd overloads as well as the configuration and content
     * dumps.
     */
    public enum LEVEL {
        INFO, DEBUG
    }

    /**
     * Volatile, so a level set on one thread is seen at once by callers on other threads; reads
     * take no lock.
     */
    private static transient volatile LEVEL level = LEVEL.INFO;


    /**
     * Messages already queued still print after switching to INFO, because the dd overloads check
     * the level when they are called, not when their task runs.
     */
    public static void setLevel(LEVEL logLevel) {
        synchronized (Logger.class) {
            level = logLevel;
        }
    }

    public static LEVEL getCurrentLogLevel() {
        return level;
    }

    /**
     * Dropped at the caller unless the level is DEBUG, so nothing is queued in INFO mode.
     */
    public static void dd(final String message) {
        if (level == LEVEL.DEBUG) {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    Log.d(DEFAULT_TAG, message);
                }
            });
        }
    }

    /**
     * Joins the arguments with ": " in order, using each one's string form, so dd("sync", 3, null)
     * logs "sync: 3: null". The array is read later on the worker thread, so the caller must not
     * change it after the call.
     */
    public static void dd(final Object... args) {
        if (level == LEVEL.DEBUG) {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    StringBuilder stringBuilder = new StringBuilder();
                    for (Object arg : args) {
                        // The separator depends on the builder's length, not on the argument's
                        // position, so an empty first argument such as dd("", "x") logs just "x".
                        if (stringBuilder.length() == 0) {
                            stringBuilder.append(arg);
                        } else {
                            stringBuilder.append(": ");
                            stringBuilder.append(arg);
                        }
                    }
                    Log.d(DEFAULT_TAG, stringBuilder.toString());
                }
            });
        }
    }

    /**
     * Has the same DEBUG gate as dd(String) and passes the throwable along, so Log appends its
     * stack trace.
     */
    public static void dd(final String message, final Throwable throwable) {
        if (level == LEVEL.DEBUG) {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    Log.d(DEFAULT_TAG, message, throwable);
                }
            });
        }
    }

    /**
     * Logs at debug priority whatever the level field holds; only the dd overloads are gated.
     */
    public static void d(final String message) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                Log.d(DEFAULT_TAG, message);
            }
        });
    }

    public static void d(final String message, final Throwable throwable) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                Log.d(DEFAULT_TAG, message, throwable);
            }
        });
    }

    /**
     * Logs at error priority and is always queued, whatever the level.
     */
    public static void e(final String message) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                Log.e(DEFAULT_TAG, message);
            }
        });
    }

    public static void e(final String message, final Throwable throwable) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                Log.e(DEFAULT_TAG, message, throwable);
            }
        });
    }

    /**
     * Builds one summary of SDK settings and writes it with a single Log.d call on the worker
     * thread. It throws at once in INFO mode. Otherwise it returns before reading any value, so
     * the dump shows the preferences as they are when the task runs, not when the method was
     * called.
     */
    public static void logCurrentConfiguration(Context context) throws Exception {
        ensureDebugLevel();
        // Only the application context is captured by the queued task.
        final Context appContext = context.getApplicationContext();

        executor.submit(new Runnable() {
            @Override
            public void run() {
                StringBuilder stringBuilder = new StringBuilder();
                VocAccelerator vocAccelerator = VocAccelerator.getInstance();
                SharedPreferences preferences = AnaUtils.getSDKSharedPreferences(appContext);

                CommonUtils.append(stringBuilder, "***Logging Current Configuration***", ":");

                CommonUtils.append(stringBuilder, "SDK Version", AnaUtils.getBuildVersion(), true);
                CommonUtils.append(stringBuilder, "App Version", VocAccelerator.sPackageName, true);
                CommonUtils.append(stringBuilder, "VocId", AnaUtils.getVocId(appContext), true);
                CommonUtils.append(stringBuilder, "SDK license key", preferences.getString("publicKey", ""), true);
                CommonUtils.append(stringBuilder, "PushToken", preferences.getString("registration_id", ""), true);
                CommonUtils.append(stringBuilder, "LastGcmTs", preferences.getLong("gcm_recv_ts", 0), true);
                CommonUtils.append(stringBuilder, "LastStatusTs", preferences.getLong("last_post_status", 0) , true);

                // SDK context code 2 prints MAP, 3 prints N/A, and any other value prints PCD; the
                // built-in HLS player flag is reported only when the code is not 2.
                int context = AnaUtils.getSDKContext(appContext);
                CommonUtils.append(stringBuilder, "SDK", context == 2 ? "MAP" : context == 3 ? "N/A" : "PCD", true);

                if (context != 2) {
                    CommonUtils.append(stringBuilder, "UseHlsPlayer", vocAccelerator.getSecurePreferenceBoolean("use_built_in_hls_player", false), true);
                }
                CommonUtils.append(stringBuilder, "WebAcceleration", vocAccelerator.getSecurePreferenceBoolean("enable_web_acceleration", false), true);
                CommonUtils.append(stringBuilder, "MultiPath", vocAccelerator.getSecurePreferenceBoolean("use_multipath", false), true);
                CommonUtils.append(stringBuilder, "MultiPath: StickinessInterval (sec)", preferences.getInt("stickyTime", 0), true);
                CommonUtils.append(stringBuilder, "MultiPath: Patterns", vocAccelerator.getMultiPathHandler().getCompiledPatternList(), true);
                CommonUtils.append(stringBuilder, "UseCache", vocAccelerator.getSecurePreferenceBoolean("use_cache", false), true);
                CommonUtils.append(stringBuilder, "ContentHoldTime (days)", preferences.getInt("content_hold_time", 0), true);
                CommonUtils.append(stringBuilder, "Universal Cache", vocAccelerator.getSecurePreferenceBoolean("universal_cache", false), true);
                CommonUtils.append(stringBuilder, "TransportOpt", vocAccelerator.getSecurePreferenceBoolean("transport_opt", false), true);
                CommonUtils.append(stringBuilder, "Quic", vocAccelerator.getSecurePreferenceBoolean("use_quic", false), true);
                // This entry passes a single string, so the result of the engine check is part of
                // the label itself, for example "Quic library added true".
                CommonUtils.append(stringBuilder, "Quic library added " + (vocAccelerator.getCronetEngine() != null), true);
                CommonUtils.append(stringBuilder, "NetworkQuality", AnaUtils.isCongestionControlEnabled(), true);
                CommonUtils.append(stringBuilder, "NetworkQuality: Method", AnaUtils.getNetworkQualityMethod(appContext), true);
                CommonUtils.append(stringBuilder, "NetworkQuality: URI", AnaUtils.getNetworkQualityUri(appContext), true);



                // Thresholds
                JSONArray array = new JSONArray();
                // Builds four rows, one per network generation, each holding its low and high
                // thresholds and its test timeout. Any exception from a getter or a JSON put is
                // swallowed, which leaves only the rows completed before it. If the first row
                // fails, the array stays empty and the thresholds line is left out below.
                try {
                    JSONObject object = new JSONObject();
                    object.put("type", "2G").put("low", AnaUtils.getEDGECongLowThreshold(appContext)).put("high", AnaUtils.getEDGECongHighThreshold(appContext)).put("timeout", AnaUtils.get2GTestTimeout(appContext));
                    array.put(object);

                    object = new JSONObject();
                    object.put("type", "3G").put("low", AnaUtils.get3GCongLowThreshold(appContext)).put("high", AnaUtils.get3GCongHighThreshold(appContext)).put("timeout", AnaUtils.get3GTestTimeout(appContext));
                    array.put(object);

                    object = new JSONObject();
                    object.put("type", "3.5G").put("low", AnaUtils.getHSPACongLowThreshold(appContext)).put("high", AnaUtils.getHSPACongHighThreshold(appContext)).put("timeout", AnaUtils.get3_5GTestTimeout(appContext));
                    array.put(object);

                    object = new JSONObject();
                    object.put("type", "4G").put("low", AnaUtils.getLTECongLowThreshold(appContext)).put("high", AnaUtils.getLTECongHighThreshold(appContext)).put("timeout", AnaUtils.get4GTestTimeout(appContext));
                    array.put(object);

                } catch (Exception ignored) {}

                if (array.length() > 0) {
                    CommonUtils.append(stringBuilder, "NetworkQuality: Thresholds", array, true);
                }

                //Analytics
                CommonUtils.append(stringBuilder, "Analytics", vocAccelerator.getSecurePreferenceBoolean("log_analytics", false), true);
                CommonUtils.append(stringBuilder, "Analytics: IgnoreQueryString", vocAccelerator.getSecurePreferenceBoolean("ignore_query", false), true);
                CommonUtils.append(stringBuilder, "Analytics: Location", vocAccelerator.getSecurePreferenceBoolean("get_location", false), true);
                CommonUtils.append(stringBuilder, "Analytics: Carrier", vocAccelerator.getSecurePreferenceBoolean("get_carrier", false), true);
                CommonUtils.append(stringBuilder, "Analytics: SessionLength", vocAccelerator.getSecurePreferenceBoolean("store_session", false), true);

                Log.d(DEFAULT_TAG, stringBuilder.toString());
            }
        });
    }


    /**
     * Dumps stored content in DEBUG mode and throws at once otherwise. A header goes out as one
     * message, then each feed row becomes its own Log.d call, so the rows follow the header in
     * order on the worker thread.
     */
    public static void logExistingContent(Context context) throws Exception {
        ensureDebugLevel();
        final Context appContext = context.getApplicationContext();
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // Set to 1 when the SDK context code is 2, printed as MAP_SDK, and to 0 for every
                // other code, including 3.
                int MAP_SDK = AnaUtils.getSDKContext(appContext) == 2 ? 1 : 0;

                StringBuilder stringBuilder = new StringBuilder();
                CommonUtils.append(stringBuilder, "***Logging Existing Content***", ":");


                CommonUtils.append(stringBuilder, "SDK", MAP_SDK == 1 ? "MAP_SDK" : "PCD_SDK", true);


                /*
                 * List segment subscriptions
                 */
                if (MAP_SDK == 1) {
                    List<String> subscriptions = new ArrayList<>();
                    // Reads only the segment names whose subscribed column is "1"; if the cursor
                    // is null, the empty list is still printed.
                    Cursor segmentCursor = appContext.getContentResolver().query(Uri.parse(AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION.toString()), new String[]{"sgmntlname"}, "subscribed=?", new String[]{"1"}, null);
                    if (segmentCursor != null) {
                        if (segmentCursor.moveToFirst()) {
                            while (!segmentCursor.isAfterLast()) {
                                String segment = segmentCursor.getString(0);
                                subscriptions.add(segment);
                                segmentCursor.moveToNext();
                            }
                        }
                        segmentCursor.close();
                    }
                    CommonUtils.append(stringBuilder, "Subscribed Segments", subscriptions, true);
                }

                /*
                 * List feeds
                 */
                if (MAP_SDK == 1) {
                    // Header for the per-feed lines; the ContentId column appears only when not
                    // MAP, matching how the rows are formatted below.
                    CommonUtils.append(stringBuilder, "Id, Url, Type, Downloaded", "", true);
                } else {
                    CommonUtils.append(stringBuilder, "Id, ContentId, Url, Type, Downloaded", "", true);
                }
                Log.d(DEFAULT_TAG, stringBuilder.toString());

                stringBuilder.setLength(0); // Resetting the builder for feeds.
                // The column order matters because the row loop reads values by index 0 to 4.
                String[] projection = {"_id", "contentId", "url", "feedtype", "resourceready"};
                Cursor feedsCursor = appContext.getContentResolver().query(AnaProviderContract.CONTENT_URI_FEEDS, projection, null, null, null);
                if (feedsCursor != null) {
                    boolean isDownloaded;
                    if (feedsCursor.moveToFirst()) {
                        while (!feedsCursor.isAfterLast()) {
                            String feedId = feedsCursor.getString(0);
                            String contentId = feedsCursor.getString(1);
                            String url = feedsCursor.getString(2);
                            String type = feedsCursor.getString(3);
                            int downloaded = feedsCursor.getInt(4);
                            // A resourceready value of 1 prints true and any other value prints
                            // false. A non-MAP row reads like "7, c1, u, video, true".
                            isDownloaded = downloaded == 1;

                            StringBuilder builder = new StringBuilder();
                            builder.append(feedId + ", ");
                            builder.append((MAP_SDK == 0 ? contentId + ", " : "") + url + ", ");
                            builder.append(type + ", ");
                            builder.append(isDownloaded);

                            Log.d(DEFAULT_TAG, builder.toString() + "\n");
                            feedsCursor.moveToNext();
                        }
                    } else {
                        // Printed only when the query returns an empty cursor; a null cursor
                        // prints nothing after the header.
                        Log.d(DEFAULT_TAG, "No Content on the device");
                    }
                    feedsCursor.close();
                }
            }
        });
    }

    /**
     * Throws a checked Exception unless the level is DEBUG, which is why both dump methods declare
     * throws Exception.
     */
    private static void ensureDebugLevel() throws Exception {
        if (level != LEVEL.DEBUG) {
            throw new Exception("Not allowed in INFO mode. Set log mode to DEBUG.");
        }
    }
}
