/*
 * WorkManager job that clears SDK state in three steps: interceptor cookies, then stored counters
 * and provider tables through AkaSegmentManifestDownloader.removeData, then configuration data. An
 * exception at any step returns failure and skips the steps after it, and earlier steps are not
 * undone.
 */
package com.akamai.android.sdk.internal;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.akamai.android.sdk.Logger;

public class AkaResetSdkController extends Worker {
    public static final String LOG_TAG = "AkaResetSdkController";

    private Context mContext;

    public AkaResetSdkController(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        mContext = context;
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            AkaInterceptorHandler.removeCookies();
            AkaSegmentManifestDownloader.removeData(mContext);
            AkaConfigHandler.removeData(mContext);
            return Result.success();
        } catch (Exception e) {
            Logger.e("AkaSdkLogger-map", LOG_TAG, e);
            return Result.failure();
        }
    }
}
