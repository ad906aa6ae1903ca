/*
 * A period that holds adaptation sets and its own duration; countSegments treats a duration of 0
 * or less, the default, as unset and uses the manifest's duration instead.
 */
package com.akamai.android.sdk.internal.dash;

import java.util.ArrayList;

import org.w3c.dom.Node;

class Period extends DashContainer {
    private ArrayList<AdaptationSet> adaptationSets;
    private long duration;

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    ArrayList<AdaptationSet> getAdaptationSets(){
        return this.adaptationSets;
    }

    Period(Node node, DashNode parent){
        super(node, parent);
        this.adaptationSets = new ArrayList<AdaptationSet>();
    }
}
