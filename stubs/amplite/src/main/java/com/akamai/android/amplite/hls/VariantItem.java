/*
 * Stand-in for the amplite library's HLS variant entry (not in the repo and not served): one
 * #EXT-X-STREAM-INF of a master playlist.
 */
package com.akamai.android.amplite.hls;

import java.util.Map;

public class VariantItem {
    final int bitrate;
    final String url;
    final Map<String, Object> attributes;

    VariantItem(int bitrate, String url, Map<String, Object> attributes) {
        this.bitrate = bitrate;
        this.url = url;
        this.attributes = attributes;
    }

    public int getBitrate() {
        return bitrate;
    }

    @Override
    public String toString() {
        return bitrate + " " + url;
    }
}
