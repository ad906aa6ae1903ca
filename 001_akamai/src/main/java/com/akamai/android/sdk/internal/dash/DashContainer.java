/*
 * Holds at most one SegmentBase, one SegmentTemplate and one ContentProtection for a level of the
 * DASH tree. SegmentBase and SegmentTemplate place themselves here when they are built with this
 * container as parent.
 */
package com.akamai.android.sdk.internal.dash;

import org.w3c.dom.Node;

class DashContainer extends DashNode {
    private SegmentBase segmentBase;
    private SegmentTemplate segmentTemplate;
    private ContentProtection contentProtection;

    DashContainer(Node node, DashNode parent){
        super(node, parent);
    }

    void setSegmentBase(SegmentBase segmentBase) {
        this.segmentBase = segmentBase;
    }

    SegmentTemplate getSegmentTemplate() {
        return segmentTemplate;
    }

    void setSegmentTemplate(SegmentTemplate segmentTemplate) {
        this.segmentTemplate = segmentTemplate;
    }

    void setContentProtection(ContentProtection contentProtection) {
        this.contentProtection = contentProtection;
    }

    <T extends DashElement> DashElement findChild(Class<T> type){
        if (SegmentBase.class.isAssignableFrom(type)){
            return segmentBase;
        }else if (SegmentTemplate.class.isAssignableFrom(type)){
            return segmentTemplate;
        }else if (ContentProtection.class.isAssignableFrom(type)){
            return contentProtection;
        }else {
            return null;
        }
    }
}
