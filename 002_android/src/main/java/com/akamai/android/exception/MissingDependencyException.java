package com.akamai.android.exception;

import com.akamai.android.annotations.KeepForSdk;

/**
 * Exception thrown when dependencies are missing at runtime
 */
@KeepForSdk
public class MissingDependencyException extends DependencyException {

    /**
     * Constructor
     * @param message Message for exception
     */
    @KeepForSdk
    public MissingDependencyException(String message) {
        // Being a DependencyException, a catch of the parent type also catches this one.
        super(message);
    }
}
