/*
 * Serves as the root of the media data tree: scalar player settings (strings and booleans) sit
 * beside references to nested objects for video, preroll, overlay, endroll and analytics, a
 * configurations list, and a MerideParameter from the Configuration package. A caller reaches
 * deeper data by chaining getters, for example
 * getOverlayData().getInitialData().getPrimaryData().getTagURL(). Because every reference field
 * starts null, each step in such a chain may return null and needs its own check. Setters store
 * whatever they receive without copying or validation.
 */
package ellebex.meride.meridelib.webservice.Model;

import java.util.ArrayList;

import ellebex.meride.meridelib.Configuration.MerideParameter;

public class MediaModel {

    /**
     * String settings default to null until a setter is called; none is trimmed, parsed or checked
     * against allowed values.
     */
    private String id;
    private String customer;
    /**
     * These four booleans are primitives and default to false, so a MediaModel that never had
     * setAutoplay, setControlbarAutohide, setSeekable or setResponsive called reports each of them
     * as false.
     */
    private boolean autoplay;
    private String controlbarmode;
    private boolean controlbarAutohide;
    private boolean seekable;
    private boolean responsive;
    private String wmode;
    private String adblockPolicy;
    private String playerAdvManager;
    private String imaVpaidMode;
    private String desktopPlayer;
    private String bulkSelectedLabel;
    private String skin;
    private String title;

    /**
     * The list is shared, not copied: getConfigurations returns the same ArrayList passed to
     * setConfigurations, so adding to the returned list changes this model's contents.
     */
    private ArrayList<ConfigurationsModel> configurations;
    private VideoModel video;
    private PrerollModel preroll;
    private OverlayModel overlayData;
    private EndrollModel endrollData;
    private AnalyticsModel analyticsData;
    /**
     * Unlike the other references, this type comes from the Configuration package rather than this
     * model package; it is still held and returned like the rest.
     */
    private MerideParameter merideParameter;

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }

    public String getCustomer() { return customer; }

    public void setCustomer(String customer) { this.customer = customer; }

    public boolean isAutoplay() { return autoplay; }

    public void setAutoplay(boolean autoplay) { this.autoplay = autoplay; }

    public String getControlbarmode() { return controlbarmode; }

    public void setControlbarmode(String controlbarmode) { this.controlbarmode = controlbarmode; }

    public boolean isControlbarAutohide() { return controlbarAutohide; }

    public void setControlbarAutohide(boolean controlbarAutohide) { this.controlbarAutohide = controlbarAutohide; }

    public boolean isSeekable() { return seekable; }

    public void setSeekable(boolean seekable) { this.seekable = seekable; }

    public boolean isResponsive() { return responsive; }

    public void setResponsive(boolean responsive) { this.responsive = responsive; }

    public String getWmode() { return wmode; }

    public void setWmode(String wmode) { this.wmode = wmode; }

    public String getAdblockPolicy() { return adblockPolicy; }

    public void setAdblockPolicy(String adblockPolicy) { this.adblockPolicy = adblockPolicy; }

    public String getPlayerAdvManager() { return playerAdvManager; }

    public void setPlayerAdvManager(String playerAdvManager) { this.playerAdvManager = playerAdvManager; }

    public String getImaVpaidMode() { return imaVpaidMode; }

    public void setImaVpaidMode(String imaVpaidMode) { this.imaVpaidMode = imaVpaidMode; }

    public String getDesktopPlayer() { return desktopPlayer; }

    public void setDesktopPlayer(String desktopPlayer) { this.desktopPlayer = desktopPlayer; }

    public String getBulkSelectedLabel() { return bulkSelectedLabel; }

    public void setBulkSelectedLabel(String bulkSelectedLabel) { this.bulkSelectedLabel = bulkSelectedLabel; }

    public String getSkin() { return skin; }

    public void setSkin(String skin) { this.skin = skin; }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public ArrayList<ConfigurationsModel> getConfigurations() {
        return this.configurations;
    }

    public void setConfigurations(ArrayList<ConfigurationsModel> configurations) {
        this.configurations = configurations;
    }

    /**
     * Returns null until setVideo runs, so callers reading video URLs through this getter have to
     * check for that first.
     */
    public VideoModel getVideo() { return video; }

    public void setVideo(VideoModel video) { this.video = video; }

    public PrerollModel getPreroll() {
        return this.preroll;
    }

    public void setPreroll(PrerollModel preroll) {
        this.preroll = preroll;
    }

    public OverlayModel getOverlayData() {
        return this.overlayData;
    }

    public void setOverlayData(OverlayModel overlayData) {
        this.overlayData = overlayData;
    }

    public EndrollModel getEndrollData() {
        return endrollData;
    }

    public void setEndrollData(EndrollModel endrollData) {
        this.endrollData = endrollData;
    }

    public AnalyticsModel getAnalyticsData() {
        return this.analyticsData;
    }

    public void setAnalyticsData(AnalyticsModel analyticsData) {
        this.analyticsData = analyticsData;
    }

    public MerideParameter getMerideParameter() {
        return merideParameter;
    }

    /**
     * Replaces any previous MerideParameter; passing null clears it, and getMerideParameter then
     * returns null.
     */
    public void setMerideParameter(MerideParameter merideParameter) {
        this.merideParameter = merideParameter;
    }
}
