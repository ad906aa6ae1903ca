package com.akamai.android.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Locale;

/**
 * Storage helpers; every size these methods return is in GiB as a float, and a missing path yields
 * 0 rather than an exception.
 */
public class AnaDiskUtils {
    public static final String LOG_TAG = AnaDiskUtils.class.getSimpleName();

    public static final int BUFFER_SIZE = 4096;

    public AnaDiskUtils() {
    }

    public static float totalMemory(String path) {
        float totalMem = 0.0f;
        File file = new File(path);
        if (file.exists()) {
            StatFs statFs = new StatFs(path);
            float blockSize = statFs.getBlockSize();
            float totalBlocks = statFs.getBlockCount();
            // Block size and count are widened to float before multiplying so large volumes cannot
            // overflow int, e.g. 4096 * 7,864,320 blocks / 2^30 = 30.0 GiB.
            totalMem = (totalBlocks * blockSize) / (1024 * 1024 * 1024);
        }
        return totalMem;
    }

    public static float freeMemory(String path) {
        if (path == null)
            return 0L;

        float freeSpace = 0.0f;
        File file = new File(path);
        if (file.exists()) {
            StatFs statFs = new StatFs(path);
            // The cast makes the product a float; multiplying the two ints first could overflow on
            // volumes above 2 GiB.
            float sdAvailSize = (float) statFs.getAvailableBlocks() * statFs.getBlockSize();
            freeSpace = sdAvailSize / (1024 * 1024 * 1024);
        }

        return freeSpace;
    }

    /**
     * Sums only the direct children of a directory; nested directories add just their own entry
     * length, not their contents.
     */
    public static float usedMemory(String path) {
        float usedSpace = 0L;
        File file = new File(path);
        if (file.exists() && file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    usedSpace += files[i].length();
                }
                // The division is done once after the loop, so small files are not lost to
                // rounding before they are summed.
                usedSpace = usedSpace / (1024 * 1024 * 1024);
            }
        }
        return usedSpace;
    }

    /**
     * Get root path of the external storage. If fullPath is passed as true return the whole path as is.
     *
     * @param context
     *            context
     * @param fullPath
     *            full path of the external storage
     * @return path of the external storage
     */
    public static String getRemovableStoragePath(Context context, boolean fullPath) {
        SharedPreferences sdkSharedPreferences = AnaUtils.getSDKSharedPreferences(context);
        // Last secondary storage path seen; compared below so the preference is only rewritten
        // when the path changes.
        String sdcardTotalAvailable = sdkSharedPreferences.getString("sdcardAvailable", "");

        final String sdPath;
        final String internalPath;
        final File internalFile;
        final File externalStorageDirectory = Environment.getExternalStorageDirectory();

        internalPath = externalStorageDirectory.getAbsolutePath() + "/Android/data/" + context.getPackageName()
                + "/files";
        internalFile = new File(internalPath);

        // Before KitKat there is no API listing secondary volumes, so the mount table is parsed
        // instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {

            HashSet<String> sdCards = getSecondaryStorageDirs();
            // remove the primary external storage root
            sdCards.remove(externalStorageDirectory.getAbsolutePath());

            if (!sdCards.isEmpty()) {
                // get the first element
                sdPath = sdCards.iterator().next();

                String path = sdPath + "/Android/data/" + context.getPackageName() + "/files";
                if (!path.endsWith("/"))
                    path += "/";

                // if path not present, add it to sharedpreferences
                if (!path.equals(sdcardTotalAvailable)) {
                    sdkSharedPreferences.edit().putString("sdcardAvailable", path).apply();
                }

                if (fullPath) {
                    // fullPath returns the bare volume root here, while the other branch returns
                    // the app files directory.
                    return sdPath;
                }
                return path;
            } else {
                return null;
            }
        } else {
            // Entries can be null for volumes that are not mounted, and the primary storage entry
            // equals internalFile, so both are skipped.
            File[] externalDirs = context.getExternalFilesDirs(null);
            for (File externalDir : externalDirs) {
                if (externalDir == null || externalDir.equals(internalFile))
                    continue;

                String path = externalDir.getAbsolutePath();
                if (!path.endsWith("/"))
                    path += "/";

                // if path not present, add it to sharedpreferences
                if (!path.equals(sdcardTotalAvailable)) {
                    sdkSharedPreferences.edit().putString("sdcardAvailable", path).apply();
                }

                String externalStoragePath = "";
                if (fullPath) {
                    externalStoragePath = externalDir.getAbsolutePath();
                } else {
                    // strip off app path leaving only base directory
                    externalStoragePath = externalDir.getAbsolutePath().replace("/Android/data/" + context.getPackageName() + "/files", "");
                }

                // a path already ending with a separator is skipped
                if (!externalStoragePath.endsWith("/"))
                    return externalStoragePath + "/";
            }
        }
        // Reached when no secondary volume is found on either branch.
        return null;
    }

    /**
     * Returns the sdk cache internal storage path
     *
     * @param context
     *            context
     * @return internal storage path
     */
    public static String getInternalStoragePath(Context context) {
        // Use package name here
        String packageName = context.getPackageName();

        String intStoragePath = Environment.getExternalStorageDirectory() + "/Android/data/" + packageName + "/files/";
        return intStoragePath;
    }

    /**
     * Returns a list of secondary external storage directories. The secondary external storage directories are similar to the path of external
     * storage, but are mounted in the devices storage generally with a writable partition. This functions is generally used for Android
     * versions < 4.4
     *
     * @return secondary external storage directories
     */
    private static HashSet<String> getSecondaryStorageDirs() {
        HashSet<String> out = new HashSet<String>();
        // Matches writable vold mounts with a common removable filesystem type; any case is
        // accepted.
        String reg = "(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4).*rw.*";
        String s = "";
        try {
            // create a process to call mount
            final Process process = new ProcessBuilder().command("mount").redirectErrorStream(true).start();
            // Waits for mount to exit before reading; the output is small, so it fits in the pipe
            // buffer.
            process.waitFor();

            // read the process output
            final InputStream is = process.getInputStream();
            try {
                final byte[] buffer = new byte[4096];
                while (is.read(buffer) != -1) {
                    // The whole buffer is decoded each time, so a short last read can carry stale
                    // bytes from the previous read; later parsing splits on lines and tolerates
                    // this.
                    s = s + new String(buffer);
                }
            } finally {
                if (is != null) {
                    is.close();
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }

        // parse output
        final String[] lines = s.split("\n");

        for (String line : lines) {
            // ignore the internal storage like asec
            if (!line.toLowerCase(Locale.US).contains("asec")) {
                // get those lines where path is valid and write permission is
                // enabled.
                if (line.matches(reg)) {
                    String[] parts = line.split(" ");
                    for (String part : parts) {
                        // Keeps only path tokens that are not vold device nodes, i.e. the mount
                        // point.
                        if (part.startsWith("/") && !part.toLowerCase(Locale.US).contains("vold")) {
                            out.add(part);
                        }
                    }
                }
            }
        }
        // Empty when mount fails or nothing matches; the exception is only printed.
        return out;
    }

    /**
     * This function returns the storage path which is valid for writing least size of specified content.
     *
     * @param context
     *            context
     * @param requestedSize
     *            requested content size
     * @return storage path which can be internal or external
     */
    public static String getIntOrExtSDPathBySize(Context context, long requestedSize) {
        String externalSDPath = AnaDiskUtils.getRemovableStoragePath(context, false);
        // Computed even when externalSDPath is null, which gives a "nullAndroid/data/..." string;
        // it is only used after the null check below.
        String externalCachePath = getExternalSDAppSpecific(externalSDPath, context);

        String internalPath = AnaDiskUtils.getInternalStoragePath(context);

        // check first external
        if (externalSDPath != null && isCacheStorageAvailable(requestedSize, externalCachePath, context, false)) {
            return getExternalSDAppSpecific(externalSDPath, context);
        }

        // if external is not available, check internal
        if (isCacheStorageAvailable(requestedSize, internalPath, context, true)) {
            return internalPath;
        }
        return null;
    }

    /**
     * Returns a path for external storage in a app specific directory rather than root of the external storage.
     *
     * @param externalSDPath
     *            root of the external storage
     * @param context
     *            context
     * @return path in the external storage for a particular app
     */
    public static String getExternalSDAppSpecific(String externalSDPath, Context context) {
        // Use package name here
        String packageName = context.getPackageName();

        // externalSDPath is expected to end with a separator, as getRemovableStoragePath returns
        // it.
        String extPath = externalSDPath + "Android/data/" + packageName + "/files/";
        return extPath;
    }

    /**
     * Deletes only plain files directly inside dir; deleteSelf then succeeds only if no
     * subdirectories remained.
     */
    public static void deleteDirectory(File dir, boolean deleteSelf) throws IOException {

        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    // subdirectories are left untouched
                    if (!file.isDirectory() && !file.delete()) {
                        // Stops at the first file that cannot be deleted, leaving the rest in
                        // place.
                        throw new IOException("Unable to delete the file - " + file.getAbsolutePath());
                    }
                }
            }
            if (deleteSelf) {
                // The result is ignored, so a directory that is not empty simply stays.
                dir.delete();
            }
        }
    }

    /**
     * Records the free and used space of the given path and checks whether the requested size fits.
     *
     * @param requestedSize
     *            requested content size
     * @param path
     *            storage path to check
     * @param context
     *            context
     * @param isInternalPath
     *            true if path is the internal storage path
     * @return true, if at least 1MB is free, requestedSize fits in the free space and the used space plus
     *         requestedSize stays within the prefetch storage limit.
     */
    public static boolean isCacheStorageAvailable(long requestedSize, String path, Context context, boolean isInternalPath) {
        boolean isSpaceAvailable = true;
        SharedPreferences sdkSharedPreferences = AnaUtils.getSDKSharedPreferences(context);
        String removablePath = getRemovableStoragePath(context, true);
        String internalPath = getInternalStoragePath(context);
        float internalCost = 0;
        if (!TextUtils.isEmpty(internalPath)) {
            // Used sizes come back in GiB and are scaled back to bytes so they can be compared
            // with requestedSize.
            internalCost = usedMemory(internalPath) * 1024 * 1024 * 1024;
        }
        float externalCost = 0;
        if (!TextUtils.isEmpty(removablePath)) {
            externalCost = usedMemory(removablePath) * 1024 * 1024 * 1024;
        }
        // The limit applies to internal and external usage combined, whichever path is being
        // checked.
        float currentCost = internalCost + externalCost;
        float free_space = freeMemory(path) * 1024 * 1024 * 1024;
        String cost = "";
        if (isInternalPath) {
            // Recorded as "path,freeMB,usedMB", e.g. "/x/,512.0,20.0".
            cost = path + "," + (free_space / (1024 * 1024)) + "," + (internalCost / (1024 * 1024));
            sdkSharedPreferences.edit().putString("internalPathFreeSpace", cost).apply();
        } else {
            cost = path + "," + (free_space / (1024 * 1024)) + "," + (externalCost / (1024 * 1024));
            sdkSharedPreferences.edit().putString("externalPathFreeSpace", cost).apply();
        }
        // The limit is in GiB and defaults to 3, i.e. 3 * 2^30 bytes; a value that is not numeric
        // throws NumberFormatException.
        String prefetch_storage_limit = sdkSharedPreferences.getString("prefetch_storage_limit", Integer.toString(3));
        float maxLimit = Float.parseFloat(prefetch_storage_limit) * 1024 * 1024 * 1024;
        // less than 1MB free counts as low disk space
        if (free_space < 1024 * 1024) {
            isSpaceAvailable = false;
        }

        // Free space is read again instead of using free_space; both are float bytes, so precision
        // is coarse for large volumes.
        if (requestedSize > freeMemory(path) * 1024 * 1024 * 1024 || (requestedSize + currentCost) > maxLimit) {
            isSpaceAvailable = false;
        }

        return isSpaceAvailable;
    }
}
