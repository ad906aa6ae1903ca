package com.akamai.android.sdk;

import android.support.annotation.NonNull;

/**
 * This class describes information contained in a PCD Feed.
 * <code>PcdImportInfo</code> instances are used during the creation of PCD Streams.
 * <code>url</code> and <code>feedType</code> are the required fields.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class PcdImportInfo {
    // Fields start as empty strings rather than null, so getters return "" for anything never set;
    // setters accept null and will then return it.
    private String contentId = "";
    private String provider = "";
    private String url = "";
    private String feedId = "";
    // Zero means the feed size was not specified; no other value marks "unknown".
    private long feedSize = 0;
    private String feedType = "";

    /**
     * Create a new PcdImportInfo instance using the URL for feed and its type.
     * This initializes <code>url</code> and <code>feedType</code> fields
     * of this instance. These two fields are mandatory requirements for PCD creation.
     * @param url The URL for PCD feed
     * @param feedType Type of the PCD feed
     */
    public PcdImportInfo(@NonNull String url, @NonNull String feedType) {
        // The annotations are not checked at runtime, so a null URL or type is stored as given.
        this.url = url;
        this.feedType = feedType;
    }

    /**
     * Create a new PcdImportInfo instance.
     */
    public PcdImportInfo() {
    }

    /**
     * Get the associated content ID for the feed.
     */
    public String getContentId() {
        return contentId;
    }

    /**
     * Set the associated content ID for the feed.
     * @param contentId The associated content ID for the feed
     */
    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    /**
     * Get the feed provider name.
     */
    public String getProvider() {
        return provider;
    }

    /**
     * Set the feed provider name.
     * @param provider The feed provider name
     */
    public void setProvider(String provider) {
        this.provider = provider;
    }

    /**
     * Get the URL for PCD feed.
     */
    public String getUrl() {
        return url;
    }

    /**
     * Set the URL for PCD feed.
     * @param url The URL for PCD feed
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Get the associated feed ID for this instance.
     * This will be empty if it was not set.
     */
    public String getFeedId() {
        return feedId;
    }

    /**
     * Set the associated feed ID for this instance.
     * @param feedId The associated feed ID for this instance
     */
    public void setFeedId(String feedId) {
        this.feedId = feedId;
    }

    /**
     * Get the size (in bytes) of the PCD feed.
     * This will be 0 if the stream size wasn't specified.
     */
    public long getFeedSize() {
        return feedSize;
    }

    /**
     * Set the the size (in bytes) of the PCD feed.
     * @param feedSize The the size (in bytes) of the PCD feed.
     */
    public void setFeedSize(long feedSize) {
        this.feedSize = feedSize;
    }

    /**
     * Get the feed type.
     */
    public String getFeedType() {
        return feedType;
    }

    /**
     * Set the feed type.
     * @param feedType The feed type
     */
    public void setFeedType(String feedType) {
        this.feedType = feedType;
    }
}
