/*
 * One entry of a SegmentBase segment list, holding a media reference and a byte range;
 * countSegments counts each entry as one item.
 */
package com.akamai.android.sdk.internal.dash;

import org.w3c.dom.Node;

class SegmentUrl extends DashNode {
    private String media;
    private String mediaRange;

    SegmentUrl(Node node, DashNode parent) {
        super(node, parent);
    }

    public String getMedia() {
        return media;
    }

    public void setMedia(String media) {
        this.media = media;
    }

    String getMediaRange() {
        return mediaRange;
    }

    void setMediaRange(String mediaRange) {
        this.mediaRange = mediaRange;
    }
}
