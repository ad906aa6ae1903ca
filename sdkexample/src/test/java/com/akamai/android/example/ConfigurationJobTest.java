/*
 * Follows the SDK's enabled state across three configuration fetches: the first sync enables it
 * with two news rows, the screen's start refetches and gets 304, and a configuration with
 * map_enabled false disables it and empties the rows.
 */
package com.akamai.android.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.akamai.android.sdk.MapSdkInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The configuration turns the SDK on; an unchanged one (304) leaves it; map_enabled false
 * turns it off and clears the cache.
 */
public class ConfigurationJobTest extends ExampleHost {

    @Test
    public void configurationTurnsTheSdkOnAndOff() throws Exception {
        assertTrue(await(() -> syncs() >= 1));
        assertTrue(MapSdkInfo.isEnabled());
        assertEquals(2, feedRows("news"));

        ActivityController<ExampleActivity> screen = Robolectric.buildActivity(ExampleActivity.class);
        sync(() -> screen.setup());
        assertEquals(1, saw("/config?id=demo-key", "-> 304", "If-Modified-Since"));
        assertTrue(MapSdkInfo.isEnabled());

        // The modified value is bumped with the switch; configure also waits 1.1 s so the file's
        // second-precision Last-Modified changes and the server does not answer 304.
        configure("demo-key", "\"modified\": 1", "\"modified\": 2");
        configure("demo-key", "\"map_enabled\": true", "\"map_enabled\": false");
        sync(() -> screen.pause().resume());
        assertFalse(MapSdkInfo.isEnabled());
        assertTrue(await(() -> feedRows("news") == 0));
    }
}
