/*
 * Stand-in for the HLS client of the amplite HLS library (not in the repo and not served).
 * loadMainPlaylist fetches the master playlist over HTTP, hands it to onMainPlaylistDownloaded and
 * lists its variants. start() then works on a thread of its own: it fetches the chosen variant's
 * media playlist, its AES-128 keys and its segments in order, asking downloadNextSegment before
 * each segment, and hands them to the MemoryBufferProcessor. The variant's audio rendition
 * (EXT-X-MEDIA with a URI) goes to the alternate processor on a second thread. Every request sends
 * getRequestHeaders; cookies, time to first byte and failures are reported back; stop ends the work.
 */
package com.akamai.android.amplite.hls;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HlsClient {
    /** setLastErrorCode type: the server answered with an HTTP error status. */
    static final int ERROR_HTTP = 7;
    /** setLastErrorCode type: the request got no answer. */
    static final int ERROR_NETWORK = 1;

    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Za-z0-9-]+)=(\"[^\"]*\"|[^,]*)");

    private final MemoryBufferProcessor processor;
    private MemoryBufferProcessor altProcessor;
    private String mainUrl;
    private VariantItem[] variants = new VariantItem[0];
    private final List<Map<String, Object>> renditions = new ArrayList<>();
    private volatile boolean stopped, ttfbSent;
    private volatile Thread altThread;

    public HlsClient(MemoryBufferProcessor processor) {
        this.processor = processor;
    }

    public void setAltRenditionDownloader(MemoryBufferProcessor altProcessor) {
        this.altProcessor = altProcessor;
    }

    /** Synchronous. A media playlist given as the root is its own single variant (bitrate 0). */
    public VariantItem[] loadMainPlaylist(String url) {
        mainUrl = url;
        byte[] data = fetch(processor, url, null);
        if (data == null) {
            return null;
        }
        List<VariantItem> items = new ArrayList<>();
        Map<String, Object> streamInf = null;
        for (String line : new String(data, StandardCharsets.UTF_8).split("[\r\n]+")) {
            line = line.trim();
            if (line.startsWith("#EXTINF")) {
                variants = new VariantItem[] {new VariantItem(0, url, new HashMap<String, Object>())};
                return variants;
            } else if (line.startsWith("#EXT-X-STREAM-INF")) {
                streamInf = new HashMap<>();
                parseLineAttributes(line, streamInf);
            } else if (line.startsWith("#EXT-X-MEDIA:")) {
                Map<String, Object> media = new HashMap<>();
                parseLineAttributes(line, media);
                renditions.add(media);
            } else if (streamInf != null && !line.isEmpty() && !line.startsWith("#")) {
                Object bandwidth = streamInf.get("bandwidth");
                items.add(new VariantItem(bandwidth == null ? 0 : Integer.parseInt((String) bandwidth),
                        getAbsoluteUrlPath(line), streamInf));
                streamInf = null;
            }
        }
        processor.onMainPlaylistDownloaded(url, data);
        variants = items.toArray(new VariantItem[0]);
        return variants;
    }

    /** Asynchronous: downloads the variant of the given bitrate from second startSec on. */
    public void start(int bitrate, int minBitrate, int maxBitrate, final int startSec, boolean downloadOnly) {
        VariantItem chosen = variants.length > 0 ? variants[0] : null;
        for (VariantItem item : variants) {
            if (item.bitrate == bitrate) {
                chosen = item;
                break;
            }
        }
        if (chosen == null) {
            return;
        }
        final VariantItem variant = chosen;
        Thread thread = new Thread(() -> download(variant, startSec), "HlsClient");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop(boolean release) {
        stopped = true;
        Thread alt = altThread;
        if (alt != null && alt != Thread.currentThread()) {
            alt.interrupt();
        }
    }

    public String getAbsoluteUrlPath(String url) {
        return resolve(mainUrl, url);
    }

    /** Attribute names lower-cased, values without their quotes. */
    public void parseLineAttributes(String line, Map<String, Object> attributes) {
        Matcher m = ATTRIBUTE.matcher(line.substring(line.indexOf(':') + 1));
        while (m.find()) {
            String value = m.group(2);
            if (value.startsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            attributes.put(m.group(1).toLowerCase(Locale.US), value);
        }
    }

    private void download(VariantItem variant, int startSec) {
        final String altUrl = altProcessor == null ? null : audioRenditionUrl(variant);
        final String altPlaylist = altUrl == null ? null : fetchText(altProcessor, altUrl);
        String playlist = fetchText(processor, variant.url);
        if (playlist == null || stopped) {
            return;
        }
        if (altPlaylist != null) {
            altProcessor.processSegmentPlaylist(altUrl, altPlaylist);
            altThread = new Thread(() -> downloadSegments(altProcessor, altUrl, altPlaylist, variant.bitrate, 0), "HlsClient-alt");
            altThread.setDaemon(true);
            altThread.start();
        }
        processor.processSegmentPlaylist(variant.url, playlist);
        downloadSegments(processor, variant.url, playlist, variant.bitrate, startSec);
    }

    /** The rendition of the variant's AUDIO group that has a URI, the DEFAULT one first. */
    private String audioRenditionUrl(VariantItem variant) {
        Object group = variant.attributes.get("audio");
        String url = null;
        for (Map<String, Object> media : renditions) {
            if (group != null && group.equals(media.get("group-id")) && "AUDIO".equals(media.get("type"))
                    && media.get("uri") != null && (url == null || "YES".equals(media.get("default")))) {
                url = getAbsoluteUrlPath((String) media.get("uri"));
            }
        }
        return url;
    }

    /** Segments that start before startSec were saved by an earlier run; their keys are still fetched, as key indexes count from the first. */
    private void downloadSegments(MemoryBufferProcessor p, String playlistUrl, String playlist, int bandwidth, int startSec) {
        String[] lines = playlist.split("\\s*[\r\n]+\\s*");
        int total = 0;
        for (String line : lines) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                total++;
            }
        }
        String keyUrl = null, byteRange = null;
        int keyIdx = -1, duration = 0, start = 0, index = 0;
        long nextOffset = 0;
        for (String line : lines) {
            if (stopped) {
                return;
            }
            if (line.startsWith("#EXT-X-KEY")) {
                Map<String, Object> attributes = new HashMap<>();
                parseLineAttributes(line, attributes);
                keyUrl = null;
                if ("AES-128".equals(attributes.get("method"))) {
                    keyUrl = resolve(playlistUrl, (String) attributes.get("uri"));
                    byte[] key = fetch(p, keyUrl, null);
                    if (key == null) {
                        return;
                    }
                    p.onKeyDownload(keyUrl, key, (String) attributes.get("iv"));
                    keyIdx++;
                }
            } else if (line.startsWith("#EXTINF:")) {
                duration = (int) Math.round(Double.parseDouble(line.substring(8).split(",")[0].trim()));
            } else if (line.startsWith("#EXT-X-BYTERANGE:")) {
                byteRange = line.substring(17);
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                String url = resolve(playlistUrl, line), range = null;
                if (byteRange != null) {
                    String[] parts = byteRange.split("@");
                    long length = Long.parseLong(parts[0].trim());
                    long offset = parts.length > 1 ? Long.parseLong(parts[1].trim()) : nextOffset;
                    range = "bytes=" + offset + "-" + (offset + length - 1);
                    nextOffset = offset + length;
                    byteRange = null;
                }
                if (start >= startSec) {
                    if (!p.downloadNextSegment(duration)) {
                        return;
                    }
                    byte[] data = fetch(p, url, range);
                    if (data == null || stopped || !p.processBuffer(url, data, 0, false, index == total - 1, start,
                            bandwidth, index, index == 0, duration, keyUrl, keyIdx)) {
                        return;
                    }
                }
                start += duration;
                index++;
            }
        }
    }

    private String fetchText(MemoryBufferProcessor p, String url) {
        byte[] data = fetch(p, url, null);
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    private byte[] fetch(MemoryBufferProcessor p, String url, String range) {
        HttpURLConnection conn = null;
        try {
            long begin = System.currentTimeMillis();
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(30000);
            Map<String, String> headers = p.getRequestHeaders(url);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (range != null) {
                conn.setRequestProperty("Range", range);
            }
            int status = conn.getResponseCode();
            if (!ttfbSent) {
                ttfbSent = true;
                p.setTTFB(System.currentTimeMillis() - begin);
            }
            p.updateCookies(url, conn.getHeaderFields());
            if (status >= 400) {
                p.setLastErrorCode(ERROR_HTTP, status);
                return null;
            }
            try (InputStream in = conn.getInputStream()) {
                return in.readAllBytes();
            }
        } catch (IOException e) {
            if (!stopped) {
                p.setLastErrorCode(ERROR_NETWORK, 0);
            }
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static String resolve(String base, String url) {
        try {
            return new URL(new URL(base), url).toString();
        } catch (IOException e) {
            return url;
        }
    }
}
