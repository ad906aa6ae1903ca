package com.akamai.android.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.akamai.android.annotations.PublicApi;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.internal.AkaBackgroundService;
import com.akamai.android.sdk.internal.AnaBroadcastReceiver;
import com.akamai.android.sdk.internal.AnaCacheService;
import com.akamai.android.sdk.internal.AnaFeedController;
import com.akamai.android.sdk.internal.AkaSessionHandler;
import com.akamai.android.sdk.model.MapConnectionParameters;
import com.akamai.android.sdk.util.AnaUtils;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Deprecated entry point kept for backwards compatibility.
 * Most calls log a deprecation message and forward to {@link AkaMap}.
 */

@Deprecated
@SuppressWarnings("unused")
@PublicApi
@Keep
public class VocService extends AkaMap {

    private Context mContext;

    @SuppressLint("StaticFieldLeak")
    private static VocService sInstance;

    /**
     * Static, so all VocService instances share these parameters. A concurrent map is used because
     * calls may come from the properties thread and from callers' threads.
     */
    private static final Map<String, MapConnectionParameters> mConnectionParametersMap = new ConcurrentHashMap<>();

    private VocUrlTokenAuthInterface urlTokenizer;

    private VocDrmConfigCallback drmConfigCallback;

    /**
     * Loaded by reflection when the class is initialised. It is null when the implementation class
     * cannot be found or created, and the media-server methods check for that.
     */
    private static final VocRegistrar webServer = createWebServer();

    /**
     * Creates the VocService instance on first use and returns it.
     * <p>
     * Multiple calls will always return the same instance.
     * This method is thread safe.
     * On first creation, the SDK properties are loaded and applied on a background thread.
     *<br>
     * @param context An object that implements the {@link android.content.Context} interface, such as an {@link android.app.Activity} or an {@link android.app.Application} or {@link android.app.Service},
     *                supplying resources and classes used by the Application being initialized.
     *
     * @return the instance of the VocService.
     * @see VocService
     */
    @Deprecated
    @PublicApi
    @Keep
    public synchronized static VocService createVocService(Context context) {

        // The message is logged on every call, including ones that return the existing instance.
        Logger.e("AkaSdkLogger-map", "Deprecated. AkaMap instance is automatically created. Use AkaMap#getInstance() to access the instance.");

        // The check and the assignment run under the class lock, so concurrent first calls create
        // only one instance and start the properties thread only once.
        if (sInstance == null) {
            sInstance = new VocService(context);
            // The application context is passed so the background thread does not hold on to the
            // caller's activity or service.
            handlePropValues(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Returns the registration status of AkaMap.
     *<br>
     * @return a status object reflecting whether the session is enabled.
     * @see VocRegistrationStatus
     */

    @Deprecated
    @PublicApi
    @Keep
    public VocRegistrationStatus getRegistrationStatus() {

        Logger.e("AkaSdkLogger-map", "Deprecated. Refer the guide to see how the initialization is performed.");

        // The first argument is always an empty string. Only the enabled flag reflects real state.
        return new VocRegistrationStatus("", AkaSessionHandler.isEnabled());
    }

    /**
     * Initializes the Mapkit Engine with the license key and segments of the supplied registration info.
     * Does nothing if the registration info is null. The result handler is not used.
     *
     * @param accountInfo - VocRegistrationInfo object containing the public API key and segments.
     * @param resultHandler - not used.
     * @throws VocServiceException declared for compatibility.
     */

    @Deprecated
    @PublicApi
    @Keep
    public void register(VocRegistrationInfo accountInfo, final VocAysncResponseHandler resultHandler) throws VocServiceException {

        Logger.e("AkaSdkLogger-map", "Deprecated. Use AkaMap:initialize");

        // A null registration info returns silently rather than throwing, even though the
        // signature declares VocServiceException.
        if (accountInfo == null) {
            return;
        }
        // Segments become a set, so duplicate segment names collapse to one entry. A null segments
        // array fails in Arrays.asList with a NullPointerException.
        super.initialize(accountInfo.getLicenseKey(), new HashSet<String>(Arrays.asList(accountInfo.getSegments())));
    }

    /**
     * No-op; only logs a deprecation message.
     *
     * @param resultHandler not used.
     * @throws VocServiceException declared for compatibility.
     */
    @Deprecated
    @PublicApi
    @Keep
    public void unregister(final VocAysncResponseHandler resultHandler) throws VocServiceException {

        Logger.e("AkaSdkLogger-map", "Deprecated. This is an internal action. no-op on this call");

    }

    /**
     * Signs out from the currently logged in session and informs results on the supplied result handler.
     *
     * @param resultHandler callback object implementing {@link VocService.VocAysncResponseHandler}, notified of the status of this call.
     */
    @Deprecated
    @PublicApi
    @Keep
    public void signOut(final VocAysncResponseHandler resultHandler) {

        Logger.e("AkaSdkLogger-map", "Deprecated. This is an internal action.");

        // The handler may be null, as the properties thread passes null when the signOut property
        // is set.
        AkaSessionHandler.signOut(mContext, resultHandler);
    }

    /**
     * Deletes the local map cache.
     *
     * @return  a default VocServiceResult object
     */
    @Deprecated
    @PublicApi
    @Keep
    public VocServiceResult clearCache() {

        Logger.e("AkaSdkLogger-map", "Deprecated. Use AkaMap:clearCache");

        // The result is created with its default values, success true, and nothing changes it, so
        // callers always see success.
        VocServiceResult result  = new  VocServiceResult();

        // This goes through AkaMap.getInstance() rather than this instance, so it acts on whatever
        // instance that returns.
        AkaMap.getInstance().clearMapCache();
        return result;
    }

    /**
     * Performs local cache synchronization.
     *
     * @return a default VocServiceResult object
     */
    @Deprecated
    @PublicApi
    @Keep
    public VocServiceResult performCacheFill()
    {
        Logger.e("AkaSdkLogger-map", "Deprecated. This is an internal action.");
        VocServiceResult result = new VocServiceResult();
        // The application context is used both to look up the background service and to run the
        // sync.
        AkaBackgroundService.getInstance(mContext).performCacheSync(mContext);
        return  result;
    }

    /**
     * Updates the local segments this client would like to subscribe to.
     *
     * @param segments - the segment list to add
     * @return a default VocServiceResult object.
     */

    @Deprecated
    @PublicApi
    @Keep
    public VocServiceResult updateSegmentSubscription(@NonNull String[] segments)
    {

        Logger.e("AkaSdkLogger-map", "Deprecated. Use AkaMap:subscribeSegments");

        // The check holds despite @NonNull, because the annotation is not enforced at runtime.
        if (segments == null) {
            throw new IllegalArgumentException("segments == null");
        }

        VocServiceResult result = new VocServiceResult();
        // Converting to a set drops duplicate segment names before subscribing.
        AkaMap.getInstance().subscribeSegments(new HashSet<String>(Arrays.asList(segments)));

        return result;
    }

    /**
     * No-op.
     *
     * @param refreshToken not used
     */
    @Deprecated
    @PublicApi
    @Keep
    public void updateFirebaseToken(@NonNull String refreshToken) {

    }

    /**
     * Forwards a push notification to {@link AkaMap} if it carries map SDK data.
     *<br>
     * @param message the received Firebase message.
     * @return true if the {@link RemoteMessage} is consumed else false.
     */
    @Deprecated
    @PublicApi
    @Keep
    public boolean handleFirebaseMessage(@NonNull RemoteMessage message)
    {

        Logger.e("AkaSdkLogger-map", "Deprecated. Use AkaCommon:handlePushNotification");

        Map mapData = message.getData();

        // Only messages whose data carries the "mapsdk" key are consumed. Any other message
        // returns false so the caller can handle it elsewhere.
        if (mapData != null && !mapData.isEmpty() && mapData.containsKey("mapsdk"))
        {
            AkaMap.getInstance().handlePushNotification(mapData);
            return  true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Runs on a new thread so that loading properties from the context does not block
     * createVocService.
     */
    private static void handlePropValues(final Context context) {

        Thread propertiesThread = new Thread(new Runnable() {
            @Override
            public void run() {

                AkaProperties properties = AkaProperties.getInstance();
                boolean success = properties.loadProperties(context);
                // If loading fails, no property is applied and the log level stays unchanged.
                if (success) {
                    // The actions run in a fixed order. Logging happens before the cache is
                    // cleared or filled, so it reports the prior state, and sign-out runs last.
                    logConfig(properties);
                    logContent(properties);
                    setLogLevelDebug(properties);
                    clearCache(properties);
                    fillCache(properties);
                    signOut(properties);
                }
            }

            private void logConfig(AkaProperties properties) {

                boolean logConfig = properties.getProperty("logConfig", false);
                if (logConfig) {
                    // The log level is raised to DEBUG only for the dump, then restored in
                    // finally, even if logging throws.
                    Logger.LEVEL level = Logger.getCurrentLogLevel();
                    Logger.setLevel(Logger.LEVEL.DEBUG);
                    try {
                        MapSdkInfo.logCurrentConfiguration(context);
                    } catch (Exception e) {
                        /* no-op */
                    } finally {
                        Logger.setLevel(level);
                    }
                }
            }

            private void logContent(AkaProperties properties) {

                boolean logContent = properties.getProperty("logContent", false);
                if (logContent) {
                    Logger.LEVEL level = Logger.getCurrentLogLevel();
                    Logger.setLevel(Logger.LEVEL.DEBUG);
                    try {
                        MapSdkInfo.logExistingContent(context);
                    } catch (Exception e) {
                        /* no-op */
                    }finally {
                        Logger.setLevel(level);
                    }
                }
            }

            private void setLogLevelDebug(AkaProperties properties) {

                boolean logLevelDebug = properties.getProperty("setLogLevelDebug", false);
                if (logLevelDebug) {
                    // Unlike the two logging steps above, this change is permanent and is not
                    // restored.
                    Logger.setLevel(Logger.LEVEL.DEBUG);
                }
            }

            private void clearCache(AkaProperties properties) {

                boolean clearCache = properties.getProperty("clearCache", false);
                if (clearCache) {
                    // This runs while the outer call may still hold the class lock.
                    // createVocService is synchronized, so the call waits for it and then returns
                    // the existing instance.
                    VocServiceResult vocServiceResult = createVocService(context).clearCache();
                    if (!vocServiceResult.isSuccess()) {
                        Logger.e("AkaSdkLogger-map", "Unable to clear cache: " + vocServiceResult.getErrorMessage());
                    }
                }
            }

            private void fillCache(AkaProperties properties) {

                boolean performCacheFill = properties.getProperty("performCacheFill", false);
                if (performCacheFill) {
                    VocServiceResult vocServiceResult = createVocService(context).performCacheFill();
                    if (!vocServiceResult.isSuccess()) {
                        Logger.e("AkaSdkLogger-map", "Unable to perform cache fill: " + vocServiceResult.getErrorMessage());
                    }
                }
            }

            private void signOut(AkaProperties properties) {

                boolean signOut = properties.getProperty("signOut", false);
                if (signOut) {
                    createVocService(context).signOut(null);
                }
            }
        });

        propertiesThread.start();
    }

    /**
     * Use the createVocService static method to obtain a VocService object.
     * @param context A context object that supplies a handle to the application being executed.
     */
    private VocService(Context context) {
        super(context);
        // Only the application context is kept, to avoid holding on to a short-lived activity.
        // This is why the static instance can be annotated against leak warnings.
        mContext = context.getApplicationContext();
    }

    private void storeLicenseKey(String licenseKey) {
        SharedPreferences preferences = AnaUtils.getSDKSharedPreferences(mContext);
        SharedPreferences.Editor editor = preferences.edit();
        // Written with apply(), so the write is asynchronous and a read right after it in another
        // process may not see the new value.
        editor.putString("publicKey", licenseKey);
        editor.apply();
    }

    /**
     * Sets custom connection parameters for the specified API key.
     * Passing null parameters removes any existing entry for the key.
     *
     * @param key The API key
     * @param params The parameter values to be set
     * @see MapConnectionParameters
     */
    @Override
    @Deprecated
    @PublicApi
    @Keep
    public void setCustomConnectionParameters(String key, MapConnectionParameters params) {

        Logger.e("AkaSdkLogger-map", "Deprecated. Use AkaMap:setCustomConnectionParameters");

        MapConnectionParameters currentParams = mConnectionParametersMap.get(key);
        // A null params for a key with no entry does nothing. A non-null params always replaces
        // the stored entry.
        if (currentParams != null && params == null) {
            mConnectionParametersMap.remove(key);
        } else if (params != null) {
            mConnectionParametersMap.put(key, params);
        }
    }

    /**
     * Returns the custom connection parameters stored for the specified key.
     * @param key The API key to be used
     * @return the stored connection parameters, or null if none were set.
     * @see MapConnectionParameters
     */
    @Override
    @Deprecated
    @PublicApi
    @Keep
    public MapConnectionParameters getConnectionParameters(String key) {

        Logger.e("AkaSdkLogger-map", "Deprecated. Use AkaMap:getConnectionParameters");

        return mConnectionParametersMap.get(key);
    }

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
     * Returns true if an sync operation with the server is in progress. Otherwise false
     * @return true if syncing
     */
    public boolean isSyncInProgress() {
        return AnaCacheService.isSyncInProgress();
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
                AnaFeedController.markForDownload(mContext, feedIds);
                Intent broadcastIntent = new Intent(mContext, AnaBroadcastReceiver.class);
                broadcastIntent.setAction("com.akamai.anaina.ACTION_DOWNLOAD_FEEDS");
                broadcastIntent.putExtra("fillcacheids", feedIds);
                mContext.sendBroadcast(broadcastIntent);
            }
        }
        return result;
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
     * True when at least one of the ids matches a feed row. A null cursor counts as no feeds.
     */
    private boolean hasFeeds(String[] feedIds) {
        boolean hasFeeds = false;
        String projection[] = { "_id", };
        String selection = AnaProviderContract.getIdSelectionClause(Arrays.asList(feedIds));
        Cursor cursor = mContext.getContentResolver()
                .query(AnaProviderContract.CONTENT_URI_FEEDS, projection, selection, null, null);
        if (cursor != null) {
            if (cursor.getCount() != 0) {
                hasFeeds = true;
            }
            cursor.close();
        }
        return hasFeeds;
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

    /**
     * Callback for operations that result in an asynchronous web service call.
     */
    @PublicApi
    @Keep
    public abstract static class VocAysncResponseHandler extends ResultReceiver {

        public VocAysncResponseHandler(Handler handler) {
            super(handler);
        }

        @PublicApi
        @Keep
        protected void onReceiveResult(int resultCode, Bundle resultBundle) {

            // A result code of 0 means success. Any other code is treated as failure.
            if( resultCode == 0 ){
                onSuccess();
            }else{
                // If resultBundle is null on a failure code, this throws a NullPointerException. A
                // missing message becomes an empty string.
                String errorMessage = resultBundle.getString("error_message");
                onFailure(errorMessage != null ? errorMessage : "");
            }
        }

        /**
         * Implement this method to handle success case.
         */
        @PublicApi
        @Keep
        abstract public void onSuccess();

        /**
         * Implement this method to handle error case.
         * @param error the error message, or an empty string if none was supplied
         */
        @PublicApi
        @Keep
        abstract public void onFailure(String error);
    }
}
