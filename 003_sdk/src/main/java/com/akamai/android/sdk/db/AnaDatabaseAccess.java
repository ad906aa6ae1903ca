package com.akamai.android.sdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DefaultDatabaseErrorHandler;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.text.TextUtils;

import com.akamai.android.sdk.AkaMap;
import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.model.AnaContentSource;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * Internal class that provides helper methods to open the database connection, make queries to read/write 
 * data, update and delete existing information in the database. It is accessible only from other classes 
 * in the same package. It is meant to be used only by the SDK.
 */
class AnaDatabaseAccess {

	private static final String LOG_TAG = "AnaDatabaseAccess";
	private static final int SQLITE_ERROR = -1;
	private static AnaDatabaseAccess sInstance;
	// Database fields
	private SQLiteDatabase database; 
	private final AnaDatabaseSchema databaseHelper;
	// field to store context object passed through constructor
	private final Context mContext;
	// array which stores the feed item columns 
	private final String[] feedItemColumns = {"_id", 
											"provider", 
											"title",
											"summary",
											"thumbfile",
											"url",
											"videofile",
											"feedtype",
											"size",
											"timestamp",
											"resourceready",
											"duration",
											"preference",
											"viewbookmark",
											"viewcount",
											"expirydate",
											"saved",
											"priority",
											"hidden",
											"shareurl",
											"creationtimestamp",
											"categories",
											"adserver",
											"tags",
											"preferredstream",
											"source",
                                            "metadata",
											"status",
											"keyserver",
											"drmstatus",
											"parentid",
											"scope",
											"childid",
											"responseheaders",
		                                    "policyid",
		                                    "refreshtimestamp",
		                                    "maxage",
		                                    "persisttoexpiration",
		                                    "paused",
											"contentId",
                                            "lowcost_map_use",
                                            "lowcost_map_url",
                                            "lowcost_map_host",
                                            "sourcePath",
											"syncPending",
											"downloadState",
											"bytesDownloaded",
											"downloadFailureErrorCode",
											"markForDownloadTimestamp",
											"downloadCompletionTimestamp",
											"accessts",
											"drmfile",
											"maxdurationtocache",
											"storagePreference",
											"downloadInitiatedTimestamp",
											"preferredquality",
											"availability_ts",
											"segment"
											};
	// array which stores the content source columns
	private final String[] contentSourceColumns = {"_id",
											"name",
											"url",
											"subscribed",
											"thumbfile",
											"signinrequired",
											"urlAuthRequired",
											"description",
											"language"
											};
	
	// array which stores the HTTP Consumption Stats columns
	private final String[] httpStatsColumns = {"_id", 
												"feedid", 
												"url", 
												"downloadtype", 
												"timestamp", 
												"duration", 
												"ttfb", 
												"batterylevel", 
												"ischarging", 
												"connectiontype", 
												"location", 
												"signalstrength", 
												"respcode", 
												"requestheadersize", 
												"responseheadersize", 
												"contentlength",
												"mimetype",
												"mptype",
												"mpmethod",
												"mpwinner",
												"serverprofile",
												"amcid",
												"quicEnabled",
												"requestType",
												"v4Tries",
												"v6Tries",
												"contentLengthHeader",
												"maxRwnd",
												"brotliEnabled",
												"brotliUsed",
												"cacheable",
												"tpResult",
												"sessionId",
												"exceptionMessage",
												"precached",
												"redirected"};
	
	// array which stores the Session Stats columns
	private final String[] sessionStatsColumns = {"_id", 
												"timestamp",
												"duration", 
												"name"};

	// array which stores the UserEvents columns
	private final String[] userEventColumns = {"_id", 
												"name",
												"starttime",
												"stoptime",
												"connectiontype",
												"sessionId"};

	// array which stores the Event logs columns
	private final String[] eventLogColumns = {"_id", 
												"name",
												"timestamp",
												"sessionId"};
	
	// array which stores the Feed Policy Columns 
	private final String[] feedPolicyColumns = {	"policyid",
													"policytype",
													"displaywhenoffline",
													"mincontentexpiry"};
	
	// array which stores the Segment Subscription Columns 
	private final String[] segmentSubscriptionColumns = {	"sgmntlname",
															"sgmntsname",
															"httpts",
															"timestamp",
															"subscribed",
                                                            "downloadManifestTS",
                                                            "fgSegment"};

	/**
	 * Default projection for getDeletedFeeds.
	 */
	private final String[] deletedFeedsColumns = {"_id", 
			"timestamp"}; 
    /**
     * Default projection for getMessageList when none is given.
     */
    private final String[] messageListColumns = {"endpoint",
			"frequency",
			"timestamp"};

	/**
	 * Constructor to create an instance to helper class which communicates with sqlite database.
	 * 
	 * @param context
	 */
	AnaDatabaseAccess(Context context) {
		 this.mContext = context;	
		 // The platform's default handler deletes the database file when SQLite reports
		 // corruption.
		 databaseHelper = new AnaDatabaseSchema(mContext, new DefaultDatabaseErrorHandler());
		 // Every construction replaces the shared instance, so getInstance hands out the most
		 // recently constructed object.
		 sInstance = this;
	}

	/**
	 * The instance the content provider opened, shared with AnaDbVacuumWorker; one is opened if
	 * there is none yet.
	 */
	static synchronized AnaDatabaseAccess getInstance(Context context) {
		if (sInstance == null) {
			// The constructor stores itself in sInstance, so this instance is returned even when
			// open() fails and leaves database null; callers can check isDatabaseAccessible.
			new AnaDatabaseAccess(context).open();
		}
		return sInstance;
	}

	/**
	 * Rebuilds the database file, so that it gives back the space of deleted rows.
	 */
	synchronized void vacuumDb() {
		// SQLite refuses VACUUM inside an open transaction, so this must not run while bulkInsert
		// holds one; it also needs database to be open.
		database.execSQL("VACUUM");
	}
	
	/**
	 * Open the database for making queries to access or write data. Creates or updates database if 
	 * there is a need to create database.
	 * 
	 * @throws SQLException
	 */
	public synchronized void open() throws SQLException {
        try {
            // On a reopen after handleDiskIOError, database still refers to the closed connection
            // until this assignment succeeds, and that decides which branch the catch below takes.
            database = databaseHelper.getWritableDatabase();
            // Assure foreign key constraints are enforced
            database.execSQL("PRAGMA foreign_keys=ON");
        } catch (SQLException e1) {
            Logger.e("AkaSdkLogger-map", LOG_TAG + ": open: ", e1);
            
            SharedPreferences sharedPreferences = AnaUtils.getSDKSharedPreferences(mContext);
            // Records the failure time as UTC epoch milliseconds under last_db_corruption_ts,
            // written asynchronously by apply().
            sharedPreferences.edit().putLong("last_db_corruption_ts", Calendar.getInstance(TimeZone.getTimeZone("utc")).getTimeInMillis()).apply();
            //If the db could not be opened, delete its files and try to reopen it; otherwise close it.
            if (database == null){
            	String dbPath = mContext.getDatabasePath("feed.db").getPath();
            	// The journal, shared-memory and WAL files are removed with the main file so none
            	// of them is paired with the freshly created database.
            	deleteFile(dbPath);
            	deleteFile(dbPath + "-journal");
            	deleteFile(dbPath + "-shm");
            	deleteFile(dbPath + "-wal");
            	
            	try {
					database = databaseHelper.getWritableDatabase();
		            // Assure foreign key constraints are enforced
					database.execSQL("PRAGMA foreign_keys=ON");
		            database.execSQL("VACUUM");
	            } catch (Exception e) {
	            	Logger.e("AkaSdkLogger-map", LOG_TAG + ": open: exception within exception handling: ", e);
	            }
            	// Runs whether or not the recreate succeeded, since the old rows are gone in both
            	// cases.
            	AkaMap.getInstance().clearMapCache();
            } else {
            	database.close();
            	database = null;
            }
        } catch (Exception e) {
            Logger.e("AkaSdkLogger-map", LOG_TAG + ": open: Non SQL exception: ", e);
        }
    }
	
	private void deleteFile(String path) {        
        File file = new File(path);
        if(!file.exists())
            return;
        // The result of delete is ignored; a file that cannot be removed stays.
        file.delete();
    }
	
	/**
	 * Close database connection
	 */
	private void close() {	
		databaseHelper.close();
	}
	
	/**
	 * Add feed item to database.
	 * 
	 * @param attributes A <i>key, value</i> collection of column name and value of a feed item to be added to database.
	 * @return Returns the uri of the added item
	 */
	public Uri addFeedItem(ContentValues attributes) {
		  Uri ret = null;
		  try {
		     database.insertOrThrow("feeditem", null, attributes);
		     // _id must be present in attributes. VocAccelerator hears about the row only after
		     // the insert succeeded.
		     ret = Uri.parse("feeditems/"+attributes.getAsString("_id"));
		     VocAccelerator.getInstance().onInsert(attributes.getAsString("_id"),attributes.getAsString("url"));
		  } catch (SQLiteFullException e) {
		  	Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + e.toString());
		  	// A full disk triggers a close and reopen; the method then returns null and
		  	// VocAccelerator is not told.
		  	handleDiskIOError();
		  } catch (SQLException e) {
		  	Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + e.toString());
		  }
		  return ret;
	}
	
	/**
	 * Add content source item to database.
	 * 
	 * @param attributes A collection of column name and value of a content source item to be added to database.
	 * @return Returns true if the content source is added to database, false otherwise.
	 */
	public boolean addContentSource(ContentValues attributes) {
		  boolean result = false;
		  try {
		     database.insertOrThrow("contentsource", null, attributes);
		     result = true;
		  } catch (SQLException e) {
		  	Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + e.toString());
		  }
		 return result;
	}
	
	/**
	 * Update a feedItem in database.
	 *
	 * @param attributes A collection of column name and value of a feed item to be updated in database.
	 * @param selection A filter to define the rows to update formatted as an SQL WHERE clause.
	 * @param selectionArgs Optional arguments for selection.
	 * @return Returns number of updated rows.
	 */
	public int updateFeed(String id, ContentValues attributes, String selection, String[] selectionArgs) {
		int rows = 0;
		try{
			// The id condition always comes first, so prependArg puts id ahead of the caller's
			// arguments to fill the leading "_id=?".
			if (selection == null || selection.isEmpty()) {
				rows = database.update("feeditem", attributes,
					   "_id=?", new String[] {id});
			} else {
				rows = database.update("feeditem", attributes,
						   "_id=? and " + selection, prependArg(id, selectionArgs));
			}
			//Keep the VOC cache in sync with the resource readiness.
			if(rows == 1 && attributes.containsKey("resourceready")){
				VocAccelerator.getInstance().onUpdate(id,attributes.getAsBoolean("resourceready").booleanValue());
			}

		} catch (SQLiteFullException e) {
			Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + e.toString());
			handleDiskIOError();
		} catch (SQLException e) {
			Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + e.toString());
		}
		return rows;
	}

	/**
	 * Update FeedItem(s) in database.
	 *
	 * @param attributes A collection of column name and value of a feed item to be updated in database.
	 * @param selection A filter to define the rows to update formatted as an SQL WHERE clause.
	 * @param selectionArgs Optional arguments for selection.
	 * @return Returns number of updated rows.
	 */
	public int updateFeeds(ContentValues attributes, String selection, String[] selectionArgs) {
		int rows = 0;
		try{
			rows = database.update("feeditem", attributes, selection, selectionArgs);
		} catch (SQLiteFullException e) {
			Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + e.toString());
			handleDiskIOError();
		} catch (SQLException e) {
			Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + e.toString());
		}
		return rows;
	}

	/**
	 * Update a ContentSource item in database.
	 *
	 * @param attributes A collection of column name and value of a content source item to be updated in database.
	 * @param selection A filter to define the rows to update formatted as an SQL WHERE clause.
	 * @param selectionArgs Optional arguments for selection.
	 * @return Returns number of updated rows.
	 */
	public int updateContentSource(String id, ContentValues attributes, String selection , String[] selectionArgs) {
		// Unlike updateFeed, SQL errors here are not caught and reach the caller.
		if (selection == null || selection.isEmpty()) {
			return database.update("contentsource", attributes,
				   "_id=?", new String[] {id});
		} else {
			return database.update("contentsource", attributes,
					   "_id=? and " + selection, prependArg(id, selectionArgs));
		}
	}

	/**
	 * Delete feedItem from database. 
	 * @param feed
	 * 			FeedItem to be deleted 
	 */
	public void delete(AnaFeedItem feed) {
		String id = feed.getId();
		database.delete("feeditem", "_id" 
				      + " = ?", new String[] {id});
	}

	/**
	 * Delete the given contentSource from database.
	 * @param contentSource
	 * 			ContentSource to be deleted.
	 */
	public void delete(AnaContentSource contentSource) {
		String id = contentSource.getId();
		// The id is inlined through quotifyString, so a null id matches rows whose _id is the
		// empty string.
		database.delete("contentsource", "_id" 
			      + " = " + quotifyString(id), null);
	}
	
	/**
	 * Delete a feed item with given id.
	 * 
	 * @param id The ID of feed to delete.
	 */
	public void deleteFeedItem(String id) {
		database.delete("feeditem", "_id" 
			      + " = " + quotifyString(id), null);
	}
	
	/**
	 * Delete feeds from database based on a selection query
	 * 
	 * @param selection
	 *            A filter to define the rows to delete formatted as an SQL
	 *            WHERE clause.
	 * @param selectionArgs
	 *            Optional arguments for selection.
	 * @return ret Returns number of deleted rows.
	 */
	public int deleteFeeds(String selection, String[] selectionArgs) {
		int ret;
		// Delete from database
		if (selection == null || selection.isEmpty()) {
			// Only a delete of every feed item clears the VOC cache; filtered deletes leave it
			// untouched.
			ret = database.delete("feeditem", null, null);
			VocAccelerator.getInstance().onClearCache();
		} else {
			ret = database.delete("feeditem", selection, selectionArgs);
		}
		return ret;
	}
	
	/**
	 * Removes every feed policy row.
	 */
	public int deleteFeedPolicy(){
		int rows = 0;
		rows = database.delete("feedpolicy", null, null);

		return rows;
	}
	
	public int deleteSegment(String selection, String[] selectionArgs){
		int ret = 0;
		// Delete from database
		if (selection == null || selection.isEmpty()) {
			ret = database.delete("segment", null, null);
		} else {
			ret = database.delete("segment", selection, selectionArgs);
		}
		return ret;
	}
	/**
	 * Delete the entries in DELETEDFEEDS table.
	 * 
	 * @param selection
	 *            The where clause to select the entries to delete.
	 * @param selectionArgs
	 *            An array of Strings containing keywords
	 * @return Returns number of deleted rows.
	 */
	public int deleteDeletedFeeds(String selection, String[] selectionArgs){
		int rows = 0;
		
		if (selection == null || selection.isEmpty()) {
			rows = database.delete("deletedfeeds", null, null);
		} else {
			rows = database.delete("deletedfeeds", selection, selectionArgs);
		}

		return rows;
	}
	
	/**
	 * Fetch all or a subset of feed items in database
	 * 
	 * @param uri
	 * 			Content URI of the request.
	 * @param projection
	 * 			A list of which columns to return. Passing null or an empty list returns all feed item columns.
	 * @param selection
	 * 			A filter to define the rows to return formatted as an SQL WHERE clause.
	 * @param sortOrder
	 * 			How to order the columns of the returned cursor.
	 * @return cursor An instance of Cursor pointing to the returned list of records
	 */
	public Cursor getFeedItems(Uri uri, String[] projection,
	               String selection, String[] selectionArgs, String sortOrder) {
		// A null or empty projection selects every feed item column.
		if(projection == null || projection.length == 0)
			projection = feedItemColumns;

		Cursor cursor = null;
		if ((sortOrder != null) && (!sortOrder.isEmpty())) {
			cursor =  database.query("feeditem", projection, selection, selectionArgs, 
												null, null, sortOrder, null);
		
		} else {
			// Without a sort order, the newest timestamps come first.
			cursor =  database.query("feeditem", projection, selection, selectionArgs, 
														null, null, "timestamp" + " DESC", null);
		}

		return cursor;
	}

	/**
	 * Fetch filtered count
	 * 
	 * @param uri
	 * 			Content URI of the request.
	 * @param selection
	 * 			A filter to define the rows to return formatted as an SQL WHERE clause.
	 * @param selectionArgs
	 * 			Optional arguments for selection.
	 * 
	 * @return cursor An instance of Cursor pointing to the returned list of records
	 */
	public Cursor getFilteredCount(Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder){
		StringBuffer query = new StringBuffer();
		// selection is placed after WHERE as given, so it must be a non-empty condition. uri,
		// projection and sortOrder are not used.
		query.append("SELECT count (*) from ")
		.append("feeditem")
		.append(" WHERE ")
		.append(selection);

		return database.rawQuery(query.toString(), selectionArgs);
		
	}
	
	/**
	 * Fetch filtered feed items
	 *  
	 * @param uri
	 * 			Content URI whose query parameters define the filters.
	 * @param searchElement
	 * 			Optional additional SQL WHERE condition.
	 * @return cursor An instance of Cursor pointing to the returned list of records
	 */
	public Cursor getFilteredFeedItems(final Uri uri, String searchElement ) {
		
		//Get list of keys
		Set<String> keys = uri.getQueryParameterNames();

		StringBuffer selection = new StringBuffer("");
		
		boolean summaryOrTitle = false;
		String title = null;
		String summary = null;
		List<String> likeArgs = new ArrayList<String>();

		String selectionArgs[] = null;
		
		String statement = " AND ";
		
		// Hidden items are never returned, whatever filters follow.
		selection.append("hidden").append("=").append("0");
		// searchElement is ANDed in as raw SQL.
		if(searchElement != null && !searchElement.isEmpty()) {
			selection.append(statement);
			selection.append(searchElement);
		}
		
		// Each handled key adds one condition. The joiner between keys is appended before the next
		// key is read, so the joiner used is whatever statement held after the previous key. Once
		// title, summary or tags has matched, statement stays " OR " for all later joins.
		Iterator<String> it = keys.iterator();
		
		if(it.hasNext())
			selection.append(statement);
		
		while(it.hasNext()) {
			String key = it.next();
			
			if(key.equals("provider")) {
				String value = uri.getQueryParameter(key);
				if(value != null && !value.isEmpty()) {
					selection.append("provider")
							 .append(" = ")
							 .append(quotifyString(value));
				}
			}
			
			if(key.equals("resourceready")) {
				String value = uri.getQueryParameter(key);
				if(value != null && !value.isEmpty()) {
					selection.append("resourceready");
					// Only the exact string "true" selects ready items; any other value selects
					// items whose resourceready is '0'.
					if(value.equals("true"))
						selection.append(" !='0' ");
					else
						selection.append(" ='0' ");
				}
			}
			
			if(key.equals("categories")) {
				String value = uri.getQueryParameter(key);
				if(value != null && !value.isEmpty()) {
					// Any category value ending in "Saved" filters on the saved flag instead of
					// the categories text.
					if(value.endsWith("Saved")) {
						selection.append("saved")
						 		 .append(" = ")
						 		 .append(1);
					}
					else {
						// Single quotes are doubled so the value stays one literal; % and _ in it
						// still act as LIKE wildcards.
						selection.append("categories")
						 		 .append(" LIKE  '%")
						 		 .append(value.replace("'", "''"))
						 		 .append("%'");
					}
				}
			}
			
			if(key.equals("scope")) {
				String value = uri.getQueryParameter(key);
				if(!TextUtils.isEmpty(value)) {
					selection.append("scope")
							 .append(" = ")
							 .append(quotifyString(value));
				}
			}
			
			// When both title and summary carry values, whichever comes first opens a parenthesis
			// and the second closes it. E.g. ?provider=a&title=x&summary=y gives "hidden=0 AND
			// provider = 'a' AND (title LIKE  ? OR summary LIKE  ?)" with args {"%x%", "%y%"}.
			if(key.equals("title")) {
				title = uri.getQueryParameter(key);
				if(title != null && !title.isEmpty()) {
					if(!summaryOrTitle && !TextUtils.isEmpty(uri.getQueryParameter("summary")))
						selection.append("(");
					selection.append("title")
					 		 .append(" LIKE  ?");
					if(summaryOrTitle)
						selection.append(")");
					// Title and summary are the only bound values. likeArgs is filled in the order
					// their placeholders are appended, which is the order the key set yields them.
					likeArgs.add("%" + title + "%");
					statement = " OR ";
					summaryOrTitle = true;
				}
			}

			if(key.equals("summary")) {
				summary = uri.getQueryParameter(key);
				if(summary != null && !summary.isEmpty()) {
					if(!summaryOrTitle && !TextUtils.isEmpty(uri.getQueryParameter("title")))
						selection.append("(");
					selection.append("summary")
					 		 .append(" LIKE  ?");
					if(summaryOrTitle)
						selection.append(")");
					likeArgs.add("%" + summary + "%");
					statement = " OR ";
					summaryOrTitle = true;
				}
			}
			
			if(key.equals("tags")) {
				String value = uri.getQueryParameter(key);
				if(value != null && !value.isEmpty()) {
					selection.append("tags")
					 		 .append(" LIKE  '%")
					 		 .append(value.replace("'", "''"))
					 		 .append("%'");
					// From here on, later keys are joined with OR.
					statement = " OR ";
				}
			}
			
			if(it.hasNext())
				selection.append(statement);

		}
		
		if(summaryOrTitle) {
			// selectionArgs stays null unless title or summary added a placeholder; every other
			// filter value is inlined as a literal.
			selectionArgs = likeArgs.toArray(new String[likeArgs.size()]);
		}
		
		Cursor cursor = database.query("feeditem", feedItemColumns, selection.toString(), selectionArgs, null, null, "timestamp" + " DESC",  null);
	
		return cursor;
	}
	
	/**
	 * Fetch all content source item in database
	 * 
	 * @param uri
	 * 			Content URI of the request.
	 * @param projection
	 * 			Unused; all content source columns are returned.
	 * @param selection
	 * 			A filter to define the rows to return formatted as an SQL WHERE clause.
	 * @param sortOrder
	 * 			Unused; rows are ordered by id.
	 * @return cursor An instance of Cursor pointing to the returned list of records
	 */
	public Cursor getContentSources(Uri uri, String[] projection,
	               String selection, String[] selectionArgs, String sortOrder) {
		// projection and sortOrder are ignored; rows always come back by ascending _id.
		return database.query("contentsource", contentSourceColumns, selection, selectionArgs, 
				null, null, "_id" + " ASC", null);
	}

	/**
	 * Fetch a feed item with given feed item id
	 * 
	 * @return cursor An instance of Cursor pointing to the returned list of records
	 */
	public Cursor getFeedItem(String id) {
		return database.query("feeditem", feedItemColumns, "_id" + " = ?", 
							  new String[] {id}, 
							  null, 
							  null, 
							  "_id" + " DESC", null);
	}
	
	/**
	 * Retrieving cursor for given ID from database.
	 * 
	 * @param id
	 * 			Content source ID of the content source which has to be retrieved from the database.
	 * @return Returns cursor based on result.
	 */
	public Cursor getContentSource(String id) {
		return database.query("contentsource", contentSourceColumns, "_id" + " = ?", 
				new String[] {id}, 
				null, 
				null, 
				"_id" + " DESC", null);
	}
	
	/**
	 * Fetch all/subset HTTP Consumption statistics from database
	 * 
	 * @return cursor cursor An instance of Cursor pointing to the returned list of records
	 */
	public Cursor getHttpConsumptionStats(Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		// A projection of exactly {"count (*)"} turns the call into a count query. Any other
		// projection is ignored and all httpstats columns are returned.
		if(null != projection && 1 == projection.length && projection[0].equals("count (*)")) {
			return getCountOfHttpConsumptionStats(selection, selectionArgs);
		}
		
		return database.query("httpstats",
						      httpStatsColumns, 
						      selection, 
						      selectionArgs, 
						      null, 
						      null, 
						      sortOrder, null);
	}
	
	/**
	 * This is to get the count of Consumption Stats for the given filters 
	 * 
	 * @param selection
	 * 			A filter to define the rows to return formatted as an SQL WHERE clause.
	 * @param selectionArgs
	 * 			Optional arguments for selection.
	 * @return Returns cursor based on the query result
	 */
	private Cursor getCountOfHttpConsumptionStats(String selection,
            String[] selectionArgs) {
		// As with getFilteredCount, selection must be a non-empty condition.
		String query = "SELECT count (*) from httpstats WHERE " + selection;
		
		return database.rawQuery(query, selectionArgs);
	}
	
	/**
	 * Fetch all/subset Session statistics from database
	 * 
	 * @return cursor cursor An instance of Cursor pointing to the returned list of records
	 */
	public Cursor getSessionStats(Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		// Rows are always in ascending timestamp order; the sortOrder argument is ignored.
		return database.query("sessionstats", sessionStatsColumns, 
				selection, 
				selectionArgs, 
				null, 
				null, 
				"timestamp" + " ASC", null);
	}
	
	/**
	 * Get the user events based on filters.
	 * 
	 * @param uri
	 * 			Content URI of the request.
	 * @param projection
	 * 			Unused; all user event columns are returned.
	 * @param selection
	 * 			A filter to define the rows to return formatted as an SQL WHERE clause.
	 * @param selectionArgs
	 * 			Optional arguments for selection.
	 * @param sortOrder
	 * 			How to order the columns of the returned cursor.
	 * @return Returns cursor based on result.
	 */
	public Cursor getUserEvents(Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		return database.query("userevents", userEventColumns, 
				selection, 
				selectionArgs, 
				null, 
				null, 
				sortOrder, null);
	}

	/**
	 * Get the event logs based on given filters.
	 * 
	 * @param uri
	 * 			Content URI of the request.
	 * @param projection
	 * 			Unused; all event log columns are returned.
	 * @param selection
	 * 			A filter to define the rows to return formatted as an SQL WHERE clause.
	 * @param selectionArgs
	 * 			Optional arguments for selection.
	 * @param sortOrder
	 * 			How to order the columns of the returned cursor.
	 * @return Returns cursor result based on query.
	 */
	public Cursor getEventLogs(Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		return database.query("eventlog", eventLogColumns, 
				selection, 
				selectionArgs, 
				null, 
				null, 
				sortOrder, null);
	}
	
	/**
	 * Get the feed policy based on given filters.
	 * 
	 * @param uri
	 * 			Content URI of the request.
	 * @param projection
	 * 			Unused; all feed policy columns are returned.
	 * @param selection
	 * 			A filter to define the rows to return formatted as an SQL WHERE clause.
	 * @param selectionArgs
	 * 			Optional arguments for selection.
	 * @param sortOrder
	 * 			Unused.
	 * @return Returns cursor based on query result.
	 */
	public Cursor getFeedPolicy(Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		return database.query("feedpolicy", feedPolicyColumns, 
				selection, 
				selectionArgs, 
				null, 
				null, 
				null, null);
	}
	
	public Cursor getSegment(Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		return database.query("segment", segmentSubscriptionColumns, selection, 
				selectionArgs, null, null, null, null);
	}
	/**
	 * Get the details of the feeds which are marked hidden or feeds which are expired for a given timestamp.
	 * 
	 * @param uri
	 * 			Content URI of the request.
	 * @param projection
	 * 			A list of which columns to return. Passing null returns all columns.
	 * @param selection
	 * 			A filter to define the rows to return formatted as an SQL WHERE clause.
	 * @param selectionArgs
	 * 			Optional arguments for selection.
	 * @param sortOrder
	 * 			How to order the columns of the returned cursor.
	 * @return Returns cursor based on query result.
	 */
	public Cursor getDeletedFeeds(Uri uri,String[] projection,
			String selection, String[] selectionArgs, String sortOrder){
		
		// Only null values are replaced; an empty projection or sortOrder is passed through
		// unchanged.
		if(null == projection){
			projection = deletedFeedsColumns;
		}

		// set default order of entries
		if (null == sortOrder)
			sortOrder = "timestamp" + " ASC";

		return database.query("deletedfeeds", projection, 
				selection, 
				selectionArgs, 
				null, 
				null, 
				sortOrder, 
				null);
	}

    /**
     * Get the message list entries based on given filters.
     *
     * @param projection
     * 			A list of which columns to return. Passing null returns all columns.
     * @param selection
     * 			A filter to define the rows to return formatted as an SQL WHERE clause.
     * @param selectionArgs
     * 			Optional arguments for selection.
     * @param sortOrder
     * 			How to order the columns of the returned cursor.
     * @return Returns cursor result based on query.
     */
    public Cursor getMessageList(String[] projection,
                             String selection, String[] selectionArgs, String sortOrder) {

        // A null projection selects endpoint, frequency and timestamp.
        if(projection == null){
            return database.query("messagelist", messageListColumns,
                    selection,
                selectionArgs,
                null,
                null,
                sortOrder, null);
        }

        return database.query("messagelist", projection,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder, null);
    }

	/**
	 * Add an HTTP consumption stats entry to SQlite database
	 * 
	 * @param attributes
	 * 			A collection of column name and value of a HTTP Stats item to be added
	 * @return Returns true of data inserted or false if not inserted
	 */
	public boolean addHttpConsumptionStats(ContentValues attributes) {
		
		boolean result = false;
		try {
			long rowId = database.insertOrThrow("httpstats", null, attributes);
			result = (rowId == -1) ? false : true;
		} catch(SQLException e) {
			Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + e.toString());
		}

		return result;
	}
	
	/**
	 * Add a session stats entry to SQlite database
	 * 
	 * @param attributes
	 * 			A collection of column name and value of a session stats item to be added
	 * @return Returns true of data inserted or false if not inserted
	 */
	public boolean addSessionStats(ContentValues attributes) {
		
		boolean result = false;
		try {
			long rowId = database.insertOrThrow("sessionstats", null, attributes);
			result = (rowId == -1) ? false : true;
		} catch(SQLException e) {
			Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + e.toString());
		}

		return result;
	}
	
	/**
	 * Add a user event to SQlite database
	 * 
	 * @param attributes
	 * 			A collection of column name and value of a user event to be added
	 * @return Returns true of data inserted or false if not inserted
	 */
	public boolean addUserEvent(ContentValues attributes) {
		
		boolean result = false;
		try {
			long rowId = database.insertOrThrow("userevents", null, attributes);
			result = (rowId == -1) ? false : true;
		} catch(SQLException e) {
			Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + e.toString());
		}

		return result;
	}
	
	/**
	 * Add an event log entry to SQlite database
	 * 
	 * @param attributes
	 * 			A collection of column name and value of an event log entry to be added
	 * @return Returns true of data inserted or false if not inserted
	 */
	public boolean addEventLog(ContentValues attributes) {
		
		boolean result = false;
		try {
			long rowId = database.insertOrThrow("eventlog", null, attributes);
			result = (rowId == -1) ? false : true;
		} catch(SQLException e) {
			Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + e.toString());
		}
		return result;
	}
	
	/**
	 * This will add or replace a feed policy. 
	 * 
	 * @param attributes
	 * 			A collection of column name and value of the feed policy.
	 * @return Returns true if the feed policy is added, false if there is an exception 
	 */
	public boolean addOrUpdateFeedPolicy(ContentValues attributes) {
		boolean result = false;
		try {
			// Values are positional in the order policyid, policytype, displaywhenoffline,
			// mincontentexpiry, and a row that collides on a unique key is replaced. E.g.
			// {policyid=p1, policytype=t, displaywhenoffline=1, mincontentexpiry=3600} gives
			// "INSERT OR REPLACE INTO feedpolicy VALUES ( 'p1','t',1,3600)".
			String query  = "INSERT OR REPLACE "
						+	"INTO " + "feedpolicy"
						+	" VALUES ( "
						+ 	quotifyString(attributes.getAsString("policyid"))
						+ 	","
						+ 	quotifyString(attributes.getAsString("policytype"))   
						+	"," 
						+ attributes.get("displaywhenoffline")
						+	","
						+ attributes.get("mincontentexpiry")
						+	")";
			 	
			database.execSQL(query);	
			result = true;

		} catch (SQLException e) {
			Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + e.toString());
		}
		return result;
	}
	
	public void addOrUpdateSegment(ContentValues attributes) {
		try {
			
			// Values are positional, so this order must match the column order of the segment
			// table. It puts timestamp before httpts, unlike segmentSubscriptionColumns.
			// Non-string values are written in their toString form, and a missing key becomes SQL
			// NULL.
			String query  = "INSERT OR REPLACE "
						+	"INTO " + "segment"
						+	" VALUES ( "
						+ 	quotifyString(attributes.getAsString("sgmntlname"))
						+ 	","
						+ 	quotifyString(attributes.getAsString("sgmntsname"))   
						+	"," 
						+ attributes.get("timestamp")
						+	","
						+ 	quotifyString(attributes.getAsString("httpts"))
						+	","
						+ attributes.get("subscribed")
						+	","
						+ attributes.get("downloadManifestTS")
                        +   ","
                        + attributes.get("fgSegment")
                        +	")";
			 	
			database.execSQL(query);	

		} catch (SQLException e) {
			// Failures are only logged, so the caller cannot tell a written segment from a failed
			// one.
			Logger.e("AkaSdkLogger-map", LOG_TAG + ": addOrUpdateSegment: " + e);
		}
	}
	
	/**
	 * Add a DeletedFeedItem to the database.
	 * 
	 *@param attributes
	 * 			List of attributes 
	 *@return retVal Returns True if the values were added, False if an error occurred. 	
	 */
	public boolean addDeletedFeeds(ContentValues attributes){
		boolean retVal = true;
		try {
		  	long insertedRowId = database.insertOrThrow("deletedfeeds", null, attributes);
		    if( insertedRowId == -1)
		    	retVal = false;
		} catch(SQLException e) {
			Logger.e("AkaSdkLogger-map", LOG_TAG + ": addDeletedFeeds" + e);
			retVal = false;
		}
		 return retVal;
	}


    public void addOrUpdateMessageList(ContentValues attributes) {
	    String endPoint = attributes.getAsString("endpoint");
        // An empty or missing endpoint writes nothing and raises nothing, yet bulkInsert still
        // counts the entry.
        if(!TextUtils.isEmpty(endPoint)){
            try {
                // The subselect copies the stored timestamp for this endpoint, so replacing an
                // existing row changes only its frequency; for a new endpoint it yields NULL.
                // Values are positional: endpoint, frequency, timestamp.
                String query  = "INSERT OR REPLACE "
                        +	"INTO " + "messagelist"
                        +	" VALUES ( "
                        + 	quotifyString(endPoint)
                        +	","
                        + 	attributes.get("frequency")
                        + ","
                        + "(SELECT "+"timestamp"+" FROM "+"messagelist"+" WHERE "+"endpoint"+ " = " +quotifyString(endPoint)+ ")"
                        +	")";

                database.execSQL(query);
            } catch (SQLException e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": addOrUpdateMessageList: " + e);
            }
        }
    }
	
	/**
	 * Delete the records in HTTP Consumption Stats table for given filters.
	 * 
	 * @param selection
	 * 			A filter to define the rows to return formatted as an SQL WHERE clause.
	 * @param selectionArgs
	 * 			Optional arguments for selection.
	 */
	public void deleteHttpConsumptionStats(String selection, String[] selectionArgs) {
		// An empty selection deletes every row, and any arguments are dropped with it.
		if(TextUtils.isEmpty(selection)) {
			selection = null;
			selectionArgs = null;
		}
		database.delete("httpstats", selection, selectionArgs);
	}
	
	/**
	 * Delete the records in Session Stats table for given filters.
	 * 
	 * @param selection
	 * 			A filter to define the rows to return formatted as an SQL WHERE clause.
	 * @param selectionArgs
	 * 			Optional arguments for selection.
	 */
	public void deleteSessionStats(String selection, String[] selectionArgs) {
		if(TextUtils.isEmpty(selection)) {
			selection = null;
			selectionArgs = null;
		}
		database.delete("sessionstats", selection, selectionArgs);
	}
	
	/**
	 * Delete the user events based on given filters.
	 * 
	 * @param selection
	 * 			A filter to define the rows to return formatted as an SQL WHERE clause.
	 * @param selectionArgs
	 * 			Optional arguments for selection.
	 */
	public void deleteUserEvents(String selection, String[] selectionArgs) {
		if(TextUtils.isEmpty(selection)) {
			selection = null;
			selectionArgs = null;
		}
		database.delete("userevents", selection, selectionArgs);
	}

	/**
	 * Delete the event logs based on given filters.
	 * 
	 * @param selection
	 * 			A filter to define the rows to return formatted as an SQL WHERE clause.
	 * @param selectionArgs
	 * 			Optional arguments for selection.
	 */
	public void deleteEventLogs(String selection, String[] selectionArgs) {
		if(TextUtils.isEmpty(selection)) {
			selection = null;
			selectionArgs = null;
		}
		database.delete("eventlog", selection, selectionArgs);
	}

	public int deleteMessageList(String selection, String[] selectionArgs) {
		int retVal = 0;
		// An empty selection clears the whole message list.
		if(!TextUtils.isEmpty(selection)) {
			retVal = database.delete("messagelist", selection, selectionArgs);
		} else {
			retVal = database.delete("messagelist",null,null);
		}
		return retVal;
	}


	/**
	 * Update a segmentItem in database.
	 * 
	 * @param attributes
	 * 			A collection of column name and value of a segment to be updated in database.
	 */
	public int updateSegment(ContentValues attributes, String whereClause, String[] whereArgs) {
		// A null whereClause updates every segment, and SQL errors reach the caller.
		return database.update("segment", attributes, whereClause, whereArgs);
	}

	public int updateFeedStats(ContentValues attributes, String selection, String[] selName) {
		// An empty selection updates every feed item. Unlike updateFeed, this does not keep the
		// VOC cache in sync.
		if(!TextUtils.isEmpty(selection)) {
			return database.update("feeditem",  attributes, selection, selName);  
		} else {
			return database.update("feeditem" ,  attributes, null, null);
		}
	}

    /**
     * Update message list entries.
     *
     * @param attributes
     * 			List of attributes
     *
     */
    public int updateMessageList(ContentValues attributes, String selection, String[] selectionArgs) {
        final int row;

        if(!TextUtils.isEmpty(selection)) {
            row = database.update("messagelist", attributes, selection, selectionArgs);
        } else {
            row = database.update("messagelist",  attributes, null, null);
        }
        return row;
    }

	/**
	 * Surrounds a string with single quote, escaping any single quotes inside it.
	 * 
	 * @param string
	 * 			String which has to be surrounded with quotes
	 * @return Returns quoted string.
	 */
	private String quotifyString(String string) {
		// A null input yields the empty literal '' rather than NULL. E.g. it's becomes 'it''s'.
		return (null != string) ? ("'" + string.replace("'", "''") + "'") : ("''");
	}

	/**
	 * Builds an argument array with the given value followed by the given arguments.
	 */
	private static String[] prependArg(String first, String[] rest) {
		// E.g. ("7", {"a","b"}) gives {"7","a","b"}; a null rest gives {"7"}.
		if (rest == null) {
			return new String[] {first};
		}
		String[] args = new String[rest.length + 1];
		args[0] = first;
		System.arraycopy(rest, 0, args, 1, rest.length);
		return args;
	}
	
	/**
	 * Handle the disk I/O error caused due to hardware or file corruption or storage limitation 
	 */
	private void handleDiskIOError(){
		   Logger.e("AkaSdkLogger-map", LOG_TAG + ": handleDiskIOError closing db");
		   try{
		       // close() shuts the helper but leaves the field set, so if open() then fails, its
		       // catch closes and clears the field rather than deleting files.
		       close();
		       open();
		   }catch(Exception e){
		   	   Logger.e("AkaSdkLogger-map", LOG_TAG + ": handleDiskIOError ", e);
		   }
		   
	}

	/**
	 * Method to perform batch insertion into the database for given URI code and content values. This method is called from content provider. 
	 * 
	 * @param uri
	 * 			URI code identifying the table into which data has to be inserted.
	 * @param valueList
	 * 			An array of content values, has the data which has to be inserted in Database.
	 * @return Returns the number of rows that are updated or inserted as a result to this method call.
	 */
	public int bulkInsert(int uri, ContentValues[] valueList) {
		int rows = 0;
		switch (uri) {
			case AnaContentProvider.FEED_ITEMS:
			case AnaContentProvider.FEED_ITEM_ID:
				try {
					database.beginTransaction();
		
					// addFeedItem catches its own SQL errors, so a failed row does not abort the
					// batch and is still counted; the other rows commit.
					for (ContentValues values : valueList) {
			    		 this.addFeedItem(values);
			    		 rows++;
			        }
					database.setTransactionSuccessful();
				} catch (Exception e) {
					// ignored
				} finally {		
					database.endTransaction();
				}
				break;
			case AnaContentProvider.CONTENT_SOURCES:
				try {
					database.beginTransaction();
					for (ContentValues values : valueList) {
						// Only content sources that were actually inserted are counted.
						if(this.addContentSource(values))
			    			rows++;
			        }
					// notify the change
					mContext.getContentResolver().notifyChange(AnaProviderContract.CONTENT_URI_SOURCES, null);
					
					database.setTransactionSuccessful();
				} catch (Exception e) {
					// ignored
				} finally {		
					database.endTransaction();
				}
				break;
			case AnaContentProvider.HTTP_STATS:
				try {
					database.beginTransaction();
					// Each entry is counted whether or not its insert succeeded.
					for (ContentValues values : valueList) {
						this.addHttpConsumptionStats(values);
			    		rows++;
			        }
					database.setTransactionSuccessful();
				} catch (Exception e) {
					Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + "Database Transaction failed " + e);
					
				} finally {		
					database.endTransaction();
				}
				break;
			case AnaContentProvider.SESSION_STATS:
				try {
					database.beginTransaction();
					for (ContentValues values : valueList) {
						this.addSessionStats(values);
			    		rows++;
			        }
					database.setTransactionSuccessful();
				} catch (Exception e) {
					Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + "Database Transaction failed " + e);
					
				} finally {		
					database.endTransaction();
				}
				break;
			case AnaContentProvider.USER_EVENTS:
				try {
					database.beginTransaction();
					for (ContentValues values : valueList) {
			    		this.addUserEvent(values);
			    		rows++;
			        }
					database.setTransactionSuccessful();
				} catch (Exception e) {
					Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + "Database Transaction failed " + e);
					
				} finally {		
					database.endTransaction();
				}
				break;
				
			case AnaContentProvider.LOG_EVENT:
				try {
					database.beginTransaction();
					for (ContentValues values : valueList) {
			    		this.addEventLog(values);
			    		rows++;
			        }
					database.setTransactionSuccessful();
				} catch (Exception e) {
					Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + "Database Transaction failed " + e);
					
				} finally {		
					database.endTransaction();
				}
				break;
			case AnaContentProvider.FEED_POLICY:
				try {
					database.beginTransaction();
					for (ContentValues values : valueList) {
			    		this.addOrUpdateFeedPolicy(values);
			    		rows++;
			        }
					database.setTransactionSuccessful();
				} catch (Exception e) {
					Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + "Database Transaction failed " + e);
				} finally {		
					database.endTransaction();
				}
				break;
			case AnaContentProvider.SEGMENT_SUBSCRIPTION:
				try {
					database.beginTransaction();
					for (ContentValues values : valueList) {
			    		this.addOrUpdateSegment(values);
			    		rows++;
			        }
					database.setTransactionSuccessful();
				} catch (Exception e) {
					Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + "Database Transaction failed " + e);
				} finally {		
					database.endTransaction();
				}
				break;
			case AnaContentProvider.MESSAGE_LIST:
				try {
					database.beginTransaction();
					for (ContentValues values : valueList) {
			    		this.addOrUpdateMessageList(values);
			    		rows++;
			        }
					database.setTransactionSuccessful();
				} catch (Exception e) {
                    Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + "Database Transaction failed " + e);
				} finally {
					database.endTransaction();
				}
				break;
			// An unknown code writes nothing and returns 0.
			default:
				break;
		}
		
		return rows;
	}
	
	/**
	 * Check if the database is open.
	 * 
	 * @return Returns true if the database is open or false if database is not available.
	 */
    boolean isDatabaseAccessible() {
        // False before open(), after a failed open, or after the failure path in open() cleared
        // the field.
        return (database != null && database.isOpen());
    }
}
