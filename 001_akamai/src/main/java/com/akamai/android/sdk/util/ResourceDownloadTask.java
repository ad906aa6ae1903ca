/*
 * Answers an asynchronous resource-path request on a worker thread and, for a cached HLS item,
 * rewrites its local playlist before answering. run first computes the path through VocUtils.
 * buildManifest then resolves a download URL and headers, reads the local playlist and downloads
 * the remote one, picking a variant by preferred bitrate when it gets a master playlist.
 * mergeManifests emits a playlist that uses local keys and segments where their names start with
 * the item's video file name, and the downloaded ones otherwise. The text goes to a temporary file
 * that is renamed over the playlist, and the outcome is posted to the callback on the main looper.
 */
package com.akamai.android.sdk.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.akamai.android.sdk.VocResultCallback;
import com.akamai.android.sdk.VocService;
import com.akamai.android.sdk.VocServiceResult;
import com.akamai.android.sdk.VocUrlTokenAuthInterface;
import com.akamai.android.sdk.model.AnaFeedItem;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * VocUtils creates one instance per asynchronous getResourcePath call and starts it on its own new
 * thread; the fields are set once and only read afterwards.
 */
class ResourceDownloadTask implements Runnable {

    private final AnaFeedItem feedItem;
    private final Context context;
    private final VocResultCallback callback;

    ResourceDownloadTask(AnaFeedItem feedItem, Context context, VocResultCallback callback) {
        this.feedItem = feedItem;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run() {
        synchronized (VocUtils.class) {
            // Synchronized on the class so that all tasks run one at a time
            // while rewriting playlist files.
            VocServiceResult vocServiceResult = new VocServiceResult();
            // 1. resolve the resource path to return to the caller
            String resourcePath = VocUtils.getResourcePath(feedItem, context);

            // 2. We need local source path, especially for HLS
            String error = "";
            // Items that are not m3u8, or not resource-ready, skip the rewrite and report success
            // with the path from step 1.
            boolean result = true;
            // Never reassigned, so the callback always receives error code 1, whether the rewrite
            // succeeded or failed.
            int errorCode = 1;
            if (feedItem.getType().equals("m3u8")) {
                // check if it is downloaded already
                if (feedItem.isResourceReady()) {
                    try {
                        // The playlist path is the item's source path plus its video file name, or
                        // the media path plus that name when the source path is empty.
                        String localPath = VocUtils.getLocalSourcePath(feedItem, context);
                        File masterPlaylistFile = new File(localPath);
                        // build result manifest
                        String manifest = buildManifest(masterPlaylistFile);
                        // write to a temp file first, then rename it over the playlist
                        File downloadFile = new File(masterPlaylistFile.getParent()
                                + "/" + feedItem.getId() + "_" + System.currentTimeMillis());
                        // The temporary file sits in the playlist's own directory and is named
                        // after the id and the current millis, for example "42_<millis>", so the
                        // rename stays within one directory.
                        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(downloadFile));
                        bos.write(manifest.getBytes());
                        bos.flush();
                        bos.close();
                        // renameTo reports failure by returning false instead of throwing, so that
                        // case needs its own error message.
                        if (!downloadFile.renameTo(masterPlaylistFile)) {
                            error = "File IO. Unable to rename temp file: " + downloadFile.getAbsolutePath();
                            result = false;
                        }


                    } catch (Exception e) {
                        // Catches every failure from buildManifest: an empty URL, a missing
                        // variant, a signature mismatch or an I/O error.
                        error = e.toString();
                        result = false;
                    }
                }
            }


            vocServiceResult.setErrorMessage(error);
            vocServiceResult.setErrorCode(errorCode);
            vocServiceResult.setSuccess(result);
            vocServiceResult.setResult(resourcePath);
            // The resource path from step 1 is delivered even when the rewrite failed.
            deliverResult(vocServiceResult);
        }
    }

    private String buildManifest(File masterPlaylistFile) throws Exception {
        String result;

        // step 1. get segment playlist url with current preferred bitrate
        HashMap<String, String> headers = new HashMap<>();
        // The same headers map is filled here and then reused for both playlist downloads, so this
        // call must come before downloadPlaylist.
        String downloadUrl = resolveDownloadUrl(feedItem, headers);
        if (TextUtils.isEmpty(downloadUrl)) {
            throw new Exception("downloadUrl is empty");
        }
        // step 2. read existing manifest
        String masterPlaylist = readFileAsString(masterPlaylistFile);
        // step 3. download segment playlist
        String segmentPlaylist = downloadPlaylist(downloadUrl, headers, feedItem.getPreferredBitrate());
        // step 4. merge segment playlist and existing manifest / rebuild manifest with existing segment information
        result = mergeManifests(masterPlaylist, segmentPlaylist);
        // step 5. return rebuilt manifest
        return result;
    }

    /**
     * Billing headers are added after the tokenizer call, so they replace any tokenizer header
     * that has the same name.
     */
    private String resolveDownloadUrl(AnaFeedItem feedItem, HashMap<String, String> headers) {
        // 1. Resolve the URL to be downloaded.
        // 1.1 Default would be to use feed item URL.
        String downloadUrl = feedItem.getUrl();
        VocUrlTokenAuthInterface tokenAuthInterface = VocService.createVocService(context).getUrlTokenizer();
        if (tokenAuthInterface != null) {
            // 1.2 In case SDK client app has got tokenized URL, it will replace
            // plain feed item URL with tokenized URL
            String tokenizedUrl = tokenAuthInterface.getTokenizedUrl(feedItem, headers);
            if (!TextUtils.isEmpty(tokenizedUrl)) {
                downloadUrl = tokenizedUrl;
            }
        }
        // 1.3 In case any special headers are required to be sent along with
        // the URL download, they have to be added in headers map here.
        headers.putAll(AnaUtils.getBillingHeaders(context, feedItem.getId()));
        return downloadUrl;
    }

    private String downloadPlaylist(String downloadUrl,
                                    Map<String, String> headers,
                                    int preferredBitrate) throws Exception {
        // download top level playlist
        String downloadedUrl = new String(CommonUtils.downloadFile(downloadUrl, headers));
        return resolveVariantPlaylist(downloadUrl, downloadedUrl, preferredBitrate, headers);
    }

    private String readFileAsString(File file) throws Exception {
        return new String(CommonUtils.readFileToByteArray(file));
    }

    private String resolveVariantPlaylist(String downloadUrl,
                                          String downloadedUrl,
                                          int preferredBitrate,
                                          Map<String, String> headers) throws Exception {
        String result;
        // A single #EXT-X-STREAM-INF tag marks a master playlist, which costs one more download
        // for the chosen variant.
        if (downloadedUrl.contains("#EXT-X-STREAM-INF")) {
            String segmentPlayListUrl = selectVariantUrl(preferredBitrate, downloadedUrl, downloadUrl);
            if (TextUtils.isEmpty(segmentPlayListUrl)) {
                throw new Exception("segmentPlayListUrl not found for bitrate: " + preferredBitrate);
            }
            result = new String(CommonUtils.downloadFile(segmentPlayListUrl, headers));
        } else {
            // already in segment playlist format
            result = downloadedUrl;
        }

        return result;
    }

    private String selectVariantUrl(int preferredBitrate, String downloadedUrl, String downloadUrl) {
        ManifestUtils.MasterPlayList masterPlayList = new ManifestUtils.MasterPlayList();
        masterPlayList.parse(downloadedUrl, downloadUrl);
        // The preferred bitrate is the lookup key. An empty result makes resolveVariantPlaylist
        // throw.
        return masterPlayList.variants.get(preferredBitrate);
    }

    /**
     * Throws IllegalStateException when the two parsed signatures differ. buildManifest passes
     * that exception on, and run catches it.
     */
    private String mergeManifests(String masterPlaylist, String segmentPlaylist) {

        ManifestUtils.SegmentPlaylist existingSegmentPlaylist = new ManifestUtils.SegmentPlaylist();
        existingSegmentPlaylist.parse(masterPlaylist);

        ManifestUtils.SegmentPlaylist newDownloadedSegmentPlaylist = new ManifestUtils.SegmentPlaylist();
        newDownloadedSegmentPlaylist.parse(segmentPlaylist);

        // verify manifest are valid candidate for merging
        if (!existingSegmentPlaylist.manifestSignature.equals(newDownloadedSegmentPlaylist.manifestSignature)) {
            throw new IllegalStateException("Signature mismatch b/w existing manifest and newly downloaded manifest");
        }

        StringBuilder result = new StringBuilder();
        String[] masterPlaylistLines = masterPlaylist.split("[\\r\\n|\\r|\\n]+");
        // Keeps only tag lines that come before the first #EXTINF and drops #EXT-X-KEY lines,
        // because key tags are written again for each segment below.
        for (String line : masterPlaylistLines) {
            if (line.startsWith("#")) {
                // copy header tags up to the first segment, without key tags
                if (line.startsWith("#EXTINF")) {
                    break;
                }
                if (!line.startsWith("#EXT-X-KEY")) {
                    result.append(line).append('\n');
                }
            }
        }

        // build segments
        String lastKeyName = "";
        // The count comes from the existing playlist's signature, which was checked above to equal
        // the downloaded one.
        for (int i = 0; i < existingSegmentPlaylist.manifestSignature.segmentCount; i++) {
            ManifestUtils.SegmentInfo segmentInfo1 = existingSegmentPlaylist.segmentInfoList.get(i);
            ManifestUtils.SegmentInfo segmentInfo2 = newDownloadedSegmentPlaylist.segmentInfoList.get(i);

            // A key tag is written only when the key changes. For segment keys A, A, B, tags
            // appear before the first and third segments. The first segment gets a tag unless its
            // key name is empty.
            String keyName = isKeyLocal(segmentInfo1) ? segmentInfo1.keyName : segmentInfo2.keyName;
            if (!keyName.equals(lastKeyName)) {
                result.append("#EXT-X-KEY:").append(keyName).append('\n');
                lastKeyName = keyName;
            }

            // The duration always comes from the existing playlist. Only the key and segment names
            // can come from the download.
            result.append("#EXTINF:").append(segmentInfo1.duration).append(',').append('\n');
            String segmentName = isSegmentLocal(segmentInfo1) ? segmentInfo1.segmentName : segmentInfo2.segmentName;
            result.append(segmentName).append('\n');
        }
        // The end tag is always appended, so the rewritten playlist is closed.
        result.append("#EXT-X-ENDLIST").append('\n');

        return result.toString();
    }

    /**
     * Takes the text between URI=" and the next quote. For URI="movie_key.bin" and video file name
     * "movie", that text starts with "movie", so the result is true. A key with no URI counts as
     * not local.
     */
    private boolean isKeyLocal(ManifestUtils.SegmentInfo segmentInfo) {
        int uriIndex = segmentInfo.keyName.indexOf("URI=\"");
        if (uriIndex >= 0) {
            int fileNameIndex = uriIndex + "URI=\"".length();
            int endIndex = segmentInfo.keyName.indexOf("\"", fileNameIndex);
            return segmentInfo.keyName.substring(fileNameIndex, endIndex).startsWith(feedItem.getVideoFileName());
        }

        return false;
    }

    private boolean isSegmentLocal(ManifestUtils.SegmentInfo segmentInfo) {
        return segmentInfo.segmentName.startsWith(feedItem.getVideoFileName());
    }

    /**
     * The post is made while run still holds the lock, but the callback runs later on the main
     * thread, outside this task's lock.
     */
    private void deliverResult(final VocServiceResult result) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onComplete(result);
            }
        });
    }
}
