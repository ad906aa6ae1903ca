/*
 * Checks the brotli plug-in only through its IAkaBrotli interface, creating it by reflection. One
 * test decodes a compressed resource and compares the result byte for byte with the plain
 * resource. The other feeds in a damaged copy and expects an IOException while the decoded stream
 * is read.
 */
package com.akamai.android.sdk.brotli;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import com.akamai.android.sdk.brotliinter.IAkaBrotli;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Test;

public class AkaBrotliImplTest {

    /** Loads the plug-in by class name with a (Context) constructor, as VocAccelerator does. */
    private static IAkaBrotli load() throws Exception {
        Class<?> cls = Class.forName("com.akamai.android.sdk.brotli.AkaBrotliImpl");
        // The constructor gets a null Context, so these tests pass only if decoding works without
        // one.
        return (IAkaBrotli) cls.getConstructor(Context.class).newInstance((Context) null);
    }

    /**
     * Drains the stream to its end in 512-byte chunks and leaves it open for the caller.
     */
    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[512];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    public void decodesBrotliCompressedInput() throws Exception {
        byte[] expected = read(getClass().getResourceAsStream("/sample.txt"));
        InputStream decoded = load().getDecodedStream(getClass().getResourceAsStream("/sample.txt.br"));
        assertArrayEquals(expected, read(decoded));
    }

    @Test
    public void corruptInputFailsOnRead() throws Exception {
        byte[] compressed = read(getClass().getResourceAsStream("/sample.txt.br"));
        // Keeps the first half and XORs every third byte from index 4 onward with a fixed mask.
        // For example, a 100-byte file keeps 50 bytes and changes indices 4, 7, 10 … 49, while
        // bytes 0 to 3 stay as they were.
        byte[] corrupt = Arrays.copyOf(compressed, compressed.length / 2);
        for (int i = 4; i < corrupt.length; i += 3) {
            corrupt[i] ^= 0x5a;
        }
        try {
            read(load().getDecodedStream(new ByteArrayInputStream(corrupt)));
            // Reached only when the whole damaged stream reads to its end without an exception.
            fail("corrupt input decoded without error");
        } catch (IOException expected) {
            // the decoder reports the broken stream
        }
    }
}
