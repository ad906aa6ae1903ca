/*
 * Runs one sync pass for WorkManager each time it executes. doWork reads a notification type and
 * an allowConfigSync flag from the input data and fails at once when there is no network. It then
 * runs either a full sync (web analytics upload, config fetch and apply, then cache sync) or a
 * cache sync alone. A cache sync is gated by the SDK being enabled and by the download policy. It
 * broadcasts start, records the fill time, downloads segment metadata, parses it into the database
 * only if that download succeeded, downloads web content, and broadcasts done.
 */
package com.akamai.android.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.util.AnaUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Worker that runs the config and cache sync.
 */

public class AkaSyncController extends Worker implements ICacheSyncController {

    public static final String LOG_TAG = "AkaSyncController";
    /**
     * Input-data keys: NOTIFICATION holds the notification type string, and ALLOW_CONFIG_SYNC
     * forces a full sync when true.
     */
    final static String NOTIFICATION = "Notification";
    final static String ALLOW_CONFIG_SYNC = "allowConfigSync";
    private Context mContext;
    private final AkaWebContentDownloader mWebContentDownloader;
    private final AkaSegmentManifestDownloader mSegmentManifestDownloader;
    private final AnaDownloadPolicyManager mDownloadPolicyManager;

    /**
     * The web content downloader and policy manager are created per worker. The segment manifest
     * downloader comes from the shared getInstance.
     */
    public AkaSyncController(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        mContext = context;
        mWebContentDownloader = new AkaWebContentDownloader(context);
        mSegmentManifestDownloader = AkaSegmentManifestDownloader.getInstance(context);
        mDownloadPolicyManager = new AnaDownloadPolicyManager(context);
    }


    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        // This is null when the work request did not set the key; the value is passed as-is to
        // AkaConfigHandler.isConfigSyncAllowed.
        String notificationType = getInputData().getString(NOTIFICATION);
        boolean allowConfigSync = getInputData().getBoolean(ALLOW_CONFIG_SYNC, false);

        try {
            // Without a network the work is reported as failed, and neither sync path runs.
            if (!mDownloadPolicyManager.isNetworkAvailable()) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": No network available");
                return ListenableWorker.Result.failure();
            }

            if (AkaConfigHandler.isConfigSyncAllowed(mContext, notificationType) || allowConfigSync) {
                Logger.d("AkaSdkLogger-map", LOG_TAG + ": Performing Full sync");
                fullSync();
            } else {
                Logger.d("AkaSdkLogger-map", LOG_TAG + ": Performing Cache sync");
                cacheSync();
            }
            // Success is reported even when cacheSync returned early because the SDK was disabled
            // or the policy refused.
            return ListenableWorker.Result.success();
        } catch (Exception t) {
            Logger.e("AkaSdkLogger-map", LOG_TAG, t);
            return ListenableWorker.Result.failure();
        }
    }

    /**
     * Analytics are sent and the config is refreshed before the cache sync, so the cache sync runs
     * after the config update.
     */
    private void fullSync() {
        AkaWebAnalyticsHandler.sendWebAnalytics(mContext);
        getConfig();
        cacheSync();
    }

    private void cacheSync() {
        if (!AkaSessionHandler.isEnabled()) {
            Logger.e("AkaSdkLogger-map", LOG_TAG + ": sync: SDK is not active");
            return;
        }

        // A result of 0 means downloads are permitted. Any other code is only logged through
        // getPolicyDescription, and no broadcasts are sent.
        int result = mDownloadPolicyManager.isDownloadPermitted();
        if (result == 0) {
            mContext.sendBroadcast(AkaStatusHelper.createCacheSyncStartIntent(mContext));

            // The fill time is stored before any download starts, so last_cache_fill marks when
            // the attempt began even if a later step fails.
            updateCacheTime(System.currentTimeMillis());

            // The parser reads the segment JSON files from the data path, so it runs only after a
            // successful metadata download. Web content below is still downloaded when this step
            // fails.
            if (downloadMetadata()) {
                parseManifestAndInsertToDb();
            }

            downloadWebContent();

            mContext.sendBroadcast(AkaStatusHelper.createCacheSyncDoneIntent(mContext));
        } else {
            Logger.dd("AkaSdkLogger-map", LOG_TAG + ": fullSync, policy failure: " + AnaDownloadPolicyManager.getPolicyDescription(result));
        }
    }

    public boolean downloadMetadata() {
        return mSegmentManifestDownloader.downloadMetaData();
    }

    public void downloadWebContent() {
        mWebContentDownloader.downloadWebContent();
    }

    public void parseManifestAndInsertToDb() {
        AkaSegmentManifestParser segmentMetadataParser = new AkaSegmentManifestParser(mContext);
        segmentMetadataParser.parse();
    }

    /**
     * A null config leaves the stored config untouched. JSON and IO errors are printed and
     * swallowed, so fullSync still goes on to cacheSync.
     */
    public void getConfig() {
        try {
            AkaConfigHandler configHandler = new AkaConfigHandler(mContext);
            JSONObject configJson = configHandler.getConfig();
            if (configJson != null) {
                configHandler.updateConfig(configJson);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    private void updateCacheTime(long timeInMillis) {
        SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(mContext).edit();
        editor.putLong("last_cache_fill", timeInMillis);
        editor.apply();
    }

}
