/*
 * A timeline of segments; when a template has one, countSegments counts its entries instead of
 * deriving a count from durations.
 */
package com.akamai.android.sdk.internal.dash;

import java.util.ArrayList;

import org.w3c.dom.Node;

class SegmentTimeline extends DashNode {
    private ArrayList<TimelineSegment> segments;

    SegmentTimeline(Node node, DashNode parent){
        super(node, parent);
        segments = new ArrayList<TimelineSegment>();
    }

    ArrayList<TimelineSegment> getSegments() {
        return segments;
    }
}
