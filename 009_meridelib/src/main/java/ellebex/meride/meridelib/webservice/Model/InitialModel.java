/*
 * Stores stayTime, afterTime and tagURL as strings and links to a nested PrimaryModel;
 * OverlayModel reaches this object through getInitialData.
 */
package ellebex.meride.meridelib.webservice.Model;

public class InitialModel {
    /**
     * Time values stay as text and no parsing happens here, so callers must convert them
     * themselves and handle null when they were never set.
     */
    private String stayTime;
    private String afterTime;
    private String tagURL;
    private PrimaryModel primaryData;

    public String getStayTime() {
        return stayTime;
    }

    public void setStayTime(String stayTime) {
        this.stayTime = stayTime;
    }

    public String getAfterTime() {
        return afterTime;
    }

    public void setAfterTime(String afterTime) {
        this.afterTime = afterTime;
    }

    public String getTagURL() {
        return tagURL;
    }

    public void setTagURL(String tagURL) {
        this.tagURL = tagURL;
    }

    public PrimaryModel getPrimaryData() {
        return primaryData;
    }

    public void setPrimaryData(PrimaryModel primaryData) {
        this.primaryData = primaryData;
    }
}
