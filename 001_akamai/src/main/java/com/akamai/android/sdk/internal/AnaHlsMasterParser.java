/*
 * Parses an HLS master playlist into content provider rows keyed by baseUrl: each #EXT-X-MEDIA tag
 * becomes a track, and each #EXT-X-STREAM-INF tag joined with the URI on its next line becomes a
 * variant. Attribute names map to columns through two static tables, and relative URIs are
 * resolved against the base URL. After all lines are read, each m3u8 stream of the feed copies its
 * quality onto the variant whose bandwidth equals its preferred bitrate.
 */
package com.akamai.android.sdk.internal;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.model.AnaFeedStream;
import com.akamai.android.sdk.util.VocUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class AnaHlsMasterParser {
    private String baseUrl;
    private Context context;
    private String feedId;

    /**
     * Shared by all instances and refilled by each constructor; attributes missing from a map are
     * not stored.
     */
    private final static HashMap<String, String> mediaAttributeKeys = new HashMap<>();
    private final static HashMap<String, String> variantAttributeKeys = new HashMap<>();

    public AnaHlsMasterParser(Context context, String baseUrl, String feedId) {
        this.context = context;
        this.baseUrl = baseUrl;
        this.feedId = feedId;
        initMappings();
    }

    /**
     * Returns false for empty text or a first line other than exactly #EXTM3U. Rows are inserted
     * as lines are read, so an exception partway through, which also yields false, leaves the
     * earlier rows in place.
     */
    public boolean parse(String masterPlaylist) {
        try {
            if (TextUtils.isEmpty(masterPlaylist)) {
                Logger.d("AnaHlsMasterParser: Master playlist is empty");
                return false;
            }
            String[] tokens = masterPlaylist.split("[\\r\\n|\\r|\\n]+");
            String streamInfo = "";
            for (int i = 0; i < tokens.length; i++) {
                String line = tokens[i];
                if (0 == i) {
                    if (line.compareTo("#EXTM3U") != 0) {
                        Logger.d("AnaHlsMasterParser: Invalid master playlist format");
                        return false;
                    }
                    continue;
                }
                if (line.startsWith("#EXT-X-MEDIA")) {
                    parseTag(line, true);
                } else if (line.startsWith("#EXT-X-STREAM-INF")) {
                    // the variant URI follows on the next line
                    streamInfo = line.concat(",URI=");
                } else if (!line.startsWith("#")) {
                    // "#EXT-X-STREAM-INF:BANDWIDTH=800000" followed by "v/800.m3u8" becomes
                    // "...BANDWIDTH=800000,URI=v/800.m3u8". A URI with no preceding STREAM-INF has
                    // no colon, so parseTag rejects it and nothing is inserted.
                    line = streamInfo.concat(line);
                    parseTag(line, false);
                    streamInfo = "";
                }
            }
            // check for bitrate match with quality from streams table
            if (null != feedId) {
                ArrayList<AnaFeedStream> streams = VocUtils.getFeedStreamsById(context, feedId);
                ContentValues cv = new ContentValues(); // to be used to update quality of existing variants
                for (AnaFeedStream afs : streams) {
                    if (!afs.getType().equalsIgnoreCase("m3u8")) {
                        continue;
                    }
                    cv.clear();
                    cv.put("quality", afs.getQuality());
                    context.getContentResolver().update(AnaProviderContract.VARIANTS_URI, cv,
                            "baseUrl=? AND bandwidth=?",
                            new String[]{  // WHERE args
                                    baseUrl,
                                    String.valueOf(afs.getPreferredBitrate())
                            }
                    );
                }
            }
            return true;
        } catch (Exception e) {
            Logger.e("AnaHlsMasterParser: Exception parsing master manifest: " + e);
            return false;
        }
    }

    /**
     * Both splits ignore separators inside double quotes, because the lookahead requires an even
     * number of quotes after them. NAME="English, US" stays one attribute, and the value's outer
     * quotes are then stripped. An attribute without '=' throws, which parse turns into false. A
     * repeated name keeps its last value.
     */
    private boolean parseTag(String tag, boolean isMedia) {
        HashMap<String, String> map = new HashMap<String, String>();
        int sindex;
        sindex = tag.indexOf(":");
        if (sindex < 0) {
            Logger.d("AnaHlsMasterParser: Colon is missing");
            return false;
        }
        tag = tag.substring(sindex + 1);
        String[] attributes = tag.split(",(?=(([^\"]*\"){2})*[^\"]*$)");
        for (String attribute : attributes) {
            String[] token = attribute.split("=(?=(([^\"]*\"){2})*[^\"]*$)", 2);
            String key = token[0];
            String value = token[1].replaceAll("^\"|\"$", "");
            if (key.equalsIgnoreCase("uri")) {
                value = resolveUrl(value);
            }
            map.put(key.toLowerCase(), value);
        }

        if (isMedia) {
            insertTrack(map);
        } else {
            insertVariant(map);
        }
        return true;
    }

    /**
     * baseUrl is put first; no attribute maps to that column, so it is never overwritten.
     */
    private void insertTrack(HashMap<String, String> map) {
        ContentValues values = new ContentValues();
        values.put("baseUrl", baseUrl);
        for (String key : map.keySet()) {
            String dbKey = mediaAttributeKeys.get(key);
            if (TextUtils.isEmpty(dbKey)) {
                continue;
            }
            values.put(dbKey, map.get(key));
        }
        context.getContentResolver().insert(AnaProviderContract.TRACKS_URI, values);
    }

    private void insertVariant(HashMap<String, String> map) {
        ContentValues values = new ContentValues();
        values.put("baseUrl", baseUrl);
        for (String key : map.keySet()) {
            String dbKey = variantAttributeKeys.get(key);
            if (TextUtils.isEmpty(dbKey)) {
                continue;
            }
            values.put(dbKey, map.get(key));
        }
        context.getContentResolver().insert(AnaProviderContract.VARIANTS_URI, values);
    }

    private String resolveUrl(String url) {
        if (!baseUrl.startsWith("http://") && !baseUrl.startsWith("https://")) {
            Logger.d("AnaHlsMasterParser: Invalid base URL: " + baseUrl);
            return url;
        }
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        if (url.length() < 4) {
            Logger.d("AnaHlsMasterParser: Invalid URL: " + url);
            return url;
        }
        // the query part is dropped from the stored base URL
        if (baseUrl.contains("?")) {
            // This trims the baseUrl field itself, so later inserts and the quality update use the
            // base URL without its query.
            baseUrl = baseUrl.substring(0, baseUrl.indexOf('?'));
        }
        String segUrl = baseUrl;
        int lastIndex = segUrl.length();

        if (segUrl.charAt(lastIndex - 1) == '/') {
            segUrl = segUrl + url;
        } else {
            int lastSlash = segUrl.lastIndexOf('/');
            if (url.charAt(0) == '/') {
                int sindex = segUrl.indexOf("//");
                sindex += 2;
                int eindex = segUrl.indexOf('/', sindex);
                String host = segUrl.substring(0, eindex);
                segUrl = host + url;
            } else {
                if (lastSlash > 6) {
                    segUrl = segUrl.substring(0, lastSlash) + "/" + url;
                } else {
                    segUrl = segUrl + "/" + url;
                }
            }
        }
        return segUrl;
    }

    /**
     * Keys are lowercase because parseTag lowercases attribute names before the lookup.
     */
    private void initMappings() {
        mediaAttributeKeys.put("uri", "uri");
        mediaAttributeKeys.put("type", "type");
        mediaAttributeKeys.put("group-id", "groupId");
        mediaAttributeKeys.put("default", "defaultRendition");
        mediaAttributeKeys.put("autoselect", "autoselect");
        mediaAttributeKeys.put("language", "language");
        mediaAttributeKeys.put("assoc-language", "assocLanguage");
        mediaAttributeKeys.put("forced", "forced");
        mediaAttributeKeys.put("name", "name");
        mediaAttributeKeys.put("characteristics", "characteristics");
        mediaAttributeKeys.put("channels", "channels");
        mediaAttributeKeys.put("instream-id", "inStreamId");

        variantAttributeKeys.put("uri", "uri");
        variantAttributeKeys.put("bandwidth", "bandwidth");
        variantAttributeKeys.put("average-bandwidth", "avgBandwidth");
        variantAttributeKeys.put("video", "videoGroup");
        variantAttributeKeys.put("audio", "audioGroup");
        variantAttributeKeys.put("subtitles", "subtitlesGroup");
        variantAttributeKeys.put("closed-captions", "closedCaptions");
        variantAttributeKeys.put("codecs", "codecs");
        variantAttributeKeys.put("resolution", "resolution");
        variantAttributeKeys.put("hdcp-level", "hdcpLevel");
        variantAttributeKeys.put("frame-rate", "frameRate");
    }
}
