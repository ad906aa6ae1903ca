/*
 * Runs AnaHlsDownloader against a loopback server that serves in-memory playlists, a key and
 * segments, and runs the ManifestUtils playlist parsers directly. In the download test the master
 * lists 400000 and 1200000 bps variants, and startDownload asks for 1000000. The higher one is
 * chosen, since it is 200000 away against 600000. The test then checks that the chosen variant
 * playlist was rewritten to local key and segment names and that the byte-ranged segment holds
 * only its range. It also checks that the master was rewritten to list that one local variant.
 */
package com.akamai.android.sdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;

import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.ManifestUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** One HLS download from a loopback server: variant closest to the bitrate, AES key, byte range, local playlists. */
@RunWith(RobolectricTestRunner.class)
public class AnaHlsDownloaderTest {
    @Test
    public void downloadsClosestVariantAndWritesLocalPlaylists() throws Exception {
        Map<String, String> files = new HashMap<>();
        files.put("/master.m3u8", "#EXTM3U\n#EXT-X-MEDIA:TYPE=CLOSED-CAPTIONS,GROUP-ID=\"cc\",NAME=\"en\",INSTREAM-ID=\"CC1\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=400000\nlow.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=1200000,CODECS=\"avc1.4d401f,mp4a.40.2\"\nhi/high.m3u8\n");
        files.put("/hi/high.m3u8", "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"/k.key\",IV=0x0A\n#EXTINF:10.0,\ns0.ts\n"
                + "#EXTINF:9.6,\n#EXT-X-BYTERANGE:3@1\ns1.ts\n#EXT-X-ENDLIST\n");
        files.put("/k.key", "0123456789abcdef");
        files.put("/hi/s0.ts", "seg0");
        files.put("/hi/s1.ts", "segment1");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Any path not in the map has an empty body and gets a 404 with no body (length -1).
        server.createContext("/", ex -> {
            byte[] body = files.getOrDefault(ex.getRequestURI().getPath(), "").getBytes();
            String range = ex.getRequestHeaders().getFirst("Range");
            if (range != null) {
                // Handles only the "bytes=a-b" form: "bytes=1-3" becomes substring(1, 4) of
                // "segment1", which is "egm".
                String[] r = range.substring(6).split("-");
                body = new String(body).substring(Integer.parseInt(r[0]), Integer.parseInt(r[1]) + 1).getBytes();
            }
            ex.sendResponseHeaders(body.length == 0 ? 404 : 200, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            AnaProviderContract.initialize(context);
            // commit rather than apply, so the setting is stored before the downloader reads it.
            AnaUtils.getSDKSharedPreferences(context).edit().putBoolean("skip_policy", true).commit(); // policy not under test
            // the feed row that progress reports read
            ContentValues row = new ContentValues();
            for (String column : new String[] {"provider", "title", "summary", "thumbfile", "url", "videofile", "feedtype", "shareurl"}) {
                row.put(column, "");
            }
            row.put(AnaProviderContract.FeedItem.ID, "1");
            row.put(AnaProviderContract.FeedItem.SIZE, 1000);
            row.put("scope", "VIDEO");
            context.getContentResolver().insert(AnaProviderContract.CONTENT_URI_FEEDS, row);
            File dir = new File(context.getFilesDir(), "media");
            dir.mkdirs();
            AnaFeedItem item = new AnaFeedItem();
            item.setId("1");
            item.setVideoFileName("v");
            // The trailing slash matters, because local file names are appended straight onto this
            // path.
            item.setSourcePath(dir + "/");
            item.setSize(1000);

            AnaHlsDownloader downloader = new AnaHlsDownloader(context, item, 0, new HashMap<String, String>(),
                    new HashMap<String, String>(), false);
            downloader.startDownload("http://127.0.0.1:" + server.getAddress().getPort() + "/master.m3u8", 1000000, -1, 0);
            File master = new File(dir, "v");
            long end = System.currentTimeMillis() + 10000;
            // wait needs the downloader's monitor. Its 100 ms timeout makes this a poll that does
            // not depend on any notify, and it ends when the download has stopped and the master
            // file exists, or after 10 seconds.
            synchronized (downloader) {
                while ((!downloader.isStopped() || !master.exists()) && System.currentTimeMillis() < end) {
                    downloader.wait(100);
                }
            }

            assertTrue(downloader.isCompleted());
            // The key URI and both segment lines point to local files, the BYTERANGE tag is gone,
            // and the durations and ENDLIST are kept.
            assertEquals("#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"v_key_0\",IV=0x0A\n#EXTINF:10.0,\nv_0_9\n"
                    + "#EXTINF:9.6,\nv_10_19\n#EXT-X-ENDLIST\n", read(new File(dir, "v_variant_1200000.m3u8")));
            // #EXT-X-BYTERANGE:3@1 means 3 bytes from offset 1, which is bytes 1 to 3 of
            // "segment1", so only "egm" is stored.
            assertEquals("egm", read(new File(dir, "v_10_19")));
            // A rendition without a URI, such as closed captions, is kept as it is.
            assertEquals("#EXTM3U\n#EXT-X-MEDIA:TYPE=CLOSED-CAPTIONS,GROUP-ID=\"cc\",NAME=\"en\",INSTREAM-ID=\"CC1\"\n"
                    + "#EXT-X-STREAM-INF:BANDWIDTH=1200000,CODECS=\"avc1.4d401f,mp4a.40.2\"\n"
                    + "v_variant_1200000.m3u8\n", read(master));
        } finally {
            server.stop(0);
        }
    }

    /** Segments may carry a title after the duration; a variant path from the host root resolves against the host. */
    @Test
    public void playlistsParseTitledSegmentsAndRootRelativeVariants() {
        ManifestUtils.SegmentPlaylist segments = new ManifestUtils.SegmentPlaylist();
        segments.parse("#EXTM3U\n#EXTINF:10.0,Intro\ns0.ts\n#EXTINF:9.6,\ns1.ts\n");
        // The title "Intro" after the comma does not affect the parsed duration of 10.0.
        assertEquals(10.0f, segments.segmentInfoList.get(0).duration, 0f);
        assertEquals(9.6f, segments.segmentInfoList.get(1).duration, 0f);

        ManifestUtils.MasterPlayList master = new ManifestUtils.MasterPlayList();
        // A leading slash resolves against the host, not against the master's /a/b/ directory;
        // variants are keyed by their BANDWIDTH value.
        master.parse("#EXT-X-STREAM-INF:BANDWIDTH=800000\n/v/800.m3u8\n", "http://127.0.0.1/a/b/master.m3u8");
        assertEquals("http://127.0.0.1/v/800.m3u8", master.variants.get(800000));
    }

    private static String read(File file) throws Exception {
        // Decodes with the platform default charset, which is enough for the ASCII test content.
        return new String(Files.readAllBytes(file.toPath()));
    }
}
