/*
 * Groups six sub-records under one object: a MerideModel plus Shinystat, Webtrackk, Ama, Comscore
 * and Nielsen models. Each is stored and returned by reference, with no copying or checks. Any of
 * them stays null until its setter runs.
 */
package ellebex.meride.meridelib.webservice.Model;

public class AnalyticsModel {
    /**
     * Unlike the other five, this field and its accessors are named merideModel rather than ending
     * in Data, so anything that maps properties by name sees that spelling.
     */
    private MerideModel merideModel;
    private ShinystatModel shinystatData;
    private WebtrackkModel webtrackkData;
    private AmaModel amaData;
    private ComscoreModel comscoreData;
    private NielsenModel nielsenData;

    public ShinystatModel getShinystatData() {
        return shinystatData;
    }

    public void setShinystatData(ShinystatModel shinystatData) {
        this.shinystatData = shinystatData;
    }

    public WebtrackkModel getWebtrackkData() {
        return webtrackkData;
    }

    public void setWebtrackkData(WebtrackkModel webtrackkData) {
        this.webtrackkData = webtrackkData;
    }

    public AmaModel getAmaData() {
        return amaData;
    }

    public void setAmaData(AmaModel amaData) {
        this.amaData = amaData;
    }

    public ComscoreModel getComscoreData() {
        return comscoreData;
    }

    public void setComscoreData(ComscoreModel comscoreData) {
        this.comscoreData = comscoreData;
    }

    public NielsenModel getNielsenData() {
        return nielsenData;
    }

    public void setNielsenData(NielsenModel nielsenData) {
        this.nielsenData = nielsenData;
    }

    public MerideModel getMerideModel() {
        return merideModel;
    }

    public void setMerideModel(MerideModel merideModel) {
        this.merideModel = merideModel;
    }
}
