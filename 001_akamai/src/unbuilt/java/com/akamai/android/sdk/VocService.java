package com.akamai.android.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.internal.AnaBroadcastReceiver;
import com.akamai.android.sdk.internal.AnaCacheManager;
import com.akamai.android.sdk.internal.AnaCacheService;
import com.akamai.android.sdk.internal.AnaDownloadManager;
import com.akamai.android.sdk.internal.AnaDownloadPolicyManager;
import com.akamai.android.sdk.internal.AnaFeedController;
import com.akamai.android.sdk.internal.AnaGooglePlaySdkWrapper;
import com.akamai.android.sdk.internal.AnaServiceUtil;
import com.akamai.android.sdk.internal.AnaStatusHelper;
import com.akamai.android.sdk.model.AnaDownloadPrefs;
import com.akamai.android.sdk.model.AnaFeedDownloadStatus;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.net.AkaHttpUtils;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaDiskUtils;
import com.akamai.android.sdk.util.AnaUtils;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 *
 * VOC Service interface class exposes the public API for the client application
 * <br/><br/>
 * - Usage:
 * <pre>{@code
 * VocService vocService = VocService.createVocService(context);
 * }</pre>
 *
 */
public class VocService
{
    private Context appContext;

    private static VocService instance = null;

    private static boolean isRooted = false;

    private VocUrlTokenAuthInterface urlTokenizer;

    private VocDrmConfigCallback drmConfigCallback;

    /**
     * Loaded by reflection when the class is initialised. It is null when the implementation class
     * cannot be found or created, and the media-server methods check for that.
     */
    private static final VocRegistrar webServer = createWebServer();

    /**
     * Sets the URL tokenizer
     * @param urlTokenizer
     */
    public void setUrlTokenizer(VocUrlTokenAuthInterface urlTokenizer) {
        this.urlTokenizer = urlTokenizer;
    }

    /**
     * Sets the DRM config callback
     * @param drmConfigCallback
     */
    public void setVocDrmConfigCallback(VocDrmConfigCallback drmConfigCallback) {
        this.drmConfigCallback = drmConfigCallback;
    }

    /**
     * @return currentUrlTokenizer
     */
    public VocUrlTokenAuthInterface getUrlTokenizer() {
        return urlTokenizer;
    }

    /**
     * @return latestDrmConfigCallback
     */
    public VocDrmConfigCallback getVocDrmConfigCallback() {
        return drmConfigCallback;
    }

    /**
     * Abstract class to provide a way to get result of asynchronous calls and do
     * additional processing if needed. User of VocService must extend and implement
     * abstract methods
     */
    public static abstract class VocAysncResponseHandler extends ResultReceiver {
        /**
         * @param handler
         */
        public VocAysncResponseHandler(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Result code 0 means success and any other code means failure. A failure without
            // "error_message" is reported as an empty string.
            if (resultCode == 0) {
                onSuccess();
            } else {
                String message = resultData.getString("error_message");
                onFailure(message != null ? message : "");
            }
        }

        public abstract void onSuccess();
        public abstract void onFailure(String message);
    }

    /**
     * Creates a VocService
     *
     * @param context Context
     * @return VocService created instance
     */
    public synchronized static VocService createVocService(Context context) {
        if (instance == null) {
            // The instance is assigned before the accelerator init because that init receives it.
            instance = new VocService(context);

            AnaProviderContract.initialize(context);

            VocAccelerator.getInstance().init(context.getApplicationContext(), instance);

            AnaServiceUtil.consumptionReported(context);

            boolean copyFailedOnUpgrade =
                    PreferenceManager.getDefaultSharedPreferences(context).getBoolean("prefsCopyFailedOnUpgrade", false);
            // The copy is retried on each process start for as long as the preference flag stays
            // true.
            if (copyFailedOnUpgrade) {
                AnaUtils.copySharedPrefFileOnUpgrade(context);
            }

            // The storage check runs on its own thread. This catch covers only starting that
            // thread, not the work done inside it.
            try {
                handleSdCardState(context.getApplicationContext());
            } catch (Exception e) {
                Logger.e("VocService: Exception occurred, message = " + e.getMessage());
            }

            //Check if device is rooted. SDK won't support operations on rooted devices
            if (!isRooted && !AnaUtils.isEmulator() && isDeviceRooted()) {
                isRooted = true;
                if (instance.getRegistrationStatus().isActive()) {
                    instance.signOut(new VocAysncResponseHandler(new Handler(Looper.getMainLooper())) {
                        @Override
                        public void onSuccess() {
                            Logger.d("VocService: Rooted device, SDK successfully unregistered");
                        }
                        @Override
                        public void onFailure(String message) {
                            Logger.d("VocService: Rooted device, SDK unable to unregister at this time");
                        }
                    });
                }
            }

            runDebugOptions(context.getApplicationContext());
        }
        // registerIfNeeded returns early when already registered or when the lookup is already
        // done, so repeated calls are cheap.
        instance.registerIfNeeded();
        return instance;
    }

    /**
     * Gets the registration status
     *
     * @return Registration status including the registration id
     */
    public VocRegistrationStatus getRegistrationStatus() {
        String regId = AnaGooglePlaySdkWrapper.getInstance().getRegistrationId(appContext);
        // Registration counts as active exactly when the stored registration id is non-empty.
        return new VocRegistrationStatus(regId, !regId.isEmpty());
    }

    /**
     * Registers an SDK instance with the VOC APIs.
     *
     * @param registration Registration Info
     */
    public void register(VocRegistrationInfo registration, VocAysncResponseHandler handler) throws VocServiceException {
        // The rooted and kill-switch checks call onFailure directly on the caller's thread, not
        // through the handler's Handler, and nothing is persisted in those cases.
        if (isRooted) {
            Logger.e("VocService: Rooted device, SDK is not supported on rooted devices");
            handler.onFailure("Rooted device, SDK is not supported on rooted devices");
            return;
        }

        SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(appContext);
        // Check for kill_switch before registering
        if (prefs.getBoolean("kill_switch", false)) {
            Logger.e("VocService: Service disabled, SDK not available");
            handler.onFailure("Service disabled, SDK not available");
            return;
        }

        // The bundle is built before the info is persisted. The sign-out flag is cleared only
        // after the registration request has been handed off.
        Bundle registerInfo = AnaServiceUtil.bundleRegistration(appContext, registration);
        AnaServiceUtil.persistRegistrationInfo(registration, appContext);
        AnaGooglePlaySdkWrapper.getInstance().register(appContext, registerInfo, handler);
        AnaDownloadManager.getInstance(appContext).setSignOut(false);
    }

    /**
     * Unregisters an SDK instance from the VOC APIs.
     *
     */
    public void unregister(final VocAysncResponseHandler handler) throws VocServiceException {
        // Downloads are stopped before unregistering, both on a new thread. This method returns
        // before either step finishes.
        new Thread(new Runnable() {
            @Override public void run() {
                AnaDownloadManager.getInstance(appContext).stopOngoingDownloads();
                AnaServiceUtil.unregister(appContext, handler);
            }
        }).start();
    }

    /**
     * Performs a soft sign out. Stops ongoing downloads and signs out, unlike
     * {@link #unregister(VocAysncResponseHandler)}
     */
    public void signOut(VocAysncResponseHandler handler) {
        // Unlike unregister, this runs on the caller's thread.
        AnaDownloadManager.getInstance(appContext).stopOngoingDownloads();
        AnaServiceUtil.signOut(appContext, handler);
    }

    /**
     * Returns true if an sync operation with the server is in progress. Otherwise false
     * @return true if syncing
     */
    public boolean isSyncInProgress() {
        return AnaCacheService.isSyncInProgress();
    }

    /**
     * Performs a cache fill to synchronize the local cache with that of the one in server
     * <br/><br/><b>The request is rejected while a sync with the server is in progress.</b>
     *
     * @return object containing information about cache fill
     */
    public VocServiceResult performCacheFill() {
        VocServiceResult result = new VocServiceResult();
        // Only the busy case marks the result as failed. Otherwise the fill is only enqueued, so
        // success means accepted, not completed.
        if(!AnaCacheService.isSyncInProgress()) {
            Intent fillCacheIntent = new Intent(appContext, AnaCacheService.class);
            fillCacheIntent.setAction("com.akamai.anaina.FORCE_FILL_CACHE");
            AnaCacheService.enqueueWork(appContext, fillCacheIntent);
        } else {
            result.setSuccess(false);
            result.setErrorMessage("Sync with server in progress");
        }
        return result;
    }

    /**
     * Clears the local cache
     * <br/><br/><b>The request is rejected while a sync with the server is in progress.</b>
     *
     * @return VocServiceResult object with success info (true or false)
     */
    public VocServiceResult clearCache() {
        VocServiceResult result = new VocServiceResult();
        // Same rule as performCacheFill: success means the clear was enqueued.
        if(!AnaCacheService.isSyncInProgress()) {
            Intent clearCacheIntent = new Intent(appContext, AnaCacheService.class);
            clearCacheIntent.setAction("com.akamai.anaina.CLEAR_CACHE");
            AnaCacheService.enqueueWork(appContext, clearCacheIntent);
        } else {
            result.setSuccess(false);
            result.setErrorMessage("Sync with server in progress");
        }
        return result;
    }

    /**
     * Gets the inputStream for a url or a local url
     *
     * @param url The url
     * @return The input stream for the url
     */
    public InputStream getInputStreamforUrl(String url) throws IOException {
        return AnaServiceUtil.getInputStream(url);
    }

    /**
     * Likes an item specified by this feed id
     *
     * @param feedId The Feed ID
     * @return Indication whether the Like was successful or not
     */
    public VocServiceResult likeFeed(String feedId) {
        // Preference values: 1 is like, -1 is dislike, 0 is cleared.
        int result = AnaFeedController.setPreference(appContext, feedId, 1);
        return buildIdResult(result);
    }

    /**
     * Dislikes an item specified by this feed id
     *
     * @param feedId The Feed ID
     * @return Indication whether the dislike was successful or not
     */
    public VocServiceResult disLikeFeed(String feedId) {
        int result = AnaFeedController.setPreference(appContext, feedId, -1);
        return buildIdResult(result);
    }

    /**
     * Clears the preference set on a feed
     *
     * @param feedId The Feed ID
     * @return Indication whether the like/dislike was cleared or not
     */
    public VocServiceResult clearPreference(String feedId) {
        int result = AnaFeedController.setPreference(appContext, feedId, 0);
        return buildIdResult(result);
    }

    /**
     * Marks a feed as read
     *
     * @param feedId The Feed ID
     * @return Indication whether the marking as read was successful or not
     */
    public VocServiceResult markFeedRead(String feedId) {
        int result = AnaFeedController.markAsRead(appContext, feedId);
        return buildIdResult(result);
    }

    /**
     * Deletes a Feed corresponding to this feed id
     *
     * @param feedId The Feed ID
     * @return VocServiceResult object
     */
    public VocServiceResult deleteFeed(final String feedId) {
        // The work is asynchronous, so the returned result is always success, even for an unknown
        // id.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The download is paused before the feed is deleted, so the delete does not run
                // alongside an active transfer of the same feed.
                AnaDownloadManager.getInstance(appContext).pauseDownload(AnaFeedController.getAnaFeedItem(appContext, feedId));
                AnaFeedController.deleteFeed(appContext, feedId, 2, true, true);
            }
        }).start();

        return new VocServiceResult();
    }

    /**
     * Deletes the files associates with a feed corresponding to this feed id.
     *
     * @param feedId The Feed ID
     * @return VocServiceResult object
     */
    public VocServiceResult deleteFiles(final String feedId, final boolean retain) {
        // The work is asynchronous, and the returned result does not reflect whether the id
        // exists.
        new Thread(new Runnable() {
            @Override
            public void run() {
                AnaDownloadManager.getInstance(appContext).pauseDownload(AnaFeedController.getAnaFeedItem(appContext, feedId));
                AnaFeedItem feed = AnaFeedController.getAnaFeedItem(appContext, feedId);
                AnaFeedController.deleteFeedInFileSystem(appContext, feed, retain, true);
            }
        }).start();

        return new VocServiceResult();
    }

    /**
     * Marks a feed to be retained
     *
     * @param feedId The Feed ID
     * @return Indication whether the retain was successful or not
     */
    public VocServiceResult saveFeed(String feedId) {
        int result = AnaFeedController.updateFeedSaveStatus(appContext, feedId, 1);
        return buildIdResult(result);
    }

    /**
     * Unmarks a feed to be retained
     *
     * @param feedId The Feed ID
     * @return Indication whether the retain was successful or not
     */
    public VocServiceResult unSaveFeed(String feedId) {
        int result = AnaFeedController.updateFeedSaveStatus(appContext, feedId, 0);
        return buildIdResult(result);
    }

    /**
     * Subscribes to the category specified
     *
     * @param categoryId The category ID
     * @return Indication whether the subscription was successful or not
     */
    public VocServiceResult subscribeCategory(String categoryId) {
        int result = AnaFeedController.updateCategorySubscribeStatus(appContext, categoryId, true);
        // The subscription-changed flag is set only when at least one row was updated.
        if (result > 0) {
            AnaUtils.setSubscriptionchanged(appContext, true);
        }
        return buildIdResult(result);
    }

    /**
     * Unsubscribes from the category specified
     *
     * @param categoryId The category ID
     * @return Indication whether the unsubscription was successful or not
     */
    public VocServiceResult unSubscribeCategory(String categoryId) {
        int result = AnaFeedController.updateCategorySubscribeStatus(appContext, categoryId, false);
        if (result > 0) {
            AnaUtils.setSubscriptionchanged(appContext, true);
        }
        return buildIdResult(result);
    }

    /**
     * Subscribes to the provider specified
     *
     * @param providerId The provider ID
     * @return Indication whether the subscription was successful or not
     */
    public VocServiceResult subscribeProvider(String providerId) {
        int result = AnaFeedController.updateSourceSubscribeStatus(appContext, providerId, true);
        if (result > 0) {
            AnaUtils.setSubscriptionchanged(appContext, true);
        }
        return buildIdResult(result);
    }

    /**
     * Unsubscribes from the provider specified
     *
     * @param providerId The provider ID
     * @return Indication whether the unsubscription was successful or not
     */
    public VocServiceResult unSubscribeProvider(String providerId) {
        int result = AnaFeedController.updateSourceSubscribeStatus(appContext, providerId, false);
        if (result > 0) {
            AnaUtils.setSubscriptionchanged(appContext, true);
        }
        return buildIdResult(result);
    }

    /**
     * Subscribes to the topic/persona specified
     *
     * @param topicId The topic/persona ID
     * @return Indication whether the subscription was successful or not
     */
    public VocServiceResult subscribeTopic(String topicId) {
        ContentValues values = new ContentValues();
        String selection = "_id=?";
        String[] selectionArgs = new String[] { topicId };
        values.put("subscribed", 1);
        int result = appContext.getContentResolver()
                             .update(Uri.parse(AnaProviderContract.FEED_TOPICS_URI.toString()), values, selection, selectionArgs);
        // Topics use their own changed flag, separate from the category and provider flag.
        if (result > 0) {
            AnaUtils.setTopicSubscriptionchanged(appContext, true);
        }
        return buildIdResult(result);
    }

    /**
     * Unsubscribes from the topic/persona specified
     *
     * @param topicId The topic/persona ID
     * @return Indication whether the unsubscription was successful or not
     */
    public VocServiceResult unSubscribeTopic(String topicId) {
        ContentValues values = new ContentValues();
        String selection = "_id=?";
        String[] selectionArgs = new String[] { topicId };
        values.put("subscribed", 0);
        int result = appContext.getContentResolver()
                             .update(Uri.parse(AnaProviderContract.FEED_TOPICS_URI.toString()), values, selection, selectionArgs);
        if (result > 0) {
            AnaUtils.setTopicSubscriptionchanged(appContext, true);
        }
        return buildIdResult(result);
    }

    /**
     * Update the consumption statistics for a feed
     *
     * @param feedId The Feed ID
     * @param timeStart Start time for watching, in milliseconds
     * @param timeWatched Number of milliseconds the feed was watched
     */
    public VocServiceResult updateFeedConsumptionStats(String feedId, long timeStart,
                                                       long timeWatched) {
        ContentValues values = new ContentValues();
        VocServiceResult result = new VocServiceResult();
        AnaFeedItem feed = AnaFeedController.getAnaFeedItem(appContext, feedId);
        if (feed != null) {
            // update the view bookmark in the feed table except in SDK context 2
            if (AnaUtils.getSDKContext(appContext) != 2) {
                // The bookmark stores timeWatched in milliseconds, while the stats row below
                // stores seconds.
                values.put("viewbookmark", Long.valueOf(timeWatched));
                appContext.getContentResolver()
                    .update(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString() + "/" + feed.getId()),
                            values, null, null);
                // Cleared so the bookmark column is not carried into the stats insert.
                values.clear();
            }

            values.put("itemid", feed.getId());
            values.put("durationstart", Integer.valueOf(0));
            // Milliseconds become whole seconds by truncation, so 95500 ms is stored as 95.
            values.put("durationend", Long.valueOf(timeWatched / 1000));
            values.put("whenwatched", Long.valueOf(timeStart / 1000));
            // firsttime is 1 only when the view count is exactly 1.
            if (feed.getViewCount() == 1) {
                values.put("firsttime", Integer.valueOf(1));
            } else {
                values.put("firsttime", Integer.valueOf(0));
            }
            values.put("network", AkaHttpUtils.getConnectionType((ConnectivityManager) appContext.getSystemService
                                                                                                           (Context.CONNECTIVITY_SERVICE)));
            appContext.getContentResolver().insert(AnaProviderContract.CONSUMPTION_STATS_URI, values);
            AnaServiceUtil.consumptionReported(appContext);
            VocAccelerator.getInstance().updateFeedStats(feed, timeStart, false);

        } else {
            result.setSuccess(false);
            result.setErrorMessage("Id not found");
        }

        return result;
    }

    /**
     * Update the ad consumption statistics for a feed
     *
     * @param feedId The Feed ID
     * @param urlAd URL of the Advertisement
     * @param durationAd Duration of the ad, in milliseconds
     * @param timeWatched Time the ad was watched, in milliseconds
     * @param timeReplayedAd End of the watched duration, in milliseconds
     * @param urlClicked URL of the ad clicked by the user if any
     */
    public VocServiceResult updateFeedAdConsumptionStats(String feedId, String urlAd,
            long durationAd, long timeWatched, long timeReplayedAd,
            String urlClicked) {
        ContentValues values = new ContentValues();
        VocServiceResult result = new VocServiceResult();
        AnaFeedItem feed = AnaFeedController.getAnaFeedItem(appContext, feedId);
        if (feed != null) {
            values.put("itemid", feed.getId());
            values.put("url", urlAd);
            // All three times are truncated from milliseconds to whole seconds, so 1999 becomes 1.
            values.put("duration", durationAd / 1000);
            values.put("whenwatched", timeWatched / 1000);
            values.put("durationend", timeReplayedAd / 1000);
            values.put("urlclicked", urlClicked);
            appContext.getContentResolver().insert(AnaProviderContract.ADS_CONSUMPTION_STATS_URI, values);
        } else {
            result.setSuccess(false);
            result.setErrorMessage("Id not found");
        }
        return result;
    }

    /**
     * Switches the feed to its next available source
     *
     * @param feedId The Feed ID
     * @return VocServiceResult object with success info (true or false)
     */
    public VocServiceResult switchToNextFeedSource(String feedId) {
        int result = AnaFeedController.switchFeedSource(appContext, feedId);
        VocServiceResult msg = new VocServiceResult(false, "");
        // Codes 0, 1 and 2 are mapped. Any other code gives a failed result with an empty message.
        if (result == 0) {
            msg.setSuccess(true);
        } else if (result == 1) {
            msg.setErrorMessage("Invalid feedId");
        } else if (result == 2) {
            msg.setErrorMessage("Next Feed stream not available");
        }

        return msg;
    }

    /**
     * Get the current policy status
     *
     * @return Indication whether download is permitted or not
     */
    public int getPolicyStatus() {
        AnaDownloadPolicyManager mPolicyMgr = new AnaDownloadPolicyManager(appContext);
        return mPolicyMgr.isDownloadPermitted();
    }

    /**
     * Gets network quality
     *
     * @return int - network quality value
     * @throws VocServiceException if there are any service error scenarios
     */
    public int getNetworkQuality() throws VocServiceException {
        // -1 is returned when congestion control is disabled. Any exception is rethrown as
        // VocServiceException with code 2.
        int quality = -1;
        try {
            if (AnaUtils.isCongestionControlEnabled()) {
                quality = AnaServiceUtil.getNetworkQuality(appContext).networkQuality;
            }
        } catch (Exception e) {
            throw new VocServiceException(2, e.toString());
        }
        return quality;
    }
    
    /**
     * Downloads feeds
     * <p>
     * Downloads the feed(s) corresponding to the feedIds specified in the call
     * Will not check for any Policy being set
     * </p>
     *
     * @param feedIds Array of Feed Ids that are required to be downloaded
     * @return VocServiceResult object with success info (true or false)
     */
    @Deprecated
    public VocServiceResult downloadFeeds(String[] feedIds) {
        VocServiceResult result = new VocServiceResult();
        // A null or empty array and an array with no known ids give different messages.
        if (feedIds == null || feedIds.length == 0) {
            result.setSuccess(false);
            result.setErrorMessage("Empty feeds list");
        } else {
            // Passes when at least one id exists. Unknown ids in the array are still passed on
            // below.
            if (!hasFeeds(feedIds)) {
                result.setSuccess(false);
                result.setErrorMessage("No feeds found");
            } else {
                // Feeds are marked for download before the broadcast that starts the downloads.
                AnaFeedController.markForDownload(appContext, feedIds);
                Intent broadcastIntent = new Intent(appContext, AnaBroadcastReceiver.class);
                broadcastIntent.setAction("com.akamai.anaina.ACTION_DOWNLOAD_FEEDS");
                broadcastIntent.putExtra("fillcacheids", feedIds);
                appContext.sendBroadcast(broadcastIntent);
            }
        }
        return result;
    }

    /**
     * Downloads feeds
     * <p>
     * Downloads the feed(s) corresponding to the download preferences specified in the call
     * <p>
     * 
     * @param feedsPrefs Array of AnaDownloadPrefs object
     * @return VocServiceResult object with success info (true or false)
     */
    public VocServiceResult downloadFeeds(ArrayList<AnaDownloadPrefs> feedsPrefs) {
        VocServiceResult result = new VocServiceResult();
        if (feedsPrefs == null || feedsPrefs.size() == 0) {
            result.setSuccess(false);
            result.setErrorMessage("AnaDownloadPrefs list is null or empty");
        } else {
            // Expired download-for-later entries are purged before counting, so they do not use up
            // queue capacity.
            AnaServiceUtil.removeExpiredDFLItemsFromQueue(appContext);
            // count download-for-later items that are not yet available
            int size = 0;
            for (AnaDownloadPrefs feedPrefs : feedsPrefs) {
                if (feedPrefs.isDownloadForLater()) {
                    if (feedPrefs.getAvailabilityTS() <= AnaUtils.getCurrentUTCTimeInMillis()) {
                        feedPrefs.setIsDownloadForLater(false);
                        feedPrefs.setAvailabilityTS(0);
                        continue;
                    }
                    ++size;
                }
            }
            int maxDFLQSize = AnaUtils.getSDKSharedPreferences(appContext).getInt(
                    "max_dfl_q_size", 1000);
            // The whole batch is rejected if it would overflow the queue. With the default limit
            // of 1000, 998 queued plus 3 new gives 1001 and is rejected, while 997 plus 3 gives
            // exactly 1000 and is accepted.
            if (AnaServiceUtil.getQueuedDFLItemsCount(appContext) + size > maxDFLQSize) {
                result.setSuccess(false);
                result.setErrorMessage("Download for Later items exceeding Q size. Abort Download.");
            } else {
                AnaServiceUtil.downloadProviderManifest(appContext, feedsPrefs);
            }
        }
        return result;
    }

    /**
     * Starts the VOC Web Server if not started already
     *
     * @return vocServiceResult object with success info (true or false)
     */
    public VocServiceResult startMediaServer() {
        // Without a web server implementation, this reports failure instead of throwing.
        if(webServer!=null)
            return webServer.register(appContext);
        else
            return new VocServiceResult(false,"WebServer Impl. not found");
    }

    /**
     * Determines if the VOC Web Server is running or not
     *
     * @return true if it's running, false if not
     */
    public boolean isMediaServerRunning() {
        return (webServer!=null && webServer.isRegistered());
    }

    /**
     * Stops the Web Server if started by VOC
     *
     * @return vocServiceResult object with success info (true or false)
     */
    public VocServiceResult stopMediaServer() {

        if(webServer!=null)
            return webServer.unregister(appContext);
        else
            return new VocServiceResult(false,"WebServer Impl. not found");
    }

    /**
     * Update the social media server after an OAuth flow at the client side
     *     
     * @param serviceName - Name of the service provider
     * @param idForToken - The identifier key (usually username) corresponding to the access token
     * @param accessTokenExpiryTime - The datetime corresponding to which the tokens expire
     * @param connectionSetup - false if a disconnect is performed, otherwise true
     */
    public void updateSocialConnections(String serviceName, String idForToken, long accessTokenExpiryTime,
            boolean connectionSetup) {
        // update DB with the social provider info
        AnaServiceUtil.updateSocialConnections(appContext, serviceName, idForToken, accessTokenExpiryTime);
        // youtube is not purged or updated in the sources table
        if (!serviceName.equalsIgnoreCase("youtube")) {
            if (!connectionSetup) {
                // A disconnect enqueues a provider purge for this single source with
                // isPurgeRequire set to false, before the source's subscribed flag is cleared.
                Intent cacheServiceIntent = new Intent(appContext, AnaCacheService.class);
                ArrayList<String> sources = new ArrayList<String>();
                cacheServiceIntent.setAction("com.akamai.anaina.PURGE_CACHE");
                cacheServiceIntent.putExtra("purgeType", "providerPurge");
                cacheServiceIntent.putExtra("isPurgeRequire", false);
                sources.add(serviceName);
                cacheServiceIntent.putExtra("purgeId", sources);
                AnaCacheService.enqueueWork(appContext, cacheServiceIntent);
            }
            // The subscribed flag follows connectionSetup: true after connecting, false after
            // disconnecting.
            setSourceSubscribed(serviceName, connectionSetup);
        }
    }

    /**
     * Start logging event which may block user interaction.
     *
     * @param eventName Name of the Event
     */
    public void startEvent(String eventName) {
        // Null or empty event names are ignored silently. The timestamp is UTC milliseconds taken
        // at call time.
        if (!TextUtils.isEmpty(eventName)) {
            VocAccelerator.getInstance().startEvent(eventName,
                    AnaUtils.getCurrentUTCTimeInMillis());
        }
    }

    /**
     * Stop Event which was started earlier.
     *
     * @param eventName  Name of the Event
     */
    public void stopEvent(String eventName) {
        if (!TextUtils.isEmpty(eventName)) {
            VocAccelerator.getInstance().stopEvent(eventName,
                    AnaUtils.getCurrentUTCTimeInMillis());
        }
    }

    /**
     * Log events which can be started and stopped at the same time.
     *
     * @param eventName Name of the Event
     */
    public void logEvent(String eventName) {
        if (!TextUtils.isEmpty(eventName)) {
            VocAccelerator.getInstance().logEvent(eventName,
                    AnaUtils.getCurrentUTCTimeInMillis());
        }
    }

    /**
     * Stores custom segment info to be pushed to the server
     *
     * @param segments Segment information which needs be pushed to backend server
     */
    public VocServiceResult updateSegmentSubscription(@NonNull final String[] segments) {
        VocServiceResult result = new VocServiceResult();
        // The @NonNull annotation is not enforced at run time, so null is rejected explicitly.
        if (segments == null) {
            throw new IllegalArgumentException("segments == null");
        }
        // Nothing is stored while unregistered.
        if (!getRegistrationStatus().isActive()) {
            result.setSuccess(false);
            result.setErrorMessage("Not registered");
            return result;
        }
        // run in background thread, caller wouldn't notice it happens
        new Thread(new Runnable() {
            @Override
            public void run() {
                StringBuilder sb = new StringBuilder();
                // Joins the segments with commas, so {"a", "b", "c"} becomes "a,b,c". An empty
                // array stores "", which replaces any earlier pending value.
                if (segments.length != 0) {
                    sb.append(segments[0]);
                    for (int i = 1; i < segments.length; ++i) {
                        sb.append(",").append(segments[i]);
                    }
                }
                SharedPreferences prefs;
                // Holds the lock shared with AnaCacheService, so this write does not interleave
                // with its registration updates. The result is returned before the write happens.
                synchronized(AnaCacheService.REGISTER_UPDATE_LOCK) {
                    prefs = AnaUtils.getSDKSharedPreferences(appContext);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("segments_not_send", sb.toString());
                    editor.apply();
                }
            }
        }).start();
        return result;
    }

    /**
     * Returns download status for a feed.
     * @return AnaFeedDownloadStatus object of int downloadStatus,int percentDownload
     */
    public AnaFeedDownloadStatus getDownloadStatus(String feedId) {
        AnaFeedItem feedItem = AnaFeedController.getAnaFeedItem(appContext, feedId);
        return AnaUtils.getDownloadStatus(appContext,feedItem);
    }
    
    /**
     * Pause the download for the feed corresponding to this feedId
     *
     * @param feedId The feedId that needs to be paused
     */
    public void pauseFeedDownload(String feedId) {
       AnaDownloadManager.getInstance(appContext).pauseDownload(AnaFeedController.getAnaFeedItem(appContext, feedId));
    }

    /**
     * Pause download for the feed corresponding to the feedId list passed in.
     *
     * @param feedIdList List of feed ids to be paused
     */
    public VocServiceResult pauseFeedDownloads(final List<String> feedIdList) {
        VocServiceResult result = new VocServiceResult();
        // The list is read later on the worker thread, so the caller should not change it after
        // this returns.
        if (feedIdList == null || feedIdList.size() == 0) {
            result.setSuccess(false);
            result.setErrorMessage("Empty feeds list");
        } else {
            new Thread(new Runnable() {
                @Override public void run() {
                    for (String feedId : feedIdList) {
                        AnaDownloadManager.getInstance(appContext).pauseDownload(AnaFeedController.getAnaFeedItem(appContext, feedId));
                    }
                }
            }).start();
        }
        return result;
    }

    /**
     * Download the paused items corresponding to this feedId
     * 
     * @param feedIdList List of feedIds that needs to be downloaded
     * @return VocServiceResult object with success info (true or false)
     */
    public VocServiceResult resumeFeedDownloads(List<String> feedIdList) {
        VocServiceResult result = new VocServiceResult();
        if (feedIdList == null || feedIdList.size() == 0) {
            result.setSuccess(false);
            result.setErrorMessage("Empty feeds list");
        } else {
            // Unlike the deprecated downloadFeeds, the ids are not checked for existence first.
            String[] feedIds = feedIdList.toArray(new String[feedIdList.size()]);
            AnaFeedController.markForDownload(appContext, feedIds);
            Intent broadcastIntent = new Intent(appContext, AnaBroadcastReceiver.class);
            broadcastIntent.setAction("com.akamai.anaina.ACTION_DOWNLOAD_FEEDS");
            broadcastIntent.putExtra("fillcacheids", feedIds);
            appContext.sendBroadcast(broadcastIntent);
        }
        return result;
    }

    /**
     * Add download migrated feed in database
     * 
     * @param migratedFeedItem downloaded feed
     * @return VocServiceResult object with success info (true or false)
     */
    public VocServiceResult addDownloadedItem(AnaFeedItem migratedFeedItem) {
        VocServiceResult result = new VocServiceResult();
        AnaFeedController.insertMigratedFeedToDB(appContext, migratedFeedItem, result);
        // State 3 is a completed download. Only then is an m3u8 manifest normalized, and only if
        // the insert succeeded. The normalize result replaces the success flag.
        if (migratedFeedItem.getDownloadState() != 3) {
            return result;
        } else {
            //Download is completed so parse manifest if required
            if (result.isSuccess() && migratedFeedItem.getType().equalsIgnoreCase("m3u8")) {
                result.setSuccess(AnaServiceUtil
                        .normalizeManifest(migratedFeedItem.getSourcePath(), migratedFeedItem, appContext));
            }
        }
        return result;
    }
 
    /**
     * Force sync content and user ids with backend.
     *
     * @param contentIds List of contentIds to be synced with backend.
     * @param syncType The sync type
     * @param handler
     */
    public void syncContentIds(ArrayList<String> contentIds, String syncType, VocAysncResponseHandler handler) {
        AnaServiceUtil.syncContentIds(appContext, contentIds, syncType, handler);
    }

    /**
     * Registers automatically from an XML resource whose id is given by the manifest meta-data key
     * "com.akamai.android.sdk". The work runs on a new thread, and every exception there is only
     * logged.
     */
    private synchronized void registerIfNeeded() {
        if(getRegistrationStatus().isActive()) return;
        if (AnaUtils.isLookupDone(appContext)) return;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ApplicationInfo ai = appContext.getApplicationContext()
                                             .getPackageManager()
                                             .getApplicationInfo(appContext.getApplicationContext().getPackageName(),
                                                     PackageManager.GET_META_DATA);
                    int appId = ai.metaData.getInt("com.akamai.android.sdk");
                    // If app doesn't provide the init xml resource, don't attempt to register
                    if (appId <= 0) {
                        Logger.e("registerIfNeeded: Couldn't find resource file for meta-data key com.akamai.android.sdk!");
                        return;
                    }
                    VocRegistrationInfo regInfo = new VocRegistrationInfo("");
                    XmlResourceParser parser = appContext.getApplicationContext().getResources().getXml(appId);
                    String key = "";
                    // Advances past the start of the document before the loop reads the first
                    // event.
                    parser.next();
                    int eventType = parser.getEventType();
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        switch (eventType) {
                            case XmlPullParser.START_TAG:
                                // The most recent start-tag name decides which field the following
                                // text is assigned to.
                                key = parser.getName();
                                break;

                            case XmlPullParser.TEXT:
                                if (!TextUtils.isEmpty(key)) {
                                    String text = parser.getText();
                                    switch (key) {
                                        case "com_akamai_sdk_license_key":
                                            regInfo.setLicenseKey(text);
                                            break;
                                        case "com_akamai_sdk_region":
                                            regInfo.setRegion(text);
                                            break;
                                        case "com_akamai_sdk_sdk_user_id":
                                            regInfo.setSdkUserId(text);
                                            break;
                                        case "com_akamai_sdk_segments":
                                            // The text is trimmed and then split on commas, so
                                            // "a,b,c" gives {"a", "b", "c"}. Spaces after a comma
                                            // are kept, so "a, b" gives {"a", " b"}.
                                            regInfo.setSegments(text.trim()
                                                                    .split(","));
                                            break;
                                         default:
                                             break;
                                    }
                                }
                                break;

                            default:
                                break;
                        }

                        eventType = parser.next();
                    }
                    // Registration is attempted only if a license key was found. The other fields
                    // may stay at their defaults.
                    if (!TextUtils.isEmpty(regInfo.getLicenseKey())) {
                        register(regInfo, new VocAysncResponseHandler(new Handler(Looper.getMainLooper())) {
                            @Override
                            public void onSuccess() {
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("com.akamai.android.sdk.ACTION_VOC_REGISTRATION_STATUS", true);
                                bundle.putString("com.akamai.android.sdk.ACTION_VOC_REGISTRATION_STATUS_MESSAGE", "");
                                appContext.sendBroadcast(AnaStatusHelper
                                        .createRegistrationStatusIntent(appContext.getApplicationContext(), bundle));
                            }
                            @Override
                            public void onFailure(String message) {
                                SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(appContext);
                                // A failed automatic registration sets this flag in the SDK
                                // preferences. The status broadcast carries false and the failure
                                // message.
                                prefs.edit().putBoolean("re_register_on_cache_fill", true).apply();
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("com.akamai.android.sdk.ACTION_VOC_REGISTRATION_STATUS", false);
                                bundle.putString("com.akamai.android.sdk.ACTION_VOC_REGISTRATION_STATUS_MESSAGE", message);
                                appContext.sendBroadcast(AnaStatusHelper
                                        .createRegistrationStatusIntent(appContext.getApplicationContext(), bundle));
                            }
                        });
                    }
                } catch (Exception e) {
                    Logger.e("registerIfNeeded: Exception raised, error message = " + e.getMessage());
                }
            }
        });
        t.start();
    }

    private static void runDebugOptions(final Context context) {
        // Debug options run on a background thread, and only when SdkProperties.load returns true.
        // The log options run first so that their output comes before the cache and sign-out
        // actions.
        Thread bgThread = new Thread(new Runnable() {
            @Override public void run() {
                SdkProperties props = SdkProperties.getInstance();
                if (props.load(context)) {
                    applyLogConfig(props);
                    applyLogContent(props);
                    applyLogLevelDebug(props);
                    printTokens(props);
                    applyClearCache(props);
                    applyPerformCacheFill(props);
                    applySignOut(props);
                }
            }

            private void applyLogConfig(SdkProperties props) {
                if (props.getBoolean("logConfig", false)) {
                    // The DEBUG level lasts only for this dump. The finally block restores the
                    // previous level even when logging throws and the catch returns.
                    Logger.LEVEL prevLevel = Logger.getCurrentLogLevel();
                    Logger.setLevel(Logger.LEVEL.DEBUG);
                    try {
                        Logger.logCurrentConfiguration(context);
                    } catch (Exception e) {
                        return;
                    } finally {
                        Logger.setLevel(prevLevel);
                    }
                }
            }

            private void applyLogContent(SdkProperties props) {
                if (props.getBoolean("logContent", false)) {
                    Logger.LEVEL prevLevel = Logger.getCurrentLogLevel();
                    Logger.setLevel(Logger.LEVEL.DEBUG);
                    try {
                        Logger.logExistingContent(context);
                    } catch (Exception e) {
                        return;
                    } finally {
                        Logger.setLevel(prevLevel);
                    }
                }
            }

            private void applyLogLevelDebug(SdkProperties props) {
                if (props.getBoolean("setLogLevelDebug", false)) {
                    // Unlike the two dumps above, this level change is not undone.
                    Logger.setLevel(Logger.LEVEL.DEBUG);
                }
            }

            private void printTokens(SdkProperties props) {
                if (props.getBoolean("printTokens", false)) {
                    String accessToken = VocAccelerator.getInstance()
                            .getSecurePreferenceString("access_token", "");
                    String refreshToken = VocAccelerator.getInstance()
                            .getSecurePreferenceString("refresh_token", "");
                    long expiry = AnaUtils
                            .getSDKSharedPreferences(context)
                            .getLong("token_expiry", 0L);
                    Logger.d("printTokens: accessToken: " + accessToken
                            + ",\nrefreshToken: " + refreshToken
                            + ",\nexpiry: " + expiry);
                }
            }

            private void applyClearCache(SdkProperties props) {
                if (props.getBoolean("clearCache", false)) {
                    // createVocService is synchronized on the class, so on this background thread
                    // it waits until the outer createVocService call returns and then gets the
                    // already-built instance.
                    VocServiceResult result = VocService.createVocService(context).clearCache();
                    if (!result.isSuccess()) {
                        Logger.e("Unable to clear cache: " + result.getErrorMessage());
                    }
                }
            }

            private void applyPerformCacheFill(SdkProperties props) {
                if (props.getBoolean("performCacheFill", false)) {
                    VocServiceResult result = VocService.createVocService(context).performCacheFill();
                    if (!result.isSuccess()) {
                        Logger.e("Unable to perform cache fill: " + result.getErrorMessage());
                    }
                }
            }

            private void applySignOut(SdkProperties props) {
                if (props.getBoolean("signOut", false)) {
                    VocService.createVocService(context).signOut(null);
                }
            }
        });
        bgThread.start();
    }

    /**
     * Compares the SD card state recorded in preferences with the removable path found now, on a
     * worker thread.
     */
    private static void handleSdCardState(final Context context) {
        // check the storage state on a worker thread
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(context);
                String sdcardState = prefs.getString("sdcardAvailable", "");
                // getting valid external storage path.
                String sdcardPath = AnaDiskUtils.getRemovableStoragePath(context, false);
                // A recorded state with no card present now is handled as a removal. A recorded
                // state with a card present does nothing.
                if (!TextUtils.isEmpty(sdcardState)) {
                    if (TextUtils.isEmpty(sdcardPath))
                        AnaUtils.handleBadStorageRemoval(context, sdcardState);
                } else if (!TextUtils.isEmpty(sdcardPath)) {
                    // to ensure that external storage path ends with "/". Creating path for Android app content. 
                    if (!sdcardPath.endsWith("/")) {
                        sdcardPath += "/";
                    }
                    // Builds the app's content directory on the card, so "/storage/sd" becomes
                    // "/storage/sd/Android/data/<package>/files/".
                    sdcardPath += "Android/data/" + context.getPackageName() + "/files/";
                    File contentDir = new File(sdcardPath);
                    // An existing directory is handed to the cache manager as a mount. A missing
                    // one is created. An existing non-directory is left alone.
                    if(contentDir.exists() && contentDir.isDirectory()) {
                        AnaCacheManager cacheManager = AnaCacheManager.createAnaCacheManager(context);
                        cacheManager.handleSDCardMount(sdcardPath);
                    } else if (!contentDir.exists()) {
                        contentDir.mkdirs();
                    }
                }
            }
        });
        t.start();
    }

    /**
     * True when at least one of the ids matches a feed row. A null cursor counts as no feeds.
     */
    private boolean hasFeeds(String[] feedIds) {
        boolean hasFeeds = false;
        String projection[] = { "_id", };
        String selection = AnaProviderContract.getIdSelectionClause(Arrays.asList(feedIds));
        Cursor cursor = appContext.getContentResolver()
                .query(AnaProviderContract.CONTENT_URI_FEEDS, projection, selection, null, null);
        if (cursor != null) {
            if (cursor.getCount() != 0) {
                hasFeeds = true;
            }
            cursor.close();
        }
        return hasFeeds;
    }

    private void initDefaultPrefs() {
        // ensure default preferences are loaded
        AnaUtils.loadDefaultPrefs(appContext);
    }

    /**
     * Treats the device as rooted if an "su" file exists in any listed directory, for example
     * "/system/xbin/su". Only existence is checked.
     */
    private static boolean isDeviceRooted() {
        String binaryName = "su";
        String[] paths = {
                "/sbin/",
                "/system/bin/",
                "/system/xbin/",
                "/data/local/xbin/",
                "/data/local/bin/",
                "/system/sd/xbin/",
                "/system/bin/failsafe/",
                "/data/local/"
        };

        for (String path : paths) {
            if (new File(path + binaryName).exists()) return true;
        }
        return false;
    }

    private void setSourceSubscribed(String providerId, boolean bSubscribe) {
        ContentValues values = new ContentValues();
        values.put("subscribed", bSubscribe);

        // A failed update is only logged and does not reach the caller.
        try {
            // update the requested fields of Provider entry
            appContext.getContentResolver().update(Uri.parse(AnaProviderContract.CONTENT_URI_SOURCES.toString() + "/"
                    + providerId), values, null, null);
        } catch (Exception e) {
            Logger.e("VocService: Cannot update, either URI or values are null");
        }
    }

    /**
     * Turns an affected-row count into a result. Zero or negative, such as 0 when no row has the
     * id, gives "Invalid Id", while 1 or more counts as success.
     */
    private VocServiceResult buildIdResult(int result) {
        VocServiceResult vocResult = new VocServiceResult();
        if (result < 1) {
            vocResult.setSuccess(false);
            vocResult.setErrorMessage("Invalid Id");
        }
        return vocResult;
    }

    /**
     * Only the application context is kept, so the singleton never holds an Activity.
     */
    private VocService(Context context) {
        appContext = context.getApplicationContext();
        // load default SharedPreferences, but on main thread
        if (Looper.myLooper() == null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    initDefaultPrefs();
                }
            });
        } else {
            initDefaultPrefs();
        }
    }

    private static VocRegistrar createWebServer() {
        try {
            // Any failure here, whether the class is missing, cannot be instantiated or cannot be
            // cast, leaves the web server null.
            return (VocRegistrar)Class.forName("com.akamai.android.sdk.WebServerImpl").newInstance();
        } catch (Exception e) {
            // WebServerImpl not available
        }
        return null;
    }
}
