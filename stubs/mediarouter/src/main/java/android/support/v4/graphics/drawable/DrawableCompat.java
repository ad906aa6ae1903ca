/*
 * Stand-in for the support library's DrawableCompat (served only as an AAR). A missing drawable is
 * left alone.
 */
package android.support.v4.graphics.drawable;

import android.graphics.drawable.Drawable;

public final class DrawableCompat {
    public static void setTint(Drawable drawable, int tint) {
        if (drawable != null) {
            drawable.setTint(tint);
        }
    }
}
