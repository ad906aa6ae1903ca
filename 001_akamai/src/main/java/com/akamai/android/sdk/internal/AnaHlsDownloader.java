/*
 * Downloads one HLS rendition of a feed item to local storage and writes offline playlists that
 * point at the saved files. The constructor and reset() build an HlsClient that calls back into
 * this object. startDownload() loads the temp manifest left by any earlier session, picks the
 * variant closest to the requested bitrate and starts the client. From then on the client drives
 * the work through onMainPlaylistDownloaded, processSegmentPlaylist, onKeyDownload,
 * downloadNextSegment and processBuffer, which write segments, keys and DRM data to disk. When
 * every segment is present, or the duration cap is hit, a variant playlist and a rewritten master
 * playlist are produced, and finish() wakes any thread waiting on this object.
 */
package com.akamai.android.sdk.internal;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.akamai.android.amplite.hls.HlsClient;
import com.akamai.android.amplite.hls.MemoryBufferProcessor;
import com.akamai.android.amplite.hls.VariantItem;
import com.akamai.android.amplite.media.AnaMediaPlayer.DRM_TYPE;
import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.util.AnaDiskUtils;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.CommonUtils;
import com.akamai.android.sdk.util.ManifestUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Callback state such as completed, stopped, feedDeleted and bitrate is read by the client's
 * callbacks and by outside callers, so the flags are volatile and the playlist and key callbacks
 * lock on this instance.
 */
class AnaHlsDownloader implements MemoryBufferProcessor {

    private final String tag = "HlsDownloader";

    private Context context;
    private HlsClient hlsClient;
    private AnaFeedItem feedItem;

    /**
     * baseUrl is the segment playlist URL used to resolve relative segment URIs, mainPlaylist is
     * the raw master playlist text (null when only a media playlist was served), and
     * segmentPlaylist is the raw media playlist that is rewritten at the end.
     */
    private String baseUrl, mainPlaylist, segmentPlaylist;
    /**
     * Keys in arrival order; processBuffer looks a key up by the client's key index, so list
     * position must match that index.
     */
    private List<KeyInfo> keys = new ArrayList<KeyInfo>();
    /**
     * Accumulates the local variant playlist. It is recreated only in reset(), so a second
     * generation in the same session would append to the first.
     */
    private StringBuilder manifestBuilder;

    /**
     * reportData is cleared by stopDownload() so that segments arriving after a stop no longer
     * send progress reports.
     */
    private volatile boolean completed, stopped, reportData=true;
    private volatile boolean  feedDeleted;

    /**
     * segmentCount is the number of #EXTINF entries in the chosen media playlist; durationSoFar
     * sums segment durations and is compared with maxDuration, where zero or less means no cap.
     */
    private int segmentCount = 0, maxDuration, durationSoFar, policyReason;
    /**
     * -1 in bitrate means no variant is chosen yet, and several callbacks ignore input until it
     * changes; errorCode stays -1 unless the client reports error type 7.
     */
    private int bitrate = -1, errorCode = -1;

    private AnaDownloadPolicyManager policyManager;

    private HashMap<String, String> billingHeaders, requestHeaders;

    /**
     * downloadedBytes starts from the count the caller passes in, while savedBytes counts only
     * what this session wrote.
     */
    private long downloadedBytes, savedBytes, ttfb;

    /**
     * cachedSegments come from the temp manifest of an earlier session; newSegments are those
     * written in this one. Their combined size compared with segmentCount decides when the
     * download is complete.
     */
    private List<ManifestUtils.SegmentInfo> cachedSegments, newSegments;

    private ManifestUtils.TempManifestGenerator manifestGenerator;

    /**
     * The key file name and IV that are current when a segment is saved are stored with that
     * segment, so each segment remembers which key encrypts it.
     */
    private String keyName = "", keyIv = "", mediaPath;

    /**
     * Set once per session by the first accepted media playlist, so later playlist refreshes are
     * ignored.
     */
    private boolean playlistProcessed;

    private long startTime = 0L;

    /**
     * keepPartial is stored but never read here. manifestOnly stops storeManifest from calling
     * finish(true). diskFull is set when a segment write fails for lack of space.
     */
    private boolean keepPartial = false, manifestOnly = false, diskFull = false;

    private File drmFile;

    private DRM_TYPE drmType = DRM_TYPE.DRM_NONE;

    private AltMediaRenditionDownloadProcessor altRenditionProcessor;

    public void setManifestOnly(boolean manifestOnly) {
        this.manifestOnly = manifestOnly;
    }

    /**
     * Holds one downloaded AES key together with the local file name it will be written under and
     * its IV.
     */
    public static class KeyInfo {
        String url,fileName, iv;
        byte[] data;


        public KeyInfo(String url, byte[] data, String fileName, String iv) {
            this.url = url;
            this.data = data;
            this.fileName = fileName;
            this.iv = iv;
        }

        /**
         * Two keys are equal only when both hold non-null byte arrays with the same content. The
         * IVs are compared only when both are non-null, so a key with an IV equals the same bytes
         * without one.
         */
        @Override
        public boolean equals(Object o) {

            boolean same = false;
            if (null != o && o instanceof KeyInfo) {
                KeyInfo other = (KeyInfo)o;
                if (null != data && null != other.data) {
                    same = Arrays.equals(data, other.data);
                }

                if (same && null != iv && null != other.iv) {
                    same = iv.equals(other.iv);
                }
            }
            return same;
        }
    }


    /**
     * Only stores settings and builds helpers; nothing is downloaded until startDownload().
     * mediaPath is where segments and playlists go, while keys and DRM files go to the app
     * download path.
     */
    public AnaHlsDownloader(Context context, AnaFeedItem feedItem,
                            int maxDuration, HashMap<String, String> billingHeaders,
                            HashMap<String, String> requestHeaders, boolean keepPartial) {

        this.context = context;
        this.feedItem = feedItem;
        this.maxDuration = maxDuration;
        this.policyManager = new AnaDownloadPolicyManager(this.context);

        this.drmType = AnaUtils.getDrmType(feedItem.getDrmType());
        this.billingHeaders = billingHeaders;
        this.requestHeaders = requestHeaders;
        this.keepPartial = keepPartial;

        this.mediaPath = VocUtils.getMediaPath(this.context, feedItem);

        reset();

    }


    /**
     * width is used as the target bitrate in bits per second and height as the duration already
     * downloaded. A height of -1 means zero, and the value is also passed on to HlsClient.start.
     */
    public void startDownload(String rootPlaylist, int width, int height, long bytesDownloaded) {

        // The temp manifest must load first, because cachedSegments and manifestGenerator are used
        // by every later callback.
        if (!loadTempManifest()) {
            finish(false);
            return;
        }

        this.downloadedBytes = bytesDownloaded;
        this.durationSoFar = height == -1 ? 0 : height;

        VariantItem[] variants = hlsClient.loadMainPlaylist(rootPlaylist);
        Logger.dd("HlsDownloader: available bandwidths: " + Arrays.toString(variants));

        if (variants != null && variants.length != 0) {

            // Example: with the default target of 1048576 and variants of 800000, 1200000 and
            // 2000000, the differences are 248576, 151424 and 951424, so 1200000 is chosen.
            if (width <= 0) {
                width = 1024*1024; //default target bitrate
            }

            int diff = Integer.MAX_VALUE;
            // Choose the variant whose bitrate is closest to the requested one
            for (VariantItem item : variants) {
                int b = item.getBitrate();
                int d = Math.abs(width - b);
                if (d < diff) {
                    diff = d;
                    bitrate = b;
                    if (diff == 0) { //exact match
                        break;
                    }
                }

            }

            // bitrate remains -1 only if no variant reported a bitrate close enough to beat
            // Integer.MAX_VALUE.
            if (bitrate < 0) {
                Logger.e("HlsDownloader: There was an error while trying to set the starting bitrate");
                finish(false);
                return;
            }
            Logger.d("HlsDownloader: Selected bitrate: " + bitrate);
            startTime = System.currentTimeMillis();
            // startTime is set just before the client starts, so progress reports measure elapsed
            // time from this point.
            hlsClient.start(bitrate, -1, -1, height, true);

        } else {
            Logger.e("HlsDownloader: There was an error while trying to load the master playlists or the playlist was empty");
            finish(false);
        }
    }

    /**
     * Builds a fresh HlsClient and alternate-rendition processor and clears all per-session
     * progress. cachedSegments and manifestGenerator are untouched, since startDownload() reloads
     * them.
     */
    public void reset() {
        feedDeleted = false;
        stopped = false;
        completed = false;
        manifestBuilder = new StringBuilder();
        hlsClient = new HlsClient(this);
        altRenditionProcessor = new AltMediaRenditionDownloadProcessor(context, feedItem, maxDuration, this);
        hlsClient.setAltRenditionDownloader(altRenditionProcessor);
        downloadedBytes = 0L;
        savedBytes = 0L;
        durationSoFar = 0;
        newSegments = new ArrayList<ManifestUtils.SegmentInfo>();
        keyName = "";
        keyIv = "";
        playlistProcessed = false;
        segmentPlaylist = "";
        segmentCount = 0;
        keys.clear();
    }

    public boolean isFeedDeleted() {
        return feedDeleted;
    }


    /**
     * Reads the temp manifest kept under mediaPath for this video file. Its segment list becomes
     * cachedSegments, which lets an interrupted download resume without fetching those segments
     * again.
     */
    private boolean loadTempManifest() {

        try {
            this.manifestGenerator = new ManifestUtils.TempManifestGenerator(this.mediaPath, this.feedItem.getVideoFileName());
            this.manifestGenerator.init();
            this.cachedSegments = this.manifestGenerator.getManifest();

            return true;
        }catch(Exception e){
            Logger.e(this.tag + ": init failed: tempManifestGen", e);
        }
        return false;
    }

    /**
     * Each success and failure path ends here. It stops the client, closes the temp manifest and
     * releases threads blocked in wait() on this object.
     */
    void finish(boolean downloaded) {

        // When the feed was deleted because its signature changed, stopped stays false, so callers
        // can tell that case apart from an ordinary stop.
        stopped = !feedDeleted;
        this.completed = downloaded;
        if (null != this.hlsClient) {
            this.hlsClient.stop(true);
        }
        if (null != this.manifestGenerator) {
            this.manifestGenerator.closeQuietly();
            // The temp manifest is deleted only on a complete download; after a partial or failed
            // one it is kept so the next session can resume.
            if (downloaded && (this.cachedSegments.size() + this.newSegments.size() == this.segmentCount)) {
                this.manifestGenerator.delete();
            }
        }

        synchronized(this) {
            this.notifyAll();
        }
    }

    public boolean isStopped() {
        return this.stopped;
    }

    public boolean isCompleted() {
        return this.completed;
    }

    /**
     * Called by HlsClient for each downloaded segment. It saves any key first, then the segment
     * file, records the segment, and generates the playlists once the last segment is in.
     */
    public boolean processBuffer(String urlPath, byte[] buffer, int level,
                                 boolean isLive, boolean isLastBuffer, int bufferNum,
                                 int bandwidth, int segmentNum,
                                 boolean isStartBuffer, int duration, String keyUrl, int keyIdx) {

        // Only non-DRM streams store AES keys locally; a keyIdx with no entry in keys ends the
        // download.
        if (getDrmType() == DRM_TYPE.DRM_NONE && !TextUtils.isEmpty(keyUrl)) {
            KeyInfo keyInfo = null;
            try {
                keyInfo = keys.get(keyIdx);
            } catch(Exception e) {
                Logger.dd(this.tag + ": processBuffer, keyListSz: " + keys.size() + ", keyIdx: " + keyIdx + ", keyUrl: " + keyUrl);
            }
            if (null == keyInfo) {
                Logger.e(this.tag + ": Missing key info for URL: " + keyUrl);
                finish(false);
                return false;
            }

            // storeKey updates keyName and keyIv, which the segment recorded below inherits.
            if (!storeKey(keyInfo)) {
                Logger.e(this.tag + ": Unable to save key: " + keyUrl);
                finish(false);
                return false;
            }
        }

        // The file name encodes the segment range: bufferNum 10 with duration 6 gives a suffix of
        // _10_15.
        String newPath = this.mediaPath + feedItem.getVideoFileName() + "_" + bufferNum + "_" + (bufferNum + duration -1);
        File segmentFile = new File(newPath);

        long curTime = 0, contentLength=0;
        BufferedOutputStream bos = null;

        try {
            bos = new BufferedOutputStream(new FileOutputStream(segmentFile));


            bos.write(buffer);
            bos.flush();

            // The segment goes into the temp manifest as soon as it is on disk, so a later session
            // counts it as cached.
            this.manifestGenerator.addSegment(segmentFile.getName());
            ManifestUtils.SegmentInfo segInfo = new ManifestUtils.SegmentInfo();

            segInfo.keyName = keyName;
            segInfo.segmentName = segmentFile.getName();
            segInfo.iv = keyIv;
            this.newSegments.add(segInfo);
            this.downloadedBytes = this.downloadedBytes + buffer.length;
            curTime = System.currentTimeMillis();
            // Progress estimate: with a feed size of 1000, segmentNum 4 and 10 segments it reports
            // 500.
            contentLength = feedItem.getSize() * (segmentNum+1) / this.segmentCount; //approximation based on the segment count
            if (this.reportData) {
                AnaUtils.sendDownloadData(context, feedItem.getId(), contentLength, (curTime - startTime));
            }
            this.savedBytes = this.savedBytes + buffer.length;
            this.durationSoFar = this.durationSoFar + duration;
        }catch(Exception e){
            Logger.e(this.tag + ": processBuffer - Exception Saving segment: " + e);

            // freeMemory is in bytes, compared with the buffer length.
            float availSpace = (float)AnaDiskUtils.freeMemory(segmentFile.getAbsolutePath());

            // The failed write is treated as a full disk only when free space is below this
            // segment's size.
            if (availSpace < buffer.length) {
                this.diskFull = true;
            }

            // The partial file is renamed before it is deleted, so its original name is freed at
            // once.
            File oldFile = new File(segmentFile.getAbsolutePath() + System.currentTimeMillis());
            segmentFile.renameTo(oldFile);
            oldFile.delete();

            finish(false);
            return false;
        }finally {
            if(bos != null) try { bos.flush(); bos.close(); } catch(Exception ie) {}
        }

        // Completion check. The same test runs in processSegmentPlaylist, to cover a resume where
        // every segment was already cached.
        if (this.newSegments.size() + this.cachedSegments.size() == this.segmentCount) {
            Logger.dd("HlsDownloader: Generating Custom manifest...");
            generateCustomManifest(true);
        }
        return true;
    }

    public long getSavedBytes() {
        return this.savedBytes;
    }


    /**
     * Rewrites the media playlist for offline use. downloaded is passed on to the master rewrite,
     * where false keeps the variants that were not downloaded.
     */
    private void generateCustomManifest(boolean downloaded) {

        // Runs of line breaks collapse, so blank lines never reach the loop.
        String[] lines = this.segmentPlaylist.split("[\\r\\n|\\r|\\n]+");
        String keyLine="", lastKeyLine="", extinfLine="", byteRange="";
        ManifestUtils.SegmentInfo segInfo = null;
        // The Nth URI line is matched to the Nth recorded segment, cached ones before new ones, so
        // recorded segments must be in playlist order.
        Iterator<ManifestUtils.SegmentInfo> cachedSegIter = this.cachedSegments.iterator();
        Iterator<ManifestUtils.SegmentInfo> newSegIter = this.newSegments.iterator();
        String previousKeyLine = "";
        // The query string is cut off before relative URIs are joined to the base URL.
        if (baseUrl.contains("?")) {
            baseUrl = baseUrl.substring(0, baseUrl.indexOf('?'));
        }
        int baseUrlSz = baseUrl.length();
        // Key, duration and byte-range tags are held back and written just before the segment they
        // apply to; other tags are copied through at once.
        for (String line : lines) {
            if (line.startsWith("#")) {
                if (line.startsWith("#EXT-X-KEY")) {
                   keyLine = line;
                }else if (line.startsWith("#EXTINF")) {
                    extinfLine = line;
                } else if (line.startsWith("#EXT-X-FAXS-CM")) {
                   // A missing or unusable DRM file aborts the whole rewrite, and no playlist is
                   // written.
                   String scLine = buildDrmLine(line);
                   if (TextUtils.isEmpty(scLine)) {
                       Logger.e(this.tag + ": Can't form DRM line, original: " + line + ", drmFile: " + drmFile);
                       finish(false);
                       return;
                   }
                   this.manifestBuilder.append(scLine).append('\n');
               } else if (line.startsWith("#EXT-X-BYTERANGE")) {
                   byteRange = line;
               } else {
                   this.manifestBuilder.append(line).append('\n');
               }
            } else {
               //handle segment line
               segInfo = null;
               // Once the iterators run out, segInfo stays null and the segment is written as a
               // remote URL.
               try {
                   segInfo = cachedSegIter.next();
               } catch(Exception e) {
                   //ignore
               }
               if (null == segInfo) {
                   try {
                       segInfo = newSegIter.next();
                   } catch(Exception e) {
                       //ignore
                   }
               }
               String absUrlPath = "";

               // DRM streams keep the original key tag before each segment.
               if (getDrmType() != DRM_TYPE.DRM_NONE && !TextUtils.isEmpty(keyLine)) { //append key information in manifests for DRM-protected feeds
                   this.manifestBuilder.append(keyLine).append('\n');
               }
               if (null != segInfo) {
                   Logger.dd("HlsDownloader: Segment PATH on disk = " + segInfo.segmentName);

                   // For local AES segments a key tag pointing at the stored key file is written
                   // only when it differs from the previous one, so a run of segments sharing one
                   // key gets a single tag.
                   if (getDrmType() == DRM_TYPE.DRM_NONE && !TextUtils.isEmpty(segInfo.keyName)) {
                       String currentKey = buildKeyLine(segInfo);
                       if(!currentKey.equals(previousKeyLine)) {
                           this.manifestBuilder.append(currentKey).append('\n');
                           previousKeyLine = currentKey;
                       }
                   }

                   if (!TextUtils.isEmpty(extinfLine)) {
                       this.manifestBuilder.append(extinfLine).append('\n');
                   }
                   this.manifestBuilder.append(segInfo.segmentName).append('\n');
               } else {
                   // A segment that was not downloaded keeps its original key tag. If it has none
                   // of its own, the most recent key tag is repeated once, so remote segments
                   // still decrypt after local segments used a different key.
                   if (getDrmType() == DRM_TYPE.DRM_NONE) {
                       if (!TextUtils.isEmpty(keyLine)) { //segment not cached, append it
                           this.manifestBuilder.append(keyLine).append('\n');
                       } else if (!TextUtils.isEmpty(lastKeyLine)) {
                           this.manifestBuilder.append(lastKeyLine).append('\n');
                           lastKeyLine = "";
                       }
                   }

                   if (!TextUtils.isEmpty(extinfLine)) {
                       this.manifestBuilder.append(extinfLine).append('\n');
                   }
                   if (!TextUtils.isEmpty(byteRange)) {
                       this.manifestBuilder.append(byteRange).append('\n');
                       byteRange = "";
                   }
                   if (line.startsWith("http")) {
                       absUrlPath = line;
                   } else {
                       if (baseUrl.charAt(baseUrlSz - 1) == '/') {
                           absUrlPath = baseUrl + line;
                       } else {
                           int pathIndex = baseUrl.lastIndexOf('/');
                           if (line.charAt(0) == '/') {
                               int protoIndex = baseUrl.indexOf("//") + 2;
                               String rootPath = baseUrl.substring(0, baseUrl.indexOf('/', protoIndex));
                               absUrlPath = rootPath + line;
                           } else if (pathIndex > 6) { //ex: http://
                               absUrlPath = baseUrl.substring(0, pathIndex) + "/" + line;
                           } else {
                               absUrlPath = baseUrl + "/" + line;
                           }
                       }
                   }
                   Logger.dd("HlsDownloader: Segment ABSOLUTE http path = " + absUrlPath);
                   this.manifestBuilder.append(absUrlPath).append('\n');
               }
               // Remembers the most recent key tag for the next segment that is not cached and has
               // no key tag of its own.
               if (!TextUtils.isEmpty(keyLine)) {
                   lastKeyLine = keyLine;
               }
               keyLine = extinfLine = "";
            }
        }
        // With a master playlist the variant goes to a separate file; otherwise it is written
        // under the video file name itself.
        String filename = storeManifest(this.manifestBuilder.toString(), (this.mainPlaylist != null ? true : false));
        writeMasterManifest(filename, downloaded);

    }

    /**
     * Rebuilds the master playlist under the video file name: the chosen bitrate's entry points to
     * the local variant file, and other entries are kept with absolute URLs only when downloaded
     * is false.
     */
    private void writeMasterManifest(String filename, boolean downloaded) {

        File fp = null;
        BufferedWriter bw = null;
        String line = null;
        BufferedReader br = null;
        fp = new File(this.mediaPath + this.feedItem.getVideoFileName());
        try {
            boolean includeEntry = false;
            String previousLine = "";
            int sequence = -1;
            // Does nothing when storeManifest failed (null filename) or no master playlist was
            // received.
            if (filename != null && this.mainPlaylist != null && this.mainPlaylist.length() > 0) {
                br = new BufferedReader (new StringReader (this.mainPlaylist));
                ArrayList<ManifestOutput> mo = new ArrayList<ManifestOutput>();
                ManifestOutput mOut = null;
                while ((line = br.readLine()) != null) {
                    if (line.contains("#EXT-X-STREAM-INF")) {
                        mOut = new ManifestOutput();
                        Map<String, Object> attributes = new HashMap<String, Object>();
                        parseAttributes(line, attributes);
                        int bandwidth = Integer.parseInt((String)attributes.get("bandwidth"));
                        // Entries are matched on bandwidth equal to the selected bitrate; when the
                        // download is complete, entries for any other bitrate are dropped
                        // entirely.
                        if (this.bitrate == bandwidth) {
                            includeEntry = true;
                            mOut.content.append(line).append("\n");
                        } else {
                            includeEntry = false;
                            if (!downloaded) {
                                mOut.content.append(line).append("\n");
                            }
                        }
                    } else if (!line.contains("#") && previousLine.contains("#EXT-X-STREAM-INF")) {
                        if (null != mOut) {
                            if (!includeEntry) {
                                if (!downloaded) {
                                    String outLine = "";
                                    if (line.contains("://")) {
                                        outLine = line;
                                    } else {
                                        outLine = this.hlsClient.getAbsoluteUrlPath(line);
                                    }
                                    mOut.content.append(outLine).append("\n");
                                    mo.add(mOut);
                                    // sequence records where the first non-selected variant
                                    // landed.
                                    if (sequence == -1) {
                                        sequence = mo.size()-1;
                                    }
                                }
                            } else {
                                mOut.content.append(filename).append("\n");
                                // The local entry is inserted at sequence, so it comes before the
                                // remote variants whatever its place in the source playlist.
                                if (sequence != -1) {
                                    mo.add(sequence, mOut);
                                } else {
                                    mo.add(mOut);
                                }
                            }
                        } else {
                            Logger.e("HlsDownloaderUnexpected error: current manifest element is null!");
                        }
                    } else {
                        // Any other line is copied as its own entry. #EXT-X-MEDIA URIs are made
                        // absolute because the rewritten file no longer sits beside the remote
                        // playlists.
                        mOut = new ManifestOutput();
                        String outLine = line;
                        if (line.contains("#EXT-X-MEDIA")) {
                            outLine = rewriteUriAttribute(line, "uri");
                        }
                        mOut.content.append(outLine).append("\n");
                        mo.add(mOut);
                    }
                    previousLine = line;
                }
                br.close();
                // Writes to a timestamped temporary file and then renames it over the target, so
                // readers never see a half-written master playlist.
                File oldFile = new File(fp.getAbsolutePath() + System.currentTimeMillis());
                bw = new BufferedWriter(new FileWriter(oldFile));
                for (ManifestOutput manifestBit:mo) {
                    line = manifestBit.content.toString();
                    bw.write(line);
                }
                bw.flush();
                oldFile.renameTo(fp);
                oldFile.delete();

            }
        }catch(Exception e) {
            Logger.e("HlsDownloader Exception in generateMasterManifestFile: " + e);
        } finally {
            try {
                // Wakes the alternate-rendition processor whether or not the write succeeded.
                if (null != altRenditionProcessor) {
                    synchronized(altRenditionProcessor) {
                        altRenditionProcessor.notifyAll();
                    }
                }
                if (null != bw) bw.close();
            } catch(Exception ie) {
                //ignore
            }
        }
    }

    private class ManifestOutput {
        StringBuilder content;

        ManifestOutput() {
            this.content = new StringBuilder();
        }
    }

    /**
     * Replaces the first occurrence of the attribute's value with its absolute URL and returns the
     * line unchanged when the attribute is missing.
     */
    private String rewriteUriAttribute(String line, String attribute) {
        if (!TextUtils.isEmpty(attribute) && !TextUtils.isEmpty(line)) {
            attribute = attribute.toLowerCase();
            Map<String, Object> attrMap = new HashMap<String, Object>();
            parseAttributes(line, attrMap);
            String attrVal = (String)attrMap.get(attribute);
            if (attrVal == null) {
                return line;
            }
            String absUrl = this.hlsClient.getAbsoluteUrlPath(attrVal);
            //swap the URI value, keep the rest of the string unchanged
            int startIndex;
            startIndex = line.indexOf(attrVal);
            if (startIndex != -1) {
                try {
                    line = line.substring(0, startIndex) + absUrl + line.substring(startIndex + attrVal.length());
                }catch (StringIndexOutOfBoundsException e){
                }
            }
        }
        return line;
    }

    private String buildDrmLine(String line) {

        if (null == drmFile || !drmFile.exists() || drmFile.length() == 0) {
            Logger.e(this.tag + ": DRM file is empty or does not exists");
            return "";
        }

        int startIndex = line.indexOf("URI=\"");
        String scLine = "";
        if (startIndex != -1) {
            String prefix = line.substring(0, startIndex+5);
            StringBuilder sb = new StringBuilder(prefix);
            sb.append(this.drmFile.getName()).append("\"");
            startIndex = startIndex + 5;
            int endIndex = line.indexOf("\"", startIndex);
            if (endIndex != -1) {
                sb.append(line.substring(endIndex+1));
                scLine = sb.toString();
            }
        }

        return scLine;
    }

    /**
     * Builds a local AES-128 key tag that names the stored key file, adding IV only when one was
     * recorded.
     */
    String buildKeyLine(ManifestUtils.SegmentInfo segInfo) {

       String  scLine = "#EXT-X-KEY:METHOD=AES-128,URI=\"" + segInfo.keyName + "\"";
       if (!TextUtils.isEmpty(segInfo.iv)) {
           scLine = scLine + ",IV=" + segInfo.iv;
       }

       return scLine;
    }

    /**
     * Saves a key to the app download path. A key that is already current is skipped, an identical
     * file already on disk is reused, and different content with the same name gets a
     * session-specific file name.
     */
    private boolean storeKey(KeyInfo keyInfo) {

        if (keyInfo == null || keyInfo.data == null) {
            return false;
        }

        //duplicate check for key
        if (null != this.keyName && this.keyName.equals(keyInfo.fileName)) {
            return true;
        }

        // Keys go to the app download path, not mediaPath, so their names may collide with files
        // left by earlier sessions.
        String path = AnaUtils.getAppDownloadPath(context);
        File fp = new File(path + keyInfo.fileName);
        BufferedOutputStream bos = null;
        try {
            if (fp.exists()) {
                //check if previous-and-same key exists in app-storage, use that key
                File latestFile = findLatestDownloadFile(keyInfo.fileName);
                // The newest file whose name contains the key name is checked by content. A match
                // means its name is reused and nothing is written.
                boolean keyFilesMatch = keyMatchesFile(latestFile, keyInfo);
                if (keyFilesMatch) {
                    this.keyName = latestFile.getName(); //relative path
                    this.keyIv = keyInfo.iv;
                    return true;
                } else {
                    // When the content differs, the session id is appended, so a key from an
                    // earlier session is never overwritten.
                    fp = new File(path + keyInfo.fileName + "_" + this.manifestGenerator.sessionId);
                }
            }
            bos = new BufferedOutputStream(new FileOutputStream(fp));
            bos.write(keyInfo.data);
            bos.flush();

            // The temp manifest records the key with its IV so a later session can resume using
            // it.
            this.manifestGenerator.addKey(fp.getName(), keyInfo.iv);
            this.keyName = fp.getName(); //relative path
            this.keyIv = keyInfo.iv;
            return true;
        } catch (Exception e) {
            Logger.e(this.tag + ": storeKey - Exception: " + e);
            // The partially written key file is removed under a temporary name.
            File oldFile = new File(fp.getAbsolutePath() + System.currentTimeMillis());
            fp.renameTo(oldFile);
            oldFile.delete();
            return false;
        } finally {
            try {
                if (null != bos) {
                    bos.flush();
                    bos.close();
                }
            } catch(Exception ie) {
                //ignore
            }
        }
    }

    /**
     * Returns the most recently modified file in the download folder whose name contains match, or
     * null when there is none.
     */
    File findLatestDownloadFile(String match) {
        File latestFile = null;
        long lastModified = Long.MIN_VALUE;
        File downloadFolder = new File(AnaUtils.getAppDownloadPath(context));
        if (downloadFolder.exists() && downloadFolder.isDirectory()) {
            File[] files = downloadFolder.listFiles();
            if (null != files) {
                for(File file : files) {
                    if (file.getName().contains(match)) {
                        if (file.lastModified() > lastModified) {
                            lastModified = file.lastModified();
                            latestFile = file;
                        }
                    }
                }
            }
        }
        return latestFile;
    }

    /**
     * True only when the file could be read and its bytes equal the key bytes.
     */
    boolean keyMatchesFile(File fp, KeyInfo keyInfo) {
        byte[] existingKeyData = CommonUtils.readFileToByteArray(fp);
        byte[] keyData = keyInfo.data;

        boolean ret = (existingKeyData != null && Arrays.equals(existingKeyData, keyData));
        return ret;
    }

    /**
     * Writes the finished variant playlist and returns the bare file name, which the master
     * playlist then refers to.
     */
    private String storeManifest(String manifest, boolean isMasterPlaylist) {

        Logger.dd("HlsDownloader: Manifest generated = " + manifest);
        File fp = new File(mediaPath + feedItem.getVideoFileName());
        if (isMasterPlaylist) {
            fp = new File(mediaPath + feedItem.getVideoFileName() + "_" + "variant" + "_" + this.bitrate + ".m3u8");
        }

        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(fp));
            bos.write(manifest.getBytes());
            bos.flush();
            bos.close();
            // finish(true) runs here, before the master playlist is written, and also for partial
            // playlists cut short by the duration cap.
            if (!this.manifestOnly) {
                finish(true);
            }
        } catch (Exception e) {
            Logger.e(this.tag + ": storeManifest - Exception: ", e);
            // On failure the file is removed and the download ends as failed; returning null skips
            // the master rewrite.
            File oldFile = new File(fp.getAbsolutePath() + System.currentTimeMillis());
            fp.renameTo(oldFile);
            oldFile.delete();

            finish(false);
            return null;
        }

        return fp.getName();
    }

    /**
     * External stop. Progress reporting is turned off first so buffers still in flight send no
     * more reports.
     */
    public void stopDownload() {

        Logger.d("HlsDownloader: Stopping HLS download");
        this.reportData = false;
        if (this.hlsClient != null) {
            this.hlsClient.stop(true);
        }
        finish(false);
    }

    @Override
    public int getBuffersInQueue() {
        return 0;
    }

    @Override
    public boolean forceBufferProcessing() {
        return false;
    }

    /**
     * Every reported error ends the download; only error type 7 keeps the HTTP status for
     * getErrorCode().
     */
    @Override
    public void setLastErrorCode(int i, int httpErrorCode) {
        Logger.e(this.tag + ": setLastErrorCode - " + i + ", httpErrorCode = " + httpErrorCode);
        if (i == 7) {
            this.errorCode = httpErrorCode;
        }
        finish(false);
    }

    public int getErrorCode() {
        return this.errorCode;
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
     * Runs under the instance lock and accepts only the first playlist that arrives after a
     * bitrate is chosen. It counts segments and checks the signature against the previous session
     * before any segment counts as cached.
     */
    @Override
    public void processSegmentPlaylist(String urlPath, String playlist) {
        synchronized(this) {
            if (playlistProcessed) {
                return;
            }
            if (bitrate == -1) { //no variant selected yet
                return;
            }
            playlistProcessed = true;
            baseUrl = urlPath;

            Logger.dd("HlsDownloader: Base URL = " + this.baseUrl);
            Logger.dd("HlsDownloader: Segment playlist = " + playlist);
            if (TextUtils.isEmpty(playlist)) {
                Logger.e(this.tag + ": processSegmentPlaylist - Playlist data is empty!!!");
                finish(false);
                return;
            }

            this.segmentPlaylist = playlist;
            // Each #EXTINF counts one segment; any #EXT-X-KEY marks the stream as encrypted.
            String[] lines = playlist.split("[\\r\\n|\\r|\\n]+");
            segmentCount = 0;
            boolean encrypted = false;
            for (String line:lines) {
                if (line.startsWith("#EXTINF")) {
                    ++segmentCount;
                } else if (line.startsWith("#EXT-X-KEY")) {
                    encrypted = true;
                }
            }
            //Add/check manifest signature
            ManifestUtils.ManifestSignature curSign = new ManifestUtils.ManifestSignature();
            // The signature of encryption, segment count and bitrate tells whether cached segments
            // belong to the same rendition.
            curSign.encrypted = encrypted;
            curSign.segmentCount = segmentCount;
            curSign.bitrate = bitrate;

            ManifestUtils.ManifestSignature prevSign = this.manifestGenerator.getSignature();

            // A different signature means cached files cannot be reused: the feed's files are
            // deleted, feedDeleted is set and the download ends. A first session stores its
            // signature instead.
            if (prevSign != null) {
                if (!prevSign.equals(curSign)) {
                    Logger.dd(this.tag + ": Signature mismatch, curr = " + curSign + ", prev = " + prevSign);
                    AnaFeedController.deleteFeedInFileSystem(this.context, this.feedItem, false, false);
                    feedDeleted = true;
                    finish(false);
                    return;
                } else {
                    Logger.dd(this.tag + ": Signature matches...");
                }
            } else {
                this.manifestGenerator.addSignature(curSign);
            }

            Logger.d("HlsDownloader: Number of segments = " + segmentCount);


            // When everything was cached already, the playlists are generated here without
            // downloading anything.
            if (playlistProcessed && (this.cachedSegments.size() + this.newSegments.size() == segmentCount)) {
                Logger.d("HlsDownloader: Generating Custom manifest...");
                generateCustomManifest(true);
            }
        }
    }


    /**
     * Keeps the master playlist text for writeMasterManifest. A null payload leaves mainPlaylist
     * null, so only the variant file is written.
     */
    @Override
    public void onMainPlaylistDownloaded(String urlPath, byte[] playlistData) {
        if (playlistData == null) {
            return;
        }
        this.mainPlaylist = new String(playlistData);
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public DRM_TYPE getDrmType() {
        return this.drmType;
    }


    /**
     * Asked by the client before each segment. Zero from the policy manager means permitted; any
     * other value is kept as policyReason and ends the download.
     */
    @Override
    public boolean downloadNextSegment(int duration) {
        int retVal = this.policyManager.isDownloadPermitted();
        if (retVal == 0) {
            //maxDuration limits long form content
            if (maxDuration > 0 && this.durationSoFar + duration > maxDuration) {
                // Example: with maxDuration 600, 594 seconds so far and a 10-second segment, 604
                // exceeds the cap, so a partial playlist is written and no more segments are
                // fetched.
                Logger.d("HlsDownloader: Reached max. duration for long form content...Generating Custom manifest");
                generateCustomManifest(false);
                return false;
            } else {
                return true;
            }
        } else {
            this.policyReason = retVal;
            Logger.d("HlsDownloader: downloadNextSegment: Out of policy break, reason: " + AnaDownloadPolicyManager.getPolicyDescription(retVal));
            finish(false);
        }

        return false;
    }

    void setPolicyReason(int reason) {
        this.policyReason = reason;
    }

    int getPolicyReason() {
        return this.policyReason;
    }


    /**
     * Keys are ignored until a variant is chosen. Each accepted key is named after the video file
     * and its position in keys, such as _key_0, so names follow arrival order.
     */
    @Override
    public void onKeyDownload(String url, byte[] buffer, String iv) {
        if (bitrate == -1) { //no variant selected yet
            return;
        }

        synchronized (this) {
            String keyFileName = feedItem.getVideoFileName() + "_key_"+keys.size();
            keys.add(new KeyInfo(url, buffer, keyFileName, iv));
        }
    }

    public HashMap<String, String> getBillingHeaders() {
        return this.billingHeaders;
    }

    /**
     * Only successful key downloads update the feed record. Verimatrix sets a fixed status by the
     * feed's item URI, while DRM_OTHER is recorded once, when it first replaces the current type.
     */
    @Override
    public void setDrmKeyStatus(boolean downloaded, DRM_TYPE drmType) {
        Logger.d("HlsDownloader: setDrmKeyStatus " + this.feedItem.getUrl() + " " + downloaded);
        ContentValues cv = new ContentValues();
        if (downloaded) {
            if (drmType == DRM_TYPE.VERIMATRIX) {
                cv.put("drmstatus", 65537);
                context.getContentResolver().update(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString() + "/" + this.feedItem.getId()), cv, null, null);
            } else if (drmType == DRM_TYPE.DRM_OTHER && this.drmType != drmType) {
                this.drmType = drmType;
                cv.put("drmstatus", AnaUtils.getDrmStatus(drmType));
                context.getContentResolver().update(AnaProviderContract.CONTENT_URI_FEEDS, cv, "_id=?", new String[]{this.feedItem.getId()});
            }
        }
    }


    /**
     * The constructor's headers are copied first, so adding cookies for this URL never changes the
     * shared map.
     */
    public HashMap<String, String> getRequestHeaders(String url) {
        HashMap<String, String> requestHeaders = new HashMap<String, String>(this.requestHeaders);
        FeedDownloadRunnable.addCookies(url, "", requestHeaders);
        return requestHeaders;
    }

    @Override
    public void updateCookies(String url, Map<String, List<String>> headers) {
        try {
            AcceptAllCookieManager.getInstance().put(new URI(url), headers);
        } catch (Exception e) {
        }
    }

    /**
     * Saves DRM data once per video file as <video>.drm in the app download path. If that file
     * already exists, the new data is discarded and true is returned, but drmType and drmFile are
     * still updated.
     */
    public boolean storeDrmData(byte[] drmData, DRM_TYPE drmType) {
        if (null == drmData) return false;

        this.drmType = drmType;

        this.drmFile = new File(AnaUtils.getAppDownloadPath(context) + this.feedItem.getVideoFileName() + ".drm");
        boolean isOkay = true;
        // The data is written to a temporary file and renamed into place only after it succeeds,
        // so a .drm file is never left half-written.
        if (!this.drmFile.exists()) {
            File oldFile = new File(AnaUtils.getAppDownloadPath(context) + "temp_drm" + "_" + System.currentTimeMillis());

            BufferedOutputStream bos = null;

            try {
                bos = new BufferedOutputStream(new FileOutputStream(oldFile));
                bos.write(drmData);
                bos.flush();
            } catch(Exception e) {
                isOkay = false;
                Logger.e(this.tag + ": storeDrmData - Exception: " + e);
                File tempFile = new File(oldFile.getAbsolutePath() + System.currentTimeMillis());
                oldFile.renameTo(tempFile);
                tempFile.delete();
            } finally {
                try {
                    if (null != bos) {
                        bos.flush();
                        bos.close();
                    }
                } catch(Exception ie) {
                    //ignore
                }
                // The feed record gets the .drm path and status before the rename; buildDrmLine
                // later uses the file's name for the DRM tag.
                if (isOkay) {
                    ContentValues cv = new ContentValues(1);
                    cv.put("drmfile", this.drmFile.getAbsolutePath());
                    cv.put("drmstatus", AnaUtils.getDrmStatus(drmType));
                    context.getContentResolver().update(AnaProviderContract.CONTENT_URI_FEEDS, cv, "_id=?", new String[]{this.feedItem.getId()});
                    oldFile.renameTo(this.drmFile);
                }
            }
        }

        return isOkay;
    }

    @Override
    public void setTTFB(long ttfb) {
        this.ttfb = ttfb;
    }

    public long getTtfb() {
        return this.ttfb;
    }

    public boolean isDiskFull() {
        return this.diskFull;
    }

    protected int getSelectedBitrate() {
        return this.bitrate;
    }

    /**
     * Delegates to the client's tag parser; callers look up attributes by lowercase names such as
     * "bandwidth" and "uri".
     */
    void parseAttributes(String line, Map<String, Object> attributesMap) {
        this.hlsClient.parseLineAttributes(line, attributesMap);
    }
}
