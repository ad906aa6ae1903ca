package ellebex.meride.meridelib.Analytics;

import ellebex.meride.meridelib.webservice.Model.MediaModel;
import ellebex.meride.meridelib.webservice.network.Api;

/**
 * Pings the media configuration's staturl on ad events, with the event name and the embed id as
 * query parameters; without a staturl nothing is sent.
 */
public class MerideAnalytics {

    private static String statUrl;
    private static String id;

    /**
     * Static state: the last init wins for every player. Without analytics data or a Meride model,
     * statUrl becomes null and send does nothing.
     */
    public static void init(MediaModel media) {
        id = media.getId();
        statUrl = media.getAnalyticsData() == null || media.getAnalyticsData().getMerideModel() == null
                ? null : media.getAnalyticsData().getMerideModel().getStaturl();
    }

    public static void advertiseStarted() {
        send("advertiseStarted");
    }

    public static void advertiseEnded() {
        send("advertiseEnded");
    }

    public static void advertiseEmptyOrOnError() {
        send("advertiseEmptyOrOnError");
    }

    private static void send(String event) {
        if (statUrl != null) {
            // A "?" is added only when staturl has no query yet. For example, ".../stat?c=acme"
            // becomes ".../stat?c=acme&event=advertiseEmptyOrOnError&id=124".
            Api.getInstance().sendMerideAnalyticsData(statUrl + (statUrl.contains("?") ? "&" : "?")
                    + "event=" + event + "&id=" + id);
        }
    }
}
