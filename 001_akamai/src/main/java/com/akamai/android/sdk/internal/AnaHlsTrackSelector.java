/*
 * Applies a user's HLS choice by writing userSelect=1 into content-provider rows. The caller sets
 * isSelected on the variant objects it got from variants(), then calls applySelection. That call
 * updates the selected variant's row in VARIANTS_URI and then the selected tracks of that variant
 * in TRACKS_URI, matching each row by its uri. The three DASH track accessors only throw.
 */
package com.akamai.android.sdk.internal;

import android.content.ContentValues;
import android.content.Context;

import com.akamai.android.sdk.VocTrackSelector;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.model.AnaDashTrack;
import com.akamai.android.sdk.model.AnaHlsTrack;
import com.akamai.android.sdk.model.AnaHlsVariant;

import java.util.ArrayList;
import java.util.List;

public class AnaHlsTrackSelector implements VocTrackSelector {
    private Context context;
    /**
     * Stored by reference and returned as is by variants(), so the flags set on these objects are
     * the ones applySelection reads. Null is treated as nothing to apply.
     */
    private List<AnaHlsVariant> variants;

    public AnaHlsTrackSelector(Context context, List<AnaHlsVariant> variants) {
        this.context = context;
        this.variants = variants;
    }

    @Override
    public List<AnaDashTrack> videoTracks() {
        throw new UnsupportedOperationException("Operation specific to DASH. For HLS video tracks use AnaHlsVariant.videoTracks()");
    }

    @Override
    public List<AnaDashTrack> audioTracks() {
        throw new UnsupportedOperationException("Operation specific to DASH. For HLS audio tracks use AnaHlsVariant.audioTracks()");
    }

    @Override
    public List<AnaDashTrack> subtitleTracks() {
        throw new UnsupportedOperationException("Operation specific to DASH. For HLS subtitle tracks use AnaHlsVariant.subtitleTracks()");
    }

    @Override
    public List<AnaHlsVariant> variants() {
        return variants;
    }

    @Override
    public boolean applySelection() {
        //Apply the variant selection - only 1 allowed at a time
        if (variants != null && !variants.isEmpty()) {
            // The first pass only counts selected variants. No row is updated unless the count is
            // exactly one, so with two selected (or none) the method returns false having written
            // nothing.
            int selCount = 0;
            List<AnaHlsTrack> selections = new ArrayList<>();
            for (AnaHlsVariant variant: variants) {
                if (variant.isSelected()) {
                    selCount++;
                }
            }
            if (selCount == 1) {
                for (AnaHlsVariant variant: variants) {
                    if (variant.isSelected()) {
                        ContentValues values = new ContentValues();
                        values.put("userSelect", 1);
                        String selection = "uri=?";
                        String args[] = new String[] {variant.getUri()};
                        // Sets userSelect on each VARIANTS_URI row whose uri column equals this
                        // variant's URI. Rows of other variants are not touched here.
                        context.getContentResolver().update(AnaProviderContract.VARIANTS_URI, values, selection, args);
                        // Tracks are gathered only from the chosen variant, so track flags set on
                        // unselected variants are ignored.
                        selections.addAll(variant.audioTracks());
                        selections.addAll(variant.videoTracks());
                        selections.addAll(variant.subtitleTracks());
                        break;
                    }
                }
            } else {
                return false;
            }

            //If track selection is present, apply it
            if (!selections.isEmpty()) {
                for (AnaHlsTrack track : selections) {
                    if (track.isSelected() == true) {
                        ContentValues values = new ContentValues();
                        values.put("userSelect", 1);
                        String selection = "uri=?";
                        String args[] = new String[] {track.getUri()};
                        context.getContentResolver().update(AnaProviderContract.TRACKS_URI, values, selection, args);
                    }
                }
            }

            return true;
        } else {
            return false;
        }
    }
}
