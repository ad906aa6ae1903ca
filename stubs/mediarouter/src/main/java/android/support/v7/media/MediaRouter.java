/*
 * Stand-in for the support library's MediaRouter (served only as an AAR). No media route provider
 * runs on this machine, so no route is ever discovered or selected; callbacks are only kept.
 */
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class MediaRouter {
    public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 1 << 2;
    public static final int UNSELECT_REASON_UNKNOWN = 0;

    private static MediaRouter sInstance;
    private final List<Callback> mCallbacks = new ArrayList<>();
    private RouteInfo mSelectedRoute;

    public static synchronized MediaRouter getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MediaRouter();
        }
        return sInstance;
    }

    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        if (!mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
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
        private final Bundle mExtras = new Bundle();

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
