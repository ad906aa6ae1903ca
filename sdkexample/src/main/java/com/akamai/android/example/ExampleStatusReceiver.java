package com.akamai.android.example;

import android.content.Context;
import android.util.Log;

import com.akamai.android.sdk.VocStatusReceiver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The app's receiver of the SDK's status broadcasts: it logs each status and keeps it for the screen. */
public class ExampleStatusReceiver extends VocStatusReceiver {

    /** The statuses received so far, oldest first. */
    public static final List<String> RECEIVED = new CopyOnWriteArrayList<>();

    /**
     * RECEIVED is copy-on-write, so a reader can iterate it while broadcasts add to it.
     */
    private static void received(String status) {
        Log.i("ExampleStatusReceiver", status);
        RECEIVED.add(status);
    }

    @Override
    protected void onCacheSynchStart(Context context) {
        received("sync start");
    }

    @Override
    protected void onCacheSynchDone(Context context) {
        received("sync done");
    }

    @Override
    protected void onManifestDownloaded(Context context) {
        received("manifest downloaded");
    }

    @Override
    protected void onNetworkQualityStatus(Context context, int status) {
        // The number is logged as the SDK sends it.
        received("network quality " + status);
    }
}
