/*
 * Stand-in for the media player of the amplite HLS library (not in the repo and not served); the
 * SDK uses only its DRM types.
 */
package com.akamai.android.amplite.media;

public class AnaMediaPlayer {
    public enum DRM_TYPE { DRM_NONE, VERIMATRIX, DRM_ADOBE, DRM_OTHER }
}
