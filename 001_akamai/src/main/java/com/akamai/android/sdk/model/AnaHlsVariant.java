/*
 * Models one HLS variant stream: its bandwidths, string attributes such as codecs and resolution,
 * the names of the audio, video and subtitle groups it refers to, and an integer quality level.
 * Instances come from a Cursor row or a Parcel, and writeToParcel writes the same fields in the
 * same order that the Parcel constructor reads them. The three track lists and the selected flag
 * are set only through their setters and are not parceled, so a copy rebuilt from a Parcel has
 * null lists and is unselected. getQualityPreference turns the integer quality into one of three
 * VocVideoQualityPreference buckets.
 */
package com.akamai.android.sdk.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.akamai.android.sdk.VocVideoQualityPreference;

import java.util.List;

public class AnaHlsVariant implements Parcelable{
    private String uri = "";
    private int bandwidth = 0;
    private int avgBandwidth  = 0;
    private String codecs = "";
    private String resolution = "";
    private String frameRate = "";
    private String hdcpLevel = "";
    private String audioGroup = "";
    private String videoGroup = "";
    private String subtitlesGroup = "";
    private String closedCaptions = "";

    private boolean selected = false;
    /**
     * These lists start null and only their setters fill them, so callers must set them before
     * reading them through audioTracks, videoTracks or subtitleTracks.
     */
    private List<AnaHlsTrack> audioTracks;
    private List<AnaHlsTrack> videoTracks;
    private List<AnaHlsTrack> subtitleTracks;
    /**
     * Raw level read from the quality column, which getQualityPreference maps to a preference
     * bucket.
     */
    private int quality;

    public final static int STATUS_SELECTED = 1;

    /**
     * A null cursor keeps the defaults (empty strings, zero bandwidths and quality 0). Otherwise
     * the current row is read, so the cursor must be positioned on it first, and a SQL NULL string
     * column becomes null.
     */
    public AnaHlsVariant(Cursor cursor) {
        if (cursor != null) {
            uri = cursor.getString(cursor.getColumnIndex("uri"));
            bandwidth = cursor.getInt(cursor.getColumnIndex("bandwidth"));
            avgBandwidth = cursor.getInt(cursor.getColumnIndex("avgBandwidth"));
            codecs = cursor.getString(cursor.getColumnIndex("codecs"));
            resolution = cursor.getString(cursor.getColumnIndex("resolution"));
            frameRate = cursor.getString(cursor.getColumnIndex("frameRate"));
            hdcpLevel = cursor.getString(cursor.getColumnIndex("hdcpLevel"));
            audioGroup = cursor.getString(cursor.getColumnIndex("audioGroup"));
            videoGroup = cursor.getString(cursor.getColumnIndex("videoGroup"));
            subtitlesGroup = cursor.getString(cursor.getColumnIndex("subtitlesGroup"));
            closedCaptions = cursor.getString(cursor.getColumnIndex("closedCaptions"));
            quality = cursor.getInt(cursor.getColumnIndex("quality"));
        }
    }

    /**
     * Must mirror writeToParcel field for field: a string, two ints, eight strings, then one int.
     * Swapping any read would shift every later value into the wrong field.
     */
    public AnaHlsVariant(Parcel in) {
        uri = in.readString();
        bandwidth = in.readInt();
        avgBandwidth = in.readInt();
        codecs = in.readString();
        resolution = in.readString();
        frameRate = in.readString();
        hdcpLevel = in.readString();
        audioGroup = in.readString();
        videoGroup = in.readString();
        subtitlesGroup = in.readString();
        closedCaptions = in.readString();
        quality = in.readInt();
    }

    public static final Parcelable.Creator<AnaHlsVariant> CREATOR
            = new Parcelable.Creator<AnaHlsVariant>() {
        @Override
        public AnaHlsVariant createFromParcel(Parcel parcel) {
            return new AnaHlsVariant(parcel);
        }

        @Override
        public AnaHlsVariant[] newArray(int i) {
            return new AnaHlsVariant[i];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(uri);
        parcel.writeInt(bandwidth);
        parcel.writeInt(avgBandwidth);
        parcel.writeString(codecs);
        parcel.writeString(resolution);
        parcel.writeString(frameRate);
        parcel.writeString(hdcpLevel);
        parcel.writeString(audioGroup);
        parcel.writeString(videoGroup);
        parcel.writeString(subtitlesGroup);
        parcel.writeString(closedCaptions);
        parcel.writeInt(quality);
    }


    public void select(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public int getBandwidth() {
        return bandwidth;
    }

    public void setBandwidth(int bandwidth) {
        this.bandwidth = bandwidth;
    }

    public int getAvgBandwidth() {
        return avgBandwidth;
    }

    public void setAvgBandwidth(int avgBandwidth) {
        this.avgBandwidth = avgBandwidth;
    }

    public String getCodecs() {
        return codecs;
    }

    public void setCodecs(String codecs) {
        this.codecs = codecs;
    }

    public String getResolution() {
        return resolution;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public String getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(String frameRate) {
        this.frameRate = frameRate;
    }

    public String getHdcpLevel() {
        return hdcpLevel;
    }

    public void setHdcpLevel(String hdcpLevel) {
        this.hdcpLevel = hdcpLevel;
    }

    /**
     * Returns only the audio group name as a string; the AnaHlsTrack objects are kept separately
     * and come from audioTracks().
     */
    public String getAudio() {
        return audioGroup;
    }

    public void setAudio(String audioGroup) {
        this.audioGroup = audioGroup;
    }

    public String getVideo() {
        return videoGroup;
    }

    public void setVideo(String videoGroup) {
        this.videoGroup = videoGroup;
    }

    public String getSubtitles() {
        return subtitlesGroup;
    }

    public void setSubtitles(String subtitlesGroup) {
        this.subtitlesGroup = subtitlesGroup;
    }

    public String getClosedCaptions() {
        return closedCaptions;
    }

    public void setClosedCaptions(String closedCaptions) {
        this.closedCaptions = closedCaptions;
    }

    public List<AnaHlsTrack> audioTracks() {
        return audioTracks;
    }

    public void setAudioTracks(List<AnaHlsTrack> audioTracks) {
        this.audioTracks = audioTracks;
    }

    public List<AnaHlsTrack> videoTracks() {
        return videoTracks;
    }

    public void setVideoTracks(List<AnaHlsTrack> videoTracks) {
        this.videoTracks = videoTracks;
    }

    public List<AnaHlsTrack> subtitleTracks() {
        return subtitleTracks;
    }
    public void setSubtitleTracks(List<AnaHlsTrack> subtitleTracks) {
        this.subtitleTracks = subtitleTracks;
    }

    public int getQuality() {
        return quality;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    /**
     * Buckets by inclusive thresholds: quality 1 or less, including 0 and negatives, gives LOWRES,
     * 2 to 5 gives MEDRES, and 6 and above gives HIGHRES. For example, quality 3 fails the first
     * test and passes quality <= 5, so it maps to MEDRES. A variant built from a null cursor has
     * quality 0 and therefore maps to LOWRES.
     */
    public VocVideoQualityPreference getQualityPreference() {
        if (quality <= 1)
            return VocVideoQualityPreference.LOWRES;
        else if (quality <= 5)
            return VocVideoQualityPreference.MEDRES;
        else
            return VocVideoQualityPreference.HIGHRES;
    }
}
