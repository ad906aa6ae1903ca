/*
 * Writes packets, end-of-stream identifiers and raw file bytes onto one in-memory stream, then
 * reads them back in order to check that framing, payloads and the ack validator agree. firstBytes
 * replays only a prefix of what was written, so cut-off streams can be tested too.
 */
package com.akamai.android.sdk.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The p2p stream: each packet and each file follows a length-prefixed end-of-stream identifier. */
@RunWith(RobolectricTestRunner.class)
public class PacketFramingTest {
    /**
     * JUnit makes a new instance for each test, so each test starts with an empty stream.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final DataOutputStream dos = new DataOutputStream(out);

    /**
     * Copies only the first count bytes, so a count below out.size() imitates a connection cut
     * short.
     */
    private DataInputStream firstBytes(int count) {
        return new DataInputStream(new ByteArrayInputStream(Arrays.copyOf(out.toByteArray(), count)));
    }

    @Test
    public void packetsAndFileBytesFollowEachOtherOnOneStream() throws Exception {
        // The identifier counts the packet's UTF-8 bytes, not its characters.
        P2PUtils.sendPacket(Packet.nakPacket(Packet.PacketType.METADATA, "Gerät voll"), dos);
        EndOfStreamIdentifier.write(dos, EndOfStreamIdentifier.create(false, false, 3));
        dos.write(new byte[] {1, 2, 3});
        P2PUtils.sendPacket(Packet.ackPacket(Packet.PacketType.FILE, true, 7L), dos);
        EndOfStreamIdentifier.write(dos, EndOfStreamIdentifier.create(false, false, 0));
        DataInputStream in = firstBytes(out.size());

        Packet nak = P2PUtils.readPacket(in);
        assertEquals("Gerät voll", nak.getPayload().getString("message"));
        // For a nak of the matching type the validator returns null rather than an error message.
        assertNull(P2PUtils.validateAckResponse(nak, Packet.PacketType.METADATA));
        EndOfStreamIdentifier file = EndOfStreamIdentifier.read(in);
        assertFalse(file.isPacket());
        assertEquals(3, file.getSize());
        // The three file bytes must be consumed before the next packet's identifier can be read.
        in.readFully(new byte[3]);
        Packet ack = P2PUtils.readPacket(in);
        assertTrue(ack.getPayload().getBoolean("skip_file"));
        // The ack was sent for FILE, so validating it against METADATA gives the wrong-type
        // message even though it is an ack.
        assertEquals("Ack/nak for wrong packet type, terminating connection!", P2PUtils.validateAckResponse(ack, Packet.PacketType.METADATA));
        // The last identifier has its packet flag cleared, so readPacket throws instead of reading
        // it as a packet.
        assertEquals("Following stream not a packet", assertThrows(IOException.class, () -> P2PUtils.readPacket(in)).getMessage());
    }

    @Test
    public void aStreamCutShortGivesNoPacket() throws Exception {
        P2PUtils.sendPacket(Packet.newPacket(Packet.PacketType.COMPLETE), dos);
        // Cut inside the identifier, then inside the packet.
        assertEquals("Couldn't read EOSI!", assertThrows(IOException.class, () -> P2PUtils.readPacket(firstBytes(10))).getMessage());
        // Dropping only the last byte leaves the identifier whole but the body short; readPacket
        // then returns null instead of throwing, and the validator turns that null into its own
        // message.
        Packet cut = P2PUtils.readPacket(firstBytes(out.size() - 1));
        assertNull(cut);
        assertEquals("Didn't receive packet, terminating connection!", P2PUtils.validateAckResponse(cut, Packet.PacketType.FILE));
    }
}
