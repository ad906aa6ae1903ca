/*
 * Holds the details of one URL request: target, response code, duration, time to first byte,
 * content size, reason phrase, timestamp, start time and any exception. All fields are public and
 * set directly. The collector passes instances to its listeners.
 */
package com.akamai.android.sdk.net;

import android.support.annotation.NonNull;

import com.akamai.android.annotations.KeepForSdk;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

@KeepForSdk
public  class AkaUrlStat {
    public URL mUrl;
    public int mResponseCode;
    public HttpURLConnection mConnection;
    public int mDuration;
    public int mTtfb;
    public long mContentSize;
    public String mReasonPhrase;
    public Date mTimeStamp;
    public long mStartTime;
    public Exception mException;

    @Override
    @NonNull
    public String toString() {
        // Lists every field except mException; the connection is shown through its own toString.
        return "AkaUrlStat{" +
                "mUrl=" + mUrl +
                ", mResponseCode=" + mResponseCode +
                ", mConnection=" + mConnection +
                ", mDuration=" + mDuration +
                ", mTtfb=" + mTtfb +
                ", mContentSize=" + mContentSize +
                ", mTimeStamp=" + mTimeStamp +
                ", mReasonPhrase='" + mReasonPhrase + '\'' +
                ", mStartTime=" + mStartTime +
                '}';
    }
}
