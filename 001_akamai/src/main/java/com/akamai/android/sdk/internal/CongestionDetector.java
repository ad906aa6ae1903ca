/*
 * Estimates how congested the current mobile or Wi-Fi link is by timing small probes to a
 * configured server, either as one text line over a reused TCP socket or as an HTTP(S) request.
 * Each probe's round trip becomes a bit-rate figure: the link's TCP buffer size divided by the
 * round-trip time. measureCongestion combines those samples, or an average already held by
 * AnaBitRateCalculator, with per-generation high and low thresholds into a quality code: 0 at or
 * above the high threshold, 2 at or below the low one, 1 in between, and -1 when disabled or
 * unknown. updateStatus stores the code in statusCache and may broadcast it, while getStatus and
 * getNetworkQuality read the cache. buildQueryMessage and measureCongestion share and update the
 * per-cell history, cellKey and last network type between calls.
 */
package com.akamai.android.sdk.internal;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Build;
import android.util.LruCache;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.net.AkaSURLConnection;
import com.akamai.android.sdk.net.AkaURLConnection;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Random;
import java.util.TimeZone;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.http.client.ClientProtocolException;

class CongestionDetector {

    /**
     * Application context taken in the constructor; settings lookups, system services and
     * broadcasts all go through it.
     */
    private Context context;
    /**
     * Number of probes detectCongestion asks for.
     */
    private final int defaultPingCount = 5;
    private final String logTag = "CngDtctr";
    /**
     * Stops a second measurement loop from starting; it is read and written only through the
     * synchronized accessors, so startDetection and detectCongestion see the same value.
     */
    private volatile boolean detecting = false;
    /**
     * The only key used in statusCache; the constructor, resetStatus and updateStatus always put a
     * status under it, and nothing removes it.
     */
    private final String congestionFlagKey = "CongestionFlag";
    /**
     * Created lazily by getInstance.
     */
    private static CongestionDetector instance = null;
    private Hashtable<String, AnaNetworkQualityStatus> statusCache = new Hashtable<String, AnaNetworkQualityStatus>();
    /**
     * Reported by getSummary; -1 stands for no value.
     */
    private long lastTcpRtt = -1;
    private long lastHttpRtt = -1;

    /**
     * Cache of recent bit rate values for the 10 most recent unique serving cells. Key is cellKey and value is a LinkedList of recent
     * bit rate values for the cell.
     */
    private LruCache<String, LinkedList<Long>> cellRttHistory = new LruCache<String, LinkedList<Long>>(10);

    /**
     * Key value for cellRttHistory cache: cell id (or CDMA base station longitude) and network subtype, as cellId-networkSubType.
     */
    private String cellKey = "";

    /**
     * Used to determine if there was a network type change e.g. EDGE -> HSPA
     */
    private int lastNetworkType = -1;
    /**
     * Subtype seen by the previous measurement; buildQueryMessage also overwrites it when it reads
     * a cell location.
     */
    private int lastNetworkSubType = 0;
    private ConnectivityManager connectivityManager;
    /**
     * Forty random digits sent as the echo query parameter of every HTTP probe, generated once
     * when the class loads.
     */
    private static String echoToken = randomDigits(40);
    /**
     * Built on the first HTTPS probe and reused for later ones.
     */
    private HostnameVerifier hostnameVerifier;
    /**
     * TCP buffer sizes per network subtype, keyed by the subtype number as a string; entries are
     * never removed, so each subtype is looked up once.
     */
    private Hashtable<String, Long[]> tcpBufferSizesCache = new Hashtable<String, Long[]>();
    /**
     * Outcome of the most recent check made by the custom hostname verifier; true until a check
     * runs.
     */
    private boolean hostnameVerified = true;

    /**
     * Consulted outside SDK context 2 to decide whether to skip probing and report quality 0.
     */
    TodChecker networkMonitor;

    /**
     * Seeds the cache with a fresh status, so getStatus and getNetworkQuality find an entry before
     * any measurement.
     */
    private CongestionDetector(Context context) {
        this.context = context.getApplicationContext();
        this.statusCache.put(congestionFlagKey, new AnaNetworkQualityStatus());
        this.networkMonitor = new TodChecker(this.context);
        connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Synchronized so that concurrent first calls create one instance; after that the context
     * argument is ignored.
     */
    public static synchronized CongestionDetector getInstance(Context context) {
        if (instance == null) {
            instance = new CongestionDetector(context);
        }

        return instance;
    }

    /**
     * Starts a background loop unless congestion control is off, the SDK context is not 2, or a
     * loop is already running. The thread takes one single-probe measurement, then repeats
     * measurements with the configured probe count. It sleeps the configured number of seconds
     * between rounds while the feature stays enabled and the app is in the foreground.
     */
    public synchronized void startDetection() {
        if (!AnaUtils.isCongestionControlEnabled() || AnaUtils.getSDKContext(context) != 2) {
            return;
        }
        
        if (!isDetecting()) {
            setDetecting(true);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // One quick probe gives a status right away; with a count of 1, its sample
                        // is kept rather than skipped as a warm-up.
                        measureCongestion(1, true);

                        int pingCount = AnaUtils.getNetworkQualityPingCount(context);
                        int thresholdIntervalSec = AnaUtils.getNetworkQualityFrequency(context);

                        //do the ping as long as the ping is enabled and the sdk is in foreground.
                        while (isEnabled() && VocAccelerator.getInstance().isAppInForeground()) {
                            measureCongestion(pingCount, true);
                            // The frequency setting is in seconds, so 30 becomes a 30000 ms sleep.
                            Thread.sleep(thresholdIntervalSec * 1000);
                        }
                    } catch (Exception e) {
                        Logger.e("CngDtctr: startDetection", e);
                    } finally {
                        // Cleared in finally, so an exception cannot leave the flag set and block
                        // every later start.
                        setDetecting(false);
                    }
                }
            }).start();
        }
    }

    private synchronized boolean isDetecting() {
        return detecting;
    }

    private synchronized void setDetecting(boolean detecting) {
        this.detecting = detecting;
    }

    /**
     * Replaces the measured status with a new default one.
     */
    public void resetStatus() {
        this.statusCache.put(congestionFlagKey, new AnaNetworkQualityStatus());
    }
    
    /**
     * Immediately returns a previously measured network quality status.  This method does not wait for a new measurement;
     * a stale status triggers one in the background. The check is non-blocking.
     * 
     * @return Current network quality and additional information about the connection
     * @see AnaNetworkQualityStatus
     */
    public AnaNetworkQualityStatus getStatus() {
        // Never null, because the constructor already put an entry under this key.
        AnaNetworkQualityStatus status = statusCache.get(congestionFlagKey);
        
        // Ensure the measured status remains fresh
        if (System.currentTimeMillis()-status.timeStamp > 60000) {
            // Changes the cached object itself, so getNetworkQuality and callers holding this
            // object see -1 until a new measurement replaces it. For example, a status stamped 61
            // s ago is treated as stale.
            status.networkQuality = -1;
            // If stale, then measure network quality initiates.
            VocAccelerator.getInstance().submitTask(new Runnable() {
                @Override
                public void run() {
                    startDetection();
                }
            });
            
        }
        
        return status;
    }
    
    /**
     * Return the last determined network quality without taking network activity. If unsure use getStatus()
     */
    public int getNetworkQuality() {
        return statusCache.get(congestionFlagKey).networkQuality;
    }
    
    /**
     * This method determines the network quality unless a detection is already running.
     * 
     * @see AnaNetworkQualityStatus
     * @see #getStatus()
     */
    public void detectCongestion() {
        // Runs on the caller's thread with the default probe count and no broadcast; it does
        // nothing while the background loop is active.
        try {
            if (!isDetecting()) {
                measureCongestion(defaultPingCount, false);
            }
        } catch (Exception e) {
            Logger.e("CngDtctr: detectCongestion", e);
        }
    }

    /**
     * Picks the per-probe read timeout in milliseconds. Subtype 0 uses the 4G setting. Otherwise
     * the generation string is matched case-insensitively in the order shown, and anything
     * unmatched keeps 600 ms.
     */
    private int getPingTimeout(int networkType) {
        int timeout = 600; // default value
        String networkGen = AnaUtils.getNetworkGen(networkType);
        if (networkType == 0) {
            timeout = AnaUtils.get4GTestTimeout(context);
        } else if (networkGen.toLowerCase().contains("2g")) {
            timeout = AnaUtils.get2GTestTimeout(context);
        } else if (networkGen.toLowerCase().contains("3g")) {
            timeout = AnaUtils.get3GTestTimeout(context);
        } else if (networkGen.toLowerCase().contains("3.5g")) {
            timeout = AnaUtils.get3_5GTestTimeout(context);
        } else if (networkGen.toLowerCase().contains("4g")) {
            timeout = AnaUtils.get4GTestTimeout(context);
        }
        return timeout;
    }

    /**
     * Produces text such as "-1ms,-1 ms, cong:2".
     */
    public String getSummary() {
        return this.lastTcpRtt + "ms," +
                this.lastHttpRtt + " ms, "
               + "cong:" + this.getNetworkQuality();
    }

    /**
     * Holds one TCP connection shared by all probes. sendRequest opens the connection when needed,
     * readLine reads the reply, and reset drops the connection after an error so that the next
     * probe reconnects.
     */
    private static class ConnectionHandler {
        private Socket socket = null;
        private DataOutputStream writer = null;
        private BufferedReader reader = null;
        private static ConnectionHandler instance = null;

        private final String tag = "ConnectionHandler";

        /**
         * Synchronized lazy creation; every caller shares the same socket state.
         */
        public static synchronized ConnectionHandler getInstance() {
            if (instance == null) {
                instance = new ConnectionHandler();
            }

            return instance;
        }

        /**
         * Returns false without writing when no connection can be opened. Otherwise it writes the
         * request as a single newline-terminated line, which matches the line-based reply read by
         * readLine.
         */
        public boolean sendRequest(String server, int port, String request, int timeoutMS)
                throws IOException {
            if (!openConnection2(server, port, timeoutMS)) {
                return false;
            }

            writer.writeBytes(request + '\n');
            return true;
        }

        /**
         * Blocks until a full line arrives or the socket timeout expires, which throws
         * SocketTimeoutException; it returns null when the peer has closed the stream.
         */
        public String readLine() throws IOException {
            return reader.readLine();
        }

        /**
         * Nulls all three fields even if closing failed, so the next openConnection2 builds a new
         * socket.
         */
        public synchronized void reset() {
            if (socket != null) {
                try {
                    reader.close();
                    writer.close();
                    socket.close();
                } catch (IOException e) {
                    Logger.e(tag + ": forceNewSocketCreation(): ", e);
                }
            }

            reader = null;
            writer = null;
            socket = null;
        }

        /**
         * Reuses the existing socket when there is one. The timeout is applied only when the
         * socket is created, so a later probe's different timeout does not affect a reused socket.
         * An IOException is logged and reported as false.
         */
        public synchronized boolean openConnection2(String server, int port, int timeoutMS) {
            try {
                if (needsNewSocket()) {
                    socket = new Socket(server, port);
                    socket.setSoTimeout(timeoutMS);
                    writer = new DataOutputStream(socket.getOutputStream());
                    reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                }

                return true;
            } catch (IOException e) {
                Logger.e(tag + ": openConnection(): ", e);
            }

            return false;
        }

        /**
         * Creates a socket only when there is none or the current one is not connected.
         * Socket.isConnected stays true after a successful connect, so a peer-closed connection is
         * caught instead by readLine returning null and the reset that follows.
         */
        private boolean needsNewSocket() throws IOException {
            boolean needsNewSocket = false;

            if (socket == null) {
                needsNewSocket = true;
            } else if (!socket.isConnected()) {
                reader.close();
                writer.close();
                socket.close();
                needsNewSocket = true;
            }

            return needsNewSocket;
        }
    }

    /**
     * Reads the global congestion-control switch, not a per-context one.
     */
    private boolean isEnabled() {
        return AnaUtils.isCongestionControlEnabled();
    }

    /**
     * Takes one measurement and stores it through updateStatus. It first records the network type
     * and subtype, clearing the bit-rate calculator when either changed. It returns early with -1
     * when disabled or on Wi-Fi with Wi-Fi checks off, and with 0 when the network monitor delays
     * registration outside SDK context 2. Otherwise it uses the calculator's averages or runs up
     * to pingCount probes, then maps the bit rate onto the subtype's thresholds.
     */
    private void measureCongestion(int pingCount, boolean broadcastStatus) {
        // The setting is in seconds; for example, 2 becomes a 2000 ms pause between probes.
        int pingIntervalMS = AnaUtils.getNetworkQualityPingFrequency(context) * 1000;
        String method = AnaUtils.getNetworkQualityMethod(context);
        PingResult result = new PingResult();
        // Divisor for the running RTT mean; it starts at 1 and is incremented after each positive
        // RTT. For example, RTTs of 120 and 80 give 120/1 = 120, then 200/2 = 100.
        int avgRttDatapoints = 1;
        long averageRtt = -1;
        String networkGen ="";
        int pingAttempts;
        int networkType = -1;
        int congestionQuality = -1;

        AnaBitRateCalculator bitRateCalculator = AnaBitRateCalculator.getInstance(context);
        AnaNetworkQualityStatus qualityStatus = new AnaNetworkQualityStatus();

        long averageBitRate, highThreshold, lowThreshold;

        // Wi-Fi is checked first; the type stays -1 when neither Wi-Fi nor cellular is connected.
        if (AnaUtils.isWifiConnected(this.context)) {
            networkType = ConnectivityManager.TYPE_WIFI;
        } else if (AnaUtils.isCellularConnected(this.context)) {
            networkType = ConnectivityManager.TYPE_MOBILE;
        }
        qualityStatus.networkType = networkType;

        //Update network type and subtype
        int activeSubtype = getActiveSubtype();
        // Compared before the fields are overwritten below, so a change such as EDGE to HSPA
        // discards averages from the old link.
        if ((lastNetworkType != networkType) || (lastNetworkSubType != activeSubtype)) {
            bitRateCalculator.clear();
        }

        lastNetworkSubType = activeSubtype;

        //Update global network type
        lastNetworkType = networkType;

        // Stores the disabled status directly, and updateStatus then stores it again with a
        // timestamp.
        if (!isEnabled()) {
            qualityStatus.networkQuality = -1;
            this.statusCache.put(this.congestionFlagKey, qualityStatus);
            updateStatus(qualityStatus, congestionQuality, (int)averageRtt, networkGen, broadcastStatus);
            return;
        }

        // Outside SDK context 2, the network monitor may suppress probing and report quality 0.
        if (AnaUtils.getSDKContext(this.context) != 2) {
            if (networkMonitor.shouldDelayRegistration()) {
                qualityStatus.networkQuality = 0;
                updateStatus(qualityStatus, congestionQuality, (int)averageRtt, networkGen, broadcastStatus);
                return;
            }
        }

        if (!AnaUtils.isCongestionControlEnabledWifi(this.context) && AnaUtils.isWifiConnected(this.context)) {
            // Wifi is connected and congestion control for wifi connection not set to true
            qualityStatus.networkQuality = -1;
            updateStatus(qualityStatus, congestionQuality, (int)averageRtt, networkGen, broadcastStatus);
            return;
        }

        boolean isAverageCalculated = false;

        // Scaled by 1000 to compare with bit rates from estimateBitRate, which divide buffer bits
        // by milliseconds; the default 1048576 becomes 1048 and the default 524288 becomes 524.
        highThreshold = getHighThreshold(lastNetworkSubType) / 1000;
        lowThreshold = getLowThreshold(lastNetworkSubType) / 1000;
        networkGen = AnaUtils.getNetworkGen(lastNetworkSubType);
        double weightedBitRateChange = 0;
        LinearRegression linearRegression = null;

        // The calculator's averages are used when both are positive; otherwise the probes below
        // provide the values.
        averageBitRate = bitRateCalculator.getAverageBitRate();
        averageRtt = bitRateCalculator.getAverageRTT();
        if (averageBitRate > 0 && averageRtt > 0) {
            isAverageCalculated = true;

        }

        if (!isAverageCalculated) {
            ArrayList<Long> bitRates = new ArrayList<Long>(5);
            ArrayList<Long> timestamps = new ArrayList<Long>(5);
            int rttSum = 0;
            int pingAverageRtt = 0;
            String queryMessage;
            // Each attempt builds a fresh query message, which also refreshes cellKey and the
            // cell's history entry.
            for (pingAttempts = 0; pingAttempts < pingCount; pingAttempts++) {
                try {
                    queryMessage = buildQueryMessage();

                    // NETWORK I/O
                    if (method.equalsIgnoreCase("tcp")) {
                        result = pingViaTcp(queryMessage);
                    } else {
                        result = pingViaHttp();
                    }

                    long pingLatency = result.rtt;
                    //update average rtt
                    if (pingLatency > 0) {
                        rttSum += pingLatency;
                        pingAverageRtt = rttSum / avgRttDatapoints;
                        avgRttDatapoints++;
                    }
                    // A bit rate of 0 comes only from a socket timeout. It is reported at once as
                    // quality 2 and adds no sample, but the loop keeps probing.
                    if (result.bitRate == 0) {
                        //request timed out
                        congestionQuality = 2;
                        updateStatus(qualityStatus, 2, -1, AnaUtils.getNetworkGen(lastNetworkSubType), broadcastStatus);
                    } else if (result.bitRate > 0 &&
                            (pingAttempts > 0 || pingCount == 1)) {
                        bitRates.add(new Long(result.bitRate));
                        timestamps.add(new Long(System.currentTimeMillis() / 1000));

                        // update existing cell/subtype bit rate history
                        if (cellRttHistory.get(cellKey) != null) {
                            LinkedList<Long> rtts = cellRttHistory.get(cellKey);
                            if (rtts.size() == 30) { // max of 30 in a queue
                                rtts.removeFirst();
                            }
                            rtts.addLast(result.bitRate);
                        }
                        // HTTP probes always return 3, so only a TCP reply carrying a positive
                        // cell load can end the loop early.
                        if (result.status != 3) {
                            //server reported a status, use it and stop pinging
                            congestionQuality = result.status;
                            break;
                        }
                        // No pause after the final probe.
                        if (pingAttempts + 1 < pingCount) {
                            Thread.sleep(pingIntervalMS);
                        }
                    }
                } catch (Exception e) {
                    // A failed probe is logged, and the loop continues with the next one.
                    Logger.e(this.logTag + ": hasCongestion(): ", e);
                } // end try/catch

            } // end for
            //fit a regression over the bit rates only when all pings completed without a server reported status (3).
            if (result.status == 3 && pingAttempts >= pingCount) {
                if (bitRates.size() > 0) {
                    linearRegression = new LinearRegression(bitRates, timestamps);

                    if (cellRttHistory.get(cellKey) != null) {
                        LinkedList<Long> rtts = cellRttHistory.get(cellKey);

                        //calculate long term average to see change in bit rates
                        long longTermAvg = averageOf(rtts);
                        if (longTermAvg > 0) {
                            // For example, a regression average of 70 against a long-term average
                            // of 100 gives (70 - 100) / 100 * 100 = -30.0 percent. The long-term
                            // list already includes this round's samples.
                            weightedBitRateChange = ((double)(linearRegression.average - longTermAvg) / longTermAvg) * 100; //change in %
                        }
                    }
                    averageBitRate = linearRegression.average;
                }
            }
            // Becomes 0 when no probe had a positive RTT.
            averageRtt = pingAverageRtt;
        }


        // now base the network congestion on calculated bitRate, high and low thresholds.
        if (averageBitRate > 0) {
            if (averageBitRate >= highThreshold) {
                congestionQuality = 0;
            } else if (averageBitRate <= lowThreshold) {
                congestionQuality = 2;
            } else {
                //here congestion status is unknown. need to deduce based on multiple factors.
                congestionQuality = 1;
                if (!isAverageCalculated) {
                    // Measures how far below the high threshold the rate lies, as a percentage of
                    // the band. With high 1000, low 500 and an average of 600: 400 * 100 / 500 =
                    // 80.
                    long percentSlider = (highThreshold - averageBitRate) * 100 / (highThreshold - lowThreshold);
                    int randomnumber = new Random().nextInt(100);
                    // The checks are ORed, so each band takes its widest chance out of 100 draws:
                    // 41 at 80 or more, 21 from 60 to 79, 6 from 40 to 59, none from 21 to 39, and
                    // 1 at 20 or below.
                    if ((percentSlider >= 80 && randomnumber <= 40) ||
                    (percentSlider >= 60 && randomnumber <= 20) ||
                    (percentSlider >= 40 && randomnumber <= 5) ||
                    (percentSlider <= 20 && randomnumber == 0)
                    ){
                        congestionQuality = 2;
                    }

                    if(congestionQuality == 1) {
                        // A network already marked congested stays congested while the bit rate
                        // falls.
                        if(statusCache.get(congestionFlagKey).networkQuality == 2 &&
                                weightedBitRateChange < 0) {
                            //network previously in congested state and bit rate is dropping, deem network as congested.
                            congestionQuality = 2;
                        }

                        else if(weightedBitRateChange < -30 && linearRegression.slope < -50) {
                            //bit rate down by more than 30% and slope is decreasing faster than 50 per second
                            congestionQuality = 2;
                        } else if(weightedBitRateChange < -60 && linearRegression.slope < 0) {
                            //bit rate down by more than 60% and slope is decreasing
                            congestionQuality = 2;
                        }
                    }
                }
            }
        }

        // Also reached when probes ran but produced no usable rate, in which case the quality is
        // -1 unless set earlier.
        updateStatus(qualityStatus, congestionQuality, (int)averageRtt, networkGen, broadcastStatus);
    }

    /**
     * Broadcasts only when asked to and when the quality differs from the cached one. It then
     * fills in the status, stamps it with the current time so getStatus treats it as fresh for 60
     * s, and makes it the cached entry.
     */
    private void updateStatus(AnaNetworkQualityStatus status, int networkQuality, int rtt, String networkGen, boolean broadcastStatus) {
        // broadcast only when requested and the quality changed
        if (networkQuality != this.statusCache.get(congestionFlagKey).networkQuality &&
            broadcastStatus) {
            Intent otaIntent = AnaStatusHelper.createCongestionStatusIntent(this.context, networkQuality);
            context.sendBroadcast(otaIntent);
        }
        status.networkQuality = networkQuality;
        status.rtt = rtt;
        status.networkSubType = lastNetworkSubType;
        status.networkGen = networkGen;
        status.timeStamp = System.currentTimeMillis();
        statusCache.put(congestionFlagKey, status);

        Logger.dd("NetworkQualityStatus: " + status.toString());

    }

    /**
     * Integer mean, and 0 for an empty list; for example, [100, 90, 95] gives 95.
     */
    private long averageOf(LinkedList<Long> values) {
        long sum = 0, average = 0;

        if (values.size() > 0) {
            for (long val : values) {
                sum += val;
            }
            average = sum / values.size();
        }
        return average;
    }

    /**
     * Reads comma-separated key=value fields and returns 3 unless a Cellload field carries a
     * positive load.
     */
    private int parseServerResponse(String responseText)
            throws NumberFormatException {
        int congestionStatus = 3;

        long serverTime = Calendar.getInstance(TimeZone.getTimeZone("utc")).getTimeInMillis();
        if (responseText != null) {
            for (String param : responseText.split(",")) {
                if (param.startsWith("Cellload")) {
                    // Takes the text after the first '=', so "Cellload=75" gives 75. A field
                    // without '=' or with a non-number throws, and measureCongestion's per-probe
                    // catch logs it.
                    int cellLoad = Integer.parseInt(param.split("=")[1]);
                    // A load of 0 or less leaves the status at 3.
                    if (cellLoad > 0) {
                        //response here updated to compare with thresholds..
                        int highThreshold = AnaUtils.getCongestionControlHighThreshold(this.context);
                        int lowThreshold = AnaUtils.getCongestionControlLowThreshold(this.context);
                        // With a high threshold of 80 and a low one of 40: 85 gives 2, 30 gives 0,
                        // and 60 gives 1.
                        if (cellLoad >= highThreshold) {
                            congestionStatus = 2;
                        } else if (cellLoad <= lowThreshold) {
                            congestionStatus = 0;
                        } else if (cellLoad > lowThreshold && cellLoad < highThreshold) {
                            congestionStatus = 1;
                        }

                    }
                } else if (param.startsWith("ServerTS")) {
                    long timestamp = Long.parseLong(param.split("=")[1]);
                }
            }
        }

        return congestionStatus;
    }

    /**
     * Builds the TCP probe line as comma-separated key=value fields, starting with Message and
     * Vocid. As side effects, it sets lastNetworkSubType and cellKey and creates an empty history
     * list for a newly seen cell key.
     */
    private String buildQueryMessage() {
        StringBuilder queryString = new StringBuilder();
        queryString.append("Message=AVCQ,Vocid=" + AnaUtils.getVocId(this.context));

        try {
            TelephonyManager tm = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
            CellLocation cellLocation = tm.getCellLocation();
            // -1 means unknown; the matching field is left out of the message.
            int cellId = -1, lac = -1;
            String ip = getLocalIpAddress();


            if (cellLocation != null) {
                if (cellLocation instanceof GsmCellLocation) {
                    cellId = ((GsmCellLocation) cellLocation).getCid();
                    if (cellId > -1) {
                        queryString.append(",Cellid=" + cellId);
                    }

                    lac = ((GsmCellLocation) cellLocation).getLac();
                    if (lac > -1) {
                        queryString.append(",Lac=" + lac);
                    }

                    // The GSM key joins the cell id and subtype; for example, cell 1234 on subtype
                    // 13 gives "1234-13".
                    lastNetworkSubType = getActiveSubtype();
                    cellKey = cellId+"-"+lastNetworkSubType;
                    if (cellRttHistory.get(cellKey) == null) {
                        cellRttHistory.put(cellKey, new LinkedList<Long>());
                    }
                } else if(cellLocation instanceof CdmaCellLocation) {
                    cellId = ((CdmaCellLocation) cellLocation).getBaseStationId();
                    int baseLatitude = ((CdmaCellLocation) cellLocation).getBaseStationLatitude();
                    int baseLongitude = ((CdmaCellLocation) cellLocation).getBaseStationLongitude();
                    if (cellId > -1) {
                        queryString.append(",BaseId=" + cellId);
                    }
                    if (baseLatitude > -1) {
                        queryString.append(",BaseLat=" + baseLatitude);
                    }

                    if(baseLongitude > -1) {
                        queryString.append(",BaseLong=" + baseLongitude);
                    }

                    lastNetworkSubType = getActiveSubtype();
                    // The CDMA key uses the base station longitude rather than the base id.
                    cellKey = baseLongitude+"-"+lastNetworkSubType;
                    if (cellRttHistory.get(cellKey) == null) {
                        cellRttHistory.put(cellKey, new LinkedList<Long>());
                    }
                }

            }

            // The address field is added only when an address was found.
            if (ip.length() > 0) {
                queryString.append(",Ip=" + ip);
            }


        } catch (Exception e) {
            // Ignored: the message is sent without the cell location and IP address details.
        }

        return queryString.toString();
    }

    /**
     * Returns 0 when there is no active network, and getDefaultBufferSize treats 0 as a possible
     * Wi-Fi case.
     */
    private int getActiveSubtype() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if(info != null) {
            return info.getSubtype();
        }
        return 0;
    }

    /**
     * Walks every interface and address and keeps the host address of the last non-loopback one,
     * which may be IPv6. It returns an empty string when none is found or enumeration throws
     * SocketException.
     */
    public String getLocalIpAddress() {
        String ipv4 = "";
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        ipv4 = inetAddress.getHostAddress();
                    }
                }
            }

        } catch (SocketException ex) {
            Logger.e(this.logTag + ": " + ex.toString());
        }

        return ipv4;
    }

    /**
     * Result of one probe: status 3 means no server-reported quality; a bit rate of 0 marks a
     * timeout and -1 another failure; RTT is in milliseconds.
     */
    private static final class PingResult {
        int status = -1;
        long bitRate = -1;
        long rtt = -1;

        PingResult() {}

        PingResult(int status, long bitRate, long rtt) {
            this.status = status;
            this.bitRate = bitRate;
            this.rtt = rtt;
        }
    }

    /**
     * Sends the query line over the shared connection and times the reply.
     */
    private PingResult pingViaTcp(String message) {
        int activeSubType = getActiveSubtype();
        long bitRate = -1, rtt = 0;
        String server = AnaUtils.getCongestionControlServer(this.context);
        int port = AnaUtils.getCongestionControlPort(this.context);
        long congestionRetryInterval = AnaUtils.getCongestionControlRetryInterval(this.context);
        int timeoutMS = getPingTimeout(getActiveSubtype());
        String response = "";
        long start = 0, end = 0;
        ConnectionHandler handler = ConnectionHandler.getInstance();

        start = System.currentTimeMillis();
        // A failed probe returns status 0; if it is the last probe, measureCongestion's status-3
        // check fails and no regression is fitted.
        int status = 0;
        try {
            //send message to server
            handler.sendRequest(server, port, message, timeoutMS);
            response = handler.readLine();
            if (response == null) {
                throw new IOException("connection closed by server");
            }
            end = System.currentTimeMillis();

            status = parseServerResponse(response);
            rtt = end-start;
            // Clamped to 1 ms so that estimateBitRate never divides by zero here.
            if(rtt <=0)
                rtt = 1; // avoid rtt becoming zero if its really super fast.
            // The result comes from the buffer size and RTT; for example, 511104 / 200 ms = 2555.
            bitRate = estimateBitRate("tcp", response.getBytes().length * 8 * 2, rtt, activeSubType);
        } catch (IOException e) {
            Logger.e(logTag + ": invokeTcpRequest(): ", e);
            if (e instanceof SocketTimeoutException) {
                bitRate = 0; //Ignore for bit rate calc.
            }
            // Drops the connection so that the next probe opens a new socket.
            handler.reset();
        }
        return new PingResult(status, bitRate, rtt);
    }

    /**
     * Requests the configured URI and times it from the send and receive headers the platform's
     * HTTP stack adds to the response.
     */
    private PingResult pingViaHttp() {
        HttpURLConnection conn = null;
        InputStream inputStream = null;
        int activeSubType = getActiveSubtype();
        AnaUtils.getNetworkGen(getActiveSubtype());
        long bitRate = -1;
        int pingTimeout = getPingTimeout(activeSubType);
        long rtt = -1;
        // HTTPS is used unless the method setting is exactly "http"; measureCongestion sends every
        // method other than "tcp" here.
        String protocol = "https://";

        try {
            // use http when http is configured
            String congestionControlMethod = AnaUtils.getNetworkQualityMethod(this.context);

            if (congestionControlMethod.equals("http")) {
                protocol = "http://";
            }

            Uri.Builder builder = new Uri.Builder().encodedPath(protocol + AnaUtils.getNetworkQualityUri(this.context));
            // The echo token goes into the query string of every request.
            builder.appendQueryParameter("echo", echoToken);
            String url = builder.toString();

            URL my_url = new URL(url);

            TrafficStats.getUidRxBytes(context.getApplicationInfo().uid);

            conn = (HttpURLConnection) my_url.openConnection();

            String anaMobConnHdrValue = VocAccelerator.getInstance().getHeaderString(false);
            if (!TextUtils.isEmpty(anaMobConnHdrValue)) {
                conn.setRequestProperty("Akamai-Mobile-Connectivity",
                        anaMobConnHdrValue);
            }

            if (!TextUtils.isEmpty(VocAccelerator.sPackageName)) {
                conn.setRequestProperty("Akamai-Referrer", VocAccelerator.sPackageName);
            }

            // These two headers are added only when the connection is one of the SDK's own
            // connection classes.
            if (conn instanceof AkaSURLConnection || conn instanceof AkaURLConnection) {
                conn.setRequestProperty("x-akamai-log", "false");
                conn.setRequestProperty("x-user-type", "sdk");
            }

            if (conn instanceof HttpsURLConnection) {
                // Sends the cell key, prefixed with the carrier when known (for example
                // "carrier/1234-13"); it is skipped until a cell location has set cellKey.
                if (!TextUtils.isEmpty(cellKey)) {
                    String carrier = AnaUtils.getCarrier(this.context);
                    String value = (TextUtils.isEmpty(carrier)) ? cellKey : carrier + "/" + cellKey;
                    conn.setRequestProperty("Akamai-Cell-Info", value);
                }

                // The verifier accepts the session when the default verifier accepts either the
                // real host name or the fixed alternate name, and records the outcome in
                // hostnameVerified.
                if (hostnameVerifier == null) {
                    hostnameVerifier = new HostnameVerifier() {
                        @Override
                        public boolean verify(String hostname, SSLSession session) {
                            hostnameVerified = HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session) ||
                                    HttpsURLConnection.getDefaultHostnameVerifier().verify("edge.cdn.example", session);
                            return hostnameVerified;
                        }
                    };
                }
                ((HttpsURLConnection) conn).setHostnameVerifier(hostnameVerifier);
            }

            // Only the read timeout is set; the connect timeout keeps the connection's default.
            conn.setReadTimeout(pingTimeout);
            conn.setUseCaches(false);

            int response = conn.getResponseCode();
            SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(this.context).edit();
            // 200 and 204 count as success, and the body is drained only to count its bytes. Other
            // codes are saved with the current time in shared preferences, and a later success
            // removes them.
            if (response == 200 || response == 204) {

                inputStream = new BufferedInputStream(conn.getInputStream());
                byte[] buffer = new byte[8192];
                int bytesRead = 0;
                int totalBytesRead = 0;

                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    totalBytesRead += bytesRead;
                }

                System.nanoTime();

                // A missing header makes Long.parseLong throw NumberFormatException, which the
                // generic catch absorbs, leaving the bit rate at -1.
                long sentMillis = Long.parseLong(conn.getHeaderField("X-Android-Sent-Millis"));
                long receivedMillis = Long.parseLong(conn.getHeaderField("X-Android-Received-Millis"));
                TrafficStats.getUidRxBytes(context.getApplicationInfo().uid);

                long innetrtt = receivedMillis - sentMillis;
                bitRate = estimateBitRate("htp", totalBytesRead, innetrtt, activeSubType);
                rtt = innetrtt;

                editor.remove("last_ping_fail_ec");
                editor.remove("last_ping_fail_ts");
                editor.apply();
            } else {
                editor.putInt("last_ping_fail_ec", response);
                editor.putLong("last_ping_fail_ts", System.currentTimeMillis());
                editor.apply();
            }
        } catch (ClientProtocolException e) { //eat the exception for the moment
        } catch (IOException e) {
            // Read timed out
            if (e instanceof SocketTimeoutException) {
                bitRate = 0; //Ignore for bit rate calc.
            }
        } catch (Exception e) {
            /*
             * Exception occurred; Could be a java.lang.NullPointerException.
             * Intentionally handled not letting this exception impact app.
             */
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }

        // Always status 3, so HTTP probes never end measureCongestion's loop early.
        return new PingResult(3, bitRate, rtt);
    }

    /**
     * Linear regression over bit rate samples and their timestamps
     */
    private class LinearRegression {

        // Probe results and their timestamps
        private ArrayList<Long> samples;
        private ArrayList<Long> timestamps;

        private int count;
        public double slope;
        public double intercept;

        // Fitted bit rate at the first and last timestamps
        public double firstFitted;
        public double lastFitted;

        // Average of actual samples
        public long average;

        /**
         * Running sums used by the slope and intercept formulas, filled by compute.
         */
        private long sumSamples;
        private long sumTimestamps;
        private long sumCrossProducts;
        private long sumTimestampSquares;

        public LinearRegression(ArrayList<Long> xysamples, ArrayList<Long> timestamps) {
            this.samples = xysamples;
            this.timestamps = timestamps;
            compute();
        }

        private void compute() {
            count = samples.size();

            long samplesSum = 0;
            for (long sample : samples) {
                samplesSum += sample;
            }

            this.average = samplesSum / count;
            this.sumSamples = samplesSum;

            long timestampSum = 0;
            for (long timestamp : timestamps) {
                timestampSum += timestamp;
            }
            this.sumTimestamps = timestampSum;

            sumCrossProducts = sumTimestampSquares = 0;
            for (int i = 0; i < count; i++) {
                sumCrossProducts += (timestamps.get(i) * samples.get(i));
                sumTimestampSquares += (timestamps.get(i) * timestamps.get(i));
            }
            this.slope = computeSlope();
            this.intercept = computeIntercept();
            this.firstFitted = predictFirst();
            this.lastFitted = predictLast();
        }

        /**
         * Slope = (n·Σxy − Σx·Σy) / (n·Σx² − (Σx)²). With one sample, or all samples in the same
         * second, the denominator is 0, so the slope keeps its current field value, which is 0.0
         * on the first compute.
         */
        private double computeSlope() {
            double s = slope;

            try {
                double numerator = (count * sumCrossProducts) - (sumTimestamps * sumSamples);
                double denominator = (count * sumTimestampSquares) - (sumTimestamps * sumTimestamps);

                if (denominator > 0) {
                    s = numerator / denominator;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return s;
        }

        /**
         * Intercept = (Σy − slope·Σx) / n, so the fitted line passes through the mean point.
         */
        private double computeIntercept() {
            return (sumSamples - (slope * sumTimestamps)) / count;
        }

        /**
         * Fitted value at the earliest timestamp.
         */
        private double predictFirst() {
            return slope * timestamps.get(0) + intercept;
        }

        /**
         * Fitted value at the latest timestamp.
         */
        private double predictLast() {
            return slope * timestamps.get(count - 1) + intercept;
        }
    }

    /**
     * Returns the smaller of the default buffer size for the active subtype and the first cached
     * TCP buffer size, divided by the RTT in milliseconds; the result depends only on those
     * values.
     */
    public long estimateBitRate(String protocol, long bitRate, long rtt, int networkSubType) {
        long defaultBW = getDefaultBufferSize(getActiveSubtype());

        Long[] buffers = getTcpBufferSizes();
        if (buffers.length > 0 && buffers[0] < defaultBW) {
            defaultBW = buffers[0];
        }

        // Integer division; for example, 511104 / 200 gives 2555.
        long betterBR = (defaultBW / (rtt));

        return betterBR;
    }

    /**
     * Each character comes from Random.nextInt(9), so it is a digit from 0 to 8.
     */
    static String randomDigits(int length) {
        Random r = new Random();
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < length; i++) {
            result.append(r.nextInt(9));
        }
        return result.toString();
    }

    /**
     * The argument is a network subtype. Unmatched generations keep 1048576, and measureCongestion
     * divides the result by 1000.
     */
    private long getHighThreshold(int networkType) {
        long highThreshold = 1048576L;
        String networkGen = AnaUtils.getNetworkGen(networkType);


        if (networkGen.toLowerCase().contains("2g")) {
            highThreshold = AnaUtils.getEDGECongHighThreshold(this.context);
        } else if (networkGen.toLowerCase().contains("3g")) {
            highThreshold = AnaUtils.get3GCongHighThreshold(this.context);
        } else if (networkGen.toLowerCase().contains("3.5g")) {
            highThreshold = AnaUtils.getHSPACongHighThreshold(this.context);
        } else if (networkGen.toLowerCase().contains("4g")) {
            highThreshold = AnaUtils.getLTECongHighThreshold(this.context);
        }
        return highThreshold;
    }

    /**
     * Like getHighThreshold, with 524288 for unmatched generations.
     */
    private long getLowThreshold(int networkType) {
        long lowThreshold = 524288L;
        String networkGen = AnaUtils.getNetworkGen(networkType);

        if (networkGen.toLowerCase().contains("2g")) {
            lowThreshold = AnaUtils.getEDGECongLowThreshold(this.context);
        } else if (networkGen.toLowerCase().contains("3g")) {
            lowThreshold = AnaUtils.get3GCongLowThreshold(this.context);
        } else if (networkGen.toLowerCase().contains("3.5g")) {
            lowThreshold = AnaUtils.getHSPACongLowThreshold(this.context);
        } else if (networkGen.toLowerCase().contains("4g")) {
            lowThreshold = AnaUtils.getLTECongLowThreshold(this.context);
        }
        return lowThreshold;

    }

    /**
     * Returns three buffer sizes for the active subtype, each starting at the default size. A
     * platform value, when one can be read, replaces them scaled by 8. The result is cached per
     * subtype.
     */
    private Long[] getTcpBufferSizes() {

        int subType = getActiveSubtype();
        String networkType = Integer.toString(subType);

        if (this.tcpBufferSizesCache.containsKey(networkType)) {
            return this.tcpBufferSizesCache.get(networkType);
        }

        //Default buffer sizes.
        long defaultSize = getDefaultBufferSize(subType);

        Long[] actualBS = new Long[]{defaultSize, defaultSize, defaultSize};

        // From Lollipop on, the first connected network of the same type as the active one
        // supplies the buffer string through a method found by reflection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

            if (isConnected) {
                for (Network network : connectivityManager.getAllNetworks()) {
                    NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                    if (networkInfo != null && networkInfo.getType() == activeNetwork.getType() && networkInfo.isConnected()) {
                        LinkProperties prop = connectivityManager.getLinkProperties(network);

                        try {
                            // hidden API, looked up by reflection
                            Method m = prop.getClass().getMethod("getTcpBufferSizes");
                            String tcpBuffers = (String) m.invoke(prop);

                            if (!TextUtils.isEmpty(tcpBuffers)) {
                                String[] bufferSizes = tcpBuffers.split(",");
                                // Fewer than three fields make a later parse throw; the sizes
                                // already assigned stay, and the exception is logged. For example,
                                // "524288,1048576,2097152" gives 4194304 as the first size.
                                if (bufferSizes.length > 0) {
                                    actualBS[0] = Long.parseLong(bufferSizes[0]) * 8;
                                    actualBS[1] = Long.parseLong(bufferSizes[1]) * 8;
                                    actualBS[2] = Long.parseLong(bufferSizes[2]) * 8;
                                }
                            }
                        } catch (Exception e) {
                            Logger.d(logTag + ": getTcpBufferSize(): " + e);
                        }
                        // Stops at the first matching network whether or not its string parsed.
                        break;
                    }
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            // Before Lollipop, the sizes come from a system property chosen by connection type;
            // with neither Wi-Fi nor cellular, the property name stays empty and the defaults
            // remain.
            String propName = "";
            if (AnaUtils.isWifiConnected(this.context)) {
                propName = "net.tcp.buffersize.wifi";
            } else if (AnaUtils.isCellularConnected(this.context)) {
                propName = AnaUtils.getTcpBufferProperty(subType);
            }

            if (!TextUtils.isEmpty(propName)) {
                try {
                    String bufferSizes = AnaUtils.getProperty(propName);
                    if (!TextUtils.isEmpty(bufferSizes)) {
                        String[] bss = bufferSizes.split(",");
                        if (bss.length > 0) {
                            actualBS[0] = Long.parseLong(bss[0]) * 8;
                            actualBS[1] = Long.parseLong(bss[1]) * 8;
                            actualBS[2] = Long.parseLong(bss[2]) * 8;
                        }
                    }
                } catch (Exception e) {
                    Logger.d(logTag + ": getTcpBufferSize(): " + e);
                }
            }
        }

        // Cached even when only the defaults were found, so a failed lookup is not retried for
        // that subtype.
        this.tcpBufferSizesCache.put(networkType, actualBS);

        return actualBS;
    }

    /**
     * The argument only decides between 0 and non-zero; the generation itself comes from the
     * active subtype. For example, 3.5G gives 255552, while subtype 0 gives 511104 on Wi-Fi and
     * otherwise keeps 63888.
     */
    private long getDefaultBufferSize(int subType) {
        //Default buffer sizes.
        long defaultSize = 63888;
        if (subType != 0) {
            String networkGeneration = AnaUtils.getNetworkGen(getActiveSubtype());

            if (networkGeneration.equalsIgnoreCase("4g")) {
                defaultSize = 511104;
            }

            if (networkGeneration.equalsIgnoreCase("3.5g")) {
                defaultSize = 255552;
            }

            if (networkGeneration.equalsIgnoreCase("3g")) {
                defaultSize = 127776;
            }

            if (networkGeneration.equalsIgnoreCase("2g")) {
                defaultSize = 63888;
            }
        } else if (AnaUtils.isWifiConnected(this.context)) { //wifi
            defaultSize = 511104;
        }
        return defaultSize;
    }
}
