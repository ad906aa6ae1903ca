/*
 * Holds the table names, content URIs, sort orders and SQL where-clause fragments that the app's
 * content-provider code shares, so that queries and the provider use the same names. The URI
 * fields are first built at class load, before any Context exists. They are only correct after
 * initialize receives a Context. initialize derives the authority from the package name and
 * rebuilds every URI in one pass. Code that copies a URI field before that call keeps the
 * class-load value. The nested classes list column names per table, and the static helpers turn
 * lists or sets of values into quoted IN or OR clauses that callers pass as a selection string.
 */
package com.akamai.android.sdk.db;

import android.content.Context;
import android.net.Uri;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Static-only holder: every member is static, so the values set by initialize are seen by every
 * caller in the process.
 */
public final class AnaProviderContract {
    /**
     * The private constructor prevents instances; all members are reached through the class name.
     */
    private AnaProviderContract(){}

    // Database meta information
    private static boolean initialized = false;
    /**
     * Keeps its class-load value until initialize runs with a non-null Context. After that it is
     * the package name followed by ".AnaContentProvider", e.g.
     * "com.example.app.AnaContentProvider" for package com.example.app.
     */
    protected static  String AUTHORITY = "";
    /**
     * Built from the class-load authority; initialize rebuilds it from the package-derived one.
     */
    protected static  Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);
    /**
     * Path segments appended after the authority, each naming one table or route. Every segment is
     * used both in the field initializers below and again in initialize, so changing a value here
     * changes both places.
     */
    protected final static String FEEDITEMS = "feeditems";
    protected final static String FEEDITEMCOUNT = "feeditemcount";
    protected final static String CONTENTSOURCES = "contentsources";
    protected final static String FEEDCATEGORY = "feedcategory";
    protected final static String CONSUMPTIONSTATS = "consumptionstats";
    protected final static String ADSCONSUMPTIONSTATS = "adconsumptionstats";
    protected final static String DOWNLOADSTATS = "downloadstats";
    protected final static String RATINGSTATS = "ratingstats";
    protected final static String FEEDTAGS = "feedtags";
    protected final static String FEEDSTREAM = "feedstream";
    protected final static String CATEGORYKEYWORDS = "categorykeywords";
    protected final static String FEEDTOPICS = "feedtopics";
    protected final static String SEARCHWORDS = "searchwords";
    protected final static String HTTPSTATS = "httpstats";
    protected final static String SESSIONSTATS = "sessionstats";
    protected final static String USEREVENTS = "userevents";
    protected final static String EVENTLOGS = "eventlogs";
    protected static final String FEEDPOLICY = "feedpolicy";
    protected static final String SEGMENTS = "segments";
    protected static final String DELETED_FEEDS = "deletedfeeds";
    protected static final String FEED_ITEMS_DOWNLOAD_STATE = "downloadStateFeeds";
    protected static final String FILEGROUP = "filegroup";
    protected static final String FEEDSTATS = "feedstats";
    protected static final String MESSAGELIST = "messagelist";
    protected static final String TRACKS = "tracks";
    protected static final String VARIANTS = "variants";

    // Main Feed Uri
    public static Uri CONTENT_URI_FEEDS = Uri.parse("content://" + AUTHORITY + "/" + FEEDITEMS);

    public static Uri CONTENT_URI_FEED_POLICY = Uri.parse("content://" + AUTHORITY + "/" + FEEDPOLICY);

    /**
     * URI for the segments table, built from the SEGMENTS path value.
     */
    public static Uri CONTENT_URI_SEGMENT_SUBSCRIPTION = Uri.parse("content://" + AUTHORITY + "/" + SEGMENTS);

    // Deleted Feed Uri
    public static Uri CONTENT_URI_FEED_DELETED = Uri.parse("content://" + AUTHORITY + "/deleted/");

    //Download State Feeds URI
    public static Uri CONTENT_URI_FEED_DOWNLOAD_STATE = Uri.parse("content://" + AUTHORITY + "/" + FEED_ITEMS_DOWNLOAD_STATE);

    // Saved Feed Uri
    public static Uri CONTENT_URI_FEED_SAVED = Uri.parse("content://" + AUTHORITY + "/saved/");

    // Items Filtered by category
    public static Uri CONTENT_URI_FEEDS_FILTER = Uri.parse("content://" + AUTHORITY + "/" + FEEDITEMS + "/filter/");
    // URI to find feed item count for given category
    public static Uri CONTENT_URI_FEEDS_COUNT = Uri.parse("content://" + AUTHORITY + "/" + FEEDITEMCOUNT);
    // URI to access content sources
    public static Uri CONTENT_URI_SOURCES = Uri.parse("content://" + AUTHORITY + "/" + CONTENTSOURCES);
    // URI to access feed categories
    public static Uri CONTENT_URI_FEEDCATEGORY = Uri.parse("content://" + AUTHORITY + "/" + FEEDCATEGORY);
    // Uri to access ConsumptionStats table
    public static Uri CONSUMPTION_STATS_URI = Uri.parse("content://" + AUTHORITY + "/" + CONSUMPTIONSTATS);
    // Uri to access AdConsumptionStats table
    public static Uri ADS_CONSUMPTION_STATS_URI = Uri.parse("content://" + AUTHORITY + "/" + ADSCONSUMPTIONSTATS);
    //Uri to access DownloadStats table
    public static Uri DOWNLOAD_STATS_URI = Uri.parse("content://" + AUTHORITY + "/" + DOWNLOADSTATS);
    /**
     * From here on the fields follow the same pattern: one URI per path constant declared above,
     * each reassigned in initialize.
     */
    public static Uri RATING_STATS_URI = Uri.parse("content://" + AUTHORITY + "/" + RATINGSTATS);
    public static Uri FEED_TAGS_URI = Uri.parse("content://" + AUTHORITY + "/" + FEEDTAGS);
    public static Uri CATEGORY_KEYWORDS_URI = Uri.parse("content://" + AUTHORITY + "/" + CATEGORYKEYWORDS);
    public static Uri FEED_TOPICS_URI = Uri.parse("content://" + AUTHORITY + "/" + FEEDTOPICS);
    public static Uri FEED_STREAM_URI = Uri.parse("content://" + AUTHORITY + "/" + FEEDSTREAM);
    public static Uri FILEGROUP_URI = Uri.parse("content://" + AUTHORITY + "/" + FILEGROUP);
    /**
     * This line declares two fields, FEEDSTATS_URI and MESSAGELIST_URI, and both are rebuilt in
     * initialize.
     */
    public static Uri FEEDSTATS_URI = Uri.parse("content://" + AUTHORITY + "/" + FEEDSTATS);    public static Uri MESSAGELIST_URI = Uri.parse("content://" + AUTHORITY + "/" + MESSAGELIST);

    // Uri to access SEARCHWORDS table
    public static Uri SEARCH_WORDS_URI = Uri.parse("content://" + AUTHORITY + "/" + SEARCHWORDS);
    /**
     * Separate from CONTENT_URI_FEED_DELETED: this one uses the "deletedfeeds" segment, while that
     * one uses the path "/deleted/" with a trailing slash.
     */
    public static Uri DELETED_FEEDS_URI = Uri.parse("content://" + AUTHORITY + "/" + DELETED_FEEDS);

    // Uri to access HttpStats table
    public static Uri HTTP_CONSUMPTION_STATS_URI = Uri.parse("content://" + AUTHORITY + "/" + HTTPSTATS);

    /**
     * Session statistics URI, rebuilt with the rest in initialize.
     */
    public static Uri ACTIVITY_SESSION_STATS_URI = Uri.parse("content://" + AUTHORITY + "/" + SESSIONSTATS);

    /**
     * URIs for user events and event logs, each built from its own segment.
     */
    public static Uri USER_EVENTS_URI = Uri.parse("content://" + AUTHORITY + "/" + USEREVENTS);
    public static Uri EVENT_LOG_URI = Uri.parse("content://" + AUTHORITY + "/" + EVENTLOGS);
    /**
     * The tracks and variants URIs come last in both the declarations and initialize.
     */
    public static Uri TRACKS_URI = Uri.parse("content://" + AUTHORITY + "/" + TRACKS);
    public static Uri VARIANTS_URI = Uri.parse("content://" + AUTHORITY + "/" + VARIANTS);

    /**
     * A default sort order
     */

    public static final String FEEDITEM_SORTORDER_FOR_LFU = "viewcount ASC, preference ASC";
    /**
     * LFU puts the lowest view count first and LRU puts the oldest access timestamp first, with
     * ties in both broken by ascending preference. The literals "viewcount" and "accessts" spell
     * out FeedItem.VIEWCOUNT and FeedItem.LAST_ACCESS_TS by hand, so renaming those columns means
     * editing these strings too.
     */
    public static final String FEEDITEM_SORTORDER_FOR_LRU = "accessts ASC, preference ASC";
    // Download order is based on the priority and timestamp
    public static final String FEEDITEM_DOWNLOAD_ORDER_PRIORITY = FeedItem.PRIORITY + " ASC, " + FeedItem.TIMESTAMP + " DESC";
    /**
     * The priority order above sorts smaller priority values first, then the newest timestamp
     * within a priority. For example, rows (1,100), (1,200), (0,50) come back as (0,50), (1,200),
     * (1,100). This variant drops priority and sorts by newest timestamp only.
     */
    public static final String FEEDITEM_DOWNLOAD_ORDER_TIMESTAMP = FeedItem.TIMESTAMP + " DESC";

    // Container class Defining a contract for Table name Feeds
    public final static class FeedItem {

        /**
         * Column names for the feed items table: the string values, not the field names, are what
         * SQL sees, so they must match the schema. ID uses "_id", the key column name Android's
         * CursorAdapter expects.
         */
        public static final String ID = "_id";
        public static final String PROVIDER = "provider";
        public static final String TITLE = "title";
        public static final String SUMMARY = "summary";
        public static final String THUMBFILE = "thumbfile";
        public static final String URL = "url";
        public static final String VIDEOFILE = "videofile";
        public static final String FEEDTYPE = "feedtype";
        public static final String SIZE = "size";
        /**
         * TIMESTAMP is the sort key of both download orders declared above.
         */
        public static final String TIMESTAMP = "timestamp";
        /**
         * The selection clauses below compare RESOURCEREADY with 1, so it is read as an integer
         * flag.
         */
        public static final String RESOURCEREADY = "resourceready";
        public static final String DURATION = "duration";
        public static final String PREFERENCE = "preference";
        public static final String VIEWBOOKMARK = "viewbookmark";
        /**
         * Unread in the selection clauses means VIEWCOUNT equals 0; LFU eviction order also sorts
         * on this column.
         */
        public static final String VIEWCOUNT = "viewcount";
        public static final String EXPIRYDATE = "expirydate";
        public static final String CATEGORIES = "categories";
        /**
         * SAVED is compared with 1 and HIDDEN with 0 in the selection clauses below.
         */
        public static final String SAVED = "saved";
        public static final String PRIORITY = "priority";
        public static final String HIDDEN = "hidden";
        public static final String SHARE_URL = "shareurl";
        public static final String CREATION_TIMESTAMP = "creationtimestamp";
        public static final String AD_SERVER = "adserver";
        public static final String TAGS = "tags";
        public static final String PREFERRED_STREAM = "preferredstream";
        public static final String SELECTED_SOURCE = "source";
        public static final String LOWCOST_MAP_USE = "lowcost_map_use";
        public static final String LOWCOST_MAP_URL = "lowcost_map_url";
        public static final String LOWCOST_MAP_HOST = "lowcost_map_host";
        public static final String META_DATA = "metadata";
        /**
         * STATUS and PAUSED, together with RESOURCEREADY, make up the three OR terms of
         * SELECTION_MY_DOWNLOADS.
         */
        public static final String STATUS = "status";
        public static final String KEYSERVER = "keyserver";
        public static final String DRMSTATUS = "drmstatus";
        public static final String PARENT_ID = "parentid";
        public static final String SCOPE = "scope";
        public static final String CHILD_ID = "childid";
        public static final String RESP_HEADERS = "responseheaders";
        public static final String POLICYID = "policyid";
        public static final String REFRESH_TIMESTAMP = "refreshtimestamp";
        public static final String MAX_AGE = "maxage";
        /**
         * SELECTION_PERSIST_TO_EXPIRATION_FALSE matches rows where this column equals 0.
         */
        public static final String PERSIST_TO_EXPIRATION = "persisttoexpiration";
        public static final String PAUSED = "paused";
        public static final String CONTENT_ID = "contentId";
        public static final String SOURCE_PATH = "sourcePath";
        public static final String SYNC_PENDING = "syncPending";
        public static final String DOWNLOAD_STATE = "downloadState";
        public static final String BYTES_DOWNLOADED = "bytesDownloaded";
        public static final String DOWNLOAD_FAILURE_ERROR_CODE = "downloadFailureErrorCode";
        public static final String MARK_FOR_DOWNLOAD_TIMESTAMP = "markForDownloadTimestamp";
        public static final String DOWNLOAD_COMPLETION_TIMESTAMP = "downloadCompletionTimestamp";
        /**
         * The value "accessts" also appears as a literal in FEEDITEM_SORTORDER_FOR_LRU.
         */
        public static final String LAST_ACCESS_TS = "accessts";
        public static final String DRM_FILE = "drmfile";
        public static final String MAX_CACHE_DURATION = "maxdurationtocache";
        public static final String STORAGE_PREFERENCE = "storagePreference";
        public static final String DOWNLOAD_INITIATED_TIMESTAMP = "downloadInitiatedTimestamp";
        public static final String PREFERRED_QUALITY = "preferredquality";
        public static final String AVAILABILITY_TS = "availability_ts";
    }

    //Container class defining a contract for table FEEDSOURCES
    public final static class FeedSource {

        /**
         * Columns of the sources table. SUBSCRIBED is the column that
         * SELECTION_SUBSCRIBED_PROVIDER compares against its single argument.
         */
        public static final String ID = "_id";
        public static final String NAME = "name";
        public static final String THUMBFILE = "thumbfile";
        public static final String URL = "url";		// This is used to identify a source
        public static final String SUBSCRIBED = "subscribed";
        public static final String SIGNINREQUIRED = "signinrequired";
        public static final String URLAUTHREQUIRED = "urlAuthRequired";
        public static final String DESCRIPTION = "description"; // This is service description
        public static final String LANGUAGE = "language";
    }

    //Container class defining a contract for table FeedCategory
    public final static class FeedCategory {

        /**
         * Category columns. SUBSCRIBED is the column that SELECTION_SUBSCRIBED_CATEGORY compares
         * against its argument.
         */
        public static final String ID = "_id";
        public static final String DISPLAYNAME = "displayname";
        public static final String SUBSCRIBED = "subscribed";
        public static final String ICON = "icon";
        public static final String DISPLAY_ORDER = "displayorder";
    }

    //Container class defining a contract for table ConsumptionStats
    public final static class ConsumptionStats {

        /**
         * The strings are per table, so the same value can appear in several classes.
         * CONSUMPTION_STATUS is "status", like FeedItem.STATUS, so a query spanning both tables
         * must qualify that column with its table name.
         */
        public static final String FEEDITEM_ID = "itemid";
        public static final String WHEN_WATCHED = "whenwatched";
        public static final String DUURATION_START = "durationstart";
        public static final String DUURATION_END = "durationend";
        public static final String FIRST_TIME = "firsttime";
        public static final String NETWORK_TYPE = "network";
        public static final String CONSUMPTION_STATUS = "status";
    }

    //Container class defining a contract for table AdConsumptionStats
    public final static class AdConsumptionStats {

        /**
         * DUURATION_END has the same value as ConsumptionStats.DUURATION_END; the field names are
         * used as spelled.
         */
        public static final String FEEDITEM_ID = "itemid";
        public static final String URL = "url";
        public static final String DUURATION = "duration";
        public static final String WHEN_WATCHED = "whenwatched";
        public static final String DUURATION_END = "durationend";
        public static final String CLICKED = "urlclicked";
    }

    //Container class defining a contract for table RatingStats
    public final static class RatingStats {

        /**
         * Rating columns keyed by "_id".
         */
        public static final String ID = "_id";
        public static final String USER_RATING = "userrating";
        public static final String EVICTION_INFO = "evictioninfo";
    }

    //Container class defining a contract for table Tags
    public final static class FeedTag {

        /**
         * Tag columns: an id, a score and a type.
         */
        public static final String ID = "_id";
        public static final String SCORE = "score";
        public static final String TYPE = "type";
    }

    //Container class defining a contract for table DownloadStats
    public final static class DownloadStats {

        /**
         * TTFB uses the same "ttfb" value as HttpStats.TTFB.
         */
        public static final String ID = "_id";
        public static final String DOWNLOAD_TIME = "downloadtime";
        public static final String DOWNLOAD_DURATION = "downloadduration";
        public static final String DOWNLOAD_SIZE = "downloadsize";
        public static final String PRIORITIZED = "prioritized";
        public static final String DOWNLOAD_TYPE = "downloadtype";
        public static final String DOWNLOAD_QUALITY = "downloadquality";
        public static final String TTFB = "ttfb";
    }

    // Container class defining a contract for table FEED STREAM
    public final static class FeedStream {
        /**
         * Several values repeat FeedItem's strings (feedtype, url, size, preferredstream, priority
         * and the three lowcost_map columns). Only STREAM_QUALITY is stored as "quality".
         */
        public static final String FEED_ID = "feedid";
        public static final String FEEDTYPE = "feedtype";
        public static final String URL = "url";
        public static final String SIZE = "size";
        public static final String PREFERRED_STREAM = "preferredstream";
        public static final String PRIORITY = "priority";
        public static final String STREAM_QUALITY = "quality";
        public static final String LOWCOST_MAP_USE = "lowcost_map_use";
        public static final String LOWCOST_MAP_URL = "lowcost_map_url";
        public static final String LOWCOST_MAP_HOST = "lowcost_map_host";
    }

    // Container class defining a contract for table FILEGROUP
    public final static class FileGroup {
        /**
         * File group columns; RESOURCEREADY has the same "resourceready" value used for feed
         * items.
         */
        public static final String FEED_ID = "feedid";
        public static final String FEEDTYPE = "feedtype";
        public static final String FEED_SUBTYPE = "feedsubtype";
        public static final String FILE_NAME = "filename";
        public static final String RESOURCEREADY = "resourceready";
        public static final String ATTRIBUTE = "attribute";
        public static final String URL = "url";
        public static final String SIZE = "size";
        public static final String AUTODOWNLOAD = "autodownload";
    }

    //Container class defining a contract for table CategoryKeywords
    public final static class CategoryKeywords {

        /**
         * Each keyword row pairs a category id with one keyword.
         */
        public static final String CATEGORY_ID = "categoryid";
        public static final String KEYWORD = "keyword";
    }

    //Container class defining a contract for table FEEDTOPICS
    public final static class FeedTopics {

        /**
         * Topic columns: an id and a subscribed flag.
         */
        public static final String ID = "_id";
        public static final String SUBSCRIBED = "subscribed";
    }

    // Container class defining a contract for table SearchWords
    public final static class SearchWords {
        /**
         * Search words are stored with a timestamp.
         */
        public static final String SEARCHWORD = "searchword";
        public static final String TIMESTAMP = "timestamp";
    }

    // Container class defining a contract for table HttpStats
    public final static class HttpStats {

        /**
         * The widest stats table. FEED_ID is "feedid", distinct from the row's own "_id", and the
         * mixed-case values such as "quicEnabled" and "v4Tries" must be written exactly as given.
         */
        public static final String ID = "_id";
        public static final String FEED_ID = "feedid";
        public static final String URL = "url";
        public static final String DOWNLOAD_TYPE = "downloadtype";
        public static final String TIMESTAMP = "timestamp";
        public static final String DURATION = "duration";
        public static final String TTFB = "ttfb";
        public static final String BATTERY_LEVEL = "batterylevel";
        public static final String CHARGING = "ischarging";
        public static final String CONNECTION_TYPE = "connectiontype";
        public static final String LOCATION = "location";
        public static final String SIGNAL_STRENGTH = "signalstrength";
        public static final String RESPONSE_CODE = "respcode";
        public static final String REQUEST_HEADER_SIZE = "requestheadersize";
        public static final String RESPONSE_HEADER_SIZE = "responseheadersize";
        public static final String CONTENT_LENGTH = "contentlength";
        public static final String MIME_TYPE = "mimetype";
        public static final String MULTIPATH_TYPE = "mptype";
        public static final String MULTIPATH_WINNER = "mpwinner";
        public static final String MULTIPATH_METHOD = "mpmethod";
        public static final String SERVER_PROFILE = "serverprofile";
        public static final String AMC_ID = "amcid";
        public static final String QUIC_ENABLED = "quicEnabled";
        public static final String REQUEST_TYPE = "requestType";
        public static final String IPV4_TRIES = "v4Tries";
        public static final String IPV6_TRIES = "v6Tries";
    }

    // Container class defining a contract for table SessionStats
    public final static class SessionStats {

        /**
         * Session rows hold a name, a start timestamp and a duration.
         */
        public static final String ID = "_id";
        public static final String TIMESTAMP = "timestamp";
        public static final String DURATION = "duration";
        public static final String NAME = "name";
    }

    // Container class defining a contract for table UserEvents
    public final static class UserEvents {

        /**
         * User events record start and stop times plus the connection type.
         */
        public static final String ID = "_id";
        public static final String NAME = "name";
        public static final String START_TIME = "starttime";
        public static final String STOP_TIME = "stoptime";
        public static final String CONNECTION_TYPE = "connectiontype";
    }

    // Container class defining a contract for table EventLog
    public final static class EventLog {

        /**
         * Event log rows: an id, a name and a timestamp.
         */
        public static final String ID = "_id";
        public static final String NAME = "name";
        public static final String TIMESTAMP = "timestamp";
    }

    // Container class defining a contract for table FeedPolicy
    public final static class FeedPolicy {

        /**
         * POLICYID shares the value "policyid" with FeedItem.POLICYID.
         */
        public static final String POLICYID = "policyid";
        public static final String POLICYTYPE = "policytype";
        public static final String DISPLAY_WHEN_OFFLINE = "displaywhenoffline";
        public static final String MIN_CONTENT_EXPIRY = "mincontentexpiry";
    }

    // Container class defining a contract for table Segment
    public final static class SegmentSubscription {

        /**
         * SERVER_TS is stored under the plain name "timestamp", while HTTP_TS and
         * DOWNLOAD_MANIFEST_TS have their own columns.
         */
        public static final String LONGNAME = "sgmntlname";
        public static final String SHORTNAME = "sgmntsname";
        public static final String HTTP_TS = "httpts";
        public static final String SERVER_TS = "timestamp";
        public static final String SUBSCRIBED = "subscribed";
        public static final String DOWNLOAD_MANIFEST_TS = "downloadManifestTS";
    }

    // Container class defining a contract for table DeletedFeeds
    public final static class DeletedFeeds {
        /**
         * Deleted feed rows keep an id and a timestamp.
         */
        public static final String ID = "_id";
        public static final String TIMESTAMP = "timestamp";
    }

    // Container class defining a contract for table MessageList
    public final static class MessageList {
        /**
         * Message list rows: an endpoint, a frequency and a timestamp.
         */
        public static final String ENDPOINT = "endpoint";
        public static final String FREQUENCY = "frequency";
        public static final String TIMESTAMP = "timestamp";
    }

    // Selection Clauses
    public final static String SELECTION_UNREAD_COUNT_BY_CATEGORY = AnaProviderContract.FeedItem.RESOURCEREADY + "=1 AND "
            + AnaProviderContract.FeedItem.VIEWCOUNT + "=0" + " AND " + AnaProviderContract.FeedItem.CATEGORIES + " LIKE ?" +" AND "+ AnaProviderContract.FeedItem.HIDDEN +"=0";

    /**
     * The by-category clauses take one ? filled from the selection arguments. The LIKE pattern is
     * used as given, so the argument must contain any % wildcards needed for a partial match on
     * categories. The unread variant above also requires resourceready=1, viewcount=0 and
     * hidden=0; this count applies no readiness or hidden filter.
     */
    public final static String SELECTION_COUNT_BY_CATEGORY = AnaProviderContract.FeedItem.CATEGORIES + " LIKE ? ";

    /**
     * Checks saved=1 instead of hidden=0, so saved items are counted whatever their hidden value.
     */
    public final static String SELECTION_UNREAD_COUNT_BY_SAVED_CATEGORY =  AnaProviderContract.FeedItem.RESOURCEREADY + "=1 AND "
                + AnaProviderContract.FeedItem.VIEWCOUNT + "=0" + " AND " + AnaProviderContract.FeedItem.SAVED + "=1";
    
    /**
     * The same unread test as the by-category clause, but without the category filter and its
     * placeholder.
     */
    public final static String SELECTION_UNREAD_COUNT =  AnaProviderContract.FeedItem.RESOURCEREADY + "=1 AND "
            + AnaProviderContract.FeedItem.VIEWCOUNT + "=0" + " AND " + AnaProviderContract.FeedItem.HIDDEN +"=0";

    /**
     * Matches every row whose hidden flag is 0.
     */
    public final static String SELECTION_VISIBLE_ITEMS = AnaProviderContract.FeedItem.HIDDEN +"=0";

    /**
     * The three terms are joined by OR without outer parentheses, and SQL binds AND tighter than
     * OR. For example, "X AND " + this yields (X AND status=1) OR paused=1 OR resourceready=1.
     * Wrap the clause in parentheses before adding further terms.
     */
    public final static String SELECTION_MY_DOWNLOADS = FeedItem.STATUS + "=1" +  " OR " + FeedItem.PAUSED + "=1" + " OR " + FeedItem.RESOURCEREADY + "=1";

    /**
     * The caller supplies the subscribed value as the single selection argument.
     */
    public final static String SELECTION_SUBSCRIBED_CATEGORY = FeedCategory.SUBSCRIBED + " = ?";

    /**
     * Same form as the category clause, applied to the sources' subscribed column.
     */
    public final static String SELECTION_SUBSCRIBED_PROVIDER = FeedSource.SUBSCRIBED + " = ?";


    /**
     * Matches rows whose persisttoexpiration value is 0.
     */
    public final static String SELECTION_PERSIST_TO_EXPIRATION_FALSE = FeedItem.PERSIST_TO_EXPIRATION + "=0" ;

    /**
     * This is to initialize all the static fields and URIs that depend on a values that are not accessible at compile time.
     *
     * @param context
     */
    public static synchronized void initialize(Context context) {
        // After one successful run, later calls return here without touching any field, even if
        // they pass a different Context. The synchronized modifier stops two threads from running
        // the rebuild at the same time.
        if (initialized) {
            return;
        }

        // A null Context changes nothing and leaves initialized false, so a later call with a real
        // Context still sets everything up. Until then the URIs keep their class-load values.
        if (context != null) {
            AUTHORITY = context.getPackageName() + ".AnaContentProvider";
            // AUTHORITY_URI is rebuilt first, then each public URI with the same segment used in
            // its declaration.
            AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

            // Feeds URI
            CONTENT_URI_FEEDS = Uri.parse("content://" + AUTHORITY + "/" + FEEDITEMS);
            // The saved and deleted routes keep their trailing slash, matching their declarations.
            CONTENT_URI_FEED_SAVED = Uri.parse("content://" + AUTHORITY + "/saved/");
            CONTENT_URI_FEED_DELETED = Uri.parse("content://" + AUTHORITY + "/deleted/");
            CONTENT_URI_FEED_DOWNLOAD_STATE = Uri.parse("content://" + AUTHORITY + "/" + FEED_ITEMS_DOWNLOAD_STATE);
            CONTENT_URI_FEEDS_FILTER = Uri.parse("content://" + AUTHORITY + "/" + FEEDITEMS + "/filter/");
            // URI to find feed item count for given category
            CONTENT_URI_FEEDS_COUNT = Uri.parse("content://" + AUTHORITY + "/" + FEEDITEMCOUNT);
            // URI to access content sources
            CONTENT_URI_SOURCES = Uri.parse("content://" + AUTHORITY + "/" + CONTENTSOURCES);
            // URI to access feed categories
            CONTENT_URI_FEEDCATEGORY = Uri.parse("content://" + AUTHORITY + "/" + FEEDCATEGORY);
            // Uri to access ConsumptionStats table
            CONSUMPTION_STATS_URI = Uri.parse("content://" + AUTHORITY + "/" + CONSUMPTIONSTATS);
            //Uri to access DownloadStat table
            DOWNLOAD_STATS_URI = Uri.parse("content://" + AUTHORITY + "/" + DOWNLOADSTATS);
            // Uri to access RatingStats table
            RATING_STATS_URI = Uri.parse("content://" + AUTHORITY + "/" + RATINGSTATS);
            // The ads consumption URI sits among the stats URIs here, though it is declared next
            // to the consumption URI.
            ADS_CONSUMPTION_STATS_URI = Uri.parse("content://" + AUTHORITY + "/" + ADSCONSUMPTIONSTATS);
            //Uri to access Tags table
            FEED_TAGS_URI = Uri.parse("content://" + AUTHORITY + "/" + FEEDTAGS);
            //Uri to access Feed_Stream table
            FEED_STREAM_URI = Uri.parse("content://" + AUTHORITY + "/" + FEEDSTREAM);
            // Uri to access CATEGORYKEYWORDS table
            CATEGORY_KEYWORDS_URI = Uri.parse("content://" + AUTHORITY + "/" + CATEGORYKEYWORDS);
            // Uri to access FEEDTOPIC table
            FEED_TOPICS_URI = Uri.parse("content://" + AUTHORITY + "/" + FEEDTOPICS);
            //Uri to access Searchwords table
            SEARCH_WORDS_URI = Uri.parse("content://" + AUTHORITY + "/" + SEARCHWORDS);
            // Uri to access HttpStats table
            HTTP_CONSUMPTION_STATS_URI = Uri.parse("content://" + AUTHORITY + "/" + HTTPSTATS);
            // Uri to access SessionStats table
            ACTIVITY_SESSION_STATS_URI = Uri.parse("content://" + AUTHORITY + "/" + SESSIONSTATS);
            // Uri to access UserEvents table
            USER_EVENTS_URI = Uri.parse("content://" + AUTHORITY + "/" + USEREVENTS);
            // Uri to access EventLog table
            EVENT_LOG_URI = Uri.parse("content://" + AUTHORITY + "/" + EVENTLOGS);
            //Uri to access FeedPolicy table
            CONTENT_URI_FEED_POLICY = Uri.parse("content://" + AUTHORITY + "/" + FEEDPOLICY);
            // The remaining assignments cover the URIs declared last, so that all 29 public URI
            // fields are rebuilt.
            CONTENT_URI_SEGMENT_SUBSCRIPTION = Uri.parse("content://" + AUTHORITY + "/" + SEGMENTS);
            DELETED_FEEDS_URI = Uri.parse("content://" + AUTHORITY + "/" + DELETED_FEEDS);
            FILEGROUP_URI = Uri.parse("content://" + AUTHORITY + "/" + FILEGROUP);
            FEEDSTATS_URI = Uri.parse("content://" + AUTHORITY + "/" + FEEDSTATS);
            MESSAGELIST_URI = Uri.parse("content://" + AUTHORITY + "/" + MESSAGELIST);
            TRACKS_URI = Uri.parse("content://" + AUTHORITY + "/" + TRACKS);
            VARIANTS_URI = Uri.parse("content://" + AUTHORITY + "/" + VARIANTS);
            // Set only after every URI above has been reassigned, and only in the non-null branch.
            initialized = true;
        }
    }

    //Public meta data for feeds
    public static final String[] WEBFEEDITEM_COLUMNS = {FeedItem.ID, FeedItem.URL, FeedItem.RESOURCEREADY,
        FeedItem.REFRESH_TIMESTAMP, FeedItem.MAX_AGE, FeedItem.PARENT_ID, FeedItem.CHILD_ID, FeedItem.RESP_HEADERS, FeedItem.POLICYID,
        FeedItem.VIDEOFILE,  FeedItem.FEEDTYPE, FeedItem.SCOPE, FeedItem.VIEWCOUNT, FeedItem.LAST_ACCESS_TS,FeedItem.SYNC_PENDING};

    /**
     * Helper method to return a sql where clause for given list of ids
     *  _id IN ('1','2','3')
     * @param ids
     * @return string
     */
    public static String getIdSelectionClause(List<String> ids)
    {
        // Wraps each id in single quotes and doubles any quote inside it, so ["1", "o'k"] becomes
        // _id IN ('1','o''k'). An empty list returns an empty string instead of "_id IN ()", so
        // callers must check for that before using the result. A null list throws
        // NullPointerException at size().
        StringBuilder selection = new StringBuilder();

        int size = ids.size();
        if(size > 0)
        {
            selection.append(FeedItem.ID);
            selection.append(" IN (");

            // A comma follows every element except the last one (i == size-1). Duplicate ids are
            // kept as given, which IN accepts.
            for(int i=0; i < size; i++)
            {
                // String.valueOf turns a null element into the text null, which becomes the quoted
                // literal 'null' rather than SQL NULL.
                selection.append("'");
                // quotes inside the value are doubled so the SQL literal stays intact
                selection.append(String.valueOf(ids.get(i)).replace("'", "''"));
                selection.append("'");
                if(i != size-1)
                    selection.append(",");
            }
            selection.append(")");
        }

        return selection.toString();

    }

    /**
     * Helper method to return a sql where clause for given list of ids
     *  _id IN ('1','2','3')
     * @param ids
     * @return string
     */
    public static String getIdSelectionClause(Set<String> ids)
    {
        // Produces the same output as the List overload, but the order of the ids follows the
        // set's iterator. An empty set again yields an empty string.
        StringBuilder selection = new StringBuilder();

        int size = ids.size();
        if(size > 0)
        {
            selection.append(FeedItem.ID);
            selection.append(" IN (");

            // There is no index when iterating a set, so i counts the ids already written, letting
            // the comma be left off after the last one.
            int i = 0;

            Iterator<String> idItr = ids.iterator();
            while(idItr.hasNext())
            {

                String id = idItr.next();
                selection.append("'");
                // The same quote doubling as the List overload: an id such as a'b is written as
                // 'a''b'.
                selection.append(String.valueOf(id).replace("'", "''"));
                selection.append("'");
                if(i != size-1)
                    selection.append(",");
                i++;
            }
            selection.append(")");
        }

        return selection.toString();

    }

    /**
     *  Helper method to return a sql where clause for given list of provider names
     *  provider='1' OR provider='2'
     * @param providerNames
     * @return string
     */
    public static String getProviderSelectionClause(List<String> providerNames)
    {
        // Builds terms like provider='a' OR provider='b', doubling quotes in each name. An empty
        // list needs no guard because the loop never runs and an empty string is returned.
        StringBuilder selection = new StringBuilder();

        int size = providerNames.size();

        for(int i=0; i < size; i++)
        {
            selection.append(FeedItem.PROVIDER);
            selection.append("=");
            selection.append("'");
            selection.append(String.valueOf(providerNames.get(i)).replace("'", "''"));
            selection.append("'");
            // Terms are joined by OR without outer parentheses, so wrap the result before
            // combining it with an AND condition.
            if(i != size-1)
                selection.append(" OR ");
        }

        return selection.toString();

    }

    /**
     * Helper method to return a sql where clause for given list of values
     * colName IN ('1','2','3')
     * colName is the name of the column which is going to be used in selection clause
     * @param namesList
     * @return string
     */
    public static String getSelectionClauseByName(String colName, List<String> namesList)
    {
        // colName is appended verbatim, without quoting, so it must be a column name such as the
        // nested-class constants. For example, (FeedCategory.DISPLAYNAME, ["News","Kids"]) gives
        // displayname IN ('News','Kids').
        StringBuilder selection = new StringBuilder();

        int size = namesList.size();
        // Like the id helpers, an empty list yields an empty string and a null list fails at
        // size().
        if(size > 0)
        {
            selection.append(colName);
            selection.append(" IN (");

            for(int i=0; i < size; i++)
            {
                selection.append("'");
                String name = namesList.get(i);
                // A null name becomes the literal 'null', and any quotes are doubled as in the
                // other helpers.
                selection.append(String.valueOf(name).replace("'", "''"));
                selection.append("'");
                if(i != size-1)
                    selection.append(",");
            }
            selection.append(")");
        }

        return selection.toString();

    }

}
