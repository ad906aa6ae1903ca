/*
 * Reads an InputStream once, front to back, with a look-ahead peek buffer on top of it. Bytes
 * fetched by peeking stay in the buffer, and read, readFully, skip and skipFully take them from
 * its front before touching the stream, so peeked data is not lost. position counts consumed bytes
 * and the peek cursor is an offset past it. Skips are reads into scratch arrays, and no call moves
 * backwards.
 */
package com.akamai.android.sdk.internal.dash.drm;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * ExtractorInput over an InputStream. Peeked bytes are held in a buffer until a read or skip
 * consumes them.
 */
public class DefaultExtractorInput implements ExtractorInput {
    private final InputStream inputStream;
    private final long length;
    /**
     * Offset of the next byte a read returns, starting from the value given to the constructor; it
     * moves only when bytes are consumed.
     */
    private long position;
    /**
     * Holds the bytes in [0, peekBufferLength) that were fetched but not yet consumed; it grows
     * when a peek goes past its end.
     */
    private byte[] peekBuffer = new byte[4096];
    private int peekBufferLength;
    /**
     * Peek cursor within the buffered bytes; getPeekPosition is position plus this.
     */
    private int peekBufferPosition;

    public DefaultExtractorInput(InputStream inputStream, long position, long length) {
        this.inputStream = inputStream;
        this.position = position;
        this.length = length;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) {
            return 0;
        }
        // Buffered bytes come first and the stream is not read in the same call, so a read of 10
        // with 3 bytes peeked returns 3.
        int read = readFromPeekBuffer(buffer, offset, length);
        if (read == 0) {
            read = inputStream.read(buffer, offset, length);
            if (read == -1) {
                return RESULT_END_OF_INPUT;
            }
        }
        position += read;
        return read;
    }

    @Override
    public boolean readFully(byte[] target, int offset, int length, boolean allowEndOfInput) throws IOException {
        // An end of input after some bytes always throws; false comes only when nothing was read
        // and allowEndOfInput is set. position moves only on success.
        int done = readFromPeekBuffer(target, offset, length);
        while (done < length) {
            int read = inputStream.read(target, offset + done, length - done);
            if (read == -1) {
                if (done == 0 && allowEndOfInput) {
                    return false;
                }
                throw new EOFException();
            }
            done += read;
        }
        position += length;
        return true;
    }

    @Override
    public void readFully(byte[] target, int offset, int length) throws IOException {
        readFully(target, offset, length, false);
    }

    @Override
    public int skip(int length) throws IOException {
        // One call skips at most the buffer's length, 4096 at first, and like read it may skip
        // fewer.
        int size = Math.min(length, peekBuffer.length);
        return read(new byte[size], 0, size);
    }

    @Override
    public boolean skipFully(int length, boolean allowEndOfInput) throws IOException {
        byte[] scratch = new byte[Math.min(length, peekBuffer.length)];
        for (int done = 0; done < length; ) {
            int size = Math.min(length - done, scratch.length);
            // Only the first chunk may end the input cleanly; an end after part of the skip throws
            // EOFException.
            if (!readFully(scratch, 0, size, allowEndOfInput && done == 0)) {
                return false;
            }
            done += size;
        }
        return true;
    }

    @Override
    public void skipFully(int length) throws IOException {
        skipFully(length, false);
    }

    @Override
    public boolean peekFully(byte[] target, int offset, int length, boolean allowEndOfInput) throws IOException {
        if (!advancePeekPosition(length, allowEndOfInput)) {
            return false;
        }
        // After the advance, the requested bytes end at the peek cursor, so they start length
        // bytes before it.
        System.arraycopy(peekBuffer, peekBufferPosition - length, target, offset, length);
        return true;
    }

    @Override
    public void peekFully(byte[] target, int offset, int length) throws IOException {
        peekFully(target, offset, length, false);
    }

    @Override
    public boolean advancePeekPosition(int length, boolean allowEndOfInput) throws IOException {
        int end = peekBufferPosition + length;
        if (end > peekBuffer.length) {
            // Grows to at least double: a cursor of 4000 plus 200 in a 4096 buffer makes 8192.
            // Only the buffered bytes are copied.
            byte[] larger = new byte[Math.max(end, peekBuffer.length * 2)];
            System.arraycopy(peekBuffer, 0, larger, 0, peekBufferLength);
            peekBuffer = larger;
        }
        while (peekBufferLength < end) {
            int read = inputStream.read(peekBuffer, peekBufferLength, end - peekBufferLength);
            if (read == -1) {
                // False only when no bytes lie past the cursor; the cursor stays where it was, but
                // any bytes already fetched are kept.
                if (allowEndOfInput && peekBufferLength <= peekBufferPosition) {
                    return false;
                }
                throw new EOFException();
            }
            peekBufferLength += read;
        }
        peekBufferPosition = end;
        return true;
    }

    @Override
    public void advancePeekPosition(int length) throws IOException {
        advancePeekPosition(length, false);
    }

    @Override
    public void resetPeekPosition() {
        peekBufferPosition = 0;
    }

    @Override
    public long getPeekPosition() {
        return position + peekBufferPosition;
    }

    @Override
    public long getPosition() {
        return position;
    }

    @Override
    public long getLength() {
        return length;
    }

    /** A stream cannot go back: the exception is thrown as it is. */
    @Override
    public <E extends Throwable> void setRetryPosition(long position, E e) throws E {
        throw e;
    }

    /** Takes up to length bytes from the front of the peek buffer. */
    private int readFromPeekBuffer(byte[] target, int offset, int length) {
        int count = Math.min(peekBufferLength, length);
        if (count == 0) {
            return 0;
        }
        System.arraycopy(peekBuffer, 0, target, offset, count);
        // Shifts the remaining bytes to the front and pulls the cursor back, floored at 0: with 10
        // buffered and the cursor at 6, taking 4 leaves 6 bytes and the cursor at 2.
        System.arraycopy(peekBuffer, count, peekBuffer, 0, peekBufferLength - count);
        peekBufferLength -= count;
        peekBufferPosition = Math.max(0, peekBufferPosition - count);
        return count;
    }
}
