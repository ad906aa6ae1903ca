package com.akamai.android.exception;

import com.akamai.android.annotations.KeepForSdk;

/**
 * Exception thrown when list of components to register is empty
 */

public class MainComponentsMissingException extends RuntimeException {

    /**
     * Constructor
     * @param message Message for exception
     */
    @KeepForSdk
    public MainComponentsMissingException(String message) { super(message); }
}
