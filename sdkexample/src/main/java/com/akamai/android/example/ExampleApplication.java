package com.akamai.android.example;

import android.app.Application;

import com.akamai.android.sdk.AkaCommon;

/** The example host app: starts the SDK. */
public class ExampleApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // This runs before any activity's onCreate, so the SDK is started before the screen reads
        // its status.
        AkaCommon.initialize(this);
    }
}
