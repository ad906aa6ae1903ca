/*
 * Boots the example app under Robolectric with a Device application that writes the debug file
 * sdk.properties before the SDK starts. It then walks through the file's start-up keys, push
 * handling, SDK status and per-host connection parameters, cache clearing and the VocService
 * facade, printing results and the server's requests. Order matters: the test first waits for both
 * start syncs and the clear-cache worker, deletes the file so it cannot act again, and only then
 * reconfigures the server. Asynchronous effects are awaited through sync counts, feed row counts
 * or worker log lines, and Reply's callbacks run on the main looper, which the test idles itself.
 */
package com.akamai.android.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.akamai.android.sdk.AkaCommon;
import com.akamai.android.sdk.AkaMap;
import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.MapSdkInfo;
import com.akamai.android.sdk.VocRegistrationInfo;
import com.akamai.android.sdk.VocService;
import com.akamai.android.sdk.model.MapConnectionParameters;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK example, services part: the debug file sdk.properties read at start, push messages, the SDK's
 * status and per-host connection parameters, clearing the cache, and the older VocService facade; it
 * prints what each call returned and what the server saw.
 * Run with: mvn -B -pl sdkexample test -Dtest=SdkExampleServicesRun
 */
@Config(application = SdkExampleServicesRun.Device.class)
public class SdkExampleServicesRun extends ExampleHost {
    private static final String HOST = "content.sdk-service.example";
    private static final String NEWS = "https://" + HOST + "/news/index.html";
    /**
     * Properties text with one key per line, each set to true. The print in step 9 replaces the
     * newlines with spaces so the file fits on one line.
     */
    private static final String PROPERTIES = "logConfig=true\nsetLogLevelDebug=true\nclearCache=true\nperformCacheFill=true\nsignOut=true\n";

    /** The example's device: the developer left the debug file sdk.properties in the app folder. */
    public static class Device extends TestDevice {
        @Override
        protected void holdInAppFolder(Path data) throws IOException {
            // Writes the file into the folder passed in, so the SDK finds it and applies each key
            // when it starts.
            Files.writeString(data.resolve("sdk.properties"), PROPERTIES);
        }
    }

    /** The app's result handler for the older facade: notes which callback ran. */
    static class Reply extends VocService.VocAysncResponseHandler {
        /**
         * A copy-on-write list, so the test thread can read it while callbacks add to it.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();

        Reply() {
            // Bound to the main looper, so callbacks posted through this handler run only when
            // that looper is idled. This is why the test idles it after register.
            super(new Handler(Looper.getMainLooper()));
        }

        @Override
        public void onSuccess() {
            calls.add("onSuccess");
        }

        @Override
        public void onFailure(String error) {
            calls.add("onFailure(" + error + ")");
        }
    }

    private static boolean ran(String worker) {
        // Returns true once any WorkManager log line mentions the given worker name.
        return ShadowLog.getLogsForTag("WorkManager").stream().anyMatch(l -> l.msg.contains(worker));
    }

    private static long mediaFiles() {
        File[] files = new File(VocUtils.getMediaPath(context(), null)).listFiles();
        // listFiles returns null when the media folder does not exist, which is counted as 0
        // files.
        return files == null ? 0 : files.length;
    }

    /** Hands a push message's data to the SDK as the app's messaging service does, and waits for the sync it starts. */
    private static boolean push(Map<String, String> data) throws InterruptedException {
        // The sync count is taken before the call so that a rise afterwards shows the push started
        // a sync.
        long before = syncs();
        boolean handled = AkaCommon.getInstance().handlePushNotification(data);
        // Only a handled push starts a sync, so an unhandled one returns at once rather than
        // waiting for a sync that never comes.
        if (handled) {
            await(() -> syncs() > before);
        }
        return handled;
    }

    @Test
    public void run() throws Exception {
        // 9. The app started with sdk.properties in the SDK data path: each key acts at start.
        await(() -> syncs() >= 2 && ran("AkaClearCacheController"));
        // The configuration dump is one multi-line log message. The print counts its lines and
        // picks the one that begins with the licence key label, and falls back to "nothing logged"
        // when the message is null.
        String config = logged("***Logging Current Configuration***");
        print("9. sdk.properties", PROPERTIES.replace('\n', ' '));
        print("9. logConfig", config == null ? "nothing logged" : "logged " + config.split("\n").length + " lines, e.g. "
                + Arrays.stream(config.split("\n")).filter(l -> l.startsWith("SDK license key")).findFirst().orElse(""));
        print("9. setLogLevelDebug: Logger level", Logger.getCurrentLogLevel());
        print("9. clearCache: AkaClearCacheController ran", ran("AkaClearCacheController"));
        print("9. performCacheFill: syncs run (start, cache fill)", syncs());
        print("9. signOut: subscribed segments", MapSdkInfo.getSegments(context()));
        serverSaw();
        // The developer removes the file: VocService.createVocService would read it again.
        Files.delete(Paths.get(VocUtils.getDataPath(context()) + "sdk.properties"));

        // The SDK comes back with the next configuration the server sends and the app's segments.
        AkaMap map = AkaMap.getInstance();
        // Raises the configuration's modified value so the sync started by the activity's setup
        // fetches a new configuration after signOut.
        configure("demo-key", "\"modified\": 1", "\"modified\": 2");
        ActivityController<ExampleActivity> screen = Robolectric.buildActivity(ExampleActivity.class);
        sync(() -> screen.setup());
        print("9. after signOut, a new configuration: enabled", MapSdkInfo.isEnabled());
        sync(() -> map.subscribeSegments(new HashSet<>(Arrays.asList("news", "sports"))));
        print("9. subscribeSegments([news, sports]): feed rows news/sports", feedRows("news") + "/" + feedRows("sports"));
        serverSaw();

        // 3. Push: the app's messaging service passes each message's data to AkaCommon.
        print("3. Firebase topics", FirebaseMessaging.getInstance().getTopics());
        configure("demo-key", "\"modified\": 2", "\"modified\": 3");
        // A new license_hash is expected to change the Firebase topic subscription. The push's
        // configuration 3 equals the new modified value, so the first push starts a configuration
        // sync.
        configure("demo-key", "\"license_hash\": \"demo-hash\"", "\"license_hash\": \"demo-hash-2\"");
        print("3. handlePushNotification({mapsdk={\"configuration\": 3}})", push(Map.of("mapsdk", "{\"configuration\": 3}")));
        print("3. configuration sync: config -> 200", saw("/config?id=demo-key", "-> 200") + ", Firebase topics "
                + FirebaseMessaging.getInstance().getTopics());
        serverSaw();
        // The same timestamp is no longer newer than the stored one, so this push starts a cache
        // sync, and the config and manifest request counts show which requests it made.
        print("3. handlePushNotification({mapsdk={\"configuration\": 3}}) again", push(Map.of("mapsdk", "{\"configuration\": 3}")));
        print("3. cache sync: config requests", saw("/config") + ", manifest requests " + saw("/manifest"));
        serverSaw();
        // A message without the mapsdk key is not handled, so it returns false and starts no sync.
        print("3. handlePushNotification({title=hello})", push(Map.of("title", "hello")));
        serverSaw();

        // 4. SDK status and the app's own TLS settings for one host.
        MapSdkInfo status = map.getSdkStatus();
        print("4. getSdkStatus()", "segments " + status.getSegments() + ", enabled " + status.isEnabled());
        HostRecordingTls tls = new HostRecordingTls();
        MapConnectionParameters parameters = new MapConnectionParameters();
        // One HostRecordingTls object serves as both the socket factory and the hostname verifier,
        // so its counters show whether the SDK's connections to HOST went through the app's
        // settings.
        parameters.setSSLSocketFactory(tls);
        parameters.setHostnameVerifier(tls);
        map.setCustomConnectionParameters(HOST, parameters);
        // The comparison is by identity, so it checks that the stored object itself is returned.
        print("4. getConnectionParameters(" + HOST + ")", map.getConnectionParameters(HOST) == parameters ? "the parameters set" : "other");
        print("4. getConnectionParameters(manifest.sdk-service.example)", map.getConnectionParameters("manifest.sdk-service.example"));

        // 5. Clear cache: content and rows go; the next load goes to the network.
        ExampleActivity activity = screen.get();
        print("5. load(prefetched)", activity.load(NEWS, null).length() + " bytes");
        serverSaw();
        print("5. files in the media folder, feed rows news/sports", mediaFiles() + ", " + feedRows("news") + "/" + feedRows("sports"));
        // The clear finishes asynchronously, so the test waits for the feed rows to reach zero
        // before counting files again.
        print("5. clearMapCache()", map.clearMapCache());
        await(() -> feedRows("news") + feedRows("sports") == 0);
        print("5. files in the media folder, feed rows news/sports", mediaFiles() + ", " + feedRows("news") + "/" + feedRows("sports"));
        print("5. load(was prefetched)", activity.load(NEWS, null).length() + " bytes");
        serverSaw();

        // 4. A prefetch after the clear downloads content.sdk-service.example through the app's TLS settings.
        print("4. handlePushNotification({mapsdk={}}): cache sync", push(Map.of("mapsdk", "{}")));
        print("4. prefetch: feed rows news/sports", feedRows("news") + "/" + feedRows("sports") + ", TLS connections through the app's factory "
                + tls.connected + ", its verifier asked " + tls.verified);
        serverSaw();

        // 6. The older facade the program keeps.
        VocService voc = VocService.createVocService(context());
        print("6. VocService.createVocService(ctx)", voc.getClass().getSimpleName()
                + (voc == VocService.createVocService(context()) ? ", the same instance on the next call" : ""));
        print("6. getRegistrationStatus(): active", voc.getRegistrationStatus().isActive());
        // Dropping sports removes its feed rows asynchronously, and the await covers that.
        print("6. updateSegmentSubscription([news])", voc.updateSegmentSubscription(new String[] {"news"}).isSuccess());
        await(() -> feedRows("sports") == 0);
        print("6. subscribed segments, feed rows news/sports", MapSdkInfo.getSegments(context()) + ", " + feedRows("news") + "/" + feedRows("sports"));
        // The count taken here covers two syncs: performCacheFill is expected to add one, and the
        // Firebase message below a second, hence before + 1.
        long before = syncs();
        print("6. performCacheFill()", voc.performCacheFill().isSuccess());
        await(() -> syncs() > before);
        serverSaw();
        print("6. handleFirebaseMessage({mapsdk={}})", voc.handleFirebaseMessage(new RemoteMessage(Map.of("mapsdk", "{}"))));
        await(() -> syncs() > before + 1);
        print("6. handleFirebaseMessage({title=hello})", voc.handleFirebaseMessage(new RemoteMessage(Map.of("title", "hello"))));
        serverSaw();
        print("6. clearCache()", voc.clearCache().isSuccess());
        // clearCache removes rows in the background, so the test waits for the news rows to reach
        // zero.
        await(() -> feedRows("news") == 0);
        print("6. feed rows news", feedRows("news"));
        Reply reply = new Reply();
        voc.register(new VocRegistrationInfo("other-key", new String[] {"news"}), reply);
        // The sleep gives register time to post its result, and idling the main looper then runs
        // the callback so the list holds it when printed.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        print("6. register(other-key, [news], handler)", "licence key stored "
                + AnaUtils.getSDKSharedPreferences(context()).getString("publicKey", "") + ", handler called " + reply.calls);
        voc.signOut(reply);
        // Waits until the reply list holds at least one callback before printing the signOut
        // result.
        await(() -> reply.calls.size() > 0);
        print("6. signOut(handler): handler called", reply.calls + ", registration active " + voc.getRegistrationStatus().isActive()
                + ", subscribed segments " + MapSdkInfo.getSegments(context()));
        serverSaw();
        screen.pause().stop().destroy();
    }
}
