/*
 * Keeps cumulative download counters in one JSONObject and writes the whole object to the SDK's
 * shared preferences under "settings_downloadstats" after every change. Download lifecycle
 * callbacks raise or lower these counters. When a download is started again or cancelled, the
 * pause or per-error failure counts recorded earlier for that item are taken back out, using the
 * failure code and paused flag stored for it in the feeds content provider. getUserDownloadStats
 * hands out a copy of the counters with the stored free-space strings added.
 */
package com.akamai.android.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.util.AnaUtils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Needs to access the already downloaded feeds
 *
 */
public class DownloadStatsUpdater {
    /**
     * Counter map, loaded from preferences on the first getInstance call or built with all
     * counters at zero; every later update mutates this one object.
     */
    private volatile JSONObject stats = null;
    private Context context;
    private static volatile DownloadStatsUpdater instance = null;


    private DownloadStatsUpdater(Context context) {
        initialize(context);
    }

    /**
     * Only the first caller's context is kept, because the constructor runs once and later calls
     * return the same instance.
     */
    public static DownloadStatsUpdater getInstance(Context context) {
        if (instance == null) {
            // "Double-Checked Locking" idiom
            synchronized (DownloadStatsUpdater.class) {
                if (instance == null) {
                    instance = new DownloadStatsUpdater(context);
                }
            }
        }
        return instance;
    }

    public void onDownloadInitiated(String itemUUID) {
        incrementStat("total");
    }

    public void onDownloadStarted(String itemUUID) {
        // The stored failure code, or -1 when the item has no row or no id.
        int error = queryErrorCode(itemUUID);
        // Restarting a paused item, or one whose stored code is 1, lowers "pause". Otherwise, a
        // stored code other than -1 undoes that failure: code 6 on an unpaused item lowers both
        // "errCacheFull" and "fail" by one.
        if (isPaused(itemUUID) || error == 1) {
            decrementStat("pause");
        } else if (error != -1) {
            recordErrorStat(error);
        }
    }

    public void onDownloadCompleted(String itemUUID) {
        incrementStat("comp");
    }

    public void onDownloadFailed(String itemUUID, int errorCode){
            // Counts nothing unless the item exists, has a nonzero initiate timestamp, and its
            // stored failure code is -1 or 1.
            AnaFeedItem feedItem = AnaFeedController.getAnaFeedItem(context, itemUUID);        if (feedItem != null &&
                            feedItem.getDownloadInitiateTimestamp() != 0) {
            int feedError = feedItem.getDownloadFailureErrorCode();
            if (feedError == -1 ||
                    feedError == 1) {
                // Codes 7, 6, 3, 5, 1 and 4 each raise their own error counter. Any other code
                // raises only "fail", which is counted below for every code that reaches this
                // switch.
                switch (errorCode) {
                    case 7:
                        incrementStat("errHttp");
                        break;
                    case 6:
                        incrementStat("errCacheFull");
                        break;
                    case 3:
                        incrementStat("errNetNa");
                        break;
                    case 5:
                        incrementStat("errOop");
                        break;
                    case 1:
                        incrementStat("errInt");
                        break;
                    case 4:
                        incrementStat("errUnk");
                        break;
                    default: // nothing
                        break;
                }

                incrementStat("fail");
            }
        }
    }

    public void onDownloadPaused() {
        incrementStat("pause");
    }

    public void onDownloadCanceled(String itemUUID) {
        // The stored failure code decides what is undone. A code of -1 or 1 lowers "pause"; any
        // other code lowers its error counter and "fail" through recordErrorStat. "cancel" is then
        // raised in both cases.
        AnaFeedItem feedItem = AnaFeedController.getAnaFeedItem(context, itemUUID);        if (feedItem != null &&
                        feedItem.getDownloadInitiateTimestamp() != 0) {

            int feedError = feedItem.getDownloadFailureErrorCode();
            if(feedError == -1 ||
                    feedError == 1){
                decrementStat("pause");
            }else{
                recordErrorStat(feedError);
            }
            incrementStat("cancel");

        }
    }


    /**
     * Returns null if building the copy throws, for example when stats was never created.
     */
    public JSONObject getUserDownloadStats() {
        JSONObject my_stats = null;
        try {

            // Copies through a string under the class lock so that the returned object never
            // shares state with the live counters.
            synchronized (DownloadStatsUpdater.class) {
                // needed to avoid Concurrent exceptions
                my_stats = new JSONObject(stats.toString());
            }
            SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(context);
            // Free-space values are read as the strings stored in preferences, with an empty
            // string when a key is absent.
            my_stats.put("intMem",prefs.getString("internalPathFreeSpace", ""));
            my_stats.put("extMem",prefs.getString("externalPathFreeSpace",""));
        } catch (Exception e) {
            Logger.e("error creating the json object");
        }
        return my_stats;

    }

    /**
     * Zeros all eleven counters and persists them straight away, so a restart does not reload the
     * old totals.
     */
    public void resetStats() {
        initCounters();
        SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("settings_downloadstats", stats.toString());
        editor.apply();
    }


    private void initialize(Context context) {
        this.context = context;
        if (stats == null) {

            // Loading happens only while stats is still null; a missing or empty stored string
            // falls through to fresh zeroed counters.
            String my_stats_str = AnaUtils.getSDKSharedPreferences(context).
                    getString("settings_downloadstats", "");

            try {
                if (my_stats_str != null && !TextUtils.isEmpty(my_stats_str)) {
                    stats = new JSONObject(my_stats_str);
                } else {
                    stats = new JSONObject();
                    initCounters();
                }
            }catch (Exception e) {
                Logger.e("error with stats initialization");
            }
        }
    }

    /**
     * Puts all eleven counter keys at zero. The update methods change only keys that already
     * exist, so a key left out here would never be counted.
     */
    private void initCounters() {
        try {

            synchronized (DownloadStatsUpdater.class) {
                stats.put("total",0);
                stats.put("comp",0);
                stats.put("fail",0);
                stats.put("pause",0);
                stats.put("cancel",0);
                stats.put("errHttp",0);
                stats.put("errCacheFull",0);
                stats.put("errNetNa",0);
                stats.put("errUnk",0);
                stats.put("errInt",0);
                stats.put("errOop",0);
            }
        } catch (Exception e) {
            Logger.e("error initializing the stats values to 0");
        }
    }

    private synchronized void incrementStat(String statKey) {
        // An unknown key is logged and nothing is written.
        if (stats.has(statKey)) {
            try {
                int old_value = stats.getInt(statKey);
                stats.put(statKey,++old_value);
            } catch (Exception e) {
                Logger.e("error with updating: " + statKey);
            }

            // The whole map is saved as one string on each change; apply writes in the background
            // without blocking the caller.
            SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("settings_downloadstats", stats.toString());
            editor.apply();
        } else {
            Logger.e("error with stats update/initialization");
        }
    }

    private synchronized void decrementStat(String statKey) {
        // Mirrors incrementStat with a step of -1; the value is not clamped at zero.
        if (stats.has(statKey)) {
            try {
                int old_value = stats.getInt(statKey);
                stats.put(statKey,--old_value);
            } catch (Exception e) {
                Logger.e("error with updating: " + statKey);
            }

            SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("settings_downloadstats", stats.toString());
            editor.apply();
        } else {
            Logger.e("error with stats update/initialization");
        }
    }

    private int queryErrorCode(String itemUUID) {
        // Stays -1 when the id is empty, the query returns no cursor, or no row matches.
        int toReturn = -1;
        if (!TextUtils.isEmpty(itemUUID)) {
            String[] projection = new String[]{"downloadFailureErrorCode"};
            ArrayList<String> itemIdList = new ArrayList<>();
            itemIdList.add(itemUUID);

            // Selects the one feed row for this id and reads only its downloadFailureErrorCode
            // column, which is index 0 in the result.
            Cursor cursor = this.context.getContentResolver().query(AnaProviderContract.CONTENT_URI_FEEDS, projection,
                    AnaProviderContract.getIdSelectionClause(itemIdList), null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {

                    toReturn = cursor.getInt(0);

                }
                cursor.close();
            }
        }
        return toReturn;
    }

    private boolean isPaused(String itemUUID) {
        boolean toReturn = false;
        if (!TextUtils.isEmpty(itemUUID)) {
            String[] projection = new String[]{"paused"};
            ArrayList<String> itemIdList = new ArrayList<>();
            itemIdList.add(itemUUID);

            Cursor cursor = this.context.getContentResolver().query(AnaProviderContract.CONTENT_URI_FEEDS, projection,
                    AnaProviderContract.getIdSelectionClause(itemIdList), null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {

                    // Any stored value above zero counts as paused; a missing row counts as not
                    // paused.
                    toReturn = cursor.getInt(0) > 0 ? true : false;

                }
                cursor.close();
            }
        }
        return toReturn;
    }

    /**
     * Reverses the per-code increments made in onDownloadFailed. Codes outside the six listed
     * still lower "fail" below.
     */
    private void recordErrorStat(int errorCode) {
        switch (errorCode) {
            case 7:
                decrementStat("errHttp");
                break;
            case 6:
                decrementStat("errCacheFull");
                break;
            case 3:
                decrementStat("errNetNa");
                break;
            case 5:
                decrementStat("errOop");
                break;
            case 1:
                decrementStat("errInt");
                break;
            case 4:
                decrementStat("errUnk");
                break;
            default: // nothing
                break;
        }

        decrementStat("fail");


    }

}
