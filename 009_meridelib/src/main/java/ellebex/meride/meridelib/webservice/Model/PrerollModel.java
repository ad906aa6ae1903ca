/*
 * Describes a preroll with ten fields: identifiers and type, a skip flag with its time, volume and
 * caching settings, two ad URLs, a poster and a link. Every field is set and read on its own. No
 * method ties skip to skiptime or picks between defaultAdURL and iphoneAdURL, so that choice is
 * left to callers.
 */
package ellebex.meride.meridelib.webservice.Model;

public class PrerollModel {
    private String type;
    private String prerollId;
    /**
     * Defaults to false. skiptime is a separate string and stays null unless set, even when skip
     * is true.
     */
    private boolean skip;
    private String skiptime;
    private String settingVolume;
    /**
     * Spelled caching_type here, while VideoModel uses cachingType; any code that maps both by
     * name must use each spelling as written.
     */
    private String caching_type;
    private String defaultAdURL;
    private String iphoneAdURL;
    private String poster;
    private String link;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPrerollId() {
        return prerollId;
    }

    public void setPrerollId(String prerollId) {
        this.prerollId = prerollId;
    }

    public boolean isSkip() {
        return skip;
    }

    public void setSkip(boolean skip) {
        this.skip = skip;
    }

    public String getSkiptime() {
        return skiptime;
    }

    public void setSkiptime(String skiptime) {
        this.skiptime = skiptime;
    }

    public String getSettingVolume() {
        return settingVolume;
    }

    public void setSettingVolume(String settingVolume) {
        this.settingVolume = settingVolume;
    }

    public String getCaching_type() {
        return caching_type;
    }

    public void setCaching_type(String caching_type) {
        this.caching_type = caching_type;
    }

    public String getDefaultAdURL() {
        return defaultAdURL;
    }

    public void setDefaultAdURL(String defaultAdURL) {
        this.defaultAdURL = defaultAdURL;
    }

    public String getIphoneAdURL() {
        return iphoneAdURL;
    }

    public void setIphoneAdURL(String iphoneAdURL) {
        this.iphoneAdURL = iphoneAdURL;
    }

    public String getPoster() {
        return poster;
    }

    public void setPoster(String poster) {
        this.poster = poster;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
