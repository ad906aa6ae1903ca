/*
 * Defines the layout of the SQLite file "feed.db" and moves existing files forward to it. The file
 * holds feed items, their streams, tracks and file groups, categories, tags, policies and several
 * statistics and event tables. The table and column constants are assembled into CREATE TABLE
 * strings that describe the newest layout. onCreate runs those strings for a fresh file, and
 * onUpgrade runs ordered toDbVersionN steps that each fire only when the stored version is below
 * their threshold. SQLiteOpenHelper calls one of these hooks the first time the database is
 * opened, after comparing the stored version with DATABASE_VERSION. Because the create strings are
 * already complete, a table created during an upgrade has the columns that later steps try to add,
 * and those steps' catch blocks absorb the resulting errors.
 */
package com.akamai.android.sdk.db;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.internal.MapScope;
import com.akamai.android.sdk.internal.MapStoragePreference;
import com.akamai.android.sdk.util.VocUtils;

/**
 * The public table and column constants let code outside this class use the same strings this
 * schema creates. Changing a column constant does not rename the column in files that already
 * exist, because upgrade steps here only add tables and columns. A renamed column would need its
 * own step, or fresh and upgraded files would name it differently.
 */
class AnaDatabaseSchema extends SQLiteOpenHelper {

    /**
     * Joined with the failing step's method name in each upgrade error log, for example
     * "AnaDatabaseSchema: toDbVersion13", so the log shows which step threw.
     */
    private static final String LOG_TAG = "AnaDatabaseSchema";

    // Schema versions at which each upgrade step was introduced
    private static final int DB_VERSION_AD_STATS = 12;
    /**
     * Gates toDbVersion13. Like every threshold here it is tested as oldVersion < value: a file
     * stored at 12 runs the step, and one at 13 or above skips it.
     */
    private static final int DB_VERSION_FEED_TAGS = 13;
    /**
     * Gates toDbVersion14, which adds firsttime to consumptionstats. A file already at 14 has that
     * column and must not run the step again.
     */
    private static final int DB_VERSION_CONSUMPTION = 14;
    /**
     * Gates toDbVersion15, the step that creates feedstream and copies one stream row per existing
     * feed item into it.
     */
    private static final int DB_VERSION_HLS_SUPPORT = 15;
    private static final int DB_VERSION_USER_TOPICS = 16;
    private static final int DB_VERSION_FEED_META_DATA = 17;
    /**
     * No thresholds exist between 17 and 30, so a file stored anywhere from 18 to 29 skips every
     * step up to here and resumes at toDbVersion30.
     */
    private static final int DB_VERSION_CONTENT_SOURCES = 30;
    private static final int DB_VERSION_SEARCH_WORDS = 31;
    private static final int DB_VERSION_DRM_STATUS = 32;
    private static final int DB_VERSION_GENERIC_CONTENT = 33;
    private static final int DB_VERSION_WEB_ACCELERATION = 34;
    /**
     * Gates toDbVersion35, which adds displayorder to feedcategory and persisttoexpiration to
     * feeditem.
     */
    private static final int QANTAS_DB_CHANGES = 35;
    private static final int DB_VERSION_STREAM_QUALITY = 36;
    private static final int DB_VERSION_MULTI_PATH = 37;
    private static final int DB_VERSION_BILLING_HEADERS = 38;
    private static final int DB_CONSUMPTION_STATUS = 39;
    private static final int DB_VERSION_MULTI_SEGMENT = 40;
    private static final int DB_VERSION_FEED_PAUSE = 41;
    private static final int DB_VERSION_CONTENT_ID = 42;
    private static final int DB_VERSION_LOWCOST_MAP = 45;
    private static final int DB_VERSION_SHARED_PREFS_UPGRADE = 46;
    private static final int DB_VERSION_DELETED_FEEDS_TABLE = 55;
    private static final int DB_VERSION_HLS_KEY_MIGRATION = 56;
    private static final int DB_VERSION_CONTENT_MIGRATION = 62;
    private static final int DB_VERSION_ANALYTICS_CONTENT_TYPE = 63;
    /**
     * Gates toDbVersion64, which adds the four download-tracking columns to feeditem in one step.
     */
    private static final int DB_VERSION_DOWNLOAD_STATUS_COLUMNS = 64;
    private static final int DB_VERSION_FILEGROUP = 65;
    private static final int DB_VERSION_DOWNLOAD_COMPLETION_TIMESTAMP_COLUMN = 66;
    /**
     * From here the thresholds mostly move in steps of five. For example, a file stored at 76
     * skips toDbVersion75, next runs toDbVersion80, and runs every step after that.
     */
    private static final int DB_VERSION_UNIVERSAL_CACHE = 75;
    private static final int DB_VERSION_DRM_FILE = 80;
    private static final int DB_VERSION_COOKIE_MANAGER_UPGRADE = 81;
    private static final int DB_VERSION_TCP_OPTIMIZATIONS = 85;
    private static final int DB_VERSION_MAX_CACHE_DURATION = 90;
    private static final int DB_VERSION_SDCARD_UPGRADE = 95;
    private static final int DB_DOWNLOAD_INITIATED_TIMESTAMP = 96;
    private static final int DB_VERSION_AMC_ID = 100;
    private static final int DB_VERSION_MESSAGE_LIST = 105;
    private static final int DB_VERSION_ENHANCED_STATS = 110;
    private static final int DB_VERSION_TTFB_IN_DOWNLOAD_STATS = 115;
    private static final int DB_VERSION_SEGMENT_DOWNLOAD_MANIFEST_TS = 116;
    private static final int DB_QUIC_ANALYTICS_CHANGES = 117;
    private static final int DB_VERSION_IPTRIES = 118;
    private static final int DB_VERSION_FEED_PREFERRED_QUALITY_AND_AVAILABILITY_TS = 119;
    private static final int DB_VERSION_FEED_PREFERRED_TRACK = 125;
    private static final int DB_VERSION_CONTENT_LENGTH = 126;
    private static final int DB_VERSION_DASH_TRACK = 127;
    private static final int DB_VERSION_FEED_CATEGORY_LAST_MODIFIED = 128;
    private static final int DB_VERSION_BROTLI_CHANGES = 130;
    private static final int DB_VERSION_CACHABLE_HTTP_STATS = 135;
    private static final int DB_VERSION_FG_SEGMENTS = 140;
    private static final int DB_VERSION_FEED_SEGMENT = 141;
    private static final int DB_VERSION_TPRESULT_HTTP_STATS = 146;
    private static final int DB_VERSION_TPRESULT_HTTP_SESSIONSID = 150;
    private static final int DB_VERSION_HTTP_EXCEPTION_MESSAGE = 155;
    private static final int DB_VERSION_HTTP_PRECACHED = 160;
    private static final int DB_VERSION_HTTP_REDIRECT = 165;
    /**
     * Holds the same value, 170, as DB_VERSION_UNIFIEDSDK_V1. So toDbVersion170 is the last step
     * that brings a file to the current version.
     */
    private static final int DB_VERSION_MUSTREVALIDATE = 170;
    /**
     * Feeds DATABASE_VERSION. Raising that number needs a new threshold above 170 and a matching
     * step appended to onUpgrade. Without one, a file at 170 would be stamped with the new number
     * while every existing oldVersion < threshold test stays false, and its layout would not
     * change.
     */
    private static final int DB_VERSION_UNIFIEDSDK_V1 = 170;

    // Database details
    static final String DATABASE_NAME = "feed.db";
    /**
     * SQLiteOpenHelper keeps this number in the file's user_version after onCreate or onUpgrade
     * succeeds. On each first open it compares the stored value with this one to choose onCreate
     * (stored 0), onUpgrade (stored lower) or onDowngrade (stored higher).
     */
    private static final int DATABASE_VERSION = DB_VERSION_UNIFIEDSDK_V1;

    /**
     * Central table: feedstream, filegroup, feeditem2tag, track, variant and dashtrack all declare
     * foreign keys into it with ON DELETE CASCADE. Removing a feeditem row can therefore remove
     * rows in those tables too.
     */
    public static final String TABLE_FEEDITEM = "feeditem";
    public static final String TABLE_FEEDPOLICY = "feedpolicy";
    public static final String TABLE_CONTENT_SOURCE="contentsource";
    private static final String TABLE_CONSUMPTION_STATS = "consumptionstats";
    private static final String TABLE_ADS_CONSUMPTION_STATS = "adsconsumptionstats";
    private static final String TABLE_DOWNLOAD_STATS = "downloadstats";
    private static final String TABLE_RATING_STATS = "ratingstats";
    /**
     * Parent of categorykeywords through a cascading foreign key. toDbVersion13 also copies its
     * display names into feedtag as tag ids.
     */
    private static final String TABLE_FEEDCATEGORY = "feedcategory";
    private static final String TABLE_FEEDTAG = "feedtag";
    private static final String TABLE_FEEDITEM2TAG = "feeditem2tag";
    /**
     * Child of feeditem keyed by (feedid, priority). It holds the alternative stream URLs of an
     * item.
     */
    private static final String TABLE_FEEDSTREAM = "feedstream";
    private static final String TABLE_CATEGORYKEYWORDS = "categorykeywords";
    private static final String TABLE_FEEDTOPICS = "feedtopics";
    private static final String TABLE_SEARCHWORDS = "searchwords";
    public static final String TABLE_HTTP_STATS = "httpstats";
    public static final String TABLE_SESSION_STATS = "sessionstats";
    public static final String TABLE_USER_EVENTS = "userevents";
    public static final String TABLE_EVENT_LOG = "eventlog";
    /**
     * The same string "segment" is also the feeditem column COLUMN_FEED_SEGMENT. SQLite keeps
     * table and column names in separate namespaces, so the two do not clash.
     */
    public static final String TABLE_SEGMENT = "segment";
    public static final String TABLE_DELETED_FEEDS = "deletedfeeds";
    private static final String TABLE_FILE_GROUP = "filegroup";
    public static final String TABLE_MESSAGE_LIST = "messagelist";
    /**
     * Holds HLS renditions. Its name is plain "track" while the DASH equivalent is "dashtrack", so
     * a query must pick the constant matching the manifest type.
     */
    private static final String TABLE_HLS_TRACK = "track";
    private static final String TABLE_DASH_TRACK = "dashtrack";
    private static final String TABLE_HLS_VARIANT = "variant";


    /**
     * Primary key of most tables. It is text in feeditem, contentsource, ratingstats,
     * downloadstats, feedcategory, feedtag, feedtopics and deletedfeeds. In consumptionstats,
     * adsconsumptionstats, httpstats, sessionstats, userevents and eventlog it is an AUTOINCREMENT
     * integer.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_NAME = "name";
    private static final String COLUMN_DISPLAYNAME = "displayname";
    public static final String COLUMN_PROVIDER = "provider";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_LANGUAGE = "language";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_SUMMARY = "summary";
    public static final String COLUMN_THUMBFILE = "thumbfile";
    /**
     * Declared unique in feeditem, which lets track, variant and dashtrack use it as a foreign-key
     * parent. SQLite requires a parent key to be a primary key or to carry a unique index. It is
     * also not null in httpstats, adsconsumptionstats, feedstream and filegroup.
     */
    public static final String COLUMN_URL = "url";
    public static final String COLUMN_VIDEOFILE = "videofile";
    public static final String COLUMN_FEEDTYPE = "feedtype";
    private static final String COLUMN_FEED_SUBTYPE = "feedsubtype";
    private static final String COLUMN_ATTRIBUTE = "attribute";
    private static final String COLUMN_AUTO_DOWNLOAD = "autodownload";
    private static final String COLUMN_FILE_NAME = "filename";
    public static final String COLUMN_SIZE = "size";
    /**
     * In searchwords this column is the INTEGER PRIMARY KEY, so it aliases the rowid. Two search
     * words with the same timestamp value cannot both be stored.
     */
    public static final String COLUMN_TIMESTAMP = "timestamp";
    public static final String COLUMN_RESOURCEREADY = "resourceready";
    public static final String COLUMN_DURATION = "duration";
    public static final String COLUMN_PREFERENCE = "preference";
    public static final String COLUMN_VIEWBOOKMARK = "viewbookmark";
    public static final String COLUMN_VIEWCOUNT = "viewcount";
    public static final String COLUMN_SUBSCRIBED ="subscribed";
    private static final String COLUMN_ICON = "icon";
    private static final String COLUMN_FEEDITEM_ID ="itemid";
    private static final String COLUMN_CATEGORY_ID="categoryid";
    public static final String COLUMN_SAVED ="saved";
    public static final String COLUMN_HIDDEN = "hidden";
    public static final String COLUMN_PRIORITY="priority";
    private static final String COLUMN_STREAM_QUALITY = "quality";
    public static final String COLUMN_PREFERRED_QUALITY = "preferredquality";
    public static final String COLUMN_AVAILABILITY_TS = "availability_ts";
    public static final String COLUMN_SHARE_URL = "shareurl";
    public static final String COLUMN_CREATION_TIMESTAMP = "creationtimestamp";
    public static final String COLUMN_AD_SERVER="adserver";
    public static final String COLUMN_TAGS="tags";
    /**
     * Defaults to -1 in both feeditem and feedstream, and toDbVersion15 writes -1 explicitly into
     * every stream row it copies.
     */
    public  static final String COLUMN_PREFERRED_STREAM="preferredstream";
    /**
     * Fresh feeditem tables default this to -1. The ALTER in toDbVersion15 instead gives rows that
     * existed at that upgrade the value 1, so code reading it can see either value depending on
     * how the file was created.
     */
    public static final String COLUMN_SELECTED_SOURCE = "source";
    public static final String COLUMN_LOWCOST_MAP_USE = "lowcost_map_use";
    public static final String COLUMN_LOWCOST_MAP_URL = "lowcost_map_url";
    public static final String COLUMN_LOWCOST_MAP_HOST = "lowcost_map_host";
    public static final String COLUMN_META_DATA = "metadata";
    /**
     * The string "status" is also used by COLUMN_CONSUMPTION_STATUS. The two live in different
     * tables (feeditem and consumptionstats) and are added by different steps (toDbVersion17 and
     * toDbVersion39).
     */
    public static final String COLUMN_STATUS="status";
    public static final String COLUMN_KEY_SERVER = "keyserver";
    public static final String COLUMN_DRM_STATUS = "drmstatus";
    private static final String COLUMN_DISPLAY_ORDER = "displayorder";
    public static final String COLUMN_PERSIST_TO_EXPIRATION = "persisttoexpiration";
    private static final String COLUMN_BILLING_HEADERS = "billingheaders";
    public static final String COLUMN_PAUSED = "paused";
    /**
     * SQLite compares column names without regard to case, so this mixed-case name matches queries
     * written as "contentid".
     */
    public static final String COLUMN_CONTENT_ID = "contentId";
    public static final String COLUMN_SOURCE_PATH = "sourcePath";
    public static final String COLUMN_SYNC_PENDING = "syncPending";
    public  static final String COLUMN_DOWNLOAD_STATE = "downloadState";
    public  static final String COLUMN_BYTES_DOWNLOADED = "bytesDownloaded";
    public  static final String COLUMN_DOWNLOAD_FAILURE_ERROR_CODE = "downloadFailureErrorCode";
    public  static final String COLUMN_MARK_FOR_DOWNLOAD_TIMESTAMP = "markForDownloadTimestamp";
    public  static final String COLUMN_DOWNLOAD_COMPLETION_TIMESTAMP = "downloadCompletionTimestamp";
    /**
     * Defaults to the name of MapStoragePreference.PCD_DEFAULT both in FEEDITEM_CREATE and in
     * toDbVersion95, so fresh and upgraded rows start with the same stored value.
     */
    public static final String COLUMN_STORAGE_PREFERENCE = "storagePreference";
    public static final String COLUMN_DOWNLOAD_INITIATED_TIMESTAMP = "downloadInitiatedTimestamp";

    private static final String COLUMN_WHEN_WATCHED="whenwatched";
    private static final String COLUMN_USER_RATING ="userrating";
    private static final String COLUMN_EVICTION_INFO ="evictioninfo";
    private static final String COLUMN_DOWNLOAD_TIME ="downloadtime";
    private static final String COLUMN_DOWNLOAD_DURATION ="downloadduration";
    private static final String COLUMN_DOWNLOAD_SIZE ="downloadsize";
    public static final String COLUMN_DOWNLOADTYPE ="downloadtype";
    private static final String COLUMN_DOWNLOADQUALITY ="downloadquality";
    private static final String COLUMN_PRIORITIZED ="prioritized";
    /**
     * Stored as an integer in feeditem. The unit is whatever callers write, since the schema
     * stores only the number.
     */
    public static final String COLUMN_EXPIRYDATE = "expirydate";
    public static final String COLUMN_CATEGORIES = "categories";
    private static final String COLUMN_DURATION_START = "durationstart";
    private static final String COLUMN_DURATION_END = "durationend";

    public static final String COLUMN_SIGNIN_REQUIRED = "signinrequired";
    public static final String COLUMN_URLAUTH_REQUIRED = "urlAuthRequired";
    private static final String COLUMN_CLICKED = "urlclicked";
    private static final String COLUMN_FIRST_TIME = "firsttime";
    private static final String COLUMN_NETWORK_TYPE = "network";

    private static final String COLUMN_KEYWORD = "keyword";
    private static final String COLUMN_SEARCHWORD = "searchword";

    /**
     * Same string as COLUMN_STATUS but used only for consumptionstats, where it defaults to 0.
     */
    private static final String COLUMN_CONSUMPTION_STATUS = "status";
    public static final String COLUMN_FEED_ID = "feedid";

    private static final String COLUMN_TAG_ID = "tagid";
    private static final String COLUMN_TAG_SCORE = "score";
    /**
     * The string "type" is shared with COLUMN_TRACK_TYPE. The update in toDbVersion13 writes the
     * literal "type=2", which works only while this constant stays "type".
     */
    private static final String COLUMN_TAG_TYPE = "type";

    /**
     * Defaults to the empty string in FEEDITEM_CREATE and in toDbVersion33, so rows without a
     * parent read '' rather than NULL.
     */
    public static final String COLUMN_PARENT_ID = "parentid";

    public static final String COLUMN_CHILD_ID = "childid";

    /**
     * Holds stored response headers as text. toDbVersion81 scans it with a LIKE pattern for
     * set-cookie.
     */
    public static final String COLUMN_RESP_HEADERS = "responseheaders";

    /**
     * A plain text column in feeditem, without a foreign key. It can hold an id that has no
     * matching feedpolicy row.
     */
    public static final String COLUMN_POLICYID = "policyid";

    public static final String COLUMN_POLICY_TYPE = "policytype";

    public static final String COLUMN_DISPLAYWHENOFFLINE = "displaywhenoffline";

    public static final String COLUMN_MIN_CONTENT_EXPIRY = "mincontentexpiry";

    public static final String COLUMN_REFRESH_TIMESTAMP = "refreshtimestamp";

    public static final String COLUMN_MAX_AGE = "maxage";

    /**
     * Has no default in FEEDITEM_CREATE. toDbVersion33 gives rows present at that upgrade the name
     * of MapScope.VIDEO.
     */
    public static final String COLUMN_SCOPE = "scope";

    public static final String COLUMN_TTFB = "ttfb";

    public static final String COLUMN_BATTERY_LEVEL = "batterylevel";

    public static final String COLUMN_CHARGING = "ischarging";

    public static final String COLUMN_CONNECTION_TYPE = "connectiontype";

    public static final String COLUMN_LOCATION = "location";

    public static final String COLUMN_SIG_STRENGTH = "signalstrength";

    public static final String COLUMN_RESPONSE_CODE = "respcode";

    public static final String COLUMN_REQUEST_HEADER_SIZE = "requestheadersize";

    public static final String COLUMN_RESPONSE_HEADER_SIZE = "responseheadersize";

    public static final String COLUMN_CONTENT_LENGTH = "contentlength";

    public static final String COLUMN_START_TIME = "starttime";

    public static final String COLUMN_STOP_TIME = "stoptime";

    public static final String COLUMN_MIME_TYPE = "mimetype";

    public static final String COLUMN_MULTIPATH_TYPE = "mptype";

    public static final String COLUMN_MULTIPATH_WINNER = "mpwinner";

    public static final String COLUMN_MULTIPATH_METHOD = "mpmethod";

    public static final String COLUMN_SERVER_PROFILE = "serverprofile";

    public static final String COLUMN_AMC_ID = "amcid";

    public static final String COLUMN_REQUEST_TYPE = "requestType";

    public static final String COLUMN_IPV4_TRIES = "v4Tries";

    public static final String COLUMN_IPV6_TRIES = "v6Tries";

    /**
     * Both segment name columns are unique. Inserting a segment whose long or short name already
     * exists fails unless the caller picks a conflict strategy.
     */
    public static final String COLUMN_SEGMENT_LONG_NAME = "sgmntlname";

    public static final String COLUMN_SEGMENT_SHORT_NAME = "sgmntsname";

    /**
     * Stored as text with an empty-string default, unlike the integer timestamp and
     * downloadManifestTS columns beside it.
     */
    public static final String COLUMN_SEGMENT_HTTP_TS = "httpts";

    /**
     * Text column in feedcategory, defaulting to the empty string. It is added by toDbVersion128.
     */
    private static final String COLUMN_LAST_MODIFIED_TS = "lastModified";

    public static final String COLUMN_ACCESS_TS = "accessts";
    public static final String COLUMN_DRM_FILE = "drmfile";
    public static final String COLUMN_MAX_CACHE_DURATION = "maxdurationtocache";

    public static final String COLUMN_ENDPOINT = "endpoint";
    public static final String COLUMN_FREQUENCY = "frequency";

    public static final String COLUMN_DOWNLOAD_MANIFEST_TS = "downloadManifestTS";

    public static final String COLUMN_QUIC_ENABLED = "quicEnabled";

    public static final String COLUMN_CONTENT_LENGTH_HEADER = "contentLengthHeader";
    public static final String COLUMN_MAX_RWND = "maxRwnd";
    public static final String COLUMN_BROTLI_ENABLED = "brotliEnabled";
    public static final String COLUMN_BROTLI_USED = "brotliUsed";
    public static final String COLUMN_CACHEABLE = "cacheable";
    /**
     * In track, variant and dashtrack this holds a feeditem url and is their foreign key. Deleting
     * the feeditem row cascades to these rows when foreign keys are enforced on the deleting
     * connection.
     */
    private static final String COLUMN_BASE_URL = "baseUrl";

    /**
     * Shares the string "type" with COLUMN_TAG_TYPE. Here it is a not-null text column of track
     * and dashtrack.
     */
    private static final String COLUMN_TRACK_TYPE = "type";

    private static final String COLUMN_GROUP_ID = "groupId";

    private static final String COLUMN_DEFAULT_RENDITION = "defaultRendition";

    private static final String COLUMN_AUTOSELECT = "autoselect";

    /**
     * Primary key of both track and variant. Each URI can be stored once per table, whichever feed
     * item's baseUrl it belongs to.
     */
    private static final String COLUMN_URI = "uri";

    private static final String COLUMN_ASSOC_LANGUAGE = "assocLanguage";

    private static final String COLUMN_FORCED = "forced";

    private static final String COLUMN_INSTREAM_ID = "inStreamId";

    private static final String COLUMN_CHARACTERISTICS = "characteristics";

    private static final String COLUMN_CHANNELS = "channels";

    /**
     * Defaults to 0 in track, variant and dashtrack. Per-row selection state starts unset for
     * every newly inserted rendition.
     */
    private static final String COLUMN_SELECT = "userSelect";

    private static final String COLUMN_BANDWIDTH = "bandwidth";

    private static final String COLUMN_CODECS = "codecs";

    private static final String COLUMN_RESOLUTION = "resolution";

    private static final String COLUMN_AUDIO = "audioGroup";

    private static final String COLUMN_VIDEO = "videoGroup";

    private static final String COLUMN_SUBTITLES = "subtitlesGroup";

    private static final String COLUMN_AVG_BANDWIDTH = "avgBandwidth";

    private static final String COLUMN_FRAME_RATE = "frameRate";

    private static final String COLUMN_HDCP_LEVEL = "hdcpLevel";

    private static final String COLUMN_CLOSED_CAPTIONS = "closedCaptions";

    private static final String COLUMN_ADAPTATIONSET_IDX = "adaptationSetIdx";

    private static final String COLUMN_REPRESENTATION_IDX = "representationIdx";

    /**
     * Integer flag on segment rows, defaulting to 0. It is added by toDbVersion140.
     */
    public static final String COLUMN_FG_SEGMENT = "fgSegment";

    /**
     * Text column on feeditem, defaulting to the empty string. It is added by toDbVersion141.
     */
    public static final String COLUMN_FEED_SEGMENT = "segment";

    public static final String COLUMN_TPRESULT = "tpResult";

    public static final String COLUMN_SESSIONID = "sessionId";

    public static final String COLUMN_EXCEPTION_MESSAGE = "exceptionMessage";

    /**
     * Stored as text with default 'false' rather than as an integer, so comparisons must use the
     * string form. The same holds for COLUMN_REDIRECTED.
     */
    public static final String COLUMN_PRECACHED = "precached";

    public static final String COLUMN_REDIRECTED = "redirected";

    public static final String COLUMN_FEED_MUSTREVALIDATE = "mustRevalidate";



    /**
     * Used only by toDbVersion62, which passes it to VocUtils.getMediaPath to fill sourcePath for
     * existing feed items.
     */
    private final Context mContext;

    /**
     * Full current feeditem layout, run only by onCreate. Each feeditem column that an upgrade
     * step adds also appears here, and the trailing notes give the version whose step adds it. A
     * new column needs both an entry here and a new ALTER step; otherwise fresh and upgraded files
     * end up with different columns. Because url is not null unique, a second item with the same
     * URL is rejected.
     */
    private static final String FEEDITEM_CREATE="create table "+TABLE_FEEDITEM+"("+
                                                    COLUMN_ID+" text not null primary key"
                                                    +", "+COLUMN_PROVIDER+" text not null"
                                                    +", "+COLUMN_TITLE+" text not null"
                                                    +", "+COLUMN_SUMMARY+" text not null"
                                                    +", "+COLUMN_THUMBFILE+" text not null"
                                                    +", "+COLUMN_URL+" text not null unique"
                                                    +", "+COLUMN_VIDEOFILE+" text not null"
                                                    +", "+COLUMN_FEEDTYPE+" text not null"
                                                    +", "+COLUMN_SIZE +" integer"
                                                    +", "+COLUMN_TIMESTAMP+" integer"
                                                    +", "+COLUMN_RESOURCEREADY+" integer"
                                                    +", "+COLUMN_DURATION +" integer"
                                                    +", "+COLUMN_PREFERENCE +" integer"
                                                    +", "+COLUMN_VIEWBOOKMARK +" integer"
                                                    +", "+COLUMN_VIEWCOUNT +" integer"
                                                    +", "+COLUMN_EXPIRYDATE+" integer"
                                                    +", "+COLUMN_CATEGORIES+" text"
                                                    +", "+COLUMN_SAVED+" integer"
                                                    +", "+COLUMN_PRIORITY+" integer"
                                                    +", "+COLUMN_HIDDEN+" integer"
                                                    +", "+COLUMN_SHARE_URL+" text not null"
                                                    +","+COLUMN_CREATION_TIMESTAMP+" integer"
                                                    +","+COLUMN_AD_SERVER+" text"
                                                    +", "+COLUMN_TAGS+" text"
                                                    +", "+COLUMN_PREFERRED_STREAM+" integer default -1"
                                                    +", "+COLUMN_SELECTED_SOURCE+" integer default -1"
                                                    +", "+COLUMN_LOWCOST_MAP_USE+" integer default 0"
                                                    +", "+COLUMN_LOWCOST_MAP_URL+" text"
                                                    +", "+COLUMN_LOWCOST_MAP_HOST+" text"
                                                    +", "+COLUMN_STATUS+" integer default 0"
                                                    +","+COLUMN_META_DATA+" text"
                                                    +","+COLUMN_KEY_SERVER+" text"
                                                    +","+COLUMN_DRM_STATUS+" integer default 0"
                                                    +","+COLUMN_PARENT_ID+" text default ''"
                                                    +", "+COLUMN_SCOPE+" text"
                                                    +", "+COLUMN_CHILD_ID+" text default ''"
                                                    +", "+COLUMN_RESP_HEADERS+" text"
                                                    +", "+COLUMN_POLICYID+" text"
                                                    +", "+COLUMN_REFRESH_TIMESTAMP+" integer"
                                                    +", "+COLUMN_MAX_AGE+" integer"
                                                    +", "+COLUMN_PERSIST_TO_EXPIRATION+" integer default 0"
                                                    +","+COLUMN_BILLING_HEADERS+" text default ''"
                                                    +", "+COLUMN_PAUSED+" integer default 0"
                                                    +", "+COLUMN_CONTENT_ID+" text default ''"
                                                    +", "+COLUMN_SOURCE_PATH+" text default ''"
                                                    +", "+COLUMN_SYNC_PENDING+" integer default 0"
                                                    +", "+COLUMN_DOWNLOAD_STATE+" integer default -1"
                                                    +", "+COLUMN_BYTES_DOWNLOADED+" integer default 0"
                                                    +", "+COLUMN_DOWNLOAD_FAILURE_ERROR_CODE+" integer default -1"
                                                    +","+COLUMN_MARK_FOR_DOWNLOAD_TIMESTAMP+" integer"
                                                    +","+COLUMN_DOWNLOAD_COMPLETION_TIMESTAMP+" integer" //Database version 66
                                                    +", "+COLUMN_ACCESS_TS+" integer" //Database version 75
                                                    +", "+COLUMN_DRM_FILE+" text default ''" //Database version 80
                                                    + ", "+ COLUMN_MAX_CACHE_DURATION+" integer default 0" //Database version 90
                                                    + ", "+ COLUMN_STORAGE_PREFERENCE+" TEXT DEFAULT "+ MapStoragePreference.PCD_DEFAULT.name() //Database Version 95
                                                    +", "+ COLUMN_DOWNLOAD_INITIATED_TIMESTAMP+" integer default 0" //Database version 96
                                                    +", "+ COLUMN_PREFERRED_QUALITY+" integer default -1" //Database version 119
                                                    +", "+ COLUMN_AVAILABILITY_TS+" integer default 0 " //Database version 119
                                                    + ", " + COLUMN_FEED_SEGMENT + " text default ''" //Database version 141
                                                    + ", " + COLUMN_FEED_MUSTREVALIDATE + " integer default 0" //Database version 170
                                                    +");";

    /**
     * The composite primary key allows one row per (policyid, policytype) pair. A policy id can
     * appear once for each policy type, and a repeat of the same pair violates the key. Run by
     * onCreate and by toDbVersion34.
     */
    private static final String FEEDPOLICY_CREATE = "create table "+ TABLE_FEEDPOLICY
                                                    +"("+COLUMN_POLICYID +" text not null"
                                                    +", "+COLUMN_POLICY_TYPE +" text not null"
                                                    +", " +COLUMN_DISPLAYWHENOFFLINE +" integer"
                                                    +", " +COLUMN_MIN_CONTENT_EXPIRY +" integer default 0"
                                                    +", "+"PRIMARY KEY ("+COLUMN_POLICYID+", "+COLUMN_POLICY_TYPE +")" + //Database version 34
                                                    ");";

    /**
     * Current contentsource layout, including description and language. Files older than 30 get
     * those two columns from toDbVersion30 instead.
     */
    private static final String CONTENT_SOURCE_CREATE ="create table "+
                                                    TABLE_CONTENT_SOURCE+"("
                                                    +COLUMN_ID+" text not null primary key"
                                                    +", "+COLUMN_NAME+" text not null"
                                                    +", "+COLUMN_URL+" text"
                                                    +", "+COLUMN_SUBSCRIBED+" integer"
                                                    +", "+COLUMN_THUMBFILE+" text not null"
                                                    +", "+COLUMN_SIGNIN_REQUIRED+" text"
                                                    +", "+COLUMN_URLAUTH_REQUIRED+" integer"
                                                    +", "+ COLUMN_DESCRIPTION+" text"
                                                    +", "+ COLUMN_LANGUAGE+" text"
                                                    +" );";

    /**
     * One row per text id, holding a user rating and an eviction value. It has no link to
     * feeditem, so rows stay when items are deleted.
     */
    private static final String RATING_STATS_CREATE ="create table "+
                                                    TABLE_RATING_STATS+"("
                                                    +COLUMN_ID+" text not null primary key"
                                                    +", "+COLUMN_USER_RATING+" integer"
                                                    +", "+COLUMN_EVICTION_INFO+" integer"
                                                    +" );";

    /**
     * AUTOINCREMENT gives each record a new, strictly larger id, and SQLite does not reuse ids
     * after deletes. itemid links to a feed item by value only, without a foreign key, so records
     * are not removed when that item is deleted.
     */
    private static final String CONSUMPTION_STATS_CREATE="create table "+
                                                    TABLE_CONSUMPTION_STATS+"("
                                                    + COLUMN_ID+" integer primary key AUTOINCREMENT"
                                                    +","+ COLUMN_FEEDITEM_ID +" text not null"
                                                    +", "+COLUMN_DURATION_START +" integer"
                                                    +", "+ COLUMN_DURATION_END+" integer"
                                                    +", "+ COLUMN_WHEN_WATCHED+" integer"
                                                    +", "+COLUMN_FIRST_TIME+" integer"
                                                    +", "+COLUMN_CONSUMPTION_STATUS+" integer default 0"
                                                    +", "+COLUMN_NETWORK_TYPE+" text default ''"
                                                    +" );";

    /**
     * Each ad viewing record needs an item id, the ad URL and the urlclicked text value, since all
     * three are not null.
     */
    private static final String ADS_CONSUMPTION_STATS_CREATE="create table "+
                                                                TABLE_ADS_CONSUMPTION_STATS+"("
                                                                + COLUMN_ID+" integer primary key AUTOINCREMENT"
                                                                +","+ COLUMN_FEEDITEM_ID +" text not null"
                                                                +", "+ COLUMN_URL+" text not null"
                                                                +", "+ COLUMN_DURATION+" integer"
                                                                +", "+ COLUMN_WHEN_WATCHED+" integer"
                                                                +", "+ COLUMN_DURATION_END+" integer"
                                                                +", "+ COLUMN_CLICKED+" text not null"
                                                                +" );";

    /**
     * downloadduration is declared real while the other measurements are integers. Rows inserted
     * without downloadquality or ttfb read 5 and -1 respectively.
     */
    private static final String DOWNLOAD_STATS_CREATE="create table "+
                                                    TABLE_DOWNLOAD_STATS+"("
                                                    +COLUMN_ID+" text not null primary key"
                                                    +", "+COLUMN_DOWNLOAD_TIME+" integer"
                                                    +", "+COLUMN_DOWNLOAD_SIZE+" integer"
                                                    +", "+COLUMN_DOWNLOAD_DURATION+" real"
                                                    +", "+COLUMN_PRIORITIZED+" integer"
                                                    +", "+ COLUMN_DOWNLOADTYPE+" text"
                                                    +", "+ COLUMN_DOWNLOADQUALITY+" integer default 5" //database version 110
                                                    +", "+ COLUMN_TTFB+" integer default -1 "  //database version 115
                                                    +");";


    /**
     * Run by onCreate and by toDbVersion34, and already holds every later httpstats column. When
     * toDbVersion34 creates the table in the same upgrade, each later ALTER on httpstats (steps
     * 37, 85, 100, 117, 118, 126, 130, 135, 146, 150, 155, 160, 165) throws a duplicate-column
     * error, which its catch logs before continuing. For example, a file upgraded from 30 reaches
     * toDbVersion37 with mptype already present.
     */
    private static final String HTTP_STATS_CREATE="create table "+
                                                    TABLE_HTTP_STATS+"("
                                                    +COLUMN_ID+" integer primary key AUTOINCREMENT"
                                                    +","+ COLUMN_FEED_ID+" text"
                                                    +","+ COLUMN_URL +" text not null"
                                                    +","+ COLUMN_DOWNLOADTYPE+" text not null"
                                                    +","+ COLUMN_TIMESTAMP+" integer not null"
                                                    +", "+ COLUMN_DURATION+" integer not null"
                                                    +", "+ COLUMN_TTFB+" integer"
                                                    +", "+ COLUMN_BATTERY_LEVEL+" integer"
                                                    +", "+ COLUMN_CHARGING+" text"
                                                    +", "+ COLUMN_CONNECTION_TYPE+" text"
                                                    +", "+ COLUMN_LOCATION+" text"
                                                    +", "+ COLUMN_SIG_STRENGTH+" integer"
                                                    +", "+ COLUMN_RESPONSE_CODE+" integer"
                                                    +", "+ COLUMN_REQUEST_HEADER_SIZE+" integer"
                                                    +", "+ COLUMN_RESPONSE_HEADER_SIZE+" integer"
                                                    +", "+ COLUMN_MULTIPATH_TYPE+" integer default -1" // multipath
                                                    +", "+ COLUMN_MULTIPATH_WINNER+" integer default -1"
                                                    +", "+ COLUMN_MULTIPATH_METHOD+" integer default -1" // ends
                                                    +", "+ COLUMN_CONTENT_LENGTH+" integer"
                                                    +", "+ COLUMN_MIME_TYPE+" text"
                                                    +", "+ COLUMN_SERVER_PROFILE+" text default ''" //database version 85
                                                    +", "+ COLUMN_AMC_ID+" text default ''" //database version 100
                                                    +", "+ COLUMN_QUIC_ENABLED+" integer default 0" //database version 117
                                                    +", "+ COLUMN_REQUEST_TYPE+" text default ''"  //database version 118
                                                    +", "+ COLUMN_IPV4_TRIES+" integer default 0"
                                                    +", "+ COLUMN_IPV6_TRIES+" integer default 0"
                                                    +", "+ COLUMN_CONTENT_LENGTH_HEADER+" text default ''" //database version 126
                                                    +", "+ COLUMN_MAX_RWND+" integer default 0" //database version 126
                                                    +", "+ COLUMN_BROTLI_ENABLED+" integer default 0" //database version 130
                                                    +", "+ COLUMN_BROTLI_USED+" integer default 0" //database version 130
                                                    +", "+ COLUMN_CACHEABLE+" integer default -1" //database version 135
                                                    +", "+ COLUMN_TPRESULT+" integer default -1" //database version 146
                                                    +", "+ COLUMN_SESSIONID+" text default ''" //database version 150
                                                    +", "+ COLUMN_EXCEPTION_MESSAGE+" text default ''" //database version 155
                                                    +","+ COLUMN_PRECACHED+" text default 'false'" //database version 160
                                                    +","+ COLUMN_REDIRECTED+" text default 'false'" //database version 165
                                                    +");";

    /**
     * Each session record needs a timestamp, a duration and a name. sessionId defaults to '' when
     * the insert leaves it out.
     */
    private static final String SESSION_STATS_CREATE="create table "+
                                                        TABLE_SESSION_STATS+"("
                                                        +COLUMN_ID+" integer primary key AUTOINCREMENT"
                                                        +","+ COLUMN_TIMESTAMP+" integer not null"
                                                        +", "+ COLUMN_DURATION+" integer not null"
                                                        +", "+ COLUMN_NAME+" text not null"
                                                        +", "+ COLUMN_SESSIONID+" text default ''"
                                                        +");";

    /**
     * Holds named user events with start and stop times. connectiontype and sessionId fall back to
     * '' for rows that do not set them.
     */
    private static final String USER_EVENTS_CREATE="create table "+
                                                    TABLE_USER_EVENTS+"("
                                                    +COLUMN_ID+" integer primary key AUTOINCREMENT"
                                                    +","+ COLUMN_NAME+" text not null"
                                                    +", "+ COLUMN_START_TIME+" integer not null"
                                                    +", "+ COLUMN_STOP_TIME+" integer not null"
                                                    +", "+ COLUMN_CONNECTION_TYPE+" text default ''" //database version 63
                                                    +", "+ COLUMN_SESSIONID+" text default ''" //database version 150
                                                    +");";

    /**
     * Holds one named event per row with a required timestamp. sessionId is empty when not given.
     */
    private static final String EVENT_LOG_CREATE="create table "+
                                                    TABLE_EVENT_LOG+"("
                                                    +COLUMN_ID+" integer primary key AUTOINCREMENT"
                                                    +","+ COLUMN_NAME+" text not null"
                                                    +", "+ COLUMN_TIMESTAMP+" integer not null"
                                                    +", "+ COLUMN_SESSIONID+" text default ''" //database version 150
                                                    +");";

    /**
     * displayorder defaults to 100 here and in toDbVersion35, so categories without an explicit
     * order share that value.
     */
    private static final String FEEDCATEGORY_CREATE="create table "+
                                                        TABLE_FEEDCATEGORY+"("
                                                        +COLUMN_ID+" text not null primary key"
                                                        +", "+COLUMN_DISPLAYNAME+" text"
                                                        +", "+COLUMN_SUBSCRIBED+" integer"
                                                        +", "+COLUMN_ICON+" text"
                                                        +", "+ COLUMN_DISPLAY_ORDER+" integer default 100" //database version 35
                                                        +", "+ COLUMN_LAST_MODIFIED_TS+" text default '' " //database version 128
                                                        +");";

    /**
     * The id is the tag text itself. toDbVersion13 fills it from category display names with score
     * 100 and type 1.
     */
    private static final String FEEDTAG_CREATE="create table "+
                                                TABLE_FEEDTAG+"("
                                                +COLUMN_ID+" text not null primary key"
                                                +", "+ COLUMN_TAG_SCORE+" integer"
                                                +","+ COLUMN_TAG_TYPE+" integer"
                                                +" );";

    /**
     * Join table between feeditem and feedtag with one row per (feedid, tagid) pair. Deleting
     * either the item or the tag removes the link when foreign keys are enforced on the deleting
     * connection.
     */
    private static final String FEEDITEM2TAG_CREATE="create table "+
                                                    TABLE_FEEDITEM2TAG+"("
                                                    +COLUMN_FEED_ID+" text not null"
                                                    +", "+COLUMN_TAG_ID+" text not null"
                                                    +", "+"PRIMARY KEY ("+COLUMN_FEED_ID+","+COLUMN_TAG_ID+")"+
                                                    ",FOREIGN KEY("+COLUMN_FEED_ID+
                                                    ") REFERENCES "+TABLE_FEEDITEM+"("+COLUMN_ID+") ON DELETE CASCADE"+
                                                    ",FOREIGN KEY("+COLUMN_TAG_ID+
                                                    ") REFERENCES "+TABLE_FEEDTAG+"("+ COLUMN_ID+") ON DELETE CASCADE);";


    /**
     * One row per (feedid, priority). An item can have several streams told apart by priority, and
     * toDbVersion15 gives every copied item priority 1. quality defaults to 5, matching
     * toDbVersion36.
     */
    private static final String FEEDSTREAM_CREATE="create table "+
                                                    TABLE_FEEDSTREAM+"("
                                                    +COLUMN_FEED_ID+" text not null"
                                                    +", "+ COLUMN_FEEDTYPE+" text not null"
                                                    +", "+COLUMN_URL +" text not null"
                                                    +", "+ COLUMN_SIZE+" integer"
                                                    +", "+ COLUMN_PREFERRED_STREAM+" integer default -1"
                                                    +", "+ COLUMN_PRIORITY+" integer"
                                                    +", "+ COLUMN_LOWCOST_MAP_USE+" integer default 0"
                                                    +", "+ COLUMN_LOWCOST_MAP_URL+" text"
                                                    +", "+ COLUMN_LOWCOST_MAP_HOST+" text"
                                                    +", "+ COLUMN_STREAM_QUALITY+" integer default 5" //database version 36
                                                    +", "+"PRIMARY KEY ("+COLUMN_FEED_ID+","+COLUMN_PRIORITY + ")"+
                                                    ",FOREIGN KEY("+COLUMN_FEED_ID+
                                                    ") REFERENCES "+TABLE_FEEDITEM+"("+COLUMN_ID+") ON DELETE CASCADE" +
                                                    ");";


    /**
     * One row per (categoryid, keyword). The keywords of a category are removed with it through
     * the cascading foreign key.
     */
    private static final String CATEGORYKEYWORDS_CREATE="create table "+
                                                        TABLE_CATEGORYKEYWORDS+"("
                                                        +COLUMN_CATEGORY_ID +" text not null"
                                                        +", "+COLUMN_KEYWORD +" text not null"
                                                        +", "+"PRIMARY KEY ("+COLUMN_CATEGORY_ID +","
                                                        +COLUMN_KEYWORD +")"+
                                                        ",FOREIGN KEY("+COLUMN_CATEGORY_ID+
                                                        ") REFERENCES "+TABLE_FEEDCATEGORY+
                                                        "("+COLUMN_ID+") ON DELETE CASCADE"+
                                                        ");";


    /**
     * One row per topic id, with subscribed defaulting to 0 (not subscribed).
     */
    private static final String FEEDTOPICS_CREATE="create table "+
                                            TABLE_FEEDTOPICS+"("
                                            +COLUMN_ID+" text not null primary key"
                                            +", "+ COLUMN_SUBSCRIBED+" integer DEFAULT 0"
                                            +");";

    /**
     * timestamp is the INTEGER PRIMARY KEY and therefore the rowid. searchword itself may be null
     * or repeated, but each timestamp value can appear only once.
     */
    private static final String SEARCHWORDS_CREATE="create table "+
                                                    TABLE_SEARCHWORDS+"("
                                                    +COLUMN_SEARCHWORD+" text"
                                                    +", "+ COLUMN_TIMESTAMP+" integer primary key"
                                                    +");";

    /**
     * Current segment layout, already including downloadManifestTS and fgSegment. When
     * toDbVersion40 creates it during an upgrade, the later ALTERs in toDbVersion116 and
     * toDbVersion140 throw duplicate-column errors that their catches log.
     */
    private static final String SEGMENT_TABLE_CREATE = "create table "+
                                                        TABLE_SEGMENT+"("+
                                                        COLUMN_SEGMENT_LONG_NAME+" text not null unique"+
                                                        ", "+ COLUMN_SEGMENT_SHORT_NAME+" text not null unique"+
                                                        ", "+ COLUMN_TIMESTAMP+" integer default 0"+
                                                        ", "+ COLUMN_SEGMENT_HTTP_TS +" text default ''" +
                                                        ", "+ COLUMN_SUBSCRIBED+" integer default 0" +
                                                        ", "+ COLUMN_DOWNLOAD_MANIFEST_TS +" integer default 0" + //Database version 116
                                                        ", " + COLUMN_FG_SEGMENT + " integer default 0" + //database version 140
                                                        ");";

    /**
     * Records feed ids with a timestamp defaulting to 0. Each id can be recorded once because it
     * is the primary key.
     */
    private static final String DELETED_FEED_TABLE_CREATE = "create table "+
                                                        TABLE_DELETED_FEEDS+"("+
                                                        COLUMN_ID+" text not null primary key"+
                                                        ", "+ COLUMN_TIMESTAMP+" integer default 0"+
                                                        ");";

    /**
     * Has no primary key or unique constraint, so identical rows can coexist. Rows are removed
     * with their feeditem through the cascade.
     */
    private static final String FILEGROUP_CREATE = "create table "+
                                                    TABLE_FILE_GROUP+"("+
                                                    COLUMN_FEED_ID+" text not null" +
                                                    ", "+ COLUMN_FEEDTYPE+" text not null"+
                                                    ", "+ COLUMN_FEED_SUBTYPE+" text not null"+
                                                    ", "+ COLUMN_FILE_NAME+" text not null"+
                                                    ", "+ COLUMN_RESOURCEREADY+" integer default 0"+
                                                    ", "+ COLUMN_ATTRIBUTE+" text default ''"+
                                                    ", "+ COLUMN_URL+" text not null"+
                                                    ", "+ COLUMN_SIZE+" integer"+
                                                    ", "+ COLUMN_AUTO_DOWNLOAD+" integer default 0"+
                                                    ", FOREIGN KEY("+COLUMN_FEED_ID+
                                                    ") REFERENCES "+TABLE_FEEDITEM+
                                                    "("+ COLUMN_ID+") ON DELETE CASCADE" +
                                                    ");";
    /**
     * Keyed by endpoint, so each endpoint has a single frequency and timestamp row. Both values
     * default to 0.
     */
    private static final String MESSAGELIST_CREATE = "create table "+
                                                    TABLE_MESSAGE_LIST+ "("+
                                                    COLUMN_ENDPOINT+" text not null primary key"+
                                                    ", "+ COLUMN_FREQUENCY +" integer default 0"+
                                                    ", "+ COLUMN_TIMESTAMP +" integer default 0"+
                                                    ");";

    /**
     * HLS rendition rows keyed by uri and linked to their feed item through baseUrl. The flag
     * columns default to the text 'NO' rather than to an integer, and userSelect is the only
     * integer flag.
     */
    private static final String TRACKS_CREATE = "create table "+ TABLE_HLS_TRACK+"("+
                                                         COLUMN_BASE_URL+" text not null" +
                                                        ", "+ COLUMN_TRACK_TYPE+" text not null"+
                                                        ", "+ COLUMN_GROUP_ID+" text not null"+
                                                        ", "+ COLUMN_NAME+" text not null"+
                                                        ", "+ COLUMN_DEFAULT_RENDITION+" text default 'NO'"+
                                                        ", "+ COLUMN_AUTOSELECT+" text default 'NO'"+
                                                        ", "+ COLUMN_LANGUAGE+" text default ''"+
                                                        ", "+ COLUMN_URI+" text default ''"+
                                                        ", "+ COLUMN_ASSOC_LANGUAGE+" text default ''"+
                                                        ", "+ COLUMN_FORCED +" text default 'NO'"+
                                                        ", "+ COLUMN_INSTREAM_ID +" text default ''"+
                                                        ", "+ COLUMN_CHARACTERISTICS+" text default ''"+
                                                        ", "+ COLUMN_CHANNELS+" text default ''"+
                                                        ", "+ COLUMN_SELECT+" integer default 0"+
                                                        ", PRIMARY KEY("+ COLUMN_URI+")" +
                                                        ", FOREIGN KEY("+COLUMN_BASE_URL+") REFERENCES "+
                                                        TABLE_FEEDITEM+"("+ COLUMN_URL+") ON DELETE CASCADE" +
                                                    ");";

    /**
     * Without a primary key, the same adaptation set and representation indexes can be stored more
     * than once for one baseUrl. Only baseUrl, type and bandwidth are required.
     */
    private static final String DASH_TRACKS_CREATE = "create table "+ TABLE_DASH_TRACK+"("+
            COLUMN_BASE_URL+" text not null" +
            ", "+ COLUMN_TRACK_TYPE+" text not null"+
            ", "+ COLUMN_ADAPTATIONSET_IDX+" integer default 0"+
            ", "+ COLUMN_REPRESENTATION_IDX+" integer default 0"+
            ", "+ COLUMN_BANDWIDTH+" integer not null"+
            ", "+ COLUMN_LANGUAGE+" text default ''"+
            ", "+ COLUMN_SELECT+" integer default 0"+
            ", FOREIGN KEY("+COLUMN_BASE_URL+") REFERENCES "+
            TABLE_FEEDITEM+"("+ COLUMN_URL+") ON DELETE CASCADE" +
            ");";

    /**
     * HLS variant rows keyed by uri. bandwidth and codecs are required, and the remaining
     * attributes default to the empty string. quality and userSelect default to 0.
     */
    private static final String VARIANTS_CREATE = "create table "+ TABLE_HLS_VARIANT+"("+
                                                        COLUMN_BASE_URL+" text not null" +
                                                        ", "+ COLUMN_URI+" text not null primary key"+
                                                        ", "+ COLUMN_BANDWIDTH+" integer not null"+
                                                        ", "+ COLUMN_AVG_BANDWIDTH+" integer default 0"+
                                                        ", "+ COLUMN_AUDIO+" text default ''"+
                                                        ", "+ COLUMN_VIDEO+" text default ''"+
                                                        ", "+ COLUMN_SUBTITLES+" text default ''"+
                                                        ", "+ COLUMN_RESOLUTION+" text default ''"+
                                                        ", "+ COLUMN_CODECS+" text not null"+
                                                        ", "+ COLUMN_CLOSED_CAPTIONS+" text default ''"+
                                                        ", "+ COLUMN_FRAME_RATE+" text default ''"+
                                                        ", "+ COLUMN_HDCP_LEVEL+" text default ''"+
                                                        ", "+ COLUMN_SELECT+" integer default 0"+
                                                        ", "+ COLUMN_STREAM_QUALITY+" integer default 0"+
                                                        ", "+ "FOREIGN KEY("+COLUMN_BASE_URL+") REFERENCES "+
                                                                TABLE_FEEDITEM+"("+ COLUMN_URL+") ON DELETE CASCADE"+
                                                    ");";

    /**
     * The five-argument SQLiteOpenHelper constructor that takes a DatabaseErrorHandler was added
     * in API 11, hence the Honeycomb target annotation.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public AnaDatabaseSchema(Context context, DatabaseErrorHandler errorHandler) {
        // Passing null as the factory selects the default cursor factory. The file is not opened
        // here: the first getReadableDatabase or getWritableDatabase call opens it and runs
        // onCreate, onUpgrade or onDowngrade. The handler is given to the platform for when it
        // detects a corrupt file.
        super(context, DATABASE_NAME, null, DATABASE_VERSION, errorHandler);
        mContext = context;
    }

    /**
     * Same setup without an error handler, so the platform's default corruption handling applies.
     */
    private AnaDatabaseSchema(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    /**
     * Runs only when the file has no stored version, and leaves every table in its newest layout,
     * so no upgrade step runs afterwards. SQLiteOpenHelper then stores DATABASE_VERSION.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("PRAGMA foreign_keys=ON");
        // SQLite checks foreign keys when rows change, not when tables are created, so the order
        // of these CREATE statements is not constrained by the references between tables.
        db.execSQL(FEEDITEM_CREATE);
        db.execSQL(FEEDPOLICY_CREATE);
        db.execSQL(CONTENT_SOURCE_CREATE);
        db.execSQL(CONSUMPTION_STATS_CREATE);
        db.execSQL(DOWNLOAD_STATS_CREATE);
        db.execSQL(RATING_STATS_CREATE);
        db.execSQL(FEEDCATEGORY_CREATE);
        db.execSQL(ADS_CONSUMPTION_STATS_CREATE);
        db.execSQL(FEEDTAG_CREATE);
        db.execSQL(FEEDSTREAM_CREATE);
        db.execSQL(CATEGORYKEYWORDS_CREATE);
        db.execSQL(FEEDTOPICS_CREATE);
        db.execSQL(SEARCHWORDS_CREATE);
        db.execSQL(HTTP_STATS_CREATE);
        db.execSQL(SESSION_STATS_CREATE);
        db.execSQL(USER_EVENTS_CREATE);
        db.execSQL(EVENT_LOG_CREATE);
        db.execSQL(SEGMENT_TABLE_CREATE);
        db.execSQL(DELETED_FEED_TABLE_CREATE);
        db.execSQL(FILEGROUP_CREATE);
        db.execSQL(MESSAGELIST_CREATE);
        db.execSQL(TRACKS_CREATE);
        db.execSQL(VARIANTS_CREATE);
        db.execSQL(DASH_TRACKS_CREATE);
    }

    /**
     * Called by SQLiteOpenHelper inside a transaction when the stored version is lower than
     * DATABASE_VERSION. A step that throws past its own handling rolls back the whole pass, and
     * the open then fails.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Logs both version numbers before any step runs, so the log shows the range this pass
        // covers.
        Logger.d("AkaSdkLogger-map", AnaDatabaseSchema.class.getName() + ": Upgrading database from version " +
                oldVersion + " to " + newVersion);
        // Each step compares oldVersion with its own threshold, so calling them all in ascending
        // order applies exactly the missing ones. For example, a file at 118 runs the 15 steps
        // from toDbVersion119 to toDbVersion170 and skips the rest.
        if(newVersion > oldVersion) {
            // Order matters because later steps alter tables that earlier ones create. For
            // example, toDbVersion37 alters httpstats, which toDbVersion34 creates, and
            // toDbVersion116 alters segment, which toDbVersion40 creates.
            toDbVersion12(db, oldVersion);
            toDbVersion13(db, oldVersion);
            toDbVersion14(db, oldVersion);
            toDbVersion15(db, oldVersion);
            toDbVersion16(db, oldVersion);
            toDbVersion17(db, oldVersion);
            toDbVersion30(db,oldVersion);
            toDbVersion31(db,oldVersion);
            toDbVersion32(db,oldVersion);
            toDbVersion33(db,oldVersion) ;
            toDbVersion34(db,oldVersion);
            toDbVersion35(db,oldVersion);
            toDbVersion36(db,oldVersion);
            toDbVersion37(db,oldVersion);
            toDbVersion38(db,oldVersion);
            toDbVersion39(db,oldVersion);
            toDbVersion40(db,oldVersion);
            toDbVersion41(db,oldVersion);
            toDbVersion42(db,oldVersion);
            toDbVersion45(db,oldVersion);
            toDbVersion55(db, oldVersion);
            toDbVersion62(db,oldVersion);
            toDbVersion63(db, oldVersion);
            toDbVersion64(db, oldVersion);
            toDbVersion65(db, oldVersion);
            toDbVersion66(db,oldVersion);
            toDbVersion75(db,oldVersion);
            toDbVersion80(db, oldVersion);
            toDbVersion81(db,oldVersion);
            toDbVersion85(db,oldVersion);
            toDbVersion90(db, oldVersion);
            toDbVersion95(db, oldVersion);
            toDbVersion96(db, oldVersion);
            toDbVersion100(db, oldVersion);
            toDbVersion105(db, oldVersion);
            toDbVersion110(db, oldVersion);
            toDbVersion115(db, oldVersion);
            toDbVersion116(db, oldVersion);
            toDbVersion117(db, oldVersion);
            toDbVersion118(db, oldVersion);
            toDbVersion119(db, oldVersion);
            toDbVersion125(db, oldVersion);
            toDbVersion126(db, oldVersion);
            toDbVersion127(db, oldVersion);
            toDbVersion128(db, oldVersion);
            toDbVersion130(db, oldVersion);
            toDbVersion135(db, oldVersion);
            toDbVersion140(db, oldVersion);
            toDbVersion141(db, oldVersion);
            toDbVersion146(db, oldVersion);
            toDbVersion150(db, oldVersion);
            toDbVersion155(db, oldVersion);
            toDbVersion160(db, oldVersion);
            toDbVersion165(db, oldVersion);
            toDbVersion170(db, oldVersion);
        } else {
            // Taken when newVersion is not above oldVersion. It drops every table this class knows
            // and rebuilds through onCreate, discarding all stored rows.
            dropAllTables(db);
            onCreate(db);
        }
    }

    /**
     * IF EXISTS turns each drop into a no-op for a table the file never had, so an older file can
     * pass through without errors.
     */
    private void dropAllTables(final SQLiteDatabase db){
        final String DROP_TABLE = "DROP TABLE IF EXISTS ";
        db.execSQL(DROP_TABLE + TABLE_FEEDCATEGORY);
        db.execSQL(DROP_TABLE + TABLE_FEEDITEM);
        db.execSQL(DROP_TABLE + TABLE_FEEDPOLICY);
        db.execSQL(DROP_TABLE + TABLE_CONTENT_SOURCE);
        db.execSQL(DROP_TABLE + TABLE_CONSUMPTION_STATS);
        db.execSQL(DROP_TABLE + TABLE_DOWNLOAD_STATS);
        db.execSQL(DROP_TABLE + TABLE_RATING_STATS);
        db.execSQL(DROP_TABLE + TABLE_ADS_CONSUMPTION_STATS);
        db.execSQL(DROP_TABLE + TABLE_FEEDTAG);
        db.execSQL(DROP_TABLE + TABLE_FEEDSTREAM);
        db.execSQL(DROP_TABLE + TABLE_CATEGORYKEYWORDS);
        db.execSQL(DROP_TABLE + TABLE_FEEDTOPICS);
        db.execSQL(DROP_TABLE + TABLE_SEARCHWORDS);
        db.execSQL(DROP_TABLE + TABLE_HTTP_STATS);
        db.execSQL(DROP_TABLE + TABLE_SESSION_STATS);
        db.execSQL(DROP_TABLE + TABLE_USER_EVENTS);
        db.execSQL(DROP_TABLE + TABLE_EVENT_LOG);
        db.execSQL(DROP_TABLE + TABLE_SEGMENT);
        db.execSQL(DROP_TABLE + TABLE_DELETED_FEEDS);
        db.execSQL(DROP_TABLE + TABLE_FILE_GROUP);
        db.execSQL(DROP_TABLE + TABLE_MESSAGE_LIST);
        db.execSQL(DROP_TABLE + TABLE_HLS_TRACK);
        db.execSQL(DROP_TABLE + TABLE_HLS_VARIANT);
        db.execSQL(DROP_TABLE + TABLE_DASH_TRACK);
    }

    /**
     * Has no try/catch, unlike most steps. A failure here leaves onUpgrade, the transaction rolls
     * back every step already applied in this pass, and the open throws.
     */
    private void toDbVersion12(SQLiteDatabase db, int oldVersion) {
        if(oldVersion < DB_VERSION_AD_STATS ) {
                // Creates the ads table in its current layout, then gives existing feed items an
                // adserver value of '' through the column default.
                db.execSQL(ADS_CONSUMPTION_STATS_CREATE);
                db.execSQL("ALTER TABLE " + TABLE_FEEDITEM +
                        " ADD COLUMN " + COLUMN_AD_SERVER + " TEXT DEFAULT ''");
        }
    }

    /**
     * Adds feeditem tags and seeds feedtag from category names. If any statement throws, the later
     * statements in this try are skipped, while the ones already run stay in effect.
     */
    private void toDbVersion13(SQLiteDatabase db, int oldVersion) {
        if(oldVersion < DB_VERSION_FEED_TAGS) {
            try {
                db.execSQL("ALTER TABLE " + TABLE_FEEDITEM +
                        " ADD COLUMN " + COLUMN_TAGS + " TEXT DEFAULT ''");

                db.execSQL(FEEDTAG_CREATE);
                // Copies each feedcategory display name into feedtag as a tag with score 100 and
                // type 1. Two categories with the same display name, or one with a null name,
                // break the text primary key, and the whole insert fails into the catch.
                db.execSQL("insert into " + TABLE_FEEDTAG + " ( " +
                        COLUMN_ID + "," + COLUMN_TAG_SCORE + "," + COLUMN_TAG_TYPE + " )  " +
                        "select " + TABLE_FEEDCATEGORY + "." + COLUMN_DISPLAYNAME + " , 100 , 1 from " +
                        TABLE_FEEDCATEGORY + " ");
                // Marks the tag whose id is the literal 'Saved' as type 2 and leaves all other
                // seeded tags at type 1. For example, categories "News" and "Saved" become tags
                // (News, 100, 1) and (Saved, 100, 2).
                db.execSQL("update "+TABLE_FEEDTAG+" set type=2 where _id='Saved'");
            } catch (SQLException e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": toDbVersion13", e);
            }
        }
    }

    /**
     * Adds firsttime to consumptionstats with no default, so rows recorded before this step read
     * NULL for it.
     */
    private void toDbVersion14(SQLiteDatabase db, int oldVersion) {
        if(oldVersion < DB_VERSION_CONSUMPTION) {
            try {
                db.execSQL("ALTER TABLE " + TABLE_CONSUMPTION_STATS +
                        " ADD COLUMN " + COLUMN_FIRST_TIME + " INTEGER ");
            } catch (SQLException e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": toDbVersion14", e);
            }
        }
    }

    /**
     * Has no try/catch, so any failure in these three statements aborts the whole upgrade
     * transaction.
     */
    private void toDbVersion15(SQLiteDatabase db, int oldVersion) {
        if(oldVersion < DB_VERSION_HLS_SUPPORT) {
            db.execSQL(FEEDSTREAM_CREATE);
            // Moves every existing feed item into feedstream as a single 'mp4' stream. It copies
            // the item's id, url and size, with preferredstream -1 and priority 1, so each item
            // gets exactly one stream row under the (feedid, priority) key.
            db.execSQL("INSERT INTO "+TABLE_FEEDSTREAM+" ( "+
                    COLUMN_FEED_ID +"," + COLUMN_FEEDTYPE +","+
                    COLUMN_URL +"," + COLUMN_SIZE +","+
                    COLUMN_PREFERRED_STREAM +"," + COLUMN_PRIORITY +
                    " ) "+
                    " SELECT " + COLUMN_ID + ", 'mp4', "+
                    COLUMN_URL +", "+ COLUMN_SIZE +", -1, 1 FROM "+TABLE_FEEDITEM);
            // Existing feed items read -1, matching the value just copied into their stream rows.
            db.execSQL("ALTER TABLE " + TABLE_FEEDITEM +
                    " ADD COLUMN " + COLUMN_PREFERRED_STREAM + " INTEGER DEFAULT -1");
            // Rows present now read 1 for source, while rows inserted later without a value get
            // this column's default.
            db.execSQL("ALTER TABLE " + TABLE_FEEDITEM +
                    " ADD COLUMN " + COLUMN_SELECTED_SOURCE + " INTEGER DEFAULT 1");
        }
    }

    /**
     * If feedtopics creation throws, categorykeywords is not attempted in this pass, because both
     * share one try.
     */
    private void toDbVersion16(SQLiteDatabase db, int oldVersion) {
        if(oldVersion < DB_VERSION_USER_TOPICS) {
            try {
                db.execSQL(FEEDTOPICS_CREATE);
                db.execSQL(CATEGORYKEYWORDS_CREATE);
            } catch (SQLException e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": toDbVersion16", e);
            }
        }
    }

    /**
     * Existing feed items get status 0 and a NULL metadata value.
     */
    private void toDbVersion17(SQLiteDatabase db, int oldVersion) {
        if(oldVersion < DB_VERSION_FEED_META_DATA) {
            try {
                db.execSQL("ALTER TABLE " + TABLE_FEEDITEM +
                        " ADD COLUMN " + COLUMN_STATUS + " INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE " + TABLE_FEEDITEM +
                        " ADD COLUMN " + COLUMN_META_DATA + " TEXT ");
            } catch (SQLException e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": toDbVersion17", e);
            }
        }
    }

    /**
     * Adds description and language to contentsource, both without defaults, so existing sources
     * read NULL.
     */
    private void toDbVersion30(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < DB_VERSION_CONTENT_SOURCES) {
            try {
                db.execSQL("ALTER TABLE " + TABLE_CONTENT_SOURCE +
                        " ADD COLUMN " + COLUMN_DESCRIPTION + " TEXT ");
                db.execSQL("ALTER TABLE " + TABLE_CONTENT_SOURCE +
                        " ADD COLUMN " + COLUMN_LANGUAGE + " TEXT ");
            } catch (SQLException e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": toDbVersion30", e);
            }
        }
    }

    /**
     * Creates the searchwords table for files older than 31. The table is built in its current
     * layout.
     */
    private void toDbVersion31(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < DB_VERSION_SEARCH_WORDS) {
            try {
                db.execSQL(SEARCHWORDS_CREATE);
            } catch (SQLException e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": toDbVersion31", e);
            }
        }
    }

    /**
     * Existing items get a NULL keyserver and drmstatus 0.
     */
    private void toDbVersion32(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < DB_VERSION_DRM_STATUS) {
            try {
                db.execSQL("ALTER TABLE " + TABLE_FEEDITEM +
                        " ADD COLUMN " + COLUMN_KEY_SERVER + " TEXT");
                db.execSQL("ALTER TABLE " + TABLE_FEEDITEM +
                        " ADD COLUMN " + COLUMN_DRM_STATUS + " INTEGER DEFAULT 0");
            } catch (SQLException e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": toDbVersion32", e);
            }
        }
    }

    /**
     * Adds the seven parent, scope, header, policy and refresh columns to feeditem in a fixed
     * order. If one ALTER throws, those after it are skipped and the catch logs the error.
     */
    private void toDbVersion33(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < DB_VERSION_GENERIC_CONTENT){
            try {
                db.execSQL("ALTER TABLE "+TABLE_FEEDITEM+" ADD COLUMN "+COLUMN_PARENT_ID+" TEXT DEFAULT ''");
                // Rows that exist at this point get the name of MapScope.VIDEO as their scope
                // through the column default.
                db.execSQL("ALTER TABLE "+TABLE_FEEDITEM+" ADD COLUMN "+COLUMN_SCOPE+" TEXT DEFAULT "+
                        MapScope.VIDEO.name());
                db.execSQL("ALTER TABLE "+TABLE_FEEDITEM+" ADD COLUMN "+COLUMN_CHILD_ID+" TEXT DEFAULT ''");
                db.execSQL("ALTER TABLE "+TABLE_FEEDITEM+" ADD COLUMN "+COLUMN_RESP_HEADERS+" TEXT");
                db.execSQL("ALTER TABLE "+TABLE_FEEDITEM+" ADD COLUMN "+COLUMN_POLICYID +" TEXT");
                db.execSQL("ALTER TABLE "+TABLE_FEEDITEM+" ADD COLUMN "+ COLUMN_REFRESH_TIMESTAMP +" INTEGER");
                db.execSQL("ALTER TABLE "+TABLE_FEEDITEM+" ADD COLUMN "+COLUMN_MAX_AGE+" INTEGER");
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": toDbVersion33", e);
            }
        }
    }

    /**
     * Creates httpstats, sessionstats, userevents, eventlog and feedpolicy in their current
     * layouts, which already include every column later steps add to them.
     */
    private void toDbVersion34(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < DB_VERSION_WEB_ACCELERATION){
            try {
                db.execSQL(HTTP_STATS_CREATE);
                db.execSQL(SESSION_STATS_CREATE);
                db.execSQL(USER_EVENTS_CREATE);
                db.execSQL(EVENT_LOG_CREATE);
                db.execSQL(FEEDPOLICY_CREATE);
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": toDbVersion34", e);
            }
        }
    }

    /**
     * Gives existing categories displayorder 100 and existing feed items persisttoexpiration 0.
     */
    private void toDbVersion35(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < QANTAS_DB_CHANGES){
            try {
            db.execSQL("ALTER TABLE "+TABLE_FEEDCATEGORY+" ADD COLUMN "+COLUMN_DISPLAY_ORDER+" INTEGER DEFAULT 100");
            db.execSQL("ALTER TABLE "+TABLE_FEEDITEM+" ADD COLUMN "+COLUMN_PERSIST_TO_EXPIRATION+" INTEGER DEFAULT 0");
            } catch (SQLException e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": toDbVersion35", e);
            }
        }
    }

    /**
     * If feedstream was created by toDbVersion15 in this same pass, FEEDSTREAM_CREATE already has
     * quality. This ALTER then throws and the catch logs it.
     */
    private void toDbVersion36(SQLiteDatabase db, int oldVersion){
        if(oldVersion < DB_VERSION_STREAM_QUALITY){
            try{
                db.execSQL("ALTER TABLE "+TABLE_FEEDSTREAM+" ADD COLUMN "+COLUMN_STREAM_QUALITY+" INTEGER DEFAULT 5");
            } catch (Exception e){
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": toDbVersion36", e);
            }
        }
    }

    /**
     * Existing httpstats rows read -1 for all three multipath columns.
     */
    private void toDbVersion37(SQLiteDatabase db, int oldVersion){
        if(oldVersion < DB_VERSION_MULTI_PATH){
            try{
                db.execSQL("ALTER TABLE "+TABLE_HTTP_STATS+" ADD COLUMN "+COLUMN_MULTIPATH_TYPE+" INTEGER DEFAULT -1");
                db.execSQL("ALTER TABLE "+TABLE_HTTP_STATS+" ADD COLUMN "+COLUMN_MULTIPATH_METHOD+" INTEGER DEFAULT -1");
                db.execSQL("ALTER TABLE "+TABLE_HTTP_STATS+" ADD COLUMN "+COLUMN_MULTIPATH_WINNER+" INTEGER DEFAULT -1");
            } catch (Exception e){
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": toDbVersion37", e);
            }
        }
    }

    /**
     * Gives existing feed items an empty billingheaders value rather than NULL.
     */
    private void toDbVersion38(SQLiteDatabase db, int oldVersion){
        if(oldVersion < DB_VERSION_BILLING_HEADERS){
            try{
                db.execSQL("ALTER TABLE "+TABLE_FEEDITEM+" ADD COLUMN "+COLUMN_BILLING_HEADERS+" TEXT DEFAULT ''");
            } catch (Exception e){
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": toDbVersion38", e);
            }
        }
    }

    /**
     * Adds status to consumptionstats, defaulting to 0 for every existing record.
     */
    private void toDbVersion39(SQLiteDatabase db, int oldVersion){
        if(oldVersion < DB_CONSUMPTION_STATUS){
            try{
                db.execSQL("ALTER TABLE "+TABLE_CONSUMPTION_STATS+" ADD COLUMN "+COLUMN_CONSUMPTION_STATUS+" INTEGER DEFAULT 0");
            } catch (Exception e){
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": toDbVersion39", e);
            }
        }
    }

    /**
     * Creates segment in its current layout, which already contains the columns that
     * toDbVersion116 and toDbVersion140 add.
     */
    private void toDbVersion40(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < DB_VERSION_MULTI_SEGMENT) {
            try {
                db.execSQL(SEGMENT_TABLE_CREATE);
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": toDbVersion40", e);
            }
        }
    }

    /**
     * Existing feed items start unpaused, with paused 0.
     */
    private void toDbVersion41(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < DB_VERSION_FEED_PAUSE) {
            try {
                db.execSQL("ALTER TABLE " + TABLE_FEEDITEM +
                        " ADD COLUMN " + COLUMN_PAUSED + " INTEGER DEFAULT 0");
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": toDbVersion41", e);
            }
        }
    }

    /**
     * Existing feed items read '' for contentId.
     */
    private void toDbVersion42(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < DB_VERSION_CONTENT_ID) {
            try {
                db.execSQL("ALTER TABLE " + TABLE_FEEDITEM +
                        " ADD COLUMN " + COLUMN_CONTENT_ID + " TEXT DEFAULT ''");
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": toDbVersion42", e);
            }
        }
    }

    /**
     * The three feeditem ALTERs run before the feedstream ones. When feedstream was created in
     * this pass and already has the low-cost columns, the first feedstream ALTER throws only after
     * feeditem has gained its columns.
     */
    private void toDbVersion45(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < DB_VERSION_LOWCOST_MAP) {
            try {
                db.execSQL("ALTER TABLE " + TABLE_FEEDITEM +
                        " ADD COLUMN " + COLUMN_LOWCOST_MAP_USE + " integer default 0");
                db.execSQL("ALTER TABLE " + TABLE_FEEDITEM +
                        " ADD COLUMN " + COLUMN_LOWCOST_MAP_URL + " text");
                db.execSQL("ALTER TABLE " + TABLE_FEEDITEM +
                        " ADD COLUMN " + COLUMN_LOWCOST_MAP_HOST + " text");
                db.execSQL("ALTER TABLE "+TABLE_FEEDSTREAM+" ADD COLUMN "+COLUMN_LOWCOST_MAP_USE+" integer default 0");
                db.execSQL("ALTER TABLE "+TABLE_FEEDSTREAM+" ADD COLUMN "+COLUMN_LOWCOST_MAP_URL+" text");
                db.execSQL("ALTER TABLE "+TABLE_FEEDSTREAM+" ADD COLUMN "+COLUMN_LOWCOST_MAP_HOST+" text");
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": toDbVersion45", e);
            }
        }
    }

    /**
     * Creates the deletedfeeds table, keyed by feed id, for files older than 55.
     */
    private void toDbVersion55(SQLiteDatabase db, int oldVersion) {
        if(oldVersion < DB_VERSION_DELETED_FEEDS_TABLE) {
            try {
                db.execSQL(DELETED_FEED_TABLE_CREATE);
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": toDbVersion55", e);
            }
        }
    }

    /**
     * Adds sourcePath and syncPending, then sets sourcePath for every existing feed item to the
     * media path for this context.
     */
    private void toDbVersion62(SQLiteDatabase db, int oldVersion){
        if(oldVersion < DB_VERSION_CONTENT_MIGRATION){
            try{
                db.execSQL("ALTER TABLE " + TABLE_FEEDITEM +
                        " ADD COLUMN " + COLUMN_SOURCE_PATH + " TEXT DEFAULT ''");

                db.execSQL("ALTER TABLE " + TABLE_FEEDITEM +
                        " ADD COLUMN " + COLUMN_SYNC_PENDING + " INTEGER DEFAULT 0");
                // Uses the context held in mContext, passing null as the second argument.
                final String mediaPath = VocUtils.getMediaPath(mContext, null);
                // Binds the path as a parameter instead of joining it into the SQL text, so quotes
                // or other special characters in the path cannot break the statement. Every row
                // gets the same value because there is no WHERE clause.
                db.execSQL("update " + TABLE_FEEDITEM + " set " + COLUMN_SOURCE_PATH + " = ?",
                        new Object[]{mediaPath});
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": toDbVersion62", e);
            }
        }
    }

    /**
     * Skipped in practice when userevents came from toDbVersion34 in the same pass, because that
     * create already includes connectiontype; the ALTER then throws into the catch.
     */
    private void toDbVersion63(SQLiteDatabase db, int oldVersion) {
        if(oldVersion < DB_VERSION_ANALYTICS_CONTENT_TYPE){
            try {
                db.execSQL("ALTER TABLE "+TABLE_USER_EVENTS+" ADD COLUMN "+
                        COLUMN_CONNECTION_TYPE+" TEXT DEFAULT ''");
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": toDbVersion63", e);
            }
        }
    }

    //This method creates column for download status and related stats
    private void toDbVersion64(SQLiteDatabase db, int oldVersion) {
        // Existing items read -1 for downloadState and downloadFailureErrorCode, 0 for
        // bytesDownloaded, and NULL for markForDownloadTimestamp.
        if (oldVersion < DB_VERSION_DOWNLOAD_STATUS_COLUMNS) {
            try {
                db.execSQL("ALTER TABLE " + TABLE_FEEDITEM +
                        " ADD COLUMN " + COLUMN_DOWNLOAD_STATE + " integer default -1");
                db.execSQL("ALTER TABLE " + TABLE_FEEDITEM +
                        " ADD COLUMN " + COLUMN_BYTES_DOWNLOADED + " integer default 0");
                db.execSQL("ALTER TABLE " + TABLE_FEEDITEM +
                        " ADD COLUMN " + COLUMN_DOWNLOAD_FAILURE_ERROR_CODE + " integer default -1");
                db.execSQL("ALTER TABLE " + TABLE_FEEDITEM +
                        " ADD COLUMN " + COLUMN_MARK_FOR_DOWNLOAD_TIMESTAMP + " integer");
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": toDbVersion64", e);
            }
        }
    }

    /**
     * Creates filegroup with its cascading link to feeditem, for files older than 65.
     */
    private void toDbVersion65(SQLiteDatabase db, int oldVersion){
        if(oldVersion < DB_VERSION_FILEGROUP){
            try{
                db.execSQL(FILEGROUP_CREATE);
            } catch (Exception e){
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": toDbVersion65", e);
            }
        }
    }

    /**
     * Existing items read NULL for downloadCompletionTimestamp, since the column has no default.
     */
    private void toDbVersion66(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < DB_VERSION_DOWNLOAD_COMPLETION_TIMESTAMP_COLUMN) {
            try {
                db.execSQL("ALTER TABLE " + TABLE_FEEDITEM +
                        " ADD COLUMN " + COLUMN_DOWNLOAD_COMPLETION_TIMESTAMP + " integer");
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": toDbVersion66", e);
            }
        }
    }

    /**
     * Adds accessts without a default, so items present before this step read NULL until written.
     */
    private void toDbVersion75(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < DB_VERSION_UNIVERSAL_CACHE) {
            try {
                db.execSQL("ALTER TABLE " + TABLE_FEEDITEM +
                        " ADD COLUMN " + COLUMN_ACCESS_TS + " integer");
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": toDbVersion75", e);
            }
        }
    }

    /**
     * Existing feed items read '' for drmfile.
     */
    private void toDbVersion80(SQLiteDatabase db, int oldVersion) {
        if(oldVersion < DB_VERSION_DRM_FILE) {
            try {
                db.execSQL("ALTER TABLE "+TABLE_FEEDITEM+
                        " ADD COLUMN "+COLUMN_DRM_FILE+" text default ''");
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": toDbVersion80", e);
            }
        }
    }

    /**
     * Performs no schema change. It clears resourceready to 0 for each feed item whose stored
     * response headers mention set-cookie.
     */
    private void toDbVersion81(SQLiteDatabase db, int oldVersion) {
        if(oldVersion<DB_VERSION_COOKIE_MANAGER_UPGRADE) {
            try{
                // SQLite's LIKE ignores ASCII case by default, so "Set-Cookie" also matches. Rows
                // whose respheaders is NULL do not match and keep their value.
                db.execSQL("update "+TABLE_FEEDITEM+" set "+COLUMN_RESOURCEREADY+
                            " = 0 where "
                            +COLUMN_RESP_HEADERS+" like '%set-cookie%'");
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": toDbVersion81", e);
            }
        }
    }

    /**
     * Existing httpstats rows get '' for serverprofile.
     */
    private void toDbVersion85(SQLiteDatabase db, int oldVersion) {
        if(oldVersion < DB_VERSION_TCP_OPTIMIZATIONS) {
            try {
                db.execSQL("ALTER TABLE "+TABLE_HTTP_STATS+
                        " ADD COLUMN "+COLUMN_SERVER_PROFILE+" text default ''");
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": toDbVersion85", e);
            }
        }
    }

    /**
     * Existing feed items read 0 for maxdurationtocache.
     */
    private void toDbVersion90(SQLiteDatabase db, int oldVersion) {
        if(oldVersion < DB_VERSION_MAX_CACHE_DURATION) {
            try {
                db.execSQL("ALTER TABLE "+TABLE_FEEDITEM+
                        " ADD COLUMN "+COLUMN_MAX_CACHE_DURATION+" integer default 0");
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": toDbVersion90", e);
            }
        }
    }

    /**
     * Uses the same default as FEEDITEM_CREATE, so upgraded and fresh rows hold the same storage
     * preference name.
     */
    private void toDbVersion95(SQLiteDatabase db, int oldVersion) {
        if(oldVersion<DB_VERSION_SDCARD_UPGRADE) {
            try {
                db.execSQL("ALTER TABLE "+TABLE_FEEDITEM+
                        " ADD COLUMN "+COLUMN_STORAGE_PREFERENCE+
                        " TEXT DEFAULT "+ MapStoragePreference.PCD_DEFAULT.name());
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": toDbVersion95", e);
            }
        }
    }

    /**
     * Existing items read 0 for downloadInitiatedTimestamp rather than NULL.
     */
    private void toDbVersion96(SQLiteDatabase db, int oldVersion) {
        if(oldVersion < DB_DOWNLOAD_INITIATED_TIMESTAMP) {
            try {
                db.execSQL("ALTER TABLE "+TABLE_FEEDITEM+
                        " ADD COLUMN "+COLUMN_DOWNLOAD_INITIATED_TIMESTAMP+
                        " INTEGER DEFAULT 0");
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": toDbVersion96", e);
            }
        }
    }


    /**
     * Existing httpstats rows read '' for amcid.
     */
    private void toDbVersion100(SQLiteDatabase db, int oldVersion) {
        if(oldVersion < DB_VERSION_AMC_ID) {
            try {
                db.execSQL("ALTER TABLE "+TABLE_HTTP_STATS+
                        " ADD COLUMN "+COLUMN_AMC_ID+
                        " text default ''");
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": toDbVersion100", e);
            }
        }
    }

    /**
     * Creates the messagelist table for files older than 105.
     */
    private void toDbVersion105(SQLiteDatabase db, int oldVersion) {
        if(oldVersion < DB_VERSION_MESSAGE_LIST) {
            try {
                db.execSQL(MESSAGELIST_CREATE);
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": toDbVersion105", e);
            }
        }
    }

    /**
     * The two ALTERs touch different tables but share one try. If the consumptionstats ALTER
     * throws, the downloadstats column is not attempted in this pass.
     */
    private void toDbVersion110(SQLiteDatabase db, int oldVersion){
        if(oldVersion < DB_VERSION_ENHANCED_STATS){
            try{
                db.execSQL("ALTER TABLE "+TABLE_CONSUMPTION_STATS+
                        " ADD COLUMN "+COLUMN_NETWORK_TYPE+" text default ''");
                db.execSQL("ALTER TABLE "+TABLE_DOWNLOAD_STATS+" ADD COLUMN "+
                        COLUMN_DOWNLOADQUALITY+" integer default 5");
            } catch (Exception e){
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": toDbVersion110", e);
            }
        }
    }

    /**
     * Existing downloadstats rows read -1 for ttfb, the same default DOWNLOAD_STATS_CREATE uses.
     */
    private void toDbVersion115(SQLiteDatabase db, int oldVersion){
        if(oldVersion < DB_VERSION_TTFB_IN_DOWNLOAD_STATS){
            try{
                db.execSQL("ALTER TABLE "+TABLE_DOWNLOAD_STATS+" ADD COLUMN "+
                        COLUMN_TTFB+" integer default -1 ");
            } catch (Exception e){
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": toDbVersion115", e);
            }
        }
    }

    /**
     * Existing segment rows read 0 for downloadManifestTS.
     */
    private void toDbVersion116(SQLiteDatabase db, int oldVersion){
        if(oldVersion < DB_VERSION_SEGMENT_DOWNLOAD_MANIFEST_TS){
            try{
                db.execSQL("ALTER TABLE "+TABLE_SEGMENT+" ADD COLUMN "+
                        COLUMN_DOWNLOAD_MANIFEST_TS+" integer default 0");
            } catch (Exception e){
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": toDbVersion116", e);
            }
        }
    }

    /**
     * Existing httpstats rows read 0 for quicEnabled.
     */
    private void toDbVersion117(SQLiteDatabase db, int oldVersion){
        if(oldVersion < DB_QUIC_ANALYTICS_CHANGES){
            try{
                db.execSQL("ALTER TABLE "+TABLE_HTTP_STATS+" ADD COLUMN "+
                        COLUMN_QUIC_ENABLED+" integer default 0");
            } catch (Exception e){
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": toDbVersion117", e);
            }
        }
    }

    /**
     * Adds requestType, v4Tries and v6Tries to httpstats. If the first throws because the columns
     * exist already, the other two are also skipped, which leaves a table that already has all
     * three unchanged.
     */
    private void toDbVersion118(SQLiteDatabase db, int oldVersion){
        if(oldVersion < DB_VERSION_IPTRIES){
            try{
                db.execSQL("ALTER TABLE "+TABLE_HTTP_STATS+" ADD COLUMN "+
                        COLUMN_REQUEST_TYPE+" text default ''");
                db.execSQL("ALTER TABLE "+TABLE_HTTP_STATS+" ADD COLUMN "+
                        COLUMN_IPV4_TRIES+" integer default 0");
                db.execSQL("ALTER TABLE "+TABLE_HTTP_STATS+" ADD COLUMN "+
                        COLUMN_IPV6_TRIES+" integer default 0");
            } catch (Exception e){
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": toDbVersion118", e);
            }
        }
    }

    /**
     * Existing feed items read -1 for preferredquality and 0 for availability_ts, matching
     * FEEDITEM_CREATE.
     */
    private void toDbVersion119(SQLiteDatabase db, int oldVersion){
        if(oldVersion < DB_VERSION_FEED_PREFERRED_QUALITY_AND_AVAILABILITY_TS){
            try{
                db.execSQL("ALTER TABLE "+TABLE_FEEDITEM+" ADD COLUMN "+
                        COLUMN_PREFERRED_QUALITY+" integer default -1");
                db.execSQL("ALTER TABLE "+TABLE_FEEDITEM+" ADD COLUMN "+
                        COLUMN_AVAILABILITY_TS+" integer default 0");
            } catch (Exception e){
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": toDbVersion119", e);
            }
        }
    }

    /**
     * Creates track before variant. If track already exists the statement throws and variant is
     * not attempted in this pass.
     */
    private void toDbVersion125(SQLiteDatabase db, int oldVersion){
        if(oldVersion < DB_VERSION_FEED_PREFERRED_TRACK){
            try{
                db.execSQL(TRACKS_CREATE);
                db.execSQL(VARIANTS_CREATE);
            } catch (Exception e){
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": toDbVersion125", e);
            }
        }
    }

    /**
     * Existing httpstats rows read '' for contentLengthHeader and 0 for maxRwnd.
     */
    private void toDbVersion126(SQLiteDatabase db, int oldVersion){
        if(oldVersion < DB_VERSION_CONTENT_LENGTH){
            try{
                db.execSQL("ALTER TABLE "+TABLE_HTTP_STATS+" ADD COLUMN "+
                        COLUMN_CONTENT_LENGTH_HEADER+" text default ''");
                db.execSQL("ALTER TABLE "+TABLE_HTTP_STATS+" ADD COLUMN "+
                        COLUMN_MAX_RWND+" integer default 0");
            } catch (Exception e){
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": toDbVersion126", e);
            }
        }
    }

    /**
     * Creates dashtrack, which references feeditem url through baseUrl, for files older than 127.
     */
    private void toDbVersion127(SQLiteDatabase db, int oldVersion){
        if(oldVersion < DB_VERSION_DASH_TRACK){
            try{
                db.execSQL(DASH_TRACKS_CREATE);
            } catch (Exception e){
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": toDbVersion127", e);
            }
        }
    }

    /**
     * Existing categories read '' for lastModified.
     */
    private void toDbVersion128(SQLiteDatabase db, int oldVersion){
        if(oldVersion < DB_VERSION_FEED_CATEGORY_LAST_MODIFIED){
            try{
                db.execSQL("ALTER TABLE "+TABLE_FEEDCATEGORY+" ADD COLUMN "+
                        COLUMN_LAST_MODIFIED_TS+" text default '' ");
            } catch (Exception e){
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": toDbVersion128", e);
            }
        }
    }

    /**
     * Existing httpstats rows read 0 for both brotli columns.
     */
    private void toDbVersion130(SQLiteDatabase db, int oldVersion){
        if(oldVersion < DB_VERSION_BROTLI_CHANGES){
            try{
                db.execSQL("ALTER TABLE "+TABLE_HTTP_STATS+" ADD COLUMN "+
                        COLUMN_BROTLI_ENABLED+" integer default 0");
                db.execSQL("ALTER TABLE "+TABLE_HTTP_STATS+" ADD COLUMN "+
                        COLUMN_BROTLI_USED+" integer default 0");
            } catch (Exception e){
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": toDbVersion130", e);
            }
        }
    }

    /**
     * Existing httpstats rows read -1 for cacheable, the same default HTTP_STATS_CREATE uses.
     */
    private void toDbVersion135(SQLiteDatabase db, int oldVersion){
        if(oldVersion < DB_VERSION_CACHABLE_HTTP_STATS){
            try{
                db.execSQL("ALTER TABLE "+TABLE_HTTP_STATS+" ADD COLUMN "+
                        COLUMN_CACHEABLE+" integer default -1");
            } catch (Exception e){
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": toDbVersion135", e);
            }
        }
    }

    /**
     * Existing segment rows read 0 for fgSegment.
     */
    private void toDbVersion140(SQLiteDatabase db, int oldVersion){
        if(oldVersion < DB_VERSION_FG_SEGMENTS){
            try{
                db.execSQL("ALTER TABLE "+TABLE_SEGMENT+" ADD COLUMN "+
                        COLUMN_FG_SEGMENT+" integer default 0");
            } catch (Exception e){
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": toDbVersion140", e);
            }
        }
    }

    /**
     * Existing feed items read '' for segment.
     */
    private void toDbVersion141(SQLiteDatabase db, int oldVersion){
        if(oldVersion < DB_VERSION_FEED_SEGMENT){
            try{
                db.execSQL("ALTER TABLE "+TABLE_FEEDITEM+" ADD COLUMN "+
                        COLUMN_FEED_SEGMENT+" text default '' ");
            } catch (Exception e){
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": toDbVersion141", e);
            }
        }
    }

    /**
     * Existing httpstats rows read -1 for tpResult.
     */
    private void toDbVersion146(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < DB_VERSION_TPRESULT_HTTP_STATS) {
            try {
                db.execSQL("ALTER TABLE "+TABLE_HTTP_STATS+" ADD COLUMN "+
                        COLUMN_TPRESULT+" integer default -1");
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": toDbVersion146", e);
            }
        }
    }

    /**
     * Adds sessionId to httpstats, eventlog and userevents in that order. When toDbVersion34
     * created all three in this pass, the first ALTER throws and the other two are skipped, but
     * those tables already have the column from their create strings.
     */
    private void toDbVersion150(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < DB_VERSION_TPRESULT_HTTP_SESSIONSID) {
            try {
                db.execSQL("ALTER TABLE "+TABLE_HTTP_STATS+" ADD COLUMN "+
                        COLUMN_SESSIONID+" text default '' ");
                db.execSQL("ALTER TABLE "+TABLE_EVENT_LOG+" ADD COLUMN "+
                        COLUMN_SESSIONID+" text default '' ");
                db.execSQL("ALTER TABLE "+TABLE_USER_EVENTS+" ADD COLUMN "+
                        COLUMN_SESSIONID+" text default '' ");
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": toDbVersion150", e);
            }
        }
    }
    /**
     * Existing httpstats rows read '' for exceptionMessage.
     */
    private void toDbVersion155(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < DB_VERSION_HTTP_EXCEPTION_MESSAGE) {
            try {
                db.execSQL("ALTER TABLE "+TABLE_HTTP_STATS+" ADD COLUMN "+
                        COLUMN_EXCEPTION_MESSAGE+" text default '' ");
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": toDbVersion155", e);
            }
        }
    }

    /**
     * Existing httpstats rows read the text 'false' for precached.
     */
    private void toDbVersion160(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < DB_VERSION_HTTP_PRECACHED) {
            try {
                db.execSQL("ALTER TABLE "+TABLE_HTTP_STATS+" ADD COLUMN "+
                        COLUMN_PRECACHED+" text default 'false' ");
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": toDbVersion160", e);
            }
        }
    }

    /**
     * Existing httpstats rows read the text 'false' for redirected.
     */
    private void toDbVersion165(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < DB_VERSION_HTTP_REDIRECT ) {
            try {
                db.execSQL("ALTER TABLE "+TABLE_HTTP_STATS+" ADD COLUMN "+
                        COLUMN_REDIRECTED +" text default 'false' ");
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": toDbVersion165", e);
            }
        }
    }

    /**
     * The last step, at the threshold equal to DATABASE_VERSION. Existing feed items read 0 for
     * mustRevalidate.
     */
    private void toDbVersion170(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < DB_VERSION_MUSTREVALIDATE ) {
            try {
                db.execSQL("ALTER TABLE "+TABLE_FEEDITEM+" ADD COLUMN "+
                        COLUMN_FEED_MUSTREVALIDATE +" integer default 0 ");
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": toDbVersion170", e);
            }
        }
    }

    /**
     * SQLiteOpenHelper's default onDowngrade throws, which would make opening fail when the stored
     * version is higher than DATABASE_VERSION. This override lets such a file open as it is.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Downgrades leave the existing schema untouched.
    }
}
