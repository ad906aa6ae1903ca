/*
 * Discovers peers by multicast on group port 4446 over a chosen network interface while holding a
 * Wi-Fi multicast lock. start must run first, because it opens the socket and loads the device's
 * peer identifier that later calls rely on. Broadcasting hands a "name,port,id" string to a
 * PacketSender. Listening hands the socket to a PacketReceiver, which calls onPacket for each
 * datagram. Announcements whose identifier matches this device's become Peer events on P2PManager.
 * Receive and send errors become setup failures with codes 2 and 3.
 */
package com.akamai.android.sdk.p2p;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;

/**
 * Controls discovery by making use of Multicast comunication
 */
class MulticastDiscovery implements PacketReceiver.ReceiverListener, PacketSender.SenderListener, MulticastController {
    private P2PManager manager;
    private MulticastSocket socket;
    private NetworkInterface networkInterface;

    private PacketReceiver listener;
    private PacketSender broadcaster;

    //For multicast lock
    private WifiManager.MulticastLock multicastLock;
    private Context context;
    private P2PContext p2pContext;
    private String peerId;

    public MulticastDiscovery(P2PManager manager) {
        this.manager = manager;

    }

    @Override
    public void start(NetworkInterface networkInterface, P2PContext p2pContext, Context context) throws IOException {
        //Setup the socket
        this.networkInterface = networkInterface;
        this.context = context;
        this.p2pContext = p2pContext;

        // Binds to port 4446 on all addresses; the group join below selects the interface.
        socket = new MulticastSocket(4446);
        socket.setReuseAddress(true);

        InetAddress mcastaddr = InetAddress.getByName("228.2.4.224");
        InetSocketAddress group = new InetSocketAddress(mcastaddr, 4446);
        socket.joinGroup(group, networkInterface);
        // Outgoing multicast datagrams also leave through the same interface that joined the
        // group.
        socket.setNetworkInterface(networkInterface);

        //Acquire multicast lock, retrying up to 10 times
        ensureMulticastLock(context);
        int retry = 0;
        while (!isLockHeld() && retry < 10) {
            acquireLock();
            ++retry;
        }

        if (!isLockHeld()) {
            throw new IOException("Unable to acquire multicast lock");
        }

        // Only devices that share this auth key accept each other's announcements in parsePeer.
        peerId = P2PUtils.getAuthKey(context);

    }


    @Override
    public void stop(NetworkInterface networkInterface) {
        // Each teardown step swallows its own exception, so leaving the group, closing the socket
        // and releasing the lock are all attempted.
        if (this.p2pContext.getMode() == P2PContext.MODE.SENDER) {
            try {
                stopListening();
            } catch (Exception ex) {
            }
        } else {
            try {
                stopBroadcasting();
            } catch (Exception ex) {
            }
        }

        try {
            InetAddress mcastaddr = InetAddress.getByName("228.2.4.224");
            InetSocketAddress group = new InetSocketAddress(mcastaddr, 4446);
            socket.leaveGroup(group, networkInterface);
        } catch (Exception ex) {
        }

        try {
            socket.close();
        } catch (Exception ex) {
        }

        // Clears the lock field, so a later start creates a fresh lock.
        releaseLock();
    }


    @Override
    public void startListening() {
        // Creates the receiver once; later calls stop it and restart the same instance.
        if (listener == null) {
            listener = new PacketReceiver();
        } else {
            stopListening();
        }

        listener.start(socket, this);
    }

    public void stopListening() {
        if (listener != null) {
            listener.stop();
        }
    }

    @Override
    public void startBroadcasting(Peer peer) {
        // The broadcaster is reused the same way: stopped, then restarted with the new peer info.
        if (broadcaster == null) {
            broadcaster = new PacketSender();
        } else {
            stopBroadcasting();
        }
        String peerInfo = buildPeerInfo(peer);
        broadcaster.start(peerInfo, socket, this);
    }

    private String buildPeerInfo(Peer peer) {
        // Example: display name Phone, port 5000 and identifier abc give "Phone,5000,abc".
        return peer.getDisplayName() + "," + peer.getPort() + "," + peerId;
    }

    public void stopBroadcasting() {
        if (broadcaster != null) {
            broadcaster.stop();
        }
    }

    @Override
    public void onPacket(DatagramPacket p) {
        //Parse the packet
        String peerInfo;
        try {
            // Only the received length is decoded as UTF-8, not the whole packet buffer.
            peerInfo = new String(p.getData(), 0, p.getLength(), "UTF-8");
            if (!TextUtils.isEmpty(peerInfo)) {
                //Create a peer
                Peer peer = parsePeer(peerInfo, p);
                if (peer != null) { //null when the peer identifier does not match this device's
                    //Raise an event
                    manager.firePeerFoundEvent(peer);
                }
            }
        } catch (Exception ex) {
            // Malformed announcements, such as missing fields or a non-numeric port, throw in
            // parsePeer and are only logged here.
            Logger.dd("Unable to resolve multicast packet", ex);
        }
    }

    private Peer parsePeer(String info, DatagramPacket p) {
        //Format: name,port,peer identifier
        String[] parts = info.split(",");
        // Fields are split on commas. The peer's address comes from the datagram sender, not from
        // the payload.
        String name = parts[0];
        int port = Integer.parseInt(parts[1]);
        String pid = parts[2];

        if (pid.equals(peerId)) {
            return new Peer(port, p.getAddress(), name);
        } else {
            Logger.dd("Mismatch in peer identifier");
        }

        return null;
    }


    /**
     * Receive-side errors are reported as setup failure code 2.
     */
    public void onReceiveError(Throwable e) {
        manager.fireP2pSetupFailure(2, e);
    }

    @Override
    public void onError(Throwable e) {
        // Send-side errors are reported as setup failure code 3.
        manager.fireP2pSetupFailure(3, e);
    }

    private void ensureMulticastLock(Context context) {

        // The lock is created once per start cycle, tagged with the app package name plus "_recv".
        if (multicastLock == null) {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            multicastLock = wm.createMulticastLock(context.getPackageName() + "_recv");
        }

    }

    private boolean isLockHeld() {
        return (multicastLock != null) && multicastLock.isHeld();
    }

    private void acquireLock() {
        if (multicastLock != null) {
            multicastLock.acquire();
        }
    }

    private void releaseLock() {
        try {
            if (multicastLock != null) {
                // Released once and then dropped, so a repeated stop does nothing further.
                multicastLock.release();
                multicastLock = null;
            }
        } catch (Exception ex) {
        }
    }
}
