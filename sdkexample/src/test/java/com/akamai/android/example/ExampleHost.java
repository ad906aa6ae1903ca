package com.akamai.android.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.standin.SdkServer;

import org.junit.AfterClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Boots the example app under Robolectric, on {@link TestDevice}, with the stand-in server started on
 * 127.0.0.1:443 and :80 before the app starts, serving a copy of its data that a run may change.
 * The SDK keeps process singletons and installs the JVM's URL handler factory: one test class a JVM.
 * The device starts the server as it boots (TestDevice), so that both sides use the TLS provider the
 * sandbox installs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestDevice.class)
public abstract class ExampleHost {
    static Path data;
    static SdkServer server;

    /**
     * TestDevice calls this as the device boots. The stub data is copied into a fresh temp
     * directory, so a run's edits never touch the copies under stubs.
     */
    static void startServer() throws IOException {
        data = Files.createTempDirectory("sdkserver");
        Path from = Paths.get("../stubs/sdkserver/data");
        try (Stream<Path> files = Files.walk(from)) {
            // Files.walk yields a directory before its contents, so each target directory exists
            // before files are copied into it. The root maps to data itself, still empty, which
            // REPLACE_EXISTING allows.
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, data.resolve(from.relativize(file).toString()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
        server = new SdkServer(data);
        // The server answers https on 443 and http on 80.
        server.start("127.0.0.1", 443, 80);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static boolean await(BooleanSupplier done) throws InterruptedException {
        // At most 600 tries of 50 ms, about 30 seconds. Each try first runs what is posted to the
        // main looper.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // On timeout this returns false rather than throwing; the caller asserts.
        return done.getAsBoolean();
    }

    /** Syncs that WorkManager ran to their end. */
    static long syncs() {
        // Each WorkManager log line naming AkaSyncController counts as one sync that ended.
        return ShadowLog.getLogsForTag("WorkManager").stream().filter(l -> l.msg.contains("AkaSyncController")).count();
    }

    /** Whether a sync ended after the last run of the worker of that name. */
    static boolean syncedAfter(String worker) {
        List<String> work = ShadowLog.getLogsForTag("WorkManager").stream().map(l -> l.msg).collect(Collectors.toList());
        int last = -1;
        for (int i = 0; i < work.size(); i++) {
            // This keeps the index of the worker's last line.
            last = work.get(i).contains(worker) ? i : last;
        }
        // If the worker never ran, this is false.
        return last >= 0 && work.subList(last, work.size()).stream().anyMatch(m -> m.contains("AkaSyncController"));
    }

    /** The SDK's last log line that holds the text, or null. */
    static String logged(String text) throws InterruptedException {
        Thread.sleep(200); // the SDK logs on a thread of its own
        // reduce keeps the last match.
        return ShadowLog.getLogs().stream().map(l -> l.msg).filter(m -> m.contains(text)).reduce((a, b) -> b).orElse(null);
    }

    /** Runs what starts a sync, and waits for that sync's end. */
    static void sync(Runnable trigger) throws InterruptedException {
        long before = syncs();
        trigger.run();
        // If no sync ends within the wait, this returns anyway, and the caller's asserts then
        // fail.
        await(() -> syncs() > before);
    }

    /** Prints one step of an example run. */
    static void print(String step, Object result) {
        System.out.println("example: " + step + " -> " + result);
    }

    /** The server prints each request as it comes ([sdkserver] lines); this counts them since the last step. */
    static void serverSaw() {
        print("the server saw", server.requests().size() + " requests");
        server.clearRequests();
    }

    /** Lists the requests since the last step that hold the text. */
    static void serverSaw(String text) {
        List<String> seen = server.requests().stream().filter(r -> r.contains(text)).collect(Collectors.toList());
        print("the server saw (" + text + ")", seen.isEmpty() ? "nothing" : "");
        seen.forEach(r -> System.out.println("    " + r));
        server.clearRequests();
    }

    /** Requests the server saw that contain each of the parts. */
    static long saw(String... parts) {
        // Only requests since the last clearRequests are counted.
        return server.requests().stream().filter(r -> Stream.of(parts).allMatch(r::contains)).count();
    }

    static int feedRows(String segment) {
        try (Cursor c = context().getContentResolver().query(AnaProviderContract.CONTENT_URI_FEEDS, null,
                "segment=?", new String[] {segment}, null)) {
            // The count covers only rows whose segment column matches exactly.
            return c.getCount();
        }
    }

    /** Rewrites the configuration the server keeps for a key. */
    static void configure(String key, String from, String to) throws IOException, InterruptedException {
        Path config = data.resolve("config/" + key + ".json");
        Thread.sleep(1100); // Last-Modified has second precision
        Files.writeString(config, Files.readString(config).replace(from, to));
    }

    /** Rows of one of the SDK's tables. */
    static int rows(android.net.Uri table) {
        try (Cursor c = context().getContentResolver().query(table, null, null, null, null)) {
            return c.getCount();
        }
    }
}
