/*
 * Keeps one shared average of transfer rate and time to first byte over a window of up to 60
 * seconds. The window starts at the first sample and restarts when a sample arrives after it has
 * run out. Readers get zero once the window is stale, and clear resets every total.
 */
package com.akamai.android.sdk.internal;

import android.content.Context;

import com.akamai.android.sdk.util.AnaUtils;

/**
 * Class to calculate the bit rate
 *
 */
public class AnaBitRateCalculator {

    private Context context;
    private long windowStartTime;
    private long sumBitRate;
    private long averageBitRate;
    private int sampleCount;
    private long sumRtt;
    private long averageRtt;
    private static AnaBitRateCalculator instance;



    private AnaBitRateCalculator(Context context) {
        this.context = context;
    }

    /**
     * Get an instance of the AnaBitRateCalculator.
     */
    public static synchronized AnaBitRateCalculator getInstance(Context context) {
        // The first caller's Context is kept; later contexts are ignored.
        if (instance == null) {
            instance = new AnaBitRateCalculator(context);
        }
        return instance;
    }

    /**
     * Add a bit rate sample to the rolling window.
     */
    public synchronized void addBitRate(long bytes, long milis, long ttfb) {
        // Rate is bytes per millisecond with integer division, e.g. 50000 bytes in 200 ms gives
        // 250; a zero duration uses the byte count itself.
        long bitRate = milis == 0 ? bytes : bytes / milis;

        if (sampleCount == 0) {
            windowStartTime = System.currentTimeMillis();
        }

        // A sample 60 s or more after the window start opens a new window holding only this
        // sample.
        if (AnaUtils.getCurrentUTCTimeInMillis() - windowStartTime >= 60 * 1000) {
            windowStartTime = System.currentTimeMillis();
            sampleCount = 1;
            sumBitRate = bitRate;
            sumRtt = ttfb;
        } else {
            sumBitRate = sumBitRate + bitRate;
            sumRtt = sumRtt + ttfb;
            sampleCount++;
        }

        averageBitRate = sumBitRate / sampleCount;
        averageRtt = sumRtt / sampleCount;
    }

    /**
     * Get the average bit rate over the rolling window
     */
    public synchronized long getAverageBitRate() {

        // Averages older than 60 s read as 0; after clear, windowStartTime 0 makes this always so
        // until the next sample.
        if (System.currentTimeMillis() - windowStartTime < 60 * 1000) {
            return averageBitRate;
        } else {
            return 0;
        }
    }

    /**
     * Get the average RTT over a rolling window
     */
    public synchronized long getAverageRTT() {
        if (System.currentTimeMillis() - windowStartTime < 60 * 1000) {
            return averageRtt;
        } else {
            return 0;
        }
    }

    public synchronized void clear() {
        sampleCount = 0;
        sumBitRate = 0;
        averageBitRate = 0;
        averageRtt = 0;
        sumRtt = 0;
        windowStartTime = 0;
    }
}
