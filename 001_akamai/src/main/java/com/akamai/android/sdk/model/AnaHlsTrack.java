/*
 * Carries one HLS media rendition as twelve string attributes plus a selected flag that lives only
 * in memory, filled either from one Cursor row or from a Parcel. writeToParcel and the Parcel
 * constructor must list the twelve strings in the same order, because Parcel values are read back
 * by position, and CREATOR is what Android calls to rebuild an instance from a Parcel. The
 * selected flag is not written to the Parcel, so a copy received that way always starts
 * unselected. The setters let callers change any attribute after construction.
 */
package com.akamai.android.sdk.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class AnaHlsTrack implements Parcelable {
    /**
     * Every attribute starts as an empty string, and these defaults are what remain when the
     * Cursor constructor receives null.
     */
    private String type = "";
    private String uri = "";
    private String groupId = "";
    private String language = "";
    private String assocLanguage = "";
    private String name = "";
    private String defaultRendition = "";
    private String autoSelect = "";
    private String forced = "";
    private String inStreamId ="";
    private String characteristics = "";
    private String channels = "";

    /**
     * Neither constructor sets this flag and writeToParcel does not write it, so only select
     * changes it.
     */
    private boolean selected = false;

    public final static int STATUS_SELECTED = 1;

    /**
     * A null cursor leaves every attribute as an empty string; otherwise the current row is read,
     * so the cursor must already be positioned on it. A SQL NULL column makes getString return
     * null, which replaces the empty-string default.
     */
    public AnaHlsTrack(Cursor cursor) {
        if (cursor != null) {
            type = cursor.getString(cursor.getColumnIndex("type"));
            uri = cursor.getString(cursor.getColumnIndex("uri"));
            groupId = cursor.getString(cursor.getColumnIndex("groupId"));
            language = cursor.getString(cursor.getColumnIndex("language"));
            assocLanguage = cursor.getString(cursor.getColumnIndex("assocLanguage"));
            name = cursor.getString(cursor.getColumnIndex("name"));
            defaultRendition = cursor.getString(cursor.getColumnIndex("defaultRendition"));
            autoSelect = cursor.getString(cursor.getColumnIndex("autoselect"));
            forced = cursor.getString(cursor.getColumnIndex("forced"));
            inStreamId = cursor.getString(cursor.getColumnIndex("inStreamId"));
            characteristics = cursor.getString(cursor.getColumnIndex("characteristics"));
            channels = cursor.getString(cursor.getColumnIndex("channels"));
        }
    }

    /**
     * Reads the strings back in exactly the order writeToParcel wrote them, so a new attribute
     * must be added at the same position in both methods or every later field shifts by one.
     */
    public AnaHlsTrack(Parcel in) {
        type = in.readString();
        uri = in.readString();
        groupId = in.readString();
        language = in.readString();
        assocLanguage = in.readString();
        name = in.readString();
        defaultRendition = in.readString();
        autoSelect = in.readString();
        forced = in.readString();
        inStreamId = in.readString();
        characteristics = in.readString();
        channels = in.readString();
    }

    public static final Parcelable.Creator<AnaHlsTrack> CREATOR
            = new Parcelable.Creator<AnaHlsTrack>() {
        @Override
        public AnaHlsTrack createFromParcel(Parcel parcel) {
            return new AnaHlsTrack(parcel);
        }

        @Override
        public AnaHlsTrack[] newArray(int i) {
            return new AnaHlsTrack[i];
        }
    };

    /**
     * Returns 0 because the Parcel holds only plain strings and no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(type);
        parcel.writeString(uri);
        parcel.writeString(groupId);
        parcel.writeString(language);
        parcel.writeString(assocLanguage);
        parcel.writeString(name);
        parcel.writeString(defaultRendition);
        parcel.writeString(autoSelect);
        parcel.writeString(forced);
        parcel.writeString(inStreamId);
        parcel.writeString(characteristics);
        parcel.writeString(channels);
    }

    public void select(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }


    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getAssocLanguage() {
        return assocLanguage;
    }

    public void setAssocLanguage(String assocLanguage) {
        this.assocLanguage = assocLanguage;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDefaultRendition() {
        return defaultRendition;
    }

    public void setDefaultRendition(String defaultRendition) {
        this.defaultRendition = defaultRendition;
    }

    public String getAutoSelect() {
        return autoSelect;
    }

    public void setAutoSelect(String autoSelect) {
        this.autoSelect = autoSelect;
    }

    public String getForced() {
        return forced;
    }

    public void setForced(String forced) {
        this.forced = forced;
    }

    public String getInStreamId() {
        return inStreamId;
    }

    public void setInStreamId(String inStreamId) {
        this.inStreamId = inStreamId;
    }

    public String getCharacteristics() {
        return characteristics;
    }

    public void setCharacteristics(String characteristics) {
        this.characteristics = characteristics;
    }

    public String getChannels() {
        return channels;
    }

    public void setChannels(String channels) {
        this.channels = channels;
    }
}
