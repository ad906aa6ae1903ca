/*
 * Checks the SDK's network quality value under three configurations served by the test server.
 * Quality reads -1 until the configuration enables it; the tcp method is pointed at a local
 * quality server whose cell-load reply sets the value, the https method at the echo endpoint, and
 * an unreachable echo URL leaves its status in the SDK preferences.
 */
package com.akamai.android.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.akamai.android.sdk.AkaMap;
import com.akamai.android.sdk.VocConfigBuilder;
import com.akamai.android.sdk.util.AnaUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;

/**
 * Network quality: not available while the configuration has it off; the tcp method's quality
 * follows the cell load the server replies, the https method's the timing of the echo, and a failing
 * echo is recorded.
 */
public class NetworkQualityJobTest extends ExampleHost {

    @Test
    public void qualityFollowsTheServersReplies() throws Exception {
        assertTrue(await(() -> syncs() >= 1));
        ActivityController<ExampleActivity> screen = Robolectric.buildActivity(ExampleActivity.class).setup();
        assertTrue(await(() -> syncs() >= 2));
        AkaMap map = AkaMap.getInstance();
        assertEquals(-1, map.getNetworkQuality());

        new VocConfigBuilder(context()).serverIpAddress("127.0.0.1");
        // Port 0 lets the system choose; the port startNetQuality returns is stored where the SDK
        // reads it.
        AnaUtils.getSDKSharedPreferences(context()).edit()
                .putString("congestion_server_port", String.valueOf(server.startNetQuality("127.0.0.1", 0))).apply();
        Files.writeString(data.resolve("netquality/cellload"), "90");
        configure("demo-key", "\"modified\": 1", "\"modified\": 2");
        // Each change bumps modified first so the SDK fetches the new configuration; the
        // network_quality block is spliced in before cache, with one ping per cycle.
        configure("demo-key", "\"cache\": {", "\"network_quality\": {\"enabled\": true, \"method\": \"tcp\", \"ping_count\": 1, \"cycle_frequency\": 1}, \"cache\": {");
        sync(() -> screen.pause().resume());
        assertTrue(await(() -> map.getNetworkQuality() == 2));
        assertTrue(saw("TCP netquality", "Cellload=90") > 0);

        configure("demo-key", "\"modified\": 2", "\"modified\": 3");
        configure("demo-key", "\"method\": \"tcp\"", "\"method\": \"https\"");
        sync(() -> screen.pause().resume());
        assertTrue(await(() -> map.getNetworkQuality() == 0));
        assertTrue(saw("/mobile/v1/network-quality-test?echo=", "-> 200") > 0);

        configure("demo-key", "\"modified\": 3", "\"modified\": 4");
        configure("demo-key", "\"method\": \"https\"", "\"method\": \"https\", \"url\": \"netquality.example/none\"");
        sync(() -> screen.pause().resume());
        // 0 is the default read when no failure has been stored.
        assertTrue(await(() -> AnaUtils.getSDKSharedPreferences(context()).getInt("last_ping_fail_ec", 0) == 404));
    }
}
