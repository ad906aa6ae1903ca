/*
 * Reads the meta-data of the app's ComponentDiscoveryService entry and turns each qualifying key
 * into a registrar instance, created by reflection through its no-argument constructor. Each call
 * builds a fresh list, and nothing is cached between calls.
 */
package com.akamai.android.components;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.akamai.android.annotations.KeepForSdk;
import com.akamai.android.sdk.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the registrars named in the meta-data of {@link ComponentDiscoveryService}: key
 * "com.akamai.android.components:&lt;registrar class&gt;", value
 * "com.akamai.android.components.ComponentRegistrar".
 */
@KeepForSdk public final class ComponentDiscovery {

    private static final String COMPONENT_KEY_PREFIX = "com.akamai.android.components:";
    private static final String COMPONENT_SENTINEL_VALUE = ComponentRegistrar.class.getName();

    private final Context context;

    private ComponentDiscovery(Context aContext) {
        this.context = aContext;
    }

    @KeepForSdk public static ComponentDiscovery forContext(Context aContext) {
        return new ComponentDiscovery(aContext);
    }

    /**
     * A registrar that cannot be created is logged and skipped; no meta-data gives an empty list.
     */
    @KeepForSdk public List<ComponentRegistrar> discover() {
        List<ComponentRegistrar> registrars = new ArrayList<>();
        Bundle metaData = null;
        try {
            // A missing service declaration is logged and then handled like absent meta-data.
            metaData = context.getPackageManager().getServiceInfo(
                new ComponentName(context, ComponentDiscoveryService.class),
                PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e("ComponentDiscovery", "ComponentDiscoveryService is not declared", e);
        }
        if (metaData == null) {
            return registrars;
        }
        for (String key : metaData.keySet()) {
            // A key needs both the prefix and the exact sentinel value; any other key or value is
            // ignored.
            if (!key.startsWith(COMPONENT_KEY_PREFIX)
                || !COMPONENT_SENTINEL_VALUE.equals(metaData.get(key))) {
                continue;
            }
            // For example, the key "com.akamai.android.components:a.b.Reg" yields the class name
            // "a.b.Reg".
            String className = key.substring(COMPONENT_KEY_PREFIX.length());
            try {
                Class<?> registrarClass = Class.forName(className);
                if (ComponentRegistrar.class.isAssignableFrom(registrarClass)) {
                    // The class needs a no-argument constructor. Any reflection failure, including
                    // a class that cannot be found, lands in the catch below.
                    registrars.add((ComponentRegistrar) registrarClass.getDeclaredConstructor().newInstance());
                } else {
                    Logger.e("ComponentDiscovery", className + " is not a ComponentRegistrar");
                }
            } catch (Exception e) {
                Logger.e("ComponentDiscovery", "Could not create registrar " + className, e);
            }
        }
        // Registrars come in the bundle's key order, which this code does not fix.
        return registrars;
    }
}
