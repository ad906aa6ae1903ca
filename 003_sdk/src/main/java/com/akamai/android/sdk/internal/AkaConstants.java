/*
 * Holds the constants shared across this package: keys for stored settings, timestamps and
 * counters, action strings, HTTP header names, and default values for several settings. The only
 * value computed at run time is the external storage path, which is fixed when the class is first
 * initialized. Every other field is a compile-time constant that Java copies into each class that
 * reads it. An entry is found only by its exact key string, so changing a value here leaves
 * anything saved under the old string unread.
 */
package com.akamai.android.sdk.internal;

import android.os.Environment;

/**
 * Its only constructor is private, so code outside this class can neither create nor extend it.
 */
public class AkaConstants {

	private AkaConstants() {
		// to avoid instantiation
	}
    /**
     * This is not a compile-time constant. Reading it initializes this class and calls
     * Environment.getExternalStorageDirectory() once, then appends a slash, and the result stays
     * fixed for the life of the process. For example, a directory of "/storage/emulated/0" gives
     * "/storage/emulated/0/". A later change in storage is not reflected here.
     */
    public static final String EXTERNAL_STORAGE_PATH = Environment.getExternalStorageDirectory() + "/";
    /**
     * Name of the preferences store. Changing it points reads at a different store and leaves
     * settings saved under the old name behind.
     */
    public static final String PCD_PREFERENCES = "com.akamai.android.sdk.PCDPreferences";
    /**
     * These four action strings share a prefix that differs from the one used by the VOC actions
     * below, so matching must use each full string rather than a common prefix.
     */
    public static final String ACTION_CLEAR_CACHE = "com.akamai.anaina.CLEAR_CACHE";
    public static final String ACTION_INIT_CACHE = "com.akamai.anaina.INIT_CACHE";
    public static final String ACTION_FULL_SYNC = "com.akamai.anaina.FULL_SYNC";
    public static final String ACTION_RESET_SDK = "com.akamai.anaina.RESET_SDK";
    public static final String ACTION_VOC_STATUS = "com.akamai.android.sdk.ACTION_VOC_STATUS";//Download Status
    /**
     * Each sub-status action is ACTION_VOC_STATUS plus a dot and a suffix, e.g. ACTION_VOC_STATUS
     * + ".SYNC_START". All five strings are written out in full, so keeping the shared prefix
     * means editing all five together.
     */
    public static final String ACTION_VOC_STATUS_SYNC_START = "com.akamai.android.sdk.ACTION_VOC_STATUS.SYNC_START";
    public static final String ACTION_VOC_STATUS_SYNC_DONE = "com.akamai.android.sdk.ACTION_VOC_STATUS.SYNC_DONE";
    public static final String ACTION_VOC_STATUS_NEW_FEEDS = "com.akamai.android.sdk.ACTION_VOC_STATUS.NEW_FEEDS";
    public static final String ACTION_VOC_STATUS_NEW_FEED_IDS = "com.akamai.android.sdk.ACTION_VOC_STATUS.NEW_FEED_IDS";
    public static final String ACTION_VOC_MANIFEST_DOWNLOAD = "com.akamai.android.sdk.ACTION_VOC_MANIFEST_DOWNLOAD";
    public static final String ACTION_VOC_CONG_STATUS = "com.akamai.android.sdk.ACTION_VOC_CONG_STATUS";
    public static final String ACTION_VOC_DOWNLOAD_STATUS = "com.akamai.android.sdk.ACTION_VOC_DOWNLOAD_STATUS";

    /**
     * 1000*60*60*3 = 10,800,000 ms. The product is computed in int and then widened to long, which
     * is exact because it stays below the int limit of 2,147,483,647.
     */
    public static final long THREE_HOURS_IN_MS = 1000 * 60 * 60 * 3;
    /**
     * 1024*1024 = 1,048,576 bytes.
     */
    public static final long ONE_MB = 1024 * 1024;
    /**
     * 24*60*60*1000 = 86,400,000 ms, also computed in int. The same pattern for 25 days would
     * reach 2,160,000,000 and overflow before widening, so longer spans need a long operand such
     * as 1000L.
     */
    public static final long ONE_DAY_IN_MS = 24 * 60 * 60 * 1000;
    public static final long ONE_MIN_IN_MS =  60*1000;
    /**
     * ONE_MIN_IN_MS is a long, so 60,000 * 5 = 300,000 is computed in long arithmetic.
     */
    public static final long FIVE_MINS_IN_MS = ONE_MIN_IN_MS*5;

    /**
     * From here on, each value names a stored entry. The key string, not the field name, is what
     * identifies the entry.
     */
    public static final String SETTINGS_TOD_POLICY = "tod_policy";
    /**
     * Holds "file_limit", the same string as SETTING_FILE_LIMIT further down, so both fields
     * address one and the same entry.
     */
    public static final String SETTINGS_INDIVIDUAL_FILE_LIMIT = "file_limit";
    public static final String SETTINGS_PENDING_SYNC = "pending_sync";
    public static final String SETTINGS_CONGESTION_CONTROL = "congestion_control";
    public static final String SETTINGS_CONGESTION_CONTROL_PORT = "congestion_server_port";
    public static final String SETTINGS_CONGESTION_CONTROL_HIGH_THRESHOLD = "congestion_control_high_threshold";
    public static final String SETTINGS_CONGESTION_CONTROL_LOW_THRESHOLD = "congestion_control_low_threshold";
    public static final String SETTINGS_CONGESTION_CONTROL_RETRY_INTERVAL = "congestion_control_retry_interval";
    public static final String SETTINGS_CONGESTION_CONTROL_RESP_THRESHOLD = "congestion_control_response_threshold";
    public static final String SETTINGS_CONGESTION_CONTROL_INTERVAL = "congestion_control_interval";
    public static final String SETTINGS_CONGESTION_CONTROL_WIFI = "congestion_control_wifi";

    public static final String SETTINGS_MEDIA_PATH = "media_path";
    public static final String SETTING_SDCARD_PATH = "sdcardAvailable";


    public static final String PROPERTY_APP_VERSION = "appVersion";

    public static final String SETTINGS_ABORTED_SERVER_NOTIFICATION = "abortedNotification";

    public static final String SETTINGS_BATTERY_CHARGING_FOR_PREFETCH = "prefetch_battery_charging";

    /**
     * The defaults in this block are strings, even numeric ones such as "50000" and "80". They
     * must be parsed before any arithmetic, so a non-numeric edit only shows up when that parse
     * runs.
     */
    public static final String DEFAULT_SERVER_ADDRESS = "sdk-server.example";
    public static final String DEFAULT_CONGESTION_SERVER_PORT="50000";
    public static final String DEFAULT_CONGESTION_CONTROL_HIGH_THRESHOLD= "80" ;
    public static final String DEFAULT_CONGESTION_CONTROL_LOW_THRESHOLD= "40" ;
    public static final String DEFAULT_CONGESTION_CONTROL_RETRY_INTERVAL= "2000" ;
    public static final String DEFAULT_SETTINGS_CONGESTION_CONTROL_RESP_THRESHOLD = "1000";
    public static final String DEFAULT_SETTINGS_CONGESTION_CONTROL_INTERVAL = "60";

    public static final String SETTINGS_SKIP_POLICY = "skip_policy";
    public static final String SETTINGS_PREFETCH_ENABLED = "prefetch_enabled";

    public static final String SETTINGS_MAX_THREADS_FOR_SYNC = "max_threads_sync";
    public static final String SETTINGS_HOSTNAME_FILTER_MODE = "hostname_filter_mode";
    public static final String SETTINGS_HOSTNAME_FILTER_LIST = "hostname_filter_list";

    public static final String SETTINGS_SKEY = "skey";
    public static final String SETTINGS_KS_ALIAS = "aK@mA!";
    public static final String SETTINGS_KS_IN_USE = "ks_in_use";
    public static final String SETTINGS_ENCRYPTION_ENABLED = "encryption_enabled";

    public static final String SETTINGS_USE_WEB_ACCELERATION = "enable_web_acceleration";
    public static final String SETTINGS_WEBACC_LOG_ANALYTICS = "log_analytics";
    public static final String SETTINGS_WEBACC_GET_CARRIER_NAME = "get_carrier";
    public static final String SETTINGS_WEBACC_IGNORE_QUERY_STRING = "ignore_query";
    public static final String SETTINGS_WEBACC_LOCATION_CAPTURE_ALLOWED = "get_location";
    public static final String SETTINGS_WEBACC_SIGSTRENGTH_CAPTURE_ALLOWED = "get_sigstrength";
    public static final String SETTINGS_WEBACC_CAPTURE_APPLICATION_SESSION = "store_session";
    public static final String SETTINGS_WEBACC_PREPOSITION = "preposition";
    public static final String SETTINGS_WEBACC_UNIVERSAL_CACHE = "universal_cache";
    public static final String SETTINGS_WEBACC_CONTENT_HOLD_TIME_IN_DAYS = "content_hold_time";
    public static final String SETTINGS_WEBACC_USE_MULTIPATH = "use_multipath";
    public static final String SETTINGS_WEBACC_USE_QUIC = "use_quic";
    public static final String SETTINGS_WEBACC_USE_AIC = "use_aic";
    public static final String SETTINGS_WEBACC_USE_IM = "use_IM";
    public static final String SETTINGS_WEBACC_DEBUG_LOGS = "debug_logs";
    public static final String SETTINGS_WEBACC_TCP_OPTIMIZATION = "transport_opt";
    public static final String SETTINGS_WEBACC_USE_MASTER_AB = "use_master_ab";
    public static final String SETTINGS_WEBACC_USE_MASTER_AB_SERVER_FLAG = "use_master_ab_server_flag";
    /**
     * The multipath keys use short or camelCase values such as "dns" and "stickyTime", unlike the
     * snake_case keys around them, so lookups must use these exact strings.
     */
    public static final String SETTINGS_MULTIPATH_DNS ="dns";
    public static final String SETTINGS_MULTIPATH_MAX_CONTENT_LEN = "maxContentLen";
    public static final String SETTINGS_MULTIPATH_STICKINESS_INTERVAL = "stickyTime";
    public static final String SETTINGS_MULTIPATH_URL_LIST = "url_list";
    public static final String SETTINGS_LAST_CONN_HEADER_STRING = "last_conn_header_string";
    public static final String SETTINGS_LAST_PING_FAIL_ERROR_CODE = "last_ping_fail_ec";
    public static final String SETTINGS_LAST_PING_FAIL_TS = "last_ping_fail_ts";
    public static final String SETTINGS_LAST_SERVER_PROFILE = "last_server_profile";
    public static final String SETTINGS_LAST_AMC_ID = "last_amc_id";
    public static final String SETTINGS_LAST_URL_CONNECTED = "last_url_connected";
    public static final String SETTINGS_WEBACC_USE_BROTLI = "use_brotli";
    public static final String SETTINGS_UPLOAD_THRESHOLD ="upload_threshold" ;
    public static final String SETTINGS_WEBACC_ENABLE_FGSEGMENTS ="enable_fgsegments" ;// Enable fg segments
    public static final String SETTINGS_LAST_CTR_PATH_FAIL_URL = "last_ctr_path_fail_url";
    public static final String SETTINGS_LAST_CTR_PATH_FAIL_EC = "last_ctr_path_fail_ec";
    public static final String SETTINGS_LAST_DB_CORRUPTION_TS = "last_db_corruption_ts";

    /**
     * The multipath defaults keep the DNS address as a dotted string, while the content length
     * (128*1024 = 131,072) and the stickiness interval (0) are ints.
     */
    public static final String SETTINGS_MULTIPATH_DEFAULT_DNS = "208.67.222.222";
    public static final int SETTINGS_MULTIPATH_DEFAULT_MAX_CONTENT_LEN = 128*1024;
    public static final int SETTINGS_MULTIPATH_DEFAULT_STICKINESS_INTERVAL = 0;

    /**
     * The value is written like an HTTP header name rather than in the snake_case style of the
     * settings keys.
     */
    public static final String SDK_DOWNLOAD_IDENTIFIER = "x-user-type";
    public static final String SDK_CONTEXT = "sdk_ctx";

    public static final String SETTINGS_MEDIUM_RESOLUTION ="5";
    public static final String SETTINGS_DEFAULT_CONTENT_POLICY = "defaultContentPolicy";

    // Congestion Control Thresholds
    public static final String SETTINGS_CONG_LTE_HIGH_THRESHOLD = "cong_lte_high_threshold";
    public static final String SETTINGS_CONG_LTE_LOW_THRESHOLD = "cong_lte_low_threshold";
    /**
     * The field names say HASPA while the key values say "hspa", so search by value when tracing a
     * stored entry.
     */
    public static final String SETTINGS_CONG_HASPA_HIGH_THRESHOLD = "cong_hspa_high_threshold";
    public static final String SETTINGS_CONG_HASPA_LOW_THRESHOLD = "cong_hspa_low_threshold";
    public static final String SETTINGS_CONG_EDGE_HIGH_THRESHOLD = "cong_edge_high_threshold";
    public static final String SETTINGS_CONG_EDGE_LOW_THRESHOLD = "cong_edge_low_threshold";
    public static final String SETTINGS_CONG_3G_HIGH_THRESHOLD = "cong_3g_high_threshold";
    public static final String SETTINGS_CONG_3G_LOW_THRESHOLD = "cong_3g_low_threshold";
    //Daily wifi and cellur quota feature keys
    public static final String SETTINGS_DAILY_DOWNLOAD_WIFI_QUOTA = "daily_wifi_quota";
    /**
     * The wifi and cellular quotas each have a limit key and a usage key, plus
     * SETTINGS_USE_NEW_QUOTA_VALUES. The SETTING_DAILY_QUOTA_* and SETTING_DAILY_DOWNLOAD_QUOTA
     * keys further down use different strings, so they are separate entries.
     */
    public static final String SETTINGS_DAILY_DOWNLOAD_CELLULAR_QUOTA = "daily_cellular_quota";
    public static final String SETTINGS_DAILY_QUOTA_USAGE_WIFI = "daily_quota_usage_wifi";
    public static final String SETTINGS_DAILY_QUOTA_USAGE_CELLULAR = "daily_quota_usage_cellular";
    public static final String SETTINGS_USE_NEW_QUOTA_VALUES = "use_new_quota_values";

    public static final String SETTINGS_FCM_TIMESTAMP = "fcm_recv_ts";

    // Amc
    public static final String SETTINGS_NETWORK_QUALITY_METHOD = "network_quality_method";
    public static final String SETTINGS_NETWORK_QUALITY_URI = "network_quality_uri";
    public static final String SETTINGS_NETWORK_QUALITY_PING_COUNT = "network_quality_ping_count";
    public static final String SETTINGS_NETWORK_QUALITY_PING_FREQUENCY = "network_quality_ping_frequency";
    public static final String SETTINGS_NETWORK_QUALITY_DURATION = "network_quality_duration";
    public static final String SETTINGS_NETWORK_QUALITY_FREQUENCY = "network_quality_frequency";

    /**
     * These values are HTTP header field names rather than settings keys, despite the SETTINGS_
     * prefix.
     */
    public static final String SETTINGS_CONNECTIVITY_HDR = "Akamai-Mobile-Connectivity";
    public static final String SETTINGS_AMC_ID_HDR = "AMC-ID";
    public static final String SETTINGS_AIC_DEBUG_HDR = "X-Image-Server-Product";
    public static final String SETTINGS_CELL_INFO_HDR = "Akamai-Cell-Info";
    public static final String SETTINGS_MULTIPATH_HDR = "Akamai-Multi-Path";
    public static final String SETTINGS_REFERRER_HDR = "Akamai-Referrer";

    /**
     * The default URI has no scheme of its own; the scheme is the separate default method "https".
     */
    public static final String SETTINGS_NETWORK_QUALITY_DEFAULT_METHOD = "https";
    public static final String SETTINGS_NETWORK_QUALITY_DEFAULT_URI =   "netquality.example/mobile/v1/network-quality-test";
    /**
     * These network-quality defaults are ints (ping count 5, ping frequency 2, duration 30,
     * frequency 5). Unlike the string-typed congestion defaults above, they need no parsing.
     */
    public static final int SETTINGS_NETWORK_QUALITY_DEFAULT_PING_COUNT = 5;
    public static final int SETTINGS_NETWORK_QUALITY_DEFAULT_PING_FREQUENCY = 2;
    public static final int SETTINGS_NETWORK_QUALITY_DEFAULT_DURATION = 30;
    public static final int SETTINGS_NETWORK_QUALITY_DEFAULT_FREQUENCY = 5;

    // Setting Variables
    public static final String SETTINGS_NETWORK_QUALITY_2G_TIMEOUT = "network_quality_2g_timeout";
    public static final String SETTINGS_NETWORK_QUALITY_3G_TIMEOUT = "network_quality_3g_timeout";
    public static final String SETTINGS_NETWORK_QUALITY_3_5G_TIMEOUT = "network_quality_3_5g_timeout";
    public static final String SETTINGS_NETWORK_QUALITY_4G_TIMEOUT = "network_quality_4g_timeout";


    public static final String SETTINGS_FIRST_INSTALL = "first_install";
    public static final String SETTINGS_CONFIG_TS = "config_ts";
    public static final String SETTINGS_CONFIG_IMS_TS = "config_ims_ts";// IMS Policy Last Updated.
    public static final String SETTINGS_FG_SEGMENTS = "fg_segments";// FGSegments it can be either true/false. true-If FGSegments has any value
    public static final String SETTINGS_LASTANALYTICSUPLOAD_TS = "lastanalyticsupload_ts";
    public static final String SETTINGS_LASTSDKEVENTUPLOAD_TS = "lastsdkeventupload_ts";
    public static final String SETTINGS_UPLOAD_ANALYTICS_OOP = "upload_analytics_oop";

    /**Download status keys**/
    public static final String PURGE_TYPE_GLOBAL = "globalPurge";
    public static final String PURGE_TYPE_PROVIDER = "providerPurge";
    public static final String PURGE_ACK = "isPurgeRequire";
    public static final String PURGE_TYPE_IDS = "identifierPurge";
    public static final String COLUMN_BILLINGHEADERS = "billingheaders";

    /**Static Settings **/
    public static final String SERVER_STATE = "server_state";
    /**
     * Both SETTING_ and SETTINGS_ prefixes appear in this class, so search for both when looking
     * up a key.
     */
    public static final String SETTING_SERVER_IP_ADDRESS = "server_ip_address";
    public static final String SETTING_NETWORK_PREFERENCE = "network_preference";
    public static final String SETTING_PREFETCH_BATTERY_LEVEL = "prefetch_battery_level";
    public static final String SETTING_PREFETCH_STORAGE_LIMIT = "prefetch_storage_limit";
    public static final String SETTING_FILE_LIMIT = "file_limit";
    public static final String SETTING_LAST_CACHE_FILL = "last_cache_fill";
    public static final String SETTING_PRODUCT_FLAVOR = "product_flavor";
    public static final String SETTING_NETWORK_PREFERENCE_USER_EDIT = "network_preference_user_edit";
    public static final String SETTING_DAILY_QUOTA_TS = "daily_quota_ts";
    public static final String SETTING_DAILY_QUOTA_TYPE = "daily_quota_type";
    public static final String SETTING_DAILY_QUOTA_USAGE = "daily_quota_usage";
    public static final String SETTING_DAILY_DOWNLOAD_QUOTA = "daily_download_quota";

    public static final String SETTING_DAILY_MANIFEST_COUNT="daily_manifest_count";


    public static final String SETTINGS_KILL_SWITCH="kill_switch";
    public static final String SETTINGS_EVICTION_STRATEGY="eviction_strategy";
    /**IMS Feature keys**/
    public static final String SETTINGS_LASTFG_TS="last_fg_ts";
    /**
     * These keys are camelCase (e.g. "idleDetectionTime"), while SETTINGS_LASTFG_TS just above
     * uses snake_case.
     */
    public static final String IDLE_DETECTION_TIME = "idleDetectionTime";
    public static final String PROTOCOL_CONFIG = "protocolConfig";
    public static final String ENABLE_CATEGORY_MANIFEST= "enableCategoryManifest";

    public static final String SETTINGS_INIT_API_KEY = "publicKey";//publickey
    public static final String SETTINGS_LICENSE_HASH = "license_hash";
    public static final String SETTINGS_UPLOAD_URL = "upload_url";//client url

    public static final String HTTP_STATS_COUNT="http_stats_count";// count as key for HTTPAttributions
    public static final String LOG_EVENTS_COUNT="log_events_count";
    public static final String USER_EVENTS_COUNT="user_events_count";

    public static final String DOWNLOAD_ORDER = "downloadOrder";
    public static final String PRIORITY_ORDER= "priorityOrder";
    public static final String TIMESTAMP_ORDER= "timestampOrder";

    public static final String ENABLE_POLICY_FOR_FOREGROUND_CACHING = "enablePolicyForegroundCaching";

    public static final String PREFS_COPY_FAILED_ON_UPGRADE = "prefsCopyFailedOnUpgrade";
    /*Initial for sdk Foreground Downloads to create a identifier in appDB*/
    public static final String SDK_FOREGROUND_DOWNLOADS_INITIAL_MIME_TYPE = "sdk/fg";
    public static final String SDK_FOREGROUND_DOWNLOADS_INITIAL_PROVIDER = "sdk";
    public static final String INTERNAL_PATH_FREE_SPACE = "internalPathFreeSpace";
    public static final String SDK_VERSION = "sdk_version";
    public static final String SDK_VERSION_OLD = "sdk_version_old";
    public static final String STATUS_HIGHTTFB1_STRING = "high_ttfb_1";
    public static final String STATUS_HIGHTTFB5_STRING = "high_ttfb_5";
    public static final String SDK_VERSION_UNKNOWN = "Unknown";

    /**
     * Foreground is 1 and user is 0. Because 0 is also Java's default int value, an int field
     * never assigned reads as SEGMENT_TYPE_USER.
     */
    public static final int SEGMENT_TYPE_FOREGROUND = 1;
    public static final int SEGMENT_TYPE_USER = 0;
    /**
     * The three filter modes are the distinct codes 0, 1 and 2. Mode none is 0, which is again the
     * default value of an int.
     */
    public static final int URL_FILTER_MODE_NONE = 0;
    public static final int URL_FILTER_MODE_WHITELIST = 1;
    public static final int URL_FILTER_MODE_BLACKLIST = 2;

    public static final String SETTINGS_FCM_TOPICS = "fcm_subscribed_topics";
    public static final String SETTINGS_SRC_ID = "unique_src_id";

}
