package com.akamai.android.sdk.p2p;

import java.net.DatagramPacket;
import java.net.MulticastSocket;
import java.util.Arrays;

/**
 * Runs one background thread that receives datagrams from a multicast socket and passes each to
 * the listener until stop is called or ten failures accumulate. At that point the last failure is
 * reported once and the receiver stops itself. start does nothing while a thread is already marked
 * started.
 */
class PacketReceiver {

    private final int maxErrors = 10;
    private volatile boolean stopRequested = false;
    private boolean started;

    public void start(final MulticastSocket socket, final ReceiverListener listener) {

        if (!started) {
            started = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int  errors = 0;
                    Throwable lastError = null;
                    // Receive truncates datagrams longer than 512 bytes; the buffer is reused and
                    // zeroed after each callback, so a listener must copy any data it keeps beyond
                    // onPacket.
                    byte[] buf = new byte[512];

                    while(isRunning()) {
                        try {
                            DatagramPacket datagramPacket = new DatagramPacket(buf, buf.length);
                            socket.receive(datagramPacket);
                            listener.onPacket(datagramPacket);
                            Arrays.fill(buf, (byte) 0);
                        } catch (Throwable e) {
                            // Failures are counted in total, not consecutively, and exceptions
                            // thrown by onPacket count too.
                            errors++;
                            lastError = e;
                        }

                        if(errors >= maxErrors) {
                            listener.onError(lastError);
                            stop();
                            return;
                        }
                    }
                }
            }).start();
        }
    }
    /**
     * stopRequested is never cleared, so after a stop a later start launches a thread whose loop
     * exits at once.
     */
    public synchronized void stop(){
        stopRequested = true;
        started = false;
    }
    private synchronized boolean isRunning() {
        return stopRequested == false;
    }

    interface ReceiverListener{
        void onPacket(DatagramPacket packet);
        void onError(Throwable e);
    }
}
