package com.akamai.android.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.akamai.android.sdk.MapConfigBuilder;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.nio.file.Files;
import java.util.Collections;

/**
 * The app's own URL connections for prefetched URLs are answered from the cache; others,
 * and hosts the app blacklists, go to the network; a stale entry is revalidated and a 304 keeps it.
 */
public class InterceptionJobTest extends ExampleHost {
    /**
     * The blacklist step below lists this host, so the same page is expected from both the cache
     * and the network.
     */
    private static final String PAGE = "https://content.sdk-service.example/news/index.html";

    @Test
    public void prefetchedUrlsAreAnsweredFromTheCache() throws Exception {
        // The activity's setup starts a second sync; waiting for it keeps that sync's requests and
        // cache writes out of the loads below.
        assertTrue(await(() -> syncs() >= 1));
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        assertTrue(await(() -> syncs() >= 2));
        String page = Files.readString(data.resolve("content/content.sdk-service.example/news/index.html"));
        // From here on, the server's log holds only the loads below.
        server.clearRequests();

        assertEquals(page, activity.load(PAGE, null));
        // No request at all shows the page came from the cache.
        assertEquals(0, saw("/news/index.html"));
        activity.load("https://content.sdk-service.example/readme.txt", null);
        assertEquals(1, saw("/readme.txt -> 200"));
        // max-age=0 makes the cached entry stale. The server's 304 to If-None-Match keeps it, so
        // the cached page is returned.
        assertEquals(page, activity.load(PAGE, "max-age=0"));
        assertEquals(1, saw("/news/index.html -> 304", "If-None-Match"));
        // The new blacklist takes effect without a sync, so this load goes to the network and gets
        // a 200.
        new MapConfigBuilder(context()).setBlacklist(Collections.singleton("content.sdk-service.example"));
        assertEquals(page, activity.load(PAGE, null));
        assertEquals(1, saw("/news/index.html -> 200"));
    }
}
