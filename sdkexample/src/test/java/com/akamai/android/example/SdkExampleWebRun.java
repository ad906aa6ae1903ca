/*
 * Runs the example app under Robolectric through the SDK's WebView client, cache limits and
 * eviction strategies set through the two config builders, and the Brotli and QUIC plug-ins,
 * printing what each call returned and what the server saw. Helpers write content files into the
 * server's data folder and load them through the activity. They check cache state by looking up
 * feed items, and they read eviction order from DEBUG log lines. reported scans the upload records
 * the server stored. The debug level is raised only around the eviction steps, and the cache limit
 * is set back to 3 before the plug-in part.
 */
package com.akamai.android.example;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.MapConfigBuilder;
import com.akamai.android.sdk.VocConfigBuilder;
import com.akamai.android.sdk.internal.AnaFeedController;
import com.akamai.android.sdk.model.AkaEvictionStrategy;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.net.VocAccelerator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The SDK example for the WebView client, the Brotli and QUIC plug-ins and the config builders: the
 * example app booted under Robolectric against the stand-in server; it prints what each call returned
 * and what the server saw.
 * Run with: mvn -B -pl sdkexample test -Dtest=SdkExampleWebRun
 */
public class SdkExampleWebRun extends ExampleHost {
    private static final String ORIGIN = "https://content.sdk-service.example/";
    private static final String NEWS = ORIGIN + "news/index.html";
    private static final String CSS = ORIGIN + "news/style.css";

    private static boolean cached(String url) {
        AnaFeedItem item = AnaFeedController.getAnaFeedItemByUrl(context(), url);
        // A URL counts as cached only when a feed item exists for it and its resource is ready.
        return item != null && item.isResourceReady();
    }

    /** Fills the universal cache with two entries, the first read twice from it and the second once after. */
    private static void readTwoEntries(ExampleActivity app, String first, String second) throws Exception {
        for (String url : new String[] {first, second}) {
            // Stripping ORIGIN turns the URL into a path under the host's content folder, so
            // ORIGIN + "lru1.txt" is written to content/content.sdk-service.example/lru1.txt with
            // the URL as its body.
            Files.writeString(data.resolve("content/content.sdk-service.example/" + url.substring(ORIGIN.length())), url);
            app.load(url, null);
            await(() -> cached(url));
        }
        // The first entry ends up read twice and earlier, the second once and later. This gives
        // the two entries opposite order by recency and by count, so LRU and LFU can pick
        // different victims.
        app.load(first, null);
        app.load(first, null);
        await(() -> AnaFeedController.getAnaFeedItemByUrl(context(), first).getViewCount() == 2);
        app.load(second, null);
        await(() -> AnaFeedController.getAnaFeedItemByUrl(context(), second).getViewCount() == 1);
    }

    /** With no room left, the next entry makes the universal cache evict; the order in which it deleted. */
    private static List<String> evictedFor(ExampleActivity app, String url) throws Exception {
        // Records the log size first so that only lines written during this load are examined.
        int before = ShadowLog.getLogs().size();
        Files.writeString(data.resolve("content/content.sdk-service.example/" + url.substring(ORIGIN.length())), url);
        app.load(url, null);
        // A fixed pause, because nothing signals when the eviction is done.
        Thread.sleep(1000);
        // Keeps the "deleting id" lines in log order and takes the text after the last slash of
        // each as the name of the deleted entry.
        return ShadowLog.getLogs().subList(before, ShadowLog.getLogs().size()).stream().map(l -> l.msg)
                .filter(m -> m.contains("deleting id")).map(m -> m.substring(m.lastIndexOf('/') + 1)).collect(Collectors.toList());
    }

    /** The SDK's analytics record of a URL in the uploads the server stored. */
    private static String reported(String url) throws Exception {
        List<String> found = new ArrayList<>();
        try (Stream<Path> files = Files.list(data.resolve("uploads"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                JSONArray urls = new JSONObject(Files.readString(file)).optJSONArray("urlList");
                // optJSONArray gives null for a record without a urlList, and the loop condition
                // skips it.
                for (int i = 0; urls != null && i < urls.length(); i++) {
                    JSONObject u = urls.getJSONObject(i);
                    if (u.optString("url").equals(url)) {
                        // opt yields null when a flag is absent, so the printed text shows whether
                        // each flag was reported at all.
                        found.add("isBrotliUsed " + u.opt("isBrotliUsed") + ", isQuic " + u.opt("isQuic"));
                    }
                }
            }
        }
        // Lists every matching record across all uploads, or "[]" when none mention the URL.
        // Files.list throws if the uploads folder does not exist yet.
        return found.toString();
    }

    @Test
    public void run() throws Exception {
        await(() -> syncs() >= 1);
        ActivityController<ExampleActivity> screen = Robolectric.buildActivity(ExampleActivity.class).setup();
        await(() -> syncs() >= 2);
        ExampleActivity app = screen.get();
        // Cleared after the start syncs so the WebView steps show only their own requests.
        server.clearRequests();

        // 8. WebView: the app's WebView has the SDK's client; WebView asks it for each request of the page.
        WebView web = app.showPage(NEWS);
        // Reads the client the page installed on the WebView through Robolectric's shadow, then
        // calls it as WebView would for each request.
        WebViewClient client = shadowOf(web).getWebViewClient();
        print("8. WebView client", client.getClass().getSimpleName());
        WebResourceResponse page = client.shouldInterceptRequest(web, new WebViewRequest("GET", NEWS, Map.of("Accept", "text/html")));
        print("8. shouldInterceptRequest(GET prefetched page)", page.getStatusCode() + " " + page.getReasonPhrase() + ", "
                + page.getMimeType() + ", " + page.getData().readAllBytes().length + " bytes, etag " + page.getResponseHeaders().get("etag")
                + ", cache-control " + page.getResponseHeaders().get("cache-control"));
        serverSaw("/news/index.html");
        // Same URL with POST, printed as returned to show how the client treats a non-GET request
        // for a prefetched page.
        print("8. shouldInterceptRequest(POST same page)", client.shouldInterceptRequest(web, new WebViewRequest("POST", NEWS, Map.of())));
        serverSaw("/news/index.html");

        // 12. Config builders: a cache limit the content does not fit stops the next sync's prefetch.
        Path news = data.resolve("manifest/demo-key/news.json");
        Thread.sleep(1100); // Last-Modified has second precision
        // Adds style.css at the front of the news manifest's URL list, so the next sync sees a
        // changed manifest with a new entry to prefetch.
        Files.writeString(news, Files.readString(news).replace("\"urls\": [", "\"urls\": [\n    {\"url\": \"" + CSS + "\", \"timestamp\": \"2\"},"));
        // A cache limit of 0 leaves no room, so the log shows whether style.css was queued and the
        // cache check shows whether it was stored.
        new MapConfigBuilder(context()).sdkCacheLimit(0).evictionStrategy(AkaEvictionStrategy.Least_Recently_Used);
        sync(() -> screen.pause().resume());
        print("12. MapConfigBuilder.sdkCacheLimit(0), manifest gains style.css, sync: style.css cached", cached(CSS)
                + " (" + logged("Queued for download") + ")");
        serverSaw("content.sdk-service.example");
        // A second sync with a prefetch limit of 1, to compare whether style.css is fetched under
        // this setting.
        new VocConfigBuilder(context()).prefetchLimit(1);
        sync(() -> screen.pause().resume());
        print("12. VocConfigBuilder.prefetchLimit(1), sync: style.css cached", cached(CSS) + " (" + logged("Queued for download") + ")");
        serverSaw("/news/style.css");
        VocConfigBuilder builder = new VocConfigBuilder(context());
        // One path to a file and one to a folder, printing what each call returns and the content
        // paths then stored.
        print("12. VocConfigBuilder.addContentPaths([a file])", builder.addContentPaths(Set.of(data.resolve("hosts").toString())));
        print("12. VocConfigBuilder.addContentPaths([a folder])", builder.addContentPaths(Set.of(data.toString()))
                + "; contentPaths " + com.akamai.android.sdk.util.AnaUtils.getAllContentPaths(context()));
        Logger.setLevel(Logger.LEVEL.DEBUG); // the eviction logs what it deletes at DEBUG
        readTwoEntries(app, ORIGIN + "lru1.txt", ORIGIN + "lru2.txt");
        // Set after both entries are cached, so the next new entry finds no room and forces an
        // eviction.
        new MapConfigBuilder(context()).sdkCacheLimit(0);
        print("12. universal cache lru1 (read 2x, earlier), lru2 (read 1x, later), LRU, no room: evicted in order",
                evictedFor(app, ORIGIN + "lru3.txt"));
        // Gives room again so the two LFU entries can be cached before the limit is removed.
        new MapConfigBuilder(context()).sdkCacheLimit(1);
        readTwoEntries(app, ORIGIN + "lfu1.txt", ORIGIN + "lfu2.txt");
        // The strategy switches to LFU and the prefetch limit to 0, so the next new entry evicts
        // under LFU.
        new VocConfigBuilder(context()).evictionStrategy(AkaEvictionStrategy.Least_Frequently_Used).prefetchLimit(0);
        print("12. universal cache lfu1 (read 2x, earlier), lfu2 (read 1x, later), LFU, no room: evicted in order",
                evictedFor(app, ORIGIN + "lfu3.txt"));
        Logger.setLevel(Logger.LEVEL.INFO);
        // Restores room in the cache before the plug-in steps load more content.
        new MapConfigBuilder(context()).sdkCacheLimit(3);
        server.clearRequests();

        // 11. Plug-ins: the configuration turns on brotli and quic.
        configure("demo-key", "\"modified\": 1", "\"modified\": 2");
        // Enables both plug-ins by inserting their objects in front of the "cache" object of the
        // served configuration.
        configure("demo-key", "\"cache\": {", "\"brotli\": {\"enabled\": true}, \"quic\": {\"enabled\": true}, \"cache\": {");
        sync(() -> screen.pause().resume());
        VocAccelerator sdk = VocAccelerator.getInstance();
        print("11. plug-ins loaded by name", sdk.getBrotliDecoder().getClass().getName() + ", " + sdk.getCronetEngine().getClass().getName());
        // Both flags are read with a default of false, so false also appears when a preference was
        // never written.
        print("11. brotli, quic on", sdk.getSecurePreferenceBoolean("use_brotli", false) + ", " + sdk.getSecurePreferenceBoolean("use_quic", false));
        server.clearRequests();
        String readme = app.load(ORIGIN + "readme.txt", null);
        print("11. load(readme.txt)", readme.length() + " characters, as on the server: "
                + readme.equals(Files.readString(data.resolve("content/content.sdk-service.example/readme.txt"))));
        // Looks for the log line the Cronet engine class writes when it opens this URL, showing
        // the request went through it.
        print("11. the Cronet engine stand-in", logged("openConnection " + ORIGIN + "readme.txt"));
        serverSaw("/readme.txt");
        sync(() -> screen.pause().resume()); // the engine is rebuilt with the hosts that advertised QUIC as hints
        // The upload made at that sync's start carries readme.txt's record with its Brotli and
        // QUIC flags.
        print("11. the SDK's analytics upload for readme.txt", reported(ORIGIN + "readme.txt"));
        // The query string makes a URL that differs from the prefetched page, on the same host.
        app.load(ORIGIN + "news/index.html?fresh", null);
        print("11. load(a page of the QUIC-hinted host): the Cronet engine stand-in", logged("openConnection " + ORIGIN + "news/index.html?fresh"));
        serverSaw("/news/index.html");
        // Ends the activity in lifecycle order so that it starts no further syncs.
        screen.pause().stop().destroy();
    }
}
