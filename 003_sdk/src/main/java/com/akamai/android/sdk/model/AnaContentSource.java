/*
 * Mutable holder for one content source, filled either field by field through setters or in one
 * step from the current row of a database cursor.
 */
package com.akamai.android.sdk.model;

import android.database.Cursor;

public class AnaContentSource {

    private String id;
    private String name;
    private String thumbFile;
    private String url;
    private boolean subscriptionStatus;
    private String signInRequired;
    private boolean urlAuthRequired;
    private String description;
    private String language;

    public AnaContentSource() {
    }

    /**
     * Reads the cursor's current row, so the caller must already have moved the cursor onto a row.
     * A null cursor leaves every field null or false.
     */
    public AnaContentSource(Cursor cur) {
        if (cur != null) {
            this.id = cur.getString(cur.getColumnIndex("_id"));
            this.name = cur.getString(cur.getColumnIndex("name"));
            this.description = cur.getString(cur.getColumnIndex("description"));
            this.language = cur.getString(cur.getColumnIndex("language"));
            this.thumbFile = cur.getString(cur.getColumnIndex("thumbfile"));
            this.url = cur.getString(cur.getColumnIndex("url"));
            // Integer flags become booleans when nonzero, so a stored 2 reads as subscribed just
            // like 1.
            this.subscriptionStatus = cur.getInt(cur.getColumnIndex("subscribed")) != 0;
            // Kept as the raw string, unlike the two flags that are converted to booleans.
            this.signInRequired = cur.getString(cur.getColumnIndex("signinrequired"));
            this.urlAuthRequired = cur.getInt(cur.getColumnIndex("urlAuthRequired")) != 0;
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getThumbFile() {
        return thumbFile;
    }

    public void setThumbFile(String thumbFile) {
        this.thumbFile = thumbFile;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isSubscriptionStatus() {
        return subscriptionStatus;
    }

    public void setSubscriptionStatus(boolean subscriptionStatus) {
        this.subscriptionStatus = subscriptionStatus;
    }

    public String getSignInRequired() {
        return signInRequired;
    }

    public void setSignInRequired(String signInRequired) {
        this.signInRequired = signInRequired;
    }

    public boolean isUrlAuthRequired() {
        return urlAuthRequired;
    }

    public void setUrlAuthRequired(boolean urlAuthRequired) {
        this.urlAuthRequired = urlAuthRequired;
    }

    /**
     * Description and language have no setters; only the cursor constructor fills them, so objects
     * built with the empty constructor return null here.
     */
    public String getDescription() {
        return description;
    }

    public String getLanguage() {
        return language;
    }
}
