/*
 * Runs the example app under Robolectric through event logging and analytics upload, network
 * quality, status broadcasts and URL statistics, printing what each call returned and which
 * requests the server logged. A URL stat listener is registered first, then the test waits for the
 * start syncs before loading pages. Each later section edits the server's configuration with a
 * pair of configure calls, one raising "modified" and one changing a setting, and then forces a
 * sync with pause and resume. Stored upload records in the data folder and the receiver's shared
 * RECEIVED list are read between steps to show the results.
 */
package com.akamai.android.example;

import com.akamai.android.sdk.AkaMap;
import com.akamai.android.sdk.VocConfigBuilder;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.internal.AkaNetworkQualityHandler;
import com.akamai.android.sdk.net.AkaUrlStat;
import com.akamai.android.sdk.net.AkaUrlStatCollector;
import com.akamai.android.sdk.util.AnaUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

/**
 * The SDK example for events and analytics upload, network quality, status broadcasts and URL stats:
 * the example app booted under Robolectric against the stand-in server; it prints what each call
 * returned and what the server saw.
 * Run with: mvn -B -pl sdkexample test -Dtest=SdkExampleEventsRun
 */
public class SdkExampleEventsRun extends ExampleHost {
    private static final String NEWS = "https://content.sdk-service.example/news/index.html";
    private static final String README = "https://content.sdk-service.example/readme.txt";

    /**
     * Counts the records the server stored, or 0 before the uploads folder exists. The directory
     * stream is closed by the try block, and any I/O error is rethrown unchecked so the method can
     * be used inside await lambdas.
     */
    static int uploads() {
        try (Stream<Path> files = Files.exists(data.resolve("uploads")) ? Files.list(data.resolve("uploads")) : Stream.empty()) {
            return (int) files.count();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The fields of each item of one list of the last record the server stored. */
    static List<String> lastUpload(String list, String... fields) throws Exception {
        // Opens uploads/<count>.json, which relies on records being numbered from 1 so that the
        // count names the newest; with three stored records it reads 3.json. getString throws if
        // an item lacks a requested field.
        JSONArray items = new JSONObject(Files.readString(data.resolve("uploads/" + uploads() + ".json"))).getJSONArray(list);
        List<String> found = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            List<String> values = new ArrayList<>();
            for (String field : fields) {
                values.add(items.getJSONObject(i).getString(field));
            }
            // Each item becomes its requested field values joined by single spaces, in the order
            // the fields were passed.
            found.add(String.join(" ", values));
        }
        return found;
    }

    /**
     * Puts the row counts of the three analytics tables on one line for the printed steps.
     */
    static String rows() {
        return "userevents " + rows(AnaProviderContract.USER_EVENTS_URI) + ", eventlogs " + rows(AnaProviderContract.EVENT_LOG_URI)
                + ", httpstats " + rows(AnaProviderContract.HTTP_CONSUMPTION_STATS_URI);
    }

    /** The statuses the app's receiver got since the last look. */
    private static List<String> received() {
        // Takes a snapshot of the list and removes only the entries in it, instead of clearing, so
        // a status added after the copy (and not equal to a copied one) is kept for the next look.
        List<String> got = new ArrayList<>(ExampleStatusReceiver.RECEIVED);
        ExampleStatusReceiver.RECEIVED.removeAll(got);
        return got;
    }

    @Test
    public void run() throws Exception {
        // 10. Another component listens to the stats of every request the SDK intercepts.
        List<String> stats = new CopyOnWriteArrayList<>();
        // The listener is added before the activity starts so that it also records the requests
        // the SDK makes itself during the start syncs, which are counted at step 10.
        AkaUrlStatCollector.getInstance().addListener(new AkaUrlStatCollector.AkaUrlStatListener() {
            @Override
            public void onHandleUrlReqStart(Object sender, AkaUrlStat stat) {
                stats.add("start " + stat.mUrl);
            }

            @Override
            public void onHandleUrlReqEnd(Object sender, AkaUrlStat stat) {
                stats.add("end " + stat.mUrl + " " + stat.mResponseCode + ", " + stat.mContentSize + " bytes");
            }
        });
        AkaMap map = AkaMap.getInstance();
        await(() -> syncs() >= 1);
        ActivityController<ExampleActivity> screen = Robolectric.buildActivity(ExampleActivity.class).setup();
        // Setting up the activity starts a second sync, and the test waits for it before reading
        // the receiver and the stats.
        await(() -> syncs() >= 2);
        ExampleActivity activity = screen.get();
        // 7. The app's VocStatusReceiver (declared in its manifest) got the statuses of both syncs.
        print("7. ExampleStatusReceiver received", received());
        print("10. AkaUrlStatListener: stats of the SDK's own prefetch requests", stats.size());
        // Cleared so that the lines printed next hold only the two page loads.
        stats.clear();
        activity.load(NEWS, null);
        activity.load(README, null);
        // The README load is the last one expected, so its end record shows both loads have been
        // reported.
        await(() -> stats.stream().anyMatch(s -> s.startsWith("end " + README)));
        print("10. AkaUrlStatListener after load(prefetched), load(not prefetched)", "");
        stats.forEach(s -> System.out.println("    " + s));

        // 1. Events and the stats of those loads go up with the next upload; the server accepts only a 200.
        configure("demo-key", "\"modified\": 1", "\"modified\": 2");
        // With a threshold of 3, the third new event row is expected to trigger an upload, as the
        // step printed later shows.
        configure("demo-key", "\"analytics\": {\"enabled\": true}", "\"analytics\": {\"enabled\": true, \"upload_threshold\": 3}");
        // Pausing and resuming the activity makes the SDK sync and pick up the new threshold
        // before any events are logged.
        sync(() -> screen.pause().resume());
        print("1. analytics.upload_threshold 3", AnaUtils.getSDKSharedPreferences(context()).getInt("upload_threshold", 0));
        activity.load(README, null);
        map.startEvent("");
        map.startEvent("video");
        map.stopEvent("video");
        map.logEvent("share");
        // logEvent("share") is expected to add exactly one event log row, so this waits until the
        // writes are visible before the counts are printed.
        await(() -> rows(AnaProviderContract.EVENT_LOG_URI) == 1);
        print("1. startEvent(\"\"), startEvent/stopEvent(video), logEvent(share), load(not prefetched): rows", rows());
        Files.createDirectories(data.resolve("analytics"));
        // The server takes its status for the analytics upload from this file, so the upload at
        // the next sync's start receives a 503, and the row counts show what the SDK keeps.
        Files.writeString(data.resolve("analytics/status"), "503");
        // Clears the server's request log so that serverSaw lists only this sync's requests.
        server.clearRequests();
        sync(() -> screen.pause().resume());
        print("1. upload at sync start, the server's data says 503: rows", rows());
        serverSaw("analyticsUpload");
        Files.delete(data.resolve("analytics/status"));
        // Taken after the 503 file is removed, so a rise in the stored count means an upload was
        // accepted with the normal status.
        int before = uploads();
        map.logEvent("like");
        await(() -> uploads() > before);
        // A short pause after the record appears gives the SDK time to finish handling the
        // response before the rows are counted.
        Thread.sleep(300);
        print("1. logEvent(like), the 3rd new event row: rows", rows());
        serverSaw("analyticsUpload");
        print("1. stored record uploads/" + uploads() + ".json: userEvents", lastUpload("userEvents", "name")
                + ", logEvents " + lastUpload("logEvents", "name"));
        print("1. stored record: urlList", "");
        lastUpload("urlList", "type", "responseCode", "url").forEach(u -> System.out.println("    " + u));

        // 2. Network quality: off in the configuration, then each method against the stand-in.
        print("2. getNetworkQuality(), network_quality off", map.getNetworkQuality());
        configure("demo-key", "\"modified\": 2", "\"modified\": 3");
        // Turns network quality on with the https method, one ping and a cycle frequency of 1,
        // inserted in front of the "cache" object.
        configure("demo-key", "\"cache\": {", "\"network_quality\": {\"enabled\": true, \"method\": \"https\", \"ping_count\": 1, \"cycle_frequency\": 1}, \"cache\": {");
        sync(() -> screen.pause().resume());
        server.clearRequests();
        // Waits for a ping request in the cycle that follows the cleared log, then pauses briefly
        // so the result has been stored before it is read.
        await(() -> saw("echo=") > 0);
        Thread.sleep(300);
        print("2. method https: getNetworkQuality()", map.getNetworkQuality() + " (status " + AkaNetworkQualityHandler.getNetworkQuality(context())
                + "; timing from the X-Android-Sent/Received-Millis headers of android-all's own HTTP stack)");
        serverSaw("echo=");
        configure("demo-key", "\"modified\": 3", "\"modified\": 4");
        // Points the http method at a path the server does not have, so each ping receives a 404
        // and the failure code stored in preferences can be read; it defaults to 0 when none was
        // saved.
        configure("demo-key", "\"method\": \"https\"", "\"method\": \"http\", \"url\": \"netquality.example/mobile/v1/missing\"");
        sync(() -> screen.pause().resume());
        server.clearRequests();
        await(() -> saw("echo=", "-> 404") > 0);
        Thread.sleep(300);
        print("2. method http, an echo path the server lacks: last_ping_fail_ec", AnaUtils.getSDKSharedPreferences(context()).getInt("last_ping_fail_ec", 0)
                + ", getNetworkQuality() " + map.getNetworkQuality());
        serverSaw("echo=");

        // The app points the TCP method at this machine: the server address and the port of the stand-in.
        new VocConfigBuilder(context()).serverIpAddress("127.0.0.1");
        // The TCP method reads its port from this preference as a string. The value is the port
        // returned by the server's network quality listener, which was started on the loopback
        // address.
        AnaUtils.getSDKSharedPreferences(context()).edit()
                .putString("congestion_server_port", String.valueOf(server.startNetQuality("127.0.0.1", 0))).apply();
        configure("demo-key", "\"modified\": 4", "\"modified\": 5");
        configure("demo-key", "\"method\": \"http\"", "\"method\": \"tcp\"");
        sync(() -> screen.pause().resume());
        // For each cell load the server is told to report, the test waits for a request carrying
        // that value, then prints the quality the SDK derived from it.
        for (String load : new String[] {"30", "60", "90"}) {
            Files.writeString(data.resolve("netquality/cellload"), load);
            server.clearRequests();
            await(() -> saw("Cellload=" + load) > 0);
            Thread.sleep(300);
            print("2. method tcp, the server's Cellload " + load + ": getNetworkQuality()", map.getNetworkQuality());
            serverSaw("TCP");
        }
        // Waits until the receiver has the status for quality 2, so the statuses drained next
        // include the TCP results.
        await(() -> ExampleStatusReceiver.RECEIVED.contains("network quality 2"));
        print("7. ExampleStatusReceiver received", received());

        // 1. Once the server turns the SDK off, events are dropped with an error.
        configure("demo-key", "\"modified\": 5", "\"modified\": 6");
        // With map_enabled false, a later logEvent is rejected with a "not active" log, and the
        // row counts show whether anything was written.
        configure("demo-key", "\"map_enabled\": true", "\"map_enabled\": false");
        sync(() -> screen.pause().resume());
        map.logEvent("late");
        print("1. SDK off: logEvent(late)", logged("not active") + "; rows " + rows());
        // Ends the activity in lifecycle order so no further syncs are started from it.
        screen.pause().stop().destroy();
    }
}
