/*
 * Stand-in for the Cast framework's CastContext (served only as an AAR): one per process, with no
 * Cast device reachable, so its state stays NO_DEVICES_AVAILABLE.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class CastContext {
    private static CastContext sInstance;
    private final SessionManager mSessionManager = new SessionManager();
    private final List<CastStateListener> mStateListeners = new ArrayList<>();

    public static synchronized CastContext getSharedInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CastContext();
        }
        return sInstance;
    }

    public SessionManager getSessionManager() {
        return mSessionManager;
    }

    public void addCastStateListener(CastStateListener listener) {
        mStateListeners.add(listener);
    }

    public void removeCastStateListener(CastStateListener listener) {
        mStateListeners.remove(listener);
    }
}
