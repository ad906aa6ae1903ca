/*
 * handle processes one accepted socket; the listener approves each transfer's key and hears when
 * it is done, and stop aborts the transfer.
 */
package com.akamai.android.sdk.p2p;

import java.net.Socket;

/**
 * Interface for receiving payload
 */

interface PayloadReceiver {

    void handle(Socket socket);

    void setListener(OnContentPeerKeyUpdatedListener listener);

    void stop();

    interface OnContentPeerKeyUpdatedListener {

        boolean onContentPeerKeyUpdated(PeerContentKey key);

        void onReceiveDone(PeerContentKey key);
    }
}
