/*
 * Creates a component's instance, given the container it may pull dependencies from.
 */
package com.akamai.android.components;

import com.akamai.android.annotations.KeepForSdk;

@KeepForSdk public abstract interface ComponentFactory<T> {

    @KeepForSdk public abstract T create(ComponentContainer holder);
}
