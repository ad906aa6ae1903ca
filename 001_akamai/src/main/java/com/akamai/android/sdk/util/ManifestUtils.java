/*
 * Parses HLS master and media playlists into bitrate variants and segment lists, and keeps a
 * line-based temp manifest file for each download. TempManifestGenerator appends three kinds of
 * lines: "EXT-X-SIG:" signatures, "EXT-X-KEY-FILE:" key entries and bare segment names.
 * getManifest reads these lines back, and a key line applies to every segment written after it.
 * ManifestSignature.toString writes the exact bitrate,count,encrypted text that parseSignature
 * splits by position, so the two must change together. SegmentInfo is the shared record that both
 * parsers fill.
 */
package com.akamai.android.sdk.util;

import android.text.TextUtils;

import com.akamai.android.sdk.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ManifestUtils {

    /**
     * init must run before addSignature, addKey or addSegment, because writer stays null until
     * then.
     */
    public static class TempManifestGenerator {
        private File file;
        private PrintWriter writer;
        /**
         * Captured once, in milliseconds since the epoch, when the generator is constructed.
         */
        public final long sessionId = System.currentTimeMillis();
        private String path;
        private ManifestSignature signature;

        /**
         * @param parentDir
         *            directory prefix of the temp manifest file
         * @param id
         *            id
         */
        public TempManifestGenerator(String parentDir, String id) {
            // parentDir is concatenated as is, so it needs a trailing separator to place the file
            // inside it: "/cache/" and "v1" give "/cache/v1_temp".
            this.path = parentDir + id + "_temp";
            file = new File(path);
        }

        public void init() throws IOException {
            if (!file.exists()) {
                file.createNewFile();
            }

            if (writer == null) {
                // Append mode keeps the lines already in an existing file, so reopening continues
                // the same manifest.
                writer = new PrintWriter(new FileOutputStream(file, true));
            }
        }

        /**
         * The signature is only written to disk; the signature field is set only when getManifest
         * parses a SIG line back.
         */
        public void addSignature(ManifestSignature ds) {
            final String sig = ds.toString();
            // Each write is flushed so that a later getManifest, which rereads the file from disk,
            // sees every line written so far.
            writer.println("EXT-X-SIG:" + sig);
            writer.flush();
        }

        public ManifestSignature getSignature() {
            return signature;
        }

        public void addKey(String keyName, String ivSeed) {
            StringBuilder sb = new StringBuilder();
            sb.append("EXT-X-KEY-FILE");
            sb.append(':');
            sb.append(keyName);

            // With key "k1" and seed "abc" the line is "EXT-X-KEY-FILE:k1,abc"; a null or empty
            // seed writes just "EXT-X-KEY-FILE:k1".
            if (!TextUtils.isEmpty(ivSeed)) {
                sb.append(',');
                sb.append(ivSeed);
            }

            writer.println(sb.toString());
            writer.flush();
        }

        public void addSegment(String url) throws IOException {
            writer.println(url);
            writer.flush();
        }

        public void closeQuietly() {
            try {
                writer.close();
            } catch (Exception e) {
            }
        }

        public void delete() {
            if (file.exists()) {
                file.delete();
            }
        }

        /**
         * Key file and IV carry forward: after "EXT-X-KEY-FILE:k1,abc", each following segment
         * line gets keyName "k1" and iv "abc" until the next key line. Segments before any key
         * line get empty strings.
         */
        public List<SegmentInfo> getManifest() {
            ArrayList<SegmentInfo> list = new ArrayList<ManifestUtils.SegmentInfo>(10);

            byte[] data = CommonUtils.readFileToByteArray(file);
            if (data != null && data.length > 0) {
                String temp = new String(data);
                String[] lines = temp.split("[\\r\\n|\\r|\\n]+");

                String keyFileName = "";
                String ivSeed = "";

                for (String line : lines) {
                    if (line.startsWith("EXT-X-KEY-FILE:")) {
                        String[] salt = line.split(":")[1].split(",");

                        keyFileName = salt[0]; // keyFileName

                        if (salt.length == 2) {
                            ivSeed = salt[1]; // iv seed
                        } else {
                            ivSeed = "";
                        }
                    } else if (line.startsWith("EXT-X-SIG:")) {
                        // Only the last SIG line in the file counts, because each parse replaces
                        // the signature field.
                        parseSignature(line);
                    } else {
                        SegmentInfo info = new SegmentInfo();
                        info.keyName = keyFileName;
                        info.segmentName = line;
                        info.iv = ivSeed;

                        list.add(info);
                    }
                }
            }

            return list;
        }

        private void parseSignature(String line) {
            // Fields are read by position to match ManifestSignature.toString:
            // "EXT-X-SIG:800000,12,true" gives bitrate 800000, segmentCount 12 and encrypted true.
            // parseInt throws on non-numeric text.
            String[] type = line.split(":")[1].split(",");
            ManifestSignature ds = new ManifestSignature();
            ds.bitrate = Integer.parseInt(type[0]);
            ds.segmentCount = Integer.parseInt(type[1]);
            ds.encrypted = Boolean.parseBoolean(type[2]);
            signature = ds;
        }
    }

    public static class MasterPlayList {
        /*
         * EXT-X-STREAM-INF:BANDWIDTH=64000,
         * CODECS="mp4a.40.5"
         * 64000k/stream.m3u8
         */
        public Map<Integer, String> variants;

        /**
         * bitrate carries from each stream-info line to the next URI line, so
         * "#EXT-X-STREAM-INF:BANDWIDTH=64000,..." followed by "64000k/stream.m3u8" maps 64000 to
         * the resolved URL. A repeated bandwidth overwrites the earlier entry. A URI before any
         * stream-info line is logged and dropped because bitrate is still 0.
         */
        public void parse(String content, String resolvedUrl) {
            String[] lines = content.split("[\\r\\n|\\r|\\n]+");
            int bitrate = 0;

            Map<Integer, String> map = new HashMap<Integer, String>();

            for (String line : lines) {
                if (line.startsWith("#EXT-X-STREAM-INF")) {
                    bitrate = parseBandwidth(line);

                    if (bitrate <= 0) {
                        Logger.e("MasterPlayList: Bitrate <= 0 in master playlist: " + bitrate);
                    }
                } else if (!line.startsWith("#")) {
                    // URL
                    // RULE: http, /, relative
                    String resolvedChild = resolveUrl(line, resolvedUrl);

                    if (bitrate > 0) {
                        map.put(bitrate, resolvedChild);
                    } else {
                        Logger.e("MasterPlayList: skip URL: " + resolvedChild);
                    }
                }
            }

            // variants is replaced only after the whole content has been parsed.
            variants = map;
        }

        private String resolveUrl(String weburl, final String resolvedUrl) {
            // Any line beginning with "http" is taken as already absolute.
            if (weburl.startsWith("http")) {
                // http
                return weburl;
            } else {
                final int index = resolvedUrl.lastIndexOf('/');

                if (weburl.startsWith("/")) {
                    // leading slash: appended to the host root
                    final int authority = resolvedUrl.indexOf("://");
                    int root = resolvedUrl.indexOf('/', authority < 0 ? 0 : authority + 3);
                    if (root < 0) {
                        root = resolvedUrl.length();
                    }
                    return resolvedUrl.substring(0, root) + weburl;
                } else {
                    // relative to parent directory
                    return resolvedUrl.substring(0, index + 1) + weburl;
                }
            }
        }

        private int parseBandwidth(String line) {
            final int field = line.indexOf("BANDWIDTH=");
            final int start = field + "BANDWIDTH=".length();
            // For "BANDWIDTH=64000,CODECS=..." start lands just past "=", end lands at the comma
            // and the value is 64000; when BANDWIDTH is the last attribute, end falls back to the
            // line length.
            int end = line.indexOf(',', start);
            // BANDWIDTH may be the last attribute
            if (end < 0) {
                end = line.length();
            }

            String bitrate = line.substring(start, end);
            return Integer.parseInt(bitrate);
        }
    }

    public static class SegmentPlaylist {
        /*
         * EXTINF:2,
         * fileSequence11.ts
         */
        public List<SegmentInfo> segmentInfoList;
        public ManifestSignature manifestSignature;

        /**
         * Each URI line takes the text after the first colon of the most recent "#EXT-X-KEY:" line
         * and the most recent EXTINF duration. Once any key line is seen, the whole playlist
         * counts as encrypted.
         */
        public void parse(String content) {
            List<SegmentInfo> list = new ArrayList<SegmentInfo>();
            String[] lines = content.split("[\\r\\n|\\r|\\n]+");
            float duration = 0.0f;
            String keyName = "";
            boolean bEncrypted = false;

            for (String line : lines) {
                if (line.startsWith("#EXT-X-KEY:")) {
                    bEncrypted = true;
                    int colon = line.indexOf(':');
                    keyName = line.substring(colon + 1);
                } else if (line.startsWith("#EXTINF")) {
                    // "#EXTINF:9.5," splits into "#EXTINF" and "9.5", because split drops trailing
                    // empty strings, so duration becomes 9.5.
                    String[] extinf = line.split("[:,]");

                    // Splitting on the comma as well keeps any title after the duration out of
                    // extinf[1].
                    if (extinf[1].endsWith(",")) {
                        duration = Float.parseFloat(extinf[1].substring(0, extinf[1].length() - 1));
                    } else {
                        duration = Float.parseFloat(extinf[1]);
                    }
                } else if (!line.startsWith("#")) {
                    // URL
                    SegmentInfo info = new SegmentInfo();
                    info.keyName = keyName;
                    info.segmentName = line;
                    info.duration = duration;

                    list.add(info);
                }
            }

            // bitrate stays 0 here; only the encryption flag and the segment count come from the
            // playlist.
            ManifestSignature signature = new ManifestSignature();
            signature.encrypted = bEncrypted;
            signature.segmentCount = list.size();

            this.manifestSignature = signature;
            this.segmentInfoList = list;
        }
    }

    /**
     * Two signatures are equal only when bitrate, segment count and encryption flag all match.
     */
    public static class ManifestSignature {
        public int segmentCount;
        public int bitrate;
        public boolean encrypted;

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(bitrate); // 0
            sb.append(',');
            sb.append(segmentCount); // 1
            sb.append(',');
            sb.append(Boolean.toString(encrypted)); // 2
            return sb.toString();
        }

        @Override
        public boolean equals(Object o) {
            if (o == null || !(o instanceof ManifestSignature)) {
                return false;
            }

            ManifestSignature that = (ManifestSignature) o;
            return (segmentCount == that.segmentCount && bitrate == that.bitrate
                    && encrypted == that.encrypted);
        }
    }

    /**
     * iv is filled only by getManifest and duration only by SegmentPlaylist.parse, so records from
     * the other path keep null and 0.
     */
    public static class SegmentInfo {
        public String segmentName;
        public String keyName;
        public String iv;
        public float duration = 0.0f; // EXTINF
    }
}
