/*
 * Describes one stream of a feed: type, url, bitrate preference, size, priority, quality and an
 * optional low-cost map. It can be built from a cursor row, a JSON object or a Parcel. The cursor
 * and JSON use different names for the same data, and priority is never read from JSON, so a
 * JSON-built stream has priority 0 until setPriority is called. Parcel writing and reading keep
 * the same ten-value order. Instances sort by quality, ascending.
 */
package com.akamai.android.sdk.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class AnaFeedStream implements Parcelable, Comparable<AnaFeedStream> {

    // variables
    private String feedId;
    private String type;
    private String url;
    /**
     * -1 marks no preferred bitrate; it stays when the cursor or JSON given is null.
     */
    private int preferredBitrate = -1;
    private long size;
    private int priority;
    private int quality;
    private boolean useLowcostMap;
    private String lowcostMapUrl;
    private String lowcostMapHost;


    public String getFeedId() {
        return feedId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public int getPreferredBitrate() {
        return preferredBitrate;
    }

    public void setPreferredBitrate(int preferredBitrate) {
        this.preferredBitrate = preferredBitrate;
    }

    public long getSize() {
        return size;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getQuality() {
        return quality;
    }

    public boolean isUseLowcostMap() {
        return useLowcostMap;
    }

    public void setUseLowcostMap(boolean useLowcostMap) {
        this.useLowcostMap = useLowcostMap;
    }

    public String getLowcostMapUrl() {
        return lowcostMapUrl;
    }

    public void setLowcostMapUrl(String lowcostMapUrl) {
        this.lowcostMapUrl = lowcostMapUrl;
    }

    public String getLowcostMapHost() {
        return lowcostMapHost;
    }

    public void setLowcostMapHost(String lowcostMapHost) {
        this.lowcostMapHost = lowcostMapHost;
    }

    /**
     * Reads the current cursor row; a null cursor leaves every field at its default. Column names
     * differ from the JSON keys: "preferredstream" against "preferred_stream", and "feedtype"
     * against "type".
     */
    public AnaFeedStream(Cursor cr) {
        if (cr != null) {
            this.feedId = cr.getString(cr
                    .getColumnIndex("feedid"));
            this.type = cr
                    .getString(cr
                            .getColumnIndex("feedtype"));
            this.url = cr.getString(cr
                    .getColumnIndex("url"));
            this.preferredBitrate = cr
                    .getInt(cr
                            .getColumnIndex("preferredstream"));
            this.size = cr.getLong(cr
                    .getColumnIndex("size"));
            this.priority = cr
                    .getInt(cr
                            .getColumnIndex("priority"));
            this.quality = cr
                    .getInt(cr
                            .getColumnIndex("quality"));
            // The flag is stored as an integer, and any nonzero value turns the map on.
            this.useLowcostMap = cr
                    .getInt(cr.getColumnIndex("lowcost_map_use")) != 0;
            this.lowcostMapUrl = cr.getString(cr
                    .getColumnIndex("lowcost_map_url"));
            this.lowcostMapHost = cr.getString(cr
                    .getColumnIndex("lowcost_map_host"));
        }
    }

    /**
     * Each field is read in its own try block, so one missing or malformed key does not stop the
     * others. A null stream leaves even feedId unset.
     */
    public AnaFeedStream(String strId, JSONObject stream) {
        if (stream != null) {
            this.feedId = strId;
            try {
                // type and url are trimmed, and each stays null if its key is absent.
                if (stream.has("type")) {
                    this.type = stream.getString("type").trim();
                }

            } catch (Exception e) {
            }
            try {
                if (stream.has("url")) {
                    this.url = stream.getString("url").trim();
                }
            } catch (Exception e) {
            }
            try {
                this.size = stream.getLong("size");
            } catch (Exception e) {
                // -1 marks an unknown size.
                this.size = -1;

            }
            try {
                this.quality = stream.getInt("quality");
            } catch (Exception e) {
                // Quality defaults to 5, the value AnaDownloadPrefs.getQualityAsInteger gives for
                // MEDRES.
                this.quality = Integer.parseInt("5");

            }
            try {
                this.preferredBitrate = stream.getInt("preferred_stream");
            } catch (Exception e) {
                this.preferredBitrate = -1;

            }
            // The three map fields are set only when "lowcost_map" is an object; missing inner
            // keys then give false and empty strings. Without the object, the url and host stay
            // null.
            JSONObject lowCostMap = stream.optJSONObject("lowcost_map");
            if (lowCostMap != null) {
                this.useLowcostMap = lowCostMap.optBoolean("use");
                this.lowcostMapUrl = lowCostMap.optString("url");
                this.lowcostMapHost = lowCostMap.optString("host");
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(feedId);
        dest.writeString(type);
        dest.writeString(url);
        dest.writeInt(preferredBitrate);
        dest.writeLong(size);
        dest.writeInt(priority);
        dest.writeInt(quality);
        dest.writeInt(useLowcostMap ? 1 : 0);
        dest.writeString(lowcostMapUrl);
        dest.writeString(lowcostMapHost);
    }

    /**
     * Must read in exactly the order that writeToParcel writes.
     */
    public AnaFeedStream(Parcel src) {
        feedId = src.readString();
        type = src.readString();
        url = src.readString();
        preferredBitrate = src.readInt();
        size = src.readLong();
        priority = src.readInt();
        quality = src.readInt();
        useLowcostMap = src.readInt() != 0;
        lowcostMapUrl = src.readString();
        lowcostMapHost = src.readString();
    }

    public static final Parcelable.Creator<AnaFeedStream> CREATOR = new Parcelable.Creator<AnaFeedStream>() {

        @Override
        public AnaFeedStream[] newArray(int size) {

            return new AnaFeedStream[size];
        }

        @Override
        public AnaFeedStream createFromParcel(Parcel source) {

            return new AnaFeedStream(source);
        }
    };

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(AnaFeedStream another) {

        // Orders by quality alone, ascending, so sorting puts the lowest quality first. Streams
        // with equal quality compare as 0 whatever their other fields hold.
        Integer quality = new Integer(this.quality);
        return quality.compareTo(another.getQuality());

    }

}
