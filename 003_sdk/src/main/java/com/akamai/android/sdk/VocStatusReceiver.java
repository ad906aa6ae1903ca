package com.akamai.android.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.Keep;

import com.akamai.android.annotations.PublicApi;

import java.util.Arrays;

/**
 * A receiver the user can derive from to get notifications regarding map cloud activity.
 * It handles broadcasts with the action "com.akamai.android.sdk.ACTION_VOC_STATUS" and
 * dispatches to one of the methods below, based on the extras found in the intent.
 *<p>&nbsp;</p>
 * The default behaviors included in the class simply write a message to the debug log.
 * Override the methods of interest to act on the events:
 * <ul>
 * <li> {@link #onCacheSynchStart(Context)}
 * <li> {@link #onCacheSynchDone(Context)}
 * <li> {@link #onNewContentAvailable(Context, int)}
 * <li> {@link #onNewContentAvailable(Context, String[])}
 * <li> {@link #onUnregisterFromServer(Context)}
 * <li> {@link #onManifestDownloaded(Context)}
 * <li> {@link #onNetworkQualityStatus(Context, int)}
 * </ul>
 */

@Deprecated
@PublicApi
@Keep
public class VocStatusReceiver extends BroadcastReceiver {

    /**
     * Used as the prefix for every debug message that the default handlers log.
     */
    private final String LOG_TAG = "VocStatusReceiver";


    @Deprecated
    @PublicApi
    @Keep
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Broadcasts with a null action are ignored without any callback.
        if (action != null) {
            if (action.equals("com.akamai.android.sdk.ACTION_VOC_STATUS")) {
                // Only the first matching extra in this order is dispatched. An intent that
                // carries both SYNC_START and SYNC_DONE reports only the start.
                if (intent.hasExtra("com.akamai.android.sdk.ACTION_VOC_STATUS.SYNC_START")) { // cache synch started
                    onCacheSynchStart(context);
                } else if (intent.hasExtra("com.akamai.android.sdk.ACTION_VOC_STATUS.SYNC_DONE")) { // cache synch ended gracefully
                    onCacheSynchDone(context);
                } else if (intent.hasExtra("com.akamai.android.sdk.ACTION_VOC_STATUS.NEW_FEEDS")) { // new content available
                    // A missing or non-int value for NEW_FEEDS is reported as a count of 0.
                    onNewContentAvailable(context, intent.getIntExtra("com.akamai.android.sdk.ACTION_VOC_STATUS.NEW_FEEDS", 0));
                } else if (intent.hasExtra("com.akamai.android.sdk.ACTION_VOC_MANIFEST_DOWNLOAD")) { // manifest downloaded
                    onManifestDownloaded(context);
                } else if (intent.hasExtra("com.akamai.android.sdk.ACTION_VOC_STATUS.NEW_FEED_IDS")) { // new feedIds are set
                    // This may pass null if the extra is not a string array. The default handler
                    // prints "null" for it.
                    onNewContentAvailable(context, intent.getStringArrayExtra("com.akamai.android.sdk.ACTION_VOC_STATUS.NEW_FEED_IDS"));
                } else if (intent.hasExtra("com.akamai.android.sdk.ACTION_VOC_CONG_STATUS")) { // network quality status
                    // A missing value is reported as a status of -1.
                    onNetworkQualityStatus(context, intent.getIntExtra("com.akamai.android.sdk.ACTION_VOC_CONG_STATUS", -1));
                }
            }
        }
    }

    @Deprecated
    @PublicApi
    @Keep
    protected void onCacheSynchStart(Context context) {
        Logger.d(LOG_TAG + ": " + " onCacheSynchStart ");
    }

    @Deprecated
    @PublicApi
    @Keep
    protected void onCacheSynchDone(Context context) {
        Logger.d(LOG_TAG + ": " + " onCacheSynchDone ");
    }

    @Deprecated
    @PublicApi
    @Keep
    protected void onNewContentAvailable(Context context, int newFeedCount) {
        Logger.d(LOG_TAG + ": " + " onNewContentAvailable " + newFeedCount);
    }

    @Deprecated
    @PublicApi
    @Keep
    protected void onNewContentAvailable(Context context, String[] feedIds) {
        Logger.d(LOG_TAG + ": " + " onNewContentAvailable " + Arrays.toString(feedIds));
    }

    @Deprecated
    @PublicApi
    @Keep
    protected void onUnregisterFromServer(Context context) {
        // No branch of onReceive calls this, so it runs only if a subclass calls it.
        Logger.d(LOG_TAG + ":  On Unregister");
    }

    @Deprecated
    @PublicApi
    @Keep
    protected void onManifestDownloaded(Context context) {
        Logger.d(LOG_TAG + ":  On Manifest Downloaded");
    }

    @Deprecated
    @PublicApi
    @Keep
    protected void onNetworkQualityStatus(Context context, int status) {
        Logger.d(LOG_TAG + ":  On onNetworkQuality " + status);
    }

}
