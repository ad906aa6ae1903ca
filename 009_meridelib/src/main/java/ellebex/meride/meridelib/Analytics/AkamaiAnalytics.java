/*
 * Forwards each ad lifecycle step as a named adEvent, and each ad error as adError, to one
 * MediaAnalyticsPlugin built from Constants.CONFIG_URL on first use.
 */
package ellebex.meride.meridelib.Analytics;

import com.mediaanalytics.MediaAnalyticsPlugin;

import ellebex.meride.meridelib.Util.Constants;

/**
 * Feeds the ad events to the media-analytics plug-in, configured from Constants.CONFIG_URL.
 */
public class AkamaiAnalytics {

    private static MediaAnalyticsPlugin plugin;

    /**
     * Synchronized so that concurrent first calls create a single plugin; every handler below goes
     * through here, so none can reach a null plugin.
     */
    private static synchronized MediaAnalyticsPlugin plugin() {
        if (plugin == null) {
            plugin = new MediaAnalyticsPlugin(Constants.CONFIG_URL);
        }
        return plugin;
    }

    public static void handleAdLoaded() {
        plugin().adEvent("loaded");
    }

    public static void handleAdStarted() {
        plugin().adEvent("started");
    }

    public static void handleAdFirstQuartile() {
        plugin().adEvent("firstQuartile");
    }

    public static void handleAdMidPoint() {
        plugin().adEvent("midpoint");
    }

    public static void handleAdThirdQuartile() {
        plugin().adEvent("thirdQuartile");
    }

    public static void handleAdComplete() {
        plugin().adEvent("complete");
    }

    public static void handleAdStopped() {
        plugin().adEvent("stopped");
    }

    public static void handleAdError(String code, String msg) {
        plugin().adError(code, msg);
    }
}
