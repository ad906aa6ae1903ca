package com.akamai.android.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.akamai.android.sdk.AkaMap;
import com.akamai.android.sdk.internal.AkaSessionHandler;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;

/**
 * Subscribed segments that the configuration lists get their manifests as feed rows; a
 * dropped segment's rows go; an unchanged manifest (304) keeps its rows.
 */
public class SegmentsJobTest extends ExampleHost {

    @Test
    public void segmentsGetManifestRowsAndDroppedOnesLoseThem() throws Exception {
        assertTrue(await(() -> syncs() >= 1));
        // After the first sync, news has two rows and sports has one.
        assertEquals(2, feedRows("news"));
        assertEquals(1, feedRows("sports"));
        // Names listed with a space after the comma keep the segments already subscribed.
        AkaSessionHandler.setUserSegments(context(), "news, sports", true);
        assertEquals(1, feedRows("sports"));

        // Subscribing to news alone drops sports and its rows.
        assertTrue(AkaMap.getInstance().subscribeSegments(Collections.singleton("news")));
        assertTrue(await(() -> feedRows("sports") == 0));
        sync(() -> Robolectric.buildActivity(ExampleActivity.class).setup());
        // The news manifest is asked for again with If-Modified-Since and answered 304. Its two
        // rows stay.
        assertEquals(1, saw("/manifest?id=demo-key&segment=news", "-> 304", "If-Modified-Since"));
        assertEquals(0, saw("segment=sports", "-> 304"));
        assertEquals(2, feedRows("news"));
    }
}
