package com.akamai.android.sdk;

import com.akamai.android.sdk.model.AnaDashTrack;
import com.akamai.android.sdk.model.AnaHlsVariant;

import java.util.List;

/**
 * Implementations serve one manifest kind: HLS calls throw on DASH content and DASH calls throw on
 * HLS content, so callers pick methods by content type.
 */
public interface VocTrackSelector {

    /**
     * Obtain all the HLS variants from a master manifest.
     * If the content is not HLS, this call is meaningless and
     * an exception will be thrown by specifying the underlying
     * operation cannot be done with VoD content of DASH type.
     *
     * @return A list of <tt>AnaHlsVariant</tt> instances corresponding to various
     * variant streams in HLS.
     * @throws UnsupportedOperationException
     */
    List<AnaHlsVariant> variants() throws UnsupportedOperationException;

    /**
     * Obtain the video tracks specific to DASH manifest.
     * If the content is not DASH VoD content, this call is meaningless and
     * an exception is thrown by specifying the underlying
     * operation cannot be done with VoD content other than DASH.
     *
     * @return A list of AnaDashTrack instances corresponding to the video
     * representations in a DASH manifest.
     * @throws UnsupportedOperationException
     */
    List<AnaDashTrack> videoTracks() throws UnsupportedOperationException;

    /**
     * Obtain the audio tracks specific to DASH manifest.
     * If the content is not DASH VoD content, this call is meaningless and
     * an exception is thrown by specifying the underlying
     * operation cannot be done with VoD content other than DASH.
     *
     * @return A list of AnaDashTrack instances corresponding to the audio
     * representations in a DASH manifest.
     * @throws UnsupportedOperationException
     */
    List<AnaDashTrack> audioTracks() throws UnsupportedOperationException;

    /**
     * Obtain the subtitle (or text) tracks specific to DASH manifest.
     * If the content is not DASH VoD content, this call is meaningless and
     * an exception is thrown by specifying the underlying
     * operation cannot be done with VoD content other than DASH.
     *
     * @return A list of AnaDashTrack instances corresponding to the subtitle
     * representations in a DASH manifest.
     * @throws UnsupportedOperationException
     */
    List<AnaDashTrack> subtitleTracks() throws UnsupportedOperationException;

    /**
     * Apply the selection done on any track objects such as {@link AnaHlsVariant} or
     * the tracks listed as part of {@link AnaDashTrack}.
     * To leave out certain tracks, deselect them on those {@link AnaHlsVariant}
     * or {@link AnaDashTrack} instances and apply the selection via this API.
     * <p>
     * For DASH, at most one representation per adaptation set can be selected.
     *
     * @return <tt>true</tt> if the selection is successfully applied else <tt>false</tt>.
     */
    boolean applySelection();
}
