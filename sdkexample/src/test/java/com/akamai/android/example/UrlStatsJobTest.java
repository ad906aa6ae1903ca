/*
 * Registers a listener with the global URL stat collector before the first sync so that no event
 * is missed. It then has the activity load one content URL. Once the end stat for that URL
 * arrives, its response code and content size are checked against the served file, and the test
 * confirms that a start stat was also recorded.
 */
package com.akamai.android.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.akamai.android.sdk.net.AkaUrlStat;
import com.akamai.android.sdk.net.AkaUrlStatCollector;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** URL stats: a listener of another component gets the start and end stats of an intercepted request. */
public class UrlStatsJobTest extends ExampleHost {
    private static final String README = "https://content.sdk-service.example/readme.txt";

    @Test
    public void aListenerGetsTheStatsOfTheAppsRequest() throws Exception {
        // Copy-on-write lists let the collector's callbacks add entries from any thread while the
        // test thread reads them.
        List<AkaUrlStat> starts = new CopyOnWriteArrayList<>();
        List<AkaUrlStat> ends = new CopyOnWriteArrayList<>();
        AkaUrlStatCollector.getInstance().addListener(new AkaUrlStatCollector.AkaUrlStatListener() {
            @Override
            public void onHandleUrlReqStart(Object sender, AkaUrlStat stat) {
                starts.add(stat);
            }

            @Override
            public void onHandleUrlReqEnd(Object sender, AkaUrlStat stat) {
                ends.add(stat);
            }
        });
        assertTrue(await(() -> syncs() >= 1));
        Robolectric.buildActivity(ExampleActivity.class).setup().get().load(README, null);

        // The load finishes asynchronously, so the test polls the end stats for this exact URL.
        assertTrue(await(() -> ends.stream().anyMatch(s -> s.mUrl.toString().equals(README))));
        AkaUrlStat end = ends.stream().filter(s -> s.mUrl.toString().equals(README)).findFirst().get();
        assertEquals(200, end.mResponseCode);
        // The reported content size must equal the byte size of the readme file stored under the
        // data folder.
        assertEquals(Files.size(data.resolve("content/content.sdk-service.example/readme.txt")), end.mContentSize);
        assertTrue(starts.stream().anyMatch(s -> s.mUrl.toString().equals(README)));
    }
}
