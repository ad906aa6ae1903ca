/*
 * An adaptation set in the DASH tree that holds its representations. As a DashContainer, any
 * segment or protection data set here is found by representations that have none of their own.
 */
package com.akamai.android.sdk.internal.dash;

import java.util.ArrayList;

import org.w3c.dom.Node;

class AdaptationSet extends DashContainer {
    /**
     * Starts empty, and the getter returns this same list, so callers add representations to it
     * directly.
     */
    private ArrayList<Representation> representations;
    private String id;
    private String contentType;
    private String language;

    AdaptationSet(Node node, DashNode parent){
        super(node, parent);
        this.representations = new ArrayList<Representation>();
    }

    ArrayList<Representation> getRepresentations(){
        return representations;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    void setContentType(String contentType) {
        this.contentType = contentType;
    }

    void setLanguage(String language) {
        this.language = language;
    }
}
