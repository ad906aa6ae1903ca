/*
 * Helpers for the peer-to-peer layer: finding the device's IPv4 address on the wlan0 interface,
 * framing packets on a socket stream, checking received packets, deriving an auth key, and reading
 * local HLS manifests. Each packet travels as a length-prefixed JSON header from
 * EndOfStreamIdentifier followed by the packet body, so sendPacket on one end must be paired with
 * readPacket on the other. The packet checks return an error message, or null when the packet is
 * acceptable. Both manifest readers open the file at the media path plus the item's video file
 * name, log and swallow any read error, and keep whatever was gathered before it.
 */
package com.akamai.android.sdk.p2p;

import android.content.Context;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.ManifestUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class P2PUtils {

    /**
     * Returns the first IPv4 address the interface reports, in enumeration order; a null
     * interface, or one with only IPv6 addresses, gives null.
     */
    static InetAddress getIpv4Address(NetworkInterface iface){
        if(null!=iface){
            Enumeration<InetAddress> addresses = iface.getInetAddresses();
            while (addresses.hasMoreElements()) {
                InetAddress addr = addresses.nextElement();
                if (addr instanceof Inet4Address) {
                    return addr;
                }
            }
        }

        return null;
    }

    /**
     * Scans every interface and keeps the last one named exactly "wlan0"; returns null if none
     * matches or if listing the interfaces throws.
     */
    static NetworkInterface getWlanInterface(){
        NetworkInterface wlanIf = null;
        try {
            Enumeration<NetworkInterface> ifList = NetworkInterface.getNetworkInterfaces();
            while (ifList.hasMoreElements()) {
                NetworkInterface iface = ifList.nextElement();
                if (iface.getName().equals("wlan0")) {
                    wlanIf = iface;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return wlanIf;

    }


    /**
     * Returns null only when the packet is an ACK or NAK whose payload "type" names expectedType,
     * otherwise the message for the first failed check. A NAK passes just like an ACK, so callers
     * that must tell them apart check getType themselves. The payload type is resolved with
     * PacketType.valueOf, so a name that is not a constant throws IllegalArgumentException instead
     * of returning a message.
     */
    public static String validateAckResponse(Packet packet, Packet.PacketType expectedType) {

        if (packet == null) {
            return "Didn't receive packet, terminating connection!";
        }

        Packet.PacketType type = packet.getType();
        JSONObject payload = packet.getPayload();

        if(type != Packet.PacketType.ACK && type != Packet.PacketType.NAK){
            return "Didn't receive ack/nak packet, terminating connection!";
        } else {
            String ackedType = payload.optString("type");
            if(TextUtils.isEmpty(ackedType)) {
                return "Type null or empty, terminating connection!";
            } else {
                if(Packet.PacketType.valueOf(ackedType) != expectedType){
                    return "Ack/nak for wrong packet type, terminating connection!";
                }
            }
        }

        return null;
    }

    /**
     * Returns null if the packet exists and has exactly expectedType; for example, expecting ACK
     * but receiving NAK gives "Didn't receive ACK, terminating connection!".
     */
    public static String checkPacketType(Packet packet, Packet.PacketType expectedType) {

        String error = null;

        if (packet == null) {
            error = "Didn't receive packet, terminating connection!";
        } else {
            if (packet.getType() != expectedType) {
                error = "Didn't receive " + expectedType.name() + ", terminating connection!";
            }
        }

        return error;
    }

    /**
     * Splits on every comma without trimming, so "a, b" yields ["a", " b"]; String.split drops
     * trailing empty strings, so "a,b," yields two items, while an empty string yields one empty
     * item.
     */
    public static JSONArray splitToJsonArray(String content){
        String array[] = content.split(",");
        JSONArray jsonArray = new JSONArray();
        for (String item : array) {
            jsonArray.put(item);
        }

        return jsonArray;
    }

    public static void sendPacket(Packet packet, DataOutputStream dos) throws IOException {

        // The header records isPacket true, unencrypted, and the UTF-8 byte count of
        // packet.toString(); readPacket hands that size to Packet.read, so the header must go out
        // before the body.
        EndOfStreamIdentifier identifier =
                EndOfStreamIdentifier.create(true, false, packet.toString().getBytes("UTF-8").length);

        EndOfStreamIdentifier.write(dos, identifier);
        Packet.write(packet, dos);
    }

    public static Packet readPacket(DataInputStream dis) throws IOException {
        // A header that can't be read or parsed comes back as null and is turned into an
        // IOException here, before any body bytes are consumed.
        EndOfStreamIdentifier eosi = EndOfStreamIdentifier.read(dis);

        if (eosi == null) {
            throw new IOException("Couldn't read EOSI!");
        } else if (!eosi.isPacket()) {
            throw new IOException("Following stream not a packet");
        }

        return Packet.read(dis, eosi.getSize());
    }

    /**
     * The key is the hex of SHA-256(package name) XOR SHA-256(transformed user id); both digests
     * are 32 bytes, so the result is 64 hex characters. If either digest is null, xorBytes returns
     * null and toHexString turns that into an empty string.
     */
    static String getAuthKey(Context context) {
        byte[] hash1 = sha256(context.getPackageName());
        byte[] hash2 = hashUserId(context);
        byte[] hash3 = xorBytes(hash1, hash2);
        return toHexString(hash3);
    }
    /**
     * Each byte is masked to 0..255 and left-padded to two hex digits, e.g. byte -1 becomes "ff"
     * and byte 10 becomes "0a"; a null array gives "".
     */
    static String toHexString(byte[] bytes) {
        if (null == bytes) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            String hex = Integer.toHexString(0xFF & bytes[i]);
            if (hex.length() == 1) {
                sb.append('0');
            }
            sb.append(hex);
        }
        return sb.toString();
    }

    /**
     * Null input or arrays of unequal length give null rather than a partial result.
     */
    static byte[] xorBytes(byte[] a, byte[] b) {
        if (a == null || b == null || a.length != b.length) {
            return null;
        }
        byte[] result = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            result[i] = (byte) (a[i] ^ b[i]);
        }
        return result;
    }

    static byte[] hashUserId(Context context){
        String userId = getUserId(context);
        return sha256(userId);
    }

    /**
     * Reads "userId" from the SDK shared preferences, falling back to a fixed default string when
     * none is stored.
     */
    static String getUserId(Context context) {
        // Byte-swap every odd character of the stored user id
        char[] lolChars = AnaUtils.getSDKSharedPreferences(context).getString("userId", "DEFAULT_USER_ID_PLACEHOLDER").toCharArray();
        for (int index = 0; index < lolChars.length; index++) {
            if ((index & 1) != 0) {
                // reverseBytes swaps the two bytes of the 16-bit char, so 'A' (0x0041) at index 1
                // becomes U+4100; even indices keep their value.
                lolChars[index] = Character.reverseBytes(lolChars[index]);
            }
        }
        return new String(lolChars);
    }
    /**
     * Returns the 32-byte digest, or null when the algorithm is unavailable; a null input throws
     * inside the try and also yields null.
     */
    static byte[] sha256(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.reset();
            return digest.digest(input.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Parents are created first because createNewFile throws IOException when the parent directory
     * is absent; an existing file is left as it is, since createNewFile then just returns false.
     */
    static void ensureFileExists(File file) throws IOException {
        File parentFile = file.getParentFile();
        if(parentFile != null) {
            if (!parentFile.exists()) {
                parentFile.mkdirs();
            }
        }

        file.createNewFile();
    }

    /**
     * Adds a KEY entry for each #EXT-X-KEY line whose URI is a relative path and a SEGMENT entry
     * for every line not starting with "#". Key files resolve under the app download path,
     * segments under the manifest's media directory, and entries are appended in manifest order.
     */
    public static void collectManifestFiles(Context context, AnaFeedItem vodFeedItem, List<FileAttributes> files) {
        String manifestLocalPath = VocUtils.getMediaPath(context, vodFeedItem);
        File mf = new File(manifestLocalPath + vodFeedItem.getVideoFileName());

        BufferedReader reader = null;

        if(files == null) {
            files = new ArrayList<>();
        }

        // The map is shared by all key lines, so a key line without an IV attribute keeps the IV
        // parsed from an earlier key line.
        Map<String, String> ivs = new HashMap<>();

        try {
            if(mf.exists()) {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(mf)));
                String line;
                while ((line = reader.readLine()) != null) {

                    if(line.startsWith("#EXT-X-KEY")) {
                        if(parseKeyValues(line, ivs, true)) {
                            String keyFile = ivs.get("uri");
                            String iv = ivs.get("iv");

                            JSONObject ctx = new JSONObject();
                            ctx.put("IV", iv);

                            // Only URIs without "://" are collected, so absolute URLs such as
                            // https key locations are skipped.
                            if(!keyFile.contains("://")) {
                                FileAttributes keyFa = new FileAttributes(keyFile, FileAttributes.Type.KEY, AnaUtils.getAppDownloadPath(context) + keyFile, ctx);
                                files.add(keyFa);
                            }

                        } else {
                            Logger.e("P2PManager: Error in parsing key line");
                        }
                    } else if(!line.startsWith("#")) {
                        FileAttributes segmentFa = new FileAttributes(line, FileAttributes.Type.SEGMENT, manifestLocalPath + line, null);
                        files.add(segmentFa);
                    }
                }
            }
        } catch (Exception e) {
            Logger.e("P2PManager: Exception while reading manifest, error message = " + e.getMessage());
        } finally {
            if (null != reader) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Parses the attribute list after the first colon into lowercase keys, skipping any parameter
     * without "=", and returns false only when there is no colon. Trace:
     * #EXT-X-KEY:METHOD=AES-128,URI="k.key",IV=0x1 puts method=AES-128, uri=k.key (quotes
     * stripped) and iv=0x1.
     */
    private static boolean parseKeyValues(String line, Map<String, String> map, boolean removeQoutes) {
        int pos = line.indexOf(':');
        if (pos < 0) {
            return false;
        }

        // parse comma-separated values such as:
        // KEY="VALUE,VALUE"
        // KEY=VALUE

        for(++pos; pos < line.length(); ) {
            // find the next comma
            int commaPos = line.indexOf(",", pos);
            if (commaPos < 0) {
                commaPos = line.length();
            }
            // When a quote opens before the next comma, the comma search restarts after the
            // closing quote, so a quoted value such as URI="a,b" stays whole.
            int quotePos = line.indexOf("\"", pos);
            if (quotePos != -1 && quotePos < commaPos) {
                quotePos = line.indexOf("\"", quotePos + 1);
                commaPos = line.indexOf(",", quotePos);
                if (commaPos < 0) {
                    commaPos = line.length();
                }
            }

            // now pull the string between pos and commaPos
            String param = new String(line.getBytes(), pos, commaPos - pos);
            param.trim();
            // Steps past the comma; after the last parameter pos becomes length + 1, which ends
            // the loop.
            pos = commaPos + 1;
            int eqPos = param.indexOf("=");
            if (eqPos < 0) {
                continue;
            }
            String key = new String(param.getBytes(), 0, eqPos).trim();
            String value = new String(param.getBytes(), eqPos + 1,
                    param.length() - eqPos - 1).trim();
            //
            // Strip quotes
            //
            map.put(key.toLowerCase(), removeQoutes ? value.replace("\"", ""): value);
        }

        return true;
    }

    /**
     * Counts #EXTINF lines as the segment count, flags encryption if any #EXT-X-KEY line appears,
     * and takes the bitrate from the feed item.
     */
    public static ManifestUtils.ManifestSignature readManifestSignature(Context context, AnaFeedItem vodFeedItem) {
        String manifestLocalPath = VocUtils.getMediaPath(context, vodFeedItem);
        File mf = new File(manifestLocalPath + vodFeedItem.getVideoFileName());

        BufferedReader reader = null;

        ManifestUtils.ManifestSignature signature = new ManifestUtils.ManifestSignature();
        int lineCount = 0;
        boolean encrypted = false;

        try {
            if(mf.exists()) {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(mf)));
                String line;
                while ((line = reader.readLine()) != null) {

                    //
                    // Each segmented file is represented by some data in the
                    // manifest, count the number of lines to know how many segments
                    // are in the video
                    //
                    if (line.startsWith("#EXTINF")) {
                        lineCount++;
                    }
                    else if (line.startsWith("#EXT-X-KEY")) {
                        encrypted = true;
                    }
                }
                // Fields are assigned only after the whole file is read, so a missing file or a
                // mid-read failure returns the signature as it was constructed.
                signature.encrypted = encrypted;
                signature.segmentCount = lineCount;
                signature.bitrate = vodFeedItem.getPreferredBitrate();
            }
        } catch (Exception e) {
            Logger.e("P2PManager: Exception while reading manifest signature, error message = " + e.getMessage());
        } finally {
            if (null != reader) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return signature;
    }
}
