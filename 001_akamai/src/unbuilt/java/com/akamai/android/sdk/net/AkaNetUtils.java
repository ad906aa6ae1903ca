/*
 * Keeps a cached description of the device's current network in volatile strings that the getters
 * read without locking: network type, a Wi-Fi standard guessed from link speed, cellular
 * generation and first DNS server. init stores the WifiManager, registers a receiver for
 * connectivity broadcasts and fills the cache once if a network is already connected. Each later
 * broadcast refreshes the cache. All writes happen under a shared lock, and a disconnect clears
 * only the DNS and Wi-Fi subtype.
 */
package com.akamai.android.sdk.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.akamai.android.sdk.util.AnaUtils;

import java.net.InetAddress;
import java.util.List;

/** Class for updating/providing network related information.
 *
 * @see android.net.ConnectivityManager
 *
 * @see android.net.wifi.WifiManager
 *
 * @see <a target="_blank" href="https://developer.android.com/reference/android/net/ConnectivityManager">ConnectivityManager</a>
 *
 * @see <a target="_blank" href="https://developer.android.com/reference/android/net/wifi/WifiManager">WifiManager</a>
 */
public class AkaNetUtils {
    /**
     * Every cached value starts empty and stays empty until an update runs while connected, so
     * callers must accept "".
     */
    private transient volatile String	localDns 			= "";
    private transient volatile String	wifiSubType			= "";
    private transient volatile String 	cellSubType			= "";

    private transient volatile String	networkType			= "";

    /**
     * Only writers synchronize on this lock; readers rely on the fields being volatile.
     */
    private final Object lock = new Object();

    private ConnectivityManager connectivityManager;
    private WifiManager 		wifiManager;

    private final NetworkChangeReceiver receiver = new NetworkChangeReceiver();

    /** Constructor
     *
     * @param connectivityManager ConnectivityManager instance established from current context.
     */
    AkaNetUtils(ConnectivityManager connectivityManager) {
        this.connectivityManager = connectivityManager;
    }

    /** Initialize receivers.
     *
     * @param context Currrent context.
     */
    public void init(Context context) {
        wifiManager =  (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");

        // If registration fails the exception is swallowed, and the cache is filled only by the
        // check below and never refreshed.
        try {
            // Registering on the application context ties the receiver to the app's lifetime
            // rather than to the context passed in.
            context.getApplicationContext().registerReceiver(receiver, filter);
        } catch (Exception e) {
        }

        if(isNetworkConnected()) {
            updateLocalDns();
            updateNetworkType();
        }
    }

    private class NetworkChangeReceiver extends BroadcastReceiver {
        public void onReceive(Context context, final Intent intent) {
            // When no network is connected, networkType and cellSubType keep their last values;
            // only DNS and the Wi-Fi subtype are cleared.
            if(!isNetworkConnected()) {
                synchronized (lock) {
                    localDns = "";
                    wifiSubType = "";
                }
                return;
            }
            updateLocalDns();
            updateNetworkType();
            // Any connected change discards the multipath handler's winner IPs, since they were
            // chosen on the previous network.
            VocAccelerator.getInstance().getMultiPathHandler().clearWinnerIps();
        }
    }

    private boolean isNetworkConnected() {
        NetworkInfo ntwInfo = connectivityManager.getActiveNetworkInfo();
        return ntwInfo != null && ntwInfo.isConnected();
    }

    /**
     * Only Wi-Fi and mobile types are recognized; any other active type, or no connection, leaves
     * all three fields unchanged. Switching to Wi-Fi does not clear cellSubType.
     */
    private void updateNetworkType() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            synchronized (lock) {
                wifiSubType = getWifiStandard();
                networkType = "wifi";
            }
        } else if (networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            synchronized (lock) {
                networkType = "cell";
                cellSubType = AnaUtils.getNetworkGen(networkInfo.getSubtype());
            }
        }
    }

    private void updateLocalDns() {
        // getAllNetworks and LinkProperties need API 21, so on older devices localDns keeps
        // whatever value it already had.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnected()) {
                // Scans for a connected network of the same type as the active one and takes the
                // first DNS server of the first such network that has any. If none qualify, the
                // old value remains.
                for (Network network : connectivityManager.getAllNetworks()) {
                    NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                    if (networkInfo != null && networkInfo.getType() == activeNetwork.getType()) {
                        if (networkInfo.isConnected()) {
                            LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
                            if (linkProperties != null) {
                                List<InetAddress> dnsServers = linkProperties.getDnsServers();
                                if (dnsServers != null && !dnsServers.isEmpty()) {
                                    synchronized (lock) {
                                        localDns = dnsServers.get(0).getHostAddress();
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private String getWifiStandard() {
        if(wifiManager != null) {
            WifiInfo info = wifiManager.getConnectionInfo();
            if(info != null) {
                // Link speed is in Mbps and is mapped to a standard by upper bounds. For example,
                // 72 gives N, 866 gives AC, 11 gives B and 7000 gives AD. Zero or a negative
                // (unknown) speed falls through to the empty result.
                int linkspeed = info.getLinkSpeed();
                if(linkspeed > 0) {
                    if(linkspeed <= 11) {
                        return "B";
                    } else if(linkspeed <= 54) {
                        return "G";
                    } else if(linkspeed <= 600) {
                        return "N";
                    } else if(linkspeed <= 6934) {
                        return "AC";
                    } else {
                        return "AD";
                    }
                }
            }
        }

        return "";
    }

    /** Function to obtain the DNS server of the device's active network.
     *
     * @return Address of the active network's first DNS server. Can be empty.
     */
    public String getLocalDns() {
        return localDns;
    }

    /** Function to obtain device's wifi type, if exists.
     *
     * @return Device's wifi type. Can be empty. Possible values: B, G, N, AC, AD
     */
    public String getWifiSubType() {
        return wifiSubType;
    }

    /** Function to obtain device's network type.
     *
     * @return Device's network type. Can be empty. Possible values: wifi, cell
     */
    public String getNetworkType() {
        return networkType;
    }

    /** Function to get the cellular network generation, if exists.
     * @return network generation
     */
    public String getCellSubType() {
        return cellSubType;
    }
}
