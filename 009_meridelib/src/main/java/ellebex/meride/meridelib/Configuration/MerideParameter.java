/*
 * Collects the player settings as a fluent builder: most setters return the instance so calls
 * chain, and some getters supply defaults for unset values. It covers the embed, client and
 * customer identifiers, the base URL, two URL suffixes, the stream format, the default volume,
 * autoplay, a label and nested ImaParameter settings. It also holds device, http_type and
 * domain_url strings beside a fixed commonUrl path.
 */
package ellebex.meride.meridelib.Configuration;

public class MerideParameter {
    private String baseURL;

    public String getEmbedID() {
        return embedID;
    }

    public MerideParameter setEmbedID(String embedID) {
        this.embedID = embedID;
        return this;
    }

    private String  embedID;
    private String clientID;


    private String advSuffix = "";
    private String srcSuffix = "";

    public String getAdvSuffix() {
        return advSuffix;
    }

    public MerideParameter setAdvSuffix(String advSuffix) {
        this.advSuffix = advSuffix;
        return this;
    }

    public String getSrcSuffix() {
        return srcSuffix;
    }

    public MerideParameter setSrcSuffix(String srcSuffix) {
        this.srcSuffix = srcSuffix;
        return this;
    }

    /**
     * Any value but M3U8 gives "mp4", including null, so an unset format reports "mp4".
     */
    public String getVideoFormatString() {
        return this.videoFormat == VideoFormat.M3U8 ? "m3u8" : "mp4";
    }

    public VideoFormat getVideoFormat() {
        return videoFormat;
    }

    public MerideParameter setVideoFormat(VideoFormat videoFormat) {
        this.videoFormat = videoFormat;
        return this;
    }

    private VideoFormat videoFormat;


    public Volume getDefaultVolume() {
        return defaultVolume;
    }

    public MerideParameter setDefaultVolume(Volume defaultVolume) {
        this.defaultVolume = defaultVolume;
        return this;
    }

    private Volume defaultVolume;

    public boolean isAutoPlay() {
        return autoPlay;
    }

    /**
     * Also sets autoPlaySet, so callers can tell an explicit false from the field's default false.
     */
    public MerideParameter setAutoPlay(boolean autoplay) {
        this.setAutoPlaySet(true);
        this.autoPlay = autoplay;
        return this;
    }

    private boolean autoPlay  ;

    /**
     * A null or empty label is replaced by NO_LABEL and stored, so this getter changes the field
     * and never returns null or empty.
     */
    public String getBulkLabel() {
        if(this.bulkLabel == null || this.bulkLabel.equalsIgnoreCase("")){
            this.bulkLabel = "NO_LABEL";
        }

        return bulkLabel;
    }

    public MerideParameter setBulkLabel(String bulkLabel) {
        this.bulkLabel = bulkLabel;
        return this;
    }

    private String bulkLabel;

    /**
     * When none is set, each call returns a new default ImaParameter that is not stored, so
     * changes made to it are not kept on this object.
     */
    public ImaParameter getIma() {
        if (ima == null){
            return new ImaParameter();
        }
        return ima;
    }

    public MerideParameter setIma(ImaParameter ima) {
        this.ima = ima;
        return this;
    }

    private ImaParameter ima;
    private boolean autoPlaySet;

    public boolean isAutoPlaySet() {
        return autoPlaySet;
    }

    /**
     * Returns void, unlike the other setters, so it ends a chain.
     */
    public void setAutoPlaySet(boolean autoPlaySet) {
        this.autoPlaySet = autoPlaySet;
    }

    public String getBaseURL() {
        return this.baseURL;
    }

    public MerideParameter setBaseURL(String baseURl) {
        this.baseURL = baseURl;
        return this;
    }

    private String customerID;

    public String getCustomerID() {
        return customerID;
    }

    public MerideParameter setCustomerID(String customerID) {
        this.customerID = customerID;
        return this;
    }


    /**
     * Fixed relative path with no setter; it and the three strings below are package-private.
     */
    String commonUrl = "proxy/bulkproxynew/embedproxy_bulk.php/";
    String device;
    String http_type;
    String domain_url;

    public String getCommonUrl() {
        return commonUrl;
    }

    public String getDevice() {
        return device;
    }

    public String getHttp_type() {
        return http_type;
    }

    public String getDomain_url() {
        return domain_url;
    }

    public MerideParameter setDevice(String device) {
        this.device = device;
        return this;
    }

    public MerideParameter setHttp_type(String http_type) {
        this.http_type = http_type;
        return this;
    }

    public MerideParameter setDomain_url(String domain_url) {
        this.domain_url = domain_url;
        return this;
    }


}
