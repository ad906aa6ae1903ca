package com.akamai.android.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.akamai.android.sdk.MapSdkInfo;
import com.akamai.android.sdk.VocRegistrationInfo;
import com.akamai.android.sdk.VocService;
import com.akamai.android.sdk.util.AnaUtils;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;

import java.util.Collections;

/**
 * The older VocService facade drives the SDK: segment updates, cache fill and clear, Firebase
 * messages, registering another key, and signing out, which answers the handler (register does not).
 */
public class VocServiceJobTest extends ExampleHost {

    @Test
    public void olderFacadeDrivesTheSdk() throws Exception {
        assertTrue(await(() -> syncs() >= 1));
        VocService voc = VocService.createVocService(context());
        // Creating the service again gives the same instance.
        assertSame(voc, VocService.createVocService(context()));
        assertTrue(voc.getRegistrationStatus().isActive());

        // Subscribing to news alone drops the sports rows.
        assertTrue(voc.updateSegmentSubscription(new String[] {"news"}).isSuccess());
        assertTrue(await(() -> feedRows("sports") == 0));
        assertEquals(Collections.singleton("news"), MapSdkInfo.getSegments(context()));
        sync(() -> voc.performCacheFill());
        // A message with a "mapsdk" entry is handled. The one below, without it, is declined.
        sync(() -> assertTrue(voc.handleFirebaseMessage(new RemoteMessage(Collections.singletonMap("mapsdk", "{}")))));
        assertFalse(voc.handleFirebaseMessage(new RemoteMessage(Collections.singletonMap("title", "hello"))));
        assertEquals(1, saw("/config"));
        // Clearing the cache removes the news rows after clearCache returns, so the test waits for
        // them.
        assertTrue(voc.clearCache().isSuccess());
        assertTrue(await(() -> feedRows("news") == 0));

        // The registration info stores its key as it is made; register then finds the key unchanged.
        SdkExampleServicesRun.Reply reply = new SdkExampleServicesRun.Reply();
        voc.register(new VocRegistrationInfo("other-key", new String[] {"news"}), reply);
        // The key is stored just as it was given.
        assertEquals("other-key", AnaUtils.getSDKSharedPreferences(context()).getString("publicKey", ""));
        voc.signOut(reply);
        // register does not answer the handler, so the single call can only come from signOut.
        assertTrue(await(() -> !reply.calls.isEmpty()));
        assertEquals(Collections.singletonList("onSuccess"), reply.calls);
        // After signing out, the registration is no longer active.
        assertFalse(voc.getRegistrationStatus().isActive());
    }
}
