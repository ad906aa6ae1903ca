/*
 * Checks what app start leaves behind: the AkaMap singleton, the public key and segments saved in
 * the SDK's preferences, and exactly one successful config request once the first sync ends.
 */
package com.akamai.android.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.akamai.android.sdk.AkaMap;
import com.akamai.android.sdk.MapSdkInfo;
import com.akamai.android.sdk.util.AnaUtils;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;

/** The app's AkaCommon.initialize finds MapRegistrar, creates AkaMap and runs the first full sync. */
public class StartJobTest extends ExampleHost {

    @Test
    public void startCreatesTheMapStoresTheOptionsAndSyncs() throws Exception {
        assertNotNull(AkaMap.getInstance());
        // The empty default makes a missing key fail the equality check.
        assertEquals("demo-key", AnaUtils.getSDKSharedPreferences(context()).getString("publicKey", ""));
        assertEquals(new HashSet<>(Arrays.asList("news", "sports")), MapSdkInfo.getSegments(context()));
        assertTrue(await(() -> syncs() >= 1));
        // A count of exactly 1 shows that start ran a single config fetch, not a repeated one.
        assertEquals(1, saw("/config?id=demo-key&appid=com.akamai.android.example -> 200"));
    }
}
