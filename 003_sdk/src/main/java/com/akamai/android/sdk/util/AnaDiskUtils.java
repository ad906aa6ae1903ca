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
 * Util class for disk related operations
 *
 */
public class AnaDiskUtils {

    public static final String LOG_TAG = AnaDiskUtils.class.getSimpleName();
    private static final int BUFFER_SIZE = 4096;

    private static float sUsedMemory = 0;

    /**
     * Returns total memory for the given path
     *
     * @param dirPath
     * @return total memory in bytes
     */
    public static float totalMemory(String dirPath) {
        float mem = 0f;
        try {
            File f = new File(dirPath);
            if (f.exists()) {
                StatFs stat = new StatFs(dirPath);
                long blockSize = stat.getBlockSize();
                long totalBlocks = stat.getBlockCount();
                // Example: 1000000 blocks of 4096 bytes gives about 4.1e9 bytes.
                mem = (float) totalBlocks * blockSize;
            }
        } catch (Exception e) {
        }
        return mem;
    }

    /**
     * Return free memory available
     *
     * @param dirPath
     * @return free memory in bytes for path
     */
    public static float freeMemory(String dirPath) {
        if (dirPath == null) {
            return (0f);
        }
        float freeMem = 0f;
        try {
            File f = new File(dirPath);
            if (f.exists()) {
                StatFs stat = new StatFs(dirPath);
                long blockSize = stat.getBlockSize();
                long freeBlocks = stat.getAvailableBlocks();
                freeMem = (float) freeBlocks * blockSize;
            }
        } catch (Exception e) {
        }
        return freeMem;
    }

    /**
     * Returns the currently used memory in given path
     *
     * @param dirPath
     * @return
     */
    public static float usedMemory(String dirPath) {
        return usedMemory(dirPath, false);
    }

    /**
     * Returns the currently used memory in given path
     *
     * @param dirPath
     * @param ignoreCached
     * @return
     */
    public static float usedMemory(String dirPath, boolean ignoreCached) {
        if (sUsedMemory > 0 && !ignoreCached) {
            return sUsedMemory;
        }
        float mem = 0;
        try {
            mem = updateUsedMem(dirPath);
        } catch (Exception e) {
        }
        return mem;
    }


    /**
     * Calculates the used memory
     *
     * @param baseDir
     * @return
     */
    private static float updateUsedMem(String baseDir) {
        float mem = 0;
        try {
            File file = new File(baseDir);
            if (file.exists() && file.isDirectory()) {
                File[] files = file.listFiles();
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        mem = mem + files[i].length();
                    }
                    sUsedMemory = mem;
                }
            }
        } catch (Exception e) {
        }
        return mem;
    }


    private static float dirSize(String dir) {
        float mem = 0;
        try {
            File[] files = new File(dir).listFiles();
            if (files != null) {
                for (File f : files) {
                    mem = mem + f.length();
                }
            }
        } catch (Exception e) {
        }
        return mem;
    }

    public static synchronized void addToUsedMemory(float bytes) {
        sUsedMemory += bytes;
    }

    public static synchronized void forceRecalculateMemorySize(Context ctx) {
        try {
            // Clearing first means a failed rescan leaves the cache at 0, forcing the next
            // usedMemory call to recompute.
            sUsedMemory = 0;
            String cacheDir = VocUtils.getMediaPath(ctx, null);
            updateUsedMem(cacheDir);
        } catch (Exception e) {
        }
    }

    /**
     * Returns the path to removable storege
     *
     * @param ctx
     * @param rootDir Whether the requested path should be root dir or cache dir
     * @return
     */
    public static String getRemovableStoragePath(Context ctx, boolean rootDir) {

        SharedPreferences preferences = AnaUtils.getSDKSharedPreferences(ctx);
        String prefSdcardDir = preferences.getString("sdcardAvailable", "");
        String currentExtStorageDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        String cacheDir = "/Android/data/" + ctx.getPackageName() + "/files";
        String internalRoot = currentExtStorageDir + cacheDir;
        // Before KitKat secondary storage is found by parsing mount output; later, by the app's
        // external files dirs.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            HashSet<String> mounts = getExternalMounts();
            mounts.remove(Environment.getExternalStorageDirectory().getAbsolutePath());
            if (!mounts.isEmpty()) {
                String dir = mounts.iterator().next();
                dir = dir + "/Android/data/" + ctx.getPackageName() + "/files";
                if (!dir.endsWith("/"))
                    dir += "/";
                if (!dir.equals(prefSdcardDir))
                    preferences.edit().putString("sdcardAvailable", dir).apply();
                // rootDir selects the app's files directory on the mount rather than the mount
                // point itself, as in the branch below.
                return rootDir ? dir : mounts.iterator().next() + "/";
            }
        } else {
            File[] paths = ctx.getExternalFilesDirs(null);
            for (File path : paths) {
                // Skips the primary storage directory so only a removable volume is returned.
                if (path == null || path.equals(new File(internalRoot))) {
                    continue;
                }
                String dir = path.getAbsolutePath();
                if (!dir.endsWith("/"))
                    dir += "/";
                if (!dir.equals(prefSdcardDir))
                    preferences.edit().putString("sdcardAvailable", dir).apply();
                // Only a result lacking a trailing slash is returned; if it already ends with "/"
                // the loop moves on to the next path.
                String retDir = rootDir ? path.getAbsolutePath() : path.getAbsolutePath().replace(cacheDir, "");
                if (!retDir.endsWith("/")) {
                    return retDir + "/";
                }
            }
        }
        return null;
    }

    /**
     * Returns the internal storage path
     *
     * @param ctx
     * @return
     */
    public static String getInternalStoragePath(Context ctx) {
        return getInternalStoragePath(ctx, false);
    }

    public static String getInternalStoragePath(Context ctx, Boolean isPin) {
        SharedPreferences sharedPreferences = AnaUtils.getSDKSharedPreferences(ctx);

        Boolean istorenc = sharedPreferences.getBoolean("encryption_enabled", true);
        // Encryption defaults to on when the preference is absent, selecting the external
        // app-specific directory.
        if (istorenc || isPin) {
            String pkgName = ctx.getPackageName();
            return Environment.getExternalStorageDirectory() + "/Android/data/" + pkgName + "/files/";
        } else {
            String dir = ctx.getFilesDir().getAbsolutePath();
            return (dir.endsWith("/") ? dir : dir + "/");
        }

    }

    private static HashSet<String> getExternalMounts() {
        final HashSet<String> out = new HashSet<>();
        // Keeps vold-managed, read-write mounts of common removable filesystems.
        String reg = "(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4).*rw.*";
        String s = "";
        try {
            final Process process = new ProcessBuilder().command("mount")
                    .redirectErrorStream(true).start();
            process.waitFor();
            final InputStream is = process.getInputStream();
            final byte[] buffer = new byte[BUFFER_SIZE];
            //noinspection TryFinallyCanBeTryWithResources
            try {
                int read;
                while ((read = is.read(buffer)) != -1) {
                    s = s + new String(buffer, 0, read);
                }
            } finally {
                if (is != null) {
                    is.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // parse output
        final String[] lines = s.split("\n");
        for (String line : lines) {
            // Lines mentioning asec are skipped; only absolute path tokens that do not contain
            // vold become mount points.
            if (!line.toLowerCase(Locale.US).contains("asec")) {
                if (line.matches(reg)) {
                    String[] parts = line.split(" ");
                    for (String part : parts) {
                        if (part.startsWith("/"))
                            if (!part.toLowerCase(Locale.US).contains("vold")) {
                                out.add(part);
                            }
                    }
                }
            }
        }
        return out;
    }

    /**
     * Returns true if there is storage available for caching
     *
     * @param length
     * @return true if cache storage is available.
     */
    public static boolean isCacheStorageAvailable(long length, String path, Context context) {
        SharedPreferences sharedPref = AnaUtils.getSDKSharedPreferences(context);
        String internalStoragePath = AnaDiskUtils.getInternalStoragePath(context);
        // Called for its side effect of saving the removable path in preferences.
        AnaDiskUtils.getRemovableStoragePath(context, true);
        boolean storageAvailable;
        float internalInUse = 0;
        if (!TextUtils.isEmpty(internalStoragePath)) { // store free space details
            internalInUse = AnaDiskUtils.usedMemory(internalStoragePath, true);
        }
        float spaceLeft = AnaDiskUtils.freeMemory(path);
        sharedPref.edit().putString("internalPathFreeSpace", path + "," + String.valueOf(spaceLeft) + "," + String.valueOf(internalInUse)).apply();
        // limit is stored in GiB
        float cacheSize = Float.parseFloat(sharedPref.getString("prefetch_storage_limit", Integer.toString(3))) * 1073741824f;

        if (spaceLeft >= 1.0f)
        {
            storageAvailable = true;
        } else {
            storageAvailable = false;
        }

        // Fails if the file exceeds free space or would push used space past the cache limit.
        if (length > AnaDiskUtils.freeMemory(path) || (length + internalInUse) > cacheSize) {
            storageAvailable = false;
        }
        return storageAvailable;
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
            internalCost = usedMemory(internalPath);
        }
        float externalCost = 0;
        if (!TextUtils.isEmpty(removablePath)) {
            externalCost = dirSize(removablePath);
        }
        // The limit applies to internal and external usage combined, whichever path is being
        // checked.
        float currentCost = internalCost + externalCost;
        float free_space = freeMemory(path);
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
        if (requestedSize > freeMemory(path) || (requestedSize + currentCost) > maxLimit) {
            isSpaceAvailable = false;
        }

        return isSpaceAvailable;
    }
}
