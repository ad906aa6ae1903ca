/*
 * Holds static values shared by the library: one final configuration URL and three mutable fields.
 */
package ellebex.meride.meridelib.Util;

public class Constants {

    public static final String CONFIG_URL = "http://79423.analytics.edgesuite.net/analyticsplugin/configuration/AnalyticsConfiguration.xml";
    public static int HD_VALUE  = 720;
    public static String HD_TEXT = "HD";
    public static String PIXEL = "p";

}
