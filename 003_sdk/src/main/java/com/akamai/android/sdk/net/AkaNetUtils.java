/*
 * Keeps a snapshot of the device's current network state: transport type ("wifi" or "cell"), Wi-Fi
 * and cellular subtypes, the first DNS server of the active network, and whether that network has
 * an IPv6 address. init must be called with a Context before anything is refreshed. On API 26+ a
 * default-network callback updates the fields on capability and link-property events. Below 26 a
 * CONNECTIVITY_ACTION receiver does the updates, and the fields are filled at once if already
 * connected. Writers group related fields under mLock, but getters read each volatile field on its
 * own without the lock.
 */
package com.akamai.android.sdk.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.util.AnaUtils;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.List;

public class AkaNetUtils {
    private static final String LOG_TAG = "AkaNetUtils";

    /**
     * Injected through the package-private constructor and used for every active-network,
     * network-list and link-property query below.
     */
    private final ConnectivityManager mConnectivityManager;

    /**
     * Guards grouped writes from the receiver, the callback and the initialize methods; it is
     * separate from AkaResolver's own lock.
     */
    private final Object mLock = new Object();

    /**
     * Null until init runs; mapWifiSubType returns "" while it is null.
     */
    private WifiManager mWifiManager;
    /**
     * All state starts empty or false, and the getters return these defaults until the first
     * refresh.
     */
    private transient volatile String mLocalDns = "";
    private transient volatile String mWifiSubType = "";
    private transient volatile String mCellSubType = "";
    private transient volatile String mNetworkType = "";
    private transient volatile boolean mIsIPv6Supported = false;

    /**
     * Only registered below API 26; on newer versions the NetworkCallback is used instead.
     */
    private final NetworkChangeReceiver mReceiver = new NetworkChangeReceiver();


    AkaNetUtils(ConnectivityManager connectivityManager) {
        mConnectivityManager = connectivityManager;
    }

    public void init(Context context) {
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Any exception from registration or the initial fill is swallowed, so the fields keep
        // their defaults.
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                mConnectivityManager.registerDefaultNetworkCallback(new NetworkCallback());
            } else {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                context.getApplicationContext().registerReceiver(mReceiver, intentFilter);
                // When nothing is connected at init, the fields stay at their defaults until the
                // first broadcast arrives.
                if (isNetworkAvail()) {
                    initializeLocalDns();
                    initializeNetworkTypes();
                    initializeIPv6Support();

                }
            }
        } catch (Exception e) {
        }

    }

    /**
     * Refreshes the cached network state on connectivity changes.
     */
    private class NetworkChangeReceiver extends BroadcastReceiver {

        /**
         * On a connected change it refreshes DNS, then types, clears the multipath handler's
         * winner IPs, then refreshes IPv6; an exception at any step skips the steps after it. When
         * disconnected, only DNS, Wi-Fi subtype and IPv6 are reset, and network type and cell
         * subtype keep their last values.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (isNetworkAvail()) {
                    initializeLocalDns();
                    initializeNetworkTypes();
                    VocAccelerator.getInstance().getMultiPathHandler().clearWinnerIps();
                    initializeIPv6Support();
                } else {
                    synchronized (mLock) {
                        mLocalDns = "";
                        mWifiSubType = "";
                        mIsIPv6Supported = false;
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    private boolean isNetworkAvail() {
        NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
        return (info != null && info.isConnected());
    }

    /**
     * This method initializes network type and sub types.
     */
    private void initializeNetworkTypes() {
        // Only Wi-Fi and mobile networks update state; any other active type leaves the previous
        // values untouched.
        NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
        if (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI) {
            synchronized (mLock) {
                mWifiSubType = mapWifiSubType();
                mNetworkType = "wifi";
            }
        } else if (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE) {
            synchronized (mLock) {
                mNetworkType = "cell";
                mCellSubType = AnaUtils.getNetworkGen(info.getSubtype());
            }
        }
    }

    /**
     * This method initializes local dns.
     */
    @SuppressWarnings("unchecked")
    private void initializeLocalDns() {
        // getAllNetworks and getLinkProperties need API 21, so below it mLocalDns is never set and
        // stays "".
        if (Build.VERSION.SDK_INT < 21) {
            return;
        }
        NetworkInfo activeInfo = mConnectivityManager.getActiveNetworkInfo();
        if (activeInfo != null && activeInfo.isConnected()) {
            // Takes the first DNS server from the first connected network whose type matches the
            // active one and whose DNS list is non-empty. If several networks share that type, the
            // getAllNetworks order decides which one wins.
            for (Network network : mConnectivityManager.getAllNetworks()) {
                NetworkInfo info = mConnectivityManager.getNetworkInfo(network);
                if (info != null && info.getType() == activeInfo.getType()) {
                    if (info.isConnected()) {
                        LinkProperties properties = mConnectivityManager.getLinkProperties(network);
                        if (properties != null) {
                            List<InetAddress> dnsList = properties.getDnsServers();
                            if (dnsList != null && !dnsList.isEmpty()) {
                                synchronized (mLock) {
                                    mLocalDns = dnsList.get(0).getHostAddress();
                                }
                                break;//break the for loop
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Wifi sub type derived from the link speed.
     *
     * @return - B, G, N, AC, AD or empty string
     */
    private String mapWifiSubType() {
        if (mWifiManager == null) {
            return "";
        }

        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();

        if (wifiInfo == null) {
            return "";
        }

        int linkSpeed = wifiInfo.getLinkSpeed();

        // Link speed is in Mbps; zero or a negative value (unknown speed) gives "". Example: 11
        // gives "B", 54 gives "G", 300 gives "N".
        if (linkSpeed <= 0) {
            return "";
        } else if (linkSpeed <= 11) {
            return "B";
        } else if (linkSpeed <= 54) {
            return "G";
        } else if (linkSpeed <= 600) {
            return "N";
        } else if (linkSpeed <= 6934) { // up to 6934 Mbps
            return "AC";
        }
        return "AD";
    }

    /**
     * This method is used to get local dns.
     *
     * @return - local dns used for the current connection.
     */
    public String getLocalDns() {
        // Stays "" below API 21 or before a DNS server is seen. AkaResolver treats "" as a signal
        // to fall back to the system resolver.
        return mLocalDns;
    }

    /**
     * This method is used to get wifi sub type.
     *
     * @return - wifi subtype in case of wifi else empty string.
     */
    public String getWifiSubType() {
        return mWifiSubType;
    }

    /**
     * This method is used to get network type.
     *
     * @return - type of the current network.
     */
    public String getNetworkType() {
        // Holds "wifi", "cell" or the initial ""; a disconnect does not clear it.
        return mNetworkType;
    }

    /**
     * This method is used to get cell sub type.
     *
     * @return - cellular subtype in case of cellular else empty string.
     */
    public String getCellSubType() {
        return mCellSubType;
    }


    /**
     * Resets the flag first, so an early return or exception leaves false. It then returns at the
     * first IPv6 address found on a connected network of the active type. ResolverCache.getIp
     * reads this flag to skip AAAA lookups.
     */
    private void initializeIPv6Support() {
        mIsIPv6Supported = false;
        if (Build.VERSION.SDK_INT < 21) {
            return;
        }
        try {
            NetworkInfo activeInfo = mConnectivityManager.getActiveNetworkInfo();
            if (activeInfo != null && activeInfo.isConnected()) {
                for (Network network : mConnectivityManager.getAllNetworks()) {
                    NetworkInfo info = mConnectivityManager.getNetworkInfo(network);
                    if (info != null && info.getType() == activeInfo.getType()) {
                        if (info.isConnected()) {
                            LinkProperties properties = mConnectivityManager.getLinkProperties(network);
                            if (properties != null) {
                                List<LinkAddress> linkAddressList = properties.getLinkAddresses();
                                if (linkAddressList != null && !linkAddressList.isEmpty()) {
                                    for (LinkAddress address : linkAddressList) {
                                        if (address != null && address.getAddress() instanceof Inet6Address) {
                                            synchronized (mLock) {
                                                mIsIPv6Supported = true;
                                            }
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // The flag was already reset to false above, so a failed probe reports no IPv6.
            Logger.dd("AkaNetUtils Exception determining IPv6 support");
        }
    }

    public boolean isIPv6Supported() {
        return mIsIPv6Supported;
    }

    /**
     * API 26+ path. It relies on capability and link-property events for the default network
     * instead of polling.
     */
    @RequiresApi(26)
    private class NetworkCallback extends ConnectivityManager.NetworkCallback {

        @Override
        public void onCapabilitiesChanged(Network network,
                                          NetworkCapabilities networkCapabilities) {
            // Cellular is checked first, so a network reporting both transports is treated as
            // "cell". The cell subtype is only updated when the active NetworkInfo is a connected
            // mobile network; otherwise only the type changes.
            if(networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                synchronized (mLock) {
                    mNetworkType = "cell";
                    NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
                    if(info != null && info.isConnected()&& info.getType() == ConnectivityManager.TYPE_MOBILE) {
                        mCellSubType = AnaUtils.getNetworkGen(info.getSubtype());
                        mWifiSubType = "";
                    }
                }
            } else if(networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                synchronized (mLock) {
                    mNetworkType = "wifi";
                    mWifiSubType = mapWifiSubType();
                    mCellSubType = "";
                }
            }

        }

        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
            // The flag is reset and then set true for each IPv6 address in the loop. The DNS value
            // is only replaced when the new list is non-empty; otherwise the previous server is
            // kept.
            mIsIPv6Supported = false;
            if (linkProperties != null) {
                List<LinkAddress> linkAddressList = linkProperties.getLinkAddresses();
                if (linkAddressList != null && !linkAddressList.isEmpty()) {
                    for (LinkAddress address : linkAddressList) {
                        if (address != null && address.getAddress() instanceof Inet6Address) {
                            synchronized (mLock) {
                                mIsIPv6Supported = true;
                            }
                        }
                    }
                }

                List<InetAddress> dnsList = linkProperties.getDnsServers();
                if (dnsList != null && !dnsList.isEmpty()) {
                    synchronized (mLock) {
                        mLocalDns = dnsList.get(0).getHostAddress();
                    }
                }
            }
        }
    }
}
