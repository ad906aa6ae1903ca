/*
 * Contract for multicast peer discovery: start binds to an interface, after which callers either
 * listen for peers or broadcast their own.
 */
package com.akamai.android.sdk.p2p;

import android.content.Context;

import java.io.IOException;
import java.net.NetworkInterface;

interface MulticastController {
    public void start(NetworkInterface ni, P2PContext context, Context appContext) throws IOException;
    
    public void stop(NetworkInterface ni);
    
    public void startListening();
    
    public void startBroadcasting(Peer peer);

}
