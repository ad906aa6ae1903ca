package com.akamai.android.sdk.p2p;

/**
 * Accepts incoming content connections on a local port. Implementations report start failure by
 * returning false and exposing the cause through getError.
 */
interface ContentServer {

    /**
     * Starts the content server
     *
     * @return true, if server started successfully, false otherwise
     */
    boolean start();

    /**
     * cancels a transfer with {@link Peer} for content {@link com.akamai.android.sdk.internal.ContentIdProviderPair}
     *
     * @param cid      Content id of the video to be canceled.
     * @param provider Provider of the content.
     * @param p        Peer the content is received from.
     */
    void cancelTransfer(String cid, String provider, Peer p);

    /**
     * @return server port which is being used.
     */
    int getPort();

    /**
     * returns the error in server, if one occurred
     *
     * @return the error, null if none occurred.
     */
    Throwable getError();

    /**
     * Bring down the service, clean up memory.
     */
    void stop();


}
