/*
 * Stand-in for the Cast framework's SessionManager (served only as an AAR). No Cast device is
 * reachable here, so no session ever starts; listeners are only kept.
 */
package com.google.android.gms.cast.framework;

import java.util.ArrayList;
import java.util.List;

public class SessionManager {
    private final List<SessionManagerListener<?>> mListeners = new ArrayList<>();
    private CastSession mCurrent;

    public <T> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        mListeners.add(listener);
    }

    public <T> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        mListeners.remove(listener);
    }

    public CastSession getCurrentCastSession() {
        return mCurrent;
    }
}
