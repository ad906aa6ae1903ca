/*
 * Holds six string settings, among them stay and delay times, maximum width and height, and a
 * tagURL; InitialModel holds one through primaryData.
 */
package ellebex.meride.meridelib.webservice.Model;

public class PrimaryModel {
    private String fixed;
    /**
     * stayTime and tagURL also exist in InitialModel as separate fields; nothing here keeps the
     * two copies in step.
     */
    private String stayTime;
    private String delayTime;
    /**
     * Width and height are text as well; code that needs numbers parses them and must handle null
     * when they were never set.
     */
    private String maxDimensionWidth;
    private String maxDimensionHeight;
    private String tagURL;

    public String getFixed() {
        return fixed;
    }

    public void setFixed(String fixed) {
        this.fixed = fixed;
    }

    public String getStayTime() {
        return stayTime;
    }

    public void setStayTime(String stayTime) {
        this.stayTime = stayTime;
    }

    public String getDelayTime() {
        return delayTime;
    }

    public void setDelayTime(String delayTime) {
        this.delayTime = delayTime;
    }

    public String getMaxDimensionWidth() {
        return maxDimensionWidth;
    }

    public void setMaxDimensionWidth(String maxDimensionWidth) {
        this.maxDimensionWidth = maxDimensionWidth;
    }

    public String getMaxDimensionHeight() {
        return maxDimensionHeight;
    }

    public void setMaxDimensionHeight(String maxDimensionHeight) {
        this.maxDimensionHeight = maxDimensionHeight;
    }

    public String getTagURL() {
        return tagURL;
    }

    public void setTagURL(String tagURL) {
        this.tagURL = tagURL;
    }
}
