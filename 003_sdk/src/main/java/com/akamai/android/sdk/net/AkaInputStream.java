/*
 * Wraps a response body stream so that reads, skips and resets pass straight through. Along the
 * way it counts the bytes returned and tells the owning AkaURLConnection once when the first data
 * arrives and once when the body ends or is closed. It also reports each IOException to the
 * connection before rethrowing it. When the connection allows universal caching, the constructor
 * marks the start of the stream. On close, a body read to its end and under the buffer limit is
 * rewound and handed to a background handler, which saves it through AnaDownloadManager and then
 * closes it; any other body is closed directly.
 */
package com.akamai.android.sdk.net;

import androidx.annotation.NonNull;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.internal.AkaSessionHandler;
import com.akamai.android.sdk.internal.AnaDownloadManager;
import com.akamai.android.sdk.util.AnaUtils;

import java.io.IOException;
import java.io.InputStream;

class AkaInputStream extends InputStream {

    /**
     * Upper bound in bytes for a body that can be rewound and saved; a body of 3,000,000 bytes or
     * more is never saved.
     */
    public static final long FOREGROUND_CACHE_BUFFER_LIMIT = 3000000L;
    private static final String LOG_TAG_MAP = "AkaSdkLogger-map";
    private final InputStream mInputStream;
    /**
     * One-shot flags: end of stream seen, close already run, start callback sent, completion
     * callback sent.
     */
    private boolean mIsEndOfStream, mIsStreamClosed, mReadStart, mReadComplete;
    private final AkaURLConnection mParent;
    private long mBytesRead = 0;
    private static final String LOG_TAG = "AkaInpStream";

    public AkaInputStream(InputStream in, AkaURLConnection parent) {
        mInputStream = in;
        // The mark limit is one past the buffer limit, so the mark stays valid for every count
        // that passes isWithinCacheableBounds. For example, after 2,999,999 bytes a reset still
        // returns to byte 0.
        if (mInputStream.markSupported() && parent.shouldAddToUniversalCache()) {
            mInputStream.mark((int) FOREGROUND_CACHE_BUFFER_LIMIT + 1);
        }
        mParent = parent;
    }

    @Override
    public int read() throws IOException {
        try {
            int data = mInputStream.read();
            // A -1 result marks end of stream and fires the completion callback; any other result
            // counts one byte and may fire the start callback.
            if (data == -1) {
                mIsEndOfStream = true;
                onReadComplete();
            } else {
                mBytesRead++;
                onReadStart();
            }
            return data;
        } catch (IOException e) {
            mParent.updateException(e);
            throw e;
        }
    }

    @Override
    public int available() throws IOException {
        try {
            return mInputStream.available();
        } catch (IOException e) {
            mParent.updateException(e);
            throw e;
        }
    }

    @Override
    public void close() throws IOException {
        // Called before the closed check so the parent learns the byte count even when the caller
        // closes before the end; onReadComplete itself fires only once.
        onReadComplete();
        // Repeated close calls return here, so the save task is submitted at most once.
        if (mIsStreamClosed) return;
        mIsStreamClosed = true;
        if (!mParent.shouldAddToUniversalCache()) {
            Logger.dd(LOG_TAG_MAP, LOG_TAG
                    + ": Universal caching, shouldAddToUniversalCache: false, url: "
                    + mParent.mUrl_toString);
            mInputStream.close();
            return;
        }
        boolean isMarked = false;
        if (isWithinCacheableBounds(mBytesRead)) {
            isMarked = true;
        } else {
            Logger.dd(LOG_TAG_MAP, LOG_TAG
                    + ": Universal caching, outside bounds, skip: " + mBytesRead);
        }

        // Both conditions are needed: a body closed before end of stream was read only in part,
        // and a count outside the bounds may have passed the mark limit.
        if (isMarked && mIsEndOfStream) {
            try {
                // Rewinds to the mark set in the constructor, so the task reads the body from its
                // first byte. The stream stays open here; the task's finally block closes it, or
                // the catch below does if reset or submit throws.
                mInputStream.reset();
                AnaDownloadManager anaDownloadManagerInstance =
                        AnaDownloadManager.getInstance(mParent.mAccelerator.getAppContext());
                anaDownloadManagerInstance.getForegroundCacheHandler().submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Checked when the task runs, not at close time, so an SDK turned off
                            // in between stops the save.
                            if (!AkaSessionHandler.isEnabled()) {
                                Logger.dd(LOG_TAG_MAP, LOG_TAG
                                        + ": Universal caching, SDK is not active, skip");
                                return;
                            }
                            /* Do feed fetch */
                            mParent.mAccelerator.getFeedManager().getFeedID(mParent.mUrl_toString);
                            // The response headers decide whether the body may be saved; if not,
                            // the stream is only closed in finally.
                            AkaResponseHeaderParser headerParser = new AkaResponseHeaderParser(
                                    mParent.getResponseHeaders(true));
                            if (headerParser.canDownload()) {
                                downloadContent(headerParser);
                            } else {
                                Logger.dd(LOG_TAG_MAP, LOG_TAG
                                        + ": Universal caching: Content not downloadable, url: "
                                        + mParent.mUrl_toString);
                            }
                        } catch (Exception e) {
                            Logger.e(LOG_TAG_MAP, LOG_TAG + ": Universal caching: ex: " + e);
                        } finally {
                            closeStreamSilently();
                        }
                    }
                });
            } catch (Exception e) {
                Logger.dd(LOG_TAG_MAP, LOG_TAG + ": Universal caching: inpstrm reset ex: " +
                        e);
                closeStreamSilently();
            }
        } else {
            Logger.dd(LOG_TAG_MAP, LOG_TAG + ": InpStrm isMarked: " + isMarked + ", isEOF: "
                    + mIsEndOfStream);
            mInputStream.close();
        }
    }

    @Override
    public void mark(int readlimit) {
        mInputStream.mark(readlimit);
    }

    @Override
    public boolean markSupported() {
        return mInputStream.markSupported();
    }

    @Override
    public int read(@NonNull byte[] buffer) throws IOException {
        try {
            // Goes through the three-argument read so counting, end detection and callbacks apply
            // here too.
            int nBytes = read(buffer, 0, buffer.length);
            return nBytes;
        } catch (IOException e) {
            mParent.updateException(e);
            throw e;
        }
    }

    @Override
    public int read(@NonNull byte[] buffer, int offset, int count) throws IOException {
        try {
            int nBytes = mInputStream.read(buffer, offset, count);
            if (nBytes == -1) {
                mIsEndOfStream = true;
                onReadComplete();
            } else {
                mBytesRead += nBytes;
                // A read returning 0, for example with count 0, still fires the start callback.
                onReadStart();
            }
            return nBytes;
        } catch (IOException e) {
            mParent.updateException(e);
            throw e;
        }
    }

    @Override
    public synchronized void reset() throws IOException {
        try {
            mInputStream.reset();
        } catch (IOException e) {
            mParent.updateException(e);
            throw e;
        }
    }

    @Override
    public long skip(long byteCount) throws IOException {
        try {
            long nBytes = mInputStream.skip(byteCount);
            return nBytes;
        } catch (IOException e) {
            mParent.updateException(e);
            throw e;
        }
    }

    /**
     * mReadComplete makes the parent receive exactly one completion, from whichever of end of
     * stream or close comes first, carrying the byte count at that moment.
     */
    private void onReadComplete() {
        if (!mReadComplete) {
            mReadComplete = true;
            if (null != mParent) {
                mParent.onReadComplete(mBytesRead);
            }
        }
    }

    private void closeStreamSilently() {
        if (mInputStream != null) {
            try {
                mInputStream.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Sends the UTC time of the first read that did not report end of stream, once per stream.
     */
    private void onReadStart() {
        if (!mReadStart) {
            mReadStart = true;
            if (null != mParent) {
                mParent.onUserReadStart(AnaUtils.getCurrentUTCTimeInMillis());
            }
        }
    }

    private void downloadContent(AkaResponseHeaderParser headerParser) throws IOException {
        Logger.dd(LOG_TAG_MAP, LOG_TAG + ": Universal caching: saving url: "
                + mParent.mOriginalUrl_toString);

        AnaDownloadManager anaDownloadManager = AnaDownloadManager.getInstance(
                mParent.mAccelerator.getAppContext());
        // Passes the rewound stream together with mBytesRead, the body length already counted
        // through the caller's reads.
        anaDownloadManager.downloadFromInputStream(mParent.mOriginalUrl_toString, mInputStream,
                headerParser, mBytesRead);
    }

    private boolean isWithinCacheableBounds(long bytesRead) {
        // Example: 0 bytes fails the first test, so an empty body is never saved; 3,000,000 fails
        // the second; a stream without mark support always fails.
        return bytesRead > 0 && (bytesRead < AkaInputStream.FOREGROUND_CACHE_BUFFER_LIMIT)
                && mInputStream.markSupported();
    }
}
