/*
 * Checks that clearing the SDK's cache deletes both the stored file and the feed rows, so the next
 * load of a prefetched page goes to the origin. It waits for the first sync, starts the screen,
 * finds the page's file through its feed item and counts origin fetches before clearing;
 * afterwards that count must rise by exactly one.
 */
package com.akamai.android.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.akamai.android.sdk.AkaMap;
import com.akamai.android.sdk.internal.AnaFeedController;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.util.VocUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** The SDK's clearMapCache removes the stored content and its rows; the next load goes to the network. */
public class ClearCacheJobTest extends ExampleHost {
    private static final String NEWS = "https://content.sdk-service.example/news/index.html";
    private static final String FROM_ORIGIN = "GET content.sdk-service.example /news/index.html -> 200";

    @Test
    public void clearMapCacheRemovesContentAndRows() throws Exception {
        assertTrue(await(() -> syncs() >= 1));
        ActivityController<ExampleActivity> screen = Robolectric.buildActivity(ExampleActivity.class);
        sync(() -> screen.setup());
        AnaFeedItem page = AnaFeedController.getAnaFeedItemByUrl(context(), NEWS);
        Path content = Paths.get(VocUtils.getMediaPath(context(), page) + page.getVideoFileName());
        assertTrue(Files.exists(content));
        // Baseline, so the last check counts only the load made after clearing.
        long fetched = saw(FROM_ORIGIN);

        assertTrue(AkaMap.getInstance().clearMapCache());
        // Rows may go after clearMapCache returns, hence the polling.
        assertTrue(await(() -> feedRows("news") + feedRows("sports") == 0));
        assertFalse(Files.exists(content));
        screen.get().load(NEWS, null);
        assertEquals(fetched + 1, saw(FROM_ORIGIN));
    }
}
