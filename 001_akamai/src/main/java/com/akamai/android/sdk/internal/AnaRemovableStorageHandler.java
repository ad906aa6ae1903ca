package com.akamai.android.sdk.internal;

import com.akamai.android.sdk.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * An internal singleton class used to broadcast to all the registered observers via callback
 *  methods when there is an event on the removable storage.
 */
public class AnaRemovableStorageHandler implements AnaRemovableStorageActionObservable {

    private static final String logTag = AnaRemovableStorageHandler.class.getSimpleName();
    /**
     * Created lazily on the first getInstance call; all access to it goes through the synchronized
     * accessor.
     */
    private static AnaRemovableStorageHandler instance = null;

    /**
     * Stays null until the first successful register, so unregister and notifyObservers must treat
     * null as "no observers".
     */
    private List<AnaRemovableStorgeActionObserver> observers = null;

    private AnaRemovableStorageHandler() {

    }

    /**
     * Gets the singleton instance of {@code AnaRemovableStorageActionObservable}.
     * @return the singleton instance of {@code AnaRemovableStorageActionObservable}.
     */
    public static synchronized AnaRemovableStorageHandler getInstance() {
        if(instance == null)
            instance = new AnaRemovableStorageHandler();

        return instance;
    }
    /**
     * @see AnaRemovableStorgeActionObserver
     * @param observer the observer to be added.
     * @return true if the passed observer is added to the list of observers, false otherwise.
     */
    @Override
    public synchronized boolean register(AnaRemovableStorgeActionObserver observer) {
        boolean result = true;
        // A null observer is rejected up front so notifyObservers never calls a method on a null
        // entry.
        if (observer != null) {
            try {
                if (observers == null) {
                    observers = new ArrayList<AnaRemovableStorgeActionObserver>();
                }

                // Duplicates are not checked; an observer registered twice is notified twice per
                // event.
                observers.add(observer);
            } catch (IllegalArgumentException ile) {
                result = false;
                Logger.e(logTag + ": " + ile.getMessage());
            }
        } else {
            result = false;
        }

        return result;
    }
    /**
     * @see AnaRemovableStorgeActionObserver
     * @param observer the observer to be removed.
     * @return true if the passed observer is removed from the list of observers, false otherwise.
     */
    @Override
    public synchronized boolean unregister(AnaRemovableStorgeActionObserver observer) {
        // Returns true whenever the list exists, even if the observer was never registered.
        boolean result = true;
        if (observer != null && observers != null) {
            observers.remove(observer);
        } else {
            result = false;
        }

        return result;
    }
    /**
     * Notifies all the observers about the removable storage activity any particular action is set.
     * @see AnaRemovableStorgeActionObserver
     * @param removableStorageAction the action that has happened on the removable storage
     */
    @Override
    public synchronized void notifyObservers(AnaRemovableStorageActions removableStorageAction) {
        if (observers == null) {
            return;
        }

        // Holding this object's lock while calling out means an observer that registers or
        // unregisters from its callback on this same thread changes the list mid-iteration and
        // fails.
        for (AnaRemovableStorgeActionObserver observer : observers) {
            switch (removableStorageAction) {
                case STORAGE_ADDED:
                    observer.removableStorageAdded();
                    break;
                case STORAGE_REMOVED:
                    // The flag tells observers whether the removed storage was the one currently
                    // enabled.
                    observer.removableStorageRemoved(false);
                    break;
                case ENABLED_STORAGE_REMOVED:
                    observer.removableStorageRemoved(true);
                    break;
                default:
                    break;
            }
        }
    }
}
