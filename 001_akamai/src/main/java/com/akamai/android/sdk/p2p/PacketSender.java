package com.akamai.android.sdk.p2p;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

class PacketSender {

    private final int maxFailures = 10;
    private final int retryDelayMs = 1000;
    private volatile boolean stopRequested = false;
    private boolean started;



    public void start(final String message, final MulticastSocket socket, final SenderListener listener) {

        if (!started) {
            started = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final byte[] buf;
                    final InetAddress address;
                    int errors = 0;
                    Exception lastError = null;

                    try {
                        buf = message.getBytes("UTF-8");
                        // The address is resolved once before the loop, so each iteration only
                        // builds a new datagram.
                        address = InetAddress.getByName("228.2.4.224");
                    } catch (Exception e) {
                        listener.onError(e);
                        stop();
                        return;
                    }
                    while (isRunning()) {
                        DatagramPacket packet = new DatagramPacket(buf, buf.length, address, 4446);
                        try {
                            socket.send(packet);
                        } catch (Exception e) {
                            errors++;
                            lastError = e;
                        }

                        // Failures are never reset by later successes, so ten scattered failures
                        // over a long run also stop sending.
                        if (errors >= maxFailures) {
                            listener.onError(lastError);
                            stop();
                            return;
                        }

                        try {
                            // The pause also follows a failed send; an interrupt is only logged,
                            // so only stop can end the loop.
                            Thread.sleep(retryDelayMs);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }
    }
    /**
     * The running thread sees the request at its next check, up to a second later; stopRequested
     * is never reset, so a later start spawns a thread that exits at once.
     */
    public synchronized void stop(){
        stopRequested = true;
        started = false;
    }

    private synchronized boolean isRunning(){
        return !stopRequested;
    }

    interface SenderListener{
        void onError(Throwable e);
    }

}
