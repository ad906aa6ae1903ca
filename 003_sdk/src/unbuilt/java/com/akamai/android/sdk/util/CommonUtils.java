/*
 * Small helpers: append builds comma-separated "label: value" lists in a StringBuilder, and
 * readFileToByteArray loads a whole file into memory and returns null instead of throwing.
 */
package com.akamai.android.sdk.util;

import com.akamai.android.sdk.Logger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Utility methods
 *
 */
public class CommonUtils {

    public static final String MOCK = "mock";
    public static final String DEV = "dev";
    public static final String TRIAL = "trial";
    public static final String PRODUCTION = "production";

    /**
     * Add formatted labels
     */
    public static void append(StringBuilder buff, String label, Object value) {
        append(buff, label, value, false);
    }

    /**
     * Add formatted labels
     *
     * @param buff     StringBuilder
     * @param label
     * @param value
     * @param newLine  True to have new line character
     */
    public static void append(StringBuilder buff, String label, Object value, boolean newLine) {
        // The separator is written only when the buffer already has content; e.g. appending (a, 1)
        // then (b, 2) gives "a: 1, b: 2", and newLine puts the line break after the comma.
        if (buff.length() != 0) {
            buff.append(", ");
            if (newLine) {
                buff.append('\n');
            }
        }
        buff.append(label).append(": ").append(value);
    }


    public static byte[] readFileToByteArray(File file) {
        byte[] byteArray = null;
        // A missing file returns null without logging.
        if (!file.exists()) {
            return byteArray;
        }
        RandomAccessFile randomFile = null;
        try {
            randomFile = new RandomAccessFile(file, "r");
            long longLen = randomFile.length();
            // Narrowing to int detects files of 2 GiB or more, which one array cannot hold; such
            // files are logged and yield null.
            int len = (int) longLen;
            if (len != longLen) throw new IOException("File size >= 2GB");
            byteArray = new byte[len];
            randomFile.readFully(byteArray);
        } catch (Exception ex) {
            Logger.dd("AkaSdkLogger-map", "readFileToByteArray: ", ex);
            byteArray = null;
        } finally {
            try {
                if (randomFile != null) {
                    randomFile.close();
                }
            } catch (Exception ex) {
                Logger.dd("AkaSdkLogger-map", "readFileToByteArray: ", ex);
            }
        }
        return byteArray;
    }

}
