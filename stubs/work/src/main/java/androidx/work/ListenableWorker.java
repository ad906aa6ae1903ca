/*
 * Stand-in for androidx.work's ListenableWorker (WorkManager is served only as an AAR): the base
 * of workers, holding their input, and the Result a worker returns.
 */
package androidx.work;

import android.content.Context;

public abstract class ListenableWorker {
    private final Data mInputData;

    /**
     * appContext is dropped, unlike in the real class.
     */
    public ListenableWorker(Context appContext, WorkerParameters workerParams) {
        mInputData = workerParams.mInputData;
    }

    public final Data getInputData() {
        return mInputData;
    }

    public static final class Result {
        private final String mName;

        private Result(String name) {
            mName = name;
        }

        public static Result success() {
            return new Result("SUCCESS");
        }

        public static Result failure() {
            return new Result("FAILURE");
        }

        @Override
        public String toString() {
            return mName;
        }
    }
}
