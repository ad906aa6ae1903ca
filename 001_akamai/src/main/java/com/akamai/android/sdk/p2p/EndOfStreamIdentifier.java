package com.akamai.android.sdk.p2p;

import com.akamai.android.sdk.Logger;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Header sent before each stream message: a 4-byte big-endian length, then that many bytes of
 * UTF-8 JSON holding isPacket, encrypted and size.
 */
class EndOfStreamIdentifier {

    private JSONObject endOfStreamJson;

    private EndOfStreamIdentifier() { }

    /**
     * Make an EndOfStreamIdentifier for the socket stream
     * @param isPacket true if the stream message is a Packet
     * @param encrypted true if the stream message was encrypted
     * @param size in bytes of the stream message
     * @return EndOfStreamIdentifier for the socket stream
     */
    public static EndOfStreamIdentifier create(boolean isPacket, boolean encrypted, long size) {

        // Returns null only if building the JSON raises a JSONException.
        EndOfStreamIdentifier identifier = new EndOfStreamIdentifier();
        try {
            JSONObject eosi = new JSONObject();

            eosi.put("isPacket", isPacket);
            eosi.put("encrypted", encrypted);
            eosi.put("size", size);

            identifier.endOfStreamJson = eosi;
            Logger.dd("P2PManager:getEndOfStreamIdentifier: endOfStreamIdentifier.mEndOfStreamJSONObj = " + identifier.endOfStreamJson);

            return identifier;
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
            return null;
        }
    }

    public static EndOfStreamIdentifier read(DataInputStream dis) {

        byte[] bytes = new byte[4];
        EndOfStreamIdentifier identifier = null;
        try {
            Logger.dd("P2PManager:readEndOfStreamIdentifier: reading EOSI length");
            // readByte throws EOFException if the stream ends inside the prefix. That is caught
            // below, and read then returns null.
            for (int i = 0; i < 4; i++) {
                bytes[i] = dis.readByte();
            }

            identifier = new EndOfStreamIdentifier();

            int jsonObjLengthInBytes = decodeLength(bytes);

            Logger.dd("P2PManager:readEndOfStreamIdentifier: jsonObjLengthInBytes = " + jsonObjLengthInBytes);
            // The prefix decodes as a signed int, so a first byte of 0x80 or more gives a negative
            // length, e.g. 80 00 00 00 is Integer.MIN_VALUE. Such lengths are refused.
            if (jsonObjLengthInBytes < 0) {
                throw new IOException("Invalid EOSI length: " + jsonObjLengthInBytes);
            }

            ByteArrayOutputStream jsonBytes = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int remaining = jsonObjLengthInBytes;
            // The body is read in chunks of at most 4096 bytes, so the buffer grows with the bytes
            // actually received rather than being sized up front from the peer's length.
            while (remaining > 0) {
                int count = Math.min(remaining, chunk.length);
                dis.readFully(chunk, 0, count);
                jsonBytes.write(chunk, 0, count);
                remaining -= count;
            }

            // Any IOException or JSONException makes read return null instead of throwing, so
            // callers must check for null.
            identifier.endOfStreamJson = new JSONObject(new String(jsonBytes.toByteArray(), "UTF-8"));
            Logger.dd("P2PManager:readEndOfStreamIdentifier: endOfStreamIdentifier.mEndOfStreamJSONObj = " + identifier.endOfStreamJson);
        } catch (IOException | JSONException ie) {
            ie.printStackTrace();
            return null;
        }

        return identifier;
    }

    public static void write(DataOutputStream dos, EndOfStreamIdentifier identifier) {

        Logger.dd("P2PManager:writeEndOfStreamIdentifier: endOfStreamIdentifier.mEndOfStreamJSONObj = " + identifier.endOfStreamJson);
        try {
            // The prefix counts UTF-8 bytes, not characters, which matches what read consumes.
            byte[] bytes = identifier.endOfStreamJson.toString().getBytes("UTF-8");
            dos.write(encodeLength(bytes.length));
            dos.write(bytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Convert 4 bytes (big endian representation) into an interger representing
     * the size of the peer's message. The size of the message is limited
     * to INT_MAX, even though length describes a long value possible.
     * @param peerLength 4 bytes of payload length
     */
    private static int decodeLength(byte[] peerLength) {
        // The first byte is not masked, so its sign carries into the result. For example, 00 00 01
        // 02 gives 258.
        return ((peerLength[0]) << 24)
                | ((peerLength[1] & 0xFF) << 16)
                | ((peerLength[2] & 0xFF) << 8)
                | (peerLength[3] & 0xFF);
    }

    /**
     * Encode the 4-byte prefix for the total length of the socket stream.
     * The size of the message is limited to INT_MAX, even though length
     * describes a Java long value possible.
     */
    private static byte[] encodeLength(int messageLength) {

        byte[] lengthBytes = new byte[4];
        // Unsigned shifts put the bytes in big-endian order, e.g. 258 becomes 00 00 01 02.
        lengthBytes[0] = (byte)(messageLength >>> 24); // MSB
        lengthBytes[1] = (byte)(messageLength >>> 16);
        lengthBytes[2] = (byte)(messageLength >>> 8);
        lengthBytes[3] = (byte)(messageLength); // LSB
        return lengthBytes;
    }

    public boolean isPacket() {
        // When the key is missing, isPacket defaults to true and size defaults to 0.
        return this.endOfStreamJson.optBoolean("isPacket", true);
    } // isPacket

    public long getSize() {
        return this.endOfStreamJson.optLong("size", 0L);
    } // getSize

}
