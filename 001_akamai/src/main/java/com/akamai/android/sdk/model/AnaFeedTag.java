/*
 * Holds a tag id with a score and a type, one of TAG_SYSTEM, TAG_USER or TAG_SERVER. A tag is read
 * from a cursor row, created in code with type TAG_SERVER, or rebuilt from a Parcel. Both sides of
 * the parcel carry id, score and type in that order.
 */
package com.akamai.android.sdk.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class AnaFeedTag implements Parcelable {

    /**
     * The type values 1, 2 and 4 are each a distinct single bit.
     */
    public static final int TAG_SYSTEM = 1;
    public static final int TAG_USER = 2;
    public static final int TAG_SERVER = 4;

    private String id;
    private int score;
    private int type;


    /**
     * A null cursor leaves the id null and score and type at 0; a type of 0 matches none of the
     * constants.
     */
    public AnaFeedTag(Cursor cr) {
        if (cr != null) {
            id = cr.getString(cr
                    .getColumnIndex("_id"));
            score = cr
                    .getInt(cr
                            .getColumnIndex("score"));
            type = cr.getInt(cr
                    .getColumnIndex("type"));
        }
    }

    /**
     * Tags created with this constructor start as TAG_SERVER; setType can change that afterwards.
     */
    public AnaFeedTag(String id, int score) {
        this.id = id;
        this.score = score;
        this.type = TAG_SERVER;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Reads in the same order that writeToParcel writes.
     */
    public AnaFeedTag(Parcel source) {
        this.id = source.readString();
        this.score = source.readInt();
        this.type = source.readInt();

    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeInt(this.score);
        dest.writeInt(this.type);

    }

    public static final Parcelable.Creator<AnaFeedTag> CREATOR = new Parcelable.Creator<AnaFeedTag>() {

        @Override
        public AnaFeedTag createFromParcel(Parcel source) {

            return new AnaFeedTag(source);
        }

        @Override
        public AnaFeedTag[] newArray(int size) {

            return new AnaFeedTag[size];
        }
    };

    @Override
    public int describeContents() {

        return 0;
    }
}
