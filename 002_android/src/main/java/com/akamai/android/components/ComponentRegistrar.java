/*
 * Supplies one Component; ComponentRuntime collects one from each registrar it is given.
 */
package com.akamai.android.components;

import com.akamai.android.annotations.KeepForSdk;

@KeepForSdk public abstract interface ComponentRegistrar  {
    @KeepForSdk  public abstract Component<?> getComponent();
}
