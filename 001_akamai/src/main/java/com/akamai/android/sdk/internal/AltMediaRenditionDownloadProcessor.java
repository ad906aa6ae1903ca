/*
 * Saves the segments and keys of one alternate audio rendition of an HLS download to disk, then
 * writes a local playlist and patches the master manifest to point at it. The shared downloader
 * first hands over the segment playlist through processSegmentPlaylist, which fixes the segment
 * count. It also passes each decryption key through onKeyDownload, which queues it in keys.
 * processBuffer then writes each segment buffer and records its name, key and IV in segments,
 * while downloadNextSegment gates every next segment on download policy and the duration cap. When
 * all segments are saved or the cap is hit, generateCustomManifest rebuilds the playlist and
 * updateMasterManifestFile swaps its name into the master manifest.
 */
package com.akamai.android.sdk.internal;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.akamai.android.amplite.hls.MemoryBufferProcessor;
import com.akamai.android.amplite.media.AnaMediaPlayer;
import com.akamai.android.amplite.utils.FileUtils;
import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.ManifestUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AltMediaRenditionDownloadProcessor implements MemoryBufferProcessor {

    private final String tag = AltMediaRenditionDownloadProcessor.class.getSimpleName();

    private Context context;
    private AnaFeedItem feedItem;
    private AnaHlsDownloader downloader = null;
    private String mediaPath;
    /**
     * Disk name and IV of the key most recently stored by storeKey; every segment recorded
     * afterwards copies them, so segments share a key until a different one is stored.
     */
    private String currentKeyName;
    private String currentIv;
    private String generatedManifestName;
    /**
     * Counts saved segments; compared with totalSegments to detect the last one.
     */
    private int downloadedSegments = 0;
    /**
     * Saved segments in download order; generateCustomManifest pairs them, in that order, with the
     * playlist's URI lines.
     */
    private ArrayList<ManifestUtils.SegmentInfo> segments = new ArrayList<ManifestUtils.SegmentInfo>();
    /**
     * Keys in arrival order; the keyIdx passed to processBuffer is a position in this list.
     */
    private List<AnaHlsDownloader.KeyInfo> keys = new ArrayList<AnaHlsDownloader.KeyInfo>();
    private String playlistContent;
    private String baseUrl;
    /**
     * Number of #EXTINF lines in the segment playlist, set by processSegmentPlaylist.
     */
    private int totalSegments;
    /**
     * Sum of contentDuration over saved segments, checked against maxDuration in
     * downloadNextSegment; a maxDuration of zero or less disables the cap.
     */
    private int accumulatedDuration = 0;
    private int maxDuration;
    private final AnaDownloadPolicyManager policyManager;

    public AltMediaRenditionDownloadProcessor(Context context, AnaFeedItem feedItem, int maxContentDuration, AnaHlsDownloader downloader){
        this.context = context;
        this.feedItem = feedItem;
        this.maxDuration = maxContentDuration;
        this.downloader = downloader;
        // Segment files and the variant playlist are named by plain concatenation onto this media
        // path.
        this.mediaPath = VocUtils.getMediaPath(this.context, this.feedItem);
        this.policyManager = new AnaDownloadPolicyManager(this.context);
    }

    /**
     * Returns true only when the segment was saved and more remain; it returns false on a key or
     * write failure, each after finish(false), and after the final segment.
     */
    @Override
    public boolean processBuffer(String url, byte[] bytes, int duration,
                                 boolean isStreamEnd, boolean isGoodBuffer,
                                 int startTime, int bitsPerSample, int flag,
                                 boolean bPseudoBuffer, int contentDuration, String keyUrl, int keyIdx) {

        Log.e(tag, "processBuffer: url = " + url);

        // A non-empty keyUrl marks an encrypted segment; its key, already delivered through
        // onKeyDownload, is written first so currentKeyName and currentIv are right when the
        // segment is recorded below.
        if (!TextUtils.isEmpty(keyUrl)) {
            //process key buffer
            AnaHlsDownloader.KeyInfo keyInfo = null;
            try {
                // An out-of-range keyIdx throws here and is only logged, leaving keyInfo null so
                // the download is ended below.
                keyInfo = keys.get(keyIdx);
            } catch(Exception e) {
                Logger.dd(tag + ": processBuffer, keyListSz: " + keys.size()
                        + ", keyIdx: " + keyIdx + ", keyUrl: " + keyUrl);
            }

            if (keyInfo == null) {
                Logger.e(tag + ": Missing key info for URL: " + keyUrl);
                this.downloader.finish(false);
                return false;
            }
            if (!storeKey(keyInfo)) {
                Logger.e(tag + ": " + "Unable to save key: " + keyUrl);
                this.downloader.finish(false);
                return false;
            }
        }

        // The name carries the segment's start and inclusive end, e.g. startTime 0 with
        // contentDuration 10 gives the video file name plus "_aud_0_9".
        String localFileName = mediaPath + feedItem.getVideoFileName() + "_aud_" + startTime + "_" + (startTime + contentDuration - 1);
        boolean result;
        File file = new File(localFileName);
        BufferedOutputStream fileOutputStream = null;
        try {

            fileOutputStream = new BufferedOutputStream(new FileOutputStream(file));
            fileOutputStream.write(bytes);
            fileOutputStream.flush();

            // A segment is recorded only after its bytes are written; a failed write ends the
            // whole download and records nothing.
            downloadedSegments++;

            ManifestUtils.SegmentInfo segInfo = new ManifestUtils.SegmentInfo();
            segInfo.keyName = currentKeyName;
            segInfo.segmentName = file.getName();
            segInfo.iv = currentIv;
            segments.add(segInfo);
            accumulatedDuration += contentDuration;

            result = true;
        } catch (Exception e) {
            Log.e(tag, "processBuffer - Exception Saving segment: " + e);
            this.downloader.finish(false);
            return false;
        } finally {
            // Close errors are ignored; the result depends only on the write above.
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.flush();
                    fileOutputStream.close();
                } catch (Exception e) {
                }
            }
        }

        // After the last counted segment the playlist is finalised as closed, and false is
        // returned even though the write succeeded.
        if (this.totalSegments <= this.downloadedSegments) {
            generateCustomManifest(this.playlistContent, this.baseUrl, true);
            result = false;
        }

        return result;
    }

    @Override
    public int getBuffersInQueue() {
        return 0;
    }

    @Override
    public boolean forceBufferProcessing() {
        return false;
    }

    @Override
    public void setLastErrorCode(int newLastError, int newPlayerError) {
        downloader.setLastErrorCode(newLastError, newPlayerError);
    }

    @Override
    public int getNetsessionMode() {
        return 0;
    }

    @Override
    public int getBandwidth() {
        return 0;
    }

    @Override
    public void processSegmentPlaylist(String baseUrl, String content) {
        Log.e(tag, "processSegmentPlaylist: baseUrl = " + baseUrl);
        this.downloader.setManifestOnly(true);
        this.baseUrl = baseUrl;
        this.playlistContent = content;
        // Keeps the playlist text and base URL for generateCustomManifest and counts segments by
        // their #EXTINF tags, e.g. three #EXTINF lines give totalSegments 3.
        String[] lines = content.split("[\\r\\n|\\r|\\n]+");
        this.totalSegments = 0;
        for (String line : lines) {
            if (line.startsWith("#EXTINF")) {
                this.totalSegments++;
            }
        }
    }

    @Override
    public void onMainPlaylistDownloaded(String baseUrl, byte[] data) {
        Log.e(tag, "onMainPlaylistDownloaded: baseUrl = " + baseUrl);
    }

    @Override
    public int getType() {
        return 1;
    }

    public boolean downloadNextSegment(int duration) {
        Log.e(tag, "downloadNextSegment: segmentDuration = " + duration);

        // Zero from the policy manager means downloading is allowed; any other code is passed to
        // the downloader as the reason and ends the download.
        int nRetCode = this.policyManager.isDownloadPermitted();
        if (0 == nRetCode) {
            // Stops before a segment that would exceed the cap, e.g. maxDuration 600,
            // accumulatedDuration 590 and duration 20 give 610 > 600, so a partial (not closed)
            // manifest is written from what is saved so far.
            if (this.maxDuration > 0 && (this.accumulatedDuration + duration) > this.maxDuration) {
                Logger.d(tag + ": " + "Reached max. duration for long form content...Generating Custom manifest");
                generateCustomManifest(this.playlistContent, this.baseUrl, false);
                return false;
            } else {
                return true;
            }
        } else {
            this.downloader.setPolicyReason(nRetCode);
            Logger.d(tag + ": " + "downloadNextSegment: Out of policy break, reason: " + AnaDownloadPolicyManager.getPolicyDescription(nRetCode));
            this.downloader.finish(false);
        }
        return false;
    }

    @Override
    public void onKeyDownload(String keyUrl, byte[] keyData, String iv) {
        Log.e(tag, "onKeyDownload: keyUrl = " + keyUrl);
        // Synchronised so the index used in the name and the add happen together; names run
        // _aud_key_0, _aud_key_1 and so on, matching the list position used as keyIdx.
        synchronized (this) {
            String keyName = feedItem.getVideoFileName() + "_aud_key_" + keys.size();
            AnaHlsDownloader.KeyInfo ki = new AnaHlsDownloader.KeyInfo(keyUrl, keyData, keyName, iv);
            keys.add(ki);
        }
    }

    @Override
    public void setDrmKeyStatus(boolean success, AnaMediaPlayer.DRM_TYPE drmType) {
        // nothing to do
    }

    @Override
    public AnaMediaPlayer.DRM_TYPE getDrmType() {
        return this.downloader.getDrmType();
    }

    /**
     * Header and cookie calls are forwarded to the downloader so requests for this rendition share
     * its state.
     */
    public HashMap<String, String> getBillingHeaders() {
        return this.downloader.getBillingHeaders();
    }

    @Override
    public HashMap<String, String> getRequestHeaders(String url) {
        return this.downloader.getRequestHeaders(url);
    }

    @Override
    public void updateCookies(String url, Map<String, List<String>> map) {
        this.downloader.updateCookies(url, map);
    }

    @Override
    public boolean storeDrmData(byte[] ksmBlob, AnaMediaPlayer.DRM_TYPE drmType) {
        return false;
    }

    @Override
    public void setTTFB(long ttfbMs) {
        // nothing to do
    }

    /**
     * Walks the original playlist once: #EXT-X-KEY, #EXTINF and #EXT-X-BYTERANGE tags are held
     * until the next URI line, other tags are copied straight through, and each URI line is paired
     * with the next saved segment from the iterator.
     */
    private void generateCustomManifest(String content, String baseUrl, boolean isClosed) {
        String[] lines = content.split("[\\r\\n|\\r|\\n]+");
        Iterator iterator = this.segments.iterator();
        StringBuilder sb = new StringBuilder();
        String ret = null;
        String keyLine = "";
        String pendingKeyLine = "";
        String extInfLine = "";
        String prevKeyLine = "";
        String byteRangeLine = "";

        // The query is removed only from this local copy; the baseUrl field keeps it, and that
        // field is what updateMasterManifestFile compares against.
        if (baseUrl.contains("?")) {
            // strip the query part, keep only the base url
            baseUrl = baseUrl.substring(0, baseUrl.indexOf('?'));
        }
        int baseUrlLen = baseUrl.length();

        for (String line : lines) {
            if(line.startsWith("#")) {
                if (line.startsWith("#EXT-X-KEY")) {
                    keyLine = line;
                } else if (line.startsWith("#EXTINF")) {
                    extInfLine = line;
                } else if (line.startsWith("#EXT-X-BYTERANGE")) {
                    byteRangeLine = line;
                } else {
                    sb.append(line).append('\n');
                }
                continue;
            }

            ManifestUtils.SegmentInfo segInfo = null;
            try {
                // Once the saved segments run out, next() throws and every remaining URI line
                // takes the remote branch.
                segInfo = (ManifestUtils.SegmentInfo) iterator.next();
            } catch (Exception e) {
                segInfo = null;
            }

            // With DRM, the playlist's own key line is kept as is, for saved and remote segments
            // alike.
            if (this.getDrmType() != AnaMediaPlayer.DRM_TYPE.DRM_NONE && !TextUtils.isEmpty(keyLine)) {
                sb.append(keyLine).append('\n');
            }

            if (segInfo != null) {
                Logger.dd(tag + ": " + "Segment PATH on disk = " + segInfo.segmentName );

                // Without DRM, a saved encrypted segment gets a key line built by the downloader
                // from its segment info, written only when it differs from the previous one, so a
                // run of segments with the same key shares one line.
                if (this.getDrmType() == AnaMediaPlayer.DRM_TYPE.DRM_NONE && !TextUtils.isEmpty(segInfo.keyName)) {
                    ret = this.downloader.buildKeyLine(segInfo);
                    if (!ret.equals(prevKeyLine)) {
                        sb.append(ret).append('\n');
                        prevKeyLine = ret;
                    }
                }

                if(!TextUtils.isEmpty(extInfLine)) {
                    sb.append(extInfLine).append('\n');
                }

                // put segment line
                sb.append(segInfo.segmentName).append('\n');

            } else {
                // Remote segments without DRM keep their original key line, or, if they have none,
                // the last key line seen before, written once through pendingKeyLine.
                if (this.getDrmType() == AnaMediaPlayer.DRM_TYPE.DRM_NONE) {
                    if (!TextUtils.isEmpty(keyLine)) {
                        sb.append(keyLine).append('\n');
                    } else if (!TextUtils.isEmpty(pendingKeyLine)) {
                        sb.append(pendingKeyLine).append('\n');
                        pendingKeyLine = "";
                    }
                }

                if(!TextUtils.isEmpty(extInfLine)) {
                    sb.append(extInfLine).append('\n');
                }

                // Byte-range tags are written only before remote segment URIs.
                if (!TextUtils.isEmpty(byteRangeLine)) {
                    sb.append(byteRangeLine).append('\n');
                    byteRangeLine = "";
                }

                if (!line.startsWith("http")) {
                    if (baseUrl.charAt(baseUrlLen - 1) == '/') {
                        line = baseUrl + line;
                    } else {
                        int lastSlashIdx = baseUrl.lastIndexOf('/');
                        if (line.charAt(0) == '/') {
                            int idx = baseUrl.indexOf("//");
                            idx = baseUrl.indexOf('/', idx + 2);
                            String str = baseUrl.substring(0, idx);
                            line = str + line;
                        } else if (lastSlashIdx > 6) {
                            line = baseUrl.substring(0, lastSlashIdx) + '/' + line;
                        } else {
                            line = baseUrl + '/' + line;
                        }
                    }
                }

                Logger.dd(tag + ": " + "Segment ABSOLUTE http path = " + line);
                sb.append(line).append('\n');
            }


            // remember the last key line for following segments that have none
            if (!TextUtils.isEmpty(keyLine)) {
                pendingKeyLine = keyLine;
            }

            // Per-segment tags are cleared after each URI so they never carry over to the next
            // segment.
            keyLine = "";
            extInfLine = "";
        }


        // The master manifest is patched only when the variant playlist was written.
        this.generatedManifestName = storeManifest(sb.toString(), true);
        if (this.generatedManifestName != null) {
            updateMasterManifestFile(isClosed);
        }
    }

    private String storeManifest(String content, boolean isMainManifest) {
        Logger.dd(tag + ": " + "Manifest generated = " + content );
        // With isMainManifest the name is the video file name plus _audio_variant_ and the
        // downloader's selected bitrate, e.g. bitrate 64000 gives ..._audio_variant_64000.m3u8;
        // otherwise it is the bare video file name.
        File file = new File(mediaPath + feedItem.getVideoFileName());
        if (isMainManifest) {
            file = new File(mediaPath + feedItem.getVideoFileName() + "_audio_variant_" + this.downloader.getSelectedBitrate() + ".m3u8");
        }
        try {
            BufferedOutputStream writer = new BufferedOutputStream(new FileOutputStream(file));
            writer.write(content.getBytes());
            writer.flush();
            writer.close();
        } catch (Exception e) {
            Logger.e(tag + ": " + "storeManifest - Exception: ", e);
            // On failure the partial file is renamed to a timestamped name and deleted, the
            // download is ended, and null tells the caller to skip the master update.
            File tmpFile = new File(file.getAbsolutePath() + System.currentTimeMillis());
            file.renameTo(tmpFile);
            tmpFile.delete();
            this.downloader.finish(false);
            return null;
        }
        return file.getName();
    }

    private boolean storeKey(AnaHlsDownloader.KeyInfo keyInfo) {
        if (keyInfo == null || keyInfo.data == null) {
            return false;
        }

        // key already stored
        if (this.currentKeyName != null && this.currentKeyName.equals(keyInfo.fileName)) {
            return true;
        }

        // Keys go to the app download directory, not the media path used for segments.
        String downloadDir = AnaUtils.getAppDownloadPath(context);
        File file = new File(downloadDir + keyInfo.fileName);
        BufferedOutputStream stream = null;
        try {
            // If a file with the key's name exists, the file the downloader reports as latest for
            // that name is reused when keyMatchesFile accepts it; otherwise the new key is written
            // beside it with a millisecond suffix, leaving the old file in place.
            if (file.exists()) {
                File latestFile = this.downloader.findLatestDownloadFile(keyInfo.fileName);
                if (this.downloader.keyMatchesFile(latestFile, keyInfo)) {
                    this.currentKeyName = latestFile.getName();
                    this.currentIv = keyInfo.iv;
                    return true;
                }

                // key mismatch - store the new key under a unique name
                file = new File(downloadDir + keyInfo.fileName + "_" + System.currentTimeMillis());
            }

            stream = new BufferedOutputStream(new FileOutputStream(file));
            stream.write(keyInfo.data);
            stream.flush();
            // currentKeyName takes the actual file name, which may carry the suffix, so the early
            // return above matches only keys stored under their plain name.
            this.currentKeyName = file.getName();
            this.currentIv = keyInfo.iv;
            return  true;
        } catch( Exception ex) {
            Logger.e(tag + ": " + "storeKey - Exception: " + ex);
            File tmpFile = new File(file.getAbsolutePath() + System.currentTimeMillis());
            file.renameTo(tmpFile);
            tmpFile.delete();
            return false;
        } finally {
            if(stream != null) {
                try {
                    stream.flush();
                    stream.close();
                } catch (Exception e) {
                }
            }
        }
    }

    private void updateMasterManifestFile(boolean isClosed) {
        // The master manifest sits at the media path under the bare video file name.
        File masterManifest = new File(mediaPath + feedItem.getVideoFileName());
        BufferedWriter writer = null;
        try {
            // If the master manifest is not there yet, the thread blocks on this object's monitor
            // until another thread calls notify on it; existence is then checked again.
            if (!masterManifest.exists()) {
                synchronized (this) {
                    this.wait();
                }
            }

            if (masterManifest.exists()) {
                byte[] data =  FileUtils.readFileToByteArray(masterManifest);
                final String fileContent = new String(data);
                StringBuilder sb = new StringBuilder();

                BufferedReader reader = new BufferedReader(new StringReader(fileContent));
                String line;
                while((line = reader.readLine()) != null) {
                    // Only #EXT-X-MEDIA entries whose URI attribute equals this rendition's base
                    // URL are rewritten. The offset 5 skips URI= and the opening quote, and the
                    // old URI's length is skipped after it, so URI="a.m3u8" becomes URI= with the
                    // generated name in quotes and the rest of the line kept.
                    if(line.contains("#EXT-X-MEDIA")) {
                        Map<String, Object> attri = new HashMap<String, Object>();
                        this.downloader.parseAttributes(line, attri);
                        if (this.baseUrl.equals(attri.get("uri"))) {
                            String tmp = line.substring(0, line.indexOf("URI=") + 5) + this.generatedManifestName +
                                    line.substring(line.indexOf("URI=") + 5 + ((String) attri.get("uri")).length());
                            sb.append(tmp).append('\n');
                        } else if(!isClosed) {
                            sb.append(line).append('\n');
                        }
                    } else {
                        sb.append(line).append('\n');
                    }
                }

                reader.close();

                // The new master is written to a timestamped sibling and then renamed over the
                // original; finish(true) is reported before the rename.
                File mmFile = new File(masterManifest.getAbsolutePath() + System.currentTimeMillis());
                writer = new BufferedWriter(new FileWriter(mmFile));
                writer.write(sb.toString());
                writer.flush();
                this.downloader.finish(true);
                mmFile.renameTo(masterManifest);
                mmFile.delete();
            } else {
                Logger.e(tag + " Master manifest file doesn't exist.");
            }
        } catch(Exception e) {
            Logger.e(tag + " Exception in updateMasterManifestFile: " + e);
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (Exception e2) {
                // ignore
            }
        }
    }
}
