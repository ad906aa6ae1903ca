package com.akamai.android.sdk.internal.dash;

import org.w3c.dom.Node;

class SegmentTemplate extends DashElement {

    private SegmentTimeline timeline;
    private Initialization initialization;
    private String mediaUrl;
    private String initializationUrl;
    private long startNumber;
    private int timescale;
    private long duration;

    /**
     * Registering with the parent replaces that parent's existing template, and copyWithParent
     * does the same for the new parent.
     */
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

    String getMediaUrl() {
        return mediaUrl;
    }

    void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    String getInitializationUrl() {
        return initializationUrl;
    }

    void setInitializationUrl(String initializationUrl) {
        this.initializationUrl = initializationUrl;
    }

    long getStartNumber() {
        return startNumber;
    }

    void setStartNumber(long startNumber) {
        this.startNumber = startNumber;
    }

    int getTimescale() {
        return timescale;
    }

    void setTimescale(int timescale) {
        this.timescale = timescale;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * This makes a shallow copy. The timeline and initialization objects are shared with the
     * source template, not cloned.
     */
    public SegmentTemplate copyWithParent(Node node, DashNode parent){
        SegmentTemplate ret = new SegmentTemplate(node, parent);
        ret.timeline = this.timeline;
        ret.initialization = this.initialization;
        ret.mediaUrl = this.mediaUrl;
        ret.initializationUrl = this.initializationUrl;
        ret.startNumber = this.startNumber;
        ret.timescale = this.timescale;
        ret.duration = this.duration;

        return ret;
    }
}
