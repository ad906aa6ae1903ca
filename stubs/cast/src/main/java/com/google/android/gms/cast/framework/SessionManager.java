/*
 * Stand-in for the Cast framework's SessionManager (served only as an AAR). It follows the media
 * router: selecting a route that carries a Cast device starts a session with that device and tells
 * the listeners (starting, then started); unselecting it ends the session (ending, then ended).
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;

import java.util.ArrayList;
import java.util.List;

public class SessionManager {
    private final List<SessionManagerListener<CastSession>> mListeners = new ArrayList<>();
    private CastSession mCurrent;
    private int mSessions;

    SessionManager(Context context) {
        MediaRouter.getInstance(context).addCallback(new MediaRouteSelector.Builder().build(), new MediaRouter.Callback() {
            @Override
            public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
                if (CastDevice.getFromBundle(route.getExtras()) == null) {
                    return;
                }
                CastSession session = new CastSession();
                for (SessionManagerListener<CastSession> l : new ArrayList<>(mListeners)) {
                    l.onSessionStarting(session);
                }
                mCurrent = session;
                for (SessionManagerListener<CastSession> l : new ArrayList<>(mListeners)) {
                    // The session ID is a local counter, session-1 then session-2 and so on, where
                    // Cast uses the receiver's ID.
                    l.onSessionStarted(session, "session-" + ++mSessions);
                }
            }

            @Override
            public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
                CastSession session = mCurrent;
                if (session == null) {
                    return;
                }
                for (SessionManagerListener<CastSession> l : new ArrayList<>(mListeners)) {
                    l.onSessionEnding(session);
                }
                mCurrent = null;
                for (SessionManagerListener<CastSession> l : new ArrayList<>(mListeners)) {
                    l.onSessionEnded(session, 0);
                }
            }
        }, 0);
    }

    @SuppressWarnings("unchecked")
    public <T> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        // sessionClass is ignored and every listener gets CastSession callbacks; Cast passes only
        // sessions of the named class.
        mListeners.add((SessionManagerListener<CastSession>) listener);
    }

    public <T> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        mListeners.remove(listener);
    }

    public CastSession getCurrentCastSession() {
        return mCurrent;
    }
}
