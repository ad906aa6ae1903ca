/*
 * Holds three strings, trackId, trackDomain and mg, each with a getter and setter; AnalyticsModel
 * stores one through setWebtrackkData, and each string stays null until set.
 */
package ellebex.meride.meridelib.webservice.Model;

public class WebtrackkModel {
    private String trackId;
    private String trackDomain;
    private String mg;

    public String getTrackId() {
        return trackId;
    }

    public void setTrackId(String trackId) {
        this.trackId = trackId;
    }

    public String getTrackDomain() {
        return trackDomain;
    }

    public void setTrackDomain(String trackDomain) {
        this.trackDomain = trackDomain;
    }

    public String getMg() {
        return mg;
    }

    public void setMg(String mg) {
        this.mg = mg;
    }
}
