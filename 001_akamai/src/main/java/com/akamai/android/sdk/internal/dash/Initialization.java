/*
 * Initialization data for a segment base or template, holding a URL, a byte range and an attached
 * download task. The constructor registers it on a SegmentBase or SegmentTemplate parent; any
 * other parent is kept only as the parent link.
 */
package com.akamai.android.sdk.internal.dash;

import org.w3c.dom.Node;

class Initialization extends DashNode {
    private String url;
    private String range;
    private SegmentDownloadTask source;

    Initialization(Node node, DashNode parent){
        super(node, parent);

        if (parent instanceof SegmentBase){
            ((SegmentBase)parent).setInitialization(this);
        }else if (parent instanceof  SegmentTemplate){
            ((SegmentTemplate)parent).setInitialization(this);
        }
    }

    String getUrl() {
        return url;
    }

    void setUrl(String url) {
        this.url = url;
    }

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }

    SegmentDownloadTask getSource() {
        return source;
    }

    void setSource(SegmentDownloadTask source) {
        this.source = source;
    }
}
