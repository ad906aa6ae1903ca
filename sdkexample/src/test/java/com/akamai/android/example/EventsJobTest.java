/*
 * Drives the SDK's event calls and the sync-time analytics upload against the test server. After
 * two syncs it loads one URL and records events, then makes the server refuse one upload with 503
 * and accept the next, and reads the accepted record back from disk. Finally the configuration
 * turns the SDK off, and a further event must be dropped.
 */
package com.akamai.android.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.akamai.android.sdk.AkaMap;
import com.akamai.android.sdk.db.AnaProviderContract;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Events: events are stored while the SDK is active and go up gzipped at the next sync's start
 * with the stats of the app's requests; a status other than 200 keeps them, a 200 removes them; once
 * the SDK is off, events are dropped with an error.
 */
public class EventsJobTest extends ExampleHost {

    @Test
    public void eventsAndRequestStatsAreUploadedAndKeptUntilAccepted() throws Exception {
        assertTrue(await(() -> syncs() >= 1));
        ActivityController<ExampleActivity> screen = Robolectric.buildActivity(ExampleActivity.class).setup();
        assertTrue(await(() -> syncs() >= 2));
        AkaMap map = AkaMap.getInstance();
        screen.get().load("https://content.sdk-service.example/readme.txt", null);
        map.startEvent("");
        map.startEvent("video");
        map.stopEvent("video");
        map.logEvent("share");
        // One row each: the video start/stop pair is the user event and share the log event; the
        // empty-named start adds no row.
        assertTrue(await(() -> rows(AnaProviderContract.EVENT_LOG_URI) == 1));
        assertEquals(1, rows(AnaProviderContract.USER_EVENTS_URI));

        Path status = Files.createDirectories(data.resolve("analytics")).resolve("status");
        // The server answers uploads with the status held in this file; deleting it restores 200.
        Files.writeString(status, "503");
        sync(() -> screen.pause().resume());
        assertEquals(1, saw("analyticsUpload -> 503"));
        assertEquals(2, rows(AnaProviderContract.USER_EVENTS_URI) + rows(AnaProviderContract.EVENT_LOG_URI));

        Files.delete(status);
        sync(() -> screen.pause().resume());
        assertEquals(0, rows(AnaProviderContract.USER_EVENTS_URI) + rows(AnaProviderContract.EVENT_LOG_URI));
        // The record's file is named by the count of accepted uploads, so this reads the latest
        // one.
        JSONObject record = new JSONObject(Files.readString(data.resolve("uploads/" + saw("analyticsUpload -> 200") + ".json")));
        assertEquals("video", record.getJSONArray("userEvents").getJSONObject(0).getString("name"));
        assertEquals("share", record.getJSONArray("logEvents").getJSONObject(0).getString("name"));
        assertTrue(record.getJSONArray("urlList").toString().contains("readme.txt"));

        configure("demo-key", "\"modified\": 1", "\"modified\": 2");
        configure("demo-key", "\"map_enabled\": true", "\"map_enabled\": false");
        sync(() -> screen.pause().resume());
        // Logged after the SDK went off: it logs an error instead of storing a row.
        map.logEvent("late");
        assertNotNull(logged("not active"));
        assertEquals(0, rows(AnaProviderContract.EVENT_LOG_URI));
    }
}
