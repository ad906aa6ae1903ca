/*
 * Reacts to system and SDK broadcasts by starting cache and download work. Each action has one
 * switch branch: Wi-Fi and power connection lead to a periodic cache fill, boot and storage mount
 * or unmount events update removable-storage state and notify storage observers, SDK push messages
 * trigger a sync, and download requests start feed downloads. Work for AnaCacheService goes
 * through startCacheService, which enqueues it instead of running it inside the receiver; other
 * longer work runs on new threads.
 */
package com.akamai.android.sdk.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.util.AnaDiskUtils;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.io.File;

public class AnaBroadcastReceiver extends BroadcastReceiver {

    /**
     * Created with the looper of the thread that constructs the receiver; used only for the
     * delayed Wi-Fi check.
     */
    private Handler handler = new Handler();

    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        final SharedPreferences sharedPreferences = AnaUtils.getSDKSharedPreferences(context);

        if (null != action) {
            final String sdCardPath = VocUtils.getMediaPath(context, null);
            switch (action) {
                case "android.net.wifi.STATE_CHANGE":
                    ConnectivityManager connectivityManager = (ConnectivityManager)
                            context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                    // Only a connected Wi-Fi network schedules the fill; it is posted 300000 ms
                    // (five minutes) later and Wi-Fi is checked again then, so a connection that
                    // has dropped by that time starts nothing.
                    if (networkInfo != null && networkInfo.isConnected() && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)) {
                        // The Thread object serves only as a Runnable; its run() executes on the
                        // handler's thread and no new thread is started.
                        handler.postDelayed(new Thread() {
                            @Override
                            public void run() {
                                if(AnaUtils.isWifiConnected(context)) {
                                    startCacheService(context, "com.akamai.anaina.PERIODIC_FILL_CACHE", "");
                                }
                            }
                        }, 300000);
                    }

                    break;
                case "android.intent.action.BOOT_COMPLETED":
                    String oldSdCardPath = sharedPreferences.getString("sdcardAvailable", "");
                    // A removable-card path recorded earlier while no removable storage is present
                    // at boot means the card is gone, so its data is handled as removed.
                    if (!TextUtils.isEmpty(oldSdCardPath) && TextUtils.isEmpty(AnaDiskUtils.getRemovableStoragePath(context, false))) {
                        AnaUtils.handleBadStorageRemoval(context, oldSdCardPath);
                    }
                    break;
                case "android.intent.action.MEDIA_MOUNTED":
                    try {
                        Uri uri1 = intent.getData();
                        String primarySDcardPath = Environment.getExternalStorageDirectory().getPath();
                        // Both paths get a trailing '/' so the comparison does not depend on how
                        // each was written.
                        if (!primarySDcardPath.endsWith("/")) {
                            primarySDcardPath += "/";
                        }
                        String mountedSdcardPath1 = uri1.getPath();
                        if (!mountedSdcardPath1.endsWith("/")) {
                            mountedSdcardPath1 += "/";
                        }
                        // Only a volume other than primary external storage is treated as a
                        // removable card, and its app-specific files directory is checked.
                        if (!mountedSdcardPath1.equals(primarySDcardPath)) {
                            final String dirPath = mountedSdcardPath1 + "Android/data/" + context.getPackageName() + "/files/";
                            File dir = new File(dirPath);
                            if (dir.exists() && dir.isDirectory()) {
                                // The cache manager takes over the card only when no card is
                                // recorded yet, on a new thread with the application context.
                                if (TextUtils.isEmpty(sharedPreferences.getString("sdcardAvailable", ""))) {
                                    AnaDiskUtils.getRemovableStoragePath(context, true);
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            AnaCacheManager cacheManager = AnaCacheManager.createAnaCacheManager(context.getApplicationContext());
                                            cacheManager.handleSDCardMount(dirPath);
                                        }
                                    }).start();
                                }
                            } else {
                                // A card without the directory gets it created but is not handed
                                // to the cache manager.
                                if (!dir.exists()) {
                                    dir.mkdirs();
                                }
                            }
                        }
                        // Observers hear STORAGE_ADDED for every mount that gets here without an
                        // exception, primary storage included.
                        AnaRemovableStorageHandler.getInstance().notifyObservers(AnaRemovableStorageActionObservable.AnaRemovableStorageActions.STORAGE_ADDED);
                    } catch (Exception e) {
                        Logger.e("AnaBroadcastReceiver: " + e.getMessage());
                    }
                    break;
                case "android.intent.action.MEDIA_UNMOUNTED":
                    Uri uri = intent.getData();
                    StringBuilder mountedSdcard = null;
                    try {
                        // The unmounted volume's files path is built without normalising slashes,
                        // and STORAGE_REMOVED is sent only when it differs from the current media
                        // path; a missing data Uri throws NullPointerException, which is only
                        // logged.
                        mountedSdcard = new StringBuilder(uri.getPath());
                        mountedSdcard.append("/Android/data/" + context.getPackageName() + "/files/");
                        AnaUtils.handleBadStorageRemoval(context, mountedSdcard.toString());
                        // notify observers that an sdcard was removed
                        if (!sdCardPath.equals(mountedSdcard.toString()))
                            AnaRemovableStorageHandler.getInstance().notifyObservers(AnaRemovableStorageActionObservable.AnaRemovableStorageActions.STORAGE_REMOVED);
                    } catch (NullPointerException e) {
                        Logger.e("AnaBroadcastReceiver: " + e.getMessage());
                    }

                    break;
                case "com.google.android.c2dm.intent.RECEIVE":
                    String pushConfig = "";
                    // Push messages are handled only when they carry the SDK's extra; its payload
                    // is forwarded to the service for a sync.
                    if (intent.hasExtra("com.akamai.vocsdk")) {
                        pushConfig = intent.getStringExtra("com.akamai.vocsdk");
                        Logger.dd("AnaBroadcastReceiver: Gcm rcv Prepare sync " + pushConfig);
                        startCacheService(context, "com.akamai.anaina.PREPARE_SYNC", pushConfig);
                    } else {
                        Logger.dd("AnaBroadcastReceiver: Not a sdk Gcm, skipping");
                    }
                    break;
                case "com.akamai.anaina.ACTION_DOWNLOAD_FEEDS":
                    final String[] fillCacheIds = intent.getStringArrayExtra("fillcacheids");
                    final boolean showNotification = intent.getBooleanExtra("show_notification", true);
                    // While a sync runs and there are fewer free download threads than requested
                    // ids, the request is queued on the service instead, e.g. 3 ids with 2 free
                    // threads are enqueued.
                    if (AnaCacheService.isSyncInProgress() && AnaDownloadManager.getInstance(context).getFreeThreadCount() < fillCacheIds.length) {
                        Intent serviceIntent = new Intent(context, AnaCacheService.class);
                        serviceIntent.setAction("com.akamai.anaina.ACTION_DOWNLOAD_FEEDS");
                        serviceIntent.putExtra("fillcacheids", fillCacheIds);
                        AnaCacheService.enqueueWork(context, serviceIntent);
                        break;
                    }

                    // Otherwise the cache is filled for these ids on a new thread, honouring
                    // show_notification, which defaults to true.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            AnaCacheService.fillCacheForIds(context, fillCacheIds, showNotification);
                        }
                    }).start();
                    break;
                case "com.akamai.android.sdk.ACTION_DOWNLOAD_SINGLE_FEED":
                    int maxDuration = intent.getIntExtra("max_content_duration", 0);
                    Bundle bundle = intent.getExtras();
                    // The feed arrives nested: the feed_item extra is a Bundle whose own feed_item
                    // entry holds the AnaFeedItem.
                    Bundle bundleFeed = bundle.getParcelable("feed_item");
                    AnaFeedItem feed = (AnaFeedItem)bundleFeed.getParcelable("feed_item");
                    AnaDownloadManager downloadManager = AnaDownloadManager.getInstance(context);
                    // A feed already known to the download manager is not started again;
                    // max_content_duration defaults to 0.
                    if(!downloadManager.containsFeed(feed.getId())) {
                        downloadManager.downloadSingleFeed(feed, maxDuration);
                    }
                    break;
                case "android.intent.action.ACTION_POWER_CONNECTED":
                    startCacheService(context, "com.akamai.anaina.PERIODIC_FILL_CACHE", "");
                    break;
            }
        }
    }

    private void startCacheService(Context context, String action, String sdkConfig) {
        final Intent serviceIntent = new Intent(context, AnaCacheService.class);
        serviceIntent.setAction(action);
        // An empty config adds no extra, so periodic fills carry no payload.
        if (!TextUtils.isEmpty(sdkConfig))
            serviceIntent.putExtra("com.akamai.vocsdk", sdkConfig);
        AnaCacheService.enqueueWork(context, serviceIntent);
    }
}
