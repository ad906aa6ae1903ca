package com.akamai.android.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.MapSdkInfo;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * An sdk.properties file in the SDK data path (the example's device holds one with every key) makes the start
 * log the configuration, set the DEBUG level, clear the cache, fill it (a second sync) and sign out (the
 * app's segments are dropped).
 */
@Config(application = SdkExampleServicesRun.Device.class)
public class DebugPropertiesJobTest extends ExampleHost {

    @Test
    public void startDoesWhatEachKeyNames() throws Exception {
        // Two syncs are expected: the start's, and the one the properties file's fill key
        // triggers.
        assertTrue(await(() -> syncs() >= 2));
        assertNotNull(logged("***Logging Current Configuration***"));
        assertEquals(Logger.LEVEL.DEBUG, Logger.getCurrentLogLevel());
        // The clear runs as a WorkManager job, whose log names its worker.
        assertTrue(ShadowLog.getLogsForTag("WorkManager").stream().anyMatch(l -> l.msg.contains("AkaClearCacheController")));
        // Signing out drops the app's segments.
        assertTrue(MapSdkInfo.getSegments(context()).isEmpty());
    }
}
