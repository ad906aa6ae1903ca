/*
 * Decides which URLs take part in multi-path racing, and remembers the IP that won for each host
 * for a limited time. It also tracks hosts whose race is still running and picks a race method
 * from the current network quality. URL patterns come from the SDK's shared preferences as a JSON
 * array of regular expressions and are recompiled only when that string changes. The winner and
 * in-progress maps are concurrent maps, so separate threads can record and read race results.
 */
package com.akamai.android.sdk.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.internal.AkaConstants;
import com.akamai.android.sdk.internal.AkaNetworkQualityHandler;
import com.akamai.android.sdk.internal.AnaNetworkQualityStatus;
import com.akamai.android.sdk.util.AnaUtils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;

@SuppressWarnings("WeakerAccess")
public class AkaMultiPathHandler {
    private final static String LOG_TAG = "MPathHandler";
    private final static String LOG_TAG_MAP = "AkaSdkLogger-map";
    private final Context mContext;
    private final CopyOnWriteArrayList<Pattern> mPatternList;
    private final ConcurrentHashMap<String, WinnerIP> mWinningIP;
    private final ConcurrentHashMap<String, String> mInProgressRaces;
    private final SharedPreferences mPreferences;
    /**
     * Last pattern string loaded. Because it starts as "", an empty or absent preference is
     * skipped on the first load and leaves no patterns.
     */
    private String mPrefs_urlList = "";
    private static final int METHOD_CANCEL_LOSER = 0;
    public static final int METHOD_DOWNLD_ALL = 1;
    public static final int METHOD_USE_WINNING_IP = 2;
    public static final int METHOD_GHOST_ABORT = 3;
    public static final int METHOD_NO_DISTINCT_IP = 4;

    public AkaMultiPathHandler(Context context) {
        mContext = context.getApplicationContext();
        mPreferences = AnaUtils.getSDKSharedPreferences(mContext);
        mPatternList = new CopyOnWriteArrayList<>();
        mWinningIP = new ConcurrentHashMap<>();
        mInProgressRaces = new ConcurrentHashMap<>();
        initPatterns();
    }

    /**
     * The cached string is updated before parsing, so a malformed value is not parsed again until
     * the preference changes. The list is cleared only after the array parses, so a bad array
     * keeps the previous patterns, and each bad regex entry is logged and skipped on its own.
     */
    public synchronized void initPatterns() {
        String patternList = mPreferences.getString("url_list", "");
        if (patternList.equals(mPrefs_urlList)) return;
        mPrefs_urlList = patternList;
        try {
            JSONArray urlList = new JSONArray(patternList);
            mPatternList.clear();
            for (int i = 0; i < urlList.length(); i++) {
                String url4reg = "";
                try {
                    url4reg = urlList.getString(i);
                    mPatternList.add(Pattern.compile(url4reg));
                } catch (Exception e) {
                    Logger.e(LOG_TAG_MAP, LOG_TAG + ": Invalid pattern: " + url4reg, e);
                }
            }
        } catch (Exception e) {
            Logger.e(LOG_TAG_MAP, LOG_TAG + ": initPattern", e);
        }
    }

    public String getCompiledPatternList() {
        if (mPatternList != null) {
            // Renders the patterns in list form, such as "[a, b]", or "[]" when none loaded.
            return mPatternList.toString();
        } else {
            return "";
        }
    }

    /**
     * Immutable winner record holding the IP, its expiry in epoch milliseconds, and the IP type
     * given by the caller.
     */
    protected class WinnerIP {
        final String ip;
        final long expiry;
        final int ipType;

        WinnerIP(String ip, long expiry, int ipType) {
            this.ip = ip;
            this.expiry = expiry;
            this.ipType = ipType;
        }
    }

    void addWinner(String domain, String ip, int ipType) {
        // stickyTime is in seconds, so 300 gives an expiry 300,000 ms from now. Zero or a negative
        // value stores nothing and leaves any earlier winner for the domain in place.
        int stickyTime = mPreferences.getInt("stickyTime", AkaConstants.SETTINGS_MULTIPATH_DEFAULT_STICKINESS_INTERVAL);
        if (stickyTime > 0) {
            mWinningIP.put(domain, new WinnerIP(ip, System.currentTimeMillis() +
                    TimeUnit.SECONDS.toMillis(stickyTime), ipType));
        }
    }

    WinnerIP getWinningIp(String host) {
        WinnerIP item = mWinningIP.get(host);
        // Absent, empty-IP and expired entries all give null. Expired entries stay in the map
        // until overwritten or removed, and an entry expiring exactly now still counts.
        if (item != null &&
                (!TextUtils.isEmpty(item.ip)) &&
                (item.expiry >= System.currentTimeMillis())) {
            return item;
        }
        return null;
    }

    void markRaceInProgress(String host) {
        try {
            mInProgressRaces.put(host, host);
        } catch (Exception e) {
            Logger.dd(LOG_TAG_MAP, "unable to mark race in progress " + e.getMessage());
        }
    }

    boolean isRaceInProgress(String host) {
        try {
            // On ConcurrentHashMap, contains tests values, not keys; markRaceInProgress stores the
            // host as its own value, so this finds it.
            return mInProgressRaces.contains(host);
        } catch (Exception e) {
            Logger.dd(LOG_TAG_MAP, "unable to check race in progress " + e.getMessage());
            return false;
        }
    }

    void clearRaceInProgress(String host) {
        try {
            mInProgressRaces.remove(host);
        } catch (Exception e) {
            Logger.dd(LOG_TAG_MAP, "unable to remove host from set " + e.getMessage());
        }
    }

    void clearWinnerIps() {
        mWinningIP.clear();
    }

    void removeWinningIp(String host) {
        mWinningIP.remove(host);
    }

    boolean match(String url) {
        if (!mPatternList.isEmpty()) {
            for (Pattern pattern : mPatternList) {
                // find matches anywhere in the URL, so a pattern need not cover the whole URL;
                // with no patterns the method returns false.
                if (pattern.matcher(url).find()) {
                    return true;
                }
            }
        }
        return false;
    }

    int selectMethod() {
        AnaNetworkQualityStatus networkQuality =
                AkaNetworkQualityHandler.getNetworkQuality(mContext);
        // Network type 0 is mobile; other types download on all paths
        if (networkQuality.networkQuality != 0) {
            // Any nonzero networkQuality takes precedence over type and subtype and cancels the
            // loser.
            return METHOD_CANCEL_LOSER;
        } else if (networkQuality.networkType == 0 &&
                (networkQuality.networkSubType != 0 && AnaUtils.is3GAndAbove(
                        mContext, networkQuality.networkSubType))) {
            // A mobile network with a nonzero subtype rated 3G or above downloads on all paths. A
            // mobile network with subtype 0 or below 3G falls to the next branch and cancels the
            // loser.
            return METHOD_DOWNLD_ALL;
        } else if (networkQuality.networkType == 0) {
            return METHOD_CANCEL_LOSER;
        } else {
            return METHOD_DOWNLD_ALL;
        }
    }
}
