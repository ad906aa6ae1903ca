package com.akamai.android.sdk.webserver;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.VocServiceResult;
import com.akamai.android.sdk.util.AnaDiskUtils;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/**
 * ServerRunner handles starting and stopping the internal web server.
 */
@SuppressWarnings("unused")
public class ServerRunner {

    // Used for Logging
    private final String logTag = "ServerRunner";

    private HttpServer server;

    /**
     * Single eagerly created instance; start, stop and isRunning synchronize on it to guard the
     * server field.
     */
    private static final ServerRunner instance = new ServerRunner();

    public static ServerRunner getInstance() {
        return instance;
    }

    private ServerRunner() {}

    /**
     * Start the web server if it is not already running.
     *
     * @param context The application context
     *
     * @return A VocServiceResult object, which stores results and any errors that occur.
     */
    public synchronized VocServiceResult start(final Context context) {
        SharedPreferences vocSharedPreferences = AnaUtils.getSDKSharedPreferences(context);
        // Calling isRunning() here is re-entrant on the same monitor, so the check and the start
        // happen under one lock.
        boolean isRunning = isRunning();
        final VocServiceResult vocServiceResult = new VocServiceResult();

        if (!isRunning) {
            // Pick a port to start from.
            int startingPort = pickPort();

            // Get a list of directories where media files may be located.
            Set<File> mediaDirectories = new HashSet<>();

            // Directories are gathered in a Set so that paths resolving to the same File are
            // passed to the server only once.
            File mediaDir = new File(VocUtils.getMediaPath(context, null));
            File internalDir = new File(AnaDiskUtils.getInternalStoragePath(context));
            File downloadsDir = new File(AnaUtils.getAppDownloadPath(context));

            // These directories are known media directories
            mediaDirectories.add(mediaDir);
            mediaDirectories.add(internalDir);
            mediaDirectories.add(downloadsDir);

            // Get the removable storage path if it is available
            String removableStorageLocation = AnaDiskUtils.getRemovableStoragePath(context, true);

            // Removable storage is optional; a null or empty path is skipped rather than turned
            // into a File.
            if (!TextUtils.isEmpty(removableStorageLocation)) {
                File removableFile = new File(removableStorageLocation);
                mediaDirectories.add(removableFile);
            }

            // Add any other storage options that may be available
            for (String file : AnaUtils.getAllContentPaths(context)) {
                File otherStorage = new File(file);
                mediaDirectories.add(otherStorage);
            }

            ArrayList<File> dirList = new ArrayList<>(mediaDirectories);

            // Start WebServer
            boolean VERBOSE = Logger.getCurrentLogLevel() == Logger.LEVEL.INFO;
            // The server binds to loopback only, so it is reachable from this device alone.
            server = new HttpServer("127.0.0.1", startingPort, dirList, VERBOSE);

            Logger.d(logTag + ": Starting server");

            try {
                server.start();
                Logger.d(logTag + ": Server started successfully");

                SharedPreferences.Editor editor = vocSharedPreferences.edit();
                // The actual bound port is stored, read back from the server rather than the
                // picked value.
                editor.putInt("server_port", server.getPort());
                editor.apply();
            } catch (Exception e) {
                Logger.e(logTag + ": Failed to start server, exception = " + e);
                vocServiceResult.setSuccess(false);
                vocServiceResult.setErrorMessage(e.toString());
                // Clearing the field keeps isRunning() false after a failed start, so the next
                // call to start() builds a new server.
                server = null;
            }
        }

        return vocServiceResult;
    }

    /**
     * Stop the web server
     *
     * @param context The application context
     *
     * @return A VocServiceResult object, which stores results and any errors that occur.
     */
    public synchronized VocServiceResult stop(final Context context) {
        SharedPreferences vocSharedPreferences = AnaUtils.getSDKSharedPreferences(context);
        // When nothing is running, stop() returns the default result and leaves the stored port
        // untouched.
        boolean isRunning = isRunning();
        final VocServiceResult vocServiceResult = new VocServiceResult();

        if (isRunning) {
            Logger.d(logTag + ": Stopping server");

            try {
                server.stop();
                Logger.d(logTag + ": Server stopped successfully");
            } catch (Exception e) {
                Logger.e(logTag + ": Failed to stop server, exception = " + e);
                vocServiceResult.setSuccess(false);
                vocServiceResult.setErrorMessage(e.toString());
            } finally {
                // Runs even when stop() throws, so the runner always forgets the server and
                // publishes -1 as "no port".
                server = null;
                SharedPreferences.Editor editor = vocSharedPreferences.edit();
                editor.putInt("server_port", -1);
                editor.apply();
            }
        }

        return vocServiceResult;
    }

    public synchronized boolean isRunning() {
        return server != null && server.isRunning();
    }

    // Random port in the range 49152..65535
    private int pickPort() {
        // 1 << 14 is 16384, so nextInt yields 0..16383 and the result stays within the dynamic
        // port range.
        final int portRange = 1 << 14;
        // 1 << 15 | 1 << 14 is 32768 + 16384 = 49152; adding the maximum offset 16383 gives 65535.
        int basePort = 1 << 15 | 1 << 14;
        // A fresh Random on each call; two starts can pick the same port, and start() does no
        // retry if it is taken.
        return basePort + new Random().nextInt(portRange);
    }
}
