package com.akamai.android.sdk.p2p;

import android.content.Context;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.VocService;
import com.akamai.android.sdk.util.VocUtils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class P2PManager {
    private MulticastController discovery;
    private PeerTransferListener sender;
    private ContentServer contentServer;

    private Peer thisDevice;
    private Context context;
    private P2PEventListener eventListener;
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    // timestamp used to throttle send progress callbacks
    private long lastSendProgressTime;

    private NetworkInterface networkInterface;
    private P2PContext p2pContext;

    /**
     * @param ctx activity context
     */
    public P2PManager(Context ctx) {
        context = ctx.getApplicationContext();
    }

    /**
     * Method to initialise the underlying WiFi transport component.
     *
     * @param listener As application wants to be notified about various P2P related notifications
     * @param p2PContext        P2P mode, display name and event listener to use
     * @throws IllegalStateException    If registration is not active
     * @throws IllegalArgumentException If the context is null.
     */
    public void setup(P2PEventListener listener,
                      P2PContext p2PContext)
            throws IllegalArgumentException, IllegalStateException {
        if (p2PContext == null) {
            throw new IllegalArgumentException("p2PContext == null");
        }
        VocService vocService = VocService.createVocService(context);
        if (!vocService.getRegistrationStatus().isActive())
            throw new IllegalStateException("Registration not found");
        // create network interface for operating on
        networkInterface = P2PUtils.getWlanInterface();
        // store event listener for firing events
        eventListener = listener;
        if (networkInterface == null) {
            fireP2pSetupFailure(P2PEventListener.RESULT_WIRELESS_IFACE_NOT_AVAILABLE, null);
            return;
        }

        InetAddress address = P2PUtils.getIpv4Address(networkInterface);
        if (address == null) {
            fireP2pSetupFailure(P2PEventListener.RESULT_WIRELESS_IFACE_NOT_CONNECTED, null);
            return;
        }
        p2pContext = p2PContext;
        if (contentServer != null)
            contentServer.stop();
        contentServer = new ContentServerImpl(this);
        if (!contentServer.start()) {
            fireP2pSetupFailure(P2PEventListener.RESULT_CONTENT_SERVER_FAILURE, contentServer.getError());
            return;
        }
        // this device as seen by peers: content server port on the wlan IP
        thisDevice = new Peer(contentServer.getPort(), address, p2PContext.getDisplayName());
        discovery = new MulticastDiscovery(this);
        try {
            discovery.start(networkInterface,
                    p2PContext,
                    context);
        } catch (Exception e) {
            e.printStackTrace();
            discovery.stop(networkInterface);
            fireP2pSetupFailure(P2PEventListener.RESULT_UNABLE_TO_SETUP_MULTICAST, e);
            return;
        }
        if (p2PContext.getMode() == P2PContext.MODE.SENDER) {
            discovery.startListening();
            sender = new ContentSender(context, this);
        } else {
            discovery.startBroadcasting(thisDevice);
        }
    }

    /**
     * Send a video segment
     *
     * @param cid      The content ID of the content to be transferred
     * @param provider The provider of the content to be transferred
     * @param p        The peer intended to receive video segment
     * @throws IllegalStateException
     */
    public void send(String cid,
                     String provider,
                     Peer p)
            throws IllegalStateException {
        if (p2pContext.getMode() != P2PContext.MODE.SENDER) {
            throw new IllegalStateException("Not in SENDER mode. Call switchContext() to set mode to SENDER");
        }
        sender.onPeerConnected(cid, provider, p);
    }

    /**
     * Cancels an ongoing transfer
     *
     * @param contentId       Unique id of the content
     * @param contentProvider Provider of the content
     * @param peer            Peer info
     */
    public void cancel(String contentId, String contentProvider, Peer peer) {
        if (p2pContext.getMode() == P2PContext.MODE.SENDER) {
            sender.onPeerDisconnected(contentId, contentProvider, peer);
        } else {//receiver
            contentServer.cancelTransfer(contentId, contentProvider, peer);
        }
    }

    /**
     * Swap the current user context to new context
     *
     * @param newContext new user context
     * @throws IllegalArgumentException if newContext is null
     * @throws IllegalStateException    if current mode and new mode are same or {@link #setup(P2PEventListener, P2PContext)} wasn't called first
     */
    public void switchContext(P2PContext newContext) throws IllegalArgumentException, IllegalStateException {
        if (newContext == null) {
            throw new IllegalArgumentException("newContext == null.");
        }
        if (p2pContext == null) {
            throw new IllegalStateException("Manager not yet setup!! Call setup() first.");
        }
        if (p2pContext.getMode() == newContext.getMode()) {
            throw new IllegalStateException("Already in mode: " + p2pContext.getMode());
        }
        stopService();
        setup(eventListener, newContext);
    }

    /**
     * Method to immediately kill the discovery and the content server services. You may use this
     * method to make sure that all sockets and threads open by the service are closed properly
     * before your application is stopped.
     */
    public void stopService() {
        if (discovery != null) {
            discovery.stop(networkInterface);
        }

        if (contentServer != null) {
            contentServer.stop();
        }
    }

    public Peer getThisDeviceInfo() {
        return thisDevice;
    }

    public P2PContext getP2pContext() {
        return p2pContext;
    }

    protected void fireP2pSetupFailure(final int resultCode, final Throwable e) {
        if (eventListener != null) {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    eventListener.onSetupFailure(resultCode, e);
                }
            });
        }
    }

    protected void firePeerFoundEvent(final Peer peer) {
        if (peer.equals(thisDevice)) {
            Logger.e("P2PManager: firePeerFoundEvent called on same device as sender");
            return;
        }
        executor.submit(new Runnable() {
            @Override
            public void run() {
                ((P2PEventListener.SenderEventListener) p2pContext.getListener()).onPeerFound(peer);
            }
        });
    }

    protected void fireSendFailedEvent(final Peer peer, final String cid, final String contentProvider, final int resultCode, final Throwable e) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                ((P2PEventListener.SenderEventListener) p2pContext.getListener()).onSendFailed(peer, cid, contentProvider, resultCode, e);
            }
        });
    }

    protected void fireReceiveFailedEvent(final Peer peer,
                                          final String cid,
                                          final String contentProvider,
                                          final int resultCode, final Throwable e) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                ((P2PEventListener.ReceiverEventListener) p2pContext.getListener()).onReceiveFailed(peer, cid, contentProvider, resultCode, e);
            }
        });
    }

    protected void fireSendProgressEvent(final Peer peer, final String cid, final String contentProvider, final int bytesSent) {
        executor.submit(new Runnable() {
            @Override
            public synchronized void run() {
                if (lastSendProgressTime < System.currentTimeMillis() - VocUtils.getDownloadStatusInterval()) {
                    lastSendProgressTime = System.currentTimeMillis();
                    ((P2PEventListener.SenderEventListener) p2pContext.getListener()).onSendProgress(peer, cid, contentProvider, bytesSent);
                }
            }
        });
    }

    protected void fireSendTransferCompleteEvent(final Peer peer, final String cid, final String contentProvider) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                ((P2PEventListener.SenderEventListener) p2pContext.getListener()).onTransferComplete(peer, cid, contentProvider);
            }
        });
    }

    protected void fireReceiveProgressEvent(final Peer peer, final String cid, final String contentProvider, final int bytesReceived) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                ((P2PEventListener.ReceiverEventListener) p2pContext.getListener()).onReceiveProgress(peer, cid, contentProvider, bytesReceived);
            }
        });
    }

    protected void fireReceiveTransferCompleteEvent(final Peer peer, final String cid, final String contentProvider) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                ((P2PEventListener.ReceiverEventListener) p2pContext.getListener()).onTransferComplete(peer, cid, contentProvider);
            }
        });
    }

    protected boolean onReceiveContent(final String cid, final String contentProvider, final Peer sender) {
        return ((P2PEventListener.ReceiverEventListener) p2pContext.getListener()).onReceive(cid, contentProvider, sender);
    }

    protected Context getContext() {
        return context;
    }


}
