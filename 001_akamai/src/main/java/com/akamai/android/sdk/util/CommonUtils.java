/*
 * Helpers for building comma-separated "label: value" text, reading a whole local file into memory
 * and fetching a URL's body over HTTP. File reads report any failure by returning null instead of
 * throwing, and isFileEmpty relies on that to treat missing and unreadable files as empty.
 * downloadFile instead throws when the server answers anything other than 200.
 */
package com.akamai.android.sdk.util;

import com.akamai.android.sdk.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.apache.http.util.ByteArrayBuffer;

public class CommonUtils {
    public static void append(StringBuilder sb, String message, Object value) {
        append(sb, message, value, false);
    }

    /**
     * A separator goes only before entries after the first, so appending ("a",1) then ("b",2)
     * gives "a: 1, b: 2"; with appendNewline the second call gives "a: 1, \nb: 2".
     */
    public static void append(StringBuilder sb, String message, Object value, boolean appendNewline) {
        if (sb.length() != 0) {
            sb.append(", ");
            if (appendNewline) {
                sb.append('\n');
            }
        }

        sb.append(message);
        sb.append(": ");
        sb.append(value);
    }

    public static byte[] readFileToByteArray(String filePath) {
        return readFileToByteArray(new File(filePath));
    }

    public static byte[] readFileToByteArray(File file) {
        if (!file.exists()) {
            return null;
        }
        RandomAccessFile f = null;
        byte[] bytes = null;
        try {
            f = new RandomAccessFile(file, "r");
            long longlength = f.length();
            // The int cast truncates lengths of 2^31 bytes or more, so a mismatch means the file
            // cannot fit in one array; the IOException is caught below and the method returns
            // null.
            int length = (int) longlength;
            if (length != longlength)
                throw new IOException("File size >= 2GB");
            bytes = new byte[length];
            // readFully keeps reading until the whole array is filled and throws if the file ends
            // early.
            f.readFully(bytes);
        } catch (Exception e) {
            Logger.dd("readFileToByteArray: ", e);
            bytes = null;
        } finally {
            try {
                if (f != null)
                    f.close();
            } catch (Exception e) {
                Logger.dd("readFileToByteArray: ", e);
            }
        }
        return bytes;
    }

    public static boolean isFileEmpty(File file) {
        byte[] data = readFileToByteArray(file);
        return data == null || data.length == 0;
    }

    /**
     * Downloads data from the specified URL. Method returns after all the data has been read from the specified URL.
     *
     * @param url
     *            specified URL from which data/file needs to be downloaded
     * @param extraHeaders
     *            extra headers that needs to be inserted while downloading
     * @return returns downloaded array
     * @throws Exception
     *             thrown if it cannot download given URL
     */
    public static byte[] downloadFile(String url, Map<String, String> extraHeaders) throws Exception {
        URL u = new URL(url);
        HttpURLConnection urlConn = null;
        InputStream in = null;

        try {
            urlConn = (HttpURLConnection) u.openConnection();

            urlConn.setConnectTimeout(10 * 1000);
            urlConn.setReadTimeout(10 * 1000);

            if (extraHeaders != null) {
                for (Map.Entry<String, String> entry : extraHeaders.entrySet()) {
                    urlConn.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            // Headers must be set before this call, because reading the response code sends the
            // request.
            final int respCode = urlConn.getResponseCode();

            if (respCode == HttpURLConnection.HTTP_OK) {
                in = new BufferedInputStream(urlConn.getInputStream(), 4096);

                final byte[] baf = new byte[4096];
                // The 2 MB figure is only the starting capacity; the buffer grows as 4096-byte
                // chunks are appended until read returns -1.
                final ByteArrayBuffer byteArrayBuffer = new ByteArrayBuffer(1024 * 1024 * 2);
                int len;
                while ((len = in.read(baf)) != -1) {
                    byteArrayBuffer.append(baf, 0, len);
                }
                return byteArrayBuffer.toByteArray();
            } else {
                throw new Exception("Unable to download, respCode: " + respCode);
            }
        } finally {
            try {
                if (urlConn != null) {
                    urlConn.disconnect();
                }
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
    }
}
