package com.akamai.android.sdk.internal.dash;

/**
 * One entry (S element) of a SegmentTimeline: start time and duration, in timescale units.
 */
class TimelineSegment {
    /**
     * In timescale units: with a timescale of 1000, a start time of 5000 is 5 seconds.
     */
    private final long startTime;
    private final long duration;

    TimelineSegment(long startTime, long duration) {
        this.startTime = startTime;
        this.duration = duration;
    }

    long getStartTime() {
        return startTime;
    }

    long getDuration() {
        return duration;
    }
}
