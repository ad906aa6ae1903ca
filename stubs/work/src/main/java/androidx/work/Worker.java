/*
 * Stand-in for androidx.work's Worker (WorkManager is served only as an AAR): a worker whose
 * doWork() WorkManager calls on a background thread.
 */
package androidx.work;

import android.content.Context;

public abstract class Worker extends ListenableWorker {

    public Worker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public abstract Result doWork();
}
