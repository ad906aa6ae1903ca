/*
 * Stand-in for the support library's MediaRouter (served only as an AAR). One Cast receiver device
 * stands in on this machine: discovery finds its route (its extras carry the device), and selecting
 * the route tells every callback, through which the Cast framework stand-in starts its session.
 */
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MediaRouter {
    public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 1 << 2;
    public static final int UNSELECT_REASON_UNKNOWN = 0;

    private static MediaRouter sInstance;
    private final List<Callback> mCallbacks = new ArrayList<>();
    private final RouteInfo mReceiver = new RouteInfo("Cast receiver stand-in");
    private RouteInfo mSelectedRoute;

    public static synchronized MediaRouter getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MediaRouter();
        }
        return sInstance;
    }

    /** With discovery requested, the receiver's route is reported to the callback on the main thread. */
    public void addCallback(MediaRouteSelector selector, final Callback callback, int flags) {
        if (!mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
        if ((flags & CALLBACK_FLAG_REQUEST_DISCOVERY) != 0) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onRouteAdded(MediaRouter.this, mReceiver);
                }
            });
        }
    }

    public void removeCallback(Callback callback) {
        mCallbacks.remove(callback);
    }

    public List<RouteInfo> getRoutes() {
        return Collections.singletonList(mReceiver);
    }

    public void selectRoute(RouteInfo route) {
        mSelectedRoute = route;
        for (Callback callback : new ArrayList<>(mCallbacks)) {
            callback.onRouteSelected(this, route);
        }
    }

    public void unselect(int reason) {
        RouteInfo route = mSelectedRoute;
        mSelectedRoute = null;
        if (route != null) {
            for (Callback callback : new ArrayList<>(mCallbacks)) {
                callback.onRouteUnselected(this, route);
            }
        }
    }

    public static class RouteInfo {
        private final String mName;
        private final Bundle mExtras = new Bundle();

        RouteInfo(String name) {
            mName = name;
            mExtras.putString("device_name", name);
        }

        public String getName() {
            return mName;
        }

        public Bundle getExtras() {
            return mExtras;
        }
    }

    public static class Callback {
        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }

        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }
    }
}
