/*
 * Checks, right after the first sync, which manifest URLs have content stored: the news page and
 * the sports scores are ready, and the page the origin answers 404 has a feed row that is not
 * ready.
 */
package com.akamai.android.example;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.akamai.android.sdk.internal.AnaFeedController;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.util.VocUtils;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Paths;

/** The sync stores each manifest URL's content; one the origin answers 404 is not stored. */
public class PrefetchJobTest extends ExampleHost {
    private static final String ORIGIN = "https://content.sdk-service.example/";

    @Test
    public void prefetchStoresTheContentTheOriginServes() throws Exception {
        assertTrue(await(() -> syncs() >= 1));
        // A null item would throw here and fail the test, so a row must exist for each URL.
        AnaFeedItem page = AnaFeedController.getAnaFeedItemByUrl(context(), ORIGIN + "news/index.html");
        assertTrue(page.isResourceReady());
        // Stored encrypted: the interception job reads it back.
        assertTrue(Files.size(Paths.get(VocUtils.getMediaPath(context(), page) + page.getVideoFileName())) > 0);
        assertTrue(AnaFeedController.getAnaFeedItemByUrl(context(), ORIGIN + "sports/scores.json").isResourceReady());
        // The 404 entry keeps a row, but not a ready one.
        assertFalse(AnaFeedController.getAnaFeedItemByUrl(context(), ORIGIN + "news/missing.html").isResourceReady());
    }
}
