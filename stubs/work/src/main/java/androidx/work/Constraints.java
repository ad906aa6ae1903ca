/*
 * Stand-in for androidx.work's Constraints (WorkManager is served only as an AAR): the network a
 * request waits for before it runs.
 */
package androidx.work;

public final class Constraints {
    final NetworkType mRequiredNetworkType;

    Constraints(NetworkType requiredNetworkType) {
        mRequiredNetworkType = requiredNetworkType;
    }

    public static final class Builder {
        private NetworkType mRequiredNetworkType = NetworkType.NOT_REQUIRED;

        public Builder setRequiredNetworkType(NetworkType networkType) {
            mRequiredNetworkType = networkType;
            return this;
        }

        public Constraints build() {
            return new Constraints(mRequiredNetworkType);
        }
    }
}
