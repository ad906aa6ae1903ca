/*
 * Decides whether prefetch downloads may run by turning device state (connectivity, battery,
 * charging), SDK shared preferences and cache fill into integer policy codes, where POLICY_OK
 * means go ahead. isDownloadPermitted gives the general verdict. isDownloadPermittedForSize checks
 * one item against cache space, the priority-per-network rule and the daily byte quota. Quota
 * usage lives in shared preferences, either under legacy single-counter keys or under per-network
 * wifi/cellular keys, chosen by the use_new_quota_values flag. updateDayUsage adds bytes after a
 * download, and first calls verifyDayUsageTimestamp, which zeroes the counters when the UTC day
 * has changed.
 */
package com.akamai.android.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.util.AnaDiskUtils;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.util.Calendar;
import java.util.TimeZone;

public class AnaDownloadPolicyManager {

    /** network preferences */
    public static final int WIFI_ONLY = 1;
    /**
     * Values of the network_preference setting, which is stored as a string and parsed. The
     * default 0, or any value not listed here, matches no case in isDownloadPermitted and leaves
     * the network step at POLICY_OK.
     */
    public static final int WIFI_AND_CELLULAR = 2;
    public static final int WIFI_AND_CELLULAR_WHEN_CHARGING = 3;
    public static final int NO_DOWNLOAD = 4;
    public static final int WIFI_AND_3G = 5;
    public static final int CELLULAR_ONLY = 6;

    /** Content relevance preferences */
    public static final int CONTENT_RELEVANCE_HIGH = 1;
    /**
     * Values of the content_relevance setting. isAcceptedPriority accepts any priority for LOW and
     * rejects every priority for a value outside 1 to 3.
     */
    public static final int CONTENT_RELEVANCE_MEDIUM = 2;
    public static final int CONTENT_RELEVANCE_LOW = 3;

    /** Priority to content relevance mapping */
    public static final int PRIORITY_HIGH_MAX = 4;
    /**
     * Inclusive upper bounds of the media priority bands: priorities 1 to 4 pass HIGH relevance
     * and priorities up to 7 pass MEDIUM. Priorities above PRIORITY_LOW_MAX are kept off cellular
     * by isAllowedOnCurrentNetwork.
     */
    public static final int PRIORITY_MED_MAX = 7;
    public static final int PRIORITY_LOW_MAX = 10;

    /** Cache heuristics */
    public static final int CACHE_FULL_PERCENTAGE = 99; // Percent
    /**
     * Not final, because isCacheAtThreshold raises it to 90 for one product flavor. Since the
     * field is static, that change holds for every instance for the rest of the process.
     */
    public static int CACHE_AT_THRESHOLD_PERCENTAGE = 80; // Percent
    public static final int CACHE_SAFE_LIMIT_PERCENTAGE = 50; // Percent

    /** Policy decisions */
    public static final int POLICY_OK = 0;
    /**
     * Result codes of the permission checks; getPolicyDescription turns each one into a log label.
     */
    public static final int POLICY_LOW_BATTERY = 1;
    public static final int POLICY_NO_WIFI = 2;
    public static final int POLICY_NOT_CHARGING = 3;
    public static final int POLICY_CACHE_FULL = 4;
    public static final int POLICY_NO_NETWORK = 5;
    public static final int POLICY_TOD_NOT_ALLOWED = 6;
    public static final int POLICY_DOWNLOAD_NOT_PERMITTED = 7;
    public static final int POLICY_DAY_LIMIT_REACHED = 8;
    public static final int POLICY_INVALID_PRIORITY_FOR_CELL = 9;
    public static final int POLICY_DAY_RESIDUAL_LIMIT_REACHED = 10;

    private static String logTag = "AnaDownloadPolicyManager";

    /**
     * Default value for prefetch limit.
     */
    public static final int PREFETCH_LIMIT_DEFAULT = 3;

    private Context context;
    /**
     * Used only for its shouldDelayRegistration answer in the cellular time-of-day check of
     * isDownloadPermitted.
     */
    private TodChecker dataUsageMonitor;

    public AnaDownloadPolicyManager(final Context context) {
        this.context = context;
        this.dataUsageMonitor = new TodChecker(this.context);
    }

    /**
     * Maps a policy code to a short label for logging; any code outside 0 to 10 gives "UNKNOWN".
     */
    static String getPolicyDescription(final int policy_code) {
        switch (policy_code) {
            case POLICY_OK:
                return "OK";
            case POLICY_LOW_BATTERY:
                return "Low Battery";
            case POLICY_NO_WIFI:
                return "No WiFi";
            case POLICY_NOT_CHARGING:
                return "Not Charging";
            case POLICY_CACHE_FULL:
                return "Cache Full";
            case POLICY_NO_NETWORK:
                return "No Network";
            case POLICY_TOD_NOT_ALLOWED:
                return "TOD Not Allowed";
            case POLICY_DOWNLOAD_NOT_PERMITTED:
                return "Download not permitted";
            case POLICY_DAY_LIMIT_REACHED:
                return "Day limit reached";
            case POLICY_INVALID_PRIORITY_FOR_CELL:
                return "Invalid Priority for Cell";
            case POLICY_DAY_RESIDUAL_LIMIT_REACHED:
                return "Day residual limit reached";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * @return returns one of the policy error codes defined, POLICY_OK equals success.
     */
    public int isDownloadPermitted() {

        int returnCode = POLICY_OK;

        SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(context);
        // Integer.parseInt throws NumberFormatException if the stored string is not a whole
        // number. A missing setting yields 0, which matches no case in the switch below.
        int networkPreferences = Integer.parseInt(prefs.getString(
                "network_preference", "0"));

        // With no connected active network, the switch and the time-of-day check are skipped and
        // the code becomes POLICY_NO_NETWORK. The battery and skip_policy steps below can still
        // replace it.
        if (isNetworkAvailable()) {

            switch (networkPreferences) {

                case WIFI_ONLY:

                    if (!AnaUtils.isWifiConnected(context)) {

                        returnCode = POLICY_NO_WIFI;

                    }

                    break;

                case WIFI_AND_3G:

                    if (AnaUtils.is3GAndAbove(context, 0) || AnaUtils.isWifiConnected(context)) {

                        returnCode = POLICY_OK;

                    } else {

                        returnCode = POLICY_NO_NETWORK;

                    }

                    break;

                case WIFI_AND_CELLULAR:

                    if (!AnaUtils.isCellularConnected(context)
                            && !AnaUtils.isWifiConnected(context)) {

                        returnCode = POLICY_NO_NETWORK;

                    } else {

                        returnCode = POLICY_OK;

                    }

                    break;

                case WIFI_AND_CELLULAR_WHEN_CHARGING:

                    if (!AnaUtils.isBatteryCharging(context)) {

                        returnCode = POLICY_NOT_CHARGING;

                    } else {

                        if (!AnaUtils.isCellularConnected(context)
                                && !AnaUtils.isWifiConnected(context)) {

                            returnCode = POLICY_NO_NETWORK;

                        } else {
                            returnCode = POLICY_OK;
                        }

                    }

                    break;

                case CELLULAR_ONLY:

                    // Fails while wifi is connected, even if cellular is up as well.
                    if (!AnaUtils.isWifiConnected(context) && AnaUtils.isCellularConnected(context)) {
                        returnCode = POLICY_OK;
                    } else {
                        returnCode = POLICY_NO_NETWORK;
                    }

                    break;
                case NO_DOWNLOAD:
                    returnCode = POLICY_DOWNLOAD_NOT_PERMITTED;
                    break;
                default:
                    break;

            }

            // check for TOD
            if (returnCode == POLICY_OK) {
                // Reached only with POLICY_OK, and only on cellular without wifi. The download is
                // refused as POLICY_TOD_NOT_ALLOWED when the TodChecker reports no delay and
                // either congestion control is off or getSDKContext returns 2. On wifi this step
                // never blocks.
                if (!AnaUtils.isWifiConnected(context)) {
                    if (AnaUtils.isCellularConnected(context)) {
                        if (!dataUsageMonitor.shouldDelayRegistration()) {
                            if (!AnaUtils.isCongestionControlEnabled()
                                    || AnaUtils.getSDKContext(context) == 2) {
                                returnCode = POLICY_TOD_NOT_ALLOWED;
                            }
                        }
                    }
                }
            }
        } else {
            returnCode = POLICY_NO_NETWORK;
        }

        // The battery rules run after the steps above and overwrite any earlier code, including a
        // network failure. When not charging and charging is required, the result is
        // POLICY_NOT_CHARGING; otherwise a level below prefetch_battery_level gives
        // POLICY_LOW_BATTERY. While charging, neither rule applies. Example: preference "20",
        // level 15, not charging and charging not required gives POLICY_LOW_BATTERY.
        if (!AnaUtils.isBatteryCharging(context)) {
            if (AnaUtils.isBatteryChargingNeededForPreFetch(context)) {
                returnCode = POLICY_NOT_CHARGING;
            } else {
                int batteryLevelPreferences = Integer.parseInt(prefs.getString(
                        "prefetch_battery_level", "0"));
                int batteryLevel = AnaUtils.getBatteryLevel(context);
                if (batteryLevel < batteryLevelPreferences) {
                    returnCode = POLICY_LOW_BATTERY;
                }
            }
        }

        // check if policy is disabled
        if (prefs.getBoolean("skip_policy", false)) {
            // skip_policy forces POLICY_OK over every result above, so this must stay the last
            // step.
            returnCode = POLICY_OK;
        }

        return returnCode;

    }

    /**
     * Method to return whether a download is permitted, based on cache space, the current network,
     * media priority and the daily quota.
     *
     * @param sizeInBytes bytes to download
     * @return POLICY_OK if download is permitted, otherwise one of the policy error codes
     */
    protected int isDownloadPermittedForSize(long sizeInBytes, AnaFeedItem item, String path) {

        int returnCode = POLICY_OK;

        // The checks run in a fixed order and the first failure wins: first cache space for
        // sizeInBytes at path, then the priority-per-network rule. Only then does the daily quota
        // run, and its code (OK or a limit code) becomes the result.
        if (!AnaDiskUtils.isCacheStorageAvailable(sizeInBytes, path, context, true)) {

            returnCode = POLICY_CACHE_FULL;

            // Return true when the download can begin based on the availability of the network and
            // priority
        } else if (isAllowedOnCurrentNetwork(item)) {

            returnCode = checkDailyQuota(sizeInBytes, item);

        } else {
            returnCode = POLICY_INVALID_PRIORITY_FOR_CELL;
        }

        return returnCode;
    }

    /**
     * Method that matches the configured content relevance to media priorities.
     *
     * @param priority the media priority
     * @return - true if the media priority matches the content relevance defined (LOW=3 by default)
     */
    protected boolean isAcceptedPriority(final int priority) {
        boolean rv = false;
        // Example: with content_relevance "2" (MEDIUM), priority 6 returns true and priority 8
        // returns false. Under "1", priority 5 is rejected. The setting defaults to LOW, which
        // accepts any priority.
        final int rel = Integer.parseInt(AnaUtils.getSDKSharedPreferences(context).getString(
                "content_relevance",
                Integer.toString(CONTENT_RELEVANCE_LOW)));

        if (rel == CONTENT_RELEVANCE_HIGH) {
            if (priority <= PRIORITY_HIGH_MAX) {
                rv = true;
            }
        } else if (rel == CONTENT_RELEVANCE_MEDIUM) {
            if (priority <= PRIORITY_MED_MAX) {
                rv = true;
            }
        } else if (rel == CONTENT_RELEVANCE_LOW) {
            rv = true;
        }

        return rv;
    }

    /**
     * Returns true if cache usage is at 50% or lower
     */
    protected boolean isCacheAtSafeLimit() {

        // Example with the default 3 GB limit: 1.5 GB used is 50% and still counts as safe.
        return (getCacheUsagePercentage() <= CACHE_SAFE_LIMIT_PERCENTAGE);
    }

    /**
     * Method to determine the cache usage against the configured limit
     *
     * @return - true if cache usage is at or above the cache threshold
     */
    public boolean isCacheAtThreshold() {
        String flavour = AnaUtils.getProductFlavor(context);
        if (flavour.equalsIgnoreCase("qantas_trial")) {
            CACHE_AT_THRESHOLD_PERCENTAGE = 90;
        }
        // At the default 80%, 2.4 GB used against a 3 GB limit is at the threshold.
        return (getCacheUsagePercentage() >= CACHE_AT_THRESHOLD_PERCENTAGE);
    }

    /**
     * @return current cache usage to total configured percent
     */
    private float getCacheUsagePercentage() {

        float retVal = 0;
        float totalUsed; // bytes
        float gbLimit; // gb
        // Binary gigabyte (2^30 bytes). prefetch_storage_limit is given in these units and may be
        // fractional, because it is parsed as a float.
        float gb = 1.0f * 1024 * 1024 * 1024; // 1GB
        // get the path to the cache
        String path = VocUtils.getMediaPath(context, null);
        // Get the reference to cache shredprefernce object and find out the limit size set by
        // client
        SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(context);

        // get used disk space
        totalUsed = AnaDiskUtils.usedMemory(path);
        // get config'd limit (gb)
        gbLimit =
                Float.parseFloat(prefs.getString(
                        "prefetch_storage_limit",
                        Integer.toString(PREFETCH_LIMIT_DEFAULT)))
                        * gb;
        // Example: 1.5 GB used with limit "3" gives 1.5 / 3 * 100 = 50. A limit of 0 makes the
        // float division give Infinity, or NaN when nothing is used; with NaN, both threshold
        // comparisons are false.
        retVal = totalUsed / gbLimit * 100.0f;

        return retVal;

    }

    protected boolean isNetworkAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, so null counts as
        // offline. A network that is present but still connecting also fails.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        return isConnected;
    }

    /**
     * Adds the downloaded bytes to the daily quota usage of the current network.
     */
    protected void updateDayUsage(long sizeInBytes) {

        SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(context);
        SharedPreferences.Editor e = prefs.edit();
        // Runs first, so that a stale count from a previous day is zeroed before bytes are added
        // to it.
        verifyDayUsageTimestamp();
        Calendar today = Calendar.getInstance(TimeZone.getTimeZone("utc"));
        // getTimeInMillis is epoch milliseconds whatever the zone, so ts is simply the current
        // instant.
        long ts = today.getTimeInMillis();
        // A size of zero or less changes nothing.
        if (sizeInBytes > 0) {

            if (!prefs.getBoolean("use_new_quota_values", false)) {
                // Legacy mode keeps a single counter. With an empty or unrecognised quota type,
                // nothing is counted and the timestamp is not moved.
                String quotaType = prefs.getString("daily_quota_type", "");
                if (quotaType.length() > 0) {
                    long currentQuotaUse = prefs.getLong("daily_quota_usage", 0);
                    if (quotaType.equals("APPLY_TO_CELLULAR_ONLY")) {
                        // A cellular-only quota counts bytes only while cellular is up and wifi is
                        // not.
                        if (!AnaUtils.isWifiConnected(context)
                                && AnaUtils.isCellularConnected(context)) {
                            currentQuotaUse += sizeInBytes;
                            e.putLong("daily_quota_usage", currentQuotaUse);
                            // set last used timestamp
                            e.putLong("daily_quota_ts", ts);
                            e.apply();
                        }
                    } else if (quotaType.equals("APPLY_TO_CELLULAR_AND_WIFI")) {
                        currentQuotaUse += sizeInBytes;
                        e.putLong("daily_quota_usage", currentQuotaUse);
                        // set last used timestamp
                        e.putLong("daily_quota_ts", ts);
                        e.apply();
                    }
                }
            } else {
                // New mode charges wifi first when both networks are connected. With neither
                // connected, apply commits an empty edit and the timestamp stays as it was.
                if (AnaUtils.isWifiConnected(context)) {
                    long currentWifiQuotaUse =
                            prefs.getLong("daily_quota_usage_wifi", 0);
                    currentWifiQuotaUse += sizeInBytes;
                    e.putLong("daily_quota_usage_wifi", currentWifiQuotaUse);
                    // set last used timestamp
                    e.putLong("daily_quota_ts", ts);
                } else if (AnaUtils.isCellularConnected(context)) {
                    long currentCellularQuotaUse =
                            prefs.getLong("daily_quota_usage_cellular", 0);
                    currentCellularQuotaUse += sizeInBytes;
                    e.putLong("daily_quota_usage_cellular",
                            currentCellularQuotaUse);
                    // set last used timestamp
                    e.putLong("daily_quota_ts", ts);
                }
                e.apply();
            }

        }

    }

    /**
     * Returns POLICY_OK unless the selected counter plus the new bytes would reach the quota. A
     * quota of -1, the stored default, means there is no limit.
     */
    private int checkDailyQuota(long mediaSizeInBytes, AnaFeedItem item) {
        // calculate daily usage limit
        long quota = -1;
        long quotaUse = 0;
        int resultValue = POLICY_OK;
        int failureValue = POLICY_DAY_LIMIT_REACHED;
        boolean isQuotaSuccess = true;
        String quotaType = "";

        SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(context);
        boolean useNewQuotaValues =
                prefs.getBoolean("use_new_quota_values", false);

        int downloadedManifestSize =
                prefs.getInt("daily_manifest_count", 0);

        if (!useNewQuotaValues) {
            quotaType = prefs.getString("daily_quota_type", "");
            quota = prefs.getLong("daily_download_quota", -1);
            quotaUse = prefs.getLong("daily_quota_usage", 0);
        } else {
            // In new mode, if neither wifi nor cellular is connected, the quota stays -1 and the
            // check passes.
            if (AnaUtils.isWifiConnected(context)) {
                quota = prefs.getLong("daily_wifi_quota", -1);
                quotaUse = prefs.getLong("daily_quota_usage_wifi", 0);
                quotaType = "wifi";
            } else if (AnaUtils.isCellularConnected(context)) {
                quota = prefs.getLong("daily_cellular_quota", -1);
                quotaUse = prefs.getLong("daily_quota_usage_cellular", 0);
                quotaType = "cellular";
            }
        }

        Calendar rightNow = Calendar.getInstance();
        rightNow.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Hour of day in UTC, from 0 to 23, used by the residual check.
        int currentHour = rightNow.get(Calendar.HOUR_OF_DAY);

        if (quota > -1) {
            // Before daily max limit, conduct residual check first
            if (AnaCacheService.ispPeriodicSyncFlagSet()
                    && (downloadedManifestSize > PREFETCH_LIMIT_DEFAULT)) {
                // When the periodic sync flag is set and more than PREFETCH_LIMIT_DEFAULT (3)
                // manifests were fetched today, the quota is spread over the UTC day. Up to hour 8
                // one third is allowed, up to hour 16 two thirds, and after that the full amount,
                // with failures reported under the residual code. Integer division truncates.
                // Example: a 900 MB quota at hour 10 becomes 600 MB, so 550 MB used plus a 100 MB
                // item fails.
                if (currentHour <= 8) {
                    quota = quota / 3;
                    failureValue = POLICY_DAY_RESIDUAL_LIMIT_REACHED;
                } else if (currentHour <= 16) {
                    quota = (2 * quota) / 3;
                    failureValue = POLICY_DAY_RESIDUAL_LIMIT_REACHED;
                }
            }
            if (!useNewQuotaValues) {
                if (quotaType.length() > 0) {
                    // The comparison is strict less-than, so a download that would bring usage
                    // exactly to the quota is refused. Under APPLY_TO_CELLULAR_ONLY while on wifi,
                    // or with any other type, no comparison is made and the check passes.
                    if (quotaType.equals("APPLY_TO_CELLULAR_AND_WIFI")) {
                        isQuotaSuccess = ((quotaUse + mediaSizeInBytes) < quota) ? true : false;
                    } else if (quotaType.equals("APPLY_TO_CELLULAR_ONLY")
                            && !AnaUtils.isWifiConnected(context)
                            && AnaUtils.isCellularConnected(context)) {
                        isQuotaSuccess = ((quotaUse + mediaSizeInBytes) < quota) ? true : false;
                    }
                }
            } else {
                isQuotaSuccess = ((quotaUse + mediaSizeInBytes) < quota) ? true : false;
            }
        }

        if (!isQuotaSuccess) {
            resultValue = failureValue;
            // Logged only on refusal, with the adjusted quota and the hour, so the residual split
            // can be traced.
            Logger.d(logTag + ": " + "Daily quota " + isQuotaSuccess + " usage " + quotaUse
                    + " quota " + quota + " type " + quotaType + " hr " + currentHour);
        }
        return resultValue;
    }


    /**
     * Items with a priority beyond PRIORITY_LOW_MAX are not downloaded on cellular, nor when the
     * legacy quota applies to both cellular and wifi.
     */
    private boolean isAllowedOnCurrentNetwork(AnaFeedItem item) {
        // Items with a priority up to PRIORITY_LOW_MAX always pass. For higher priorities either
        // rule below is enough to refuse on its own, and neither one sets rv back to true.
        boolean rv = true;

        // check if priority is beyond the low priority range
        if (item.getPriority() > PRIORITY_LOW_MAX) {
            SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(context);
            if (!prefs.getBoolean("use_new_quota_values", false)) {
                String quotaType = prefs.getString("daily_quota_type", "");
                if (quotaType.length() > 0) {
                    if (quotaType.equals("APPLY_TO_CELLULAR_AND_WIFI")) {
                        rv = false;
                    }
                }
            }

            // check if we are on cellular
            if (!AnaUtils.isWifiConnected(context) && AnaUtils.isCellularConnected(context)) {
                rv = false;
            }
        }

        return rv;
    }

    /**
     * Method that checks for new day based on timestamp, resets stored values
     */
    protected void verifyDayUsageTimestamp() {

        SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(context);

        long lastUpdateTime =
                prefs.getLong("daily_quota_ts", 0l);
        // A timestamp of 0 means no usage has ever been recorded, so there is nothing to reset.
        if (lastUpdateTime > 0) {

            Calendar today = Calendar.getInstance(TimeZone.getTimeZone("utc"));
            // Compares only the UTC day-of-month of now and of the last update. The timestamp
            // itself is left unchanged here; updateDayUsage moves it.
            int currentDay = today.get(Calendar.DAY_OF_MONTH);
            today.setTimeInMillis(lastUpdateTime);
            if (currentDay != today.get(Calendar.DAY_OF_MONTH)) {
                // new day, reset usage
                SharedPreferences.Editor e = prefs.edit();
                // Resets only the counters of the active mode; daily_manifest_count is not
                // touched.
                if (!prefs.getBoolean("use_new_quota_values", false)) {

                    e.putLong("daily_quota_usage", 0);
                } else {
                    e.putLong("daily_quota_usage_wifi", 0);
                    e.putLong("daily_quota_usage_cellular", 0);
                }
                e.apply();
            }
        }
    }

    /**
     * Logs the stored quota state of the active mode for debugging and changes nothing.
     */
    protected void dailyUsagePrefs() {

        SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(context);

        if (!prefs.getBoolean("use_new_quota_values", false)) {
            Logger.d(logTag + ": " + "Sync parms "
                    + prefs.getString("daily_quota_type", "") + " "
                    + prefs.getLong("daily_quota_usage", 0) + " lastup "
                    + prefs.getLong("daily_quota_ts", 0)
                    + " count "
                    + prefs.getInt("daily_manifest_count", 0));
        } else {
            Logger.d(logTag + ": " + "Sync parms daily quota usage: wifi "
                    + prefs.getLong("daily_quota_usage_wifi", 0) + ", cellular "
                    + prefs.getLong("daily_quota_usage_cellular", 0) + " lastup "
                    + prefs.getLong("daily_quota_ts", 0)
                    + " count "
                    + prefs.getInt("daily_manifest_count", 0));
        }

    }


}
