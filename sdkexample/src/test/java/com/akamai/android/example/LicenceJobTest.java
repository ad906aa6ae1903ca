package com.akamai.android.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.akamai.android.sdk.AkaMap;
import com.akamai.android.sdk.MapSdkInfo;

import org.junit.Test;

import java.util.Collections;

/**
 * The same key again is ignored; another key resets the SDK and syncs for it, and an
 * unknown key (404) leaves it inactive.
 */
public class LicenceJobTest extends ExampleHost {

    @Test
    public void anotherKeyResetsTheSdkAndSyncsForIt() throws Exception {
        assertTrue(await(() -> syncs() >= 1));
        AkaMap map = AkaMap.getInstance();
        long syncs = syncs();
        map.initialize("demo-key", Collections.singleton("news"));
        // The sleep gives a sync for the same key time to start. The count must still be unchanged
        // after it.
        Thread.sleep(1000);
        assertEquals(syncs, syncs());

        map.initialize("unknown-key", Collections.singleton("news"));
        // The SDK resets before it syncs for the new key, so the wait looks for a sync after the
        // reset controller.
        assertTrue(await(() -> syncedAfter("AkaResetSdkController")));
        assertEquals(1, saw("/config?id=unknown-key", "-> 404"));
        assertFalse(MapSdkInfo.isEnabled());
        // While the SDK is inactive, the event is refused with a logged message.
        map.startEvent("opened");
        assertNotNull(logged("SDK is not active"));
    }
}
