package com.akamai.android.sdk.p2p;

/**
 * Codes are passed as the reason or result argument of the failure callbacks. Codes 1 to 6
 * describe setup failures and 7 onward describe failed transfers. Each value must stay distinct so
 * a listener can tell the cases apart.
 */
public interface P2PEventListener {
    // setup failure result codes
    int RESULT_WIRELESS_IFACE_NOT_AVAILABLE = 1;
    int RESULT_DISCOVERY_FAILURE = 2;
    int RESULT_ADVERTISEMENT_FAILURE = 3;
    /**
     * Delivered with the server's stored error as the throwable.
     */
    int RESULT_CONTENT_SERVER_FAILURE = 4;
    /**
     * Delivered with a null throwable when the wireless interface has no IPv4 address.
     */
    int RESULT_WIRELESS_IFACE_NOT_CONNECTED = 5;
    int RESULT_UNABLE_TO_SETUP_MULTICAST = 6;
    // failed result codes
    int RESULT_SPACE_NOT_AVAILABLE = 7;
    int RESULT_CONTENT_UNAVAILABLE = 8;
    int RESULT_NO_FILES_TO_SEND = 9;
    int RESULT_GENERIC_EXCEPTION = 10;

    /**
     * Cancelled receives and cancelled sends have separate codes.
     */
    int RESULT_RECEIVE_CANCELLED = 11;
    int RESULT_SEND_CANCELLED = 12;

    /**
     * 13 means the same content is already arriving, 14 that it is already stored, and 15 that the
     * user declined it.
     */
    int RESULT_RECEIVING_SAME_CONTENT = 13;
    int RESULT_CONTENT_ALREADY_DOWNLOADED = 14;
    int RESULT_USER_NOT_INTERESTED = 15;

    /**
     * Listener for P2P related events.
     */
    interface EventListener {
    }

    /**
     * Events related to sending content over P2P transports.
     */
    interface SenderEventListener extends EventListener {
        /**
         * A peer was found on the network
         *
         * @param peer The peer that was found
         */
        void onPeerFound(Peer peer);

        /**
         * Sending failure to peer
         *
         * @param peer     The peer to whom content is sent
         * @param cid      The content which is sent
         * @param provider Provider of the content
         * @param reason   Failure reason
         * @param e        Exception thrown
         */
        void onSendFailed(Peer peer, String cid, String provider, int reason, Throwable e);

        /**
         * Sending progress to peer
         *
         * @param peer     The peer to whom content is sent
         * @param cid      The content which is sent
         * @param provider Provider of the content
         * @param progress Percentage progress
         */
        void onSendProgress(Peer peer, String cid, String provider, int progress);


        /**
         * Sending completion event to peer
         *
         * @param peer     The peer to whom content is sent
         * @param cid      The content which is sent
         * @param provider Provider of the content
         */
        void onTransferComplete(Peer peer, String cid, String provider);
    }

    /**
     * Events related to receiving content over P2P transports.
     */
    interface ReceiverEventListener extends EventListener {
        /**
         * Called when a peer offers content to this device
         *
         * @param cid      The id of the content being received
         * @param provider Provider of the content
         * @param peer     The peer who is sending the content
         * @return true, if user wants to download the content, false otherwise
         */
        boolean onReceive(String cid, String provider, Peer peer);

        /**
         * Receiving failure in peer
         *
         * @param peer     The peer to whom content is sent
         * @param cid      The content which is sent
         * @param provider Provider of the content
         * @param reason   Failure reason
         * @param e        exception thrown
         */
        void onReceiveFailed(Peer peer, String cid, String provider, int reason, Throwable e);

        /**
         * Receiving progress in peer
         *
         * @param peer     The peer to whom content is sent
         * @param cid      The content which is sent
         * @param provider Provider of the content
         * @param progress Percentage progress
         */
        void onReceiveProgress(Peer peer, String cid, String provider, int progress);

        /**
         * Receiving completion in peer
         *
         * @param peer     The peer to whom content is sent
         * @param cid      The content which is sent
         * @param provider Provider of the content
         */
        void onTransferComplete(Peer peer, String cid, String provider);
    }

    /**
     * Called when the P2P setup fails
     *
     * @param resultCode error code
     * @param e          Exception
     */
    void onSetupFailure(int resultCode, Throwable e);
}
