/*
 * Runs one p2p session between two managers in one process and prints each listener event instead
 * of asserting. It first shows that building a receiver context without a listener throws. It then
 * offers two items on the sending side, starts both managers and waits for discovery. It sends one
 * item to completion and compares it byte for byte, then sends and at once cancels the other.
 * Finally it stops both services and prints the multicast lock count again.
 */
package com.akamai.android.sdk.p2p;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example start: a sending and a receiving P2PManager of one app on this machine, in the run's own
 * network namespace; prints what their listeners report. Run with:
 * mvn -B -q install -DskipTests && mvn -B -pl 003_sdk surefire:test@p2p -Dp2p.test=P2PExampleRun
 */
@RunWith(RobolectricTestRunner.class)
public class P2PExampleRun {

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        TwoDevices devices = new TwoDevices(app);
        // Set before anything starts, so every event from either listener is printed as well as
        // recorded.
        devices.onEvent = event -> System.out.println("  " + event);
        try {
            new P2PContext.Builder(P2PContext.MODE.RECEIVER).setName("phone-b").build();
        } catch (IllegalArgumentException e) {
            System.out.println("setup without a listener: " + e);
        }
        byte[] clip = devices.offer("clip", 100_000);
        devices.offer("teaser", 50_000);
        System.out.println("phone-a holds clip (100000 bytes) and teaser; both set up:");
        P2PManager sender = devices.sender();
        P2PManager receiver = devices.receiver();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        System.out.println("multicast locks held: " + shadowOf(wifi).getActiveLockCount());
        Peer peer = devices.awaitPeer();

        System.out.println("phone-a sends clip to " + peer + ":");
        sender.send("clip", TwoDevices.PROVIDER, peer);
        devices.await("receiver: complete clip");
        devices.await("sender: complete clip");
        System.out.println("clip on phone-b intact: " + Arrays.equals(clip, devices.received("clip")));

        System.out.println("phone-a sends teaser and cancels at once:");
        sender.send("teaser", TwoDevices.PROVIDER, peer);
        sender.cancel("teaser", TwoDevices.PROVIDER, peer);
        devices.await("sender: failed teaser");
        // A fixed pause lets the cancelled transfer settle before checking phone-b; received gives
        // null when the feed there is not ready.
        Thread.sleep(1000);
        System.out.println("teaser on phone-b: " + devices.received("teaser"));

        sender.stopService();
        receiver.stopService();
        System.out.println("after stopService, multicast locks held: " + shadowOf(wifi).getActiveLockCount());
    }
}
