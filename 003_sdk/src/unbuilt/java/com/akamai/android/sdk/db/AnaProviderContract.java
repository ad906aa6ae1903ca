package com.akamai.android.sdk.db;

import android.content.Context;
import android.net.Uri;

import java.util.List;
import java.util.Set;

/**
 * Holds only static members; the private constructor below prevents instances.
 */
public final class AnaProviderContract
{
    private AnaProviderContract() {}
    /**
     * Makes initialize a one-shot: it is set only after every URI has been rebuilt, and only while
     * holding the class lock.
     */
    private static boolean sIsInitialized;
    /**
     * Package-visible and non-final: it is empty after class load and is replaced by initialize
     * with the package-based authority.
     */
    static String AUTHORITY;
    private static Uri AUTHORITY_URI;
    /**
     * Table path segments appended after the authority; the URI builders below repeat these
     * literals instead of reading the fields, so changing a value here alone does not move any
     * URI.
     */
    static final String FEEDITEMS;
    static final String FEEDITEMCOUNT;
    static final String CONTENTSOURCES;
    static final String HTTPSTATS;
    static final String SESSIONSTATS;
    static final String USEREVENTS;
    static final String EVENTLOGS;
    static final String FEEDPOLICY;
    static final String SEGMENTS;
    static final String DELETED_FEEDS;
    static final String FEEDSTATS;
    static final String MESSAGELIST;
    /**
     * Public but non-final because initialize reassigns them; reading one before initialize yields
     * a URI with an empty authority.
     */
    public static Uri CONTENT_URI_FEEDS;
    public static Uri CONTENT_URI_FEED_POLICY;
    public static Uri CONTENT_URI_SEGMENT_SUBSCRIPTION;
    /**
     * Uses the path "/deleted/", which is a different URI from DELETED_FEEDS_URI and its
     * "/deletedfeeds" path.
     */
    public static Uri CONTENT_URI_FEED_DELETED;
    /**
     * The trailing slash means a caller can append a segment directly, e.g.
     * ".../feeditems/filter/" plus "abc" gives ".../feeditems/filter/abc".
     */
    public static Uri CONTENT_URI_FEEDS_FILTER;
    public static Uri CONTENT_URI_FEEDS_COUNT;
    public static Uri CONTENT_URI_SOURCES;
    public static Uri HTTP_CONSUMPTION_STATS_URI;
    public static Uri ACTIVITY_SESSION_STATS_URI;
    public static Uri USER_EVENTS_URI;
    public static Uri EVENT_LOG_URI;
    public static Uri FEEDSTATS_URI;
    public static Uri MESSAGELIST_URI;
    public static Uri DELETED_FEEDS_URI;
    /**
     * Ascending sort puts the least-viewed rows first, breaking ties on the lower preference
     * value.
     */
    public static final String FEEDITEM_SORTORDER_FOR_LFU;
    /**
     * Puts the row with the oldest accessts value first, breaking ties on the lower preference
     * value.
     */
    public static final String FEEDITEM_SORTORDER_FOR_LRU;
    /**
     * Lower priority numbers come first; within one priority the newest timestamp comes first.
     */
    public static final String FEEDITEM_DOWNLOAD_ORDER_PRIORITY;
    public static final String FEEDITEM_DOWNLOAD_ORDER_TIMESTAMP;
    /**
     * The static block sets this to "persisttoexpiration=0".
     */
    public static final String SELECTION_PERSIST_TO_EXPIRATION_FALSE;
    
    // Values are quoted as SQL literals, so embedded single quotes are doubled.
    public static String getIdSelectionClause(final List<String> list) {
        final StringBuilder sb = new StringBuilder();
        final int size = list.size();
        if (size > 0) {
            sb.append("_id");
            sb.append(" IN (");
            for (int i = 0; i < size; ++i) {
                sb.append("'");
                // String.valueOf turns a null element into the text 'null', a string literal
                // rather than SQL NULL.
                sb.append(String.valueOf(list.get(i)).replace("'", "''"));
                sb.append("'");
                // A comma is written after every element except the last, so ["a"] yields "_id IN
                // ('a')" with no trailing comma.
                if (i != size - 1) {
                    sb.append(",");
                }
            }
            sb.append(")");
        }
        return sb.toString();
    }
    
    /**
     * Same construction as the _id variant but on the url column, e.g. ["p'q"] gives "url IN
     * ('p''q')"; an empty list gives "".
     */
    public static String getUrlSelectionClause(final List<String> list) {
        final StringBuilder sb = new StringBuilder();
        final int size = list.size();
        if (size > 0) {
            sb.append("url");
            sb.append(" IN (");
            for (int i = 0; i < size; ++i) {
                sb.append("'");
                sb.append(String.valueOf(list.get(i)).replace("'", "''"));
                sb.append("'");
                if (i != size - 1) {
                    sb.append(",");
                }
            }
            sb.append(")");
        }
        return sb.toString();
    }
    
    /**
     * Set overload of the _id clause; without an index, the counter n decides where commas go.
     * Values appear in the set's iteration order, which does not change which rows an IN list
     * matches.
     */
    public static String getIdSelectionClause(final Set<String> set) {
        final StringBuilder sb = new StringBuilder();
        final int size = set.size();
        if (size > 0) {
            sb.append("_id");
            sb.append(" IN (");
            // n counts elements already written; when it equals size - 1 the current element is
            // the last, so no comma follows.
            int n = 0;
            for (final String s : set) {
                sb.append("'");
                sb.append(String.valueOf(s).replace("'", "''"));
                sb.append("'");
                if (n != size - 1) {
                    sb.append(",");
                }
                ++n;
            }
            sb.append(")");
        }
        return sb.toString();
    }
    
    /**
     * Builds an OR chain instead of an IN list, e.g. ["a", "b"] gives "provider='a' OR
     * provider='b'". The result has no surrounding parentheses, so a caller that joins it with AND
     * must add them, because AND binds tighter than OR. An empty list skips the loop and returns
     * "".
     */
    public static String getProviderSelectionClause(final List<String> list) {
        final StringBuilder sb = new StringBuilder();
        for (int size = list.size(), i = 0; i < size; ++i) {
            sb.append("provider");
            sb.append("=");
            sb.append("'");
            sb.append(String.valueOf(list.get(i)).replace("'", "''"));
            sb.append("'");
            // " OR " goes between terms only, never after the last one.
            if (i != size - 1) {
                sb.append(" OR ");
            }
        }
        return sb.toString();
    }
    
    /**
     * General IN builder: s is the column name and is appended as is, with no quoting or escaping;
     * only the values are escaped. For example ("segment", ["x", "y"]) gives "segment IN
     * ('x','y')", and an empty list gives "".
     */
    public static String getSelectionClauseByName(final String s, final List<String> list) {
        final StringBuilder sb = new StringBuilder();
        final int size = list.size();
        if (size > 0) {
            sb.append(s);
            sb.append(" IN (");
            for (int i = 0; i < size; ++i) {
                sb.append("'");
                sb.append(String.valueOf(list.get(i)).replace("'", "''"));
                sb.append("'");
                if (i != size - 1) {
                    sb.append(",");
                }
            }
            sb.append(")");
        }
        return sb.toString();
    }
    
    public static synchronized void initialize(final Context context) {
        if (context != null && !AnaProviderContract.sIsInitialized) {
            AnaProviderContract.AUTHORITY = context.getPackageName() + ".AnaContentProvider";
            AnaProviderContract.AUTHORITY_URI = Uri.parse("content://" + AnaProviderContract.AUTHORITY);
            // Each URI is rebuilt from the new AUTHORITY with the same path literals the static
            // block uses, so the two lists must stay in step.
            AnaProviderContract.CONTENT_URI_FEEDS = Uri.parse("content://" + AnaProviderContract.AUTHORITY + "/" + "feeditems");
            AnaProviderContract.CONTENT_URI_FEED_DELETED = Uri.parse("content://" + AnaProviderContract.AUTHORITY + "/deleted/");
            AnaProviderContract.CONTENT_URI_FEEDS_FILTER = Uri.parse("content://" + AnaProviderContract.AUTHORITY + "/" + "feeditems" + "/filter/");
            AnaProviderContract.CONTENT_URI_FEEDS_COUNT = Uri.parse("content://" + AnaProviderContract.AUTHORITY + "/" + "feeditemcount");
            AnaProviderContract.CONTENT_URI_SOURCES = Uri.parse("content://" + AnaProviderContract.AUTHORITY + "/" + "contentsources");
            AnaProviderContract.HTTP_CONSUMPTION_STATS_URI = Uri.parse("content://" + AnaProviderContract.AUTHORITY + "/" + "httpstats");
            AnaProviderContract.ACTIVITY_SESSION_STATS_URI = Uri.parse("content://" + AnaProviderContract.AUTHORITY + "/" + "sessionstats");
            AnaProviderContract.USER_EVENTS_URI = Uri.parse("content://" + AnaProviderContract.AUTHORITY + "/" + "userevents");
            AnaProviderContract.EVENT_LOG_URI = Uri.parse("content://" + AnaProviderContract.AUTHORITY + "/" + "eventlogs");
            AnaProviderContract.CONTENT_URI_FEED_POLICY = Uri.parse("content://" + AnaProviderContract.AUTHORITY + "/" + "feedpolicy");
            AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION = Uri.parse("content://" + AnaProviderContract.AUTHORITY + "/" + "segments");
            AnaProviderContract.DELETED_FEEDS_URI = Uri.parse("content://" + AnaProviderContract.AUTHORITY + "/" + "deletedfeeds");
            AnaProviderContract.FEEDSTATS_URI = Uri.parse("content://" + AnaProviderContract.AUTHORITY + "/" + "feedstats");
            AnaProviderContract.MESSAGELIST_URI = Uri.parse("content://" + AnaProviderContract.AUTHORITY + "/" + "messagelist");
            // Set last so the flag is true only once every URI above has been assigned.
            AnaProviderContract.sIsInitialized = true;
        }
    }
    
    static {
        AnaProviderContract.sIsInitialized = false;
        // AUTHORITY starts empty, so each URI built in this block has no authority part until
        // initialize replaces it.
        AnaProviderContract.AUTHORITY = "";
        AnaProviderContract.AUTHORITY_URI = Uri.parse("content://" + AnaProviderContract.AUTHORITY);
        FEEDITEMS = "feeditems";
        FEEDITEMCOUNT = "feeditemcount";
        CONTENTSOURCES = "contentsources";
        HTTPSTATS = "httpstats";
        SESSIONSTATS = "sessionstats";
        USEREVENTS = "userevents";
        EVENTLOGS = "eventlogs";
        FEEDPOLICY = "feedpolicy";
        SEGMENTS = "segments";
        DELETED_FEEDS = "deletedfeeds";
        FEEDSTATS = "feedstats";
        MESSAGELIST = "messagelist";
        AnaProviderContract.CONTENT_URI_FEEDS = Uri.parse("content://" + AnaProviderContract.AUTHORITY + "/" + "feeditems");
        AnaProviderContract.CONTENT_URI_FEED_POLICY = Uri.parse("content://" + AnaProviderContract.AUTHORITY + "/" + "feedpolicy");
        AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION = Uri.parse("content://" + AnaProviderContract.AUTHORITY + "/" + "segments");
        AnaProviderContract.CONTENT_URI_FEED_DELETED = Uri.parse("content://" + AnaProviderContract.AUTHORITY + "/deleted/");
        AnaProviderContract.CONTENT_URI_FEEDS_FILTER = Uri.parse("content://" + AnaProviderContract.AUTHORITY + "/" + "feeditems" + "/filter/");
        AnaProviderContract.CONTENT_URI_FEEDS_COUNT = Uri.parse("content://" + AnaProviderContract.AUTHORITY + "/" + "feeditemcount");
        AnaProviderContract.CONTENT_URI_SOURCES = Uri.parse("content://" + AnaProviderContract.AUTHORITY + "/" + "contentsources");
        AnaProviderContract.HTTP_CONSUMPTION_STATS_URI = Uri.parse("content://" + AnaProviderContract.AUTHORITY + "/" + "httpstats");
        AnaProviderContract.ACTIVITY_SESSION_STATS_URI = Uri.parse("content://" + AnaProviderContract.AUTHORITY + "/" + "sessionstats");
        AnaProviderContract.USER_EVENTS_URI = Uri.parse("content://" + AnaProviderContract.AUTHORITY + "/" + "userevents");
        AnaProviderContract.EVENT_LOG_URI = Uri.parse("content://" + AnaProviderContract.AUTHORITY + "/" + "eventlogs");
        AnaProviderContract.FEEDSTATS_URI = Uri.parse("content://" + AnaProviderContract.AUTHORITY + "/" + "feedstats");
        AnaProviderContract.MESSAGELIST_URI = Uri.parse("content://" + AnaProviderContract.AUTHORITY + "/" + "messagelist");
        AnaProviderContract.DELETED_FEEDS_URI = Uri.parse("content://" + AnaProviderContract.AUTHORITY + "/" + "deletedfeeds");
        // The FeedItem names are compile-time constant strings, so using them here does not depend
        // on when the nested class is initialized. The LFU order expands to "viewcount ASC,
        // preference ASC".
        FEEDITEM_SORTORDER_FOR_LFU = FeedItem.VIEWCOUNT + " ASC, " + FeedItem.PREFERENCE + " ASC";
        FEEDITEM_SORTORDER_FOR_LRU = FeedItem.LAST_ACCESS_TS + " ASC, " + FeedItem.PREFERENCE + " ASC";
        // Expands to "priority ASC, timestamp DESC".
        FEEDITEM_DOWNLOAD_ORDER_PRIORITY = FeedItem.PRIORITY + " ASC, " + FeedItem.TIMESTAMP + " DESC";
        FEEDITEM_DOWNLOAD_ORDER_TIMESTAMP = FeedItem.TIMESTAMP + " DESC";
        // Concatenating the int 0 gives the string "persisttoexpiration=0".
        SELECTION_PERSIST_TO_EXPIRATION_FALSE = AnaProviderContract.FeedItem.PERSIST_TO_EXPIRATION + "=" + 0;
    }
    
    /**
     * Column names for rows behind USER_EVENTS_URI; SESSIONID is "sessionId", the same column name
     * that HttpStats and EventLog use.
     */
    public static final class UserEvents
    {
        public static final String ID = "_id";
        public static final String NAME = "name";
        public static final String START_TIME = "starttime";
        public static final String STOP_TIME = "stoptime";
        public static final String CONNECTION_TYPE = "connectiontype";
        public static final String SESSIONID = "sessionId";
    }
    
    /**
     * Column names for rows behind ACTIVITY_SESSION_STATS_URI.
     */
    public static final class SessionStats
    {
        public static final String ID = "_id";
        public static final String TIMESTAMP = "timestamp";
        public static final String DURATION = "duration";
        public static final String NAME = "name";
    }
    
    /**
     * Column names for rows behind CONTENT_URI_SEGMENT_SUBSCRIPTION; the constant names do not
     * always match the columns, e.g. SERVER_TS is the "timestamp" column.
     */
    public static final class SegmentSubscription
    {
        public static final String LONGNAME = "sgmntlname";
        public static final String SHORTNAME = "sgmntsname";
        public static final String HTTP_TS = "httpts";
        public static final String SERVER_TS = "timestamp";
        public static final String SUBSCRIBED = "subscribed";
		/**
		 * Camel-case column name; SQLite matches column names case-insensitively, so only the
		 * spelling matters.
		 */
		public static final String DOWNLOAD_MANIFEST_TS = "downloadManifestTS";
        public static final String FG_SEGMENT = "fgSegment";
    }
    
    /**
     * Column names for rows behind CONTENT_URI_FEED_POLICY; POLICYID has the same column name,
     * "policyid", as FeedItem.POLICYID.
     */
    public static final class FeedPolicy
    {
        public static final String POLICYID = "policyid";
        public static final String POLICYTYPE = "policytype";
        public static final String DISPLAY_WHEN_OFFLINE = "displaywhenoffline";
        public static final String MIN_CONTENT_EXPIRY = "mincontentexpiry";
    }
    
    /**
     * Column names for rows behind HTTP_CONSUMPTION_STATS_URI; FEED_ID is the "feedid" column.
     */
    public static final class HttpStats
    {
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
        /**
         * The three multipath constants map to the abbreviated columns "mptype", "mpwinner" and
         * "mpmethod".
         */
        public static final String MULTIPATH_TYPE = "mptype";
        public static final String MULTIPATH_WINNER = "mpwinner";
        public static final String MULTIPATH_METHOD = "mpmethod";
        public static final String SERVER_PROFILE = "serverprofile";
        public static final String AMC_ID = "amcid";
        public static final String QUIC_ENABLED = "quicEnabled";
        public static final String REQUEST_TYPE = "requestType";
        public static final String IPV4_TRIES = "v4Tries";
        public static final String IPV6_TRIES = "v6Tries";
        public static final String CONTENT_LENGTH_HEADER = "contentLengthHeader";
        public static final String MAX_RWND_HEADER = "maxRwnd";
        public static final String BROTLI_ENABLED = "brotliEnabled";
        public static final String BROTLI_USED = "brotliUsed";
        public static final String CACHEABLE = "cacheable";
        public static final String TPRESULT = "tpResult";
        public static final String SESSIONID = "sessionId";
        public static final String EXCEPTION_MESSAGE = "exceptionMessage";
        public static final String PRECACHED = "precached";
        public static final String REDIRECTED = "redirected";
    }
    
    /**
     * Column names for rows behind CONTENT_URI_SOURCES.
     */
    public static final class FeedSource
    {
        public static final String ID = "_id";
        public static final String NAME = "name";
        public static final String THUMBFILE = "thumbfile";
        public static final String URL = "url";
        public static final String SUBSCRIBED = "subscribed";
        public static final String SIGNINREQUIRED = "signinrequired";
        public static final String URLAUTHREQUIRED = "urlAuthRequired";
        public static final String DESCRIPTION = "description";
        public static final String LANGUAGE = "language";
    }
    
    /**
     * Column names for rows behind CONTENT_URI_FEEDS; several constants differ from their columns,
     * e.g. SELECTED_SOURCE is "source" and FEED_SEGMENT is "segment".
     */
    public static final class FeedItem
    {
        public static final String ID = "_id";
        public static final String PROVIDER = "provider";
        public static final String TITLE = "title";
        public static final String SUMMARY = "summary";
        public static final String THUMBFILE = "thumbfile";
        public static final String URL = "url";
        public static final String VIDEOFILE = "videofile";
        public static final String FEEDTYPE = "feedtype";
        public static final String SIZE = "size";
        public static final String TIMESTAMP = "timestamp";
        public static final String RESOURCEREADY = "resourceready";
        public static final String DURATION = "duration";
        /**
         * Used as the tie-breaker in both the LFU and LRU sort orders above.
         */
        public static final String PREFERENCE = "preference";
        public static final String VIEWBOOKMARK = "viewbookmark";
        public static final String VIEWCOUNT = "viewcount";
        public static final String EXPIRYDATE = "expirydate";
        public static final String CATEGORIES = "categories";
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
         * Read by SELECTION_PERSIST_TO_EXPIRATION_FALSE, which compares it with 0.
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
         * Stored in the column "accessts", which drives FEEDITEM_SORTORDER_FOR_LRU.
         */
        public static final String LAST_ACCESS_TS = "accessts";
        public static final String DRM_FILE = "drmfile";
        /**
         * Stored in the column "maxdurationtocache"; the column name differs from the constant
         * name.
         */
        public static final String MAX_CACHE_DURATION = "maxdurationtocache";
        public static final String STORAGE_PREFERENCE = "storagePreference";
        public static final String DOWNLOAD_INITIATED_TIMESTAMP = "downloadInitiatedTimestamp";
        public static final String PREFERRED_QUALITY = "preferredquality";
        public static final String AVAILABILITY_TS = "availability_ts";
        public static final String FEED_SEGMENT = "segment";
        public static final String FEED_MUSTREVALIDATE = "mustRevalidate";
    }
    
    /**
     * Column names for rows behind EVENT_LOG_URI.
     */
    public static final class EventLog
    {
        public static final String ID = "_id";
        public static final String NAME = "name";
        public static final String TIMESTAMP = "timestamp";
        public static final String SESSIONID = "sessionId";
    }
    
    /**
     * Column names for rows behind MESSAGELIST_URI.
     */
    public static final class MessageList
    {
        public static final String TIMESTAMP = "timestamp";
        public static final String FREQUENCY = "frequency";
        public static final String ENDPOINT = "endpoint";
    }
    
    /**
     * Column names for rows behind DELETED_FEEDS_URI ("/deletedfeeds"), not
     * CONTENT_URI_FEED_DELETED.
     */
    public static final class DeletedFeeds
    {
        public static final String ID = "_id";
        public static final String TIMESTAMP = "timestamp";
    }
    
    /**
     * Projection of 18 FeedItem columns written as literals that match FeedItem's values, e.g.
     * "accessts" is LAST_ACCESS_TS and "segment" is FEED_SEGMENT; renaming a FeedItem constant's
     * value does not update this array.
     */
    public static final String[] WEBFEEDITEM_COLUMNS = {"_id", "url", "resourceready", "refreshtimestamp", "maxage",
            "parentid", "childid", "responseheaders", "policyid", "videofile", "feedtype", "scope", "viewcount",
            "accessts", "syncPending", "segment", "size", "mustRevalidate"};
}
