/*
 * Holds one component instance. The EMPTY_LOCK sentinel marks an unset value, and get throws
 * IllegalStateException only while that sentinel remains. The constructor always stores its
 * argument, null included, so every wrapper it builds counts as initialized.
 */
package com.akamai.android.components;

import android.support.annotation.VisibleForTesting;

import com.akamai.android.annotations.KeepForSdk;

@KeepForSdk public class InstanceWrapper<T> {

    private static final Object EMPTY_LOCK = new Object();

    private volatile Object instance = EMPTY_LOCK;

    @VisibleForTesting InstanceWrapper(T anInstance) {
        instance = anInstance;
    }

    @KeepForSdk public T get() {
        if (isInitialized()) {
            return (T) instance;
        } else {
            throw new IllegalStateException("Instance is not intialized");

        }
    }

    @VisibleForTesting
    /*package*/ boolean isInitialized() {
        return instance != EMPTY_LOCK;
    }

}
