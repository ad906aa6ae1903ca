/*
 * Holds one DASH track, located by its adaptation-set and representation indices, with its media
 * type, language, bitrate and a selected flag. It is built either from explicit values or from one
 * Cursor row, and select can flip the flag afterwards.
 */
package com.akamai.android.sdk.model;

import android.database.Cursor;

public class AnaDashTrack {

    private int adaptationIndex;
    private int representationIndex;
    private TrackType type = TrackType.UNKNOWN;
    private String language = "";
    private long bitrate;
    private boolean selected;

    /**
     * Leaves selected false, and type and language take whatever is passed, including null, in
     * place of their field defaults.
     */
    public AnaDashTrack(int adaptationIndex, int representationIndex, TrackType type, String language, long bitrate) {
        this.adaptationIndex = adaptationIndex;
        this.representationIndex = representationIndex;
        this.type = type;
        this.language = language;
        this.bitrate = bitrate;
    }

    /**
     * Reads only the row the cursor currently points at, so the caller must position it first;
     * TrackType.valueOf throws if the type column holds null or a string that is not exactly one
     * of the enum names, for example "video" in lower case.
     */
    public AnaDashTrack(Cursor cursor) {
        this.adaptationIndex = cursor.getInt(cursor.getColumnIndex("adaptationSetIdx"));
        this.representationIndex = cursor.getInt(cursor.getColumnIndex("representationIdx"));
        this.type = TrackType.valueOf(cursor.getString(cursor.getColumnIndex("type")));
        this.language = cursor.getString(cursor.getColumnIndex("language"));
        this.bitrate = cursor.getInt(cursor.getColumnIndex("bandwidth"));
        // Any positive userSelect value counts as selected, while 0 or a negative value leaves the
        // track unselected.
        this.selected = cursor.getInt(cursor.getColumnIndex("userSelect")) > 0;
    }

    public int getAdaptationIndex() {
        return adaptationIndex;
    }

    public int getRepresentationIndex() {
        return representationIndex;
    }

    public TrackType getType() {
        return type;
    }

    public String getLanguage() {
        return language;
    }

    public long getBitrate() {
        return bitrate;
    }

    public boolean isSelected() {
        return selected;
    }

    public void select(boolean selected) {
        this.selected = selected;
    }

    public enum TrackType {
        VIDEO,
        AUDIO,
        TEXT,
        UNKNOWN
    }
}
