/*
 * Stand-in for androidx.work's WorkManager, which is served only as an AAR. It runs each enqueued
 * request for real on a background executor: it waits until the request's network constraint is
 * met, creates the worker by reflection with (Context, WorkerParameters), hands it the input Data
 * and calls doWork(). Requests of one unique name run one after another.
 */
package androidx.work;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WorkManager {
    private static final String TAG = "WorkManager";
    private static WorkManager sInstance;

    private final Context mContext;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, TAG);
        t.setDaemon(true);
        return t;
    });
    private final Map<String, CompletableFuture<Void>> mUniqueWork = new HashMap<>();

    private WorkManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized WorkManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new WorkManager(context);
        }
        return sInstance;
    }

    public synchronized void enqueueUniqueWork(String uniqueWorkName, ExistingWorkPolicy policy,
            OneTimeWorkRequest request) {
        CompletableFuture<Void> unfinished = mUniqueWork.get(uniqueWorkName);
        if (unfinished == null || unfinished.isDone()) {
            unfinished = CompletableFuture.completedFuture(null);
        } else if (policy == ExistingWorkPolicy.KEEP) {
            return;
        }
        // Kept only in memory; real WorkManager persists work across process restarts.
        mUniqueWork.put(uniqueWorkName, unfinished.thenRunAsync(() -> run(request), mExecutor));
    }

    private void run(OneTimeWorkRequest request) {
        try {
            while (request.mConstraints.mRequiredNetworkType == NetworkType.CONNECTED && !isConnected()) {
                Thread.sleep(1000);
            }
            // Only Worker subclasses work here; the real one also runs any ListenableWorker.
            Worker worker = (Worker) request.mWorkerClass
                    .getConstructor(Context.class, WorkerParameters.class)
                    .newInstance(mContext, new WorkerParameters(request.mInputData));
            Log.d(TAG, request.mWorkerClass.getName() + ": " + worker.doWork());
        } catch (Exception e) {
            Log.e(TAG, request.mWorkerClass.getName() + " failed", e);
        }
    }

    private boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
