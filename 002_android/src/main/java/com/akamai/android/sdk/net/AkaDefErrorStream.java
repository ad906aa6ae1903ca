/*
 * Wraps a connection's error stream so that reading it reports to the owning AkaDefHttpURLConn.
 * The first successful read sends the user-read start time, and end of stream or close sends the
 * total byte count. Flags make each notification fire once, however many reads or closes follow.
 */
package com.akamai.android.sdk.net;

import android.support.annotation.NonNull;

import com.akamai.android.utils.AkaCommonUtils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Akamai debug SDK error stream wrapper
 * @hide
 */
class AkaDefErrorStream extends FilterInputStream {

    private final AkaDefHttpURLConn httpConn;
    /**
     * Running total of bytes returned, reported as the content size on completion.
     */
    private long bytesRead = 0;
    private boolean userReadStarted;
    private boolean readCompleted;

    /**
     * Constructor.
     *
     * @param in The resource.
     * @param httpConn The connection notified about read progress, may be null
     */
    public AkaDefErrorStream(InputStream in, AkaDefHttpURLConn httpConn) {
        super(in);
        this.httpConn = httpConn;
    }

    private void notifyReadComplete() {
        if (!readCompleted) {
            readCompleted = true;
            if (httpConn != null) {
                httpConn.onReadComplete(bytesRead);
            }
        }
    }

    private void notifyUserReadStart() {
        if (!userReadStarted) {
            userReadStarted = true;
            if (httpConn != null) {
                httpConn.onUserReadStart(AkaCommonUtils.getCurrentUTCTimeInMillis());
            }
        }
    }

    @Override
    public void close() {
        // Any exception from the completion callback or from closing the wrapped stream is
        // swallowed.
        try{
            notifyReadComplete();
            super.close();
        }catch (Exception e){
            //ignore exceptions here for close
        }
    }


    @Override
    public int read() throws IOException {
        int ret = super.read();
        if (ret == -1){ //end of stream
            notifyReadComplete();
        }else {
            bytesRead++;
            notifyUserReadStart();
        }

        return ret;
    }

    @Override
    public int read(@NonNull byte[] buf) throws IOException {
        // Routes through the three-argument read so counting happens in one place.
        return read(buf, 0, buf.length);
    }

    @Override
    public int read(@NonNull byte[] buf, int byteOffset, int byteCount) throws IOException {
        int ret = super.read(buf, byteOffset, byteCount);
        if (ret == -1){ //end of stream
            notifyReadComplete();
        }else {
            // A zero-byte read still counts as the start of user reading.
            bytesRead += ret;
            notifyUserReadStart();
        }

        return ret;
    }

}
