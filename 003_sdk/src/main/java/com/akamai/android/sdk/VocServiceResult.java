package com.akamai.android.sdk;

import androidx.annotation.Keep;

import com.akamai.android.annotations.PublicApi;

/**
 * Results container object for synchronous operations. To control or override the value of a
 * VocServiceResult, subclass and add your own accessors thereto.
 *
 */
@Deprecated
@PublicApi
@Keep
public  class VocServiceResult {

    /**
     * The defaults describe success: error code 1 with empty strings, so a newly built result
     * reports success.
     */
    private boolean mSuccess = true;
    private String mErrorMessage = "";
    private int mErrorCode = 1;
    private String mResult = "";

    @PublicApi
    @Keep
    public VocServiceResult() {
    }

    @PublicApi
    @Keep
    public VocServiceResult(VocServiceResult res) {

        // The copy is field by field and shallow. A null res throws a NullPointerException.
        copyFrom(res);
    }

    @PublicApi
    @Keep
    public void copyFrom(VocServiceResult res) {

        this.mSuccess = res.mSuccess;
        this.mErrorMessage = res.mErrorMessage;
        this.mErrorCode = res.mErrorCode;
        this.mResult = res.mResult;
    }

    /**
     * If success=false, the errorMessage should be non-null, and contain an explanation of what
     * happened
     */
    @PublicApi
    @Keep
    public VocServiceResult(boolean success, String errorMessage) {
        mSuccess = success;
        // The error code keeps its default of 1 and the result stays empty. A null errorMessage is
        // stored as is.
        mErrorMessage = errorMessage;
    }

    /**
     * If success=false, the errorMessage should be non-null, and contain an explanation of what
     * happened, and errorCode should be &gt; 0
     */
    @PublicApi
    @Keep
    public VocServiceResult(boolean success, String errorMessage, int errorCode) {
        mSuccess = success;
        mErrorMessage = errorMessage;
        // The arguments are stored without checking them, so a failure with code 0 or a null
        // message is accepted.
        mErrorCode = errorCode;
    }

    /**
     * @return whether the operation succeeded
     */
    @PublicApi
    @Keep
    public boolean isSuccess() {return mSuccess;}


    @PublicApi
    @Keep
    public void setSuccess(boolean success) { this.mSuccess = success; }

    /**
     * A text description in the event of an error
     *
     * @return a text description of any error that may have been experienced
     */
    @PublicApi
    @Keep
    public String getErrorMessage() {
        return mErrorMessage;
    }

    @PublicApi
    @Keep
    public void setErrorMessage(String error) {
        mErrorMessage = error;
    }

    /**
     * The error code of the operation
     *
     * @return the error code
     */
    @PublicApi
    @Keep
    public int getErrorCode() {
        return mErrorCode;
    }

    @PublicApi
    @Keep
    public void setErrorCode(int error) {
        mErrorCode = error;
    }

    @PublicApi
    @Keep
    public void setResult(String result) {
        mResult = result;
    }

    @PublicApi
    @Keep
    public String getResult() {
        return mResult;
    }

    @Override
    @PublicApi
    @Keep
    public String toString() {

        // Null fields print as "null". For example, a new result prints "isSuccess: true, result:
        // , errorCode: 1, errorMsg: ".
        return "isSuccess: " + isSuccess() +
                ", result: " + getResult() +
                ", errorCode: " + getErrorCode() +
                ", errorMsg: " + getErrorMessage();
    }
}
