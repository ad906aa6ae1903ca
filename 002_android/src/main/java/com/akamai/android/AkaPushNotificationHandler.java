/*
 * Callback contract: implementations receive a push notification's string key/value map and return
 * a boolean result.
 */
package com.akamai.android;

import android.support.annotation.NonNull;

import com.akamai.android.annotations.KeepForSdk;

import java.util.Map;

@KeepForSdk public abstract interface AkaPushNotificationHandler {

    @KeepForSdk
    public abstract boolean handlePushNotification(@NonNull Map<String, String> aMap);
}
