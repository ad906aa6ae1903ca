/*
 * Holds one extra file of a feed, built either from a file entry of the download manifest or from
 * a filegroup database row. Both constructors fill the same fields, and the attribute object is
 * never left null.
 */
package com.akamai.android.sdk.model;

import android.content.Context;
import android.database.Cursor;

import org.json.JSONObject;

/**
 * One row of the filegroup table: an extra file of a feed, listed under the feed's "file_group"
 * entries in the download manifest.
 */
public class AnaFileGroup {

    private String feedId;
    private String feedType;
    private String feedSubType;
    private String fileName;
    /**
     * Set only from the database row; the JSON constructor leaves it false.
     */
    private boolean resourceReady;
    private JSONObject attribute;
    private String url;
    private long size;
    private boolean autoDownload;

    /**
     * Reads one file entry of a file group of the given type. Missing keys give empty values.
     */
    public AnaFileGroup(String feedId, String type, JSONObject file) {
        this.feedId = feedId;
        this.feedType = type;
        this.feedSubType = file.optString("subtype");
        this.fileName = file.optString("filename");
        // An absent attribute, or one that is not a JSON object, becomes an empty object, so
        // callers of getAttribute need no null check.
        this.attribute = file.optJSONObject("attribute");
        if (this.attribute == null) {
            this.attribute = new JSONObject();
        }
        this.url = file.optString("url");
        this.size = file.optLong("size");
        this.autoDownload = file.optBoolean("autodownload");
    }

    /**
     * Reads the current row of a filegroup cursor.
     */
    public AnaFileGroup(Context context, Cursor cr) {
        // Columns are looked up by name on each construction, so the cursor must hold all nine
        // named columns.
        feedId = cr.getString(cr.getColumnIndex("feedid"));
        feedType = cr.getString(cr.getColumnIndex("feedtype"));
        feedSubType = cr.getString(cr.getColumnIndex("feedsubtype"));
        fileName = cr.getString(cr.getColumnIndex("filename"));
        // Booleans are stored as integers, and any nonzero value counts as true.
        resourceReady = cr.getInt(cr.getColumnIndex("resourceready")) != 0;
        try {
            // A stored attribute that fails to parse falls back to an empty object.
            attribute = new JSONObject(cr.getString(cr.getColumnIndex("attribute")));
        } catch (Exception e) {
            attribute = new JSONObject();
        }
        url = cr.getString(cr.getColumnIndex("url"));
        size = cr.getLong(cr.getColumnIndex("size"));
        autoDownload = cr.getInt(cr.getColumnIndex("autodownload")) != 0;
    }

    public String getFeedId() {
        return feedId;
    }

    public String getFeedType() {
        return feedType;
    }

    public String getFeedSubType() {
        return feedSubType;
    }

    public String getFileName() {
        return fileName;
    }

    public boolean isResourceReady() {
        return resourceReady;
    }

    public JSONObject getAttribute() {
        return attribute;
    }

    public String getUrl() {
        return url;
    }

    public long getSize() {
        return size;
    }

    public boolean isAutoDownload() {
        return autoDownload;
    }
}
