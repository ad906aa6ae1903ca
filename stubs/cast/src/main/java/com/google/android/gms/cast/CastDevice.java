/*
 * Stand-in for Google Cast's CastDevice (served only as an AAR): the device a route carries in its
 * extras under "device_name".
 */
package com.google.android.gms.cast;

import android.os.Bundle;

public class CastDevice {
    private final String mName;

    private CastDevice(String name) {
        mName = name;
    }

    public static CastDevice getFromBundle(Bundle extras) {
        String name = extras == null ? null : extras.getString("device_name");
        return name == null ? null : new CastDevice(name);
    }

    @Override
    public String toString() {
        return mName;
    }
}
