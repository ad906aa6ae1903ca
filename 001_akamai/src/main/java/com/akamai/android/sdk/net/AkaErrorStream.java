/*
 * Wraps a connection's error stream to count the bytes consumed and report two events to the
 * owning AkaURLConnection. The first is the first successful read, stamped with the current UTC
 * time in milliseconds. The second is the end of reading, with the total byte count. Each event
 * fires at most once, and completion is reported on end of stream or on close, whichever comes
 * first.
 */
package com.akamai.android.sdk.net;

import android.support.annotation.NonNull;

import com.akamai.android.sdk.util.AnaUtils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class AkaErrorStream extends FilterInputStream {
    /**
     * Latch flags that keep each connection callback to a single delivery, even after repeated
     * reads or closes.
     */
    private boolean readCompleted;
    private boolean userReadStarted;
    private long bytesRead = 0;
    private AkaURLConnection connection;

    public AkaErrorStream(InputStream in, AkaURLConnection connection) {
        super(in);
        this.connection = connection;
    }

    /**
     * Completion is reported before closing, so a caller that stops early still delivers the bytes
     * counted so far. Any exception from the callback or the close is swallowed.
     */
    @Override
    public void close() {
        try {
            notifyReadComplete();
            super.close();
        } catch (Exception e) {
            //No-op
        }
    }

    @Override
    public int read() throws IOException {

        int read = super.read();

        if(read == -1){
            notifyReadComplete();
        }  else {
            bytesRead++;
            notifyUserReadStart();
        }

        return read;
    }

    @Override
    public int read(@NonNull byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    /**
     * A zero-length read returns 0, which adds nothing to the count but still marks the read
     * start. For example, reads of 100 and 50 bytes followed by -1 report 150.
     */
    @Override
    public int read(@NonNull byte[] buffer, int offset, int count) throws IOException {
        int read = super.read(buffer, offset, count);

        if(read == -1){
            notifyReadComplete();
        }  else {
            bytesRead += read;
            notifyUserReadStart();
        }

        return read;
    }

    private void notifyReadComplete() {
        if(!readCompleted) {
            readCompleted = true;
            if(connection != null) {
                connection.onReadComplete(bytesRead);
            }
        }
    }

    private void notifyUserReadStart() {
        if(!userReadStarted) {
            userReadStarted = true;
            if(connection != null) {
                connection.onUserReadStart(AnaUtils
                        .getCurrentUTCTimeInMillis());
            }
        }
    }
}
