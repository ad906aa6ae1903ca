/*
 * Root of the DASH tree, holding the periods, the overall duration and a manifest-level
 * ContentProtection, plus BaseUrl entries by id and UUID and PSSH data pairs. countSegments uses
 * this duration when a period has none, and findTagInHierarchy checks this protection last.
 */
package com.akamai.android.sdk.internal.dash;

import com.akamai.android.sdk.internal.dash.drm.VocFragmentedMp4Parser;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Node;

class Manifest extends DashNode {
    private ArrayList<Period> periods;
    private long duration;
    private ContentProtection protection;

    HashMap<String, BaseUrl> baseUrlsById = new HashMap<>();
    ArrayList<VocFragmentedMp4Parser.UUIDPSSHDataPair> psshData = new ArrayList<>();

    public Manifest(Node node, DashNode parent){
        super(node, parent);
        periods = new ArrayList<Period>();
    }

    ArrayList<Period> getPeriods(){
        return this.periods;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    ContentProtection getProtection() {
        return protection;
    }

    void setProtection(ContentProtection protection) {
        this.protection = protection;
    }
}
