/*
 * Receives the segments, keys and playlist of one HLS alternate-media rendition through
 * MemoryBufferProcessor callbacks, saves segments and keys to disk, and writes a playlist that
 * points at the saved files. processSegmentPlaylist must come first, since it stores the playlist
 * and counts its segments. onKeyDownload fills the key list that processBuffer indexes, and
 * downloadNextSegment enforces download policy and the duration cap. When every counted segment is
 * saved, or the cap is reached, the owning downloader's latch is counted down and buildPlaylist
 * writes the local playlist; failures call downloader.finish(false).
 */
package com.akamai.android.sdk.internal;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.akamai.android.amplite.hls.AltMediaRenditionInfo;
import com.akamai.android.amplite.hls.MemoryBufferProcessor;
import com.akamai.android.amplite.media.AnaMediaPlayer;
import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.ManifestUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * A SDK internal class that implements the callback functionality for the alternate media download.
 * It also re-generates rendition playlists using the local resources (segments and keys)
 */
public class AnaHlsAltMediaDownloader implements MemoryBufferProcessor {
    private final String logTag = AnaHlsAltMediaDownloader.class.getSimpleName();
    private final AnaDownloadPolicyManager policyManager;
    /**
     * Count of #EXTINF lines in the current playlist; processBuffer compares savedSegments with it
     * to spot the last segment.
     */
    private int totalSegments;
    private int savedSegments = 0;
    private String playlist;
    private AltMediaRenditionInfo renditionInfo;
    /**
     * Cap in the same units as the durations passed to the callbacks; a value of 0 or less
     * disables it.
     */
    private int maxDuration;
    private int accumulatedDuration = 0;
    /**
     * keyName and iv hold the key most recently stored by storeKey and are copied into each saved
     * segment; uriHash tags every file of this rendition.
     */
    private String keyName, iv, uriHash;
    /**
     * Saved segments in arrival order; buildPlaylist pairs them one by one with the playlist's URI
     * lines.
     */
    private ArrayList<ManifestUtils.SegmentInfo> segments = new ArrayList<>();
    private List<AnaHlsDownloader.KeyInfo> keys = new ArrayList<>();
    private String mediaPath;
    private AnaHlsDownloader downloader = null;
    private Context context;
    private AnaFeedItem feedItem;
    private String baseUrl;

    /**
     * Without a rendition, uriHash and mediaPath stay null until setAltMediaRenditionInfo. uriHash
     * is the URI's hashCode with '-' replaced by '0', so -1234 becomes "01234". Files go in a
     * subdirectory named after the lowercased rendition type.
     */
    public AnaHlsAltMediaDownloader(Context context, AnaFeedItem feedItem, AltMediaRenditionInfo renditionInfo, int maxDownload, AnaHlsDownloader downloader) {
        this.context = context;
        this.feedItem = feedItem;
        this.renditionInfo = renditionInfo;
        this.maxDuration = maxDownload;
        this.downloader = downloader;
        policyManager = new AnaDownloadPolicyManager(this.context);
        if (null != renditionInfo) {
            uriHash = String.valueOf(renditionInfo.getUri().hashCode()).replace("-", "0");
            mediaPath = VocUtils.getMediaPath(this.context, feedItem) + "/" + renditionInfo.getType().toLowerCase() + "/";
            createDirectory(mediaPath);
        }

    }

    @Override
    public void setTTFB(long l) {

    }

    public AltMediaRenditionInfo getAltMediaRenditionInfo() {
        return renditionInfo;
    }

    /**
     * Recomputes uriHash and mediaPath from the new rendition with the same rules as the
     * constructor.
     */
    public void setAltMediaRenditionInfo(AltMediaRenditionInfo info) {
        this.renditionInfo = info;
        if (null != renditionInfo) {
            uriHash = String.valueOf(renditionInfo.getUri().hashCode()).replace("-","0");
            mediaPath = VocUtils.getMediaPath(context, feedItem) + "/" + renditionInfo.getType().toLowerCase() + "/";
            createDirectory(mediaPath);
        }
    }

    /**
     * The latch belongs to the owning AnaHlsDownloader, so counting it down here signals that
     * downloader.
     */
    public CountDownLatch getCountDownLatch() {
        return downloader.getCountDownLatch();
    }

    /**
     * A non-empty keyURL means ki indexes the list filled by onKeyDownload; a missing entry or a
     * failed store ends the whole download. The segment file name carries its time span, so start
     * 20 with segmentDuration 10 gives the suffix "_20_29". The method returns true while more
     * segments are expected, and false after the last one or on failure.
     */
    @Override
    public boolean processBuffer(String segName, byte[] buffer, int bufferSz, boolean demux, boolean valid, int segStartTime, int bandwidth, int segDuration, boolean isEncrypted, final int segmentDuration, String keyURL, int ki) {
        Log.d(logTag, "processBuffer: url = " + segName);
        if(!TextUtils.isEmpty(keyURL)) {
            AnaHlsDownloader.KeyInfo ki1 = null;
            try {
                // An index past the list throws here; the catch leaves ki1 null so the check below
                // handles it.
                ki1 = keys.get(ki);
            } catch (Exception e) {
                Logger.dd(logTag + ": processBuffer, keyListSz: " + keys.size() + ", keyIdx: " + ki + ", keyUrl: " + keyURL);
            }
            if(ki1 == null) {
                Logger.e(logTag + ": Missing key info for URL: " + keyURL);
                downloader.finish(false);
                return false;
            }
            boolean b = storeKey(ki1);
            if(!b) {
                Logger.e(logTag + ": " + "Unable to save key: " + keyURL);
                downloader.finish(false);
                return false;
            }
        }
        String segmentPath = mediaPath + feedItem.getVideoFileName() + "_" + uriHash + "_" + segStartTime + "_" + (segStartTime + segmentDuration - 1);
        File file = new File(segmentPath);

        BufferedOutputStream outStream = null;
        try {
            outStream = new BufferedOutputStream(new FileOutputStream(file));
            outStream.write(buffer);
            outStream.flush();
            // The counter and the segment list change only after a successful write, so a failed
            // segment never appears in the playlist.
            savedSegments++;

            ManifestUtils.SegmentInfo si = new ManifestUtils.SegmentInfo();
            // keyName and iv come from the last storeKey call, which may belong to an earlier
            // segment.
            si.keyName = keyName;
            si.segmentName = file.getName();
            si.iv = iv;
            segments.add(si);
            accumulatedDuration += segmentDuration;
        } catch (Exception e) {
            Log.e(logTag, "processBuffer - Exception Saving segment: " + e);
            downloader.finish(false);
            return false;
        } finally {
            if(null != outStream) {
                try {
                    outStream.flush();
                    outStream.close();
                } catch (Exception e) {
                }
            }
        }

        // With 5 #EXTINF lines, the fifth saved segment counts down the latch and writes the local
        // playlist.
        if (totalSegments == savedSegments) {
            this.getCountDownLatch().countDown();
            buildPlaylist(playlist, baseUrl, true);
            // delivered all buffers for this rendition
            return false;
        }
        return true;
    }

    @Override
    public int getBuffersInQueue() {
        return 0;
    }

    @Override
    public boolean forceBufferProcessing() {
        // dont require this feature for downloader
        return false;
    }

    @Override
    public void setLastErrorCode(int errorCode, int reqType) {
        downloader.setLastErrorCode(errorCode, reqType);
    }

    @Override
    public int getNetsessionMode() {
        return 0;
    }

    @Override
    public int getBandwidth() {
        return 0;
    }

    /**
     * Stores the URL and text that buildPlaylist later rewrites, and resets totalSegments to the
     * number of lines starting with #EXTINF.
     */
    @Override
    public void processSegmentPlaylist(String url, String playlist) {
        Log.d(logTag, "processSegmentPlaylist: baseUrl = " + url);
        this.baseUrl = url;
        this.playlist = playlist;
        String[] tokens = playlist.split("[\\r\\n|\\r|\\n]+");
        totalSegments = 0;
        for (String token : tokens) {
            if(token.startsWith("#EXTINF")) {
                totalSegments++;
            }
        }
    }

    @Override
    public void onMainPlaylistDownloaded(String url, byte[] buffer) {
        Log.d(logTag, "onMainPlaylistDownloaded: baseUrl = " + url);
    }

    @Override
    public int getType() {
        return 1;
    }

    /**
     * A policy violation records its reason on the downloader and ends the download as failed.
     */
    @Override
    public boolean downloadNextSegment(int duration) {
        Log.d(logTag, "downloadNextSegment: segmentDuration = " + duration);
        int policyViolation = policyManager.isDownloadPermitted();
        if (policyViolation != AnaDownloadPolicyManager.POLICY_OK) {
            downloader.setPolicyReason(policyViolation);
            Logger.d(logTag + ": " +
                    "downloadNextSegment: Out of policy break, reason: "
                    + AnaDownloadPolicyManager.getPolicyDescription(policyViolation));
            downloader.finish(false);
            return false;
        }
        // With a cap of 600, an accumulated 590 and a duration of 12, the total is 602, so the
        // next segment is refused. The latch is then counted down and a playlist mixing local and
        // remote segments is written, without failing the download.
        if(maxDuration > 0 && (accumulatedDuration + duration) > maxDuration) {
            Logger.d(logTag + ": " +
                    "Reached max. duration for long form content...Generating Custom manifest");
            this.getCountDownLatch().countDown();
            buildPlaylist(playlist, baseUrl, false);
            return false;
        }
        return true;
    }

    /**
     * Synchronized so that concurrent callbacks get distinct indices. The file name ends in
     * "_key_" plus the list size before the add, so the key at position 3 is named "..._key_3".
     */
    @Override
    public void onKeyDownload(String url, byte[] buffer, String iv) {
        Log.d(logTag, "onKeyDownload: keyUrl = " + url);
        synchronized (this) {
            String keyPath = feedItem.getVideoFileName() + "_"+ uriHash +"_key_" + keys.size();
            keys.add(new AnaHlsDownloader.KeyInfo(url, buffer, keyPath, iv));
        }
    }

    @Override
    public void setDrmKeyStatus(boolean b, AnaMediaPlayer.DRM_TYPE drm_type) {
    }

    /**
     * DRM type, headers and cookies, like error codes above, come from or go to the owning
     * downloader rather than being kept here.
     */
    @Override
    public AnaMediaPlayer.DRM_TYPE getDrmType() {
        return  downloader.getDrmType();
    }

    @Override
    public HashMap<String, String> getBillingHeaders() {
        return downloader.getBillingHeaders();
    }

    @Override
    public boolean storeDrmData(byte[] bytes, AnaMediaPlayer.DRM_TYPE drm_type) {
        return false;
    }

    @Override
    public HashMap<String, String> getRequestHeaders(final String urlStr) {
        return  downloader.getRequestHeaders(urlStr);
    }

    @Override
    public void updateCookies(final String playlistUrl, final Map<String, List<String>> cookieMap) {
        downloader.updateCookies(playlistUrl, cookieMap);
    }

    /**
     * Holds each #EXT-X-KEY, #EXTINF and #EXT-X-BYTERANGE tag until its URI line and copies any
     * other tag through unchanged. Each URI line takes the next saved segment in order. Once saved
     * segments run out, the remaining URIs are made absolute against segUrl so those segments
     * still stream from the network.
     */
    private void buildPlaylist(String playlist, String segUrl, boolean add) {
        String[] tokens = playlist.split("[\\r\\n|\\r|\\n]+");
        Iterator<ManifestUtils.SegmentInfo> iter = segments.iterator();
        StringBuilder sb = new StringBuilder();
        // The query is dropped so that relative URIs resolve against the path only.
        if (segUrl.contains("?")) {
            segUrl = segUrl.substring(0, segUrl.indexOf('?'));
        }
        int lastIndex = segUrl.length();

        String keyLine = "";
        String prevKeyLine = "";
        String extinfLine = "";
        String prevKeyUri = "";
        String byteRangeLine = "";
        for (String line : tokens) {
            if (line.startsWith("#")) {
                if (line.startsWith("#EXT-X-KEY")) {
                    keyLine = line; // will append it to sb ONLY when there is a segment after it
                } else if (line.startsWith("#EXTINF")) {
                    extinfLine = line;
                } else if (line.startsWith("#EXT-X-BYTERANGE")) {
                    byteRangeLine = line;
                } else {
                    sb.append(line).append('\n');
                }
            } else {
                // if the segment has a key, add it to playlist
                ManifestUtils.SegmentInfo segmentInfo;
                try {
                    // An exhausted iterator throws; null then selects the remote branch for this
                    // URI and every later one.
                    segmentInfo = iter.next();
                } catch (Exception e) {
                    segmentInfo = null;
                }
                // With DRM, the original key tag is written unchanged before the segment, whether
                // local or remote.
                if(downloader.getDrmType() != AnaMediaPlayer.DRM_TYPE.DRM_NONE && !TextUtils.isEmpty(keyLine)) {
                    // This is DRM (PR/FP/WV) seg line
                    sb.append(keyLine).append('\n');
                }

                if(null != segmentInfo) {
                    Logger.dd(this.logTag + ": Segment PATH on disk = " + segmentInfo.segmentName);
                    // AES
                    if(downloader.getDrmType() == AnaMediaPlayer.DRM_TYPE.DRM_NONE && !TextUtils.isEmpty(segmentInfo.keyName)) {
                        // For AES, the downloader rebuilds the key tag from the stored key name
                        // and IV. It is emitted only when it differs from the last one, so
                        // consecutive segments sharing a key produce one tag.
                        String keyToAdd = downloader.buildKeyLine(segmentInfo);
                        // append the key line only if it is different to the previous one
                        // for AES case only
                        if(!keyToAdd.equals(prevKeyLine)) {
                            sb.append(keyToAdd).append('\n');
                            prevKeyLine = keyToAdd;
                        }
                    }

                    // A local segment gets no #EXT-X-BYTERANGE; its file holds the delivered
                    // buffer.
                    if(!TextUtils.isEmpty(extinfLine)) {
                        sb.append(extinfLine).append('\n');
                    }
                    sb.append(segmentInfo.segmentName).append('\n');
                } else {
                    // segment not stored locally: keep the current key line, or the previous key line once
                    if(downloader.getDrmType() == AnaMediaPlayer.DRM_TYPE.DRM_NONE && !TextUtils.isEmpty(keyLine)) {
                        sb.append(keyLine).append('\n');
                    } else if(downloader.getDrmType() == AnaMediaPlayer.DRM_TYPE.DRM_NONE && !TextUtils.isEmpty(prevKeyUri)) {
                        // Dont repeat Key Line as before
                        sb.append(prevKeyUri).append('\n');
                        prevKeyUri = "";
                    }
                    if(!TextUtils.isEmpty(extinfLine)) {
                        sb.append(extinfLine).append('\n');
                    }
                    if(!TextUtils.isEmpty(byteRangeLine)) {
                        sb.append(byteRangeLine).append('\n');
                        byteRangeLine = "";
                    }
                    if (!line.startsWith("http")) {
                        if (segUrl.charAt(lastIndex - 1) == '/') {
                            line = segUrl + line;
                        } else {
                            int lastSlash = segUrl.lastIndexOf('/');
                            if (line.charAt(0) == '/') {
                                int sindex = segUrl.indexOf("//");
                                sindex += 2;
                                int eindex = segUrl.indexOf('/', sindex);
                                String host = segUrl.substring(0, eindex);
                                line = host + line;
                            } else {
                                if (lastSlash > 6) {
                                    line = segUrl.substring(0, lastSlash) + "/" + line;
                                } else {
                                    line = segUrl + "/" + line;
                                }
                            }
                        }
                    }
                    Logger.dd(this.logTag + ": Segment ABSOLUTE http path = " + line);
                    sb.append(line).append('\n');
                }
                // reset key link
                if (!TextUtils.isEmpty(keyLine)) {
                    prevKeyUri = keyLine;
                }
                keyLine = "";
                extinfLine = "";
            }
        }
        storeManifest(sb.toString(), true);
    }

    /**
     * Writes the text in the platform default charset. On failure, the file is renamed to a
     * timestamped name and deleted, and the download ends as failed. The intended name is returned
     * even then.
     */
    private String storeManifest(String playlist, boolean isVariant) {
        Logger.dd(logTag + ": " + "Manifest generated = " + playlist);
        File file = new File(mediaPath + feedItem.getVideoFileName());
        if (isVariant) {
            // Variant playlists are named per rendition hash and the selected bitrate, so
            // renditions of one feed do not overwrite each other.
            file = new File(mediaPath + feedItem.getVideoFileName()+ "_" + uriHash + "_" + "variant_" + downloader.getSelectedBitrate() + ".m3u8");
        }
        BufferedOutputStream act = null;
        try {
            act = new BufferedOutputStream(new FileOutputStream(file));
            act.write(playlist.getBytes());
            act.flush();
            act.close();
            act = null;
        } catch (Exception e) {
            Logger.e(logTag + ": " + "storeManifest - Exception: ", e);
            File dfile = new File(file.getAbsolutePath() + System.currentTimeMillis());
            file.renameTo(dfile);
            dfile.delete();
            downloader.finish(false);
        }
        return file.getName();
    }

    /**
     * Returns false when the key or its data is missing, and writes nothing when the file name
     * equals the last stored name. Keys go to the app download path, not to mediaPath.
     */
    private boolean storeKey(AnaHlsDownloader.KeyInfo ki) {
        if (null == ki || null == ki.ivata) {
            return false;
        }
        if (null != keyName && keyName.equals(ki.fileName)) {
            return true;
        }
        String path = AnaUtils.getAppDownloadPath(context);
        File file = new File(path + ki.fileName);
        BufferedOutputStream act = null;
        try {
            // An existing file is reused when keyMatchesFile accepts it; otherwise the key is
            // written under the name plus a millisecond timestamp, so the existing file is kept.
            if (file.exists()) {
                // reuse a stored key with the same content, otherwise write under a new name
                File existingFile = downloader.findLatestDownloadFile(ki.fileName);
                if(downloader.keyMatchesFile(existingFile, ki)) {
                    keyName = existingFile.getName();
                    iv = ki.iv;
                    return true;
                }
                file = new File(path + ki.fileName + "_" + System.currentTimeMillis());
            }
            act = new BufferedOutputStream(new FileOutputStream(file));
            act.write(ki.ivata);
            act.flush();
            // keyName and iv change only after a successful write; every segment saved afterwards
            // records them.
            keyName = file.getName();
            iv = ki.iv;
            return true;
        } catch (Exception e) {
            Logger.e(logTag + ": " + "storeKey - Exception: " + e);
            // The possibly partial file is renamed and deleted, so no truncated key remains under
            // the expected name.
            File dfile = new File(file.getAbsolutePath() + System.currentTimeMillis());
            file.renameTo(dfile);
            dfile.delete();
            return false;
        } finally {
            if(null != act) {
                try {
                    act.flush();
                    act.close();
                    act = null;
                } catch (Exception e) {
                }
            }
        }
    }

    private void createDirectory(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }
}
