/*
 * A content protection element; resolveBaseUrl returns its scheme id URI in place of a base URL
 * when that URI is non-empty.
 */
package com.akamai.android.sdk.internal.dash;

import org.w3c.dom.Node;

class ContentProtection extends DashElement {
    private String schemeIdUri;

    ContentProtection(Node node, DashNode parent){
        super(node, parent);
    }

    public String getSchemeIdUri() {
        return schemeIdUri;
    }

    public void setSchemeIdUri(String schemeIdUri) {
        this.schemeIdUri = schemeIdUri;
    }
}
