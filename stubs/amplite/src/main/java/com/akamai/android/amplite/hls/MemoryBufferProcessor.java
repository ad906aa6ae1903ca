/*
 * Stand-in for the amplite library's MemoryBufferProcessor (not in the repo and not served): the
 * callbacks through which HlsClient hands playlists, keys and segment bytes to its user.
 */
package com.akamai.android.amplite.hls;

import com.akamai.android.amplite.media.AnaMediaPlayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface MemoryBufferProcessor {
    /** One segment: start second (bufferNum), index (segmentNum), duration in seconds, key URL and index. */
    boolean processBuffer(String urlPath, byte[] buffer, int level, boolean isLive, boolean isLastBuffer,
                          int bufferNum, int bandwidth, int segmentNum, boolean isStartBuffer,
                          int duration, String keyUrl, int keyIdx);

    int getBuffersInQueue();

    boolean forceBufferProcessing();

    /** Error type 7 carries an HTTP status. */
    void setLastErrorCode(int errorType, int httpErrorCode);

    int getNetsessionMode();

    int getBandwidth();

    void processSegmentPlaylist(String urlPath, String playlist);

    void onMainPlaylistDownloaded(String urlPath, byte[] playlistData);

    int getType();

    AnaMediaPlayer.DRM_TYPE getDrmType();

    boolean downloadNextSegment(int duration);

    void onKeyDownload(String url, byte[] key, String iv);

    void setDrmKeyStatus(boolean downloaded, AnaMediaPlayer.DRM_TYPE drmType);

    HashMap<String, String> getRequestHeaders(String url);

    void updateCookies(String url, Map<String, List<String>> headers);

    boolean storeDrmData(byte[] drmData, AnaMediaPlayer.DRM_TYPE drmType);

    void setTTFB(long ttfb);
}
