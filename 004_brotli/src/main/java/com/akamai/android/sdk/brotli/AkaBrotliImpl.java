/*
 * Decompresses Brotli data for the IAkaBrotli interface by wrapping the caller's compressed stream
 * in a BrotliInputStream, which decodes the bytes as they are read.
 */
package com.akamai.android.sdk.brotli;

import android.content.Context;

import com.akamai.android.sdk.brotliinter.IAkaBrotli;

import java.io.IOException;
import java.io.InputStream;

import org.brotli.dec.BrotliInputStream;

public final class AkaBrotliImpl implements IAkaBrotli {
    private static final String LOG_TAG = "AkaBrotliImpl";

    public AkaBrotliImpl(Context context) {
    }

    /**
     *
     * @param inputStream    Brotli compressed Input stream
     * @return      Decompressed stream
     * @throws IOException
     */
    @Override
    public InputStream getDecodedStream(InputStream inputStream) throws IOException {
        // The decoder pulls bytes from the given stream as the caller reads, so that stream must
        // stay open while the returned one is in use.
        return new BrotliInputStream(inputStream);
    }

}
