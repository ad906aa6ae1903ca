/*
 * Observer contract for removable storage events. Observables register and unregister observers,
 * reporting success as a boolean, and pass one of three actions to notifyObservers; observers
 * receive them through two callbacks.
 */
package com.akamai.android.sdk.internal;

public interface AnaRemovableStorageActionObservable {
    public enum AnaRemovableStorageActions {
        STORAGE_ADDED,
        STORAGE_REMOVED,
        ENABLED_STORAGE_REMOVED
    }

    public boolean register(AnaRemovableStorgeActionObserver observer);
    public boolean unregister(AnaRemovableStorgeActionObserver observer);
    public void    notifyObservers(AnaRemovableStorageActions action);

    public interface AnaRemovableStorgeActionObserver {
        public void removableStorageAdded();
        public void removableStorageRemoved(boolean isEnabledStorage);
    }
}
