package com.akamai.android.components;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.akamai.android.annotations.KeepForSdk;

/**
 * Service that does not support binding; {@link #onBind(Intent)} always returns null.
 */
@KeepForSdk public class ComponentDiscoveryService extends Service {

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
