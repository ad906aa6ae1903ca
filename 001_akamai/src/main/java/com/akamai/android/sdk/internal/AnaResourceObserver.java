package com.akamai.android.sdk.internal;

import android.content.Context;
import android.os.FileObserver;

import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaUtils;

/**
 *  A singleton class that watches the file path of a user feed.
 * <p/>
 * Opening the file records the time of the event; closing it marks the feed as read and
 * updates its consumption stats once.
 */
public class AnaResourceObserver {
    /**
     * Created eagerly at class load, so getInstance needs no locking.
     */
    private static AnaResourceObserver instance = new AnaResourceObserver();
    private FileObserver fileObserver;
    private long lastEventTime;
    private AnaFeedItem feedItem;
    private Context context;
    /**
     * Guards markFeedConsumed so one watch session reports the feed only once, however many close
     * events arrive.
     */
    boolean consumed = false;


    private AnaResourceObserver() {

    }

    /**
     * Gets the singleton instance of {@code AnaResourceObserver}
     *
     * @return the singleton instance of {@code AnaResourceObserver}
     */
    public static AnaResourceObserver getInstance() {
        return instance;
    }

    /**
     * Starts monitoring the file system changes in a given path for a given user feed.
     *
     * @param context             The context that this object is used in.
     * @param anaFeedItem         The user feed on which this object is reporting the timestamps on.
     * @param pathToStartWatching The path in the file system on which the file changes has to be
     *                            watched for.
     */
    public synchronized void startWatching(Context context, AnaFeedItem anaFeedItem, String pathToStartWatching) {
        // Only one path is watched at a time; a new call stops the previous watcher first.
        if (fileObserver != null) {
            fileObserver.stopWatching();
            fileObserver = null;
        }
        this.context = context;
        feedItem = anaFeedItem;
        lastEventTime = AnaUtils.getCurrentUTCTimeInMillis();

        fileObserver = new FileObserver(pathToStartWatching, FileObserver.CLOSE_NOWRITE | FileObserver.OPEN) {
            @Override
            public void onEvent(int event, String path) {
                if (event == FileObserver.OPEN) {
                    // Each open refreshes the start time, so stats report the most recent open
                    // before the first close.
                    lastEventTime = AnaUtils.getCurrentUTCTimeInMillis();
                } else if (event == FileObserver.CLOSE_NOWRITE) {
                    markFeedConsumed();
                }
            }
        };
        // Reset before watching starts so a close event for the new feed is not swallowed by the
        // previous feed's flag.
        consumed = false;
        fileObserver.startWatching();
    }

    private void markFeedConsumed() {
        if (!consumed) {
            long feedDuration = feedItem.getDuration();
            // Negative durations and web content are reported as 1 second, i.e. 1000 ms after the
            // conversion below.
            if (feedDuration < 0 ||
                    feedItem.getScope() == MapScope.WEBCONTENT) {
                feedDuration = 1;
            }
            AnaFeedController.markAsRead(context, feedItem);
            AnaFeedController.updateFeedConsumptionStats(context, feedItem, lastEventTime,
                    feedDuration * 1000L, 1);
            // Set before the accelerator update, so a failure there does not cause a second
            // markAsRead.
            consumed = true;
            VocAccelerator.getInstance().updateFeedStats(feedItem, lastEventTime, false);
        }
    }
}
