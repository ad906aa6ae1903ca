package com.akamai.android.sdk.internal.dash.drm;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Walks the top-level boxes of an ISO-BMFF (fragmented MP4) stream and the children of moov and
 * moof, collecting each pssh box with its DRM system ID. Reading stops at the first mdat, which
 * follows the boxes that carry protection data.
 */
public class VocFragmentedMp4Parser {

    /**
     * A DRM system ID and its whole pssh box, the form a cenc:pssh element of the manifest holds.
     */
    public static class UUIDPSSHDataPair {
        public UUID uuid;
        public byte[] psshData;

        UUIDPSSHDataPair(UUID uuid, byte[] psshData) {
            this.uuid = uuid;
            this.psshData = psshData;
        }
    }

    private final ArrayList<UUIDPSSHDataPair> pairs = new ArrayList<>();

    public void parse(ExtractorInput input) throws IOException, InterruptedException {
        // 8 bytes for size and type, and 8 more for a 64-bit size.
        byte[] header = new byte[16];
        // False only when the input ends exactly at a box boundary.
        while (input.readFully(header, 0, 8, true)) {
            ByteBuffer buffer = ByteBuffer.wrap(header);
            // The 32-bit size is unsigned. The mask keeps sizes over 2^31 positive.
            long size = buffer.getInt(0) & 0xFFFFFFFFL;
            String type = new String(header, 4, 4, "US-ASCII");
            int headerSize = 8;
            // A size of 1 means a 64-bit size follows the type, which makes the header 16 bytes.
            if (size == 1) {
                input.readFully(header, 8, 8);
                size = buffer.getLong(8);
                headerSize = 16;
            }
            if (type.equals("mdat")) {
                return;
            } else if (type.equals("moov") || type.equals("moof")) {
                continue; // their children follow
            } else if (size == 0) {
                return; // the box runs to the end of the input
            }
            long remaining = size - headerSize;
            // 20 bytes cover 4 of version and flags plus the 16-byte system ID.
            if (type.equals("pssh") && remaining >= 20) {
                byte[] box = new byte[(int) size];
                System.arraycopy(header, 0, box, 0, headerSize);
                input.readFully(box, headerSize, (int) remaining);
                // The system ID follows the 4 bytes of version and flags.
                ByteBuffer body = ByteBuffer.wrap(box, headerSize + 4, 16);
                // The whole box, header included, is kept.
                pairs.add(new UUIDPSSHDataPair(new UUID(body.getLong(), body.getLong()), box));
                continue;
            }
            while (remaining > 0) {
                // Skipped in chunks that fit in an int.
                int skip = (int) Math.min(remaining, Integer.MAX_VALUE);
                input.skipFully(skip);
                remaining -= skip;
            }
        }
    }

    public ArrayList<UUIDPSSHDataPair> getUUIDPSSHDataPairs() {
        return pairs;
    }
}
