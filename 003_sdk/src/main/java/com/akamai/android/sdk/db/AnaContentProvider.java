/*
 * A content provider that turns each incoming URI into an integer code through a shared
 * UriMatcher, then sends query, insert, update, delete and bulk insert calls to the matching
 * AnaDatabaseAccess method. onCreate must run first: it initializes the contract that supplies the
 * authority, registers the patterns, and opens the data access object. Every data operation first
 * reopens the database if it is not accessible, and returns null or zero if it still is not.
 * Queries attach a notification URI to their cursor. Updates, feed deletes by id and content
 * source inserts call notifyChange, so observers of those URIs can requery.
 */
package com.akamai.android.sdk.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.akamai.android.annotations.AkamaiInternal;

@AkamaiInternal
@Keep
public class AnaContentProvider extends ContentProvider {

    /**
     * Match codes returned by sURIMatcher; only their distinctness matters. The package-private
     * ones are visible to other classes in this package, and the private ones are used only here.
     * FEED_STATS is handled only by update.
     */
    private static final int FEED_ITEMS_FILTER = 30;
    static final int CONTENT_SOURCES = 40;
    private static final int CONTENT_SOURCE_ID = 50;
    private static final int CONTENT_SOURCE_FILTER = 60;
    static final int HTTP_STATS = 200;
    static final int SESSION_STATS = 210;
    static final int USER_EVENTS = 220;
    static final int LOG_EVENT = 230;
    static final int FEED_POLICY = 240;
    static final int SEGMENT_SUBSCRIPTION = 250;
    private static final int DELETED_FEEDS = 260;
    private static final int FEED_ITEMS_COUNT = 130;
    static final int FEED_ITEMS = 10;
    static final int FEED_ITEM_ID = 20;
    private static final int FEED_STATS = 290;
    static final int MESSAGE_LIST = 300;

    /**
     * Static, so the table is shared by every instance. The NO_MATCH root makes unregistered URIs
     * match as UriMatcher.NO_MATCH, which each switch sends to its default branch.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    // Registers the URI patterns; the authority is only known after AnaProviderContract is initialized.
    private static void initialize() {
        sURIMatcher.addURI(AnaProviderContract.AUTHORITY, "feeditems", FEED_ITEMS);
        sURIMatcher.addURI(AnaProviderContract.AUTHORITY, "feeditems/filter", FEED_ITEMS_FILTER);
        sURIMatcher.addURI(AnaProviderContract.AUTHORITY, "feeditems/filter/*", FEED_ITEMS_FILTER);
        sURIMatcher.addURI(AnaProviderContract.AUTHORITY, "feeditems/*", FEED_ITEM_ID);
        // Shares the FEED_ITEMS code, so downloadStateFeeds is served by the same branch as
        // feeditems in every operation.
        sURIMatcher.addURI(AnaProviderContract.AUTHORITY, "downloadStateFeeds", FEED_ITEMS);
        sURIMatcher.addURI(AnaProviderContract.AUTHORITY, "feeditemcount", FEED_ITEMS_COUNT);
        sURIMatcher.addURI(AnaProviderContract.AUTHORITY, "contentsources", CONTENT_SOURCES);
        sURIMatcher.addURI(AnaProviderContract.AUTHORITY, "contentsources/filter/*", CONTENT_SOURCE_FILTER);
        sURIMatcher.addURI(AnaProviderContract.AUTHORITY, "contentsources/*", CONTENT_SOURCE_ID);
        sURIMatcher.addURI(AnaProviderContract.AUTHORITY, "httpstats", HTTP_STATS);
        sURIMatcher.addURI(AnaProviderContract.AUTHORITY, "sessionstats", SESSION_STATS);
        sURIMatcher.addURI(AnaProviderContract.AUTHORITY, "userevents", USER_EVENTS);
        sURIMatcher.addURI(AnaProviderContract.AUTHORITY, "eventlogs", LOG_EVENT);
        sURIMatcher.addURI(AnaProviderContract.AUTHORITY, "feedpolicy", FEED_POLICY);
        sURIMatcher.addURI(AnaProviderContract.AUTHORITY, "segments", SEGMENT_SUBSCRIPTION);
        sURIMatcher.addURI(AnaProviderContract.AUTHORITY, "deletedfeeds", DELETED_FEEDS);
        sURIMatcher.addURI(AnaProviderContract.AUTHORITY, "feedstats", FEED_STATS);
        sURIMatcher.addURI(AnaProviderContract.AUTHORITY, "messagelist", MESSAGE_LIST);

    }

    /**
     * Created in onCreate and used by every operation; setupDbAccessIfNeeded reopens it when its
     * database is not accessible.
     */
    private AnaDatabaseAccess mDao;

    @AkamaiInternal
    @Keep
    @Override
    public boolean onCreate() {
        // Must come before initialize(), because the patterns are registered under
        // AnaProviderContract.AUTHORITY. Reversing the two would register them under whatever
        // value the authority held before.
        AnaProviderContract.initialize(getContext());
        initialize();
        mDao = new AnaDatabaseAccess(getContext());
        mDao.open();
        return false;
    }

    /**
     * Returns true at once when the database is already accessible. Otherwise it makes one reopen
     * attempt and reports whether that attempt worked. Callers return null or 0 on false.
     */
    private boolean setupDbAccessIfNeeded() {
        if (!mDao.isDatabaseAccessible()) {
            mDao.open();
            return mDao.isDatabaseAccessible();
        }

        return true;
    }

    @AkamaiInternal
    @Keep
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // When the database cannot be opened, query returns null instead of throwing, so callers
        // must handle a null cursor.
        if (!setupDbAccessIfNeeded()) return null;

        final int uriType = sURIMatcher.match(uri);

        Cursor cursor = null;
        switch (uriType) {
            case FEED_ITEMS:
                cursor = mDao.getFeedItems(uri, projection, selection, selectionArgs, sortOrder);
                break;

            case FEED_ITEMS_COUNT:
                cursor = mDao.getFilteredCount(uri, projection, selection, selectionArgs, sortOrder);
                break;

            case CONTENT_SOURCES:
                cursor = mDao.getContentSources(uri, projection, selection, selectionArgs, sortOrder);
                break;

            // Filter URIs go to the same DAO method as the plain list, with the full uri passed
            // along.
            case CONTENT_SOURCE_FILTER:
                cursor = mDao.getContentSources(uri, projection, selection, selectionArgs, sortOrder);
                break;

            case CONTENT_SOURCE_ID:
                // The id is the last path segment, so contentsources/abc gives "abc". Projection,
                // selection and sort order are not used on this path.
                final String contentSourceId = uri.getLastPathSegment();
                cursor = mDao.getContentSource(contentSourceId);
                break;

            case FEED_ITEM_ID:
                // A non-empty selection skips the lookup. The cursor stays null and is returned
                // without a notification URI.
                if (TextUtils.isEmpty(selection)) {
                    final String feedId = uri.getLastPathSegment();
                    cursor = mDao.getFeedItem(feedId);
                }
                break;

            case FEED_ITEMS_FILTER:
                // Only the uri and selection are passed; projection, selection arguments and sort
                // order are dropped.
                cursor = mDao.getFilteredFeedItems(uri, selection);
                break;

            case HTTP_STATS:
                cursor = mDao.getHttpConsumptionStats(uri, projection, selection, selectionArgs, sortOrder);
                break;

            case SESSION_STATS:
                cursor = mDao.getSessionStats(uri, projection, selection, selectionArgs, sortOrder);
                break;

            case USER_EVENTS:
                cursor = mDao.getUserEvents(uri, projection, selection, selectionArgs, sortOrder);
                break;

            case LOG_EVENT:
                cursor = mDao.getEventLogs(uri, projection, selection, selectionArgs, sortOrder);
                break;

            case FEED_POLICY:
                cursor = mDao.getFeedPolicy(uri, projection, selection, selectionArgs, sortOrder);
                break;

            case SEGMENT_SUBSCRIPTION:
                cursor = mDao.getSegment(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case DELETED_FEEDS:
                cursor = mDao.getDeletedFeeds(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case MESSAGE_LIST:
                cursor = mDao.getMessageList(projection, selection, selectionArgs, sortOrder);
                break;
            // The feedstats URI is registered but not handled here, so querying it throws like any
            // unknown URI.
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Registering the request uri lets the notifyChange calls in insert, update and delete
        // wake observers of this cursor.
        if (cursor != null && getContext() != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @AkamaiInternal
    @Keep
    @Override
    public String getType(@NonNull Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @AkamaiInternal
    @Keep
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues contentValues) {
        if (!setupDbAccessIfNeeded()) return null;

        final int uriType = sURIMatcher.match(uri);
        // Stays null except for feed item inserts and successful content source inserts. The other
        // DAO add calls have their results ignored, so callers get null even when those writes
        // succeed.
        Uri newInsertedUri = null;
        boolean insertedFlag;
        switch (uriType) {
            // Falls through to FEED_ITEMS, so any id in the path is ignored and the row comes only
            // from contentValues.
            case FEED_ITEM_ID:
            case FEED_ITEMS:
                newInsertedUri = mDao.addFeedItem(contentValues);
                break;

            case CONTENT_SOURCES:
                insertedFlag = mDao.addContentSource(contentValues);
                // Only on success does it notify observers and return the request uri itself, not
                // a URI for the new row.
                if (insertedFlag) {
                    if (getContext() != null) {
                        getContext().getContentResolver().notifyChange(uri, null);
                    }
                    newInsertedUri = uri;
                }
                break;

            case HTTP_STATS:
                mDao.addHttpConsumptionStats(contentValues);
                break;
            case SESSION_STATS:
                mDao.addSessionStats(contentValues);
                break;
            case USER_EVENTS:
                mDao.addUserEvent(contentValues);
                break;
            case LOG_EVENT:
                mDao.addEventLog(contentValues);
                break;
            case FEED_POLICY:
                mDao.addOrUpdateFeedPolicy(contentValues);
                break;
            case SEGMENT_SUBSCRIPTION:
                mDao.addOrUpdateSegment(contentValues);
                break;
            case DELETED_FEEDS:
                mDao.addDeletedFeeds(contentValues);
                break;
            case MESSAGE_LIST:
                mDao.addOrUpdateMessageList(contentValues);
                break;
            // Unknown URIs return null here, while query, delete and update throw for them.
            default:
                break;
        }

        return newInsertedUri;
    }

    @AkamaiInternal
    @Keep
    @Override
    public int delete(@NonNull Uri uri, String s, String[] strings) {
        if (!setupDbAccessIfNeeded()) return 0;

        final int uriType = sURIMatcher.match(uri);
        // Never changed, so every matched delete returns 1 whatever the DAO removed. Even a
        // FEED_ITEM_ID call with a selection, which deletes nothing, returns 1.
        int deletedFlag = 1;
        switch (uriType) {
            case FEED_ITEM_ID:
                // Deletes by path id only when no selection is given.
                if (TextUtils.isEmpty(s)) {
                    final String id = uri.getLastPathSegment();
                    mDao.deleteFeedItem(id);
                    if (getContext() != null) {
                        // Both the feed list and the deleted-feeds URIs are notified, so observers
                        // of either refresh.
                        getContext().getContentResolver().notifyChange(AnaProviderContract.CONTENT_URI_FEEDS, null);
                        getContext().getContentResolver().notifyChange(AnaProviderContract.CONTENT_URI_FEED_DELETED, null);
                    }
                }
                break;

            case FEED_ITEMS:
                // Bulk deletes pass the selection straight to the DAO and send no change
                // notification.
                mDao.deleteFeeds(s, strings);
                break;
            case HTTP_STATS:
                mDao.deleteHttpConsumptionStats(s, strings);
                break;
            case SESSION_STATS:
                mDao.deleteSessionStats(s, strings);
                break;
            case LOG_EVENT:
                mDao.deleteEventLogs(s, strings);
                break;
            case FEED_POLICY:
                // Selection and arguments are ignored; the whole feed policy is deleted.
                mDao.deleteFeedPolicy();
                break;
            case SEGMENT_SUBSCRIPTION:
                mDao.deleteSegment(s, strings);
                break;
            case DELETED_FEEDS:
                mDao.deleteDeletedFeeds(s, strings);
                break;
            case MESSAGE_LIST:
                mDao.deleteMessageList(s, strings);
                break;
            case USER_EVENTS:
                mDao.deleteUserEvents(s, strings);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        return deletedFlag;
    }

    @AkamaiInternal
    @Keep
    @Override
    public int update(@NonNull Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        if (!setupDbAccessIfNeeded()) return 0;

        final int uriType = sURIMatcher.match(uri);
        // Each case assigns it, or the default throws, so it is always set before use.
        int updateCount;

        switch (uriType) {
            case FEED_ITEM_ID:
                final String id = uri.getLastPathSegment();
                updateCount = mDao.updateFeed(id, contentValues, selection, selectionArgs);
                break;

            case FEED_ITEMS:
                updateCount = mDao.updateFeeds(contentValues, selection, selectionArgs);
                break;

            case CONTENT_SOURCE_ID:
                final String contentSourceId = uri.getLastPathSegment();
                updateCount = mDao.updateContentSource(contentSourceId, contentValues, selection, selectionArgs);
                break;
            case SEGMENT_SUBSCRIPTION:
                updateCount = mDao.updateSegment(contentValues, selection, selectionArgs);
                break;
            case MESSAGE_LIST:
                updateCount = mDao.updateMessageList(contentValues, selection, selectionArgs);
                break;
            case FEED_STATS:
                updateCount = mDao.updateFeedStats(contentValues, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // For any matched URI type, a status value of 2 also notifies the deleted-feeds URI. For
        // example, updating feeditems/42 with status 2 notifies that URI, then feeditems/42, then
        // the filter URI below.
        if (contentValues != null) {
            if (contentValues.getAsInteger("status") != null) {
                if (contentValues.getAsInteger("status") == 2 &&
                        getContext() != null) {
                    getContext().getContentResolver().notifyChange(AnaProviderContract.CONTENT_URI_FEED_DELETED, null);
                }
            }
        }

        // The request uri is notified even when updateCount is 0.
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        // Every matched type except FEED_STATS also notifies CONTENT_URI_FEEDS_FILTER with
        // resourceready=true appended as a query parameter.
        if (uriType != FEED_STATS) {//Avoid notify for feed stats.
            Uri feedsUri = AnaProviderContract.CONTENT_URI_FEEDS_FILTER;
            final Uri.Builder feedsUriBuilder = feedsUri.buildUpon();
            feedsUriBuilder.appendQueryParameter("resourceready", Boolean.toString(true));
            feedsUri = feedsUriBuilder.build();

            if (getContext() != null) {
                getContext().getContentResolver().notifyChange(feedsUri, null);
            }
        }
        return updateCount;
    }

    @AkamaiInternal
    @Keep
    @Override
    public int bulkInsert(@NonNull Uri uri, @NonNull ContentValues[] contentValues) {
        if (!setupDbAccessIfNeeded()) return 0;
        // Runs after the database check, so with an inaccessible database null arguments return 0
        // instead of throwing.
        if (uri == null || contentValues == null) {
            throw new IllegalArgumentException("Method arguments cannot be null");
        }

        // The raw code goes to the DAO without a check, so an unregistered uri arrives as
        // UriMatcher.NO_MATCH. This method sends no change notification.
        final int uriType = sURIMatcher.match(uri);

        return mDao.bulkInsert(uriType, contentValues);
    }
}
