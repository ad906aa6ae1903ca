package com.akamai.android.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.MapConfigBuilder;
import com.akamai.android.sdk.VocConfigBuilder;
import com.akamai.android.sdk.internal.AnaFeedController;
import com.akamai.android.sdk.model.AkaEvictionStrategy;
import com.akamai.android.sdk.model.AnaFeedItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

/**
 * The config builders' settings take effect as the SDK next reads them: a cache limit the
 * content does not fit stops the next sync's prefetch (cache-full policy) until a larger one is set;
 * a content path that is no directory is refused; with no room, the universal cache evicts in the
 * order of the eviction strategy (LRU: the entry read longest ago first, though read more often).
 */
public class ConfigBuilderJobTest extends ExampleHost {
    private static final String ORIGIN = "https://content.sdk-service.example/";
    private static final String CSS = ORIGIN + "news/style.css";
    private static final String README = ORIGIN + "readme.txt";
    private static final String A = ORIGIN + "a.txt";

    @Test
    public void cacheLimitStopsThePrefetchInTheNextSync() throws Exception {
        assertTrue(await(() -> syncs() >= 1));
        ActivityController<ExampleActivity> screen = Robolectric.buildActivity(ExampleActivity.class).setup();
        // Starting the screen triggers a second sync, after which the manifest edit is the only
        // change.
        assertTrue(await(() -> syncs() >= 2));
        Path news = data.resolve("manifest/demo-key/news.json");
        Thread.sleep(1100); // Last-Modified has second precision
        // This puts a new CSS entry at the head of the news manifest's URL list, so the next sync
        // has one more item to fetch.
        Files.writeString(news, Files.readString(news).replace("\"urls\": [", "\"urls\": [\n    {\"url\": \"" + CSS + "\", \"timestamp\": \"2\"},"));
        // A limit of 0 leaves room for nothing, so the next sync queues nothing under the
        // cache-full policy.
        new MapConfigBuilder(context()).sdkCacheLimit(0).evictionStrategy(AkaEvictionStrategy.Least_Recently_Used);
        // From here, saw counts only the requests of the next sync.
        server.clearRequests();

        sync(() -> screen.pause().resume());
        assertEquals(1, saw("segment=news", "-> 200"));
        assertEquals(0, saw("/news/style.css"));
        assertNotNull(logged("Queued for download  0, policy  4"));
        assertFalse(cached(CSS));
        // With a larger limit, the next sync fetches the CSS it held back.
        new VocConfigBuilder(context()).prefetchLimit(1);
        sync(() -> screen.pause().resume());
        assertTrue(cached(CSS));
        assertEquals(1, saw("/news/style.css -> 200"));
        // hosts is no directory, so the path is refused with error code 4.
        assertEquals(4, new VocConfigBuilder(context()).addContentPaths(Set.of(data.resolve("hosts").toString())).getErrorCode());

        ExampleActivity app = screen.get();
        // These files go into the server's content, so it can answer a.txt and b.txt.
        Files.writeString(data.resolve("content/content.sdk-service.example/a.txt"), "a");
        Files.writeString(data.resolve("content/content.sdk-service.example/b.txt"), "b");
        // README is cached first, then A.
        for (String url : new String[] {README, A}) {
            app.load(url, null);
            assertTrue(await(() -> cached(url)));
        }
        // README is read twice more (view count 2) and A once after it. A is now the entry read
        // last, though it was read less often.
        app.load(README, null);
        app.load(README, null);
        assertTrue(await(() -> AnaFeedController.getAnaFeedItemByUrl(context(), README).getViewCount() == 2));
        app.load(A, null);
        assertTrue(await(() -> AnaFeedController.getAnaFeedItemByUrl(context(), A).getViewCount() == 1));
        // DEBUG makes the SDK log each "deleting id" line.
        Logger.setLevel(Logger.LEVEL.DEBUG);
        // With the limit at 0, caching b.txt needs room, so both earlier entries are evicted.
        new MapConfigBuilder(context()).sdkCacheLimit(0);
        app.load(ORIGIN + "b.txt", null);
        assertTrue(await(() -> !cached(README) && !cached(A)));
        // logged returns the last matching line, so A was deleted after README: LRU went by the
        // last read, not by the count.
        assertTrue(logged("deleting id").endsWith(A));
    }

    /**
     * A row alone is not enough; the content must also be ready.
     */
    static boolean cached(String url) {
        AnaFeedItem item = AnaFeedController.getAnaFeedItemByUrl(context(), url);
        return item != null && item.isResourceReady();
    }
}
