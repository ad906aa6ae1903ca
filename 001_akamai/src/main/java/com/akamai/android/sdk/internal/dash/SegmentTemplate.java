/*
 * Segment data described by URL templates, a timescale, a start number, and either a duration or a
 * timeline. The constructor registers it on a DashContainer parent. countSegments divides by its
 * timescale, so a template without a timeline needs a non-zero timescale.
 */
package com.akamai.android.sdk.internal.dash;

import org.w3c.dom.Node;

class SegmentTemplate extends DashElement {

    private SegmentTimeline timeline;
    private Initialization initialization;
    private String initializationUrl;
    private String mediaUrl;
    private long timescale;
    private int startNumber;
    private long duration;

    SegmentTemplate(Node node, DashNode parent){
        super(node, parent);

        if (parent instanceof DashContainer){
            ((DashContainer) parent).setSegmentTemplate(this);
        }
    }

    SegmentTimeline getTimeline() {
        return timeline;
    }

    void setTimeline(SegmentTimeline timeline) {
        this.timeline = timeline;
    }

    Initialization getInitialization() {
        return initialization;
    }

    void setInitialization(Initialization initialization) {
        this.initialization = initialization;
    }

    String getInitializationUrl() {
        return initializationUrl;
    }

    void setInitializationUrl(String initializationUrl) {
        this.initializationUrl = initializationUrl;
    }

    String getMediaUrl() {
        return mediaUrl;
    }

    void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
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
     * Makes a copy for another parent, and the constructor registers it there. The timeline and
     * initialization objects are shared, not copied, so the shared Initialization keeps its
     * original parent link.
     */
    public SegmentTemplate copyWithParent(Node node, DashNode parent){
        SegmentTemplate ret = new SegmentTemplate(node, parent);
        ret.timeline = this.timeline;
        ret.initialization = this.initialization;
        ret.initializationUrl = this.initializationUrl;
        ret.mediaUrl = this.mediaUrl;
        ret.timescale = this.timescale;
        ret.startNumber = this.startNumber;
        ret.duration = this.duration;

        return ret;
    }
}
