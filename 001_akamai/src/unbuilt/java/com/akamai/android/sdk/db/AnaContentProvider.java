package com.akamai.android.sdk.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Content provider for storing feed and related information.
 *
 */
public class AnaContentProvider extends ContentProvider {

	/**
	 * Shared by every instance and filled only by initialize(). Until that runs, match() returns
	 * NO_MATCH for every URI, so query, delete and update throw and insert does nothing.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);

	/**
	 * Opened in onCreate and reopened on demand by ensureReady() before each operation.
	 */
	private FeedDatabaseAccess contentStore;

	/*
	 * Initializes the UriMatcher object, with various URI patterns
	 */
	public static void initialize() {
		// Received URI pattern is for retrieving feed elements
		uriMatcher.addURI(AnaProviderContract.AUTHORITY, "feeditems",
				10);

		// Received URI pattern is for filter of feed elements using filter
		uriMatcher.addURI(AnaProviderContract.AUTHORITY,
				"feeditems/" + "filter", 30);

		// Received URI pattern is for filter of feed elements using filter
		uriMatcher.addURI(AnaProviderContract.AUTHORITY,
				"feeditems/" + "filter" + "/*", 30);

		// Received URI pattern is for retrieving feed element by id
		uriMatcher.addURI(AnaProviderContract.AUTHORITY,
				"feeditems/" + "*", 20);

		// Received URI pattern is for retrieving count from feed table
		uriMatcher.addURI(AnaProviderContract.AUTHORITY,
				"feeditemcount", 130);

		// Received URI pattern is for retrieve all the content sources
		uriMatcher.addURI(AnaProviderContract.AUTHORITY,
				"contentsources", 40);

		// Received URI pattern is for filter content sources using filter
		uriMatcher
				.addURI(AnaProviderContract.AUTHORITY, "contentsources/" + "filter" + "/*",
						60);

		// Received URI pattern is for updating content source details by id
		uriMatcher.addURI(AnaProviderContract.AUTHORITY,
				"contentsources/" + "*", 50);

		// Received URI pattern is for retrieve consumption status
		uriMatcher.addURI(AnaProviderContract.AUTHORITY,
				"consumptionstats", 70);

		// Received URI pattern is for retrieve download status
		uriMatcher.addURI(AnaProviderContract.AUTHORITY,
				"downloadstats", 80);

		// Received URI pattern is for retrieve rating stats
		uriMatcher.addURI(AnaProviderContract.AUTHORITY,
				"ratingstats", 90);

		// Received URI pattern is for updating or fetching content rating stat
		// by id
		uriMatcher.addURI(AnaProviderContract.AUTHORITY,
				"ratingstats/" + "*", 100);

		// Received URI pattern is for retrieve feed category items
		uriMatcher.addURI(AnaProviderContract.AUTHORITY,
				"feedcategory", 110);

		// Received URI pattern is for updating feed category by id
		uriMatcher.addURI(AnaProviderContract.AUTHORITY,
				"feedcategory/" + "*", 120);

		// Received URI pattern is for Ad consumption status
		uriMatcher.addURI(AnaProviderContract.AUTHORITY,
				"adconsumptionstats", 140);

		// Received URI pattern is for feed tags
		uriMatcher.addURI(AnaProviderContract.AUTHORITY,
				"feedtags", 150);

		// Received URI pattern is for feed stream
		uriMatcher.addURI(AnaProviderContract.AUTHORITY,
				"feedstream", 160);

		// Received URI pattern is for category_keywords
		uriMatcher.addURI(AnaProviderContract.AUTHORITY,
				"categorykeywords", 170);

		// Received URI pattern is for feed topics
		uriMatcher.addURI(AnaProviderContract.AUTHORITY,
				"feedtopics", 180);

		// Received URI pattern is for search words stats
		uriMatcher.addURI(AnaProviderContract.AUTHORITY,
				"searchwords", 190);

		// Received URI pattern is for http stats
		uriMatcher.addURI(AnaProviderContract.AUTHORITY,
				"httpstats", 200);

		// Received URI pattern is for session stats
		uriMatcher.addURI(AnaProviderContract.AUTHORITY,
				"sessionstats", 210);

		// Received URI pattern is for user events
		uriMatcher.addURI(AnaProviderContract.AUTHORITY,
				"userevents", 220);

		// Received URI pattern is for event logs
		uriMatcher.addURI(AnaProviderContract.AUTHORITY,
				"eventlogs", 230);

		// Received URI pattern is for feed policy
		uriMatcher.addURI(AnaProviderContract.AUTHORITY,
				"feedpolicy", 240);

		// Received URI pattern is for segments
		uriMatcher.addURI(AnaProviderContract.AUTHORITY,
				"segments", 250);

		// Received URI pattern is for deleted feeds
		uriMatcher.addURI(AnaProviderContract.AUTHORITY,
                "deletedfeeds", 260);

        // Received URI pattern is for retrieving download state feeds
        uriMatcher.addURI(AnaProviderContract.AUTHORITY,
				"downloadStateFeeds", 270);
		
        // Received URI pattern is for file group
		uriMatcher.addURI(AnaProviderContract.AUTHORITY,
				"filegroup", 280);
		
        // Received URI pattern is for feed stats
		uriMatcher.addURI(AnaProviderContract.AUTHORITY,
				"feedstats", 290);

		// Received URI pattern is for message list
		uriMatcher.addURI(AnaProviderContract.AUTHORITY,
				"messagelist", 300);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.content.ContentProvider#onCreate()
	 */
	@Override
	public boolean onCreate() {
		// The contract is initialized before the matcher is filled, since initialize() builds
		// patterns from AnaProviderContract.AUTHORITY.
		AnaProviderContract.initialize(getContext());
		// Must run before any dispatch, because the matcher starts empty. It adds to the static
		// matcher on every call, so the same patterns are registered again if another instance is
		// created.
		initialize();
		contentStore = new FeedDatabaseAccess(getContext());
		contentStore.open();
		return false;
	}

	/*
	 * Checks if the Feed database is open and ready to perform following
	 * operations on table
	 * 
	 * @return Status of the FeedDatabaseAccess.
	 */
	private boolean ensureReady() {
		// Reopens the store if it was closed since onCreate. A false result makes the caller
		// return null or 0 instead of touching the tables.
		if (!contentStore.isOpen()) {
			contentStore.open();
			return contentStore.isOpen();
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.content.ContentProvider#query(android.net.Uri,
	 * java.lang.String[], java.lang.String, java.lang.String[],
	 * java.lang.String)
	 */
	@Override
	public Cursor query(Uri url, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		if (!ensureReady())
			return null;

		Cursor c = null;

		// Codes come from initialize(): 10 is feeditems, 20 a single feed item, 30 a feed filter,
		// 40 to 60 content sources, 130 the feed count and the rest one table each. Code 290
		// (feedstats) is registered but has no query case, so it falls to the default and throws.
		switch (uriMatcher.match(url)) {
		case 10: // feeditems
		case 270: // downloadStateFeeds
			c = contentStore.queryFeeds(url, projection, selection,
					selectionArgs, sortOrder);
			break;
		case 20: // feeditems/*
			// A selection on a single item URI is ignored and no lookup happens, so c stays null
			// and the caller gets null rather than a filtered result.
			if (TextUtils.isEmpty(selection)) {
				c = contentStore.queryFeedById(url.getLastPathSegment());
			}

			break;
		case 130: // feeditemcount
			c = contentStore.queryFeedItemCount(url, projection,
					selection, selectionArgs, sortOrder);
			break;
		case 40: // contentsources
		case 60: // contentsources/filter/*
			c = contentStore.queryContentSources(url, projection,
					selection, selectionArgs, sortOrder);
			
			break;
		case 50: // contentsources/*
			// The id comes from the last path segment. "contentsources/filter/x" matches 60
			// instead, because that longer pattern needs three segments.
			c = contentStore.queryContentSourceById(url.getLastPathSegment());
			break;
		case 30: // feeditems/filter
			c = contentStore.queryFeedsFilter(url, selection);
			break;
		case 110: // feedcategory
			c = contentStore.queryFeedCategories(url, projection,
					selection, selectionArgs, sortOrder);
			break;
		case 120: // feedcategory/*
			c = contentStore.queryFeedCategoryById(url.getLastPathSegment());
			break;
		case 70: // consumptionstats
			c = contentStore.queryConsumptionStats(url, projection,
					selection, selectionArgs, sortOrder);
			break;
		case 90: // ratingstats
		// Both the list URI and the id URI run the same general query. The id in the path is not
		// applied here, only the selection arguments are.
		case 100: // ratingstats/*
			c = contentStore.queryRatingStats(url, projection,
					selection, selectionArgs, sortOrder);
			break;
		case 80: // downloadstats
			c = contentStore.queryDownloadStats(url, projection,
					selection, selectionArgs, sortOrder);
			break;
		case 140: // adconsumptionstats
			c = contentStore.queryAdConsumptionStats(url, projection,
					selection, selectionArgs, sortOrder);
			break;
		case 150: // feedtags
			c = contentStore.queryFeedTags(url, projection,
					selection, selectionArgs, sortOrder);
			break;
		case 160: // feedstream
			c = contentStore.queryFeedStream(url, projection,
					selection, selectionArgs, sortOrder);
			break;
		case 170: // categorykeywords
			c = contentStore.queryCategoryKeywords(url, projection,
					selection, selectionArgs, sortOrder);
			break;
		case 180: // feedtopics
			c = contentStore.queryFeedTopics(url, projection,
					selection, selectionArgs, sortOrder);
			break;
		case 190: // searchwords
			c = contentStore.querySearchWords();
			break;
		case 200: // httpstats
			c = contentStore.queryHttpStats(url, projection,
					selection, selectionArgs, sortOrder);
			break;
		case 210: // sessionstats
			c = contentStore.querySessionStats(url, projection,
					selection, selectionArgs, sortOrder);
			break;
		case 220: // userevents
			c = contentStore.queryUserEvents(url, projection,
					selection, selectionArgs, sortOrder);
			break;
		case 230: // eventlogs
			c = contentStore.queryEventLogs(url, projection,
					selection, selectionArgs, sortOrder);
			break;
		case 240: // feedpolicy
			c = contentStore.queryFeedPolicy(url, projection,
					selection, selectionArgs, sortOrder);
			break;
		case 250: // segments
			c = contentStore.querySegments(url, projection,
					selection, selectionArgs, sortOrder);
			break;
        case 260: // deletedfeeds
            c = contentStore.queryDeletedFeeds(url, projection,
                    selection, selectionArgs, sortOrder);
            break;
		case 280: // filegroup
			c = contentStore.queryFileGroup(url, projection,
					selection, selectionArgs, sortOrder);
			break;
		case 300: // messagelist
			c = contentStore.queryMessageList(projection,
					selection, selectionArgs, sortOrder);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + url);
		}
		// Only a non-null cursor is registered, so observers of url are told about later
		// notifyChange calls on that URI.
		if(c != null) {
		c.setNotificationUri(getContext().getContentResolver(), url);
		}

		return c;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.content.ContentProvider#getType(android.net.Uri)
	 */
	@Override
	public String getType(Uri uri) {
		// No MIME type is reported for any URI.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.content.ContentProvider#insert(android.net.Uri,
	 * android.content.ContentValues)
	 */
	@Override
	public Uri insert(Uri contentUri, ContentValues values) {
		if (!ensureReady())
			return null;
		Uri newUri = null;
		// URIs without a case here, including unknown ones, fall through the switch and return
		// null instead of throwing, unlike query, delete and update.
		switch (uriMatcher.match(contentUri)) {
		case 10: // feeditems
		// An id in the path is ignored and the row comes only from values. Observers of the
		// download-state URI are notified even when insertFeed returns null.
		case 20: // feeditems/*
			newUri = contentStore.insertFeed(values);
			getContext().getContentResolver().notifyChange(
				AnaProviderContract.CONTENT_URI_FEED_DOWNLOAD_STATE, null);
			break;
		case 40: // contentsources
			if (contentStore
					.insertContentSource(values)) {
				getContext().getContentResolver().notifyChange(contentUri, null);
				newUri = contentUri;
			}
			break;
		case 80: // downloadstats
			// For the stats tables the result is dropped, so callers always get null back even
			// when the row was written.
			contentStore.insertDownloadStats(values);
			break;
		case 70: // consumptionstats
			contentStore.insertConsumptionStats(values);
			break;
		case 90: // ratingstats
			contentStore.insertRatingStats(values);
			break;
		case 120: // feedcategory/*
		case 110: // feedcategory
			newUri = contentStore.insertFeedCategory(values);
			getContext().getContentResolver().notifyChange(AnaProviderContract.CONTENT_URI_FEEDCATEGORY, null);
			break;
		case 140: // adconsumptionstats
			contentStore.insertAdConsumptionStats(values);
			break;
		case 150: // feedtags
			contentStore.insertFeedTag(values);
			break;
		case 160: // feedstream
			contentStore.insertFeedStream(values);
			break;
		case 170: // categorykeywords
			contentStore.insertCategoryKeyword(values);
			break;
		case 180: // feedtopics
			newUri = contentStore
					.insertFeedTopic(values);
			// Topic observers are notified only when a row URI comes back.
			if (newUri != null) {
				getContext().getContentResolver().notifyChange(AnaProviderContract.FEED_TOPICS_URI, null);
			}
			break;
		case 190: // searchwords
			contentStore.insertSearchWord(values);
			break;
		case 200: // httpstats
			contentStore.insertHttpStats(values);
			break;
		case 210: // sessionstats
			contentStore.insertSessionStats(values);
			break;
		case 220: // userevents
			contentStore.insertUserEvent(values);
			break;
		case 230: // eventlogs
			contentStore.insertEventLog(values);
			break;
		case 240: // feedpolicy
			contentStore.insertFeedPolicy(values);
			break;
		case 250: // segments
			contentStore.insertSegment(values);
			break;
        case 260: // deletedfeeds
            contentStore.insertDeletedFeed(values);
            break;

		case 280: // filegroup
			contentStore.insertFileGroup(values);
			break;

		case 300: // messagelist
			contentStore.insertMessage(values);
			break;
		}
		return newUri;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.content.ContentProvider#delete(android.net.Uri,
	 * java.lang.String, java.lang.String[])
	 */
	@Override
	public int delete(Uri url, String where, String[] whereArgs) {
		if (!ensureReady())
			return 0;
		// Starts at 1, so every case that does not set delCount reports one deleted row whatever
		// the store actually removed. Only feedtags, categorykeywords and feedtopics return a real
		// count.
		int delCount = 1;
		switch (uriMatcher.match(url)) {
		case 10: // feeditems
			contentStore.deleteFeeds(where, whereArgs);
			getContext().getContentResolver().notifyChange(
				AnaProviderContract.CONTENT_URI_FEEDS, null);
			getContext().getContentResolver().notifyChange(
				AnaProviderContract.CONTENT_URI_FEED_DOWNLOAD_STATE, null);
			break;
		case 20: // feeditems/*
			// With a where clause, nothing is deleted and no one is notified, yet 1 is still
			// returned.
			if (TextUtils.isEmpty(where)) {
				contentStore.deleteFeedById(url.getLastPathSegment());
				getContext().getContentResolver().notifyChange(
					AnaProviderContract.CONTENT_URI_FEEDS, null);
				getContext().getContentResolver().notifyChange(
					AnaProviderContract.CONTENT_URI_FEED_DELETED, null);
				getContext().getContentResolver().notifyChange(
					AnaProviderContract.CONTENT_URI_FEED_DOWNLOAD_STATE, null);
			}
			break;
		case 110: // feedcategory
		case 120: // feedcategory/*
			contentStore.deleteFeedCategories(where, whereArgs);
			getContext().getContentResolver().notifyChange(AnaProviderContract.CONTENT_URI_FEEDCATEGORY, null);
			break;
		case 90: // ratingstats
			// These tables are cleared entirely. Any where clause and whereArgs passed in are
			// ignored.
			contentStore.deleteRatingStats();
			break;
		case 70: // consumptionstats
			contentStore.deleteConsumptionStats();
			break;
		case 80: // downloadstats
			contentStore.deleteDownloadStats();
			break;
		case 40: // contentsources
			contentStore.deleteContentSources(where, whereArgs);
			break;
		case 140: // adconsumptionstats
			contentStore.deleteAdConsumptionStats();
			break;
		case 150: // feedtags
			delCount = contentStore.deleteFeedTags(where, whereArgs);
			if(delCount > 0) {
				getContext().getContentResolver().notifyChange(AnaProviderContract.FEED_TAGS_URI, null);
			}
			break;
		case 160: // feedstream
			contentStore.deleteFeedStream(where, whereArgs);
			break;
		case 170: // categorykeywords
			delCount =  contentStore.deleteCategoryKeywords(where, whereArgs);
			if(delCount > 0) {
				getContext().getContentResolver().notifyChange(AnaProviderContract.CATEGORY_KEYWORDS_URI, null);
			}
			break;
		case 180: // feedtopics
			delCount = contentStore.deleteFeedTopics(where, whereArgs);
			if(delCount > 0) {
				getContext().getContentResolver().notifyChange(AnaProviderContract.FEED_TOPICS_URI, null);
			}
			break;
		case 190: // searchwords
			contentStore.deleteSearchWords();
			break;
		case 200: // httpstats
			contentStore.deleteHttpStats(where, whereArgs);
			break;
		case 210: // sessionstats
			contentStore.deleteSessionStats(where, whereArgs);
			break;
		case 220: // userevents
			contentStore.deleteUserEvents(where, whereArgs);
			break;
		case 230: // eventlogs
			contentStore.deleteEventLogs(where, whereArgs);
			break;
		case 240: // feedpolicy
			contentStore.deleteFeedPolicy();
			break;
		case 250: // segments
			contentStore.deleteSegments(where, whereArgs);
			break;
        case 260: // deletedfeeds
            contentStore.deleteDeletedFeeds(where, whereArgs);
            break;
		case 280: // filegroup
			contentStore.deleteFileGroup(where, whereArgs);
			break;
		case 300: // messagelist
			contentStore.deleteMessages(where, whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + url);
		}
		return delCount;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.content.ContentProvider#update(android.net.Uri,
	 * android.content.ContentValues, java.lang.String, java.lang.String[])
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {

		if (!ensureReady())
			return 0;
		int count = 0;
		String rowId = null;
		switch (uriMatcher.match(uri)) {
		case 20: // feeditems/*
			rowId = uri.getLastPathSegment();
			count = contentStore.updateFeedById(rowId, values, selection,
					selectionArgs);
			break;
		case 50: // contentsources/*
			rowId = uri.getLastPathSegment();
			count = contentStore.updateContentSourceById(rowId, values,
					selection, selectionArgs);
			break;
		case 120: // feedcategory/*
			rowId = uri.getLastPathSegment();
			count = contentStore.updateFeedCategoryById(rowId, values, selection, selectionArgs);
			break;
		case 180: // feedtopics
			count = contentStore.updateFeedTopics(values, selection, selectionArgs);
			break;
		case 250: // segments
			count = contentStore.updateSegments(values, selection, selectionArgs);
			break;
		case 10: // feeditems
        case 270: // downloadStateFeeds
			count = contentStore.updateFeeds(values, selection,
					selectionArgs);
			break;
		case 280: // filegroup
			count = contentStore.updateFileGroup(values, selection, selectionArgs);
			break;
		case 290: // feedstats
			count = contentStore.updateFeedStats(values, selection, selectionArgs);
			break;
		case 300: // messagelist
			count = contentStore.updateMessages(values, selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		if(count > 0) {
			// The matcher is run again on each check. Only the feeditems list and item URIs notify
			// download-state observers, and 270 does not.
			if(uriMatcher.match(uri) == 10 || uriMatcher.match(uri) == 20){
				getContext().getContentResolver().notifyChange(
					AnaProviderContract.CONTENT_URI_FEED_DOWNLOAD_STATE, null);
			}
		}
		// Status 2 marks a deleted feed
		if (values!=null && values.getAsInteger("status") !=null && values.getAsInteger("status").intValue()==2){
			// Fires whenever values set status to 2, even if count is 0 or the URI is not a feed
			// URI.
			getContext().getContentResolver().notifyChange(AnaProviderContract.CONTENT_URI_FEED_DELETED, null);
		}
		// Notify the change in the given URI
		getContext().getContentResolver().notifyChange(uri, null);

		// Every update except feedstats notifies the "resourceready=true" filter URI, whether or
		// not any row changed.
		if (uriMatcher.match(uri) != 290) {
			Uri.Builder builder = AnaProviderContract.CONTENT_URI_FEEDS_FILTER.buildUpon();
			builder.appendQueryParameter("resourceready", Boolean.toString(true));
			Uri changeUri = builder.build();
			getContext().getContentResolver().notifyChange(changeUri, null);
		}
		//When received saved feeds
		if (count == 1 && values != null && values.containsKey("saved")) {
			getContext().getContentResolver().notifyChange(Uri.parse(AnaProviderContract.CONTENT_URI_FEED_SAVED.toString()+ values.get("saved") + "/" + rowId), null);
		}
		return count;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.content.ContentProvider#bulkInsert(android.net.Uri,
	 * android.content.ContentValues[])
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		if(!ensureReady())
			return 0;
		// The null check comes after ensureReady(), so a closed store returns 0 even for null
		// arguments.
		if(uri == null || values == null) throw new IllegalArgumentException("Method arguments cannot be null");
		int match = uriMatcher.match(uri);
		// The raw match code, which may be NO_MATCH (-1), is passed through. The store decides
		// which table it means and what an unknown code does.
		return contentStore.bulkInsert(match, values);
	}
}
