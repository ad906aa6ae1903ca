/*
 * Keeps one process-wide instance that sets up networking and analytics state on first init and
 * answers later queries from it. Slow setup, feed-manager work, analytics inserts and uploads all
 * run as queued tasks on one single-thread executor, so they execute one at a time in the order
 * submitted. Activity lifecycle callbacks track whether the app is in the foreground, rotate the
 * session id and queue per-activity timing rows. getHeaderString gathers network type, measured
 * quality, device details, the TCP buffer value and signal level into one semicolon-separated
 * string. Boolean preference reads are cached in memory until clearCapabilities empties the cache.
 */
package com.akamai.android.sdk.net;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.akamai.android.AkaLogger;
import com.akamai.android.sdk.AkaCommon;
import com.akamai.android.sdk.AkaMap;
import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.brotliinter.IAkaBrotli;
import com.akamai.android.sdk.cronet.IAkaCronetEngine;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.internal.AkaBackgroundService;
import com.akamai.android.sdk.internal.AkaNetworkQualityHandler;
import com.akamai.android.sdk.internal.AkaSessionHandler;
import com.akamai.android.sdk.internal.AkaWebAnalyticsHandler;
import com.akamai.android.sdk.internal.AnaNetworkQualityStatus;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.util.AnaDiskUtils;
import com.akamai.android.sdk.util.AnaUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VocAccelerator implements AkaCommon.AkaCommonInitialization {
    @SuppressLint("StaticFieldLeak")
    private static final VocAccelerator sInstance = new VocAccelerator();
    private boolean mInitialized;
    /**
     * Event name to its start time and connection type, filled by startEvent and drained by
     * stopEvent; guarded by those synchronized methods.
     */
    private final HashMap<String, EventInfo> mUserEventMap = new HashMap<String, EventInfo>();
    public static String sPackageName;
    private SecurePreferenceReadHandler mPrefs;
    private SharedPreferences mSharedPreferences;
    /**
     * One worker thread, so every submitted task sees the effects of the tasks queued before it.
     * This thread has no Looper, which matters for the signal listener.
     */
    private final ExecutorService mHandler = Executors.newSingleThreadExecutor();
    /**
     * Set on resume and cleared on pause or unregister; volatile because it is read from the
     * executor thread through getSessionId.
     */
    private volatile boolean mIsAppInForeground;
    private ConnectivityManager mConnectivityManager;
    private Context mContext;
    /**
     * In-memory cache of boolean preference values. Once a key is read it is served from here
     * until clearCapabilities or putSecurePreferenceBooleanToCache changes it.
     */
    private final Hashtable<String,Boolean> mSDKCapabilities = new Hashtable<String,Boolean>();
    private AkaMultiPathHandler mMultiPathHandler;
    private AkaNetUtils mNetUtils;
    /**
     * Signal level from the phone listener, or -1 when no listener is active or no reading has
     * arrived yet.
     */
    private transient volatile int mSignalQuality = -1;
    /**
     * Carrier and device-type fragment built once on the executor; stays null until that task has
     * run, which getHeaderString handles with its emptiness check.
     */
    private transient volatile String mStaticParams;
    private TelephonyManager mTelephonyManager;
    private PhoneStateListener mSignalStrengthListener;
    private final AkaFeedManager mFeedManager = new AkaFeedManager();
    private Application.ActivityLifecycleCallbacks mActivityLifeCycleCallback;
    /**
     * Wall-clock time of the last resume, used by onActivityPaused to work out how long the
     * activity was visible.
     */
    private long mActivityStartTime = -1;
    private IAkaCronetEngine mAkaCronetEngine;
    /**
     * Host key mapped to an absolute expiry time in milliseconds. Only entries whose expiry is
     * still in the future become engine hints.
     */
    private final ConcurrentHashMap<String, Long> mQuicMaxAgeMap =
        new ConcurrentHashMap<String, Long>();
    /**
     * Upload threshold used when the "upload_threshold" preference is absent.
     */
    private static final int DEFAULT_STAT_UPLOAD = 100;
    /**
     * Counts analytics rows inserted since the last upload was queued. It is changed only from
     * tasks running on the executor.
     */
    private int mActiveStatCounter;
    private IAkaBrotli mAkaBrotliDecoder;
    /**
     * Random UUID replaced on init and on every activity resume; getSessionId adds a foreground or
     * background prefix to it.
     */
    private volatile String mSessionId = "";
    /**
     * Runs on the executor after each activity resume. It reaches state through getInstance
     * because a static field cannot touch instance members directly.
     */
    private static final Runnable ACTIVITY_ON_RESUME_TASK = new Runnable() {
        @Override
        public void run() {
            // After the session handler reports the SDK as killed, resume work stops here.
            if (AkaSessionHandler.isKilled()) {
                return;
            }
            if(getInstance().mContext != null) {
                AkaNetworkQualityHandler.
                        startNQDetection(getInstance().mContext);
                // A full sync runs only when a non-empty license is stored.
                if (!AkaSessionHandler.getLicense(getInstance().mContext).isEmpty()) {
                    AkaBackgroundService.getInstance(getInstance().mContext).performFullSync(getInstance().mContext, null);
                }
                // force is false, so the engine is rebuilt only when max-age entries exist.
                getInstance().initCronetWithHints(false);
                try {
                    // The return value is discarded and any failure is ignored, so resume work
                    // never fails because of this storage check.
                    AnaDiskUtils.usedMemory(AnaDiskUtils.getInternalStoragePath(getInstance().mContext));
                } catch (Exception e) {
                }
            }
        }
    };
    private static final String LOG_TAG = "VocAccelerator";

    private VocAccelerator() {
        mInitialized = false;
    }

    public static VocAccelerator getInstance() {
        return sInstance;
    }

    /**
     * Synchronized and idempotent: a second call returns without doing anything, even when it
     * passes a different context or map. Fields used by getters are assigned before this returns,
     * but engine, static params, the signal listener, the decoder and the session id are filled
     * later on the executor.
     */
    public synchronized void init(final Context context, AkaMap akaMap) {
        if (mInitialized) {
            return;
        }
        // The application context is stored so the singleton does not hold an Activity.
        // registerActivityLifecyleListener also casts this value to Application.
        mContext = context.getApplicationContext();
        mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        mPrefs = new SecurePreferenceReadHandler(mContext);
        // Must follow the mContext assignment because registration casts mContext to Application.
        registerActivityLifecyleListener();
        mMultiPathHandler = new AkaMultiPathHandler(mContext);
        mSharedPreferences = AnaUtils.getSDKSharedPreferences(mContext);
        mNetUtils = new AkaNetUtils(mConnectivityManager);
        String hostAppVersion = AnaUtils.getHostAppVersion(mContext);
        // For example, package "com.example.app" with host version "2.1" becomes
        // "com.example.app/2.1"; with no version it is just the package name.
        sPackageName = mContext.getPackageName() +
                (TextUtils.isEmpty(hostAppVersion) ? "" : "/" + hostAppVersion);
        AkaCommon.addListener(this);
        // Slower setup is moved off the calling thread. Its steps run in the order written, so the
        // engine is built before static params or the signal listener are prepared.
        mHandler.submit(new Runnable() {
            @Override
            public void run() {
                Logger.d("AkaSdkLogger-map","VocAcceleratorMAP instance created");
                initCronetEngine();
                new AkaCryptoHandler(mContext).storeKey();
                mNetUtils.init(mContext);
                initStaticParams();
                // Registers only when the "transport_opt" preference is true.
                addOrRemoveSigStrengthListener(true);
                initBrotli();
                mSessionId = UUID.randomUUID().toString();
            }
        });
        // Queued after the setup task, so the feed manager is initialised only after that setup
        // has finished.
        initializeFeedManager();
        mInitialized = true;
    }
    @Override
    public void initializationStatus(boolean success) {
        if(success) {
            setupInterceptor();
        }
    }

    public IAkaCronetEngine getCronetEngine() {
        return mAkaCronetEngine;
    }

    /**
     * The value is stored as given and later compared against currentTimeMillis, so callers must
     * pass an absolute expiry time in milliseconds.
     */
    public void updateQuicMaxAge(String key, long value) {
        mQuicMaxAgeMap.put(key, value);
    }

    /**
     * Loaded by reflection so the engine library stays optional. If the class is missing, or
     * construction or the first build fails, the engine is left as it was and callers see null
     * from getCronetEngine.
     */
    private void initCronetEngine() {
        try {
            Class<?> cls = Class.forName("com.akamai.android.sdk.quic.AkaCronetEngineImpl");
            mAkaCronetEngine = (IAkaCronetEngine) cls.getConstructor(Context.class).newInstance(mContext);
            boolean useBrotli = getSecurePreferenceBoolean("use_brotli", false);
            // The first build passes no hints; hints are added later by initCronetWithHints.
            mAkaCronetEngine.buildEngine(null, useBrotli);
        } catch (ClassNotFoundException e) {
            Logger.d("AkaSdkLogger-map","VocAcceleratorakamai-cronet-lib not added to class path");
        } catch (Exception ex) {
            Logger.d("AkaSdkLogger-map", "VocAccelerator Unable to fullSync cronet library " + ex);
        }
    }

    /**
     * Rebuilds the engine with hosts whose max-age has not expired. With an empty map it rebuilds
     * without hints only when force is true. If there is no engine it does nothing.
     */
    public void initCronetWithHints(boolean force) {
        boolean useBrotli = getSecurePreferenceBoolean("use_brotli", false);
        if (null != mAkaCronetEngine && !mQuicMaxAgeMap.isEmpty()) {
            List<String> hintsList = new ArrayList<String>();
            for(Map.Entry<String, Long> entry : mQuicMaxAgeMap.entrySet()) {
                // For example, an entry expiring at 1000 is dropped once the clock passes 1000 ms,
                // but it is never removed from the map.
                if (entry.getValue().longValue() > System.currentTimeMillis() ) {
                    hintsList.add(entry.getKey());
                }
            }
            // If every entry has expired, the engine is still rebuilt, with an empty hint list.
            mAkaCronetEngine.buildEngine(hintsList, useBrotli);
        } else if (mAkaCronetEngine != null && force)  {
            mAkaCronetEngine.buildEngine(null, useBrotli);
        }
    }

    /**
     * Produces, for example, "carrier=Name/310,260;devicetype=3". Either part is skipped when
     * unknown, and the separator is added only when both are present.
     */
    private void initStaticParams() {
        StringBuilder builder = new StringBuilder();
        String carrier = getCarrierInfo();
        if (!TextUtils.isEmpty(carrier)) {
            builder.append("carrier=").append(carrier);
        }
        float sz = getPhysicalMemorySz();
        if (sz > 0) {
            // Memory in GB maps to a class: 1.0 GB or less gives 1, up to 2.0 gives 2, above that
            // gives 3. For example, 1.8 GB gives 2.
            int deviceType = 3;
            if (sz <= 1) {
                deviceType = 1;
            } else if (sz <= 2) {
                deviceType = 2;
            }
            if (builder.length() > 0) {
                builder.append(";");
            }
            builder.append("devicetype=").append(deviceType);
        }
        // The write is also made under the class lock that updateFeedStats uses, on top of the
        // volatile field.
        synchronized (VocAccelerator.class) {
            mStaticParams = builder.toString();
        }
    }

    /**
     * Reads the MemTotal line of /proc/meminfo and returns its value in GB. Any read or parse
     * failure, or a missing or non-positive value, returns -1.
     */
    private float getPhysicalMemorySz() {
        BufferedReader buffer = null;
        try {
            buffer = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/meminfo")));
            String line;
            while ((line = buffer.readLine()) != null) {
                if (line.toLowerCase().startsWith("memtotal")) {
                    // The value is in kB, so it is divided by 1024 twice. For example, "MemTotal:
                    // 3882000 kB" gives about 3.70.
                    float mem = Integer.parseInt(line.split("\\s+")[1]) / 1024.0f / 1024.0f;
                    return mem > 0 ? mem : -1;
                }
            }
            return -1;
        } catch (Exception ex) {
            return -1;
        } finally {
            if (buffer != null) {
                try {
                    buffer.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * The outcome is only logged; failure is not passed back to the caller.
     */
    public void setupInterceptor() {
        if (AkaDefHttpProtocolBinder.init()) {
            AkaLogger.in("AkaSdkLogger-map",LOG_TAG, "Http/s protocol handler setup successful");
        } else {
            AkaLogger.in("AkaSdkLogger-map",LOG_TAG, "Http/s protocol handler setup unsuccessful");
        }
    }

    public ExecutorService getHandler() {
        return mHandler;
    }

    public void initializeFeedManager() {
        mHandler.submit(new Runnable() {
            @Override
            public void run() {
                mFeedManager.init(mContext);
            }
        });
    }

    /**
     * Runs on the caller's thread, unlike onDelete and onClearCache, which are queued on the
     * executor.
     */
    public void onInsert(String id, String uri) {
        mFeedManager.insert(id, uri);
    }

    public void onUpdate(String id, boolean flag) {
        mFeedManager.updateResourceReady(id, flag);
    }

    /**
     * Queued, so removal happens after feed work that was submitted earlier. A null set does
     * nothing.
     */
    public void onDelete(final Set<String> ids) {
        mHandler.submit(new Runnable() {
            @Override
            public void run() {
                if (ids != null) {
                    for (String id : ids) {
                        mFeedManager.removeFeedWithID(id);
                    }
                }
            }
        });
    }

    public void onClearCache() {
        mHandler.submit(new Runnable() {
            @Override
            public void run() {
                mFeedManager.clearAll();
            }
        });
    }

    public boolean isURLCachedAndReady(String url) {
        return mFeedManager.isURLCachedAndReady(url);
    }

    public SharedPreferences getSharedPreferences() {
        return mSharedPreferences;
    }

    public AkaNetUtils getNetUtils() {
        return mNetUtils;
    }

    public ConnectivityManager getConnectivityManager() {
        return mConnectivityManager;
    }

    /**
     * Returns the cached value when present. Otherwise it reads from secure preferences and caches
     * the result. If the read throws, including when init has not set mPrefs, the default is
     * returned and not cached, so a later call tries again.
     */
    public boolean getSecurePreferenceBoolean(String key, boolean defaultValue) {
        boolean result;
        if(mSDKCapabilities.containsKey(key)) {
            result = mSDKCapabilities.get(key);
        } else {
            try {
                result = mPrefs.getBoolean(key, defaultValue);
                mSDKCapabilities.put(key,result);
            } catch (Exception ex) {
                result = defaultValue;
                if(mPrefs == null) {
                    Logger.e("AkaSdkLogger-map","SDK not initialized. Refer integration guide to see if there is any missing setup.");
                }
            }
        }
        return result;
    }

    /**
     * Not cached, unlike the boolean version; each call reads through mPrefs and falls back to the
     * default on any exception.
     */
    public String getSecurePreferenceString(String key, String defaultValue) {
        String result;
        try {
            result = mPrefs.getString(key, defaultValue);
        } catch (Exception ex) {
            result = defaultValue;
            ex.printStackTrace();
        }
        return result;
    }

    public AkaFeedManager getFeedManager() {
        return mFeedManager;
    }

    /**
     * Empties the boolean cache so the next read of each key goes back to secure preferences.
     */
    public void clearCapabilities() {
        mSDKCapabilities.clear();
    }

    public AkaMultiPathHandler getMultiPathHandler() {
        return mMultiPathHandler;
    }

    /**
     * Returns "name/mcc,mnc", or "" when the operator name or code is missing or parsing throws.
     */
    private String getCarrierInfo() {
        String info = "";
        if(mTelephonyManager != null) {
            try {
                String carrierName = mTelephonyManager.getNetworkOperatorName();
                if (TextUtils.isEmpty(carrierName)) {
                    return info;
                }
                String carrierISOCode = mTelephonyManager.getNetworkOperator();
                if (TextUtils.isEmpty(carrierISOCode)) {
                    return info;
                }
                // The operator code begins with the 3-digit country code and the rest is the
                // network code; for example, "310260" splits into 310 and 260. A code shorter than
                // 3 characters throws, and the catch leaves info empty.
                String mcc = carrierISOCode.substring(0, 3);
                String mnc = carrierISOCode.substring(3);
                info = carrierName + "/" + mcc + "," + mnc;
            } catch (Exception ex) {
            }
        }
        return info;
    }

    public void submitTask(Runnable task) {
        mHandler.submit(task);
    }

    int getSignalStrength() {
        return mSignalQuality;
    }

    String getStaticParams() {
        return mStaticParams;
    }

    public AkaURLConnection openAkaUrlConnection(URL url, boolean conditionalRequest) {
        return new AkaURLConnection(url);
    }

    /**
     * Builds the connection header value and saves it under "last_conn_header_string". For
     * example:
     * "type=wifi;v=tpv1;tpresult=2;rtt=80;appdata=com.example.app;prepositioned=true;websdk=18.4.2;devicetype=3;rwnd=110208;cqi=3;optimization=transport".
     * It uses mContext, mNetUtils and mSharedPreferences, so init must have run first.
     */
    public String getHeaderString(boolean forcePreposition) {
        AnaNetworkQualityStatus nqs = AkaNetworkQualityHandler.getNetworkQuality(mContext);

        StringBuilder sb = new StringBuilder();
        String ntype = getNetworkTypeInfo();
        if (!ntype.isEmpty()) {
            sb.append(ntype);
        }

        // A quality of -1 means no measurement, and then the version, result and rtt fields are
        // all left out.
        if (nqs.networkQuality != -1) {
            sb.append("v=").append("tpv1").append(";");
            sb.append("tpresult=").append(nqs.networkQuality).append(";");
            if (nqs.rtt > 0) {
                sb.append("rtt=");
                sb.append(nqs.rtt).append(";");
            }
        }
        String app = mContext.getApplicationContext().getPackageName();
        if (!TextUtils.isEmpty(app)) {
            sb.append("appdata=").append(app).append(";");
        }

        boolean quicEnabled =  getSecurePreferenceBoolean("use_aic", false);
        // Added when the caller forces it or when the "use_aic" preference is off.
        if (forcePreposition || !quicEnabled) {
            sb.append("prepositioned=true").append(";");
        }
        sb.append("websdk=").append("18.4.2").append(";");

        if(!TextUtils.isEmpty(mStaticParams)) {
            sb.append(mStaticParams).append(";");
        }

        long rwnd = getTcpWindowSize();
        if (rwnd > 0) {
            sb.append("rwnd=").append(rwnd).append(";");
        }

        int rsrp = mSignalQuality;
        // Signal level 0 is left out, as is the unknown value -1.
        if (rsrp > 0) {
            sb.append("cqi=").append(rsrp).append(";");
        }

        if (getSecurePreferenceBoolean("transport_opt", false)) {
            // The last field has no trailing semicolon; all earlier ones do.
            sb.append("optimization=transport");
        }

        String ret = sb.toString();
        mSharedPreferences.edit().putString("last_conn_header_string", ret).apply();
        return ret;
    }

    /**
     * Subtype of the active network mapped to the parsed buffer value, so the buffer string is
     * parsed at most once per subtype while parsing succeeds.
     */
    private Hashtable<Integer, Long> tcpWindowSizeMap = new Hashtable<>();
    /**
     * Returns 0 when there is no connected network or the value cannot be read. A failed parse is
     * not cached, so it is tried again on the next call.
     */
    private long getTcpWindowSize() {
        long minTcp = 0;
        try {
            NetworkInfo ni = mConnectivityManager.getActiveNetworkInfo();
            if (ni == null || !ni.isConnected()) {
                return minTcp;
            }
            int niSubtype = ni.getSubtype();
            Long tcpWin = tcpWindowSizeMap.get(niSubtype);
            if (tcpWin == null) {
                tcpWin = 0L;
                String minTcpWinStr = AnaUtils.getTcpBuffSizes(mConnectivityManager, mContext, ni);
                if (!TextUtils.isEmpty(minTcpWinStr)) {
                    try {
                        // Takes the third comma-separated field; for example,
                        // "4096,87380,110208,4096,16384,110208" gives 110208. Fewer than three
                        // fields throws, and tcpWin stays 0.
                        tcpWin = Long.parseLong(minTcpWinStr.split(",")[2]);
                        tcpWindowSizeMap.put(niSubtype, tcpWin);
                    } catch (Exception e) {

                    }
                }
            }
            minTcp = tcpWin;
        } catch (Exception e) {

        }
        return minTcp;
    }

    /**
     * Prefers the type from mNetUtils. If that is empty, or is "cell" with no subtype, it asks
     * ConnectivityManager: Wi-Fi is checked before mobile. Returns, for example, "type=cell/4g;",
     * "type=wifi;" or "" when neither network is connected.
     */
    private String getNetworkTypeInfo() {
        StringBuilder sb = new StringBuilder();
        String type = mNetUtils.getNetworkType();
        String cellSubType = type.equals("cell")? mNetUtils.getCellSubType() : "";

        if (type.isEmpty() || (type.equals("cell") && cellSubType.isEmpty()))  {
            NetworkInfo wInfo = AnaUtils.getNetworkInfo(mConnectivityManager, ConnectivityManager.TYPE_WIFI);
            if (wInfo != null && wInfo.isConnected()) {
                type = "wifi";
            } else {
                NetworkInfo mobileInfo = AnaUtils.getNetworkInfo(mConnectivityManager, ConnectivityManager.TYPE_MOBILE);
                if (mobileInfo != null && mobileInfo.isConnected()) {
                    type = "cell";
                    // The subtype is turned into a generation label from the mobile network info
                    // rather than taken from mNetUtils.
                    cellSubType = AnaUtils.getNetworkGen(mobileInfo.getSubtype());
                }
            }
        }

        if (!TextUtils.isEmpty(type)) {
            sb.append("type=");
            sb.append(type);
            if (type.equals("cell")) {
                if (!cellSubType.isEmpty()) {
                    sb.append("/").append(cellSubType);
                }
            }

            sb.append(";");
            return sb.toString();
        }
        return "";
    }

    /**
     * Registers at most once; the null check stops duplicate callbacks when this is called again.
     */
    public synchronized void registerActivityLifecyleListener() {
        if (null == mActivityLifeCycleCallback) {
            initActivityLifecycleHandler();
            ((Application)mContext).registerActivityLifecycleCallbacks(mActivityLifeCycleCallback);
        }
    }

    /**
     * Clears the foreground flag even when no callback was registered.
     */
    public synchronized void unregisterActivityLifecyleListener() {
        if(null != mActivityLifeCycleCallback) {
            ((Application)mContext).unregisterActivityLifecycleCallbacks(mActivityLifeCycleCallback);
            mActivityLifeCycleCallback = null;
        }
    	mIsAppInForeground = false;
    }

    /**
     * Adding needs the "transport_opt" preference set; removing always runs and resets the signal
     * value.
     */
    public synchronized void addOrRemoveSigStrengthListener(boolean flag) {
        if (flag) {
            if (!getInstance().getSecurePreferenceBoolean("transport_opt", false)) {
                return;
            }
            registerSignalStrengthListener();
        } else {
            unregisterSignalStrengthListener();
        }
    }

    private synchronized void registerSignalStrengthListener() {
        // Skipped below API 23 because getSignalQuality reads the level only from that level up,
        // and skipped if a listener already exists.
        if(null != mTelephonyManager && null == mSignalStrengthListener && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            initSignalStrengthListener();
        }
    }

    private synchronized void unregisterSignalStrengthListener() {
        try {
            // Reset first so a stale level stops going into headers even if unregistering throws.
            mSignalQuality = -1;
            if(mTelephonyManager != null && mSignalStrengthListener != null) {
                mTelephonyManager.listen(mSignalStrengthListener, PhoneStateListener.LISTEN_NONE);
                mSignalStrengthListener = null;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * The listener is created on a thread that has a Looper. Calls from the executor thread have
     * none, so creation is posted to the main looper.
     */
    private void initSignalStrengthListener() {
        if(Looper.myLooper() != null) {
            createSignalStrengthListener();
        } else {
            Handler mh = new Handler(mContext.getMainLooper());
            mh.post(new Runnable() {
                @Override
                public void run() {
                    createSignalStrengthListener();
                }
            });
        }
    }

    /**
     * The null check prevents a second listener if a posted creation runs after another path has
     * already created one.
     */
    private synchronized void createSignalStrengthListener() {
        try {
            if (null == mSignalStrengthListener) {
                mSignalStrengthListener = new PhoneStateListener() {
                    @Override
                    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                        // This locks the listener object, not the VocAccelerator instance; the
                        // write also relies on mSignalQuality being volatile.
                        synchronized (this) {
                            try {
                                mSignalQuality = getSignalQuality(signalStrength);
                            } catch (Exception e) {
                            }
                        }
                    }
                };
                mTelephonyManager.listen(mSignalStrengthListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Returns the platform's coarse signal level, or -1 below API 23 or on error.
     */
    private int getSignalQuality(SignalStrength signal) {
        int level = -1;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                level = signal.getLevel();
            }
        } catch (Exception e) {
        }
        return level;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void initActivityLifecycleHandler() {
        // Set when the callback is built so that a pause arriving before any resume still has a
        // start time.
        mActivityStartTime = AnaUtils.getCurrentUTCTimeInMillis();
        mActivityLifeCycleCallback = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }
            @Override
            public void onActivityStarted(Activity activity) {
            }
            @Override
            public void onActivityResumed(Activity activity) {
                // Rotating the session id on every resume gives each foreground stretch its own
                // id.
                mActivityStartTime = AnaUtils.getCurrentUTCTimeInMillis();
                mIsAppInForeground = true;
                mHandler.submit(ACTIVITY_ON_RESUME_TASK);
                AkaSessionHandler.updateLastFgTs(mContext, mActivityStartTime);
                mSessionId = UUID.randomUUID().toString();
            }
            @Override
            public void onActivityPaused(final Activity activity) {
                // Duration is measured from the latest resume; for example, a resume at 10000 ms
                // and a pause at 13500 ms record 3500 ms.
                long activityDuration = AnaUtils.getCurrentUTCTimeInMillis() - mActivityStartTime;
                mHandler.submit(getRunnable(mActivityStartTime,
                        activityDuration, activity.getLocalClassName()));
                mIsAppInForeground = false;
            }
            @Override
            public void onActivityStopped(Activity activity) {
            }
            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        };
    }

    public boolean isAppInForeground() {
        return mIsAppInForeground;
    }

    /**
     * For example, "FG_<uuid>" while an activity is resumed and "BG_<uuid>" otherwise.
     */
    public String getSessionId() {
        return mIsAppInForeground ? "FG_" + mSessionId : "BG_" + mSessionId;
    }

    /**
     * The values are captured when the task is created, so a resume that runs before the task does
     * cannot change what is stored.
     */
    private Runnable getRunnable(final long startTime, final long sessionDuration,
                                 final String activityName) {
        return new Runnable() {
            @Override
            public void run() {
                boolean storeForcefully = getSecurePreferenceBoolean("store_session", false);
                // Stores when "store_session" is set or when the session handler is not enabled.
                if(storeForcefully || !(AkaSessionHandler.isEnabled()))
                    insertSessionStats(startTime, sessionDuration, activityName);
            }
        };
    }

    public Context getAppContext() {
        return mContext;
    }

    private static class EventInfo {
        long ts;
        String connectionType;
    }

    /**
     * Starting a name that is already running replaces its earlier start time.
     */
    public synchronized void startEvent(String eventName, long timeStamp) {
        EventInfo ei = new EventInfo();
        ei.ts = timeStamp;
        ei.connectionType = AkaHttpUtils.getConnectionType();
        mUserEventMap.put(eventName, ei);
    }

    /**
     * Stopping a name that was never started, or was already stopped, stores nothing.
     */
    public synchronized void stopEvent(String eventName, long stopTs) {
        EventInfo ei =  mUserEventMap.remove(eventName);
        if (ei != null) {
            insertUserEventToDB(eventName, ei.ts, stopTs, ei.connectionType);
        }
    }

    private void insertUserEventToDB(final String eventName, final long startTime,
                                     final long stopTime, final String con) {
        mHandler.submit(new Runnable() {
            @Override
            public void run() {
                // Stores only when "log_analytics" is set or the session handler is not enabled,
                // and only after init has set a context.
                boolean storeForcefully = getSecurePreferenceBoolean("log_analytics", false);
                if(null != mContext && ((storeForcefully) || !(AkaSessionHandler.isEnabled()))) {
                    ContentValues values = new ContentValues();
                    values.put("name", eventName);
                    values.put("starttime", startTime);
                    values.put("stoptime", stopTime);
                    values.put("connectiontype", con);
                    // The session id is read when the task runs, not when the event was stopped.
                    values.put("sessionId", getSessionId());
                    mContext.getContentResolver().insert(AnaProviderContract.USER_EVENTS_URI,
                            values);
                    triggerAnalyticsIfNeeded();
                }
            }
        });
    }

    /**
     * Same storage condition as user events; the timestamp is the one supplied by the caller.
     */
    public void logEvent(final String event, final long ts) {
        mHandler.submit(new Runnable() {
            @Override
            public void run() {
                boolean storeForcefully = getSecurePreferenceBoolean("log_analytics", false);
                if(null != mContext && ((storeForcefully) || !(AkaSessionHandler.isEnabled()))) {
                    ContentValues values = new ContentValues();
                    values.put("name", event);
                    values.put("timestamp", ts);
                    values.put("sessionId", getSessionId());
                    mContext.getContentResolver().insert(AnaProviderContract.EVENT_LOG_URI,
                            values);
                    triggerAnalyticsIfNeeded();
                }
            }
        });
    }

    /**
     * Called only from the task built by getRunnable, so it runs on the executor.
     */
    private void insertSessionStats(long sessionTimestamp, long sessionDuration,
                                    String activityName) {
        // Needs a positive start time and a duration smaller than that start time; otherwise no
        // row is stored.
        if (null != mContext &&  (sessionTimestamp > 0 && sessionDuration < sessionTimestamp)) {
            ContentValues values = new ContentValues();
            values.put("timestamp",
                    sessionTimestamp);
            values.put("duration",
                    sessionDuration);
            values.put("name", activityName);
            mContext.getContentResolver().insert(AnaProviderContract.ACTIVITY_SESSION_STATS_URI, values);
            triggerAnalyticsIfNeeded();
        }
    }

    /**
     * Counts every inserted row. When the count reaches the "upload_threshold" preference (default
     * 100), it resets to 0 and queues an upload. For example, with threshold 100 the 100th row
     * queues the upload, and it runs after the current task finishes.
     */
    private void triggerAnalyticsIfNeeded() {
        mActiveStatCounter = mActiveStatCounter + 1;
        if(mActiveStatCounter >=
                AnaUtils.getSDKSharedPreferences(mContext)
                        .getInt("upload_threshold", DEFAULT_STAT_UPLOAD)) {
            mActiveStatCounter = 0;
            submitTask(new Runnable() {
                @Override
                public void run() {
                    AkaWebAnalyticsHandler.sendWebAnalytics(mContext);
                }
            });
        }
    }

    /**
     * Combines the item's values with the stored row by taking the larger of each, so an older
     * copy never lowers the stored values. A null item does nothing.
     */
    public void updateFeedStats(final AnaFeedItem feedItem, final long accessTs,
                                final boolean viewed) {
        submitTask(new Runnable() {
            @Override
            public void run() {
                synchronized (VocAccelerator.class) {
                    if (null != feedItem) {
                        long viewCount = feedItem.getViewCount();
                        // The later of the given and in-memory access times.
                        long persistedAccessTs = Math.max(accessTs, feedItem.getAccessTs());
                        try {
                            String selection = "_id=?";
                            String[] selectionArg = {feedItem.getId()};
                            String[] projection = {"viewcount",
                                    "accessts"};
                            Cursor cursor = mContext.getContentResolver().query(
                                    AnaProviderContract.CONTENT_URI_FEEDS,
                                    projection, selection, selectionArg, null);
                            if (cursor != null) {
                                if (cursor.moveToFirst()) {
                                    // Suppose the row holds 5 views and the item holds 3; the
                                    // count becomes 5, and a viewed call then stores 6.
                                    viewCount = Math.max(cursor.getLong(0), viewCount);
                                    persistedAccessTs = Math.max(persistedAccessTs, cursor.getLong(1));
                                }
                                cursor.close();
                            }
                            ContentValues values = new ContentValues();
                            if (viewed) {
                                // viewcount is written only when viewed is true; accessts is
                                // always written.
                                viewCount = viewCount + 1;
                                values.put("viewcount", viewCount);
                            }
                            values.put("accessts", persistedAccessTs);
                            mContext.getContentResolver().update(AnaProviderContract.FEEDSTATS_URI,
                                    values, selection, selectionArg);
                        } catch (Exception ex) {
                            Logger.dd("AkaSdkLogger-map","Failed to update stats for id: " + feedItem.getId()
                                    + ", ex: " + ex);
                        }
                    }
                }
            }
        });
    }

    /**
     * Loaded by reflection so the decoder library stays optional; if it is missing or fails to
     * construct, getBrotliDecoder returns null.
     */
    private void initBrotli() {
        try {
            Class<?> cls = Class.forName("com.akamai.android.sdk.brotli.AkaBrotliImpl");
            mAkaBrotliDecoder = (IAkaBrotli) cls.getConstructor(Context.class).newInstance(mContext);
        } catch (ClassNotFoundException e) {
            Logger.d("AkaSdkLogger-map","VocAcceleratorakamai-brotli-lib not added to class path");
        } catch (Exception ex) {
            Logger.d("AkaSdkLogger-map","VocAccelerator Unable to fullSync brotli library " + ex);
        }
    }

    public IAkaBrotli getBrotliDecoder() {
        return mAkaBrotliDecoder;
    }

    /**
     * Changes only the in-memory cache; stored preferences are untouched, and clearCapabilities
     * discards the value.
     */
    public void putSecurePreferenceBooleanToCache(String key, boolean value) {
        mSDKCapabilities.put(key, value);
    }

    /**
     * Keeps tab and printable ASCII from space to '~' and drops every other character, including
     * line breaks and non-ASCII. For example, "a\r\nb" becomes "ab".
     */
    StringBuilder checkHeaderValue(StringBuilder sb) {
        try {
            StringBuilder result = new StringBuilder();
            int sz = sb.length();
            for (int i = 0; i < sz; i++) {
                char c = sb.charAt(i);
                if ((c > 0x1f || c == 0x09) && c < 0x7f) {
                    result.append(c);
                }
            }
            return result;
        } catch (Exception e) {
            return sb;
        }
    }

    /**
     * Unregisters lifecycle callbacks and the signal listener on the singleton, which also clears
     * the foreground flag and resets the signal level.
     */
    public static void removeData(Context applicationContext) {
        VocAccelerator.getInstance().unregisterActivityLifecyleListener();
        VocAccelerator.getInstance().addOrRemoveSigStrengthListener(false);
    }
}
