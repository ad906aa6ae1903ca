package com.akamai.android.example;

import com.akamai.android.sdk.AkaMap;
import com.akamai.android.sdk.MapConfigBuilder;
import com.akamai.android.sdk.MapSdkInfo;
import com.akamai.android.sdk.util.AnaUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

/**
 * The SDK example: the example app booted under Robolectric against the stand-in server; it prints,
 * step by step, what each call returned and what the server saw.
 * Run with: mvn -B -pl sdkexample test -Dtest=SdkExampleRun
 */
public class SdkExampleRun extends ExampleHost {
    private static final String NEWS = "https://content.sdk-service.example/news/index.html";

    @Test
    public void run() throws Exception {
        // 1. Start: the Application called AkaCommon.initialize(this); the first full sync runs.
        AkaMap map = AkaMap.getInstance();
        print("1. AkaMap.getInstance()", map);
        // An empty string means no licence key is stored.
        print("1. licence key and segments stored", AnaUtils.getSDKSharedPreferences(context()).getString("publicKey", "")
                + " " + MapSdkInfo.getSegments());
        await(() -> syncs() >= 1);
        // 2-4. Configuration, manifests and prefetch in that sync.
        print("2. MapSdkInfo.isEnabled()", MapSdkInfo.isEnabled());
        print("3. feed rows news/sports", feedRows("news") + "/" + feedRows("sports"));
        serverSaw();

        // 5. Interception: the activity loads URLs as any app does.
        ActivityController<ExampleActivity> screen = Robolectric.buildActivity(ExampleActivity.class).setup();
        // Waiting for the activity's sync before clearing keeps its requests out of step 5.
        await(() -> syncs() >= 2);
        server.clearRequests();
        ExampleActivity activity = screen.get();
        print("5. load(prefetched) ", activity.load(NEWS, null).length() + " bytes");
        serverSaw();
        print("5. load(not prefetched)", activity.load("https://content.sdk-service.example/readme.txt", null).length() + " bytes");
        serverSaw();
        print("5. load(prefetched, max-age=0)", activity.load(NEWS, "max-age=0").length() + " bytes");
        serverSaw();
        // The blacklist applies to the next load without a sync.
        new MapConfigBuilder(context()).setBlacklist(Collections.singleton("content.sdk-service.example"));
        print("5. blacklisted host: load(prefetched)", activity.load(NEWS, null).length() + " bytes");
        serverSaw();
        // The host is taken off the blacklist again so later loads can use the cache.
        new MapConfigBuilder(context()).setBlacklist(Collections.emptySet());

        // 3. Segments: dropping one deletes its rows; the next sync finds the manifests unchanged.
        print("3. subscribeSegments([news])", map.subscribeSegments(Collections.singleton("news")));
        // The sports rows are deleted asynchronously after the call returns.
        await(() -> feedRows("sports") == 0);
        print("3. feed rows news/sports", feedRows("news") + "/" + feedRows("sports"));
        sync(() -> screen.pause().resume());
        print("2-3. sync on resume: enabled", MapSdkInfo.isEnabled() + ", feed rows news " + feedRows("news"));
        serverSaw();

        // 6. Licence change: the same key is ignored; another key resets the SDK and syncs for it.
        long before = syncs();
        map.initialize("demo-key", Collections.singleton("news"));
        // The sleep leaves time for a sync to show; 0 syncs are expected.
        Thread.sleep(1000);
        print("6. initialize(same key): syncs run", syncs() - before);
        map.initialize("unknown-key", Collections.singleton("news"));
        await(() -> syncedAfter("AkaResetSdkController"));
        print("6. initialize(unknown-key): enabled", MapSdkInfo.isEnabled());
        serverSaw();
        map.startEvent("opened");
        print("2. startEvent while inactive", logged("not active"));
        // Back on demo-key; sync() waits for the sync it starts.
        sync(() -> map.initialize("demo-key", Collections.singleton("news")));
        print("6. initialize(demo-key): enabled", MapSdkInfo.isEnabled() + ", feed rows news " + feedRows("news"));
        serverSaw();

        // 2. The server turns the SDK off.
        configure("demo-key", "\"modified\": 1", "\"modified\": 2");
        configure("demo-key", "\"map_enabled\": true", "\"map_enabled\": false");
        sync(() -> screen.pause().resume());
        print("2. map_enabled false: enabled", MapSdkInfo.isEnabled() + ", feed rows news " + feedRows("news"));
        serverSaw();
        configure("demo-key", "\"modified\": 2", "\"modified\": 3");
        // map_kill is added to the disabled configuration. After that sync, initialize with any
        // key is refused and logged as killed.
        configure("demo-key", "\"map_enabled\": false", "\"map_enabled\": false, \"map_kill\": true");
        sync(() -> screen.pause().resume());
        map.initialize("another-key", Collections.singleton("news"));
        print("2. map_kill true, then initialize(another-key)", logged("killed"));
        serverSaw();
        screen.pause().stop().destroy();
    }
}
