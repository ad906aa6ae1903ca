/*
 * Defines the JSON messages exchanged over a peer connection: each packet carries a type, version,
 * platform and JSON payload, which toString writes as one JSON object and fromString parses back.
 * write sends only the UTF-8 bytes of that JSON, so the reader has to learn the length by other
 * means and pass it to read, which reads exactly that many bytes and parses them. Factory methods
 * build ACK, NAK and CANCEL packets with payload fields named in Keys. JSON parse errors and I/O
 * errors yield null instead of an exception.
 */
package com.akamai.android.sdk.p2p;

import com.akamai.android.sdk.Logger;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents one packet. Each packet has a type, version information,
 * platform information and a payload.
 */
class Packet {


    /**
     * Type of packet being sent.
     */
    enum PacketType {
        METADATA, ACK, NAK, FILE, COMPLETE, CANCEL;

        /**
         * Gives the same result as comparing the constants with ==, since each constant has its
         * own ordinal.
         */
        public boolean matches(PacketType b) {
            return ordinal() == b.ordinal();
        }
    }

    private PacketType type;
    private int version;
    private String platform;
    private JSONObject payload;

    /**
     * A new packet starts as version 1 from platform "ANDROID" with an empty payload; fromString
     * then overwrites these with the received values.
     */
    public Packet(PacketType type) {
        this.type = type;
        this.version = 1;
        this.platform = "ANDROID";
        this.payload = new JSONObject();
    }

    public PacketType getType() {
        return type;
    }

    public JSONObject getPayload() {
        return payload;
    }

    public void setPayload(JSONObject payload) {
        this.payload = payload;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type.name());
            json.put("version", version);
            json.put("platform", platform);
            json.put("payload", payload);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    public static Packet fromString(String str) {
        try {
            JSONObject jsonObject = new JSONObject(str);
            // The type must match a PacketType name exactly; version, platform and payload are all
            // required, and a missing one throws JSONException, which is caught below.
            Packet p = new Packet(PacketType.valueOf(jsonObject.getString("type")));
            p.version = jsonObject.getInt("version");
            p.platform = jsonObject.getString("platform");
            p.payload = jsonObject.getJSONObject("payload");
            return p;
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.e("P2PManager: getPacketFromString: Couldn't parse packet string, message = " + e.getMessage());
            return null;
        }
    }

    public static Packet read(DataInputStream dis, long packetLength) {
        // Lengths above Integer.MAX_VALUE are refused because the bytes are gathered in a single
        // in-memory array indexed by int.
        if (packetLength < 0 || packetLength > Integer.MAX_VALUE) {
            Logger.e("P2PManager: read: invalid packet length = " + packetLength);
            return null;
        }
        String packetData = null;
        try {
            // buffer grows with the bytes actually received rather than the announced length
            ByteArrayOutputStream packetBytes = new ByteArrayOutputStream();
            // Reads in chunks of at most 8192 bytes: for packetLength 20000 the loop reads 8192,
            // then 8192, then 3616 bytes.
            byte[] chunk = new byte[(int) Math.min(packetLength, 8192)];
            long remaining = packetLength;
            while (remaining > 0) {
                int count = (int) Math.min(remaining, chunk.length);
                // readFully throws EOFException if the stream ends before count bytes arrive, so a
                // short packet comes back as null and is never partly parsed.
                dis.readFully(chunk, 0, count);
                packetBytes.write(chunk, 0, count);
                remaining -= count;
            }
            // The bytes are decoded only after the whole packet is in, so a multi-byte UTF-8
            // character split across two chunks still decodes intact.
            packetData = packetBytes.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return fromString(packetData);
    }


    public static void write(Packet packet, DataOutputStream dos) throws IOException {
        // convert json to byte array
        String packetString = packet.toString();
        // Only the JSON body goes out here, so sender and receiver have to agree on its byte
        // length separately for read to work.
        byte[] data = packetString.getBytes("UTF-8");
        // write it to the stream
        dos.write(data);
        Logger.dd("Packet data: " + packetString);
    }

    public static Packet newPacket(PacketType type) {
        return new Packet(type);
    }

    /**
     * The CANCEL payload names who cancelled under the MESSAGE key.
     */
    public static Packet cancelPacket(String cancelledBy) {
        Packet cancelPacket = new Packet(PacketType.CANCEL);
        try {
            cancelPacket.payload.put(Keys.MESSAGE, cancelledBy);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return cancelPacket;
    }

    /**
     * An ACK names the packet type it answers, together with the skip_file flag and the
     * bytes_offset value.
     */
    public static Packet ackPacket(PacketType type, boolean skipFile, long bytesOffset) {
        Packet ack = new Packet(PacketType.ACK);
        try {
            ack.payload.put(Keys.TYPE, type.name());
            ack.payload.put(Keys.SKIP_FILE, skipFile);
            ack.payload.put(Keys.BYTES_OFFSET, bytesOffset);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ack;
    }

    /**
     * A NAK names the packet type it rejects, plus a message.
     */
    public static Packet nakPacket(PacketType typeFrom, String message) {
        Packet nak = new Packet(PacketType.NAK);
        try {
            nak.payload.put(Keys.TYPE, typeFrom.name());
            nak.payload.put(Keys.MESSAGE, message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return nak;
    }

    /**
     * Payload field names shared by both ends of a connection; renaming one makes packets
     * unreadable for peers that use the old name.
     */
    public static class Keys {
        public static final String MANIFEST = "manifest";
        public static final String MESSAGE = "message";

        public static final String FILE_NAME = "file_name";
        public static final String FILE_TYPE = "file_type";
        public static final String FILE_LENGTH = "file_length";
        public static final String IS_LAST_FILE = "is_last_file";
        public static final String EXTRA_INFO = "extra_info";

        public static final String SKIP_FILE = "skip_file";
        public static final String BYTES_OFFSET = "bytes_offset";
        public static final String PEER_INFO = "peer_info";

        public static final String SIGNATURE = "signature";

        public static final String SEGMENT_COUNT = "segment_count";
        public static final String BITRATE = "bitrate";
        public static final String ENCRYPTED = "encrypted";
        public static final String TYPE = "type";

        public static final String DB_METADATA = "db_metadata";

        public static final String RELATIVE_SOURCE_PATH = "relative_source_path";
    }

}
