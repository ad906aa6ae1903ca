/*
 * One encoding within an adaptation set, described by its stream attributes and an enabled flag
 * that starts false. As a DashContainer it can carry its own segment and protection data, which
 * findTagInHierarchy checks before any ancestor.
 */
package com.akamai.android.sdk.internal.dash;

import org.w3c.dom.Node;

class Representation extends DashContainer {
    private String id;
    private int bandwidth;
    private String codecs;
    private int height;
    private boolean enabled;
    private String mimeType;

    Representation(Node node, DashNode parent){
        super(node, parent);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    int getBandwidth() {
        return bandwidth;
    }

    void setBandwidth(int bandwidth) {
        this.bandwidth = bandwidth;
    }

    void setHeight(int height) {
        this.height = height;
    }

    void setCodecs(String codecs) {
        this.codecs = codecs;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}
