/*
 * Describes the main video: provider, id, a live flag, caching type, a poster and four address
 * strings (neturl and the default, iPhone and MP4 URLs). All fields are set and read separately
 * and none is derived from another, so no URL falls back to another when it is null.
 */
package ellebex.meride.meridelib.webservice.Model;

public class VideoModel {
    private String provider;
    /**
     * A primitive boolean, so an unset live flag reads as false rather than null.
     */
    private boolean live;
    private String videoId;
    private String neturl;
    /**
     * Named cachingType here but caching_type in PrerollModel; the two hold separate values.
     */
    private String cachingType;
    private String defaultVideoURL;
    private String iphoneVideoURL;
    private String mp4VideoURL;
    /**
     * poster is also a field of PrerollModel; the two are independent.
     */
    private String poster;

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public boolean isLive() {
        return live;
    }

    public void setLive(boolean live) {
        this.live = live;
    }

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public String getNeturl() {
        return neturl;
    }

    public void setNeturl(String neturl) {
        this.neturl = neturl;
    }

    public String getCachingType() {
        return cachingType;
    }

    public void setCachingType(String cachingType) {
        this.cachingType = cachingType;
    }

    public String getDefaultVideoURL() {
        return defaultVideoURL;
    }

    public void setDefaultVideoURL(String defaultVideoURL) {
        this.defaultVideoURL = defaultVideoURL;
    }

    public String getIphoneVideoURL() {
        return iphoneVideoURL;
    }

    public void setIphoneVideoURL(String iphoneVideoURL) {
        this.iphoneVideoURL = iphoneVideoURL;
    }

    public String getMp4VideoURL() {
        return mp4VideoURL;
    }

    public void setMp4VideoURL(String mp4VideoURL) {
        this.mp4VideoURL = mp4VideoURL;
    }

    public String getPoster() {
        return poster;
    }

    public void setPoster(String poster) {
        this.poster = poster;
    }
}
