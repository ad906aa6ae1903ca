/*
 * Provides the process-wide singleton that starts the SDK's networking pieces and records usage
 * data. The init method keeps the application context, system services and preferences. It
 * registers activity lifecycle callbacks and queues the slower setup on a single background
 * thread, the same thread that later runs feed-cache, session and event writes in the order they
 * were submitted. Several parts read the shared state it builds: the Cronet engine and QUIC host
 * hints, device info, the cached signal level, TCP window sizes and cached boolean preferences.
 * getHeaderString combines them into one header value. Analytics rows go to the SDK content
 * provider.
 */
package com.akamai.android.sdk.net;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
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

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.VocService;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.internal.AnaCacheService;
import com.akamai.android.sdk.internal.AnaNetworkQualityStatus;
import com.akamai.android.sdk.internal.AnaServiceUtil;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.quicinterface.IAkaCronetEngine;
import com.akamai.android.sdk.util.AnaUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This class manages {@link android.app.Application.ActivityLifecycleCallbacks} and initializes classes
 */
public class VocAccelerator {
    /**
     * Created eagerly when the class loads, so getInstance never returns null, but every field set
     * in init stays null until init has run.
     */
    private static final VocAccelerator instance = new VocAccelerator();
    private Context context;
    private boolean initialized;
    private ConnectivityManager connectivityManager;
    private SecurePreferences securePreferences;
    private SharedPreferences sharedPreferences;
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks;
    private TelephonyManager telephonyManager;

    /**
     * Time of the most recent activity resume in UTC milliseconds; it stays -1 until the lifecycle
     * callbacks are built, and pause events measure session length from it.
     */
    private long lastForegroundTs = -1;
    /**
     * Volatile because the main thread writes it from lifecycle callbacks and other threads may
     * read it through isAppInForeground.
     */
    private volatile boolean appInForeground;

    private AkaNetUtils netUtils;
    /**
     * Signal level from the phone listener, or -1 when unknown or when the listener is stopped;
     * volatile because the telephony callback writes it while the header builder reads it on other
     * threads.
     */
    private transient volatile int signalStrength = -1;
    /**
     * Holds what startEvent captured for a named event until stopEvent pairs it with a stop time.
     */
    private static class PendingEvent {
        String connectionType;
        long startTime;
    }
    private PhoneStateListener signalListener;
    /**
     * Open events keyed by name; only the synchronized startEvent and stopEvent touch it.
     */
    private HashMap<String, PendingEvent> startedEvents = new HashMap<>();
    /**
     * Package name, plus "/" and the host app version when one exists; for example
     * "com.example.app/2.1", or "com.example.app" alone when the version is empty.
     */
    public static String sPackageName;
    /**
     * Written once by buildDeviceInfo on the background thread; it may still be null when headers
     * are built, which the isEmpty check there tolerates.
     */
    private transient volatile String deviceInfo;
    /**
     * A single worker thread, so every task submitted here runs one at a time in submission order,
     * and setup from init finishes before later SDK tasks start.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Memo of boolean secure preferences, so each key is decrypted at most once until
     * clearCapabilities empties it.
     */
    private Hashtable<String, Boolean> capabilityCache = new Hashtable<>();

    private AkaMultiPathHandler multiPathHandler;


    /**
     * Constructor
     */
    private VocAccelerator() {
        initialized = false;
    }

    /**
     * Returns singleton instance
     *
     * @return {@link VocAccelerator}
     */
    public static VocAccelerator getInstance() {
        return instance;
    }

    /**
     * Initializes the SDK components once.
     */
    public synchronized void init(Context ctx, VocService vocService) {
        // The guard plus synchronized makes repeated calls no-ops, but initialized turns true
        // before the queued background work has finished.
        if (!initialized) {
            // The application context is kept rather than the caller's, so an Activity is not
            // retained; registerActivityLifecyleListener later casts this value to Application.
            this.context = ctx.getApplicationContext();
            connectivityManager =  (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            securePreferences = new SecurePreferences(context);
            registerActivityLifecyleListener();

            multiPathHandler = new AkaMultiPathHandler(context);
            sharedPreferences = AnaUtils.getSDKSharedPreferences(context);
            netUtils = new AkaNetUtils(connectivityManager);
            String versionName = AnaUtils.getHostAppVersion(context);
            sPackageName = context.getPackageName() + (TextUtils.isEmpty(versionName) ? "" : "/"+versionName);

            // Order inside this task matters: the Cronet engine, key store, network utilities and
            // device info are all ready before the signal listener may start, and all of it
            // precedes the feed-manager init queued just after.
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    setup3rdPartyHandler();
                    initCronetEngine();
                    (new SdkKeyStore(context)).storeKey();
                    netUtils.init(context);
                    buildDeviceInfo();
                    addOrRemoveSigStrengthListener(true);
                }
            });

            initializeFeedManager();
            initialized = true;
        }
    }

    /**
     * Stays null when the optional Cronet implementation class cannot be loaded; callers must
     * check for that.
     */
    private IAkaCronetEngine cronetEngine;
    /**
     * Maps a host to a stored expiry time; initCronetWithHints compares the value with
     * System.currentTimeMillis, so callers must pass an absolute time in milliseconds, not a
     * duration.
     */
    private ConcurrentHashMap<String, Long> quicMaxAges = new ConcurrentHashMap<>();

    public IAkaCronetEngine getCronetEngine() {
        return cronetEngine;
    }

    public void updateQuicMaxAge(String host, long maxAge) {
        quicMaxAges.put(host, maxAge);
    }

    public void initCronetEngine() {
        try {
            Class<?>[] engineArgs = {Context.class};
            // Loaded by name through reflection, so the engine is created only when the QUIC
            // library is on the class path; otherwise the ClassNotFoundException branch logs and
            // cronetEngine stays null.
            Class<?> engineClass = Class.forName("com.akamai.android.sdk.quic.AkaCronetEngineImpl");
            Constructor<?> ctr = engineClass.getConstructor(engineArgs);
            cronetEngine = (IAkaCronetEngine)ctr.newInstance(context);
            // The first build passes no hints; initCronetWithHints rebuilds later with the hosts
            // that are still valid.
            cronetEngine.buildEngine(null);
        } catch (ClassNotFoundException e) {
            Logger.d("VocAccelerator" + "akamai-cronet-lib not added to class path");
        } catch (Exception e) {
            Logger.d("VocAccelerator" + " Unable to initialize cronet library " + e);
        }

    }

    /**
     * Rebuilds the engine with every host whose stored expiry is still in the future. For example,
     * with now = 1000, entries {a:1500, b:900} give hints [a]; if no host is left, an empty list
     * is still passed.
     */
    public void initCronetWithHints() {
        if (cronetEngine == null || quicMaxAges.isEmpty()) { return; }
        List<String> hints = new ArrayList<>();

        for (Map.Entry<String, Long> maxAges : quicMaxAges.entrySet()) {
            if (! (maxAges.getValue() > System.currentTimeMillis()) ) { continue; }
            hints.add(maxAges.getKey());
        }

        cronetEngine.buildEngine(hints);
    }

    /**
     * Produces a "carrier=...;devicetype=N" fragment, dropping each part whose data is missing; an
     * empty string results when neither is known.
     */
    private void buildDeviceInfo() {
        StringBuilder sb = new StringBuilder();
        String carrierId = getCarrierName();
        if (!TextUtils.isEmpty(carrierId)) {
            sb.append("carrier=").append(carrierId);
        }
        // Device class from total RAM: at most 1 GB gives 1, at most 2 GB gives 2, anything larger
        // stays 3; for example 3781168 kB is about 3.61 GB, so 3. When RAM cannot be read, the
        // devicetype part is left out.
        int deviceType = 3;
        float totalRAM = readMemTotalGb();
        if (totalRAM > 0) {
            if (totalRAM <= 1) {
                deviceType = 1;
            } else if (totalRAM <= 2) {
                deviceType = 2;
            }
            if (sb.length() > 0) {
                sb.append(";");
            }
            sb.append("devicetype=").append(deviceType);
        }

        // The assignment is made under the class lock, which updateFeedStats also takes.
        synchronized (VocAccelerator.class) {
            this.deviceInfo = sb.toString();
        }
    }

    /**
     * Returns total RAM in GB from the kernel's MemTotal line, or -1 when the file, the line or
     * the number cannot be read.
     */
    private float readMemTotalGb() {
        float totalRAMGb = -1;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/meminfo")));
            String line = "";  //MemTotal:        3781168 kB
            while ((line = reader.readLine()) != null) {
                if (line.toLowerCase().startsWith("memtotal")) {
                    String[] total = line.split("\\s+");
                    // The second whitespace-separated token is in kB; dividing by 1024*1024 gives
                    // GB.
                    totalRAMGb = Integer.parseInt(total[1]) / (1024 * 1024f);
                    totalRAMGb = totalRAMGb > 0? totalRAMGb:-1;
                    break;
                }
            }
        } catch (Exception e) {

        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {

            }
        }
        return totalRAMGb;
    }

    /**
     * The default protocol handler is installed only when the stored SDK context is 2.
     */
    public void setup3rdPartyHandler() {
        if (getSDKContext() == 2) {
            DefaultProtocolHandler.setup();
        } else {
            Logger.dd("Skip def protocol setup");
        }
    }

    public AkaURLConnection openAkaUrlConnection(URL url, boolean conditionalRequest) {
        return new AkaURLConnection(url, conditionalRequest);
    }

    public ExecutorService getHandler() {
        return executor;
    }

    private final FeedManager feedManager = new FeedManager();

    /**
     * initialize Feed Manager
     */
    public void initializeFeedManager() {
        // Queued after the init setup task on the same single thread, so the feed manager starts
        // only after that setup has finished.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                feedManager.init(context);
            }
        });
    }

    /**
     * Runs on the caller's thread, unlike onDelete and onClearCache, which are queued on the
     * executor.
     */
    public void onInsert(String id, String url) {
        feedManager.onInsert(id, url);
    }

    public void onUpdate(String id, boolean status) {
        feedManager.onUpdate(id, status);
    }

    /**
     * Each key is deleted in turn on the background thread; a null set does nothing.
     */
    public void onDelete(final Set<String> items) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                if (items != null) {
                    for (String key : items) {
                        feedManager.onDelete(key);
                    }
                }
            }
        });
    }

    public void onClearCache() {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                feedManager.onClearCache();
            }
        });
    }

    public boolean isURLCachedAndReady(String url) {
        return feedManager.isURLCachedAndReady(url);
    }

    protected int getSDKContext() {
        // Falls back to 3 when the value was never stored; code paths here gate features on the
        // value 2.
        return sharedPreferences.getInt("sdk_ctx", 3);
    }

    public SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }

    public AkaNetUtils getNetUtils() {
        return netUtils;
    }

    protected ConnectivityManager getConnectivityManager() {
        return connectivityManager;
    }

    /**
     * A cached value wins over the preference file. Only values read without an exception are
     * cached, so a failed read returns def and is retried on the next call.
     */
    public boolean getSecurePreferenceBoolean(String key, boolean def) {
        boolean retVal;
        if (capabilityCache.containsKey(key)) {
            return capabilityCache.get(key);
        }
        try {
            retVal = securePreferences.getBoolean(key, def);
            capabilityCache.put(key, retVal);
        } catch (Exception e) {
            // Before init, securePreferences is null, so the call above throws and the log message
            // explains the missing setup.
            if (securePreferences == null) {
                Logger.e("SDK not initialized. Call VocService.createVocService() from your Application class or Base Activity class");
            }
            retVal = def;
        }
        return retVal;
    }

    /**
     * Unlike the boolean variant, this one is not cached and is read from secure storage on every
     * call.
     */
    public String getSecurePreferenceString(String key, String def) {
        String retStr;
        try {
            retStr = securePreferences.getString(key, def);

        } catch (Exception e) {
            retStr = def;
            e.printStackTrace();
        }
        return retStr;
    }

    public FeedManager getFeedManager() {
        return feedManager;
    }

    public void clearCapabilities() {
        capabilityCache.clear();
    }

    public AkaMultiPathHandler getMultiPathHandler() {
        return multiPathHandler;
    }

    /**
     * Builds a semicolon-separated key=value string from network type, quality estimate, app
     * package, QUIC and prepositioning state, SDK version, device info, TCP window and signal
     * level. For example it might start "type=wifi;appdata=com.example.app;prepositioned=true;".
     * The result is also stored as last_conn_header_string.
     */
    public String getHeaderString(boolean forcePreposition) {
        AnaNetworkQualityStatus nqs = AnaServiceUtil.getNetworkQuality(context);

        StringBuilder sb = new StringBuilder();
        String ntype = getNetworkTypeInfo();
        if (!ntype.isEmpty()) {
            sb.append(ntype);
        }

        // A quality of -1 means no estimate, so the version, result and round-trip fields are all
        // left out; rtt is added only when positive.
        if (nqs.networkQuality != -1) {
            sb.append("v=").append("tpv1").append(";");
            sb.append("tpresult=").append(nqs.networkQuality).append(";");
            if (nqs.rtt > 0) {
                sb.append("rtt=");
                sb.append(nqs.rtt).append(";");
            }
        }
        String app = context.getApplicationContext().getPackageName();
        if (!TextUtils.isEmpty(app)) {
            sb.append("appdata=").append(app).append(";");
        }

        boolean quicEnabled =  getSecurePreferenceBoolean("use_aic", false);
        // The prepositioned flag is set when the caller forces it or when the QUIC preference is
        // off.
        if (forcePreposition || !quicEnabled) {
            sb.append("prepositioned=true").append(";");
        }
        sb.append("websdk=").append("18.4.2").append(";");

        if(!TextUtils.isEmpty(deviceInfo)) {
            sb.append(deviceInfo).append(";");
        }

        long rwnd = getTcpWindowSize();
        if (rwnd > 0) {
            sb.append("rwnd=").append(rwnd).append(";");
        }

        int rsrp = signalStrength;
        // Level 0 and the -1 unknown value are both left out; only positive levels become cqi.
        if (rsrp > 0) {
            sb.append("cqi=").append(rsrp).append(";");
        }

        // Unlike the other entries, this one gets no trailing semicolon.
        if (getSecurePreferenceBoolean("transport_opt", false)) {
            sb.append("optimization=transport");
        }

        String ret = sb.toString();
        sharedPreferences.edit().putString("last_conn_header_string", ret).apply();
        return ret;
    }

    /**
     * Parsed minimum TCP window per mobile network subtype, so the buffer-size lookup runs once
     * per subtype.
     */
    private Hashtable<Integer, Long> tcpWindowSizeMap = new Hashtable<>();
    /**
     * Returns 0 when there is no connected network or the size cannot be found.
     */
    private long getTcpWindowSize() {
        long minTcp = 0;
        try {
            NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
            if (ni == null || !ni.isConnected()) {
                return minTcp;
            }
            int niSubtype = ni.getSubtype();
            Long tcpWin = tcpWindowSizeMap.get(niSubtype);
            if (tcpWin == null) {
                tcpWin = 0L;
                String minTcpWinStr = AnaUtils.getTcpBuffSizes(connectivityManager, context, ni);
                if (!TextUtils.isEmpty(minTcpWinStr)) {
                    try {
                        // Takes the third comma-separated field; for example
                        // "4096,87380,110208,4096,16384,110208" yields 110208. Only a successful
                        // parse is cached, so a failure is retried next call.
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
     * Gives "operatorName/mcc,mnc"; for example operator "12345" with name "Net" gives
     * "Net/123,45". An empty name, an empty operator code, or a code shorter than three characters
     * (which makes substring throw) gives "".
     */
    private String getCarrierName() {
        String carrierName = "";
        if (telephonyManager != null) {
            try {
                String operatorName = telephonyManager.getNetworkOperatorName();
                if (TextUtils.isEmpty(operatorName)) {
                    return "";
                }

                String operator = telephonyManager.getNetworkOperator();
                if (TextUtils.isEmpty(operator)) {
                    return "";
                }
                String mcc = operator.substring(0, 3);
                String mnc = operator.substring(3);
                carrierName = operatorName + "/" + mcc + "," + mnc;
            } catch (Exception e) {
                return "";
            }
        }
        return carrierName;
    }

    /**
     * Produces "type=wifi;", "type=cell;" or "type=cell/<generation>;", or "" when no network type
     * can be found.
     */
    private String getNetworkTypeInfo() {
        StringBuilder sb = new StringBuilder();
        String type = netUtils.getNetworkType();
        String cellSubType = type.equals("cell")? netUtils.getCellSubType() : "";

        // When the utility class gives no type, or gives cell without a generation, the answer
        // comes from the legacy per-type NetworkInfo: Wi-Fi connected wins, otherwise connected
        // mobile supplies both type and generation.
        if (type.isEmpty() || (type.equals("cell") && cellSubType.isEmpty()))  {
            NetworkInfo wInfo = AnaUtils.getNetworkInfo(connectivityManager, ConnectivityManager.TYPE_WIFI);
            if (wInfo != null && wInfo.isConnected()) {
                type = "wifi";
            } else {
                NetworkInfo mobileInfo = AnaUtils.getNetworkInfo(connectivityManager, ConnectivityManager.TYPE_MOBILE);
                if (mobileInfo != null && mobileInfo.isConnected()) {
                    type = "cell";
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
     * Runs the task on the SDK's single thread, so it is ordered after all earlier SDK work.
     */
    public void submitTask(Runnable r) {
        executor.submit(r);
    }

    protected int getSignalStrength() {
        return signalStrength;
    }

    /**
     * Enabling has an effect only when the transport_opt preference is true; disabling always
     * stops the listener and resets the level to -1.
     */
    synchronized public void addOrRemoveSigStrengthListener(boolean enable) {
        if (enable) {
            boolean optEnabled = VocAccelerator.getInstance().getSecurePreferenceBoolean("transport_opt", false);
            if (optEnabled) {
                startSignalListener();
            }
        } else {
            stopSignalListener();
        }

    }

    /**
     * Starts nothing unless telephony exists, the SDK context is 2, no listener is active, and the
     * API level is at least M, where SignalStrength.getLevel exists.
     */
    synchronized void startSignalListener() {
        if (telephonyManager == null || getSDKContext() != 2) {
            return;
        }

        if (signalListener != null) {
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        registerSignalListener();

    }

    synchronized void stopSignalListener() {
        try {
            signalStrength = -1;
            if (telephonyManager != null && signalListener != null) {
                telephonyManager.listen(signalListener, PhoneStateListener.LISTEN_NONE);
                signalListener = null;
            }
        } catch (Exception e) {

        }
    }

    private void registerSignalListener() {
        // A PhoneStateListener needs a thread with a Looper to deliver callbacks; the executor
        // thread used by init has none, so creation is posted to the main looper instead.
        if (Looper.myLooper() != null) {
            //in a thread that has looper
            attachSignalListener();
        } else {
            Handler h = new Handler(context.getMainLooper());
            h.post(new Runnable() {
                @Override
                public void run() {
                    attachSignalListener();
                }
            });
        }
    }

    private synchronized void attachSignalListener() {
        try {
            // Checked again here because a posted attach can run after another call has already
            // attached a listener.
            if (signalListener == null) {
                signalListener = new PhoneStateListener() {
                    @Override
                    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                        // This locks the anonymous listener object, not the VocAccelerator
                        // instance.
                        synchronized (this) {
                            try {
                                VocAccelerator.this.signalStrength = getSignalLevel(signalStrength);
                            } catch (Exception e) {
                            }
                        }
                    }
                };
                telephonyManager.listen(signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
            }

        } catch (Exception e) {

        }
    }

    /**
     * Returns the platform's coarse level from API M onward, and -1 on older releases or on error.
     */
    private int getSignalLevel(SignalStrength signalStrength) {
        int val = -1;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val = signalStrength.getLevel();
            }
        } catch (Exception e) {

        }
        return val;
    }

    /**
     * Register {@link android.app.Application.ActivityLifecycleCallbacks}
     */
    public synchronized void registerActivityLifecyleListener() {
        // On releases before API 14 lifecycle callbacks are unavailable, so foreground tracking
        // and session recording never start.
        if (! AnaUtils.isIceCreamSandwich_14_OrNewer()) {
            return;
        }

        if (lifecycleCallbacks == null) {
            initLifecycleCallbacks();
            ((Application)context).registerActivityLifecycleCallbacks(lifecycleCallbacks);
        }
    }

    /**
     * Unregister {@link android.app.Application.ActivityLifecycleCallbacks}
     */
    public synchronized void unregisterActivityLifecyleListener() {
        if (! AnaUtils.isIceCreamSandwich_14_OrNewer()) {
            return;
        }

        if (lifecycleCallbacks != null) {
            ((Application)context).unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
            lifecycleCallbacks = null;
        }
        // Reset even when no callbacks were registered, so isAppInForeground reports false after
        // this call.
        appInForeground = false;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void initLifecycleCallbacks() {
        lastForegroundTs = AnaUtils.getCurrentUTCTimeInMillis();
        lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Each resume starts a new foreground period; the time is kept here for
                // onActivityPaused and also passed to the service utilities.
                lastForegroundTs = AnaUtils.getCurrentUTCTimeInMillis();
                appInForeground = true;
                executor.submit(foregroundRefreshTask);
                AnaServiceUtil.updateLastFgTs(context, lastForegroundTs);
                // A positive lookup_ts shows a lookup was started earlier; if it has not
                // completed, creating the service again gives it another chance on resume.
                if ( (AnaUtils.getSDKSharedPreferences(context).getLong("lookup_ts", 0L) > 0)
                        && !AnaUtils.isLookupDone(context)) {
                    VocService.createVocService(context);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Session length is pause time minus the last resume time; for example resumed at
                // 1000 and paused at 4000 gives 3000 ms, recorded under the activity's local class
                // name.
                long diff = AnaUtils.getCurrentUTCTimeInMillis() - lastForegroundTs;
                executor.submit(createSessionRunnable(lastForegroundTs, diff, activity.getLocalClassName()));
                appInForeground = false;
            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        };
    }

    public boolean isAppInForeground() {
        return appInForeground;
    }

    /**
     * A session row is written when the store_session preference is on, or else only when the
     * service's registration is not active.
     */
    private Runnable createSessionRunnable(final long startTs, final long duration, final String name) {
        return new Runnable() {
            @Override
            public void run() {
                boolean createSession = getSecurePreferenceBoolean("store_session", false);
                if (createSession) {
                    insertActivitySession(startTs, duration, name);
                } else {
                    VocService vService = VocService.createVocService(context);
                    boolean regStatus = vService.getRegistrationStatus().isActive();
                    if ((! regStatus) ) {
                        insertActivitySession(startTs, duration, name);
                    }
                }
            }
        };
    }

    protected Context getAppContext() {
        return context;
    }

    /**
     * Static so one shared task object can be queued on every resume; it reads the singleton's
     * context and does nothing before init has set it.
     */
    private static final Runnable foregroundRefreshTask = new Runnable() {
        @Override
        public void run() {
            if (getInstance().context != null && AnaUtils.getSDKContext(getInstance().context) == 2 ) {
                AnaServiceUtil.startNQDetection(getInstance().context);
                // A foreground cache fill is queued only when no sync is already running, so
                // repeated resumes do not pile up fills.
                if (!AnaCacheService.isSyncInProgress()) {
                    Intent intent = new Intent(getInstance().context, AnaCacheService.class);
                    intent.setAction("com.akamai.anaina.FOREGROUND_FILL_CACHE");
                    AnaCacheService.enqueueWork(getInstance().context, intent);
                }

                getInstance().initCronetWithHints();
            }
        }
    };

    /**
     * Records the start of a named event
     */
    public synchronized void startEvent(final String eventName, long ts) {
        PendingEvent pe = new PendingEvent();
        pe.startTime = ts;
        pe.connectionType = AkaHttpUtils.getConnectionType(connectivityManager);
        startedEvents.put(eventName, pe);
    }

    /**
     * Records the stop of a named event and stores it
     */
    public synchronized void stopEvent(final String eventName,  long ts) {
        final PendingEvent pe = startedEvents.remove(eventName);
        if (pe != null) {
            insertUserEvent(eventName, pe.startTime, ts, pe.connectionType);
        }
    }

    /**
     * The row is written on the executor, and only when the log_analytics preference is on or the
     * service's registration is not active.
     */
    private void insertUserEvent(final String eventName, final long startTs, final long stopTs, final String ctype) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                boolean createSession = getSecurePreferenceBoolean("log_analytics", false);
                if (context != null && (createSession || !VocService.createVocService(context).getRegistrationStatus().isActive())) {
                    ContentValues values = new ContentValues();
                    values.put("name", eventName);
                    values.put("starttime", startTs);
                    values.put("stoptime", stopTs);
                    values.put("connectiontype", ctype);
                    context.getContentResolver().insert(AnaProviderContract.USER_EVENTS_URI, values);
                }
            }
        });
    }

    /**
     * Same gating as insertUserEvent, but stores one timestamp instead of a start and stop pair.
     */
    public void logEvent(final String eventName,  final long ts) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                boolean createSession = getSecurePreferenceBoolean("log_analytics", false);
                if (context != null && (createSession || !VocService.createVocService(context).getRegistrationStatus().isActive())) {
                    ContentValues values = new ContentValues();
                    values.put("name", eventName);
                    values.put("timestamp", ts);
                    context.getContentResolver().insert(AnaProviderContract.EVENT_LOG_URI, values);
                }
            }
        });
    }

    private void insertActivitySession(long startTs, long duration, String name) {
        // A row is written only when the start time is positive and the duration is less than the
        // start time; otherwise the session is dropped silently.
        if (context != null && startTs > 0 && duration < startTs) {
            ContentValues values = new ContentValues();
            values.put("timestamp", startTs);
            values.put("duration", duration);
            values.put("name", name);
            context.getContentResolver().insert(AnaProviderContract.ACTIVITY_SESSION_STATS_URI, values);
        }
    }

    /**
     * Insert Http stats.
     */
    protected void insertHttpStats(HttpStats hs) {
        // Runs on the caller's thread. Each map key is copied to its provider column by the cast
        // shown, and a null or empty map writes nothing.
        if (context != null) {
            Map<String, Object> map = hs.toMap();
            if (map != null && map.size() > 0) {
                ContentValues values = new ContentValues();
                values.put("feedid", (String)map.get("s_uniqueId"));
                values.put("url", (String)map.get("s_url"));
                values.put("downloadtype", (String)map.get("s_type"));
                values.put("timestamp", (Long)map.get("l_timeStamp"));
                values.put("duration", (Long)map.get("l_duration"));
                values.put("ttfb", (Long)map.get("l_ttfb"));
                values.put("batterylevel", (Integer)map.get("i_batteryLevel"));
                values.put("ischarging", Boolean.toString((Boolean)map.get("b_isCharging")));
                values.put("connectiontype", (String)map.get("s_connectionType"));
                values.put("location", (String)map.get("s_location"));
                values.put("signalstrength", (Integer)map.get("i_signalStrength"));
                values.put("respcode", (Integer)map.get("i_responseCode"));
                values.put("requestheadersize", (Long)map.get("l_requestHeaderSize"));
                values.put("responseheadersize", (Long)map.get("l_responseHeaderSize"));
                values.put("contentlength", (Long)map.get("l_contentLength"));
                values.put("mimetype", (String)map.get("s_mimeType"));
                values.put("mpmethod", (Integer)map.get("i_mpMethod"));
                values.put("mptype", (Integer)map.get("i_mpType"));
                values.put("mpwinner", (Integer)map.get("i_mpWinner"));
                values.put("serverprofile", (String)map.get("s_serverProfile"));
                values.put("amcid", (String)map.get("s_amcId"));
                values.put("quicEnabled", (Integer)map.get("s_quic_enabled"));
                values.put("requestType", (String)map.get("s_requestType"));
                values.put("v4Tries", (Integer)map.get("s_ATries"));
                values.put("v6Tries", (Integer)map.get("s_AAAATries"));
                context.getContentResolver().insert(AnaProviderContract.HTTP_CONSUMPTION_STATS_URI, values);
            }
        }
    }

    /**
     * Merges in-memory and stored values by taking the larger view count and access time, so an
     * older feed object never moves them backwards. For example, in-memory count 3 and stored 5
     * with updateViewCount gives 6.
     */
    public void updateFeedStats(final AnaFeedItem feed, final long ts, final boolean updateViewCount) {
        submitTask(new Runnable() {
            @Override
            public void run() {
                // The class lock serializes this read-then-write with other stats updates, so two
                // increments cannot both read the same stored count.
                synchronized (VocAccelerator.class) {
                    if (feed != null) {
                        long viewCount = feed.getViewCount();
                        long accessTS = feed.getAccessTs();
                        accessTS = Math.max(ts, accessTS);
                        Cursor cursor = null;
                        try {
                            String selection = "_id=?";
                            String[] selectionArgs = {feed.getId()};
                            // Reads from the feeds URI but writes through the feed-stats URI; both
                            // use the same id selection.
                            cursor = context.getContentResolver().query(AnaProviderContract.CONTENT_URI_FEEDS,
                                    new String[]{"viewcount", "accessts"},
                                    selection,
                                    selectionArgs, null);

                            if (cursor != null) {
                                if (cursor.moveToFirst()) {
                                    viewCount = Math.max(cursor.getLong(0), viewCount);
                                    accessTS = Math.max(accessTS, cursor.getLong(1));
                                }
                                cursor.close();
                            }
                            ContentValues values = new ContentValues();
                            if (updateViewCount) {
                                // The increment comes after the merge, so it adds one to the
                                // larger of the two counts.
                                values.put("viewcount", ++viewCount);
                            }
                            values.put("accessts", accessTS);
                            context.getContentResolver().update(AnaProviderContract.FEEDSTATS_URI, values, selection,
                                    selectionArgs);

                        } catch (Exception e) {
                            Logger.dd("Failed to update stats for id: " + feed.getId() + ", ex: " + e);
                        }
                    }
                }
            }
        });
    }

}
