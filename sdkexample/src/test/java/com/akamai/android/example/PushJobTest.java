package com.akamai.android.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.akamai.android.sdk.AkaCommon;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;

import java.util.Collections;
import java.util.Map;

/**
 * A push holding "mapsdk" starts a configuration sync when its timestamp is newer, else a cache
 * sync; a new license_hash subscribes its Firebase topic; a push without the key is not the SDK's.
 */
public class PushJobTest extends ExampleHost {

    @Test
    public void pushStartsTheSyncItsTimestampAsksFor() throws Exception {
        assertTrue(await(() -> syncs() >= 1));
        // "modified" 2 equals the push's "configuration" 2, which is newer than the stored 1, so
        // the push asks for a configuration sync.
        configure("demo-key", "\"modified\": 1", "\"modified\": 2");
        configure("demo-key", "\"demo-hash\"", "\"demo-hash-2\"");
        Map<String, String> push = Collections.singletonMap("mapsdk", "{\"configuration\": 2}");

        sync(() -> assertTrue(AkaCommon.getInstance().handlePushNotification(push)));
        // Two config requests: the start sync and the push.
        assertEquals(2, saw("/config?id=demo-key", "-> 200"));
        // The new license_hash replaces the old topic rather than adding one.
        assertEquals(Collections.singleton("topic-demo-hash-2"), FirebaseMessaging.getInstance().getTopics());

        long manifests = saw("/manifest");
        // The stored configuration is now 2, so the same push is not newer. It starts a cache sync
        // that fetches two manifests and no configuration.
        sync(() -> assertTrue(AkaCommon.getInstance().handlePushNotification(push)));
        assertEquals(2, saw("/config"));
        assertEquals(manifests + 2, saw("/manifest"));
        // Without "mapsdk" the push returns false and starts nothing.
        assertFalse(AkaCommon.getInstance().handlePushNotification(Collections.singletonMap("title", "hello")));
    }
}
