/*
 * Stand-in for the IMA ads SDK's AdError (the SDK is served only as an AAR).
 */
package com.google.ads.interactivemedia.v3.api;

public class AdError extends Exception {
    private final int mCode;

    AdError(int code, String message) {
        super(message);
        mCode = code;
    }

    public Integer getErrorCode() {
        return mCode;
    }
}
