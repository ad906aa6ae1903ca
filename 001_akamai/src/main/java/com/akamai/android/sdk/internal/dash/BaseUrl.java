/*
 * A BaseURL entry whose url, serviceLocation and origin start as empty strings, not null.
 */
package com.akamai.android.sdk.internal.dash;

import org.w3c.dom.Node;

class BaseUrl extends DashNode {
    String url = "";
    String serviceLocation = "";
    String origin = "";

    BaseUrl(Node node, DashNode parent){
        super(node, parent);
    }
}
