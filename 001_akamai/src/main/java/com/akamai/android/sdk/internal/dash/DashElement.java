/*
 * Marks the nodes that a DashContainer holds and that findChild can return.
 */
package com.akamai.android.sdk.internal.dash;

import org.w3c.dom.Node;

abstract class DashElement extends DashNode {

    DashElement(Node node, DashNode parent){
        super(node, parent);
    }
}
