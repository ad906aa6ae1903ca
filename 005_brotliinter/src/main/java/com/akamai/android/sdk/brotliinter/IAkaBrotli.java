/*
 * Declares one method that wraps an input stream and returns a decoded stream, possibly throwing
 * IOException.
 */
package com.akamai.android.sdk.brotliinter;

import java.io.IOException;
import java.io.InputStream;

public interface IAkaBrotli {
    public abstract InputStream getDecodedStream(InputStream in) throws IOException;
}
