package com.akamai.android.exception;

import com.akamai.android.annotations.KeepForSdk;

/**
 * Exception thrown when a dependency is missing or not properly configured or implemented.
 */
@KeepForSdk
class DependencyException extends RuntimeException {

    /**
     * Constructor
     * @param message Message for exception
     */
    @KeepForSdk
    public DependencyException(String message) {
        // Unchecked, so callers may let it propagate without declaring it; subclasses reach this
        // constructor even though the class is package-private.
        super(message);
    }
}
