/*
 * Stand-in for the amplite library's file utilities (not in the repo and not served).
 */
package com.akamai.android.amplite.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FileUtils {
    public static byte[] readFileToByteArray(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }
}
