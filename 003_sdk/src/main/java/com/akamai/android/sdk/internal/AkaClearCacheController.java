/*
 * Background job that wipes the SDK cache by running the cache handler's full clear outside the
 * caller's thread.
 */
package com.akamai.android.sdk.internal;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.akamai.android.sdk.Logger;

public class AkaClearCacheController extends Worker {

    public static final String LOG_TAG = "AkaClearCacheController";
    private Context mContext;

    public AkaClearCacheController(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        mContext= context;
    }

    @NonNull
    @Override
    public Result doWork() {

        // An exception becomes Result.failure(), which WorkManager does not retry, rather than a
        // crash of the worker thread.
        try {
            AkaCacheHandler.clearCache(mContext, false);
            return Result.success();
        } catch (Exception e) {
            Logger.e("AkaSdkLogger-map", LOG_TAG, e);
            return Result.failure();
        }
    }
}
