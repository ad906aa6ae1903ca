/*
 * Stand-in for the Cast framework's CastButtonFactory (served only as an AAR). Without Cast options
 * the button keeps the route selector its caller set; a menu's cast item is shown.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.support.v7.app.MediaRouteButton;
import android.view.Menu;
import android.view.MenuItem;

public final class CastButtonFactory {
    /**
     * Empty here, while Cast sets its route selector.
     */
    public static void setUpMediaRouteButton(Context context, MediaRouteButton button) {
    }

    public static MenuItem setUpMediaRouteButton(Context context, Menu menu, int menuResourceId) {
        MenuItem item = menu.findItem(menuResourceId);
        if (item == null) {
            throw new IllegalArgumentException("menu doesn't contain a menu item whose ID is " + menuResourceId);
        }
        return item.setVisible(true);
    }
}
