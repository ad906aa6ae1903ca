package com.akamai.android.sdk.p2p;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * Two P2PManagers in one process, in the run's own network namespace (surefire execution p2p):
 * the sender finds the receiver by multicast and streams it content it holds.
 */
@RunWith(RobolectricTestRunner.class)
public class P2PManagerTest {
    private static final String P = TwoDevices.PROVIDER;

    private static String multicastSockets() throws Exception {
        // The discovery sockets are bound to port 4446 (hex 115E).
        return new String(Files.readAllBytes(Paths.get("/proc/net/udp"))) + new String(Files.readAllBytes(Paths.get("/proc/net/udp6")));
    }

    @Test
    public void offeredContentArrivesIntactAndCancelsAreReported() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        TwoDevices devices = new TwoDevices(app);
        byte[] clip = devices.offer("clip", 100_000);
        devices.offer("teaser", 50_000);
        devices.offer("trailer", 32 << 20);
        P2PManager sender = devices.sender();
        P2PManager receiver = devices.receiver();
        ShadowWifiManager wifi = shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE));
        assertEquals(2, wifi.getActiveLockCount());
        Peer peer = devices.awaitPeer();
        assertEquals("phone-b", peer.getDisplayName());

        // Cancelled as it is sent: reported, and the receiving device keeps nothing of it.
        sender.send("teaser", P, peer);
        sender.cancel("teaser", P, peer);
        devices.await("sender: failed teaser 12 Send cancelled by user");

        sender.send("clip", P, peer);
        devices.await("receiver: complete clip");
        devices.await("sender: complete clip");
        assertArrayEquals(clip, devices.received("clip"));
        assertTrue(devices.events.contains("receiver: offered clip by phone-a"));
        assertTrue(devices.events.contains("receiver: progress clip 100"));
        devices.await("sender: progress clip");

        // Offered again: refused as already downloaded, and the receiving device keeps its copy.
        sender.send("clip", P, peer);
        devices.await("receiver: failed clip 14");
        devices.await("sender: failed clip 11");
        assertArrayEquals(clip, devices.received("clip"));
        // Refused once more at once: each failure reaches the receiver's listener.
        devices.events.clear();
        sender.send("clip", P, peer);
        devices.await("receiver: failed clip 14");

        // Cancelled by the sending app while the file streams: both sides report it, and the
        // receiving device keeps nothing of it.
        devices.onEvent = event -> {
            if (event.startsWith("receiver: progress trailer")) {
                sender.cancel("trailer", P, peer);
            }
        };
        sender.send("trailer", P, peer);
        devices.await("receiver: failed trailer 10");
        devices.await("sender: failed trailer 12");
        assertNull(devices.received("trailer"));
        assertNull(devices.received("teaser"));

        assertTrue(multicastSockets().contains(":115E "));
        int port = receiver.getThisDeviceInfo().getPort();
        sender.stopService();
        receiver.stopService();
        assertEquals(0, wifi.getActiveLockCount());
        // A socket closed while a thread is blocked receiving on it is released as that thread leaves.
        for (int i = 0; i < 50 && multicastSockets().contains(":115E "); i++) {
            Thread.sleep(20);
        }
        assertFalse(multicastSockets().contains(":115E "));
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port).close());
    }

    @Test
    public void setupWithoutListenerIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> new P2PContext.Builder(P2PContext.MODE.RECEIVER).setName("phone-b").build());
    }
}
