/*
 * Builds a small fragmented MP4 in memory from hand-assembled boxes and checks what the parser
 * collects from it. The test expects each pssh box in moov and moof, in file order, to come back
 * with its system UUID and its full box bytes, and expects a pssh placed after mdat not to be
 * reached. The box and pssh helpers produce the bytes. The single test joins them into one buffer
 * and feeds only the filled part to the parser through an extractor input.
 */
package com.akamai.android.sdk.internal.dash.drm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.UUID;

import org.junit.Test;

public class VocFragmentedMp4ParserTest {
    private static final UUID WIDEVINE = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");
    private static final UUID PLAYREADY = UUID.fromString("9a04f079-9840-4286-ab92-e65be0885f95");

    /**
     * Frames the children as one box: a 4-byte big-endian size that counts the 8-byte header plus
     * every child, then the 4-character type; box("ftyp", new byte[8]) is 16 bytes.
     */
    private static byte[] box(String type, byte[]... children) {
        int size = 8;
        for (byte[] c : children) {
            size += c.length;
        }
        ByteBuffer b = ByteBuffer.allocate(size).putInt(size).put(type.getBytes());
        for (byte[] c : children) {
            b.put(c);
        }
        return b.array();
    }

    private static byte[] pssh(int version, UUID system, byte[] data) {
        // Builds a pssh body without its box header: the version in the top byte of the full-box
        // word with zero flags, then the 16-byte system UUID. For version 1 and above it adds a
        // key-ID count of one and one zero-filled 16-byte key ID, then the data length and data.
        // Version 0 with three data bytes gives 4 + 16 + 4 + 3 = 27 bytes.
        ByteBuffer b = ByteBuffer.allocate(4 + 16 + (version > 0 ? 20 : 0) + 4 + data.length)
                .putInt(version << 24).putLong(system.getMostSignificantBits()).putLong(system.getLeastSignificantBits());
        if (version > 0) {
            b.putInt(1).put(new byte[16]);
        }
        return b.putInt(data.length).put(data).array();
    }

    @Test
    public void findsPsshBoxesInMoovAndMoofUntilMdat() throws Exception {
        byte[] widevine = box("pssh", pssh(0, WIDEVINE, new byte[] {1, 2, 3}));
        byte[] playready = box("pssh", pssh(1, PLAYREADY, new byte[] {4}));
        // a box with a 64-bit size, then moov (pssh among other children), moof, mdat and a pssh after it
        byte[] large = ByteBuffer.allocate(20).putInt(1).put("free".getBytes()).putLong(20).putInt(0).array();
        // The buffer is oversized; only bytes up to position() are passed on, so the zero tail
        // never reaches the parser.
        ByteBuffer file = ByteBuffer.allocate(1024).put(box("ftyp", new byte[8])).put(large)
                .put(box("moov", box("mvhd", new byte[100]), widevine)).put(box("moof", playready))
                .put(box("mdat", new byte[10])).put(box("pssh", pssh(0, WIDEVINE, new byte[] {9})));
        VocFragmentedMp4Parser parser = new VocFragmentedMp4Parser();
        parser.parse(new DefaultExtractorInput(new ByteArrayInputStream(file.array(), 0, file.position()), 0, Long.MAX_VALUE));

        ArrayList<VocFragmentedMp4Parser.UUIDPSSHDataPair> pairs = parser.getUUIDPSSHDataPairs();
        // Each psshData is compared with the whole pssh box, header included.
        assertEquals(2, pairs.size());
        assertEquals(WIDEVINE, pairs.get(0).uuid);
        assertArrayEquals(widevine, pairs.get(0).psshData);
        assertEquals(PLAYREADY, pairs.get(1).uuid);
        assertArrayEquals(playready, pairs.get(1).psshData);
    }
}
