/*
 * Counts the bytes written through a wrapped upload stream. When asked at construction, it also
 * returns the written body as a byte array. Flush and close pass straight through to the wrapped
 * stream.
 */
package com.akamai.android.sdk.net;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Wraps default output stream for uploading data
 */
class AkaDefOutputStream extends OutputStream {
    private long bytesWritten = 0;
    private final OutputStream wrappedStream;
    private boolean collectPostData;

    public AkaDefOutputStream(OutputStream wrappedStream, boolean collectPostData) {
        this.wrappedStream = wrappedStream;
        this.collectPostData = collectPostData;
    }

    public void write(int oneByte) throws IOException {
        this.wrappedStream.write(oneByte);
        ++this.bytesWritten;
    }

    public void write(@NonNull byte[] buffer) throws IOException {
        this.write(buffer, 0, buffer.length);
    }

    public void write(@NonNull byte[] buffer, int offset, int len) throws IOException {
        this.wrappedStream.write(buffer, offset, len);
        // Adds len only after the wrapped write returns, so a write that throws adds nothing.
        this.bytesWritten += (long) len;
    }

    public void flush() throws IOException {
        this.wrappedStream.flush();
    }

    public void close() throws IOException {
        this.wrappedStream.close();
    }

    public long getBytesWritten() {
        return this.bytesWritten;
    }

    @Nullable
    public byte[] getPostData() {
        // When collectPostData is true, the wrapped stream must be a ByteArrayOutputStream or this
        // cast fails; when it is false, this returns null.
        return this.collectPostData ? ((ByteArrayOutputStream) this.wrappedStream).toByteArray() : null;
    }
}
