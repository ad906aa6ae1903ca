/*
 * Checks how AnaDownloadPolicyManager compares the bytes in the media directory with the
 * prefetch_storage_limit setting, which is given in GB. A 2048-byte file is written there. A limit
 * of 1 GB leaves the cache below the threshold, and a limit of 0.000001 GB puts it over.
 */
package com.akamai.android.sdk.internal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.akamai.android.sdk.util.AnaUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnaDownloadPolicyManagerTest {

    /** Cache usage is measured in bytes against the configured limit in GB. */
    @Test
    public void cacheThresholdComparesUsedBytesWithLimit() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File media = new File(context.getFilesDir(), "media");
        media.mkdirs();
        Files.write(new File(media, "item").toPath(), new byte[2048]);
        AnaUtils.getSDKSharedPreferences(context).edit()
                .putString("media_path", media.getPath())
                .putString("prefetch_storage_limit", "1").commit();
        // 2048 bytes is far below 1 GB, so the threshold is not reached.
        assertFalse(new AnaDownloadPolicyManager(context).isCacheAtThreshold());

        // 0.000001 GB is about 1073 bytes, so the 2048 cached bytes are over the threshold.
        AnaUtils.getSDKSharedPreferences(context).edit().putString("prefetch_storage_limit", "0.000001").commit();
        assertTrue(new AnaDownloadPolicyManager(context).isCacheAtThreshold());
    }
}
