package com.akamai.android.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Environment;

import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The device the example runs on under Robolectric: on Wi-Fi, a charged battery, free storage and an
 * empty app data folder where the SDK keeps it (/data/data/<package>/), and the stand-in server on
 * this machine, set up before the app starts.
 */
public class TestDevice extends ExampleApplication {

    @Override
    public void onCreate() {
        Path data = Paths.get("/data/data/" + getPackageName());
        // Deletes in reverse path order, so each folder is emptied before it is deleted. The
        // folder itself goes too and is made again below.
        try (Stream<Path> old = Files.exists(data) ? Files.walk(data) : Stream.empty()) {
            old.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            Files.createDirectories(data);
            // Runs before the server starts and before the app does, so subclasses can place files
            // in the emptied folder.
            holdInAppFolder(data);
            // The server must be up before super.onCreate, where the app's initialize runs its
            // first sync.
            ExampleHost.startServer();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // A sticky broadcast still reaches receivers registered later. Level 90 of scale 100 gives
        // a battery at 90%, charging on AC.
        sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 90)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        // Both storage paths report 100000 blocks, 90000 of them free and available.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 90000, 90000);
        ShadowStatFs.registerStats("/data/data/" + getPackageName() + "/", 100000, 90000, 90000);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        // Runs last, so the app starts on a device whose state is fully set.
        super.onCreate();
    }

    /** Files a device of a test holds in the emptied app folder before the app starts: none here. */
    protected void holdInAppFolder(Path data) throws IOException {
    }
}
