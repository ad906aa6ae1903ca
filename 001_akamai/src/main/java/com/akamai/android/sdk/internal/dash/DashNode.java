/*
 * Base of every node in the parsed DASH tree; it keeps the DOM node it came from and a parent link
 * that upward searches follow.
 */
package com.akamai.android.sdk.internal.dash;

import org.w3c.dom.Node;

class DashNode{
    private DashNode parent;
    private Node node;

    DashNode getParent() {
        return parent;
    }

    DashNode(Node node, DashNode parent){
        this.node = node;
        this.parent = parent;
    }

    public Node getNode() {
        return node;
    }
}
