/*
 * Segment data given as an explicit list of segment URLs, along with timescale, start number,
 * duration, timeline and initialization. The constructor registers it on a DashContainer parent
 * and replaces any SegmentBase set there before. countSegments looks only at how many segment URLs
 * it holds.
 */
package com.akamai.android.sdk.internal.dash;

import java.util.ArrayList;

import org.w3c.dom.Node;

class SegmentBase extends DashElement {

    private SegmentTimeline timeline;
    private Initialization initialization;
    private long timescale;
    private int startNumber;
    private long duration;
    private ArrayList<SegmentUrl> segmentUrls;

    SegmentBase(Node node, DashNode parent){
        super(node, parent);

        segmentUrls = new ArrayList<SegmentUrl>();
        if (parent instanceof DashContainer){
            ((DashContainer) parent).setSegmentBase(this);
        }
    }

    SegmentTimeline getTimeline() {
        return timeline;
    }

    void setTimeline(SegmentTimeline timeline) {
        this.timeline = timeline;
    }

    void setInitialization(Initialization initialization){
        this.initialization = initialization;
    }

    Initialization getInitialization(){
        return this.initialization;
    }

    long getTimescale() {
        return timescale;
    }

    void setTimescale(long timescale) {
        this.timescale = timescale;
    }

    int getStartNumber() {
        return startNumber;
    }

    void setStartNumber(int startNumber) {
        this.startNumber = startNumber;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * Returns the list itself, so callers add segment URLs to it directly.
     */
    ArrayList<SegmentUrl> getSegmentUrls(){
        return segmentUrls;
    }
}
