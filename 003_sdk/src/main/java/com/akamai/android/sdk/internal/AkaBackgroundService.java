package com.akamai.android.sdk.internal;

import android.content.Context;
import android.text.TextUtils;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.akamai.android.sdk.db.AnaDbVacuumWorker;
import com.akamai.android.sdk.util.AnaDiskUtils;
import com.akamai.android.sdk.util.AnaUtils;

import java.io.File;

/**
 * Hands the SDK's background jobs to WorkManager: full and cache syncs ({@link AkaSyncController}),
 * the cache clear ({@link AkaClearCacheController}, then {@link AnaDbVacuumWorker}) and the reset
 * for a new API key ({@link AkaResetSdkController}, then a full sync). Jobs of one unique name run
 * one after another.
 */
public class AkaBackgroundService {

    // A payload without a new configuration timestamp makes AkaSyncController run a cache sync only.
    private static final String CACHE_SYNC_PAYLOAD = "{}";
    /**
     * One per process, built from the application context.
     */
    private static AkaBackgroundService sInstance;
    private final WorkManager mWorkManager;

    private AkaBackgroundService(Context context) {
        mWorkManager = WorkManager.getInstance(context);
        // The media folder that downloads write into, made at start as AnaCacheService.setupMediaPath did.
        new File(AnaDiskUtils.getInternalStoragePath(context)).mkdirs();
    }

    public static synchronized AkaBackgroundService getInstance(Context context) {
        if (sInstance == null) {
            // The application context is kept so the singleton does not hold an activity.
            sInstance = new AkaBackgroundService(context.getApplicationContext());
        }
        return sInstance;
    }

    public void performFullSync(Context context, String notificationPayload) {
        performFullSync(context, notificationPayload, false);
    }

    /**
     * A plain request is dropped while a sync waits or runs; one with a push payload or a forced
     * config sync runs after it.
     */
    public void performFullSync(Context context, String notificationPayload, boolean allowConfigSync) {
        // A plain request has neither a push payload nor a forced config sync.
        boolean plain = TextUtils.isEmpty(notificationPayload) && !allowConfigSync;
        // The time of the push is stored before its sync is queued.
        if (!TextUtils.isEmpty(notificationPayload)) {
            AnaUtils.getSDKSharedPreferences(context).edit()
                    .putLong(AkaConstants.SETTINGS_FCM_TIMESTAMP, AnaUtils.getCurrentUTCTimeInMillis()).apply();
        }
        // KEEP drops a plain request while a sync is pending. APPEND_OR_REPLACE queues the others
        // after it, or starts a new chain if the last one failed or was cancelled.
        enqueueSync(plain ? ExistingWorkPolicy.KEEP : ExistingWorkPolicy.APPEND_OR_REPLACE,
                notificationPayload, allowConfigSync);
    }

    public void performCacheSync(Context context) {
        enqueueSync(ExistingWorkPolicy.APPEND_OR_REPLACE, CACHE_SYNC_PAYLOAD, false);
    }

    public void resetSdkForNewApiKey() {
        // The reset and the sync after it share the full-sync name, so the sync runs after the
        // reset and after any earlier sync.
        mWorkManager.enqueueUniqueWork(AkaConstants.ACTION_FULL_SYNC, ExistingWorkPolicy.APPEND_OR_REPLACE,
                new OneTimeWorkRequest.Builder(AkaResetSdkController.class).build());
        enqueueSync(ExistingWorkPolicy.APPEND_OR_REPLACE, null, false);
    }

    public boolean clearCache() {
        mWorkManager.enqueueUniqueWork(AkaConstants.ACTION_CLEAR_CACHE, ExistingWorkPolicy.APPEND_OR_REPLACE,
                new OneTimeWorkRequest.Builder(AkaClearCacheController.class).build());
        // Appended under the same name, so the vacuum runs only after the cache clear.
        mWorkManager.enqueueUniqueWork(AkaConstants.ACTION_CLEAR_CACHE, ExistingWorkPolicy.APPEND_OR_REPLACE,
                new OneTimeWorkRequest.Builder(AnaDbVacuumWorker.class).build());
        // Returns once the work is queued, before the cache is cleared.
        return true;
    }

    private void enqueueSync(ExistingWorkPolicy policy, String notificationPayload, boolean allowConfigSync) {
        Data input = new Data.Builder()
                .putString(AkaSyncController.NOTIFICATION, notificationPayload)
                .putBoolean(AkaSyncController.ALLOW_CONFIG_SYNC, allowConfigSync)
                .build();
        // Syncs wait for a network connection. The reset and the cache clear have no such
        // constraint.
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        mWorkManager.enqueueUniqueWork(AkaConstants.ACTION_FULL_SYNC, policy,
                new OneTimeWorkRequest.Builder(AkaSyncController.class).setInputData(input).setConstraints(constraints).build());
    }
}
