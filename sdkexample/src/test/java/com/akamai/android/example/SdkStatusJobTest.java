/*
 * Waits for the first sync and checks that the reported segments and enabled flag match the app's
 * setup. It then gives one host its own SSL socket factory and hostname verifier, both one
 * recording object, and checks that another host has none. Clearing the cache and sending a push
 * makes the prefetch run again, and the test checks that the refetch went through that recording
 * object for the host.
 */
package com.akamai.android.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.akamai.android.sdk.AkaCommon;
import com.akamai.android.sdk.AkaMap;
import com.akamai.android.sdk.MapSdkInfo;
import com.akamai.android.sdk.model.MapConnectionParameters;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

/**
 * The SDK's getSdkStatus tells the segments and whether the SDK is on; the connection parameters set for a
 * host are the ones its prefetch downloads use.
 */
public class SdkStatusJobTest extends ExampleHost {
    private static final String HOST = "content.sdk-service.example";

    @Test
    public void statusAndTheHostsParametersReachThePrefetch() throws Exception {
        assertTrue(await(() -> syncs() >= 1));
        AkaMap map = AkaMap.getInstance();
        MapSdkInfo status = map.getSdkStatus();
        // Splitting on commas and comparing sets means the order of segments in the string does
        // not matter.
        assertEquals(new HashSet<>(Arrays.asList("news", "sports")), new HashSet<>(Arrays.asList(status.getSegments().split(","))));
        assertTrue(status.isEnabled());

        HostRecordingTls tls = new HostRecordingTls();
        MapConnectionParameters parameters = new MapConnectionParameters();
        parameters.setSSLSocketFactory(tls);
        parameters.setHostnameVerifier(tls);
        map.setCustomConnectionParameters(HOST, parameters);
        assertSame(parameters, map.getConnectionParameters(HOST));
        // Parameters are kept per host, so a host that was never given any gets null.
        assertNull(map.getConnectionParameters("manifest.sdk-service.example"));

        assertTrue(map.clearMapCache());
        // Clearing is asynchronous, so the test polls until the sports row is gone before it
        // triggers the refetch.
        assertTrue(await(() -> feedRows("sports") == 0));
        sync(() -> AkaCommon.getInstance().handlePushNotification(Collections.singletonMap("mapsdk", "{}")));
        assertEquals(1, feedRows("sports"));
        // The host must show up in both recorded sets, which proves the download used the custom
        // factory and the custom verifier.
        assertTrue(tls.connected.contains(HOST));
        assertTrue(tls.verified.contains(HOST));
    }
}
