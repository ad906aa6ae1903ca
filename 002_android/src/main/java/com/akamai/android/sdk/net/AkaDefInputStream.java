/*
 * Counts the bytes a caller reads from a wrapped download stream and reports progress to the
 * owning connection. The first read that returns data sends a read-start timestamp. End of stream
 * or close, whichever comes first, sends the total byte count. Each report is sent at most once.
 * The read, available, reset and skip methods pass any IOException to the connection before
 * rethrowing it.
 */
package com.akamai.android.sdk.net;

import android.support.annotation.NonNull;

import com.akamai.android.utils.AkaCommonUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps default input stream for downloading data
 */

public class AkaDefInputStream extends InputStream {

    /**
     * Set by reportReadComplete so the total is sent only once, whether end of stream or close
     * arrives first.
     */
    private boolean endReported;
    private boolean readStartReported;
    /**
     * Counts only bytes returned by read calls: skipped bytes are never added, and bytes re-read
     * after a reset are counted again.
     */
    private long bytesRead = 0;
    private final InputStream wrappedStream;
    private final AkaDefHttpURLConn connection;
    private boolean closed;

    public AkaDefInputStream(InputStream stream, AkaDefHttpURLConn connection) {
        this.wrappedStream = stream;
        this.connection = connection;
    }

    private void reportReadComplete() {
        if (!this.endReported) {
            this.endReported = true;
            // callback
            if (this.connection != null) {
                this.connection.onReadComplete(this.bytesRead);
            }
        }
    }

    /**
     * The timestamp comes from the first read that does not return -1, not from when the stream
     * was created.
     */
    private void reportUserReadStart() {
        if (!this.readStartReported) {
            this.readStartReported = true;
            if (this.connection != null) {
                this.connection.onUserReadStart(AkaCommonUtils.getCurrentUTCTimeInMillis());
            }
        }
    }

    public int read() throws IOException {
        try {
            int read = this.wrappedStream.read();
            if (read == -1) {
                this.reportReadComplete();
            } else {
                // Example: reads of 100 and 50 bytes followed by -1 make reportReadComplete send
                // 150.
                ++this.bytesRead;
                this.reportUserReadStart();
            }
            return read;
        } catch (IOException e) {
            this.connection.updateException(e);
            throw e;
        }
    }

    public int available() throws IOException {
        try {
            return this.wrappedStream.available();
        } catch (IOException e) {
            this.connection.updateException(e);
            throw e;
        }
    }

    /**
     * Reports before the closed check, so closing before end of stream still sends the count so
     * far. A second close sends nothing more because endReported is already set.
     */
    public void close() throws IOException {
        this.reportReadComplete();
        if (this.closed) {
            return;
        }
        this.closed = true;
        this.wrappedStream.close();
    }

    public void mark(int readlimit) {
        this.wrappedStream.mark(readlimit);
    }

    public boolean markSupported() {
        return this.wrappedStream.markSupported();
    }

    /**
     * Delegates to the three-argument read, so counting and reporting happen there.
     */
    public int read(@NonNull byte[] buf) throws IOException {
        try {
            return this.read(buf, 0, buf.length);
        } catch (IOException e) {
            this.connection.updateException(e);
            throw e;
        }
    }

    public int read(@NonNull byte[] buf, int offset, int byteCount) throws IOException {
        try {
            int read = this.wrappedStream.read(buf, offset, byteCount);
            if (read == -1) {
                this.reportReadComplete();
            } else {
                this.bytesRead += (long) read;
                // A read that returns 0 also counts as the start of reading, because only -1 is
                // treated as the end.
                this.reportUserReadStart();
            }
            return read;
        } catch (IOException e) {
            this.connection.updateException(e);
            throw e;
        }
    }

    public synchronized void reset() throws IOException {
        try {
            this.wrappedStream.reset();
        } catch (IOException e) {
            this.connection.updateException(e);
            throw e;
        }
    }

    /**
     * The skipped byte count returned here is not added to bytesRead.
     */
    public long skip(long byteCount) throws IOException {
        try {
            return this.wrappedStream.skip(byteCount);
        } catch (IOException e) {
            this.connection.updateException(e);
            throw e;
        }
    }
}
