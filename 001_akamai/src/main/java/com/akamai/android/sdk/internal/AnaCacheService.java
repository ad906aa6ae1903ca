/*
 * Runs the SDK's background cache work as a JobIntentService. enqueueWork throttles force-fill and
 * prepare-sync requests using timestamps in the SDK shared preferences, then queues the intent.
 * onHandleWork dispatches on the action string to the init, clear, periodic, forced, notification,
 * purge, id-based, move and foreground paths. Most fill paths go through postStatusToServer, which
 * may re-register, checks the download policy, requests provider manifests, tokens and analytics,
 * and for SDK context 2 can continue into handleNotificationFill and doFullCacheFill. A static
 * syncInProgress flag, set and cleared around each fill, and preference keys such as
 * last_cache_fill, pending_sync and abortedNotification carry state between calls and runs.
 */
package com.akamai.android.sdk.internal;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.VocRegistrationInfo;
import com.akamai.android.sdk.VocService;
import com.akamai.android.sdk.VocVideoQualityPreference;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.model.AnaDownloadPrefs;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.util.AnaDiskUtils;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each piece of work runs in onHandleWork on the JobIntentService worker thread, while the static
 * helpers can also be called directly with any Context.
 */
public class AnaCacheService extends JobIntentService {

    /**
     * The media policy manager checks if downloads are allowed.
     */
    private AnaDownloadPolicyManager policyManager;
    /**
     * REST methods to call to update cache finish or cache clear information
     */
    private RestWrapper syncer;
    /**
     * Flag if a sync is currently in progress
     */
    private static volatile boolean syncInProgress = false;

    /**
     * Flag to check whether in periodic sync mode
     */
    private static boolean periodicSyncFlag = false;
    /**
     * One minute in milliseconds
     */
    private static final long oneMinuteMillis = TimeUnit.MINUTES.toMillis(1);
    /**
     * One hour in milliseconds
     */
    private static final long oneHourMillis = TimeUnit.HOURS.toMillis(1);
    /**
     * Lock synchronizer
     */
    public static final Object REGISTER_UPDATE_LOCK = new Object();
    /**
     * Minimum interval between force fill or prepare sync requests
     */
    private static final long forceFillIntervalMillis = oneMinuteMillis;

    /**
     * Both helpers are bound to this service instance and are used only by instance methods; the
     * static paths build their own policy manager and RestWrapper.
     */
    public AnaCacheService() {
        super();
        policyManager = new AnaDownloadPolicyManager(AnaCacheService.this);
        syncer = new RestWrapper(AnaCacheService.this);
    }

    /**
     * Synchronized so the interval check and the timestamp write happen as one step for concurrent
     * callers in the process. The timestamp is written before the job is queued, so a second
     * FORCE_FILL_CACHE 30 seconds later sees 30000 ms, which is not above 60000 ms, and is
     * dropped; at 61 seconds it passes. A null action makes the switch throw, and that exception,
     * like any other, is only logged.
     */
    public static synchronized void enqueueWork(Context context, Intent intent) {
        try {
            if (!isIntervalElapsed(context, intent)) {
                Logger.d("AnaCacheService: " + intent.getAction() + " called within interval");
                return;
            }
            recordRequestTime(context, intent.getAction());
            // Every request shares job id 1000, so the work runs through one JobIntentService
            // queue.
            JobIntentService.enqueueWork(context, AnaCacheService.class, 1000, intent);
        } catch (Exception ex) {
            Logger.e("Enqueue work exception " + ex);
        }
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // Intents with no action are ignored completely, including the pending-move check below.
        if ((intent != null) && (intent.getAction() != null)) {
            VocService.createVocService(AnaCacheService.this);
            Context ctx = this.getApplicationContext();
            // Initialized before any of the branches below query the content provider.
            AnaProviderContract.initialize(ctx);
            // A cache move recorded as pending is finished with its stored source and destination
            // before the requested action runs; the true flag marks this resumed move, while
            // ACTION_MOVE_CACHE below passes false.
            if (null != ctx && VocUtils.isPendingMoveState(ctx)) {
                String vocSrc = VocUtils.getPendingMoveSrc(ctx);
                String vocDes = VocUtils.getPendingMoveDest(ctx);
                AnaCacheManager.createAnaCacheManager(ctx).moveCache(vocSrc, vocDes, true);
            }
            Logger.d("AnaCacheService: " + intent.getAction());
            if (intent.getAction().equals("com.akamai.anaina.INIT_CACHE")) {
                Logger.d("AnaCacheService: Init cache request");
                initCache();
            } else if (intent.getAction().equals("com.akamai.anaina.CLEAR_CACHE")) {
                Logger.d("AnaCacheService: Clear cache request");
                AnaServiceUtil.clearLocalContent(AnaCacheService.this);
            } else if (intent.getAction().equals("com.akamai.anaina.PERIODIC_FILL_CACHE")) {
                Logger.d("AnaCacheService: Periodic fill cache request");
                runPeriodicFill();
            } else if (intent.getAction().equals("com.akamai.anaina.FORCE_FILL_CACHE")) {
                Logger.d("AnaCacheService: Force fill cache request");
                // Detects an SDK version change and sends a register update before the forced fill
                // starts.
                checkSdkVersionChange(); // check for version change
                //send real time status update request to server
                runForceFill(false);
            } else if (intent.getAction().equals("com.akamai.anaina.NOTIFICATION_FILL_CACHE")) {
                Logger.d("AnaCacheService: Notification based fill cache request");
                // A missing extra leaves the payload empty, so handleNotificationFill skips the
                // vocId and kill-switch checks and goes straight to a fill.
                String payload = "";
                if (intent.hasExtra("notification")) {
                    payload = intent.getStringExtra("notification");
                }

                Logger.dd("AnaCacheService: Notification data: " + payload);
                boolean fgSync = intent.getBooleanExtra("com.akamai.anaina.FOREGROUND_FILL_CACHE", false);
                handleNotificationFill(payload, fgSync);

            } else if (intent.getAction().equals("com.akamai.anaina.PREPARE_SYNC")) {
                Logger.d("AnaCacheService: Prepare sync cache request");
                // Prepare sync requires both the last-post and idle-time checks of
                // isPrepareSyncAllowed and that no other sync is running; otherwise the request is
                // only logged.
                if (isPrepareSyncAllowed() && !isSyncInProgress()) {
                    // Record when the prepare sync request was received
                    SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(this.getApplicationContext());
                    SharedPreferences.Editor editor = prefs.edit();
                    // The receive time uses the SDK's UTC clock helper and not
                    // System.currentTimeMillis.
                    editor.putLong("gcm_recv_ts", AnaUtils.getCurrentUTCTimeInMillis());
                    editor.apply();
                    String payload = "";
                    if (intent.hasExtra("com.akamai.vocsdk")) {
                        payload = intent.getStringExtra("com.akamai.vocsdk");
                    }
                    postStatusToServer(false, payload, false);
                    // The flag is set only after postStatusToServer returns, so it outlives any
                    // setSyncInProgress(false) made inside that call until the next sync ends.
                    periodicSyncFlag = true;
                } else {
                    Logger.d("AnaCacheService: Prepare sync req within cache fill interval");
                }
            } else if (intent.getAction().equals("com.akamai.anaina.PURGE_CACHE")) {
                String type = intent.getStringExtra("purgeType");
                // Defaults to true when the extra is absent; the type and id list pass to
                // purgeFeeds unchecked.
                boolean isDeleteNotifRequired = intent.getBooleanExtra("isPurgeRequire", true);
                ArrayList<String> purgeList = intent.getStringArrayListExtra("purgeId");
                Logger.d("AnaCacheService: purge cache request " + type + " " + purgeList);
                AnaServiceUtil.purgeFeeds(type, purgeList, isDeleteNotifRequired, this);
            } else if ("com.akamai.anaina.ACTION_DOWNLOAD_FEEDS".equals(intent.getAction())) {
                // A missing extra gives null ids, and fillCacheForIds returns early for null or
                // empty ids after its re-registration step.
                String[] contentIds = intent.getStringArrayExtra("fillcacheids");
                boolean isNotifyAPP = intent.getBooleanExtra("show_notification", true);
                fillCacheForIds(getApplicationContext(), contentIds, isNotifyAPP);
            } else if ("com.akamai.anaina.ACTION_MOVE_CACHE".equals(intent.getAction())) {
                String voc_src_path = intent.getStringExtra("com.akamai.anaina.MOVE_CACHE_SOURCE_LOCATION");
                String voc_dest_loc = intent.getStringExtra("com.akamai.anaina.MOVE_CACHE_DEST_LOCATION");
                AnaCacheManager.createAnaCacheManager(ctx).moveCache(voc_src_path, voc_dest_loc, false);
            }else if (intent.getAction().equals("com.akamai.anaina.FOREGROUND_FILL_CACHE")) {
                // Runs only when the last status post is more than one hour old; it then forces a
                // sync with forceSync true.
                if (isForegroundFillDue()) {
                    Logger.d("AnaCacheService: FG fill cache request");
                    //send real time status update request to server
                    runForceFill(true);
                } else {
                    Logger.d("AnaCacheService: FG fill cache request within the threshold");
                }
            }
        }
    }

    /**
     * A missing timestamp reads as 0, so the first request of each kind always passes; any other
     * action is never throttled. If the wall clock moves behind a stored time, the difference is
     * negative and requests are dropped until the clock is more than a minute past that time.
     */
    private static boolean isIntervalElapsed(Context context, Intent intent) {
        SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(context);
        switch (intent.getAction()) {
            case "com.akamai.anaina.FORCE_FILL_CACHE": {
                long timeStampMillis = prefs.getLong("com.akamai.anaina.FORCE_FILL_CACHE", 0);
                return (System.currentTimeMillis() - timeStampMillis) > forceFillIntervalMillis;
            }
            case "com.akamai.anaina.PREPARE_SYNC": {
                long timeStampMillis = prefs.getLong("com.akamai.anaina.PREPARE_SYNC", 0);
                return (System.currentTimeMillis() - timeStampMillis) > forceFillIntervalMillis;
            }
            default:
                return true; // do not enforce interval
        }
    }

    /**
     * The key is the action string itself, which matches the keys isIntervalElapsed reads. apply
     * updates the in-memory preferences at once, so the next check in this process sees the new
     * time.
     */
    private static void recordRequestTime(Context context, String requestKey) {
        SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(requestKey, System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Handles a notification based cache fill.
     *
     * @param notification notification message that contains json body of notification
     * @param foreground   true for a foreground sync
     */
    private void handleNotificationFill(String notification, boolean foreground) {
        // An empty notification skips parsing, and the method then just runs a fill with that
        // empty payload.
        if (!TextUtils.isEmpty(notification)) {
            AnaNotificationData parsed = new AnaNotificationData(notification);
            // A notification is ignored only if it carries a non-empty vocId that differs from the
            // stored one; a notification without a vocId is accepted.
            if (!TextUtils.isEmpty(parsed.getVocId())) {
                if (!parsed.getVocId().equals(AnaUtils.getVocId(getApplicationContext()))) {
                    Logger.e("AnaCacheService: Notification vocId mismatch...ignore");
                    return;
                }
            }
            // The kill switch is stored and the user signed out before any sync flag is set, so
            // this path returns without touching syncInProgress.
            if (parsed.isDisabled()) {
                SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(this.getApplicationContext());
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("kill_switch", true);
                edit.apply();
                Logger.e("AnaCacheService: Notification Kill Switch...");
                AnaServiceUtil.signOut(getApplicationContext(), null);
                return;
            }
        }
        // Set here even when the caller has already set it, and cleared at the end regardless of
        // the outcome.
        setSyncInProgress(true);
        // A result of 0 means downloads are permitted; any other value is a cause code passed to
        // getPolicyDescription and to the policy-result broadcast.
        int failCause = policyManager.isDownloadPermitted();
        if (failCause == 0) {
            // The count is nonzero only when doFullCacheFill took its single-source lookup branch,
            // so a new-content broadcast goes out only in that case.
            int count = doFullCacheFill(notification, false, foreground);
            if (count > 0) {
                Intent newContentIntent = AnaStatusHelper.createNewContentIntent(getApplicationContext(), count);
                sendBroadcast(newContentIntent);
            }
        } else {
            // Save missed Notifications.
            setAbortedServerNotification(AnaCacheService.this, true);

            Logger.dd("AnaCacheService: performCacheFill: Outside policy window: " + AnaDownloadPolicyManager.getPolicyDescription(failCause));
            Intent policyFailIntent = AnaStatusHelper.createPolicyResultIntent(getApplicationContext(), failCause);
            sendBroadcast(policyFailIntent);
        }
        setSyncInProgress(false);
    }

    /**
     * Partial fill of ids
     *
     * @param context       app context
     * @param ids           list of ids to find
     * @param showBroadcast true or false to enable broadcast
     */
    static void fillCacheForIds(Context context, String[] ids, boolean showBroadcast) {
        // Re-registration is attempted before the id check, so it happens even when ids is null or
        // empty.
        reRegisterIfNeeded(context);

        AnaDownloadPolicyManager policyManager = new AnaDownloadPolicyManager(context);
        if (ids == null || ids.length <= 0) {
            return;
        }
        setSyncInProgress(true);
        int failCause = policyManager.isDownloadPermitted();
        if (failCause == 0) {
            // Builds a partial feed source that resolves only the given ids; the broadcast is sent
            // only when at least one item is found and showBroadcast is true.
            FeedSource feedSource = createCacheHandler(context, true);
            List<String> items = feedSource.lookupIds(ids);
            if (items.size() > 0 && showBroadcast) {
                Intent newContentIntent = AnaStatusHelper.createNewContentIntent(context, items);
                context.sendBroadcast(newContentIntent);
            }
            // Pending sync is cleared only when the policy allowed the lookup; on a policy failure
            // the stored flag keeps its value.
            setPendingSync(context, false);
        } else {
            Logger.dd("AnaCacheService: performCacheFill w/ Ids: Outside policy window: " + AnaDownloadPolicyManager.getPolicyDescription(failCause));
            Intent policyFailIntent = AnaStatusHelper.createPolicyResultIntent(context, failCause);
            context.sendBroadcast(policyFailIntent);
        }
        setSyncInProgress(false);
    }

    /**
     * A missing last_post_status reads as 0, so the first foreground request is always due.
     */
    private boolean isForegroundFillDue() {
        SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(getApplicationContext());
        long lastPostStatus = prefs.getLong("last_post_status", 0);

        return (System.currentTimeMillis() - lastPostStatus) > oneHourMillis;
    }

    /**
     * Example: with idleDetectionTime 600000 and last_fg_ts 15 minutes old, 900000 > 600000, so
     * the request is refused; with last_fg_ts 5 minutes old it is allowed. An idleDetectionTime of
     * 0 or less turns the idle check off.
     */
    private boolean isPrepareSyncAllowed() {
        SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(getApplicationContext());
        long lastPostStatus = prefs.getLong("last_post_status", 0);

        // not allowed if already done within last minute
        if ((System.currentTimeMillis() - lastPostStatus) <= oneMinuteMillis) {
            return false;
        }

        long greater1 = prefs.getLong("idleDetectionTime", 0);
        if (greater1 > 0) { // idle time specified
            long timeStampMillis = prefs.getLong("last_fg_ts", 0);
            if ((AnaUtils.getCurrentUTCTimeInMillis() - timeStampMillis) > greater1) {
                // app idle longer than the idle detection time, not allowed.
                return false;
            }
        }

        return true;
    }

    /**
     * Runs a periodic cache fill if the last fill is older than three hours or a server
     * notification was aborted.
     */
    private void runPeriodicFill() {
        // The in-progress check and the set below are two separate synchronized calls, not one
        // atomic step.
        if (!isSyncInProgress()) {
            setSyncInProgress(true);
            // The ACTION_VOC_STATUS broadcast with CACHE_INIT_RESPONSE false goes out before the
            // network check, so it is sent even when nothing else happens.
            Intent intent = new Intent();
            intent.addCategory("com.akamai.android.sdk");
            intent.setAction("com.akamai.android.sdk.ACTION_VOC_STATUS");
            intent.putExtra("com.akamai.anaina.CACHE_INIT_RESPONSE", false);
            sendBroadcast(intent);
            if (policyManager.isNetworkAvailable()) {
                //Check the last cache fill time
                SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(getApplicationContext());
                long lastCacheFillTime = prefs.getLong("last_cache_fill", 0);
                // && binds tighter than ||, so the status is posted when the last fill is known
                // and more than 10800000 ms (three hours) old, or when a notification was aborted.
                // Example: a fill four hours ago posts status; no recorded fill (0) posts only if
                // the aborted flag is set.
                if (lastCacheFillTime > 0 &&
                        (System.currentTimeMillis() - lastCacheFillTime) > 10800000L || isAbortedServerNotification(AnaCacheService.this)) {
                    //Last fill time is greater than three hours
                    // Apply the policy rules before sending status to server
                    postStatusToServer(false, "", false);
                    // The aborted flag is cleared after the post returns, which overwrites any
                    // value postStatusToServer stored during that call.
                    setAbortedServerNotification(AnaCacheService.this, false);
                }
            } else {
                Logger.d("AnaCacheService: No network");
            }
            setSyncInProgress(false);
        } else {
            Logger.d("AnaCacheService: Sync already in progress");
        }
    }


    /**
     * Starts a forced cache fill if the download policy permits it.
     */
    private void runForceFill(boolean forceSync) {
        // Concurrent requests are only logged and dropped, not queued for later.
        if (!isSyncInProgress()) {
            setSyncInProgress(true);
            int failCause = policyManager.isDownloadPermitted();
            if (failCause == 0) {
                // The first argument marks the post as solicited, so for SDK context 2
                // postStatusToServer continues into a full fill unless forceSync is true.
                postStatusToServer(true, "", forceSync);
            } else {
                Logger.dd("AnaCacheService: initForceCacheFill: policy failure: " + AnaDownloadPolicyManager.getPolicyDescription(failCause));
                // For a forced foreground sync the policy failure still deletes through a partial
                // feed source with an empty payload and uploads analytics before the failure is
                // broadcast.
                if (forceSync) {
                    FeedSource feedSource = createCacheHandler(getApplicationContext(), true);
                    feedSource.delete("");
                    syncer.maybeUploadAnalytics();
                }
                Intent policyFailIntent = AnaStatusHelper.createPolicyResultIntent(getApplicationContext(), failCause);
                sendBroadcast(policyFailIntent);
            }
            setSyncInProgress(false);
        } else {
            Logger.d("AnaCacheService: Sync already in progress");
        }
    }

    /**
     * Runs a full cache fill.
     *
     * @return int number of items found
     */
    private int doFullCacheFill(String feedJson, boolean isInit, boolean isForegroundFill) {
        // Stays 0 unless the single-source branch below runs, which is what callers use to decide
        // on a new-content broadcast.
        int numFeeds = 0;
        // Uses a full, non-partial feed source; the policy is checked again here because callers
        // reach this method on paths with different earlier checks.
        FeedSource feedSource = createCacheHandler(getApplicationContext(), false);
        int failCause = policyManager.isDownloadPermitted();
        if (failCause == 0) {
            Intent startIntent = AnaStatusHelper.createCacheSyncStartIntent(getApplicationContext());
            sendBroadcast(startIntent);
            // The fill time is saved before the download starts, so runPeriodicFill measures its
            // three hours from the start of the attempt even if the attempt fails.
            saveCacheFillTime(System.currentTimeMillis());
            AbstractContentDownloader.DownloadResult result = feedSource.open(isInit, feedJson);
            // Content download is skipped when an init fill gets no manifest, when registration
            // failed, or when a foreground fill gets no manifest; otherwise the source is flushed
            // and then either counted or synced.
            if (isInit && !result.getManifestDownloaded()) {
                Logger.e("AnaCacheService: Unable to download manifest on init cache");
            } else if (result.getRegistrationFailed()) {
                Logger.e("AnaCacheService: Register update failed, skip content download");
            } else if (isForegroundFill && !result.getManifestDownloaded()) {
                Logger.d("AnaCacheService: Foreground sync and NO manifest download, skip content download");
            } else {
                feedSource.flush();
                // With exactly one source, lookupIds(null) supplies the item count; with any other
                // size sync() runs and the count stays 0.
                if(feedSource.size() == 1) {
                    List<String> feeds = feedSource.lookupIds(null);
                    numFeeds = (feeds != null)?feeds.size(): 0;
                }else {
                    feedSource.sync();
                }

            }
            // The done broadcast is suppressed once the download manager reports a sign-out.
            if(!AnaDownloadManager.getInstance(getApplicationContext()).isSignOut()) {
                Intent doneIntent = AnaStatusHelper.createCacheSyncDoneIntent(getApplicationContext());
                sendBroadcast(doneIntent);
            }
        } else {
            Logger.dd("AnaCacheService: doFullCacheFill, policy failure: " + AnaDownloadPolicyManager.getPolicyDescription(failCause));
            Intent policyFailIntent = AnaStatusHelper.createPolicyResultIntent(getApplicationContext(), failCause);
            sendBroadcast(policyFailIntent);
        }
        // Pending sync is cleared on both the success and the policy-failure branches.
        setPendingSync(AnaCacheService.this, false);
        return numFeeds;
    }

    private void initCache() {
        // Init runs only when no .json files are waiting in the data directory;
        // setSyncInProgress(false) below runs either way.
        if (noPendingJsonFiles()) {
            setSyncInProgress(true);
            // The media path must exist before the manifest request and the fill below.
            setupMediaPath();
            //Ignore if mapSdk is running
            if (VocService.createVocService(getApplicationContext()).getRegistrationStatus().isActive() &&
                    AnaUtils.getSDKContext(getApplicationContext()) != 2) {
                getProviderManifest();
            }
            // The fill runs with isInit true, so doFullCacheFill skips content download if the
            // manifest is not fetched.
            doFullCacheFill("", true, false);
        }
        setSyncInProgress(false);
    }

    /**
     * Initializes the media path preference, preferring removable storage when it has more free
     * space than the external storage.
     */
    private void setupMediaPath() {
        // The internal path is created first and stays the default unless removable storage is
        // chosen below.
        String mediaPath = AnaDiskUtils.getInternalStoragePath(getApplicationContext());
        File mediaDir = new File(mediaPath);
        if (!mediaDir.exists()) {
            mediaDir.mkdirs();
        }
        SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(this.getApplicationContext());
        //Setup media path for MAP_SDK
        if (AnaUtils.getSDKContext(getApplicationContext()) == 2) {
            prefs.edit().putString("media_path", mediaPath).apply();
            Logger.d("AnaCacheService Default media path set for MAP SDK " + mediaPath);
            return;
        }
        // Storage selection happens only while no media_path is stored; if removable storage loses
        // the comparison, media_path stays empty and the comparison repeats on the next init.
        String media_path = prefs.getString("media_path", "");
        //No media path set yet
        if (TextUtils.isEmpty(media_path)) {
            String externalCacheDir = AnaDiskUtils.getRemovableStoragePath(getApplicationContext(), false);
            if (externalCacheDir != null) {
                String processedDir = AnaDiskUtils.getExternalSDAppSpecific(externalCacheDir, getApplicationContext());
                prefs.edit()
                        .putString("sdcardAvailable", processedDir)
                        .apply();
                // Example: 3.5 free on the external storage path against 10 free on removable
                // storage selects the removable app-specific directory; equal values keep the
                // internal path.
                float trimmedSpacer = AnaDiskUtils.freeMemory(externalCacheDir);
                float trimmedInternalStoreSpace = AnaDiskUtils.freeMemory(AnaConstants.EXTERNAL_STORAGE_PATH);
                if (trimmedInternalStoreSpace < trimmedSpacer) {
                    mediaPath = processedDir;
                    prefs.edit()
                            .putString("media_path", mediaPath)
                            .apply();
                }
            }
        }
        Logger.d("AnaCacheService Default media path set for PCD SDK " + mediaPath);
        // When a media_path is already stored, mediaPath is still the internal path here, so that
        // is the directory logged and created.
        mediaDir = new File(mediaPath);
        if (!mediaDir.exists()) {
            mediaDir.mkdirs();
        }
    }


    /**
     * Save the last cache fill time to be used for solicited fill request
     *
     * @param operationTime time of the cache fill in milliseconds
     */
    private void saveCacheFillTime(long operationTime) {
        SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(this.getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("last_cache_fill", operationTime);
        editor.apply();
    }

    /**
     * Reports if there are json files in the data directory ready to upload.
     *
     * @return boolean true if no pending files
     */
    private boolean noPendingJsonFiles() {
        // A missing or unreadable data directory makes listFiles return null, which counts as no
        // pending files.
        boolean isEmpty = true;
        String mVocPath = VocUtils.getDataPath(getApplicationContext());
        File mDataDir = new File(mVocPath);
        File[] itemsOnDisk = mDataDir.listFiles();
        if (itemsOnDisk != null) {
            for (int i = 0; i < itemsOnDisk.length; ++i) {
                File file = itemsOnDisk[i];
                // Returns on the first .json match; other file types are ignored.
                if (file.getName().endsWith(".json")) {
                    return false;
                }
            }
        }
        return isEmpty;
    }

    /**
     * Synchronized on the class like setSyncInProgress; the field is also volatile.
     */
    public static synchronized boolean isSyncInProgress() {
        return syncInProgress;
    }

    /**
     * Both congestion helpers delegate to the CongestionDetector instance returned for the
     * context; getResponseStr returns its summary.
     */
    public static void detectCongestion(Context context) {
        CongestionDetector congestionDetector =
                CongestionDetector.getInstance(context);
        congestionDetector.detectCongestion();
    }

    public static String getResponseStr(Context context) {
        CongestionDetector congestionDetector =
                CongestionDetector.getInstance(context);
        return congestionDetector.getSummary();
    }

    /**
     * Clearing the flag also resets periodicSyncFlag, so every path that ends a sync ends periodic
     * mode as well.
     */
    public static synchronized void setSyncInProgress(boolean syncInProgress) {
        AnaCacheService.syncInProgress = syncInProgress;
        if (!AnaCacheService.syncInProgress) {
            periodicSyncFlag = false;
        }
    }

    /**
     * Reads the flag that the prepare-sync branch sets after its status post.
     */
    public static boolean ispPeriodicSyncFlagSet() {
        return periodicSyncFlag;
    }

    /**
     * Method to post status update to the server. Before posting, it validates the policy.
     *
     * @param solicited         true for solicited cache fill request,
     * @param payload           json string received via notification
     * @param fdl_DownloadFeeds true for a foreground sync
     */
    private void postStatusToServer(boolean solicited, String payload, boolean fdl_DownloadFeeds) {
        SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(this.getApplicationContext());
        // Re-registration is skipped while delay_registration is set; either way, the registration
        // status must be active or the method returns without checking the policy or marking a
        // notification aborted.
        if (!prefs.getBoolean("delay_registration", false)) {
            reRegisterIfNeeded(getApplicationContext());
        }
        if(!VocService.createVocService(getApplicationContext()).getRegistrationStatus().isActive()){
            Logger.e("AnaCacheService: postStatusToServer: not registered");
            return;
        }
        //Check if Moved HLS keys to App Folder
        if(prefs.getBoolean("hlsKeysCopyFailedOnUpgrade", false)) {
            AnaUtils.moveHLSKeysToAppFolder(getApplicationContext());
        }
        //Handle a previously recorded SSL error
        if(prefs.getBoolean("sslError", false)) {
            // A recorded SSL error triggers certificate validation once, and the flag is cleared
            // right after.
            syncer.validateSslCertificates(false);
            prefs.edit().putBoolean("sslError", false).apply();
        }

        //check for policy before sending status and other requests to provider
        int failCause = policyManager.isDownloadPermitted();
        if (failCause == 0) {
            // removeFeed is true for every SDK context except 2 and selects which request set runs
            // below.
            boolean removeFeed = AnaUtils.getSDKContext(getApplicationContext()) != 2;
            //Ignore if mapSdk is running
            if (AnaUtils.getSDKContext(getApplicationContext()) != 2) {
                //Remove feed metadata from download queue that has expiration time past current time
                AnaServiceUtil.removeExpiredDFLItemsFromQueue(getApplicationContext());
                getProviderManifest();
            }

            //Delete all feed items that is marked to be deleted.
            AnaFeedController.deleteFeedItemsMarkedAsDeleted(getApplicationContext());
            // Pending sync is set before the requests start; doFullCacheFill or fillCacheForIds
            // clears it later.
            setPendingSync(getApplicationContext(), true);

            if (!removeFeed) {
                // For context 2, fdl_DownloadFeeds is also the first refresh argument. The fill
                // runs when a payload is present or the call is solicited, but never for a
                // foreground sync. Example: runForceFill(false) gives solicited true and fdl
                // false, so the fill runs; FOREGROUND_FILL_CACHE passes fdl true, so it does not.
                syncer.refreshTokensSync(fdl_DownloadFeeds, solicited, fdl_DownloadFeeds);
                syncer.sendAnalytics(false);
                if (!TextUtils.isEmpty(payload) && !fdl_DownloadFeeds || solicited && !fdl_DownloadFeeds) {
                    handleNotificationFill(payload, false);
                }
            } else {
                // For other contexts no fill is started here; only token refresh, topic status and
                // prediction hints are sent.
                syncer.refreshTokensSync(true, solicited, fdl_DownloadFeeds);
                syncer.sendTopicStatus();
                syncer.sendPredictionHints();
            }
            // The skip_policy flag is reset only after a permitted post.
            clearPolicySkip(getApplicationContext());
        } else {
            Logger.d("AnaCacheService: postStatusToServer, policy failure: " + AnaDownloadPolicyManager.getPolicyDescription(failCause));
            // On a policy failure a notification payload is passed to a partial feed source's
            // delete, and the post is marked aborted so runPeriodicFill retries it.
            if(!TextUtils.isEmpty(payload)) {
                FeedSource feedSource = createCacheHandler(getApplicationContext(), true);
                feedSource.delete(payload);
            }

            Intent policyFailIntent = AnaStatusHelper.createPolicyResultIntent(getApplicationContext(), failCause);
            sendBroadcast(policyFailIntent);
            setAbortedServerNotification(getApplicationContext(), true);
        }
    }

    /**
     * Static so fillCacheForIds can call it without a service instance. Missing preferences fall
     * back to empty strings, and the re_register_on_cache_fill flag is only read here, never
     * reset.
     */
    private static void reRegisterIfNeeded(Context context) {
        SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(context);
        boolean re_register = prefs.getBoolean("re_register_on_cache_fill", false);
        if (re_register) {
            //Re-register if required
            String public_key = prefs.getString("publicKey", "");
            VocRegistrationInfo regInfo = new VocRegistrationInfo(public_key);
            regInfo.setRegion(prefs.getString("region", ""));
            regInfo.setSdkUserId(prefs.getString("sdkUser", ""));
            //Set segments if available
            if (AnaUtils.getSDKContext(context) == 2) {
                Cursor cursor = context.getContentResolver()
                        .query(Uri.parse(AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION.toString()),
                                new String[]{"sgmntlname"}, "subscribed=?", new String[]{"1"}, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {

                        // The array is sized from getCount, and the loop fills exactly that many
                        // rows; a cursor with no rows leaves the segments unset.
                        String[] segments = new String[cursor.getCount()];
                        int i = 0;
                        while (!cursor.isAfterLast()) {
                            segments[i++] = cursor.getString(0);
                            cursor.moveToNext();
                        }
                        regInfo.setSegments(segments);
                    }
                    cursor.close();
                }
            }
            //Call re-registration
            Bundle bundle = AnaServiceUtil.bundleRegistration(context, regInfo);
            // Registration is asynchronous; its callbacks are posted through a main-looper
            // Handler, so this method returns before the result and the callbacks only log it.
            RestWrapper syncer1 = new RestWrapper(context);
            syncer1.register(bundle, new VocService.VocAysncResponseHandler(new Handler(Looper.getMainLooper())) {
                @Override
                public void onSuccess() {
                    Logger.d("AnaCacheService: postStatusToServer, re-registration success!!!");
                }

                @Override
                public void onFailure(String reason) {
                    Logger.e("AnaCacheService: postStatusToServer, re-registration failed with error message:  "
                            + reason);
                }
            });
        }
    }

    /**
     * factory for creating the appropriate FeedSource implementation based on the SDK type
     *
     * @param context     app context
     * @param partialSync true for a partial sync
     * @return SyncCoordinator for MAP SDK and RegistrationManager otherwise
     */
    static FeedSource createCacheHandler(Context context, boolean partialSync) {
        // partialSync reaches only RegistrationManager; SyncCoordinator for context 2 is built
        // without it.
        boolean pcdSdk = (AnaUtils.getSDKContext(context) != 2);

        return (pcdSdk) ?
                new RegistrationManager(context, partialSync) :
                new SyncCoordinator(context);
    }

    /**
     * Sends the content ids of the feeds pending sync to the provider manifest API, separately
     * for regular and DFL feeds.
     */
    public void getProviderManifest() {
        //Get feeds pending sync from the Feed table
        String selection = "syncPending=? OR (syncPending=? AND availability_ts<=?) AND status!=2";

        // The arguments fill the three placeholders in order: 1, 2 and the current UTC time.
        String[] selectionArgs = new String[]{
                String.valueOf(1),
                String.valueOf(2),
                String.valueOf(AnaUtils.getCurrentUTCTimeInMillis())
        };
        Cursor cursor = getApplicationContext().getContentResolver().query(AnaProviderContract.CONTENT_URI_FEEDS, null, selection, selectionArgs, null);

        JSONArray feeds = new JSONArray();
        JSONArray dflFeeds = new JSONArray();
        ArrayList<AnaDownloadPrefs> downloadPrefs = new ArrayList<AnaDownloadPrefs>();
        if (cursor != null) {
            AnaFeedItem feedItem;
            // On an empty cursor moveToFirst leaves it after the last row, so the loop body never
            // runs.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                try {
                    feedItem = new AnaFeedItem(cursor);
                    JSONObject manifestObject = new JSONObject();
                    String pId = feedItem.getProvider();
                    String cId = feedItem.getContentId();
                    manifestObject.put("contentId", cId);
                    // providerId is sent only when it is non-empty and differs from the content
                    // id.
                    if (!TextUtils.isEmpty(pId) && !pId.equals(cId)) {
                        manifestObject.put("providerId", feedItem.getProvider());
                    }
                    if (feedItem.isSyncPendingForDFL()) {
                        dflFeeds.put(manifestObject);
                        AnaDownloadPrefs downloadPref = new AnaDownloadPrefs();
                        downloadPref.setContentId(feedItem.getContentId());
                        downloadPref.setProvider(feedItem.getProvider());
                        int quality = feedItem.getPreferredQuality();
                        // Example: quality 3 falls in 2 to 5 and maps to MEDRES; 1 or less maps to
                        // LOWRES and above 5 to HIGHRES.
                        if (quality <= 1) {
                            downloadPref.setVideoQualityPreference(VocVideoQualityPreference.LOWRES);
                        } else if (quality > 5) {
                            downloadPref.setVideoQualityPreference(VocVideoQualityPreference.HIGHRES);
                        } else {
                            downloadPref.setVideoQualityPreference(VocVideoQualityPreference.MEDRES);
                        }
                        downloadPref.setMaxDurationToCache(feedItem.getMaxDurationToCache());
                        downloadPref.setStoragePreference(feedItem.getStoragePreference());
                        // downloadPrefs grows in step with dflFeeds, so the two lists stay in the
                        // same order.
                        downloadPrefs.add(downloadPref);
                    } else {
                        feeds.put(manifestObject);
                    }
                } catch (JSONException je) {
                    // A JSONException drops only the current row; the cursor still advances below.
                    Logger.e("AnaCacheService Unable to add json object " + je);
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
        //Call Feed Manifest API to call provider and send metadata along with the request
        if (feeds.length() > 0) {
            syncer.fetchProviderManifest(feeds, new ArrayList<AnaDownloadPrefs>(), new ArrayList<String>(), true, false, null);
        }
        //Call Feed Manifest API for DFL feeds
        if (dflFeeds.length() > 0) {
            syncer.fetchProviderManifest(dflFeeds, downloadPrefs, new ArrayList<String>(), true, false, null);
        }
    }

    private void checkSdkVersionChange() {
        SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        // A missing stored version reads as Unknown, so the first run records the build version
        // and sends a register update; the comparison ignores case.
        String cur_ver = prefs.getString("sdk_version", "Unknown");
        String new_ver = AnaUtils.getBuildVersion();
        if (!cur_ver.equalsIgnoreCase(new_ver)) {
            editor.putString("sdk_version_old", cur_ver);
            editor.putString("sdk_version", new_ver);
            editor.apply();
            boolean isMap = AnaUtils.getSDKContext(getApplicationContext()) == 2;
            // Both versions are applied before the network call, so a failed update is not retried
            // on the next force fill.
            syncer.registerUpdate(isMap, null, false, false, true);
        }
    }

    /**
     * Shared preferences for storing the cache pending sync info
     *
     * @param context Context
     * @param pending boolean pending or not
     */
    public static void setPendingSync(Context context, boolean pending) {
        SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("pending_sync", pending);
        editor.apply();
    }

    /**
     * Reads the cache pending sync info from shared preferences
     *
     * @param context Context
     */
    public static boolean isPendingSync(Context context) {
        SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(context);
        return prefs.getBoolean("pending_sync", false);
    }

    /**
     * Clears the skip policy flag in shared preferences
     *
     * @param context Context
     */
    public static void clearPolicySkip(Context context) {
        SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("skip_policy", false);
        editor.apply();
    }

    /**
     * Set when a fill is refused by policy and cleared by runPeriodicFill after it posts status.
     */
    public static void setAbortedServerNotification(Context context, boolean isAbortedNotification) {
        SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("abortedNotification", isAbortedNotification);
        editor.apply();
    }

    public static boolean isAbortedServerNotification(Context context) {
        SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(context);
        return prefs.getBoolean("abortedNotification", false);
    }

}
