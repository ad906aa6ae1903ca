/*
 * Registers AkaMap as a component that needs a Context and AkaOptions from the container, and tags
 * it with the library package name and version from BuildConfig.
 */
package com.akamai.android.sdk;

import android.content.Context;

import androidx.annotation.Keep;

import com.akamai.android.AkaOptions;
import com.akamai.android.annotations.AkamaiInternal;
import com.akamai.android.components.Component;
import com.akamai.android.components.ComponentContainer;
import com.akamai.android.components.ComponentFactory;
import com.akamai.android.components.ComponentInfo;
import com.akamai.android.components.ComponentRegistrar;
import com.akamai.android.components.Dependency;

/**
 * internal class for Component registration
 */
@AkamaiInternal @Keep
public class MapRegistrar implements ComponentRegistrar {

    @Override @AkamaiInternal @Keep
    public Component<?> getComponent() {
        Logger.dd("AkaSdkLogger-map", "MapRegistrar : getComponent()");
            return Component.builder(AkaMap.class)
                    .add(Dependency.required(Context.class))
                    .add(Dependency.required(AkaOptions.class))
                    .factory(new ComponentFactory<AkaMap>() {
                        @Override
                        public AkaMap create(ComponentContainer container) {
                            // The factory delegates to createMapInstance. However often the
                            // container calls it, the first Context and options build the single
                            // instance, and every later call gets that same instance back.
                            return AkaMap.createMapInstance(container.get(Context.class), container.get(AkaOptions.class));
                        }})
                    .componentInfo(new ComponentInfo(BuildConfig.LIBRARY_PACKAGE_NAME, BuildConfig.VERSION_NAME))
                    .build();
    }
}
