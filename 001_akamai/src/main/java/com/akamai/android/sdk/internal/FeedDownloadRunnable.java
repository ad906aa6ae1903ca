/*
 * Downloads one feed item to local storage, choosing a DASH, HLS or single-file path from the
 * item's type. run() registers the feed with the download manager, checks the download policy and
 * reserves cache space, then calls startDownload, which goes through downloadByType and
 * downloadUrl to downloadDash, downloadHls or downloadNonHls. The outcome is written back to the
 * feed's row in the content provider and, when statistics are enabled, to the download stats table
 * and the status updater. pause() clears the volatile active flag that every download loop polls,
 * and it stops any running HLS or DASH helper. The download methods fill fields such as
 * expectedSize, failureCode, ttfbMs, downloadDurationMs and the web-content header values, and
 * run() reads them after startDownload returns.
 */
package com.akamai.android.sdk.internal;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebSettings;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.VocDownloadStatusReceiver;
import com.akamai.android.sdk.VocService;
import com.akamai.android.sdk.VocUrlTokenAuthInterface;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.internal.dash.DashManifestTransformer;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.net.AkaHttpUtils;
import com.akamai.android.sdk.net.AkaResponseHeaderParser;
import com.akamai.android.sdk.net.AkaURLConnection;
import com.akamai.android.sdk.net.AkaURLStreamHandler;
import com.akamai.android.sdk.util.AnaDiskUtils;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.CommonUtils;
import com.akamai.android.sdk.util.ManifestUtils;
import com.akamai.android.sdk.util.VocUtils;
import com.akamai.authentication.URLToken.URLTokenFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Per-download state lives in instance fields, so an instance follows exactly one feed item
 * through run(). Only active is volatile, so it is the one flag whose change from pause() on
 * another thread is reliably seen by the download loops.
 */
class FeedDownloadRunnable implements Runnable {
    private AnaFeedItem feedItem;
    /**
     * Time to first byte in milliseconds. It comes from the DASH transformer, the HLS downloader
     * or the first read in downloadNonHls, and it is stored in the stats row.
     */
    private long ttfbMs;
    /**
     * Elapsed time since the start of the current download method, covering every retry attempt.
     * It is stored in the stats row as seconds.
     */
    private long downloadDurationMs;
    private Context context;
    /**
     * When true, downloadNonHls rebuilds the URL on each attempt by passing the untokenized URL to
     * tokenizeUrl.
     */
    private boolean needsTokenization;
    private long partialDownloadSize = 0;//non-zero when an HLS download resumes from a partial download
    /**
     * Bytes used for the space reservation and later written as the feed size. It starts at the
     * item size, may be scaled down for a duration cap, and is replaced by the real byte count
     * once a download finishes.
     */
    private long expectedSize = 0;
    /**
     * The item's size as it was on entry to run(). It is never changed afterwards, so it serves as
     * the reference for comparisons with expectedSize and with the downloaded byte count.
     */
    private long totalSize = 0;
    private AnaDownloadPolicyManager policyManager;
    /**
     * Header map for web content. downloadNonHls seeds it from the headers stored on the item,
     * saveResponseHeaders merges new response headers into it, and run() saves it to the feed row
     * as a string.
     */
    private Map<String, String> responseHeaders;
    /**
     * Max age in seconds taken from the last saved response. run() writes it to the feed row,
     * where the next refresh check reads it.
     */
    private long maxAge = 0;
    /**
     * Content-Type of the last single-file response. It starts empty, so run() writes no feedtype
     * change unless a response supplied a type that differs from the item's type.
     */
    private String contentType = "";

    /**
     * Set to false only by pause() and never set back. Every retry loop and the read loop test it,
     * and a download that finishes after it is cleared counts as interrupted rather than
     * successful.
     */
    private volatile boolean active = true;
    /**
     * Kept as a field so that pause() can stop the running HLS downloader. It stays null until
     * downloadHls creates one.
     */
    private AnaHlsDownloader hlsDownloader = null;
    /**
     * Kept as a field so that pause() can stop the running DASH transformer. It stays null until
     * downloadDash creates one.
     */
    private DashManifestTransformer dashTransformer = null;
    /**
     * Zero or less means no limit. A positive value caps HLS and DASH downloads and scales
     * expectedSize in run().
     */
    private int maxDurationSec = 0;
    /**
     * False when the SDK context value is 2. It gates all status and stats reporting, including
     * setFailureStatus.
     */
    private final boolean statsEnabled;
    /**
     * Web content whose expiry is more than 15 minutes away is not fetched again.
     */
    private static final long REFRESH_WINDOW_MILLIS = TimeUnit.MINUTES.toMillis(15);
    private boolean preload = false;
    /**
     * Each download method resets this to no-error. setFailureStatus only fills it while it is
     * still no-error, so a specific cause recorded earlier takes priority.
     */
    private int failureCode = VocDownloadStatusReceiver.DOWNLOAD_ERROR_CODE_NO_ERROR;
    /**
     * Result of the latest downloadByType call. getFailureDetail reads its HTTP error code.
     */
    private DownloadResult downloadResult = null;

    /**
     * needsQualifier is unboxed into a primitive field, so a null argument throws
     * NullPointerException here.
     */
    FeedDownloadRunnable(AnaFeedItem feedItem, AnaDownloadPolicyManager policyManager, Context context
            , Boolean needsQualifier, int maxDurationSec, boolean preload) {
        this.policyManager = policyManager;
        this.context = context;
        this.feedItem = feedItem;
        this.needsTokenization = needsQualifier;
        this.maxDurationSec = maxDurationSec;
        // Computed once, so a change to the SDK context after construction does not affect this
        // download.
        statsEnabled = AnaUtils.getSDKContext(context) != 2;

        this.preload = preload;
    }

    /**
     * The flag is cleared first, so download methods that wake up because a helper was stopped
     * already see the pause. They then record an interrupted failure and leave the feed visible.
     */
    public void pause() {
        active = false;
        ContentValues values = new ContentValues();
        values.put("paused", true);
        // The row is addressed as the feeds URI plus "/" plus the feed id, which is the same form
        // run() uses for its updates.
        context.getContentResolver().update(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString() + "/"
                + feedItem.getId()), values, null, null);
        // Either helper may be null, for example when the download has not reached that stage or
        // the feed uses the other streaming type.
        if(hlsDownloader != null)
            hlsDownloader.stopDownload();
        if(dashTransformer != null)
            dashTransformer.stopDownload();
        DownloadStatsUpdater.getInstance(context).onDownloadPaused();
    }

    /**
     * Feeds are matched by id. The active check makes repeated calls for the same feed trigger the
     * row update and the pause stat only once.
     */
    public void pauseIfSameFeed(AnaFeedItem downloadedFeed) {
        if (this.feedItem.getId().equals(downloadedFeed.getId()) && active)
            pause();
    }

    @Override
    public void run() {
        AnaDownloadManager dm = AnaDownloadManager.getInstance(context);
        int policyResult = AnaDownloadPolicyManager.POLICY_OK;
        boolean downloadCompleted = false;
        // A local result used only for failure reporting in run(). Its httpErrorCode stays -1, and
        // diskFull is set only by the catch block below.
        DownloadResult dr = new DownloadResult();
        // When addFeed refuses the feed, run returns before the try block. The finally block, with
        // its removeFeed call and status reporting, is therefore skipped as well.
        if (!dm.addFeed(feedItem.getId()))
            return;
        try {
            totalSize = feedItem.getSize();
            expectedSize = totalSize;

            // An unknown size becomes Long.MIN_VALUE. This keeps every later "expectedSize > 0"
            // check false, and it keeps the space request negative
            // instead of zero.
            if(expectedSize <= 0)
                expectedSize = Long.MIN_VALUE;

            // The size is scaled by the fraction of the duration that will be downloaded. For
            // example, 100,000,000 bytes over 600 s with a 120 s cap gives a ratio of 166,666.67
            // bytes per second and an expectedSize of 20,000,000. An unknown size stays negative:
            // Long.MIN_VALUE scaled by 120/600 is still below zero.
            if (maxDurationSec > 0 && AnaUtils.isFeedTypeHLSOrDASH(feedItem.getType())
                    && feedItem.getDuration() * 1.0d > maxDurationSec) {
                double ratio = (double) expectedSize / feedItem.getDuration();
                expectedSize = (long) (ratio * maxDurationSec);
            }

            // The policy is checked before any file or network work. A non-OK result skips
            // straight to the branch that hides the feed.
            policyResult = policyManager.isDownloadPermitted();
            if(policyResult == AnaDownloadPolicyManager.POLICY_OK) {
                long completedBytes = AnaUtils.getBytesDownloaded(context, feedItem);
                // The item carries the possibly scaled expectedSize when the source path is
                // requested.
                feedItem.setSize(expectedSize);
                // The request is the remaining byte count. For example, 20,000,000 expected with
                // 5,000,000 already on disk requests 15,000,000. A null path is treated the same
                // as a full cache.
                String file = AnaUtils.getSourcePathForfeedItem(context, feedItem, spaceRequest(completedBytes));
                if (file == null) {
                    policyResult = AnaDownloadPolicyManager.POLICY_CACHE_FULL;
                }
            }

            // One ContentValues object is reused, and it is cleared before each update so that
            // values from an earlier update do not carry over.
            ContentValues values = new ContentValues();
            if(policyResult == AnaDownloadPolicyManager.POLICY_OK) {
                if (feedItem.getScope() == MapScope.WEBCONTENT) {
                    boolean checkRefreshTime = true;
                    // Only an item that has a refresh timestamp and ready content can skip the
                    // fetch. Otherwise checkRefreshTime stays true and the content is fetched
                    // again.
                    if (feedItem.getRefreshTimeStamp() > 0 && feedItem.isResourceReady()) {
                        // Expiry is the last refresh time plus max-age. For example, refreshed at
                        // T with a max-age of 3600 s gives T + 3,600,000 ms. If fewer than 900,000
                        // ms remain, or the expiry is already past and the difference is negative,
                        // the content is fetched again.
                        long expireTime = feedItem.getRefreshTimeStamp()
                                + TimeUnit.SECONDS.toMillis(AkaHttpUtils.getMaxAge(feedItem, AnaUtils.getSDKSharedPreferences(context)));
                        checkRefreshTime = expireTime - System.currentTimeMillis() < REFRESH_WINDOW_MILLIS;
                    }
                    if (!checkRefreshTime) {
                        Logger.dd("AnaResourceDndRunnable: Web Content not expired, url: " + feedItem.getUrl());
                        values.clear();
                        values.put("resourceready", true);
                        context.getContentResolver().update(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString() + "/"
                                + feedItem.getId()), values, null, null);
                        //No need to update the policy manager here as no bytes were downloaded yet
                        downloadCompleted = true;
                        // The return runs inside the try block, so the finally block still calls
                        // removeFeed and reports a completed download.
                        return;
                    } else {
                        // The row is marked not ready before the refetch starts. If the refetch
                        // fails, the row does not claim that ready content exists.
                        values.clear();
                        values.put("resourceready", false);
                        context.getContentResolver().update(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString() + "/"
                                + feedItem.getId()), values, null, null);
                    }
                }
                // On success the row is marked ready with status 0. It also receives the preferred
                // bitrate, which only downloadHls may have changed.
                if (startDownload()) {
                    values.clear();
                    values.put("resourceready", true);
                    values.put("status", 0);
                    values.put("preferredstream", feedItem.getPreferredBitrate()); //preferred stream updated when downloading HLS only
                    // The size is written only when it is known, differs from the original and no
                    // duration cap is set. A capped download therefore keeps its full original
                    // size in the row.
                    if(expectedSize > 0 && expectedSize != totalSize && maxDurationSec <= 0)
                        values.put("size", expectedSize);

                    // The headers, max age and refresh time saved here are what the expiry check
                    // above reads on the next run.
                    if (feedItem.getScope() == MapScope.WEBCONTENT) {
                        values.put("responseheaders", AkaHttpUtils.convertToStringHeaders(responseHeaders));
                        values.put("maxage", maxAge);
                        values.put("refreshtimestamp", System.currentTimeMillis());
                        if(!TextUtils.isEmpty(contentType) && !contentType.equals(feedItem.getType())){
                            values.put("feedtype", contentType);
                        }
                    }
                    context.getContentResolver().update(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString() + "/"
                            + feedItem.getId()), values, null, null);

                    // downloadCompleted is set only after the row update. If that update throws,
                    // the catch path reports a failure instead.
                    downloadCompleted = true;
                    if(statsEnabled) {
                        values.clear();
                        values.put("_id", feedItem.getId());//Here setting feedId as _id
                        values.put("downloadsize", expectedSize);
                        values.put("downloadtime", System.currentTimeMillis());
                        // Milliseconds are converted to seconds as a float. For example, 2500 ms
                        // is stored as 2.5.
                        values.put("downloadduration", (downloadDurationMs * 1.0f) / 1000);
                        values.put("downloadtype", AnaUtils.getCurrentNetworkType(context));
                        values.put("downloadquality", AnaUtils.getPreferredQuality(context, feedItem));
                        values.put("ttfb", ttfbMs);

                        context.getContentResolver().insert(AnaProviderContract.DOWNLOAD_STATS_URI, values);
                    }

                }
                else {
                    // A genuine failure hides the feed. A paused download leaves it visible so
                    // that it can be resumed.
                    if (active)
                        values.put("hidden", 1);
                    else {
                        values.put("hidden", 0);
                    }
                    // The same size rule as in the success branch applies, but only while the
                    // download has not been paused.
                    if(expectedSize > 0 && expectedSize != totalSize && maxDurationSec <= 0 && active)
                        values.put("size", expectedSize);

                    if (feedItem.getScope() == MapScope.WEBCONTENT && !TextUtils.isEmpty(contentType) && !contentType.equals(feedItem.getType())) {
                        values.put("feedtype", contentType);
                    }

                    context.getContentResolver().update(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString() + "/"
                            + feedItem.getId()), values, null, null);

                }
            }
            else {
                // Both a policy refusal and a full cache land here, and the feed is hidden.
                Logger.d("AnaResourceDndRunnable:  Out of policy window, break " + feedItem.getVideoFileName());
                values.put("hidden", 1);
                context.getContentResolver().update(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString() + "/"
                        + feedItem.getId()), values, null, null);
            }
        }
        catch (Exception ex) {
            // Any exception from the steps above ends up here. downloadCompleted stays false, so
            // the finally block reports a failure.
            Logger.e("AnaResourceDndRunnable", ex);
            // freeMemory is in bytes. Below 1 MB of free space, the failure is counted as disk full.
            if(AnaDiskUtils.freeMemory(feedItem.getSourcePath()) < (1024 * 1024) ) {
                dr.diskFull = true;
            }
        }finally {
            // This always runs after a successful addFeed, so the manager's registration is
            // released on every path out of the try block.
            dm.removeFeed(feedItem.getId(), preload);
            if (statsEnabled) {
                if (downloadCompleted) {
                    // Status 3 is the normal completion value. It becomes 5 only for a
                    // duration-capped HLS or DASH feed whose byte count on disk is below the
                    // original size.
                    int downloadStatus = 3;
                    long downloadedBytes = AnaUtils.getBytesDownloaded(context, feedItem);
                    //download limited by the maximum duration
                    if(this.maxDurationSec > 0 && AnaUtils.isFeedTypeHLSOrDASH(feedItem.getType())
                            && downloadedBytes < totalSize)
                        downloadStatus = 5;
                    // The final byte count is reported before the completion call, so the updater
                    // receives the last progress figure first.
                    DownloadStatusUpdater.onFeedDownloadStatus(context, feedItem.getId(), downloadedBytes, 0, 0);

                    DownloadStatusUpdater.onFeedDownloadCompleted(context, feedItem.getId(), downloadStatus);
                } else{
                    // setFailureStatus keeps any failureCode that a download method already set.
                    // Otherwise it derives one from this result's policy value and disk flag.
                    dr.policyResult = policyResult;
                    setFailureStatus(dr);
                    DownloadStatusUpdater.onFeedDownloadFailed(context, feedItem.getId(), failureCode, getFailureDetail());
                }
            }
        }
    }

    /**
     * Returns the index of the next HLS segment to fetch, or -1 to start over. The temp manifest
     * must have a signature and a non-empty segment list, and every segment file and key file it
     * names must exist. Any of these four problems deletes the manifest file. The sizes of all
     * listed segments are summed into partialDownloadSize.
     */
    private int getHlsResumePosition(File file) {
        //Read the manifest from file and determine segment to start downloading from
        //first check if all the mentioned *ts files and keys are present; if not, start again
        if(file.exists() ){
            // The field is cleared first, so a value from an earlier attempt is never reused when
            // this check fails.
            partialDownloadSize = 0;
            String rootDir = VocUtils.getMediaPath(context, feedItem);
            // Key files are looked up under the app data path, not in the media directory that
            // holds the segments.
            String keyFilePath = VocUtils.getDataPath(context) + "app_downloads/";
            ManifestUtils.TempManifestGenerator temp = new ManifestUtils.TempManifestGenerator(rootDir, feedItem.getVideoFileName());
            try {
                temp.init();
                List<ManifestUtils.SegmentInfo> manifest = temp.getManifest();
                if(temp.getSignature() == null) {
                    temp.closeQuietly();
                    file.delete();
                    return -1;//something wrong with temp manifest file, start again
                }
                if(manifest.isEmpty()) {//Something wrong with temp manifest file, start again
                    temp.closeQuietly();
                    file.delete();
                    return -1;
                }
                long size = 0;
                for (ManifestUtils.SegmentInfo segmentInfo : manifest) {
                    File mediaSegment = new File(rootDir + segmentInfo.segmentName);
                    if(!mediaSegment.exists()) {//The segment listed in temp manifest file is not found
                        // previous downloaded *ts segment deleted, start again
                        temp.closeQuietly();
                        file.delete();
                        Logger.dd("AnaResourceDndRunnable: missing previously downloaded segment: " + segmentInfo.segmentName);
                        return -1;
                    }
                    if(!TextUtils.isEmpty(segmentInfo.keyName)) {
                        File keyFile = new File(keyFilePath + segmentInfo.keyName);
                        if(!keyFile.exists()) {//The key listed in temp manifest file is not found
                            // previous downloaded *key file deleted, start again
                            temp.closeQuietly();
                            file.delete();
                            Logger.dd("AnaResourceDndRunnable: missing previously downloaded key: " + segmentInfo.keyName);
                            return -1;
                        }
                    }
                    size += mediaSegment.length();
                }
                // The last listed segment decides where to resume. Its name must split on "_" into
                // at least three parts, and the last part must be its index. For example,
                // "clip_720_14" resumes at 15.
                String segmentFileName = manifest.get(manifest.size() - 1).segmentName;
                String[] split = segmentFileName.split("_");
                if(split.length >= 3) {
                    // A last part that is not numeric makes parseInt throw NumberFormatException.
                    // The catch block below logs it, and the method returns -1.
                    int start = Integer.parseInt(split[split.length - 1]);
                    partialDownloadSize = size;//found size for partial download
                    return ++start; //continue after the last downloaded segment
                }
                else
                    return -1;
            }
            catch (Exception ex) {
                Logger.dd("AnaResourceDndRunnable: getHlsStartPosition ex: " , ex);
            }finally {
                temp.closeQuietly();
            }
        }
        return -1;
    }

    /**
     * The start is reported before the download runs, so the updater sees it even when the
     * download fails at once.
     */
    private boolean startDownload() {
        if(statsEnabled) {
            DownloadStatusUpdater.onFeedDownloadStarted(context, feedItem);
        }
        // HLS and DASH types are passed on unchanged for downloadUrl's switch, which matches "mpd"
        // and "m3u8". Every other type goes through "mp4" to the single-file path.
        if (!TextUtils.isEmpty(feedItem.getType()) && AnaUtils.isFeedTypeHLSOrDASH(feedItem.getType()))
        {
            return downloadByType(feedItem.getType());
        }
        else
            return downloadByType("mp4"); //Default to non-hls
    }

    /**
     * Each call creates a fresh DownloadResult. The alternative low-cost URL and host are used
     * only when the item asks for them and supplies a URL.
     */
    private boolean downloadByType(String type) {
        downloadResult = new DownloadResult();
        boolean downloaded;
        if(!feedItem.isUseLowcostMap()){
            downloaded = downloadUrl(type, feedItem.getUrl(), null, downloadResult);
        }
        else{
            // The item asks for the low-cost map but has no URL for it. The flag is cleared in the
            // database and the original URL is used instead.
            if(TextUtils.isEmpty(feedItem.getLowcostMapUrl())){
                setLowcostMapUse(false);
                downloaded = downloadUrl(type, feedItem.getUrl(), null, downloadResult);
            }
            else{
                downloaded = downloadUrl(type, feedItem.getLowcostMapUrl(), feedItem.getLowcostMapHost(), downloadResult);
                // A failed low-cost download is retried once with the original URL, but only while
                // the network is up, the policy allowed it and the download is not paused. The
                // partial files are deleted and the low-cost flag is cleared first. The same
                // result object is overwritten by the retry.
                if(!downloaded){
                    if(policyManager.isNetworkAvailable() &&
                            !downloadResult.stopped && downloadResult.policyResult == AnaDownloadPolicyManager.POLICY_OK
                            && active){
                        //download from lowcost map failed for some other reason; retry with the original url
                        AnaFeedController.deleteFeedInFileSystem(context, feedItem, false, false);
                        setLowcostMapUse(false);
                        downloaded = downloadUrl(type, feedItem.getUrl(), null, downloadResult);
                    }
                }
            }
        }
        return downloaded;
    }

    /**
     * Each download method fills these fields in its finally block, and setFailureStatus uses them
     * to choose a failure code.
     */
    private class DownloadResult{
        boolean stopped;
        int policyResult;
        /**
         * -1 means no HTTP status was recorded. Only downloadHls stores one.
         */
        int httpErrorCode = -1;
        boolean diskFull;
    }

    /**
     * Builds the request URL and the shared header map, then dispatches by type. The tokenizer
     * gets the feed item and may add headers to the map. An empty token result falls back to
     * baseUrl.
     */
    private boolean downloadUrl(String type, String baseUrl, String host, DownloadResult dr) {
        String url = baseUrl;
        HashMap<String, String> headers = new HashMap<>();
        VocUrlTokenAuthInterface tokenizer =
                VocService.createVocService(context).getUrlTokenizer();
        if(tokenizer != null) {
            url = tokenizer.getTokenizedUrl(this.feedItem, headers);
            if(TextUtils.isEmpty(url)) {
                url = baseUrl;
                Logger.dd("AnaResourceDndRunnable: Original URL: " + url);
            } else {
                Logger.dd("AnaResourceDndRunnable: Tokenized URL: " + url);
            }
        } else {
            url = baseUrl;
            Logger.dd("AnaResourceDndRunnable: Original URL: " + url);
        }

        // Cookies are looked up against baseUrl with the host override applied, which is the same
        // key used when response cookies are stored.
        addCookies(baseUrl, host, headers);

        if(statsEnabled) {
            String hostAppVersion = AnaUtils.getHostAppVersion(context);
            // The header value is the host package name, followed by "/" and the app version when
            // the version is known, for example "com.example.app/2.1".
            headers.put("Akamai-Pcd-Download", context.getApplicationContext().getPackageName()
                    + (TextUtils.isEmpty(hostAppVersion) ? "" : "/" + hostAppVersion));
        }
        // The map built above reaches each path as the caller headers.
        switch (type) {
            case "mpd":
                return downloadDash(url, host, headers, dr);
            case "m3u8":
                return downloadHls(url, host, headers, dr);
            default:
                return downloadNonHls(url, host, headers, dr);
        }
    }

    /**
     * Asks the shared cookie manager for cookies matching the URL and joins every value under
     * "Cookie" with ";" into a single Cookie header, replacing any Cookie header already in the
     * map. Any exception, such as a malformed URI, leaves the headers unchanged.
     */
    static void addCookies(String baseUrl, String host, Map<String, String> headers) {
        try {
            URI uri = new URI(replaceHost(baseUrl, host));
            Map<String, List<String>> cookieMap =
                    AcceptAllCookieManager.getInstance().get(uri, toMultiValueMap(headers));
            if(cookieMap != null && !cookieMap.isEmpty()) {
                // Only the "Cookie" key of the returned map is read.
                List<String> cookies = cookieMap.get("Cookie");
                StringBuilder sb = new StringBuilder();
                for (String cookie : cookies) {
                    if(sb.length() > 0){
                        sb.append(";");
                    }
                    sb.append(cookie);
                }
                headers.put("Cookie", sb.toString());
            }
        } catch (Exception e) {
            //ignore
        }
    }

    static String replaceHost(String baseUrl, String host) {
        String url = baseUrl;
        if(!TextUtils.isEmpty(host)){
            try {
                URL _url = new URL(url);
                String originalHost = _url.getHost();
                // replaceFirst treats the original host as a regular expression and replaces its
                // first match, which in a normal URL is the host right after the scheme.
                url = url.replaceFirst(originalHost, host);
            } catch (Exception e) {
                //ignore
            }
        }
        return url;
    }

    /**
     * Wraps each header value in a one-element list, the map shape that the cookie manager's get
     * method takes.
     */
    static Map<String, List<String>> toMultiValueMap(Map<String, String> map){
        Map<String, List<String>> ret = new HashMap<>();
        for (Map.Entry<String, String> e : map.entrySet()) {
            String key = e.getKey();
            String value = e.getValue();
            List<String> list = new ArrayList<>();
            list.add(value);
            ret.put(key, list);
        }
        return ret;
    }

    /**
     * Stores the flag as 1 or 0. The row is selected with "_id =?" on the feeds URI rather than
     * through the id-suffixed URI used in run().
     */
    private void setLowcostMapUse(boolean b) {
        ContentValues cv = new ContentValues();
        cv.put("lowcost_map_use", b ? 1 : 0);
        context.getContentResolver().update(AnaProviderContract.CONTENT_URI_FEEDS, cv
                , "_id =? "
                , new String[] {feedItem.getId()});
    }

    /**
     * Makes up to three attempts while active. Each attempt checks the policy and cache space,
     * then builds a new transformer that downloads the manifest and its media. A full cache ends
     * the loop. A policy refusal does not end it: the next attempt checks again. Only a transform
     * that did not fail and finished while still active counts as a success.
     */
    private boolean downloadDash(String url, String host, HashMap<String, String> headers, DownloadResult dr) {
        int policyResult = AnaDownloadPolicyManager.POLICY_OK;
        boolean downloaded = false;
        boolean stopped = false;
        boolean outOfPolicy = false;
        long tStart = System.currentTimeMillis();
        // Reset so that a code left by an earlier call, such as the low-cost attempt, does not
        // decide this call's failure.
        failureCode = VocDownloadStatusReceiver.DOWNLOAD_ERROR_CODE_NO_ERROR;
        try{
            int retryCnt = 0;
            // A pause ends the retries: the loop condition tests active before every attempt.
            while (retryCnt < 3 && active) {
                policyResult = policyManager.isDownloadPermitted();
                if(policyResult == AnaDownloadPolicyManager.POLICY_OK) {
                    long completedBytes = AnaUtils.getBytesDownloaded(context, feedItem);
                    feedItem.setSize(expectedSize);
                    String file = AnaUtils.getSourcePathForfeedItem(context, feedItem, spaceRequest(completedBytes));
                    if (file == null) {
                        policyResult = AnaDownloadPolicyManager.POLICY_CACHE_FULL;
                        outOfPolicy = true;
                        break;
                    }
                    Logger.d("AnaResourceDndRunnable: downloadUrlDash: downloading url = " + url
                            + ", id = " + feedItem.getId());

                    // A new transformer is stored in the field on every attempt, so pause() always
                    // stops the current one.
                    dashTransformer = new DashManifestTransformer(context, this.maxDurationSec);

                    HashMap<String, String> cdmsHeaders = AnaUtils.getBillingHeaders(context, feedItem.getId());
                    // The Host override goes into the billing header map, not into the caller
                    // headers.
                    if(!TextUtils.isEmpty(host))
                        cdmsHeaders.put("Host", host);

                    dashTransformer.transformManifestFile(feedItem, url, cdmsHeaders, headers, preload);
                    // Measured from the method start, so this includes the time spent on earlier
                    // failed attempts.
                    downloadDurationMs = System.currentTimeMillis() - tStart;
                    ttfbMs = dashTransformer.getTTFB();
                    // An HTTP error sets the failure code directly. Other failures leave it as
                    // no-error, so setFailureStatus derives a code later.
                    if(dashTransformer.isDownloadFailed()){
                        if (dashTransformer.getHttpErrorCode() > 0) {
                            failureCode = VocDownloadStatusReceiver.DOWNLOAD_ERROR_HTTP_ERROR; //http error
                            Logger.e("AnaResourceDndRunnable: downloadUrlDash content name: "
                                    + feedItem.getVideoFileName() + "; failed with httperrorcode = "
                                    + dashTransformer.getHttpErrorCode());
                        } else {
                            Logger.e("AnaResourceDndRunnable: downloadUrlDash content name: "
                                    + feedItem.getVideoFileName() + "; failed with error = "
                                    + dashTransformer.getDownloadFailureCause());
                        }
                    }else {

                        // A transform that returns after a pause counts as interrupted, and the
                        // loop retries only if still active, which after a pause it is not.
                        if (active) {
                            Logger.d("AnaResourceDndRunnable: downloadUrlDash content name: "
                                    + feedItem.getVideoFileName() + "; took " + downloadDurationMs);
                            downloaded = true;
                            break;
                        } else {
                            failureCode = VocDownloadStatusReceiver.DOWNLOAD_ERROR_CODE_INTERRUPTED; //paused
                            Logger.e("AnaResourceDndRunnable: downloadUrlDash content name: "
                                    + feedItem.getVideoFileName() + "; paused");
                        }
                    }
                } else {
                    Logger.d("AnaResourceDndRunnabledownloadUrlDash: Out of policy window, break "
                            + feedItem.getVideoFileName());
                    // The flag is never reset, so once any attempt is refused by the policy, the
                    // source switch below is skipped.
                    outOfPolicy = true;
                }
                retryCnt++;
            }
            // A download that failed for some other reason while still active asks the controller
            // to switch the feed to another source. Return code 0 means switched, 1 feed not found
            // and 2 no other stream.
            if(!downloaded && !stopped && !outOfPolicy && active){
                int ret = AnaFeedController.switchFeedSource(context, feedItem.getId());
                if (ret == 0) {
                    Logger.d("AnaResourceDndRunnable: downloadUrlDash: Changing feed stream... url: " + url);
                } else if(ret == 1) {
                    Logger.e("AnaResourceDndRunnable: downloadUrlDash: Feed id not found!!! Feed id = " + feedItem.getId());
                } else if(ret == 2) {
                    Logger.d("AnaResourceDndRunnable: downloadUrlDash: Next Feed stream not available...");
                }
            }
        }
        finally {
            // httpErrorCode is not set here, so for DASH it keeps its default of -1.
            if(dr != null) {
                dr.stopped = stopped;
                dr.policyResult = policyResult;
            }
            if(!downloaded){
                setFailureStatus(dr);
            }
        }
        return downloaded;
    }

    /**
     * Makes up to three attempts while active. Each attempt checks the policy, decides from the
     * temp manifest whether to resume or start over, starts the downloader and blocks until the
     * downloader reports that it has stopped. A completed download ends the loop, and so does a
     * full disk. A partial or failed attempt records the downloader's policy reason and error
     * code, then retries.
     */
    private boolean downloadHls(String url, String host, HashMap<String, String> headers, DownloadResult dr) {
        int policyResult = AnaDownloadPolicyManager.POLICY_OK;
        boolean downloaded = false;
        long total = expectedSize;
        long downloaded1 = 0;
        long tStart = System.currentTimeMillis();

        boolean stopped = false;
        failureCode = VocDownloadStatusReceiver.DOWNLOAD_ERROR_CODE_NO_ERROR;
        int errorCode = -1;
        try {
            int retryCnt = 0;
            // Unlike downloadDash, a refused or cache-full policy check ends the retries at once.
            while (retryCnt < 3 && active) {
                policyResult = policyManager.isDownloadPermitted();
                if(policyResult == AnaDownloadPolicyManager.POLICY_OK) {
                    long completedBytes = AnaUtils.getBytesDownloaded(context, feedItem);
                    feedItem.setSize(expectedSize);
                    String file = AnaUtils.getSourcePathForfeedItem(context, feedItem, spaceRequest(completedBytes));
                    if (file == null) {
                        policyResult = AnaDownloadPolicyManager.POLICY_CACHE_FULL;
                    }
                }
                if(policyResult != AnaDownloadPolicyManager.POLICY_OK) {
                    Logger.d("AnaResourceDndRunnable downloadUrlHls: Out of policy window, break "
                            + feedItem.getVideoFileName());
                    break;
                }
                Logger.d("AnaResourceDndRunnable: downloadUrlHls: downloading url = " + url
                        + ", id = " + feedItem.getId() + " to path " + feedItem.getSourcePath());
                HashMap<String, String> cdmsHeaders = AnaUtils.getBillingHeaders(context, feedItem.getId());
                if(!TextUtils.isEmpty(host))
                    cdmsHeaders.put("Host", host);

                // A new downloader is stored in the field on every attempt, so pause() stops the
                // current one.
                hlsDownloader = new AnaHlsDownloader(context, feedItem, maxDurationSec, cdmsHeaders, headers, preload);
                //Check for previous partial download
                String root = VocUtils.getMediaPath(context, feedItem);
                int seekPoint = -1;
                // The temp manifest sits next to the media as the video file name plus "_temp".
                File file = new File(root + feedItem.getVideoFileName() + "_temp");
                // An empty temp manifest together with ready content means nothing is left to
                // fetch, so the method returns success without starting the downloader. Otherwise
                // any old files are deleted and the download starts from the beginning.
                if(CommonUtils.isFileEmpty(file)) {
                    if(feedItem.isResourceReady()) {//Resource is already downloaded
                        return true;
                    } else {
                        AnaFeedController.deleteFeedInFileSystem(context, feedItem, false, false);
                    }
                } else {//If partially downloaded, check the segments present and decide where to start
                    // A -1 result means the resume data is unusable, so the feed's files are
                    // deleted and the download starts from the first segment.
                    seekPoint = getHlsResumePosition(file);
                    if(seekPoint == -1) {
                        AnaFeedController.deleteFeedInFileSystem(context, feedItem, false, false);//prev download, if present, deleted
                    }
                }
                // partialDownloadSize is a field. It holds the value computed by
                // getHlsResumePosition on this attempt, or 0 after a reset.
                if (partialDownloadSize > 0) {
                    Logger.d("AnaResourceDndRunnable: downloadUrlHls: Resuming download from: " + seekPoint + " sec, partial dwnld size: " + partialDownloadSize);
                }
                // A seek point of -1 starts at the beginning. The partial size lets the downloader
                // count the bytes already on disk.
                hlsDownloader.startDownload(url, feedItem.getPreferredBitrate(), seekPoint, partialDownloadSize);
                // wait() releases the downloader's monitor. The loop only wakes when notify or
                // notifyAll is called on the same object, and it checks isStopped again after
                // every wake-up.
                synchronized (hlsDownloader) {
                    while (true) {
                        if (hlsDownloader.isStopped()) {
                            break;
                        }
                        // If the feed's files were deleted during the download, the downloader is
                        // reset and restarted from the first segment with no partial size.
                        if (hlsDownloader.isFeedDeleted()) {
                            hlsDownloader.reset();
                            partialDownloadSize = 0;
                            hlsDownloader.startDownload(url, feedItem.getPreferredBitrate(), -1, 0);
                        }
                        try {
                            // An interrupt ends the wait loop and records an interrupted failure
                            // code.
                            hlsDownloader.wait();
                        } catch (InterruptedException e) {
                            Logger.e("AnaResourceDndRunnable: downloadUrlHls: " + e);
                            failureCode = VocDownloadStatusReceiver.DOWNLOAD_ERROR_CODE_INTERRUPTED; //paused
                            break;
                        }
                    }
                }
                ttfbMs = hlsDownloader.getTtfb();
                downloadDurationMs = System.currentTimeMillis() - tStart;
                // getSavedBytes covers this attempt only. The stored size adds the resumed part:
                // for example, 30,000,000 resumed plus 70,000,000 new gives an expectedSize of
                // 100,000,000.
                downloaded1 = hlsDownloader.getSavedBytes();
                if( hlsDownloader.isCompleted() ) {
                    Logger.d("AnaResourceDndRunnable: Downloaded HLS content name: "+ feedItem.getVideoFileName()
                            +     "*, size =  " + downloaded1 + " took " + downloadDurationMs);
                    downloaded = true;
                    // The day usage is charged only for the new bytes, not for the resumed part.
                    policyManager.updateDayUsage(downloaded1);
                    expectedSize = downloaded1 + partialDownloadSize;// Update bytes downloaded
                    // The bitrate the downloader actually chose becomes the item's preferred
                    // bitrate, which run() writes as preferredstream.
                    if(hlsDownloader.getSelectedBitrate() > 0 &&
                            hlsDownloader.getSelectedBitrate() != feedItem.getPreferredBitrate()) {
                        feedItem.setPreferredBitrate(hlsDownloader.getSelectedBitrate());
                    }
                    break;
                } else if(hlsDownloader.isDiskFull()) {
                    break;
                } else if(downloaded1 > 0) {
                    Logger.d("AnaResourceDndRunnable: Partial HLS content download, size = " + (downloaded1) +  "/" + total );
                    policyResult = hlsDownloader.getPolicyReason();
                    errorCode = hlsDownloader.getErrorCode();
                } else {
                    errorCode = hlsDownloader.getErrorCode();
                }
                retryCnt++;
            }
            // downloaded1 holds the bytes from the last attempt only, and they are charged even
            // though the download failed.
            if(!downloaded) {
                if(downloaded1 > 0){//update the partial download bytes
                    Logger.d("AnaResourceDndRunnable: downloadUrlHls: Partial download downloadUrlHls: total size = " + total + ", downloaded = "+ downloaded1 + " took " + downloadDurationMs);
                    policyManager.updateDayUsage(downloaded1);
                }
                // The source is switched only when the policy still allows downloading, the
                // download was not paused and the item is not marked for download.
                if(!stopped && policyResult == AnaDownloadPolicyManager.POLICY_OK && active && !feedItem.isMarkedForDownload()){
                    int ret = AnaFeedController.switchFeedSource(context, feedItem.getId());
                    if (ret == 0) {
                        Logger.d("AnaResourceDndRunnable: downloadUrlHls: Changing feed stream... url: " + url);
                    } else if(ret == 1) {
                        Logger.e("AnaResourceDndRunnable: downloadUrlHls: Feed id not found!!! Feed id = " + feedItem.getId());
                    } else if(ret == 2) {
                        Logger.d("AnaResourceDndRunnable: downloadUrlHls: Next Feed stream not available...");
                    }
                }
            }
        } finally {
            // errorCode stays -1 unless an attempt recorded one. setFailureStatus turns values
            // from 400 to 599 into an HTTP failure.
            if(dr != null) {
                dr.policyResult = policyResult;
                dr.stopped = stopped;
                dr.httpErrorCode = errorCode;
                if (hlsDownloader != null) {
                    dr.diskFull = hlsDownloader.isDiskFull();
                }
                if(!downloaded){
                    setFailureStatus(dr);
                }
            }
        }
        return downloaded;
    }

    /**
     * @return true if download complete or not modified; false if not finished with error
     */
    private boolean downloadNonHls(String url, String host, HashMap<String, String> headers, DownloadResult dr) {
        // Makes up to three attempts while active. Each attempt checks the policy, probes for
        // Range support, sends a GET request and streams the body into one file, resuming from its
        // current length when the server supports it. For web content the request is made
        // conditional on the stored ETag or Last-Modified instead, and a 304 response counts as
        // success. After the loop, the file length is compared with total to decide between
        // success, a resumable partial file and deletion.
        int policyResult = AnaDownloadPolicyManager.POLICY_OK;
        boolean downloaded = false;
        // The expected size on entry. It is set to the file length after a successful read, so the
        // check after the loop passes.
        long total = expectedSize;
        String rootDir = VocUtils.getMediaPath(context, feedItem);
        // Every attempt writes to this same path, so a later attempt can resume from what an
        // earlier one wrote.
        File file = new File(rootDir + feedItem.getVideoFileName());
        boolean rangeSupported = false;
        boolean stopped = false;
        boolean outOfPolicy = false;
        BufferedOutputStream os = null;
        // Web content skips the Range probe and resuming, sends conditional headers and checks
        // whether the response headers allow the download.
        boolean refreshContent = feedItem.getScope() == MapScope.WEBCONTENT;
        failureCode = VocDownloadStatusReceiver.DOWNLOAD_ERROR_CODE_NO_ERROR;
        try {
            long tStart = System.currentTimeMillis();
            // The thread's priority is lowered and is not restored in this method, so any later
            // work on the same thread also runs at minimum priority.
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

            // The untokenized URL is kept so that each retry creates a fresh token from the plain
            // URL.
            String untokenizedUrl = url;
            int retryCnt = 0;
            while (retryCnt < 3 && active) {
                AkaURLConnection connection = null;
                // 4096-byte read buffer. Its length is also the free-space threshold for the
                // disk-full check in the catch block.
                byte[] data = new byte[4096];
                try {
                    policyResult = policyManager.isDownloadPermitted();
                    if(policyResult == AnaDownloadPolicyManager.POLICY_OK) {
                        long completedBytes = AnaUtils.getBytesDownloaded(context, feedItem);
                        feedItem.setSize(expectedSize);
                        String path = AnaUtils.getSourcePathForfeedItem(context, feedItem, spaceRequest(completedBytes));
                        if (path == null) {
                            policyResult = AnaDownloadPolicyManager.POLICY_CACHE_FULL;
                        }
                    }
                    if(policyResult != AnaDownloadPolicyManager.POLICY_OK) {
                        Logger.e("AnaResourceDndRunnable downloadUrlNonHls: Out of policy window, break "
                                + file.getName() + " " + file.length());
                        outOfPolicy = true;
                        break;
                    }
                    // Cleared after a passing policy check, so an earlier refused attempt does not
                    // block the source switch.
                    outOfPolicy = false;
                    Logger.d("AnaResourceDndRunnable: downloadUrlNonHls: downloading url = " + url + " to path " + feedItem.getSourcePath());
                    long downloadedBytes = 0; //bytes downloaded in this attempt
                    long resumedBytes = 0; //bytes already present in the file
                    // Each retry tokenizes again, so every attempt carries a token built from the
                    // current time.
                    if(needsTokenization) {
                        url = tokenizeUrl(untokenizedUrl);
                    }
                    String ua;
                    // The custom stream handler is what makes openConnection return the
                    // AkaURLConnection this code casts to.
                    URL urlObj = new URL(null, url, new AkaURLStreamHandler());
                    connection = (AkaURLConnection) urlObj.openConnection();
                    // Web content uses the WebView default user agent on API 17 and above and a
                    // fixed string on older versions. Other content uses the SDK's own user agent.
                    if (refreshContent) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            ua = WebSettings.getDefaultUserAgent(context);
                        } else {
                            ua = "Mozilla/5.0 (Linux; Android 6.0; Nexus 5 Build/MRA58K; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/46.0.2490.76 Mobile Safari/537.36";
                        }
                    } else {
                        ua = AnaUtils.getUserAgentString(context);
                    }
                    if (!refreshContent) {
                        // A HEAD request runs on every attempt for non-web content, with the same
                        // host and caller headers as the GET request.
                        rangeSupported = isRangeSupported(url, host, headers);
                    }
                    // A missing file is created empty. An existing file becomes the resume offset
                    // for non-web content and triggers a conditional request for web content.
                    if (!file.exists())
                            file.createNewFile();
                        else if (!refreshContent){
                            resumedBytes = file.length();
                        } else {
                            // The field is seeded from the item's stored headers, so
                            // saveResponseHeaders later merges the new values into them.
                            responseHeaders = AkaHttpUtils.parseHeadersFromString(feedItem.getRespHeaders());
                            String etag = responseHeaders.get("etag");
                            if(!TextUtils.isEmpty(etag))
                                connection.setRequestProperty("If-None-Match", AkaHttpUtils.getQuotedString(etag));
                            String lastModified = responseHeaders.get("last-modified");
                            if(!TextUtils.isEmpty(lastModified))
                                connection.setRequestProperty("If-Modified-Since", lastModified);
                        }

                        connection.setRequestProperty("x-user-type", "sdk");
                        connection.setRequestProperty("User-Agent", ua);
                        if(!TextUtils.isEmpty(host))
                            connection.setRequestProperty("Host", host);
                        connection.setRequestMethod("GET");
                        connection.setReadTimeout(10000);

                        //Set CDMS header for billing
                        HashMap<String, String> cdmsHeaders = AnaUtils.getBillingHeaders(context, feedItem.getId());
                        // The billing headers are applied first and the caller headers second, so
                        // a caller header with the same name replaces the billing value.
                        if (cdmsHeaders != null && !cdmsHeaders.isEmpty()) {
                            for (Map.Entry<String, String> entry : cdmsHeaders.entrySet()) {
                                connection.setRequestProperty(entry.getKey(), entry.getValue());
                            }
                        }
                        if (!headers.isEmpty()) {
                            for (Map.Entry<String, String> entry : headers.entrySet()) {
                                connection.setRequestProperty(entry.getKey(), entry.getValue());
                            }
                        }

                        // A resumed file opens in append mode; otherwise the stream is created
                        // after a 200 or 206 response and truncates the file. A 200 reply to a
                        // Range request closes the append stream and writes the file from the start.
                        if (resumedBytes > 0 && rangeSupported && !refreshContent) {
                            Logger.d("AnaResourceDndRunnable: Resume download " + file.getName()
                                    + " feed " + feedItem.getTitle() + " from " + resumedBytes);
                            // The range starts at the current file length. For example, 3,000,000
                            // bytes on disk gives "bytes=3000000-".
                            connection.setRequestProperty("Range", "bytes=" + (resumedBytes) + "-");
                            os = new BufferedOutputStream(new FileOutputStream(file, true));
                        }

                        connection.connect();
                        int responseCode = connection.getResponseCode();
                        // The content type is recorded for every response code, including 304 and
                        // codes that are retried.
                        contentType = connection.getContentType();
                        AkaResponseHeaderParser headerParser = new AkaResponseHeaderParser(connection.getResponseHeaders(true));
                        AcceptAllCookieManager cookieManager = AcceptAllCookieManager.getInstance();
                        if(responseCode == HttpURLConnection.HTTP_OK
                                || responseCode == HttpURLConnection.HTTP_PARTIAL) {
                            URI uri = new URI(replaceHost(url, host));
                            // Response cookies are stored under the host-replaced URL, which is
                            // the key addCookies uses for its lookup.
                            cookieManager.put(uri, connection.getHeaderFields());
                            // For web content, response headers that do not allow the download end
                            // the method with a not-downloadable code. The finally blocks still
                            // disconnect and fill in the result.
                            if(refreshContent && !headerParser.canDownload()) {
                                Logger.e("AnaResourceDndRunnable: Content not downloadable: " + url);
                                failureCode = VocDownloadStatusReceiver.DOWNLOAD_ERROR_CODE_NOT_DOWNLOADABLE; //content not downloadable
                                return false;
                            } else {
                                // A resumed append stream gets a 200 response, meaning the server
                                // sent the full body, so the stream is closed and replaced by a
                                // truncating one.
                                if (responseCode == HttpURLConnection.HTTP_OK && os != null) {
                                    os.close();
                                    os = null;
                                    resumedBytes = 0;
                                }
                                if (os == null) {//for range resume above os is created
                                    os = new BufferedOutputStream(new FileOutputStream(file));
                                }
                            }
                        } else if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                            // A 304 response keeps the file untouched and returns at once. The
                            // check after the loop is skipped, and run() marks the resource ready
                            // with a new refresh time.
                            URI uri = new URI(replaceHost(url, host));
                            cookieManager.put(uri, connection.getHeaderFields());
                            downloadDurationMs = System.currentTimeMillis() - tStart;
                            Logger.d("AnaResourceDndRunnable: 304 not modified: " + url);
                            // The new headers and max age are saved so that the next refresh check
                            // starts from this 304 response.
                            saveResponseHeaders(headerParser);
                            return true; //resource will be marked valid
                        } else {
                            //other response codes: try again
                            retryCnt++;
                            continue;
                        }

                        InputStream is = connection.getInputStream();
                        // For web content fetched over HTTPS, the stream is wrapped by
                        // CipherProvider before its bytes are written to the file.
                        if(refreshContent && urlObj.getProtocol().equals("https")) {
                            is = new CipherProvider(context).wrapEncryptedStream(is);
                        }
                        int len;
                        // An int that is -1 when the length is unknown. A positive length on web
                        // content replaces expectedSize.
                        int contentLength = connection.getContentLength();//Approximate, may change if its same url but different content
                        if(contentLength > 0 && refreshContent) {
                            expectedSize = contentLength;
                        }
                        // The policy is checked again every 2,097,152 bytes of this attempt: at 2
                        // MiB, at 4 MiB and so on.
                        long nextPolicyCheck = 1024 * 1024 * 2;
                        while((len = is.read(data)) > 0) {
                            // A pause during the read throws. The catch block then waits two
                            // seconds, and the loop ends because active is false.
                            if(!active) {
                                throw new Exception("Download paused: " + feedItem.getId());
                            }

                            // Set only once per instance, measured from the method start to the
                            // first chunk read.
                            if (this.ttfbMs <= 0)
                                ttfbMs = System.currentTimeMillis() - tStart;

                            if(downloadedBytes >= nextPolicyCheck) {//Check the download policy again after every 2MB
                                int pldcy = policyManager.isDownloadPermitted();
                                // Any nonzero policy code counts as out of policy, which sets the
                                // flag and stops the read.
                                if(pldcy != 0) {
                                    outOfPolicy = true;
                                    throw new Exception("Out of Policy break, result: "
                                            + AnaDownloadPolicyManager.getPolicyDescription(pldcy));
                                }
                                nextPolicyCheck += (1024 * 1024 * 2);
                            }

                            os.write(data, 0, len);
                            // Flushing after each chunk keeps file.length() current, both for
                            // resuming and for the progress figures.
                            os.flush();

                            downloadedBytes += len;

                            long tx = System.currentTimeMillis();
                            // Progress is reported as the bytes in the file, resumed plus new,
                            // together with the elapsed milliseconds.
                            AnaUtils.sendDownloadData(context, feedItem.getId(), resumedBytes + downloadedBytes, (tx - tStart));
                        }
                        is.close();
                        // When the stored size does not match Content-Length, the file length is
                        // used. For example, resuming a 10,000,000-byte item with a 6,000,000-byte
                        // 206 response sets expectedSize to the file's final length.
                        if(expectedSize != contentLength) {
                            expectedSize = file.length();
                        }
                        // Success means this attempt read at least Content-Length. A missing
                        // length (-1) always passes.
                        if (downloadedBytes >= contentLength) {
                        // Reaching here means this attempt read at least Content-Length bytes.
                        downloadDurationMs = System.currentTimeMillis() - tStart;
                        if(rangeSupported && resumedBytes > 0 && !refreshContent) {
                            Logger.d("AnaResourceDndRunnable: downloadUrlNonHls: Range Downloaded " + " file with size "
                                    + file.getName() + " " + file.length() + " took " + downloadDurationMs + " " + downloadedBytes);
                        } else {
                            Logger.d("AnaResourceDndRunnable: downloadUrlNonHls: Downloaded " + " file with size "
                                    + file.getName() + " " + file.length() + " took " + downloadDurationMs + " " + downloadedBytes);
                        }
                        // total is set to the real length, so the check after the loop treats the
                        // file as complete.
                        if(file.length() != total) {
                            total = file.length(); //file size mismatch with content-header
                        }
                        downloaded = true;
                        // The day usage is charged only for the bytes read in this attempt.
                        policyManager.updateDayUsage(downloadedBytes);
                        saveResponseHeaders(headerParser);
                            break;
                        }
                        // A short read uses an attempt. The file is kept, so the next attempt can
                        // resume from it when ranges are supported.
                        retryCnt++;
                    }catch(Exception ex) {
                        // Less free space than one buffer counts as a full disk and stops the
                        // retries. Any other error waits two seconds before the next attempt.
                        Logger.e("AnaResourceDndRunnable: " + ex.getMessage());
                        //If disk full break
                        if( AnaDiskUtils.freeMemory(feedItem.getSourcePath()) < data.length ) {
                            dr.diskFull = true;
                            break;
                        } else {
                            // wait() must be called while holding this object's monitor, which is
                            // why the synchronized block is needed.
                            synchronized (this) {
                                try {
                                    Logger.d("AnaResourceDndRunnable: downloadUrlNonHls: Cannot get connection, wait and attempt " + retryCnt);
                                    wait(2000);
                                } catch (InterruptedException ie) {
                                    //ignore
                                }
                            }
                        }
                        retryCnt++;
                    } finally {
                        // The stream is closed and set to null after every attempt, so the next
                        // attempt opens a new one. The connection is also disconnected.
                        try {
                            if (os != null) {
                                os.flush();
                                os.close();
                            }
                        } catch (Exception e) {
                            //ignore
                        }
                        os = null;
                        if(connection != null)
                            connection.disconnect();
                    }
                }
        } catch (Exception ex) {
            // Failures that escape the retry loop are only logged. The result and the size check
            // below still run.
            Logger.d("AnaResourceDndRunnable: downloadUrlNonHls: Cannot download file " + file.getName());
        } finally {
            // dr.diskFull may already have been set by the inner catch block.
            if(dr != null){
                dr.stopped = stopped;
                dr.policyResult = policyResult;
                if(!downloaded) {
                    setFailureStatus(dr);
                }
            }
        }
        // This check runs after every path that did not return earlier. A file already as long as
        // total counts as a success even if no attempt in the loop finished.
        if (file.length() != total) {
            if (file.length() > 0) {
                Logger.d("AnaResourceDndRunnable: downloadUrlNonHls: Partial download " + file.getName()
                        + " " + file.length() + " took " + downloadDurationMs);
                // Partial bytes are charged here as well, measured by the whole file length.
                policyManager.updateDayUsage(file.length());

            }
            // A file that cannot be resumed, or is empty, is renamed with a millisecond suffix and
            // then deleted, and the download reports failure.
            if (!rangeSupported || file.length() == 0) {
                //Download cannot be resumed, delete the file
                Logger.e("AnaResourceDndRunnable: deleting file: " + file.getName() + ", rangeSupported: " +
                        rangeSupported + ", file len: " + file.length());
                File mediaFile = new File(file.getAbsolutePath() + System.currentTimeMillis());
                file.renameTo(mediaFile);
                mediaFile.delete();
                downloaded = false;
                // The source is switched only when the policy did not stop the download and it was
                // not paused.
                if(!stopped && !outOfPolicy && active){
                    int ret = AnaFeedController.switchFeedSource(context, feedItem.getId());
                    if (ret == 0) {
                        Logger.d("AnaResourceDndRunnable: downloadUrlNonHls: Changing feed stream... url: " + url);
                    } else if(ret == 1) {
                        Logger.e("AnaResourceDndRunnable: downloadUrlNonHls: Feed id not found!!! Feed id = " + feedItem.getId());
                    } else if(ret == 2) {
                        Logger.d("AnaResourceDndRunnable: downloadUrlNonHls: Next Feed stream not available...");
                    }
                }
            }
        }else
            downloaded = true;
        return downloaded;
    }

    /**
     * Applies only to web content. New header values overwrite old ones under the same key, and
     * keys not present in the new response are kept.
     */
    private void saveResponseHeaders(AkaResponseHeaderParser headerParser) {
        if(feedItem.getScope() == MapScope.WEBCONTENT) {
            Map<String, String> respMap =  headerParser.getBareHeaders();
            if(this.responseHeaders == null) {
                this.responseHeaders = respMap;
            } else {
                for(String key : respMap.keySet()) {
                    this.responseHeaders.put(key, respMap.get(key));
                }
            }
            // The expiry is converted from milliseconds to seconds. For example, 3,600,000 becomes
            // 3600.
            this.maxAge = headerParser.getExpiry()/1000;//msec to sec
        }
    }

    /**
     * Appends a URL token, generated for the path of the given url, to the url.
     */
    public String tokenizeUrl(String videoUrl) {
        // A token is generated for the URL's path only, and the query part after "?" in the result
        // is appended to the full original URL. If the result has no query part, or anything
        // throws, the original URL is returned unchanged.
        URLTokenFactory tokenFactory;
        String cleanVideo = videoUrl;
        String tempUrl;
        //Default key and clientid
        String key = "YOUR_URL_TOKEN_KEY";
        String clientId = "";

        // One specific provider value selects a different key. getProvider must not return null,
        // because equals is called on its result.
        if(feedItem.getProvider().equals("cnbc")){
            key = "YOUR_PROVIDER_URL_TOKEN_KEY";
        }

        try {
            tempUrl = new URL(videoUrl).getPath();
            tokenFactory = new URLTokenFactory();
            // The arguments are the path, a fixed 3000, the key, an empty client id and the
            // current time in epoch seconds.
            tempUrl = tokenFactory.generateURL(tempUrl, null, 3000, key, clientId, System.currentTimeMillis() / 1000, false);
            String[] parts = tempUrl.split("\\?");
            if(parts.length > 1) {
                String token = parts[1];
                cleanVideo = videoUrl + "?" + token;
            }
        } catch (Exception e) {
            // ignore and try download using the clean url anyway
            Logger.d("AnaResourceDndRunnable: Exception generating token" + videoUrl);
        }
        return cleanVideo;
    }

    /**
     * Sends a HEAD request with the host override and caller headers. It returns true only when
     * Accept-Ranges is exactly "bytes", and any IOException means false. The request uses the
     * default stream handler, not AkaURLStreamHandler.
     */
    private boolean isRangeSupported(String urlString, String host, HashMap<String, String> headers) {
        URL url;
        HttpURLConnection connection = null;
        boolean rangeSupported = false;
        try {
            url = new URL(urlString);
            connection =  (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("HEAD");
            if(!TextUtils.isEmpty(host))
                connection.setRequestProperty("Host", host);
            if (!headers.isEmpty()) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            connection.getResponseCode();
            String rangeSupport = connection.getHeaderField("Accept-Ranges");
            if(rangeSupport != null && rangeSupport.equals("bytes"))
                rangeSupported = true;
        } catch (IOException e) {
            //ignore, range not supported
        } finally {
            if(connection != null)
                connection.disconnect();
        }
        return rangeSupported;
    }

    /**
     * Chooses a failure code in this order of priority: any code already set, then paused, then an
     * HTTP status from 400 to 599, then a full disk, then the policy result. For example, an HTTP
     * 404 together with a full disk is reported as an HTTP error.
     */
    private void setFailureStatus(DownloadResult dr) {
        if(!statsEnabled)
            return;
        if(failureCode == VocDownloadStatusReceiver.DOWNLOAD_ERROR_CODE_NO_ERROR) {
            // A pause takes priority over every other cause the result object holds.
            if (!active) {
                failureCode = VocDownloadStatusReceiver.DOWNLOAD_ERROR_CODE_INTERRUPTED;
            } else if(isHttpErrorCode(dr.httpErrorCode)) {
                failureCode = VocDownloadStatusReceiver.DOWNLOAD_ERROR_HTTP_ERROR;
            } else if(dr.diskFull) {
                failureCode = VocDownloadStatusReceiver.DOWNLOAD_ERROR_DISK_SPACE_NA;
            } else if(policyManager.isNetworkAvailable()) {
                // With the network up, a refused policy is mapped to cache full, network
                // unavailable for no network or no Wi-Fi, and out of policy for anything else.
                if(dr.policyResult != AnaDownloadPolicyManager.POLICY_OK) {
                    if(dr.policyResult == AnaDownloadPolicyManager.POLICY_CACHE_FULL)
                        failureCode = VocDownloadStatusReceiver.DOWNLOAD_ERROR_CACHE_FULL;
                    else if(dr.policyResult == AnaDownloadPolicyManager.POLICY_NO_NETWORK
                            || dr.policyResult == AnaDownloadPolicyManager.POLICY_NO_WIFI) {
                        failureCode = VocDownloadStatusReceiver.DOWNLOAD_ERROR_CODE_NETWORK_UNAVAILABLE;
                    } else {
                        failureCode = VocDownloadStatusReceiver.DOWNLOAD_ERROR_OUT_OF_POLICY;
                    }
                } else {
                    // A failure with the network up and the policy allowing the download still
                    // falls back to the network-unavailable code.
                    failureCode = VocDownloadStatusReceiver.DOWNLOAD_ERROR_CODE_NETWORK_UNAVAILABLE;
                }
            } else {
                failureCode = VocDownloadStatusReceiver.DOWNLOAD_ERROR_CODE_NETWORK_UNAVAILABLE;
            }
        }
    }

    public boolean isPreload() {
        return preload;
    }

    private boolean isHttpErrorCode(int errorCode){
        // The -1 default is outside this range, so a result with no recorded status never counts
        // as an HTTP error.
        return errorCode >= 400 && errorCode < 600;
    }

    private long spaceRequest(long completedBytes) {
        // An unknown size passes through unchanged as a negative value. Otherwise the request is
        // the remaining bytes: for example, 50,000,000 - 20,000,000 gives 30,000,000.
        return expectedSize < 0 ? expectedSize : expectedSize - completedBytes;
    }

    private String getFailureDetail() {
        // The detail is the HTTP code as text, for example "404", taken from the last
        // downloadByType result. Every other failure code gets an empty string.
        if(failureCode == VocDownloadStatusReceiver.DOWNLOAD_ERROR_HTTP_ERROR){
            return downloadResult.httpErrorCode + "";
        }
        return "";
    }
}
