/*
 * Stand-in for the Cast framework's CastContext (served only as an AAR): one per process; its
 * session manager follows the media router's route selection.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class CastContext {
    private static CastContext sInstance;
    private final SessionManager mSessionManager;
    private final List<CastStateListener> mStateListeners = new ArrayList<>();

    public static synchronized CastContext getSharedInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CastContext(context.getApplicationContext());
        }
        return sInstance;
    }

    private CastContext(Context context) {
        mSessionManager = new SessionManager(context);
    }

    public SessionManager getSessionManager() {
        return mSessionManager;
    }

    /**
     * Listeners are kept but never called here, unlike Cast.
     */
    public void addCastStateListener(CastStateListener listener) {
        mStateListeners.add(listener);
    }

    public void removeCastStateListener(CastStateListener listener) {
        mStateListeners.remove(listener);
    }
}
