/*
 * Stand-in for the support library's JobIntentService (android.support.v4.app), which is served
 * only as an AAR. enqueueWork creates the service, attaches it to the application context and runs
 * onHandleWork for each enqueued intent, one after another, on a background thread.
 */
package android.support.v4.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class JobIntentService extends Service {
    private static final ExecutorService sWorker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "JobIntentService");
        t.setDaemon(true);
        return t;
    });

    /**
     * jobId is ignored; the real class uses it to schedule the work as a job.
     */
    public static void enqueueWork(Context context, Class<?> cls, int jobId, Intent work) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        sWorker.execute(() -> {
            JobIntentService service;
            try {
                service = (JobIntentService) cls.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Cannot create " + cls, e);
            }
            service.attachBaseContext(app);
            service.onCreate();
            try {
                service.onHandleWork(work);
            } finally {
                service.onDestroy();
            }
        });
    }

    protected abstract void onHandleWork(Intent intent);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
