/*
 * Runs a TCP server on a system-chosen port that accepts peer connections and hands each one to a
 * P2PContentReceiver on its own thread. start binds the socket and launches the accept thread, and
 * stop closes the socket, which ends that loop. A handler enters the handlers map under its
 * peer-and-content key only when its receiver reports that key, and it is refused if the same
 * content is already being received from any peer. cancelTransfer finds a handler by key and stops
 * its receiver, and error keeps the last exception raised on any thread for getError.
 */
package com.akamai.android.sdk.p2p;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.internal.ContentIdProviderPair;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

class ContentServerImpl implements ContentServer {

    /**
     * Last exception seen on any of the server's threads; a later failure overwrites an earlier
     * one.
     */
    private Exception error;

    /**
     * -1 while no socket is bound; set from the bound socket in start and reset to -1 in stop.
     */
    private volatile int port = -1;
    private volatile boolean running;
    private ServerSocket serverSocket;

    private P2PManager manager;

    /**
     * Active receives keyed by peer and content, guarded by this object's lock through the
     * synchronized lookup, add and remove methods.
     */
    private HashMap<PeerContentKey, ContentSocketHandler> handlers;

    ContentServerImpl(P2PManager manager) {
        this.manager = manager;
        handlers = new HashMap<PeerContentKey, ContentSocketHandler>();
    }

    @Override
    public boolean start() {
        // Binding to port 0 lets the system pick a free port, with up to 5 attempts; each failure
        // records its exception and loops again, so after 5 failures serverSocket can still be
        // null and the check below returns false.
        int attempts = 0;
        while (!isRunning()) {
            try {
                if (attempts >= 5) break;
                attempts++;

                serverSocket = new ServerSocket(0);

                port = serverSocket.getLocalPort();
                break;
            } catch (Exception e) {
                error = e;
                Logger.e("Exception raised in content server impl: " + error.getMessage());
            }
        }
        if (serverSocket == null || !serverSocket.isBound() || port <= 0) {
            return false;
        }
        // Set before the accept thread starts so that its isRunning loop runs at least once.
        running = true;
        // start accepting sockets from now on
        new Thread(new Runnable() {
            Socket socket;

            @Override
            public void run() {
                while (isRunning()) {
                    try {
                        if (!serverSocket.isBound() || serverSocket.isClosed()) {
                            error = new Exception("Server socket closed or not bound!");

                            Logger.e("Exception raised in content server impl: " + error.getMessage());
                            break;
                        }
                        // accept blocks until a peer connects; when stop closes the socket, accept
                        // throws, the catch records it and the loop ends.
                        socket = serverSocket.accept();
                        // Reads on each connection time out after 5000 ms rather than holding a
                        // handler thread forever.
                        socket.setSoTimeout(5000);
                        // start new thread to handle new socket
                        ContentSocketHandler handler = new ContentSocketHandler(socket);
                        new Thread(handler).start();
                    } catch (Exception e) {
                        error = e;
                        Logger.e("Exception raised in content server impl: " + e.getMessage());
                        break;
                    }
                }
                // Whatever ended the loop, the server is torn down, so port goes back to -1.
                stop();
            }
        }).start();
        return true;
    }


    @Override
    public int getPort() {
        return port;
    }

    @Override
    public Throwable getError() {
        return error;
    }

    @Override
    synchronized public void stop() {
        running = false;
        if (serverSocket != null) {
            try {
                serverSocket.close();
                serverSocket = null;
                port = -1;
            } catch (Exception e) {
                error = e;
                Logger.e("Exception raised in content server impl: " + error.getMessage());
            }
        }
    }

    public synchronized boolean isRunning() {
        return running;
    }

    @Override
    synchronized public void cancelTransfer(String contentId, String provider, Peer peer) {
        // The lookup needs an equal peer (port, address and display name) and the same content id
        // and provider; a handler whose receiver has not yet reported its key is not in the map,
        // so nothing happens.
        PeerContentKey peerContentKey = new PeerContentKey(peer, new ContentIdProviderPair(provider, contentId));
        ContentSocketHandler handler = handlers.get(peerContentKey);
        if (handler != null) {
            // The entry is dropped first, so onContentPeerKeyUpdated no longer counts this content
            // as in progress.
            removeHandler(peerContentKey);
            handler.close();
        }
    }

    private synchronized void removeHandler(PeerContentKey peerContentKey) {
        handlers.remove(peerContentKey);
    }

    private synchronized void addHandler(PeerContentKey peerContentKey, ContentSocketHandler handler) {
        handlers.put(peerContentKey, handler);
    }

    private class ContentSocketHandler implements PayloadReceiver.OnContentPeerKeyUpdatedListener, Runnable {
        private Socket socket;
        PayloadReceiver receiver;

        ContentSocketHandler(Socket socket) {
            this.socket = socket;
            receiver = new P2PContentReceiver(manager);
            receiver.setListener(this);
        }

        @Override
        public void run() {
            // A connection accepted while the server is stopping is closed without being handled;
            // in both cases the socket is closed after handle returns.
            if (isRunning()) receiver.handle(socket);
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {
                    error = e;
                    Logger.e("Exception raised in content server impl: " + error.getMessage());
                }
            }
        }

        public void close() {
            receiver.stop();
        }

        @Override
        public synchronized boolean onContentPeerKeyUpdated(PeerContentKey peerContentKey) {
            synchronized (ContentServerImpl.this) {
                if (handlers == null) {
                    return true;
                }
                for (Map.Entry<PeerContentKey, ContentSocketHandler> entry : handlers.entrySet()) {
                    if (entry.getKey().getContentIdProviderPair().equals(peerContentKey.getContentIdProviderPair())) {
                        // the content is already being downloaded, do nothing
                        return false;
                    }
                }
                addHandler(peerContentKey, this);
                return true;
            }
        }

        @Override
        synchronized public void onReceiveDone(PeerContentKey peerContentKey) {
            removeHandler(peerContentKey);
        }
    }
}
