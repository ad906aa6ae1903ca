/*
 * Holds the fixed strings and numbers shared across the SDK: storage paths, intent action names,
 * keys for stored settings with some of their default values, HTTP header names, media type
 * strings and a few integer codes. Only the two external-storage paths are computed, by calling
 * Environment once when the class is first initialized. Every other field is a compile-time
 * constant, which Java copies into each class that reads it, so changing a value means recompiling
 * those readers. The private constructor leaves the class as a namespace of static fields.
 */
package com.akamai.android.sdk.internal;

import android.os.Environment;

/**
 * Defines the various constants used by PCD SDK internally and should not be used by app
 * developers directly.
 */

@SuppressWarnings("WeakerAccess")
public class AnaConstants {

    /**
     * Absolute path in the /data/data/<package>/ layout for the package in WATCHNOW_PACKAGE_NAME.
     * The trailing slash lets a relative name such as APP_DOWNLOADS_DIR_PATH be appended directly,
     * giving …/app_downloads/.
     */
    public static final String DATA_PATH = "/data/data/com.akamai.anaina/";
    /**
     * Starts with a slash because MEDIA_PATH appends it straight after a File, and a File's string
     * form has no trailing separator. It repeats the same package name as DATA_PATH.
     */
    public static final String APP_SPECIFIC_PATH = "/Android/data/com.akamai.anaina/files/";
    /**
     * Not a compile-time constant: concatenating the File from
     * Environment.getExternalStorageDirectory() calls its toString() once, during class
     * initialization, and the path then stays fixed for the process. For a root of
     * /storage/emulated/0 the value is /storage/emulated/0/Android/data/<package>/files/.
     */
    public static final String MEDIA_PATH = Environment.getExternalStorageDirectory() + APP_SPECIFIC_PATH;

    /**
     * Evaluated once, in the same way as MEDIA_PATH. The explicit slash is needed because the File
     * string has none, so this value always ends in a separator.
     */
    public static final String EXTERNAL_STORAGE_PATH = Environment.getExternalStorageDirectory() + "/";
    /**
     * Relative, with no leading slash but a trailing one, so it fits between a base path that ends
     * in a slash and a file name.
     */
    public static final String APP_DOWNLOADS_DIR_PATH = "app_downloads/";
    /**
     * The file name constant on the next line is this string plus .xml, which matches how Android
     * names a SharedPreferences file on disk. Renaming one without the other points file-level
     * code at a different file than the named store.
     */
    public static final String PCD_PREFERENCES = "com.akamai.android.sdk.PCDPreferences";
    public static final String PCD_PREFERENCES_FILE_NAME = "com.akamai.android.sdk.PCDPreferences.xml";
    /**
     * Android's default SharedPreferences file for a package is named <package>_preferences.xml,
     * and this value follows that pattern for the package in WATCHNOW_PACKAGE_NAME.
     */
    public static final String DEFAULT_PREFERENCES_FILE_NAME = "com.akamai.anaina_preferences.xml";

    /**
     * DATA_PATH, APP_SPECIFIC_PATH and DEFAULT_PREFERENCES_FILE_NAME contain this same package
     * string as literals instead of referencing this constant, so a package rename has to edit
     * each of them.
     */
    public static final String WATCHNOW_PACKAGE_NAME = "com.akamai.anaina";

    // Service Actions for PCD application
    public static final String ACTION_CLEAR_CACHE =
            "com.akamai.anaina.CLEAR_CACHE";
    /**
     * Intent actions are matched by exact string equality, so senders and receivers must agree on
     * the value, not on the Java name. This action and its neighbours use the app package as a
     * prefix, while the VOC actions further down use the SDK package prefix.
     */
    public static final String ACTION_FORCE_FILL_CACHE =
            "com.akamai.anaina.FORCE_FILL_CACHE";
    public static final String ACTION_PERIODIC_FILL_CACHE =
            "com.akamai.anaina.PERIODIC_FILL_CACHE";
    public static final String ACTION_INIT_CACHE =
            "com.akamai.anaina.INIT_CACHE";
    public static final String ACTION_NOTIFICATION_FILL_CACHE =
            "com.akamai.anaina.NOTIFICATION_FILL_CACHE";
    public static final String ACTION_PREPARE_SYNC =
            "com.akamai.anaina.PREPARE_SYNC";

    /**
     * Like the actions above, these values must stay distinct from every other action string,
     * because exact matching is the only thing that tells receivers apart.
     */
    public static final String CACHE_INIT_RESPONSE =
            "com.akamai.anaina.CACHE_INIT_RESPONSE";
    public static final String SERVER_STATUS_FAILURE =
            "com.akamai.anaina.SERVER_STATUS_FAILURE";
    public static final String REGISTRATION_STATUS =
            "com.akamai.anaina.REGISTRATION_STATUS";

    public static final String ACTION_PURGE_CACHE =
            "com.akamai.anaina.PURGE_CACHE";
    public static final String CONNECTIVITY_SUCCESS =
            "com.akamai.anaina.CONNECTIVITY_SUCCESS";

    /**
     * The value ends in CONNECTIVITY_FAILURE while the field name says FAIL. Anything that matches
     * on the literal must use the value as written.
     */
    public static final String CONNECTIVITY_FAIL =
            "com.akamai.anaina.CONNECTIVITY_FAILURE";
    /**
     * Unlike its neighbours, this value carries an ACTION_ prefix after the package part.
     */
    public static final String ACTION_DOWNLOAD_FEEDS =
            "com.akamai.anaina.ACTION_DOWNLOAD_FEEDS";

    public static final String ACTION_MOVE_CACHE =
            "com.akamai.anaina.ACTION_MOVE_CACHE";
    public static final String MOVE_CACHE_SOURCE_LOCATION =
            "com.akamai.anaina.MOVE_CACHE_SOURCE_LOCATION";
    public static final String MOVE_CACHE_DEST_LOCATION =
            "com.akamai.anaina.MOVE_CACHE_DEST_LOCATION";

    public static final String HANDLE_STORAGE_REMOVAL =
            "com.akamai.anaina.HANDLE_STORAGE_REMOVAL";

    public static final String ACTION_FOREGROUND_FILL_CACHE =
            "com.akamai.anaina.FOREGROUND_FILL_CACHE";

    /**
     * Unlike the other service actions above, this one uses the SDK package prefix, the same one
     * the VOC actions below use.
     */
    public static final String ACTION_DOWNLOAD_SINGLE_FEED = "com.akamai.android.sdk.ACTION_DOWNLOAD_SINGLE_FEED";


    // Intent Actions for VOCService
    public static final String ACTION_VOC_STATUS = "com.akamai.android.sdk.ACTION_VOC_STATUS";
    /**
     * Each of the SYNC_START, SYNC_DONE, NEW_FEEDS, NEW_FEED_IDS and POLICY values is
     * ACTION_VOC_STATUS followed by a dot and a suffix, so each is a separate action. A receiver
     * registered only for ACTION_VOC_STATUS does not match them, because action matching compares
     * whole strings.
     */
    public static final String ACTION_VOC_STATUS_SYNC_START = "com.akamai.android.sdk.ACTION_VOC_STATUS.SYNC_START";
    public static final String ACTION_VOC_STATUS_SYNC_DONE = "com.akamai.android.sdk.ACTION_VOC_STATUS.SYNC_DONE";
    public static final String ACTION_VOC_STATUS_NEW_FEEDS = "com.akamai.android.sdk.ACTION_VOC_STATUS.NEW_FEEDS";
    public static final String ACTION_VOC_STATUS_NEW_FEED_IDS = "com.akamai.android.sdk.ACTION_VOC_STATUS.NEW_FEED_IDS";
    public static final String ACTION_VOC_STATUS_POLICY = "com.akamai.android.sdk.ACTION_VOC_STATUS.POLICY";
    public static final String ACTION_VOC_UNREGISTER = "com.akamai.android.sdk.ACTION_VOC_UNREGISTER";
    public static final String ACTION_VOC_MANIFEST_DOWNLOAD = "com.akamai.android.sdk.ACTION_VOC_MANIFEST_DOWNLOAD";
    /**
     * The value ends in ACTION_VOC_CACHE_MOVE and lacks the PROGRESS word in the field name.
     */
    public static final String ACTION_VOC_CACHE_MOVE_PROGRESS = "com.akamai.android.sdk.ACTION_VOC_CACHE_MOVE";
    public static final String ACTION_VOC_CONG_STATUS = "com.akamai.android.sdk.ACTION_VOC_CONG_STATUS";
    public static final String ACTION_VOC_REGISTRATION_STATUS = "com.akamai.android.sdk.ACTION_VOC_REGISTRATION_STATUS";
    public static final String ACTION_VOC_REGISTRATION_STATUS_MESSAGE = "com.akamai.android.sdk.ACTION_VOC_REGISTRATION_STATUS_MESSAGE";
    public static final String ACTION_VOC_REGISTRATION_STATUS_BUNDLE = "com.akamai.android.sdk.ACTION_VOC_REGISTRATION_STATUS_BUNDLE";
    public static final String ACTION_VOC_DOWNLOAD_STATUS = "com.akamai.android.sdk.ACTION_VOC_DOWNLOAD_STATUS";

    public static final String RESULT = "result";

    /**
     * Computed in int arithmetic and then widened to long: 3 × 60 × 60 × 1000 = 10,800,000, well
     * inside the int range.
     */
    public static final long THREE_HOURS_IN_MS = 3 * 60 * 60 * 1000;
    /**
     * 1024 × 1024 × 1024 = 1,073,741,824 is computed as an int before widening. It fits because it
     * is below Integer.MAX_VALUE (2,147,483,647). Extending the expression to 4 × 1024 × 1024 ×
     * 1024 would wrap to 0 unless one factor were written as a long, such as 1024L.
     */
    public static final long ONE_GB = 1024 * 1024 * 1024;
    /**
     * 1,048,576. Because the field is long, multiplying it by an int at a call site is done in
     * long arithmetic.
     */
    public static final long ONE_MB = 1024 * 1024;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000, again computed as an int and fitting.
     */
    public static final long ONE_DAY_IN_MS = 24 * 60 * 60 * 1000;

    // Settings

    public static final String SETTINGS_VOC_ID = "voc_id";
    /**
     * Keys for settings follow. Changing any key string means entries saved under the old string
     * are no longer found through this constant.
     */
    public static final String SETTINGS_TOD_POLICY = "tod_policy";
    /**
     * SETTING_FILE_LIMIT further down has the same value, file_limit, so both names address one
     * entry, and a write through either is visible through the other.
     */
    public static final String SETTINGS_INDIVIDUAL_FILE_LIMIT = "file_limit";
    public static final String SETTINGS_NOTIFICATION_STATE = "notification_state";
    public static final String SETTINGS_AUTO_PLAY = "auto_play";
    public static final String SETTINGS_PENDING_SYNC = "pending_sync";
    public static final String SETTINGS_CONGESTION_CONTROL = "congestion_control";
    public static final String SETTINGS_CONGESTION_CONTROL_SERVER = "congestion_server_ip_address";
    public static final String SETTINGS_CONGESTION_CONTROL_PORT = "congestion_server_port";
    public static final String SETTINGS_CONGESTION_CONTROL_HIGH_THRESHOLD = "congestion_control_high_threshold";
    public static final String SETTINGS_CONGESTION_CONTROL_LOW_THRESHOLD = "congestion_control_low_threshold";
    public static final String SETTINGS_CONGESTION_CONTROL_RETRY_INTERVAL = "congestion_control_retry_interval";
    public static final String SETTINGS_CONGESTION_CONTROL_RESP_THRESHOLD = "congestion_control_response_threshold";
    public static final String SETTINGS_CONGESTION_CONTROL_INTERVAL = "congestion_control_interval";
    public static final String SETTINGS_CONGESTION_CONTROL_WIFI = "congestion_control_wifi";
    public static final String SETTINGS_PLAY_ADS = "play_ads";
    public static final String SETTINGS_ADS_FREQUENCY = "ads_frequency";
    public static final String SETTINGS_ADS_COUNTER = "ads_counter";
    public static final String SETTINGS_ADS_IMA_DEFAULT = "use_ima_default";
    public static final String SETTINGS_ADS_IMA_SERVER_DEFAULT = "default_google_ad_server";
    public static final String SETTINGS_ADS_MILLENNIAL_DEFAULT = "use_millennial_default";
    public static final String SETTINGS_ADS_MILLENNIAL_SERVER_DEFAULT = "default_millennial_ad_server";
    public static final String SETTINGS_ADS_LIVERAIL_DEFAULT = "use_liverail_default";
    public static final String SETTINGS_ADS_LIVERAIL_SERVER_DEFAULT = "default_liverail_ad_server";
    public static final String SETTINGS_MEDIA_PATH = "media_path";
    public static final String SETTING_SDCARD_PATH = "sdcardAvailable";
    public static final String SETTINGS_USE_BUILT_IN_HLS_PLAYER = "use_built_in_hls_player";
    /**
     * Extensions written without a leading dot. The MIME_TYPE_* values near the end of the class
     * name the same three formats by media type.
     */
    public static final String CONTENT_TYPE_HLS = "m3u8";
    public static final String CONTENT_TYPE_MP4 = "mp4";
    public static final String CONTENT_TYPE_DASH = "mpd";

    public static final String SETTINGS_MAX_CONTENT_DURATION = "max_content_duration";
    public static final String SETTINGS_DISPLAY_IN_PROGRESS_VIDEOS = "display_in_progress_videos";
    public static final String PROPERTY_REG_ID = "registration_id";
    public static final String PROPERTY_APP_VERSION = "appVersion";
    public static final String PASSWORD_MUST_CHANGE = "passwordMustChange";
    public static final String USERNAME = "userId";
    public static final String FIRST_NAME = "firstName";
    public static final String LAST_NAME = "lastName";
    public static final String SETTINGS_ABORTED_SERVER_NOTIFICATION = "abortedNotification";
    public static final String SETTINGS_BATTERY_CHARGING_FOR_PREFETCH = "prefetch_battery_charging";

    public static final String GTOKEN = "tg";
    public static final String SETTINGS_LAST_LAYOUT = "settings_last_layout";

    /**
     * Host name only, with no scheme, port or path.
     */
    public static final String DEFAULT_SERVER_ADDRESS = "content-server.example";
    /**
     * An IP literal held as a string. The port beside it is also a string rather than an int, so
     * code that uses the two as a socket address has to parse the port.
     */
    public static final String DEFAULT_CONGESTION_SERVER_ADDRESS = "203.0.113.10";
    public static final String DEFAULT_CONGESTION_SERVER_PORT = "50000";

    /**
     * Numeric defaults stored as strings of digits. The high default (80) is above the low one
     * (40). A parsed comparison keeps that order, but a plain string comparison does not in
     * general, since "100" sorts before "40".
     */
    public static final String DEFAULT_CONGESTION_CONTROL_HIGH_THRESHOLD = "80";
    public static final String DEFAULT_CONGESTION_CONTROL_LOW_THRESHOLD = "40";
    public static final String DEFAULT_CONGESTION_CONTROL_RETRY_INTERVAL = "2000";
    public static final String DEFAULT_SETTINGS_CONGESTION_CONTROL_RESP_THRESHOLD = "1000";
    public static final String DEFAULT_SETTINGS_CONGESTION_CONTROL_INTERVAL = "60";

    public static final String SETTINGS_SKIP_POLICY = "skip_policy";
    public static final String SETTINGS_SUBSCRIPTION_CHANGED = "subscription_changed";
    public static final String SETTINGS_TOPIC_SUBSCRIPTION_CHANGED = "topic_subscription_changed";
    public static final String SETTINGS_PREFETCH_ENABLED = "prefetch_enabled";
    public static final String SETTINGS_MAX_THREADS_FOR_SYNC = "max_threads_sync";

    // Settings for DFL
    public static final String SETTINGS_MAX_QUEUE_SIZE_FOR_DFL = "max_dfl_q_size";
    public static final String SETTINGS_MAX_PERSIST_DURATION_DFL = "max_persist_duration_dfl";
    /**
     * These two defaults, 1000 and 336, are ints, unlike the string-valued congestion defaults
     * above, so whatever stores the matching keys has to read them back in the same type.
     */
    public static final int DEFAULT_MAX_QUEUE_SIZE_FOR_DFL = 1000;
    public static final int DEFAULT_MAX_PERSIST_DURATION_DFL = 336;

    public static final String SETTINGS_ACCESS_TOKEN = "access_token";
    public static final String SETTINGS_REFRESH_TOKEN = "refresh_token";
    public static final String SETTINGS_TOKEN_EXPIRY = "token_expiry";
    public static final String SETTINGS_SKEY = "skey";
    public static final String SETTINGS_KS_ALIAS = "aK@mA!";
    public static final String SETTINGS_KS_IN_USE = "ks_in_use";

    /**
     * Web acceleration keys start here. Several values, such as transport_opt and get_carrier,
     * differ from their field names, so searching stored data needs the value, not the constant
     * name.
     */
    public static final String SETTINGS_USE_WEB_ACCELERATION = "enable_web_acceleration";
    public static final String SETTINGS_WEBACC_LOG_ANALYTICS = "log_analytics";
    public static final String SETTINGS_WEBACC_GET_CARRIER_NAME = "get_carrier";
    public static final String SETTINGS_WEBACC_IGNORE_QUERY_STRING = "ignore_query";
    public static final String SETTINGS_WEBACC_LOCATION_CAPTURE_ALLOWED = "get_location";
    public static final String SETTINGS_WEBACC_SIGSTRENGTH_CAPTURE_ALLOWED = "get_sigstrength";
    public static final String SETTINGS_WEBACC_CAPTURE_APPLICATION_SESSION = "store_session";
    public static final String SETTINGS_WEBACC_USE_CACHE = "use_cache";
    public static final String SETTINGS_WEBACC_UNIVERSAL_CACHE = "universal_cache";
    public static final String SETTINGS_WEBACC_CONTENT_HOLD_TIME_IN_DAYS = "content_hold_time";
    public static final String SETTINGS_WEBACC_USE_MULTIPATH = "use_multipath";
    public static final String SETTINGS_WEBACC_USE_QUIC = "use_quic";
    public static final String SETTINGS_WEBACC_USE_AIC = "use_aic";
    public static final String SETTINGS_WEBACC_DEBUG_LOGS = "debug_logs";
    public static final String SETTINGS_WEBACC_TCP_OPTIMIZATION = "transport_opt";

    /**
     * The multipath keys mix styles: dns and url_list are snake case, maxContentLen and stickyTime
     * are camel case. The stored key is the exact value, case included.
     */
    public static final String SETTINGS_MULTIPATH_DNS = "dns";
    public static final String SETTINGS_MULTIPATH_MAX_CONTENT_LEN = "maxContentLen";
    public static final String SETTINGS_MULTIPATH_STICKINESS_INTERVAL = "stickyTime";
    public static final String SETTINGS_MULTIPATH_URL_LIST = "url_list";

    public static final String SETTINGS_LAST_CONN_HEADER_STRING = "last_conn_header_string";
    public static final String SETTINGS_LAST_PING_FAIL_ERROR_CODE = "last_ping_fail_ec";
    public static final String SETTINGS_LAST_PING_FAIL_TS = "last_ping_fail_ts";
    public static final String SETTINGS_LAST_SERVER_PROFILE = "last_server_profile";

    public static final String SETTINGS_LAST_AMC_ID = "last_amc_id";
    public static final String SETTINGS_LAST_URL_CONNECTED = "last_url_connected";

    public static final String SETTINGS_LAST_CTR_PATH_FAIL_URL = "last_ctr_path_fail_url";
    public static final String SETTINGS_LAST_CTR_PATH_FAIL_EC = "last_ctr_path_fail_ec";
    public static final String SETTINGS_LAST_DB_CORRUPTION_TS = "last_db_corruption_ts";

    /**
     * The default is an IPv4 literal in a string and pairs by name with SETTINGS_MULTIPATH_DNS.
     */
    public static final String SETTINGS_MULTIPATH_DEFAULT_DNS = "208.67.222.222";
    /**
     * 131072 equals 2^17 (128 × 1024). Unlike the DNS default above, it is an int.
     */
    public static final int SETTINGS_MULTIPATH_DEFAULT_MAX_CONTENT_LEN = 131072;
    public static final int SETTINGS_MULTIPATH_DEFAULT_STICKINESS_INTERVAL = 0;

    /**
     * Lowercase header-style names. HTTP header names are case-insensitive, so a received
     * X-User-Type matches with equalsIgnoreCase but not with equals.
     */
    public static final String SDK_DOWNLOAD_IDENTIFIER = "x-user-type";
    public static final String SDK_LOGGING_IDENTIFIER = "x-akamai-log";

    public static final String SDK_CONTEXT = "sdk_ctx";
    /**
     * Four distinct context codes, 0 through 3, with SDK_CTX_UNKNOWN last. A new context needs a
     * number not yet used, so the existing codes keep their meaning.
     */
    public static final int SDK_CTX_PCD_APP = 0;
    public static final int SDK_CTX_PCD_SDK = 1;
    public static final int SDK_CTX_WEBEX_SDK = 2;
    public static final int SDK_CTX_UNKNOWN = 3;

    /**
     * Resolution levels held as the strings "1", "5" and "10". They sort low, medium, high only
     * after parsing, because as strings "10" comes before "5".
     */
    public static final String SETTINGS_LOW_RESOLUTION = "1";
    public static final String SETTINGS_MEDIUM_RESOLUTION = "5";
    public static final String SETTINGS_HIGH_RESOLUTION = "10";
    public static final String SETTINGS_DEFAULT_CONTENT_POLICY = "defaultContentPolicy";

    // Network speed settings
    public static final String SETTINGS_CONG_LTE_HIGH_THRESHOLD = "cong_lte_high_threshold";
    public static final String SETTINGS_CONG_LTE_LOW_THRESHOLD = "cong_lte_low_threshold";
    /**
     * The field names say HASPA but the stored keys say hspa; lookups depend only on the value.
     */
    public static final String SETTINGS_CONG_HASPA_HIGH_THRESHOLD = "cong_hspa_high_threshold";
    public static final String SETTINGS_CONG_HASPA_LOW_THRESHOLD = "cong_hspa_low_threshold";
    public static final String SETTINGS_CONG_EDGE_HIGH_THRESHOLD = "cong_edge_high_threshold";
    public static final String SETTINGS_CONG_EDGE_LOW_THRESHOLD = "cong_edge_low_threshold";
    public static final String SETTINGS_CONG_3G_HIGH_THRESHOLD = "cong_3g_high_threshold";
    public static final String SETTINGS_CONG_3G_LOW_THRESHOLD = "cong_3g_low_threshold";

    // ** QUOTA SETTINGS **
    public static final String SETTINGS_DAILY_DOWNLOAD_WIFI_QUOTA = "daily_wifi_quota";
    /**
     * The quota keys come in pairs, a limit and a usage for each of wifi and cellular, so the four
     * values are all different.
     */
    public static final String SETTINGS_DAILY_DOWNLOAD_CELLULAR_QUOTA = "daily_cellular_quota";
    public static final String SETTINGS_DAILY_QUOTA_USAGE_WIFI = "daily_quota_usage_wifi";
    public static final String SETTINGS_DAILY_QUOTA_USAGE_CELLULAR = "daily_quota_usage_cellular";

    public static final String SETTINGS_USE_NEW_QUOTA_VALUES = "use_new_quota_values";

    public static final String SETTINGS_GCM_TOPICS = "gcm_subscribed_topics";
    public static final String SETTINGS_GCM_TIMESTAMP = "gcm_recv_ts";

    public static final String SETTINGS_STATUS_TIMESTAMP = "last_post_status";

    // Network quality settings
    public static final String SETTINGS_NETWORK_QUALITY_METHOD = "network_quality_method";
    /**
     * Defaults for these keys appear after the header block, under
     * SETTINGS_NETWORK_QUALITY_DEFAULT_*. The four timeout keys that follow those defaults have no
     * default in this class.
     */
    public static final String SETTINGS_NETWORK_QUALITY_URI = "network_quality_uri";
    public static final String SETTINGS_NETWORK_QUALITY_PING_COUNT = "network_quality_ping_count";
    public static final String SETTINGS_NETWORK_QUALITY_PING_FREQUENCY = "network_quality_ping_frequency";
    public static final String SETTINGS_NETWORK_QUALITY_DURATION = "network_quality_duration";
    public static final String SETTINGS_NETWORK_QUALITY_FREQUENCY = "network_quality_frequency";

    // AMC settings
    public static final String SETTINGS_CONNECTIVITY_HDR = "Akamai-Mobile-Connectivity";
    /**
     * Header names are written in capitalized form. HTTP treats header names case-insensitively,
     * so comparisons against received headers need to ignore case to match.
     */
    public static final String SETTINGS_AMC_ID_HDR = "AMC-ID";
    public static final String SETTINGS_AIC_DEBUG_HDR = "X-Image-Server-Product";
    public static final String SETTINGS_CELL_INFO_HDR = "Akamai-Cell-Info";
    public static final String SETTINGS_MULTIPATH_HDR = "Akamai-Multi-Path";
    public static final String SETTINGS_REFERRER_HDR = "Akamai-Referrer";
    public static final String SETTINGS_PCD_DOWNLOAD_HDR = "Akamai-Pcd-Download";


    /**
     * The default URI below has no scheme of its own. This default method is the only place a
     * scheme appears among the network quality defaults.
     */
    public static final String SETTINGS_NETWORK_QUALITY_DEFAULT_METHOD = "https";
    public static final String SETTINGS_NETWORK_QUALITY_DEFAULT_URI = "nq-test.example/akamai-mobile/v1/network-quality-test";
    /**
     * Plain int defaults: ping count 5, ping frequency 2, duration 30 and frequency 5. They pair
     * by name with the string keys above.
     */
    public static final int SETTINGS_NETWORK_QUALITY_DEFAULT_PING_COUNT = 5;
    public static final int SETTINGS_NETWORK_QUALITY_DEFAULT_PING_FREQUENCY = 2;
    public static final int SETTINGS_NETWORK_QUALITY_DEFAULT_DURATION = 30;
    public static final int SETTINGS_NETWORK_QUALITY_DEFAULT_FREQUENCY = 5;
    public static final String SETTINGS_NETWORK_QUALITY_2G_TIMEOUT = "network_quality_2g_timeout";
    public static final String SETTINGS_NETWORK_QUALITY_3G_TIMEOUT = "network_quality_3g_timeout";
    public static final String SETTINGS_NETWORK_QUALITY_3_5G_TIMEOUT = "network_quality_3_5g_timeout";
    public static final String SETTINGS_NETWORK_QUALITY_4G_TIMEOUT = "network_quality_4g_timeout";

    /**
     * Policy and config each have a path key and a timestamp key. The manifest path key has no
     * timestamp key beside it.
     */
    public static final String SETTINGS_POLICY_PATH = "policy_path";
    public static final String SETTINGS_CONFIG_PATH = "config_path";
    public static final String SETTINGS_POLICY_TS = "policy_ts";
    public static final String SETTINGS_CONFIG_TS = "config_ts";
    public static final String SETTINGS_LASTCONFIGUPDATE_TS = "lastconfigupdate_ts";
    public static final String SETTINGS_MANIFEST_PATH = "manifest_path";

    // AA Related Settings

    public static final String SETTINGS_SEGMENTS_NOT_SEND = "segments_not_send";
    public static final String SETTINGS_PROVIDER_MANIFEST_TS = "provider_manifest_ts";
    public static final String SETTINGS_LOOKUP_TS = "lookup_ts";
    public static final String SETTINGS_LASTANALYTICSUPLOAD_TS = "lastanalyticsupload_ts";
    public static final String SETTINGS_UPLOAD_ANALYTICS_OOP = "upload_analytics_oop";

    // Media Provider Requests
    public static final int VIDEO_PLAY_REQUEST = 111;
    /**
     * Three consecutive codes, 111, 112 and 113. They must stay distinct for a switch over them to
     * select exactly one case.
     */
    public static final int PLAY_NEXT_VIDEO = 112;
    public static final int PLAY_PREV_VIDEO = 113;
    public static final String SAVED_CATEGORY = "Saved";

    /**
     * Purge values are compared as exact strings, so the mixed camel case spelling must be kept.
     */
    public static final String PURGE_TYPE_GLOBAL = "globalPurge";
    public static final String PURGE_TYPE_PROVIDER = "providerPurge";
    public static final String PURGE_ACK = "isPurgeRequire";
    public static final String PURGE_TYPE_IDS = "identifierPurge";

    public static final String FILL_CACHE_IDS = "fillcacheids";

    // Settings values
    public static final String PROPERTY_WEBSERVER_PORT = "server_port";
    public static final String DRM_VERIMATRIX = "verimatrix";

    public static final String MOVE_PENDING = "cache_move_pending";

    /**
     * Negative, distinct sentinels (-1 and -2), so any value of zero or above carried in the same
     * int cannot be taken for either.
     */
    public static final int MOVE_OPERATION_FAILED = -1;
    public static final int MOVE_OPERATION_DONE = -2;
    public static final String QANTAS_PRODUCT_FLAVOR = "qantas_trial";

    public static final String PURGE_TYPE = "purgeType";
    public static final String PURGE_ID = "purgeId";
    public static final String SETTINGS_FEED_CONSUMPTION_TS = "feed_consumption_ts";
    public static final String SETTINGS_FEED_ACCESS_TS = "feed_access_ts";
    public static final String COLUMN_BILLINGHEADERS = "billingheaders";

    public static final String SERVER_STATE = "server_state";

    public static final int CONSUMPTION_STATUS_REPORTED = 0;
    public static final int CONSUMPTION_STATUS_AUTO = 1;
    public static final String FEED_ID = "feedId";
    public static final String DOWNLOAD_STATUS = "downloadStatus";
    /**
     * Status keys use camel case, except eta, which is a bare lowercase word; a reader must use
     * the exact spelling.
     */
    public static final String DOWNLOAD_STATUS_BYTES_DOWNLOADED = "bytesDownloaded";
    public static final String DOWNLOAD_STATUS_BYTES_REMAINING = "bytesRemaining";
    public static final String DOWNLOAD_STATUS_BYTES_ETA="eta";
    public static final String DOWNLOAD_STATUS_NOTIFICATION_TYPE="downloadStatusType";
    public static final String DOWNLOAD_STATUS_ERROR_CODE="downloadErrorCode";
    public static final String DOWNLOAD_STATUS_ERROR_STRING="downloadErrorString";
    public static final String DOWNLOAD_STATUS_ERROR_MSG="downloadErrorMsg";

    /**
     * Private, so the class is never instantiated from outside. All members are static and are
     * read through the class name.
     */
    private AnaConstants() {
    }

    // THEMES

    public static final String THEME_SHARED_PREFS = "themeSharedPrefs";
    /**
     * These values mix camel case with upper-case runs (themeID, themeURL), and lookups must match
     * that case exactly.
     */
    public static final String THEME_ID = "themeID";
    public static final String THEME_BASE_URL = "themeURL";
    public static final String ARE_IMAGES_DOWNLOADED = "areAssetsDownloaded";
    public static final String IS_JSON_DOWNLOADED = "isJsonDownloaded";

    public static final String SHOW_NOTIFICATION = "show_notification";
    public static final String SETTING_NETWORK_PREFERENCE = "network_preference";
    public static final String SETTING_PREFETCH_BATTERY_LEVEL = "prefetch_battery_level";
    public static final String SETTING_PREFETCH_STORAGE_LIMIT = "prefetch_storage_limit";
    /**
     * Same value, file_limit, as SETTINGS_INDIVIDUAL_FILE_LIMIT, so the two names are
     * interchangeable for lookups.
     */
    public static final String SETTING_FILE_LIMIT = "file_limit";
    public static final String SETTING_CONTENT_RELEVANCE = "content_relevance";
    public static final String SETTING_ENABLE_REMOVE_CACHE = "enable_removable_cache";
    public static final String SETTING_VIDEO_QUALITY_PREFERENCE = "video_quality_preference";
    public static final String SETTING_CACHE_USAGE = "cache_usage";
    public static final String SETTING_STORAGE_AVAILABLE = "storage_available";
    public static final String SETTING_TOTAL_STORAGE = "total_storage";
    public static final String SETTING_LAST_CACHE_FILL = "last_cache_fill";
    public static final String SETTING_FILL_CACHE = "fillCache";
    public static final String SETTING_PRODUCT_FLAVOR = "product_flavor";
    public static final String SETTING_NETWORK_PREFERENCE_USER_EDIT = "network_preference_user_edit";
    public static final String SETTING_SERVER_IP_ADDRESS = "server_ip_address";
    public static final String SETTING_SERVER_PREFIX = "server_prefix";
    public static final String SETTING_SERVER_EDIT = "server_edit";
    public static final String SETTING_LOOKUP_SERVER_ADDRESS = "lookup_server_address";
    public static final String SETTING_TEST_CONNECTIVITY = "test_connectivity";
    /**
     * The value is spelled wif1 with the digit one, not wifi, and lookups must use it exactly as
     * written.
     */
    public static final String SETTING_PCD_WIRELESS_SSID = "pcd_wif1_ssid";
    public static final String SETTING_UNREGISTER = "unregister";
    /**
     * These daily quota keys use the SETTING_ prefix, while the per-network quota keys earlier use
     * SETTINGS_. All eight values differ, so the two sets never collide.
     */
    public static final String SETTING_DAILY_QUOTA_TS = "daily_quota_ts";
    public static final String SETTING_DAILY_QUOTA_TYPE = "daily_quota_type";
    public static final String SETTING_DAILY_QUOTA_USAGE = "daily_quota_usage";
    public static final String SETTING_DAILY_DOWNLOAD_QUOTA = "daily_download_quota";
    public static final String SETTING_DAILY_MANIFEST_COUNT = "daily_manifest_count";
    public static final String SETTING_TEST_CONGESTION = "test_congestion";
    public static final String SETTING_DELAY_REGISTRATION = "delay_registration";


    public static final String SETTINGS_KILL_SWITCH = "kill_switch";
    public static final String SETTINGS_EVICTION_STRATEGY = "eviction_strategy";
    public static final String SETTINGS_LASTFG_TS = "last_fg_ts";
    public static final String IDLE_DETECTION_TIME = "idleDetectionTime";


    public static final String PROTOCOL_CONFIG = "protocolConfig";

    public static final String HTTP_STATS_COUNT = "http_stats_count";
    public static final String LOG_EVENTS_COUNT = "log_events_count";
    public static final String USER_EVENTS_COUNT = "user_events_count";

    public static final String DOWNLOAD_ORDER = "downloadOrder";
    public static final String PRIORITY_ORDER = "priorityOrder";
    public static final String TIMESTAMP_ORDER = "timestampOrder";
    public static final String ENABLE_POLICY_FOR_FOREGROUND_CACHING = "enablePolicyForegroundCaching";

    public static final String CONTENT_PATHS = "contentPaths";

    /**
     * Media types written in lowercase. Media types are case-insensitive by standard while
     * String.equals is not, so a received video/MP4 matches only with a case-ignoring comparison.
     */
    public static final String MIME_TYPE_MP4 = "video/mp4";
    /**
     * An HLS playlist can be labelled with either of these two types, so a check for HLS content
     * has to accept both.
     */
    public static final String MIME_TYPE_HLS_1 = "application/x-mpegurl";
    public static final String MIME_TYPE_HLS_2 = "application/vnd.apple.mpegurl";
    public static final String MIME_TYPE_DASH = "application/dash+xml";


    /**
     * Two separate keys, one for preferences and one for HLS keys, so each copy outcome is
     * recorded on its own.
     */
    public static final String PREFS_COPY_FAILED_ON_UPGRADE = "prefsCopyFailedOnUpgrade";
    public static final String HLS_KEYS_COPY_FAILED_ON_UPGRADE = "hlsKeysCopyFailedOnUpgrade";

    public static final String CONTENT_ID = "contentId";
    public static final String PROVIDER_ID = "providerId";
    public static final String CONTENT_LIST = "contentList";

    /**
     * Has the type/subtype shape but matches none of the MIME_TYPE_* values above, so a test for
     * those formats will not treat it as media.
     */
    public static final String SDK_FOREGROUND_DOWNLOADS_INITIAL_MIME_TYPE = "sdk/fg";
    public static final String SDK_FOREGROUND_DOWNLOADS_INITIAL_PROVIDER = "sdk";
    public static final String INTERNAL_PATH_FREE_SPACE = "internalPathFreeSpace";
    public static final String EXTERNAL_PATH_FREE_SPACE = "externalPathFreeSpace";
    public static final String RE_REGISTER_ON_CACHE_FILL = "re_register_on_cache_fill";

    /**
     * Two keys, so the current and previous version values can be held at the same time.
     */
    public static final String SDK_VERSION = "sdk_version";
    public static final String SDK_VERSION_OLD = "sdk_version_old";
    public static final String SDK_VERSION_UNKNOWN = "Unknown";
}
