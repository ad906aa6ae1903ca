/*
 * Runs as a WorkManager background job that has the SDK's shared database-access instance vacuum
 * its SQLite database, and reports success, or failure after logging any exception the vacuum
 * throws.
 */
package com.akamai.android.sdk.db;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.akamai.android.sdk.Logger;

/**
 * The WorkManager executes this class to run the VACUUM statement for the SQLite database of the SDK.
 */
public class AnaDbVacuumWorker extends Worker {

    public static final String LOG_TAG = "AnaDbVacuumWorker";

    private Context mContext;

    public AnaDbVacuumWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        mContext = context;
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            AnaDatabaseAccess.getInstance(mContext).vacuumDb();
            return Result.success();
        } catch (Exception e) {
            Logger.e("AkaSdkLogger-map", "AnaDbVacuumWorker Exception during vacuuming DB: ", e);
            // Returning failure rather than retry ends this run for good, and WorkManager does not
            // reschedule it.
            return Result.failure();
        }
    }
}
