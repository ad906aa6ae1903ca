/*
 * Holds two strings, staturl and tecnology, spelled as written, each with a getter and setter;
 * AnalyticsModel keeps one instance.
 */
package ellebex.meride.meridelib.webservice.Model;

public class MerideModel {

    private String staturl;
    private String tecnology;

    public String getStaturl() {
        return staturl;
    }

    public void setStaturl(String staturl) {
        this.staturl = staturl;
    }

    public String getTecnology() {
        return tecnology;
    }

    public void setTecnology(String tecnology) {
        this.tecnology = tecnology;
    }
}
