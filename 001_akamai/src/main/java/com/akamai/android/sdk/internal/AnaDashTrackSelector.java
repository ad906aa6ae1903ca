/*
 * Loads every track of a DASH manifest once, sorts them into video, audio and text lists, and
 * later writes the caller's selection to the DASH tracks table. The getters hand out the held
 * lists themselves. So a caller toggles selection on the returned track objects and then calls
 * applySelection, which reads those same objects. HLS variants are not supported and throw.
 */
package com.akamai.android.sdk.internal;

import android.content.ContentValues;
import android.content.Context;

import com.akamai.android.sdk.VocTrackSelector;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.internal.dash.DashUtils;
import com.akamai.android.sdk.model.AnaDashTrack;
import com.akamai.android.sdk.model.AnaHlsVariant;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AnaDashTrackSelector implements VocTrackSelector {
    private Context context;
    private String baseUrl;
    private List<AnaDashTrack> videoList = new ArrayList<>();
    private List<AnaDashTrack> audioList = new ArrayList<>();
    private List<AnaDashTrack> subtitleList = new ArrayList<>();

    /**
     * Any exception from the track lookup fails construction. Tracks whose type is not VIDEO,
     * AUDIO or TEXT match no case and are dropped.
     */
    public AnaDashTrackSelector(Context c, String url) throws Exception {
        this.context = c;
        this.baseUrl = url;

        // inflate the tracks
        List<AnaDashTrack> adtList = DashUtils.getAllTracksFromMPD(c, url);
        for (AnaDashTrack adt : adtList) {
            switch (adt.getType()) {
                case VIDEO:
                    this.videoList.add(adt);
                    break;
                case AUDIO:
                    this.audioList.add(adt);
                    break;
                case TEXT:
                    this.subtitleList.add(adt);
            }
        }
    }

    @Override
    public List<AnaHlsVariant> variants() {
        throw new UnsupportedOperationException("Operation specific to HLS. DASH has no variants.");
    }

    @Override
    public List<AnaDashTrack> videoTracks() {
        return this.videoList;
    }

    @Override
    public List<AnaDashTrack> audioTracks() {
        return this.audioList;
    }

    @Override
    public List<AnaDashTrack> subtitleTracks() {
        return this.subtitleList;
    }

    /**
     * Validation runs over all three lists before any database write, so a rejected selection
     * leaves the table untouched. The check keys on adaptation index alone, across kinds. For
     * example, a selected video track and a selected audio track that both have adaptation index 2
     * make it return false.
     */
    @Override
    public boolean applySelection() {
        // first check if the selection is valid
        List<AnaDashTrack> tempList = new ArrayList<>();
        tempList.addAll(this.videoList);
        tempList.addAll(this.audioList);
        tempList.addAll(this.subtitleList);

        Set<Object> adptSet = new HashSet<>();

        for (AnaDashTrack adt : tempList) {
            if (adt.isSelected()) {
                if (!adptSet.contains(adt.getAdaptationIndex())) {
                    adptSet.add(adt.getAdaptationIndex());
                } else {
                    // rule violation. Not to choose more than one Rep. within an Adaptation Set
                    return false;
                }
            }
        }

        // iterate through the complete list and update the table
        for (AnaDashTrack adt : tempList) {
            // Every track, selected or not, gets one update that sets userSelect to 1 or 0 on the
            // row matching this base URL and its adaptation and representation indices. The update
            // count is ignored, so true is returned even when no row matched.
            ContentValues cv = new ContentValues();
            cv.put("userSelect", adt.isSelected() ? 1 : 0);
            String where = "baseUrl=? AND adaptationSetIdx=? AND representationIdx=?"; // where clause
            String[] whereArgs = new String[] {
                    baseUrl,
                    String.valueOf(adt.getAdaptationIndex()),
                    String.valueOf(adt.getRepresentationIndex())
            };
            context.getContentResolver().update(AnaProviderContract.DASH_TRACKS_URI, cv, where, whereArgs);
        }

        return true;
    }
}
