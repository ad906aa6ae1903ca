/*
 * Pairs a peer with a content id and provider to key one transfer in a map. Equality needs both
 * parts equal and the hash XORs their hashes, so neither field may be null or change while the key
 * is in a map.
 */
package com.akamai.android.sdk.p2p;

import com.akamai.android.sdk.internal.ContentIdProviderPair;

/**
 * Class that represents transfer of one content to one peer.
 */
class PeerContentKey {
    private Peer peer;
    private ContentIdProviderPair contentIdProviderPair;

    PeerContentKey(Peer peer, ContentIdProviderPair cidSet) {
        this.peer = peer;
        this.contentIdProviderPair = cidSet;
    }

    public Peer getPeer() {
        return peer;
    }

    public ContentIdProviderPair getContentIdProviderPair() {
        return contentIdProviderPair;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof PeerContentKey)) {
            return false;
        }
        PeerContentKey other = (PeerContentKey) o;
        // The same content from two different peers gives two distinct keys; code that has to
        // match content regardless of peer compares getContentIdProviderPair alone.
        return peer.equals(other.peer) && contentIdProviderPair.equals(other.contentIdProviderPair);
    }

    @Override
    public int hashCode() {
        return peer.hashCode() ^ contentIdProviderPair.hashCode();
    }

    @Override
    public String toString() {
        return peer.toString() + ",contentIdProviderPair=" + contentIdProviderPair.toString();
    }
}
