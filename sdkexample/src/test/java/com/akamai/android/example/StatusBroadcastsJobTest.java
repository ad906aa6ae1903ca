/*
 * Waits until the app's receiver has logged the three sync statuses. It then serves a changed
 * config that turns on network quality with one ping, and cycles the activity so that the SDK
 * picks it up and broadcasts a network-quality status.
 */
package com.akamai.android.example;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** Status broadcasts: the app's manifest-declared receiver gets sync, manifest and network-quality statuses. */
public class StatusBroadcastsJobTest extends ExampleHost {

    @Test
    public void theAppsReceiverGetsTheStatuses() throws Exception {
        // The three statuses are checked as a set, so their arrival order is not tested.
        assertTrue(await(() -> ExampleStatusReceiver.RECEIVED.containsAll(List.of("sync start", "manifest downloaded", "sync done"))));

        ActivityController<ExampleActivity> screen = Robolectric.buildActivity(ExampleActivity.class).setup();
        // Raising modified from 1 to 2 marks the served config as changed, so the next sync
        // applies it.
        configure("demo-key", "\"modified\": 1", "\"modified\": 2");
        // Inserts a network_quality block just before the cache block, with ping_count limited to
        // 1.
        configure("demo-key", "\"cache\": {", "\"network_quality\": {\"enabled\": true, \"ping_count\": 1}, \"cache\": {");
        // Pausing and then resuming the screen is what leads to the next sync here.
        sync(() -> screen.pause().resume());
        assertTrue(await(() -> ExampleStatusReceiver.RECEIVED.contains("network quality 0")));
    }
}
