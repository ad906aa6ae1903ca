/*
 * Stand-in for the media router library's R (the AAR's resources are not to be had). Its entries
 * point at framework resources, so no resources of this module need to share ids with the app's:
 * the theme is the framework's Material theme, and the remote indicator comes from a theme
 * attribute that resolves to a drawable.
 */
package android.support.v7.mediarouter;

public final class R {
    public static final class attr {
        public static final int mediaRouteButtonStyle = 0;
    }

    public static final class style {
        public static final int Theme_MediaRouter = android.R.style.Theme_Material;
    }

    public static final class styleable {
        public static final int[] MediaRouteButton = {android.R.attr.homeAsUpIndicator};
        public static final int MediaRouteButton_externalRouteEnabledDrawable = 0;
    }
}
