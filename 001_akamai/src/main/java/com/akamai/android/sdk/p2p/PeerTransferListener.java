package com.akamai.android.sdk.p2p;

/**
 * Notified when a client starts and stops talking to this device over P2P.
 */
interface PeerTransferListener
{
    /**
     * Callback for when client starts communicating with this device over P2P
     */
    void onPeerConnected(String peerIdentifier, String accessKey, Peer peer);

    /**
     * Callback for when P2P communication with client ends
     */
    void onPeerDisconnected(String peerIdentifier, String accessKey, Peer peer);
}
