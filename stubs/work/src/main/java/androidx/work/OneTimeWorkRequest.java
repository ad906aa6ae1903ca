/*
 * Stand-in for androidx.work's OneTimeWorkRequest (WorkManager is served only as an AAR): one run
 * of a worker class with its input and constraints.
 */
package androidx.work;

/**
 * Builds a request holding a worker class, input and constraints; unlike androidx.work's, it
 * extends no WorkRequest and has no id.
 */
public final class OneTimeWorkRequest {
    final Class<? extends ListenableWorker> mWorkerClass;
    final Data mInputData;
    final Constraints mConstraints;

    OneTimeWorkRequest(Builder builder) {
        mWorkerClass = builder.mWorkerClass;
        mInputData = builder.mInputData;
        mConstraints = builder.mConstraints;
    }

    public static final class Builder {
        private final Class<? extends ListenableWorker> mWorkerClass;
        private Data mInputData = new Data.Builder().build();
        private Constraints mConstraints = new Constraints.Builder().build();

        public Builder(Class<? extends ListenableWorker> workerClass) {
            mWorkerClass = workerClass;
        }

        public Builder setInputData(Data inputData) {
            mInputData = inputData;
            return this;
        }

        public Builder setConstraints(Constraints constraints) {
            mConstraints = constraints;
            return this;
        }

        public OneTimeWorkRequest build() {
            return new OneTimeWorkRequest(this);
        }
    }
}
