/*
 * Drives one push message through the SDK's background path, end to end, against a loopback HTTP
 * origin. The setup must all happen before the push: the provider is initialized, the accelerator
 * is started with web acceleration on, the download policy is skipped, the media directory gets
 * fake free space, and one WEBCONTENT feed row points at the origin. The test then waits until
 * that row's resource is ready, stops the origin, and waits again until clearCache has emptied the
 * feeds table.
 */
package com.akamai.android.sdk.internal;

import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The jobs AkaBackgroundService hands to WorkManager, run by its workers. One test, as the SDK's
 * singletons keep the first Application they are given.
 */
@RunWith(RobolectricTestRunner.class)
public class AkaBackgroundServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Polls up to 200 times at 50 ms, about 10 seconds, then asserts once more, so a condition
     * still false at the timeout fails the test.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Counts every row of the feeds provider and closes the cursor so that repeated polling does
     * not leak cursors.
     */
    private int feedCount() {
        Cursor c = context.getContentResolver().query(AnaProviderContract.CONTENT_URI_FEEDS, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void pushRunsCacheSyncAndClearCacheEmptiesFeeds() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the feed URL.
        HttpServer origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/", ex -> {
            ex.getResponseHeaders().add("Cache-Control", "max-age=3600");
            ex.getResponseHeaders().add("Content-Type", "text/plain");
            // The length 5 must match the five bytes of "hello" that are written next.
            ex.sendResponseHeaders(200, 5);
            ex.getResponseBody().write("hello".getBytes());
            ex.close();
        });
        origin.start();
        AnaProviderContract.initialize(context);
        VocAccelerator.getInstance().init(context, null);
        VocAccelerator.getInstance().putSecurePreferenceBooleanToCache("enable_web_acceleration", true);
        SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(context);
        prefs.edit().putBoolean("skip_policy", true).apply();
        String media = VocUtils.getMediaPath(context, null);
        new File(media).mkdirs();
        // Gives the media path 1000 total, free and available blocks, so storage checks on that
        // path see free space under Robolectric.
        ShadowStatFs.registerStats(media, 1000, 1000, 1000);
        String url = "http://127.0.0.1:" + origin.getAddress().getPort() + "/a";
        ContentValues row = new ContentValues();
        // The remaining text columns get empty strings, so the row carries a value for each of
        // them.
        for (String column : new String[] {"provider", "title", "summary", "thumbfile", "feedtype", "shareurl"}) {
            row.put(column, "");
        }
        row.put("_id", "f");
        row.put("url", url);
        row.put("videofile", "file_f");
        row.put("scope", "WEBCONTENT");
        row.put("segment", "seg1");
        context.getContentResolver().insert(AnaProviderContract.CONTENT_URI_FEEDS, row);
        // No newer configuration timestamp: the sync worker runs a cache sync only, which fetches
        // the web content.
        PushMessagingService.onPushMessageReceived(context, Collections.singletonMap("mapsdk", "{\"configuration\":0}"));
        // The receive timestamp is checked right after the call, before any waiting.
        assertTrue(prefs.getLong("fcm_recv_ts", 0) > 0);
        // The origin must stay up until the item is ready; it is stopped only after this wait.
        await(() -> AnaFeedController.getAnaFeedItemByUrl(context, url).isResourceReady());
        origin.stop(0);

        assertTrue(AkaBackgroundService.getInstance(context).clearCache());
        // Clearing finishes after clearCache returns, so the empty table is polled for rather than
        // checked once.
        await(() -> feedCount() == 0);
    }
}
