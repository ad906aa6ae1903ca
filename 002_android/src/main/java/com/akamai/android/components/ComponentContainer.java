/*
 * Lookup contract that returns the instance registered for a given interface class.
 */
package com.akamai.android.components;

import com.akamai.android.annotations.KeepForSdk;

@KeepForSdk
public interface ComponentContainer {
    @KeepForSdk <T> T get(Class<T> anInterface);
}
