/*
 * Estimates cellular or Wi-Fi congestion and publishes it as a level from 0 (none) to 2
 * (congested), with -1 for unknown. Each check either reuses averages from AnaBitRateCalculator or
 * sends a series of probes, over a persistent TCP line protocol or an HTTP(S) echo request. It
 * turns a byte rate into a level by comparing it with per-generation thresholds, and the TCP
 * server may return a cell-load verdict that settles the level directly. The one stored status
 * lives in mCongestionTable and is replaced by updateNetworkQuality, which broadcasts when the
 * level changes. A background loop started by startDetection repeats checks while the app is in
 * the foreground, and getStatus restarts it once the stored result is older than a minute.
 */
package com.akamai.android.sdk.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import androidx.collection.LruCache;

import com.akamai.android.AkaLogger;
import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.R;
import com.akamai.android.sdk.net.AkaHttpUtils;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Random;
import java.util.TimeZone;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

public class AkaNetworkQualityHandler {

    /**
     * Set in the constructor to the application context, so the static singleton keeps no
     * reference to the Context that callers pass in.
     */
    private final Context mContext;
    private final String LOGTAG = "CngDtctr";
    private final String CONGESTION_FLAG = "CongestionFlag";
    @SuppressLint("StaticFieldLeak")
    private static AkaNetworkQualityHandler sInstance;
    /**
     * Only the CONGESTION_FLAG key is ever used. It holds the latest status object, which
     * updateNetworkQuality and reset replace as a whole. The constructor puts an entry first, so
     * lookups by that key never return null.
     */
    private final Hashtable<String, AnaNetworkQualityStatus> mCongestionTable = new Hashtable<>();
    /**
     * Per-cell bit-rate history, keyed by mCurrentCellKey and holding at most 10 cells.
     * prepareRequest creates each list, and hasCongestion keeps each list to its 30 newest
     * samples.
     */
    private final LruCache<String, LinkedList<Long>> mCongestionMap = new LruCache<>(10);
    /**
     * Empty until prepareRequest sees a GSM or CDMA cell location. After that it is "cid-subtype"
     * or "longitude-subtype", for example "4321-13". It also fills the cell-info request header.
     */
    private String mCurrentCellKey = "";
    /**
     * The network type and subtype seen by the previous hasCongestion run. A change in either
     * clears the bit-rate calculator's history.
     */
    private int mCurrentNetworkType = -1;
    private int mCurrentCellSubType = 0;
    /**
     * Sentinel level meaning the probe gave no verdict, so pinging continues. detectCongestion
     * also derives its ping count from it: 3 + 2 = 5.
     */
    private static final int RESULT_RETRY = 3;
    /**
     * Default receive-window sizes. getDefaultTcpBufferSize picks one by network generation, and
     * downloadSpeed divides it by the elapsed milliseconds.
     */
    private static final long DEFAULT_RWIN_2MPBS = 63888;
    private static final long DEFAULT_RWIN_1_5MBPS = 127776;
    private static final long DEFAULT_RWIN_2_15MBPS = 255552;
    private static final long DEFAULT_RWIN_10_30MBPS = 511104;
    /**
     * Staleness window of 60,000 ms, used by getStatus.
     */
    private static final long TIME_DELTA_IN_MS = 1000 * 60;
    private static final String PARAM_ECHO = "echo";
    /**
     * Forty random digits, each from 0 to 8, generated once when the class loads and sent as the
     * echo query parameter on every HTTP probe.
     */
    private static final String sEchoPayload = randomString(40);
    private final ConnectivityManager mConnectivityManager;
    /**
     * Caches the three scaled buffer sizes per network subtype, keyed by the subtype number as a
     * string, so the lookup runs once per subtype.
     */
    private final Hashtable<String, Long[]> mTcpBufferTable = new Hashtable<>();
    /**
     * Guards against starting a second detection loop. It is written only under the instance lock,
     * in startDetection and setCongestionRunning.
     */
    private volatile boolean mCongRunning = false;
    private HostnameVerifier mHostnameVerifier;
    private boolean mHostNameVerified = true;

    class NullHostNameVerifier implements HostnameVerifier {

        public boolean verify(String hostname, SSLSession session) {
            if (hostname.equals("127.0.0.1")) {
                AkaLogger.in("AkaSdkLogger-map", "NullHostNameVerifier Approving certificate for " + hostname);
                return true;
            }

            return false;
        }
    }

    /**
     * Create the network quality handler. Must pass in a Context
     *
     * @param ctx context.
     */
    private AkaNetworkQualityHandler(Context ctx) {
        // Seeds the table with a fresh status before any caller can reach getStatus, which
        // dereferences the stored entry without a null check.
        mContext = ctx.getApplicationContext();
        mCongestionTable.put(CONGESTION_FLAG, new AnaNetworkQualityStatus());
        mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * return singleton instance.
     *
     * @param context context
     * @return instance
     */
    public static synchronized AkaNetworkQualityHandler getInstance(Context context) {
        // The lock makes the first caller's context the one the singleton keeps. Later calls
        // ignore their argument.
        if (sInstance == null) {
            sInstance = new AkaNetworkQualityHandler(context);
        }
        return sInstance;
    }

    /**
     * Return network quality object.
     *
     * @param ctx context
     * @return NetworkQuality status object of {@link AnaNetworkQualityStatus}
     */
    public static AnaNetworkQualityStatus getNetworkQuality(Context ctx) {
        // As a side effect, getStatus may mark a stale result as -1 and schedule a new detection.
        return getInstance(ctx).getStatus();
    }

    /**
     * Start network quality detection automatically in intervals.
     *
     * @param ctx context
     */
    public static void startNQDetection(Context ctx) {
        getInstance(ctx).startDetection();
    }


    /**
     * Starts at most one background loop, because the flag is checked and set under this lock. The
     * thread runs a single-ping check first. It then reads the ping count and the frequency once,
     * so config changes apply only to the next thread. Each round checks whether the feature is
     * enabled and the app is in the foreground, runs hasCongestion, and sleeps for frequency
     * seconds (30 becomes 30,000 ms). Any exception, including an interrupt, ends the loop. The
     * finally block clears the flag, so a later call can start a fresh thread.
     */
    public synchronized void startDetection() {
        if (!AnaUtils.isCongestionControlEnabled()) {
            return;
        }

        if (!mCongRunning) {
            mCongRunning = true;
            new Thread(new Runnable() {
                public void run() {
                    try {
                        // With noOfPings equal to 1, hasCongestion accepts the first sample, which
                        // it otherwise discards. A status is therefore stored before the first
                        // full round of pings.
                        hasCongestion(1, true);
                        final int noOfPings = AnaUtils.getNetworkQualityPingCount(mContext);
                        final int frequency = AnaUtils.getNetworkQualityFrequency(mContext);
                        final int delay = frequency * 1000;
                        while (true) {
                            // Once the app leaves the foreground or the feature is disabled, the
                            // thread exits. A later getStatus on stale data, or startNQDetection,
                            // starts a new thread.
                            if ((!AnaUtils.isCongestionControlEnabled()) ||
                                    !VocAccelerator.getInstance().isAppInForeground())
                                break;
                            hasCongestion(noOfPings, true);
                            Thread.sleep(delay);
                        }
                    } catch (Exception e) {
                        Logger.e("AkaSdkLogger-map", "CngDtctr: startDetection", e);
                    } finally {
                        setCongestionRunning(false);
                    }
                }
            }).start();
        }
    }


    private synchronized boolean isCongestionRunning() {
        return mCongRunning;
    }

    private synchronized void setCongestionRunning(boolean running) {
        mCongRunning = running;
    }

    /**
     * Replaces the stored status with a new object, so the next getStatus measures staleness
     * against the new object's timestamp.
     */
    public void reset() {
        mCongestionTable.put(CONGESTION_FLAG, new AnaNetworkQualityStatus());
    }

    /**
     * Return the latest network quality status.
     *
     * @return Network quality status object {@link AnaNetworkQualityStatus}
     */
    private AnaNetworkQualityStatus getStatus() {
        // A result older than 60 s is marked -1 on the stored object itself, and detection is
        // submitted to the accelerator's executor. For example, a status stamped 90,000 ms ago
        // exceeds 60,000 ms, so the caller gets that object back with level -1. The refresh
        // happens asynchronously.
        AnaNetworkQualityStatus status = mCongestionTable.get(CONGESTION_FLAG);
        if (System.currentTimeMillis() - status.timeStamp > TIME_DELTA_IN_MS) {
            status.networkQuality = -1;
            VocAccelerator.getInstance().submitTask(new Runnable() {
                @Override
                public void run() {
                    startDetection();
                }
            });
        }
        return status;
    }

    private int getCongestionNetworkQuality() {
        return mCongestionTable.get(CONGESTION_FLAG).networkQuality;
    }

    /**
     * Returns a read timeout in ms for sockets and HTTP. Callers pass a network subtype, so the
     * TYPE_MOBILE comparison matches subtype 0. Other subtypes go through generation substring
     * checks in the order 2g, 3g, 3.5g, 4g. An unknown generation keeps the 600 ms default.
     */
    private int getReadTimeOutForNetwork(int networkType) {
        int timeout = 600;
        String networkGen = AnaUtils.getNetworkGen(networkType);
        if (networkType == ConnectivityManager.TYPE_MOBILE) {
            timeout = AnaUtils.get4GTestTimeout(mContext);
        } else {
            if (networkGen.toLowerCase().contains("2g"))
                timeout = AnaUtils.get2GTestTimeout(mContext);
            else if (networkGen.toLowerCase().contains("3g"))
                timeout = AnaUtils.get3GTestTimeout(mContext);
            else if (networkGen.toLowerCase().contains("3.5g"))
                timeout = AnaUtils.get3_5GTestTimeout(mContext);
            else if (networkGen.toLowerCase().contains("4g"))
                timeout = AnaUtils.get4GTestTimeout(mContext);
        }
        return timeout;
    }

    /**
     * Runs a synchronous five-ping check on the caller's thread, which can sleep between pings. It
     * is skipped while the background loop is active, and it sends no broadcast.
     */
    public void detectCongestion() {
        try {
            if (!isCongestionRunning()) {
                hasCongestion(RESULT_RETRY + 2, false);
            }
        } catch (Exception e) {
            Logger.e("AkaSdkLogger-map", "CngDtctr: detectCongestion", e);
        }
    }

    /**
     * Both timing fields are fixed at -1. With level 1 stored, the result is "-1ms,-1 ms, cong:1".
     */
    public String getResponseStr() {
        StringBuilder builder = new StringBuilder();
        builder.append(-1).append("ms,");
        builder.append(-1).append(" ms, cong:");
        builder.append(getCongestionNetworkQuality());
        return builder.toString();
    }

    private boolean isCongestionCheckEnabled() {
        return AnaUtils.isCongestionControlEnabled();
    }

    /**
     * Result of one probe. A value of -1 means unknown. A bitRate of 0 marks a read timeout, and
     * congLevel RESULT_RETRY means the server gave no verdict.
     */
    private static final class CongResponse {

        int congLevel = -1;
        long bitRate = -1;
        long responseTime = -1;

        CongResponse() {
            congLevel = -1;
            bitRate = -1;
            responseTime = -1;
        }

        CongResponse(final int level, final long speed, final long rtt) {
            congLevel = level;
            bitRate = speed;
            responseTime = rtt;
        }
    }

    /**
     * Least-squares line through (time in seconds, bit rate) pairs, plus the integer mean of the
     * bit rates. The lists must be non-empty and of equal length. hasCongestion builds one only
     * when at least one sample exists, and it reads only avg and slope.
     */
    private class Trendline {

        double slope;
        double intercept;
        double start;
        double stop;
        long avg;
        private int count;
        private long yAxisValuesSum;
        private long xAxisValuesSum;
        private long xySum;
        private long xxSum;
        private final ArrayList<Long> yAxisValues;
        private final ArrayList<Long> xAxisValues;

        Trendline(ArrayList<Long> yvalues, ArrayList<Long> xvalues) {
            this.yAxisValues = yvalues;
            this.xAxisValues = xvalues;
            this.Initialize();
        }

        private void Initialize() {
            this.count = yAxisValues.size();

            long sum = 0;
            for (Long val : yAxisValues)
                sum += val;
            // Integer mean. For example, samples 10, 20 and 25 give 55 / 3 = 18.
            avg = sum / this.count;
            this.yAxisValuesSum = sum;

            sum = 0L;
            for (Long val : xAxisValues)
                sum += val;
            this.xAxisValuesSum = sum;

            xxSum = 0;
            xySum = 0;

            for (int i = 0; i < this.count; i++) {
                xySum += (this.xAxisValues.get(i) * this.yAxisValues.get(i));
                xxSum += (this.xAxisValues.get(i) * this.xAxisValues.get(i));
            }
            this.slope = CalculateSlope();
            this.intercept = CalculateIntercept();
            this.start = CalculateStart();
            this.stop = CalculateEnd();
        }

        private double CalculateSlope() {
            try {
                // The denominator is positive only when the x values differ. If every sample fell
                // in the same second, slope stays at its default 0.0. Worked example: x = 100,
                // 101, 102 and y = 10, 20, 30 give denominator 3·30605 − 303² = 6 and numerator
                // 3·6080 − 303·60 = 60, so the slope is 10.
                double dnm = (this.count * this.xxSum - this.xAxisValuesSum * this.xAxisValuesSum);
                double nmr = (this.count * this.xySum - this.xAxisValuesSum * this.yAxisValuesSum);
                if (dnm > 0)
                    this.slope = nmr / dnm;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return this.slope;
        }

        private double CalculateIntercept() {
            // For the example above, (60 − 10·303) / 3 = −990, so the line runs from 10 at x = 100
            // to 30 at x = 102.
            return (this.yAxisValuesSum - this.slope * this.xAxisValuesSum) / this.count;
        }

        private double CalculateStart() {
            return this.slope * xAxisValues.get(0) + this.intercept;
        }

        private double CalculateEnd() {
            return this.slope * xAxisValues.get(this.count - 1) + this.intercept;
        }
    }

    /**
     * One congestion check. It records the network type and subtype, then gets a byte rate either
     * from the calculator's averages or from noOfPings probes. That rate is classified against the
     * thresholds for the subtype. On the probe path, a random draw and the trend against cell
     * history can raise a middle result to congested. Every branch ends in updateNetworkQuality,
     * which broadcasts only when generateEvent is true.
     */
    private void hasCongestion(final int noOfPings, final boolean generateEvent) {
        int congestionLevel = -1;  // 0 - no congestion, 1 - semi congestion, 2 - congested
        long network_latency = -1;
        // Delay between accepted pings, configured in seconds and converted to ms.
        final int attemptDelay = AnaUtils.getNetworkQualityPingFrequency(mContext) * 1000;
        final String networkQualityMethod = AnaUtils.getNetworkQualityMethod(mContext);
        CongResponse congResp = new CongResponse();
        boolean trendAnalysis = false;
        double d = 0; // percentage from trendline avg
        int networkType = -1;
        String network_info = "";
        AnaBitRateCalculator brCalc = AnaBitRateCalculator.getInstance(mContext);
        AnaNetworkQualityStatus nqStatus = new AnaNetworkQualityStatus();

        // Wi-Fi takes precedence over cellular. With neither connected, the type stays -1.
        if (AnaUtils.isWifiConnected(mContext)) {
            networkType = ConnectivityManager.TYPE_WIFI;
        } else if (AnaUtils.isCellularConnected(mContext)) {
            networkType = ConnectivityManager.TYPE_MOBILE;
        }
        nqStatus.networkType = networkType;
        int subType = getCurrentNetworkSubType();
        // history is no good when network is changed.
        if (mCurrentNetworkType != networkType || mCurrentCellSubType != subType) {
            brCalc.clear();
        }
        mCurrentCellSubType = subType;
        mCurrentNetworkType = networkType;


        // The final updateNetworkQuality call below still runs on this path and stores level -1
        // again with a fresh timestamp.
        if (!isCongestionCheckEnabled()) {
            nqStatus.networkQuality = -1;
            mCongestionTable.put(CONGESTION_FLAG, nqStatus);

        } else if (!AnaUtils.isCongestionControlEnabledWifi(mContext) && AnaUtils.isWifiConnected(mContext)) {
            // Do nothing when WiFi is not allowed
            nqStatus.networkQuality = -1;
        } else {
            // Both thresholds are divided by 1000 before comparison. The fallback values 1,048,576
            // and 524,288 become 1048 and 524.
            long highThresh = getHighThreshold(mCurrentCellSubType) / 1000;
            long lowThresh = getLowThreshold(mCurrentCellSubType) / 1000;
            network_info = AnaUtils.getNetworkGen(mCurrentCellSubType);

            long ByteRate = 0;
            Trendline trnd = null;

            long averageRate = brCalc.getAverageBitRate();
            long averageRTT = brCalc.getAverageRTT();

            // When the calculator already has a positive rate and RTT, no probe is sent and no
            // trend analysis takes place. The averages are classified directly.
            if (averageRate > 0 && averageRTT > 0) {
                ByteRate = averageRate;
                network_latency = averageRTT;
                trendAnalysis = false;
            } else {
                trendAnalysis = true;
                // the cached bit rate stays unless the pings below yield a trend
                ByteRate = averageRate;
                // count_responses starts at 1, so avg is the running mean. Response times of 120
                // ms and 80 ms give 120 / 1, then 200 / 2 = 100. Pings with no positive time do
                // not count.
                int totalResponseTime = 0;
                int avg = 0;
                int count_responses = 1;
                ArrayList<Long> bitrates = new ArrayList<>(5);
                ArrayList<Long> uxTimeStamps = new ArrayList<>(5);
                int responseLevel = RESULT_RETRY;

                int iCnt = 0;
                for (; iCnt < noOfPings; iCnt++) {
                    try {

                        // prepare the request with location information
                        String request = prepareRequest();

                        // send the request to the server and get bitrate
                        CongResponse result = null;
                        // Any configured method other than "tcp" uses the HTTP probe.
                        // prepareRequest still runs for HTTP, because it refreshes the cell key
                        // and history list that this loop and the request header use.
                        if (networkQualityMethod.equalsIgnoreCase("tcp")) {
                            result = invokeTcpRequest(request);
                        } else {
                            result = invokeHttpRequest();
                        }

                        // The HTTP probe always returns RESULT_RETRY. The TCP probe returns the
                        // server's verdict, RESULT_RETRY when no positive Cellload arrives, or 0
                        // when the exchange failed.
                        responseLevel = result.congLevel;
                        long bitrate = result.bitRate;

                        if (result.responseTime > 0) {
                            totalResponseTime += result.responseTime;
                            avg = totalResponseTime / count_responses;
                            count_responses++;
                        }

                        // A bit rate of 0 comes only from a read timeout. It immediately stores
                        // and, when generateEvent is set, broadcasts level 2. The remaining pings
                        // can still change the final result.
                        if (bitrate == 0) {
                            updateNetworkQuality(nqStatus, 2, -1, AnaUtils.getNetworkGen(mCurrentCellSubType), generateEvent);
                            congestionLevel = 2;
                        }

                        // only check congestion for higher iteration;
                        // the first ping also includes establishing the connection
                        if (bitrate > 0 && (iCnt > 0 || noOfPings == 1)) {

                            // Only positive samples reach this point, and the first ping is
                            // skipped unless it is the only one. Timestamps are recorded in epoch
                            // seconds as the trend's x axis.
                            bitrates.add(bitrate);
                            uxTimeStamps.add(System.currentTimeMillis() / 1000);

                            // History grows only when prepareRequest created a list for the
                            // current cell key, which needs a GSM or CDMA location. At 30 entries
                            // the oldest sample is dropped first.
                            if (mCongestionMap.get(mCurrentCellKey) != null) {
                                LinkedList<Long> map = mCongestionMap.get(mCurrentCellKey);
                                if (map.size() == 30) {
                                    map.removeFirst();
                                }
                                map.addLast(bitrate);
                            }

                            // A server verdict ends the pings early. This level still gets
                            // replaced below if the cached average rate is positive.
                            if (responseLevel != RESULT_RETRY) {
                                congestionLevel = responseLevel;
                                break;
                            }

                            // There is no sleep after the last ping. Pings that were skipped,
                            // failed or timed out also go straight to the next attempt without
                            // waiting.
                            if ((iCnt + 1) < noOfPings) {
                                Thread.sleep(attemptDelay);
                            }
                        }
                    } catch (Exception e) {
                        // A failing ping, such as a malformed server field throwing
                        // NumberFormatException, is logged, and the loop moves on to the next
                        // attempt.
                        Logger.e("AkaSdkLogger-map", "CngDtctr: hasCongestion(): ", e);
                    }
                }

                // A trend is built only when every ping ran without a verdict, since a break
                // leaves iCnt below noOfPings, and at least one sample was kept. d is the trend
                // mean's percentage difference from the cell's history, which already includes
                // this round's samples. A trend mean of 800 against a history mean of 1000 gives d
                // = −20.
                if (responseLevel == RESULT_RETRY && iCnt >= noOfPings && bitrates.size() > 0) {
                    trnd = new Trendline(bitrates, uxTimeStamps);
                    if (mCongestionMap.get(mCurrentCellKey) != null) {
                        long avg_bitrate = calculateAverage(mCongestionMap.get(mCurrentCellKey));
                        if (avg_bitrate > 0) {
                            d = ((trnd.avg - avg_bitrate) * 1.0) / avg_bitrate;
                            d = d * 100;
                        }
                    }
                    ByteRate = trnd.avg;
                }
                // Stays 0 when no ping produced a positive response time.
                network_latency = avg;
            }

            // When the rate is not positive, the level stays whatever the ping loop set: -1, 2
            // after a timeout, or the server's verdict.
            if (ByteRate > 0) {
                if (ByteRate >= highThresh) {
                    congestionLevel = 0;
                } else if (ByteRate <= lowThresh) {
                    congestionLevel = 2;
                } else {
                    congestionLevel = 1; // Semi-congested ....

                    if (trendAnalysis) {
                        // In this branch lowThresh < ByteRate < highThresh, so the divisor is
                        // positive. The margin measures how far the rate sits below the high
                        // threshold, as a percentage of the band. With high 1048, low 524 and rate
                        // 650: 398·100 / 524 = 75. The first matching rule then raises the level
                        // to 2 when k ≤ 20, which happens for 21 of the 100 values of k. Margins
                        // from 21 to 39 are never raised by this draw.
                        long percent_margin = ((highThresh - ByteRate) * 100) / (highThresh - lowThresh);
                        int k = new Random().nextInt(100);
                        if (percent_margin >= 80 && k <= 40)
                            congestionLevel = 2;
                        else if (percent_margin >= 60 && k <= 20)
                            congestionLevel = 2;
                        else if (percent_margin >= 40 && k <= 5)
                            congestionLevel = 2;
                        else if (percent_margin <= 20 && k == 0)
                            congestionLevel = 2;

                        // d stays 0 when no trend was built, so the trnd.slope checks are reached
                        // only when trnd is set. A slope below −50 means the rate fell by more
                        // than 50 units per second across the samples.
                        if (congestionLevel == 1) {
                            if (mCongestionTable.get(CONGESTION_FLAG).networkQuality == 2 && d < 0) {
                                congestionLevel = 2;
                            } else if (d < -30 && trnd.slope < -50) {
                                congestionLevel = 2;
                            } else if (d < -60 && trnd.slope < 0) {
                                congestionLevel = 2;
                            }
                        }
                    }
                }
            }


        }

        // Every path, including the disabled and Wi-Fi-not-allowed branches, stores its result
        // here with a fresh timestamp.
        updateNetworkQuality(nqStatus, congestionLevel, (int) network_latency, network_info, generateEvent);
    }

    /**
     * Broadcasts only when the level differs from the stored one and generateEvent is true. It
     * then fills the passed object, stamps the current time, and makes that object the stored
     * status. After the timeout path has run, the same nqStatus may be stored twice in one check.
     */
    private void updateNetworkQuality(AnaNetworkQualityStatus nqStatus, int congestionLevel,
                                      int latency, String networkInfo, boolean generateEvent) {
        int prvLevel = mCongestionTable.get(CONGESTION_FLAG).networkQuality;
        if (prvLevel != congestionLevel) {
            if (generateEvent) {
                mContext.sendBroadcast(AkaStatusHelper.createCongestionStatusIntent(mContext, congestionLevel));
            }
        }

        nqStatus.networkQuality = congestionLevel;
        nqStatus.rtt = latency;
        nqStatus.networkSubType = mCurrentCellSubType;
        nqStatus.networkGen = networkInfo;
        nqStatus.timeStamp = System.currentTimeMillis();
        mCongestionTable.put(CONGESTION_FLAG, nqStatus);

        Logger.dd("AkaSdkLogger-map", "NetworkQualityStatus: " + nqStatus.toString());
    }

    /**
     * Returns 0 for an empty list. Otherwise it takes the integer mean: 900, 1000 and 1100 give
     * 1000.
     */
    private long calculateAverage(LinkedList<Long> list) {
        long avg = 0;
        if (list.size() > 0) {
            long sum = 0;
            for (Long entry : list) {
                sum += entry;
            }
            avg = sum / list.size();
        }
        return avg;
    }

    /**
     * Splits the reply into comma-separated key=value fields. A positive Cellload is compared with
     * the configured thresholds. With high 70 and low 30, a load of 66 gives 1, a load of 70 or
     * more gives 2, and 30 or less gives 0. A missing or non-positive Cellload leaves
     * RESULT_RETRY. ServerTS is parsed only as a format check, so a non-numeric value throws
     * NumberFormatException out to hasCongestion.
     */
    private int processResponse(final String response) throws NumberFormatException {

        Calendar.getInstance(TimeZone.getTimeZone("utc")).getTimeInMillis();
        int congestionLevel = RESULT_RETRY;

        // analyze the response and find out whether the congestion level is low, top performance
        // or top congestion
        // a sample response :
        // Cellid=32456789,Lac=6324,Ip=192.168.255.255,ServerTS=1234567890,Cellload=66
        if (response != null) {
            String[] items = response.split(",");
            for (String s : items) {
                if (s.startsWith("Cellload")) {
                    String[] field_val = s.split("=");
                    int cell_load = Integer.parseInt(field_val[1]);
                    if (cell_load > 0) {
                        int high = AnaUtils.getCongestionControlHighThreshold(mContext);
                        int low = AnaUtils.getCongestionControlLowThreshold(mContext);
                        if (cell_load >= high) {
                            congestionLevel = 2;
                        } else if (cell_load <= low) {
                            congestionLevel = 0;
                        } else if (cell_load > low && cell_load < high) {
                            congestionLevel = 1;
                        }
                    }
                } else if (s.startsWith("ServerTS")) {
                    String[] field_val = s.split("=");
                    Long.parseLong(field_val[1]);
                }
            }
        }
        return congestionLevel;
    }

    @SuppressLint("MissingPermission")
    private String prepareRequest() {
        StringBuilder builder = new StringBuilder();
        try {
            TelephonyManager mTelephonyManager = (TelephonyManager)
                    mContext.getSystemService(Context.TELEPHONY_SERVICE);
            CellLocation location = null;
            if (mTelephonyManager != null) {
                location = mTelephonyManager.getCellLocation();
            }

            String ip = getLocalIpAddress();


            if (location != null) {
                // todo : check if the value range of
                // the following paramters are what we expect
                if (location instanceof GsmCellLocation) {
                    int cid = ((GsmCellLocation) location).getCid();
                    if (cid > -1) {
                        builder.append(",Cellid=").append(cid);
                    }
                    int lac = ((GsmCellLocation) location).getLac();
                    if (lac > -1) {
                        builder.append(",Lac=").append(lac);
                    }
                    mCurrentCellSubType = getCurrentNetworkSubType();
                    // The key uses cid even when it is -1, although the request then omits the
                    // Cellid field.
                    mCurrentCellKey = cid + "-" + mCurrentCellSubType;
                    if (mCongestionMap.get(mCurrentCellKey) == null) {
                        mCongestionMap.put(mCurrentCellKey, new LinkedList<Long>());
                    }
                } else if (location instanceof CdmaCellLocation) {
                    int bid = ((CdmaCellLocation) location).getBaseStationId();
                    int lat = ((CdmaCellLocation) location).getBaseStationLatitude();
                    int lon = ((CdmaCellLocation) location).getBaseStationLongitude();
                    if (bid > -1) {
                        builder.append(",BaseId=").append(bid);
                    }
                    if (lat > -1) {
                        builder.append(",BaseLat=").append(lat);
                    }
                    if (lon > -1) {
                        builder.append(",BaseLong=").append(lon);
                    }
                    mCurrentCellSubType = getCurrentNetworkSubType();
                    // CDMA cells are keyed by base-station longitude plus subtype.
                    mCurrentCellKey = lon + "-" + mCurrentCellSubType;
                    if (mCongestionMap.get(mCurrentCellKey) == null) {
                        mCongestionMap.put(mCurrentCellKey, new LinkedList<Long>());
                    }
                }
            }

            // Left out when getLocalIpAddress found no non-loopback address.
            if (ip.length() > 0) {
                builder.append(",Ip=").append(ip);
            }


        } catch (Exception ignored) {

        }
        return builder.toString();
    }

    /**
     * Returns 0 when there is no active network. Several callers pass that 0 where a network type
     * is compared.
     */
    private int getCurrentNetworkSubType() {
        int subtype = 0;
        NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
        if (info != null) {
            subtype = info.getSubtype();
        }
        return subtype;
    }

    /**
     * Walks every interface and keeps the last non-loopback address it finds, which may be in IPv6
     * text form. An enumeration error is logged and whatever was found so far is returned,
     * possibly "".
     */
    private String getLocalIpAddress() {
        String ipv4 = "";
        try {
            for (final Enumeration<NetworkInterface> networkInterface = NetworkInterface.getNetworkInterfaces(); networkInterface.hasMoreElements(); ) {
                for (final Enumeration<InetAddress> inetAddress = networkInterface.nextElement().getInetAddresses(); inetAddress.hasMoreElements(); ) {
                    final InetAddress inetAddressElement = inetAddress.nextElement();
                    if (!inetAddressElement.isLoopbackAddress()) {
                        ipv4 = inetAddressElement.getHostAddress();
                    }
                }
            }
        } catch (final SocketException e) {
            Logger.e("AkaSdkLogger-map", "CngDtctr: " + e.toString());
        }
        return ipv4;
    }

    /**
     * Process-wide holder of one persistent TCP socket that is reused across pings. Each exchange
     * is one request line and one response line.
     */
    private static class ConnectionHandler {
        private Socket mSocket = null;
        private DataOutputStream mOutputToServer = null;
        private BufferedReader mInputFromServer = null;
        private static ConnectionHandler sInstance = null;
        private final String LOGTAG = "ConnectionHandler";

        static synchronized ConnectionHandler getInstance() {
            if (sInstance == null) {
                sInstance = new ConnectionHandler();

            }
            return sInstance;
        }

        boolean sendRequest(String host, int port, String request, int apiTimeOut) throws IOException {
            if (!openConnection(host, port, apiTimeOut)) {
                return false;
            }
            // The trailing newline ends the single request line. writeBytes sends only the low
            // byte of each character.
            mOutputToServer.writeBytes(request + '\n');
            return true;
        }

        String readResponse() throws IOException {
            // readLine returns null when the server has closed the stream, and invokeTcpRequest
            // turns that into an IOException.
            return mInputFromServer.readLine();
        }

        /**
         * Called after any failed exchange. It closes the socket and streams and nulls them, so
         * the next openConnection builds a new socket.
         */
        synchronized void forceNewSocketCreation() {
            if (mSocket != null) {
                try {
                    mInputFromServer.close();
                    mOutputToServer.close();
                    mSocket.close();
                } catch (IOException e) {
                    Logger.e("AkaSdkLogger-map", "ConnectionHandler: forceNewSocketCreation(): ", e);
                }
            }
            mInputFromServer = null;
            mOutputToServer = null;
            mSocket = null;
        }

        /**
         * Reuses the existing socket when possible. The read timeout is applied only when a socket
         * is created, so a different apiTimeOut takes effect only after a reconnect or through
         * setTimeOut.
         */
        synchronized boolean openConnection(String host, int port, int apiTimeOut) {
            try {
                if (requiresNewConnection()) {
                    mSocket = new Socket(host, port);
                    mSocket.setSoTimeout(apiTimeOut);
                    mOutputToServer = new DataOutputStream(mSocket.getOutputStream());
                    mInputFromServer =
                            new BufferedReader(new InputStreamReader(mSocket.getInputStream()));
                }
                return true;
            } catch (IOException e) {
                Logger.e("AkaSdkLogger-map", "ConnectionHandler: openConnection(): ", e);
            }
            return false;
        }

        /**
         * Socket.isConnected stays true once a connection has been made, so a socket the peer has
         * closed still counts as usable here. Such a socket is dropped later through
         * forceNewSocketCreation after a failed read.
         */
        private boolean requiresNewConnection() throws IOException {
            boolean requireNewConnection = false;
            if (mSocket == null) {
                requireNewConnection = true;
            } else {
                if (!mSocket.isConnected()) {
                    mInputFromServer.close();
                    mOutputToServer.close();
                    mSocket.close();
                    requireNewConnection = true;
                }
            }
            return requireNewConnection;
        }

        public void setTimeOut(int apiTimeOut) throws IOException {
            if (mSocket != null) {
                mSocket.setSoTimeout(apiTimeOut);
            }
        }
    }

    /**
     * Times one send-and-readLine round trip, starting just before sending, and clamps the
     * duration to at least 1 ms. A timeout yields bitrate 0. Any other IOException keeps -1 and
     * congLevel 0. Both cases reset the shared socket.
     */
    private CongResponse invokeTcpRequest(final String request) {

        int networkType = getCurrentNetworkSubType();
        long latency = 0;
        String server = AnaUtils.getCongestionControlServer(mContext);
        int port = AnaUtils.getCongestionControlPort(mContext);
        AnaUtils.getCongestionControlRetryInterval(mContext);
        int apiTimeOut = getReadTimeOutForNetwork(getCurrentNetworkSubType());
        long bitrate = -1;
        long respReceivedTime = 0;
        String response = "";
        long duration = 0;

        ConnectionHandler connman = ConnectionHandler.getInstance();

        long now = System.currentTimeMillis();
        int congLevel = 0;

        try {
            connman.sendRequest(server, port, request, apiTimeOut);
            response = connman.readResponse();
            if (response == null) {
                throw new IOException("connection closed by server");
            }
            respReceivedTime = System.currentTimeMillis();
            congLevel = processResponse(response);
            duration = (respReceivedTime - now);
            if (duration <= 0) duration = 1;

            bitrate = downloadSpeed("tcp", ((response.getBytes().length * 8) * 2), duration, networkType);

        } catch (IOException e) {
            Logger.e("AkaSdkLogger-map", "CngDtctr: invokeTcpRequest(): ", e);
            if (e instanceof SocketTimeoutException) {
                bitrate = 0;
            }
            connman.forceNewSocketCreation();
        }

        return new CongResponse(congLevel, bitrate, duration);
    }

    /**
     * Sends one GET to the configured quality path with the echo parameter and drains the whole
     * body. A 200 or 204 reply yields a bit rate and a response time, and clears the stored
     * failure code and timestamp. Any other code records the code and the current time in SDK
     * preferences. The level returned is always RESULT_RETRY, so HTTP probes never end the ping
     * loop early.
     */
    private CongResponse invokeHttpRequest() {
        int networkType = getCurrentNetworkSubType();
        AnaUtils.getNetworkGen(getCurrentNetworkSubType());
        long bitrate = -1;
        int apiTimeOut = getReadTimeOutForNetwork(networkType);
        long responseTime = -1;
        HttpURLConnection urlConnection = null;
        String urlString = "";
        String httpSuffix = "https://";
        InputStream in = null;

        try {
            String qualityMethod = AnaUtils.getNetworkQualityMethod(mContext);
            if (!mHostNameVerified  || qualityMethod.equals("http"))
                httpSuffix = "http://";

            // The scheme and configured path are set as one encoded path. appendQueryParameter
            // then adds "echo=<digits>" as the query.
            Uri.Builder builder = new Uri.Builder().encodedPath(httpSuffix + AnaUtils.getNetworkQualityUri(mContext));
            builder.appendQueryParameter(PARAM_ECHO, sEchoPayload);

            urlString = builder.toString();
            URL url = new URL(urlString);

            TrafficStats.getUidRxBytes(mContext.getApplicationInfo().uid);
            urlConnection = (HttpURLConnection) url.openConnection();

            String akamaiMobileCon = AkaHttpUtils.getAMCHeaderString(false);
            if (!TextUtils.isEmpty(akamaiMobileCon))
                urlConnection.setRequestProperty("Akamai-Mobile-Connectivity", akamaiMobileCon);

            if (!TextUtils.isEmpty(VocAccelerator.sPackageName))
                urlConnection.setRequestProperty("Akamai-Referrer", VocAccelerator.sPackageName);

            // disable the default akamai log
            urlConnection.setRequestProperty("x-akamai-log", "false");
            // identify requests coming from sdk
            urlConnection.setRequestProperty("x-user-type","sdk");

            if (urlConnection instanceof HttpsURLConnection) {
                // Sent only over HTTPS once a cell key is known. The value is "carrier/key" when a
                // carrier is available, otherwise the key alone.
                if (!TextUtils.isEmpty(mCurrentCellKey)) {
                    String carrier = AnaUtils.getCarrier(mContext);
                    urlConnection.setRequestProperty("Akamai-Cell-Info",
                            TextUtils.isEmpty(carrier) ? mCurrentCellKey : carrier + "/" + mCurrentCellKey);
                }
                if (mHostnameVerifier == null) {
                    mHostnameVerifier = new HostnameVerifier() {
                        @Override
                        public boolean verify(String hostname, SSLSession session) {
                            mHostNameVerified = HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session) ||
                                    HttpsURLConnection.getDefaultHostnameVerifier().verify("a248.e.akamai.net", session);
                            return mHostNameVerified;
                        }
                    };
                }

                if ("production".equals("mock")) {
                    urlConnection = pinCertsForMocking((HttpsURLConnection) urlConnection);
                } else {
                    ((HttpsURLConnection) urlConnection).setHostnameVerifier(mHostnameVerifier);
                }
            }

            // The read timeout, in ms, comes from the generation of the current subtype.
            urlConnection.setReadTimeout(apiTimeOut);
            urlConnection.setUseCaches(false);

            int respCode = urlConnection.getResponseCode();
            SharedPreferences sp = AnaUtils.getSDKSharedPreferences(mContext);
            SharedPreferences.Editor sharedPref = sp.edit();
            if (respCode == HttpURLConnection.HTTP_OK || respCode == HttpURLConnection.HTTP_NO_CONTENT) {
                in = new BufferedInputStream(urlConnection.getInputStream());

                byte[] buffer = new byte[8192];
                int bytes_read, total_bytes = 0;
                while ((bytes_read = in.read(buffer)) != -1) {
                    total_bytes += bytes_read;
                }

                System.nanoTime();

                // Duration comes from two response header values. If either header is missing,
                // Long.parseLong(null) throws, the generic catch runs, and bitrate stays -1.
                long sentReqTime = Long.parseLong(urlConnection.getHeaderField("X-Android-Sent-Millis"));
                long rcvdRespTime = Long.parseLong(urlConnection.getHeaderField("X-Android-Received-Millis"));
                long duration = (rcvdRespTime - sentReqTime);
                // A zero duration becomes 1 ms, so downloadSpeed never divides by zero.
                if (duration == 0) duration = 1;
                TrafficStats.getUidRxBytes(mContext.getApplicationInfo().uid);

                bitrate = downloadSpeed("htp", total_bytes, duration, networkType);
                responseTime = duration;
                sharedPref.remove("last_ping_fail_ec");
                sharedPref.remove("last_ping_fail_ts");
                sharedPref.apply();
            } else {

                sharedPref.putInt("last_ping_fail_ec",respCode);
                sharedPref.putLong("last_ping_fail_ts", System.currentTimeMillis());
                sharedPref.apply();
            }
        } catch (IOException e) {
            // SocketTimeoutException is an IOException. It is mapped to bit rate 0, which
            // hasCongestion treats as congested.
            if (e instanceof SocketTimeoutException) {
                bitrate = 0;
            }
        } catch (Exception e) {
        } finally {
            // The stream is closed and the connection disconnected on every path, so each probe
            // opens its own connection.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) { /* ignore */ }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return new CongResponse(RESULT_RETRY, bitrate, responseTime);

    }

    /**
     * Translate bits into human-readable string representation
     */
    private String displayString(long bits) {
        final long KILO = 1024;
        final long MEGA = KILO * KILO;
        final long GIGA = MEGA * KILO;
        String s = "???";
        if (bits < KILO) {
            s = bits + " bit-sec";
        } else if (bits > KILO && bits < MEGA) {
            s = (bits / KILO) + " Kbit-sec";
        } else if (bits > MEGA && bits < GIGA) {
            s = (bits / MEGA) + " Mbit-sec";
        } else if (bits > GIGA) {
            s = (bits / GIGA) + " Gbit-sec";
        }

        return s;
    }

    /**
     * Checks the generation by substring in the order 2g, 3g, 3.5g, 4g. An unknown generation
     * keeps the fallback. hasCongestion divides the result by 1000.
     */
    private long getHighThreshold(int subtype) {
        long threshold = 0x100000; // =  1,048,576
        String networkType = AnaUtils.getNetworkGen(subtype);

        if (networkType.toLowerCase().contains("2g")) {
            threshold = AnaUtils.getEDGECongHighThreshold(mContext);
        } else if (networkType.toLowerCase().contains("3g")) {
            threshold = AnaUtils.get3GCongHighThreshold(mContext);
        } else if (networkType.toLowerCase().contains("3.5g")) {
            threshold = AnaUtils.getHSPACongHighThreshold(mContext);
        } else if (networkType.toLowerCase().contains("4g")) {
            threshold = AnaUtils.getLTECongHighThreshold(mContext);
        }
        return threshold;
    }

    /**
     * Same lookup as getHighThreshold, but it returns the configured low thresholds and a smaller
     * fallback.
     */
    private long getLowThreshold(int subtype) {
        long threshold = 0x80000; //=  524,288;
        String networkType = AnaUtils.getNetworkGen(subtype);
        if (networkType.toLowerCase().contains("2g")) {
            threshold = AnaUtils.getEDGECongLowThreshold(mContext);
        } else if (networkType.toLowerCase().contains("3g")) {
            threshold = AnaUtils.get3GCongLowThreshold(mContext);
        } else if (networkType.toLowerCase().contains("3.5g")) {
            threshold = AnaUtils.getHSPACongLowThreshold(mContext);
        } else if (networkType.toLowerCase().contains("4g")) {
            threshold = AnaUtils.getLTECongLowThreshold(mContext);
        }
        return threshold;
    }

    /**
     * Returns the smaller of the default window for the current subtype and the cached first
     * buffer size, divided by the elapsed ms. For example, a default of 511104 and a cached 32768
     * over 200 ms give 32768 / 200 = 163.
     */
    private long downloadSpeed(String method, long size, long time, int networkType) {
        long bitrate = getDefaultTcpBufferSize(getCurrentNetworkSubType());
        Long[] sizes = getTcpBufferSize();
        if (sizes.length > 0) {
            if (sizes[0] < bitrate)
                bitrate = sizes[0];
        }


        bitrate = (bitrate) / time;
        return bitrate;
    }

    /**
     * nextInt(9) returns 0 to 8, so the digit 9 never appears.
     */
    private static String randomString(int length) {
        Random r = new Random();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; ++i) {
            sb.append(r.nextInt(9));
        }

        return sb.toString();
    }

    /**
     * Returns three sizes for the current subtype, each scaled by 8, and caches them per subtype.
     * It starts from the default window three times. On API 21 and later it reads
     * LinkProperties.getTcpBufferSizes by reflection from the first connected network of the
     * active type. Earlier versions read a system property instead. The first three comma fields
     * replace the defaults: "4096,87380,..." gives 32768 first. Failures are logged and the
     * defaults are kept. Even defaults are cached.
     */
    private Long[] getTcpBufferSize() {

        int networkType = getCurrentNetworkSubType();
        String subType = Integer.toString(networkType);

        Long[] tcpBufferSizes = null;

        if (mTcpBufferTable.containsKey(subType))
            tcpBufferSizes = mTcpBufferTable.get(subType);
        else {
            long defaultSize = getDefaultTcpBufferSize(networkType);
            tcpBufferSizes = new Long[]{defaultSize, defaultSize, defaultSize};

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                NetworkInfo activeNetwork = mConnectivityManager.getActiveNetworkInfo();
                if (activeNetwork != null && activeNetwork.isConnected()) {
                    for (Network network : mConnectivityManager.getAllNetworks()) {
                        NetworkInfo networkInfo = mConnectivityManager.getNetworkInfo(network);
                        if (networkInfo != null && networkInfo.getType() == activeNetwork.getType() &&
                                networkInfo.isConnected()) {
                            LinkProperties linkProperties = mConnectivityManager.getLinkProperties(network);
                            try {
                                Method getTcpBuffersMethod = linkProperties.getClass().getMethod("getTcpBufferSizes");
                                final String tcpBufferSizeStr = (String) getTcpBuffersMethod.invoke(linkProperties);
                                // rmem = "{in_min},{in_dflt},{in_max},{out_min},{out_dflt},{out_max}
                                if (!TextUtils.isEmpty(tcpBufferSizeStr)) {
                                    String[] tcpBufferSizeStrArr = tcpBufferSizeStr.split(",");
                                    if (tcpBufferSizeStrArr.length > 0) {
                                        tcpBufferSizes[0] = Long.parseLong(tcpBufferSizeStrArr[0]) * 8;
                                        tcpBufferSizes[1] = Long.parseLong(tcpBufferSizeStrArr[1]) * 8;
                                        tcpBufferSizes[2] = Long.parseLong(tcpBufferSizeStrArr[2]) * 8;
                                    }
                                }
                            } catch (Exception e) {
                                Logger.d("AkaSdkLogger-map", "CngDtctr: getTcpBufferSize(): " + e);
                            }
                            // Stops at the first network of the active type, whether or not its
                            // buffer string could be parsed.
                            break;
                        }
                    }
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                String bufferKey = "";
                if (AnaUtils.isWifiConnected(mContext)) {
                    bufferKey = "net.tcp.buffersize.wifi";
                } else if (AnaUtils.isCellularConnected(mContext)) {
                    bufferKey = AnaUtils.getTcpBufferProperty(networkType);
                }
                // An empty key, meaning neither Wi-Fi nor cellular is connected, keeps the
                // defaults.
                if (!TextUtils.isEmpty(bufferKey))
                    try {
                        String tcpBufferSizeStr = AnaUtils.getProperty(bufferKey);
                        // rmem = "{in_min},{in_dflt},{in_max},{out_min},{out_dflt},{out_max}
                        if (!TextUtils.isEmpty(tcpBufferSizeStr)) {
                            String[] tcpBufferSizeStrArr = tcpBufferSizeStr.split(",");
                            if (tcpBufferSizeStrArr.length > 0) {
                                tcpBufferSizes[0] = Long.parseLong(tcpBufferSizeStrArr[0]) * 8;
                                tcpBufferSizes[1] = Long.parseLong(tcpBufferSizeStrArr[1]) * 8;
                                tcpBufferSizes[2] = Long.parseLong(tcpBufferSizeStrArr[2]) * 8;
                            }
                        }
                    } catch (Exception e) {
                        Logger.d("AkaSdkLogger-map", "CngDtctr: getTcpBufferSize(): " + e);
                    }
            }

            // The result is cached even when it only holds defaults, so a later successful lookup
            // for this subtype never happens within the process.
            mTcpBufferTable.put(subType, tcpBufferSizes);
        }

        return tcpBufferSizes;
    }

    /**
     * Callers pass a subtype, so the TYPE_MOBILE comparison matches subtype 0. A non-zero subtype
     * chooses a window by generation, and an unmatched generation keeps the smallest default.
     * Subtype 0 chooses the largest default when Wi-Fi is connected.
     */
    private long getDefaultTcpBufferSize(int networkType) {
        long rwin = DEFAULT_RWIN_2MPBS;
        if (networkType != ConnectivityManager.TYPE_MOBILE) {
            String networkInfo = AnaUtils.getNetworkGen(getCurrentNetworkSubType());
            if (networkInfo.equalsIgnoreCase("4g"))
                rwin = DEFAULT_RWIN_10_30MBPS;
            if (networkInfo.equalsIgnoreCase("3.5g"))
                rwin = DEFAULT_RWIN_2_15MBPS;
            if (networkInfo.equalsIgnoreCase("3g"))
                rwin = DEFAULT_RWIN_1_5MBPS;
            if (networkInfo.equalsIgnoreCase("2g"))
                rwin = DEFAULT_RWIN_2MPBS;
        } else {
            if (AnaUtils.isWifiConnected(mContext))
                rwin = DEFAULT_RWIN_10_30MBPS;
        }
        return rwin;
    }

    /**
     * Trusts only the single X.509 certificate read from the raw resource. It builds a TLS context
     * whose trust manager uses a key store containing just that certificate. It then sets the
     * context's socket factory and the loopback-only host verifier on the connection.
     */
    private HttpsURLConnection pinCertsForMocking(HttpsURLConnection urlConnection) throws
            CertificateException, NoSuchAlgorithmException, IOException, KeyManagementException,
            KeyStoreException {

        // Load CAs from an InputStream
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        InputStream caInput = mContext.getResources().openRawResource(R.raw.map);
        final Certificate ca;
        try {
            ca = cf.generateCertificate(caInput);
            AkaLogger.in("AkaSdkLogger-map", "ca=" + ((X509Certificate) ca).getSubjectDN());
        } finally {
            caInput.close();
        }

        // Create a KeyStore containing our trusted CA and a TrustManager that trusts only it
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null arguments initializes an empty key store, so the one entry added next
        // is its only trusted certificate.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", ca);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);

        // Create an SSLContext that uses our TrustManager
        SSLContext sc = SSLContext.getInstance("TLS");
        sc.init(null, tmf.getTrustManagers(), null);
        urlConnection.setSSLSocketFactory(sc.getSocketFactory());
        NullHostNameVerifier nullHostNameVerifier = new NullHostNameVerifier();
        urlConnection.setHostnameVerifier(nullHostNameVerifier);

        return urlConnection;
    }
}
