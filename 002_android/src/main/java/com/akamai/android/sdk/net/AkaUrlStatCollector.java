/*
 * Fans request start and end events out to registered listeners. The listeners sit in one static
 * set. Every method is synchronized on the single instance from getInstance, so registering,
 * removing and notifying never overlap through that instance. Notifying calls each listener in
 * turn on the caller's thread while the lock is held.
 */
package com.akamai.android.sdk.net;

import com.akamai.android.annotations.KeepForSdk;
import com.akamai.android.sdk.Logger;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

@KeepForSdk
public class AkaUrlStatCollector {

    /**
     * Being a HashSet, adding the same listener twice keeps a single entry, and listeners are
     * called in no fixed order.
     */
    private static Set<AkaUrlStatListener> listeners = new HashSet<>();
    private static AkaUrlStatCollector instance;

    /**
     * The collector is created once and stored in instance, so each call returns the same object
     * and its lock guards the static listener set.
     */
    public synchronized static AkaUrlStatCollector getInstance() {
        if (instance == null) {
            instance = new AkaUrlStatCollector();
        }
        return instance;
    }



    /**
     * Synchronized like urlReqEnd, so a listener cannot be added or removed while this loops.
     */
    public synchronized void urlReqStart(Object sender, AkaUrlStat urlStat) {
        Iterator<AkaUrlStatListener> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            // A listener that adds or removes listeners from inside this callback changes the set
            // during iteration, and the iterator then throws ConcurrentModificationException.
            iterator.next().onHandleUrlReqStart(sender, urlStat);
        }
    }

    public synchronized void urlReqEnd(Object sender, AkaUrlStat urlStat) {
        Iterator<AkaUrlStatListener> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            iterator.next().onHandleUrlReqEnd(sender, urlStat);
        }
    }

    public synchronized void addListener(AkaUrlStatListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeListener(AkaUrlStatListener listener) {
        // On an empty set this only logs; removing a listener that is not registered leaves the
        // set unchanged.
        if (listeners.isEmpty()) {
            Logger.dd("AkaUrlStatCollector No registered listeners");
        } else {
            listeners.remove(listener);
        }
    }

    public synchronized void clearListener() {
        if (listeners.isEmpty()) {
            Logger.dd("AkaUrlStatCollector No registered listeners");
        } else {
            listeners.clear();
        }
    }

    @KeepForSdk
    public interface AkaUrlStatListener {
        @KeepForSdk
        void onHandleUrlReqStart(Object sender, AkaUrlStat urlStat);

        @KeepForSdk
        void onHandleUrlReqEnd(Object sender, AkaUrlStat urlStat);
    }
}
