/*
 * Creates and migrates the SQLite database "feed.db" at schema version 119, which holds feed
 * items, their streams and file groups, categories, policies and several statistics tables. On a
 * fresh install onCreate runs the full current schema in one pass. On an older install onUpgrade
 * calls a fixed chain of step methods, each guarded by "oldversion < N", so only the steps newer
 * than the stored version run, in ascending order. Three steps also use the stored context field
 * to move files or read a media path. onOpen turns on foreign key enforcement each time a
 * connection opens.
 */
package com.akamai.android.sdk.db;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.StoragePreference;
import com.akamai.android.sdk.VocScope;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;

/** Manages database table creation and upgrades */
class FeedDbHelper extends SQLiteOpenHelper {

	/**
	 * Full current feeditem schema, used only by onCreate. Upgraded databases reach the same
	 * columns through the ALTER steps below, so a column added here also needs a matching guarded
	 * step in onUpgrade. The storagePreference default is the enum constant's name, spliced into
	 * the SQL text without quotes.
	 */
	private final static String createFeedItemSql = "create table feeditem(_id text not null primary key, provider text not null, title text not null, summary text not null, thumbfile text not null, url text not null unique, videofile text not null, feedtype text not null, size integer, timestamp integer, resourceready integer, duration integer, preference integer, viewbookmark integer, viewcount integer, expirydate integer, categories text, saved integer, priority integer, hidden integer, shareurl text not null,creationtimestamp integer,adserver text, tags text, preferredstream integer default -1, source integer default -1, lowcost_map_use integer default 0, lowcost_map_url text, lowcost_map_host text, status integer default 0,metadata text,keyserver text,drmstatus integer default 0,parentid text default '', scope text, childid text default '', responseheaders text, policyid text, refreshtimestamp integer, maxage integer, persisttoexpiration integer default 0,billingheaders text default '', paused integer default 0, contentId text default '', sourcePath text default '', syncPending integer default 0, downloadState integer default -1, bytesDownloaded integer default 0, downloadFailureErrorCode integer default -1,markForDownloadTimestamp integer,downloadCompletionTimestamp integer, accessts integer, drmfile text default '', maxdurationtocache integer default 0, storagePreference TEXT DEFAULT "
			+ StoragePreference.PCD_DEFAULT.name()
			+ ", downloadInitiatedTimestamp integer default 0, "
			+ "preferredquality integer default -1, "
			+ "availability_ts integer default 0"
			+ ");";

	/**
	 * Variant that passes a DatabaseErrorHandler through to SQLiteOpenHelper; that constructor
	 * exists only from API 11, hence the annotation.
	 */
	@TargetApi(11)
	public FeedDbHelper(Context context, DatabaseErrorHandler eh) {
		// 119 is the schema version that decides whether onUpgrade runs; both constructors must
		// pass the same number and file name, or the two paths would migrate to different schemas.
		super(context, "feed.db", null, 119, eh);
		this.context = context;
	}

	/**
	 * Variant without an error handler, usable below API 11; otherwise identical to the other
	 * constructor.
	 */
	public FeedDbHelper(Context context) {
		super(context, "feed.db", null, 119);
		this.context = context;
	}

	/** Create all the feed related tables. */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Has no effect inside the helper's transaction; onOpen turns on foreign key enforcement
		// so that the ON DELETE CASCADE clauses on feedstream, categorykeywords and filegroup
		// take effect.
		db.execSQL("PRAGMA foreign_keys=ON");
		// feeditem and feedcategory are created ahead of feedstream, filegroup and
		// categorykeywords, whose foreign keys name them.
		db.execSQL(createFeedItemSql);
		// feedpolicy allows one row per (policyid, policytype) pair, so a policy id can appear
		// once for each policy type.
		db.execSQL("create table feedpolicy(policyid text not null, policytype text not null, displaywhenoffline integer, mincontentexpiry integer default 0, PRIMARY KEY (policyid, policytype));");
		db.execSQL("create table contentsource(_id text not null primary key, name text not null, url text, subscribed integer, thumbfile text not null, signinrequired text, urlAuthRequired integer, description text, language text );");
		db.execSQL("create table consumptionstats(_id integer primary key AUTOINCREMENT,itemid text not null, durationstart integer, durationend integer, whenwatched integer, firsttime integer, status integer default 0, network text default '' );");
		db.execSQL("create table downloadstats(_id text not null primary key, downloadtime integer, downloadsize integer, downloadduration real, prioritized integer, downloadtype text, downloadquality integer default 5, ttfb integer default -1 );");
		db.execSQL("create table ratingstats(_id text not null primary key, userrating integer, evictioninfo integer );");
		db.execSQL("create table feedcategory(_id text not null primary key, displayname text, subscribed integer, icon text, displayorder integer default 100 );");
		db.execSQL("create table adsconsumptionstats(_id integer primary key AUTOINCREMENT,itemid text not null, url text not null, duration integer, whenwatched integer, durationend integer, urlclicked text not null );");
		db.execSQL("create table feedtag(_id text not null primary key, score integer,type integer );");
		// The composite key (feedid, priority) lets one feed item own several streams ranked by
		// priority; a second stream with the same priority for the same item violates the key.
		db.execSQL("create table feedstream(feedid text not null, feedtype text not null, url text not null, size integer, preferredstream integer default -1, priority integer, lowcost_map_use integer default 0, lowcost_map_url text, lowcost_map_host text, quality integer default 5, PRIMARY KEY (feedid,priority),FOREIGN KEY(feedid) REFERENCES feeditem(_id) ON DELETE CASCADE);");
		db.execSQL("create table categorykeywords(categoryid text not null, keyword text not null, PRIMARY KEY (categoryid,keyword),FOREIGN KEY(categoryid) REFERENCES feedcategory(_id) ON DELETE CASCADE);");
		db.execSQL("create table feedtopics(_id text not null primary key, subscribed integer DEFAULT 0);");
		// searchwords is keyed by timestamp rather than by word, so the same word can appear many
		// times but two words with the same timestamp conflict.
		db.execSQL("create table searchwords(searchword text, timestamp integer primary key);");
		db.execSQL("create table httpstats(_id integer primary key AUTOINCREMENT,feedid text,url text not null,downloadtype text not null,timestamp integer not null, duration integer not null, ttfb integer, batterylevel integer, ischarging text, connectiontype text, location text, signalstrength integer, respcode integer, requestheadersize integer, responseheadersize integer, mptype integer default -1, mpwinner integer default -1, mpmethod integer default -1, contentlength integer, mimetype text, serverprofile text default '', amcid text default '', quicEnabled integer default 0, requestType text default '', v4Tries integer default 0, v6Tries integer default 0 );");
		db.execSQL("create table sessionstats(_id integer primary key AUTOINCREMENT,timestamp integer not null, duration integer not null, name text not null );");
		db.execSQL("create table userevents(_id integer primary key AUTOINCREMENT,name text not null, starttime integer not null, stoptime integer not null, connectiontype text default '' );");
		db.execSQL("create table eventlog(_id integer primary key AUTOINCREMENT,name text not null, timestamp integer not null );");
		// Both the long and the short segment name must be unique on their own, not only as a
		// pair.
		db.execSQL("create table segment(sgmntlname text not null unique, sgmntsname text not null unique, timestamp integer default 0, httpts text default '', subscribed integer default 0, downloadManifestTS integer default 0);");
		db.execSQL("create table deletedfeeds(_id text not null primary key, timestamp integer default 0)");
		// filegroup has no primary key, so identical rows for the same feed item can coexist; rows
		// go away with their feeditem only when foreign keys are on.
		db.execSQL("create table filegroup(feedid text not null, feedtype text not null, feedsubtype text not null, filename text not null, resourceready integer default 0, attribute text default '', url text not null, size integer, autodownload integer default 0, FOREIGN KEY(feedid) REFERENCES feeditem(_id) ON DELETE CASCADE);");
		db.execSQL("create table messagelist(endpoint text not null primary key, frequency integer default 0, timestamp integer default 0)");
	}

	/**
	 * SQLiteOpenHelper calls this inside its own transaction when the stored version is lower than
	 * 119. If an exception escapes, the transaction rolls back and the stored version stays
	 * unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldversion, int newversion) {

		Logger.d(FeedDbHelper.class.getName() + ": " + "Upgrading database from version "
				+ oldversion + " to " + newversion);

		// Example from a stored version of 110: every step guarded by a number up to 110 is
		// skipped, and only addTtfb (115), addDownloadManifestTs (116), addQuicEnabled (117),
		// addRequestTypeAndTries (118) and addPreferredQuality (119) run. The else branch wipes
		// the database and rebuilds it from onCreate.
		if (newversion > oldversion) {
			// The order of these calls matters: a step that alters a table must run after the step
			// that creates it, for example feedstream is created at 15 before it is altered at 36
			// and 45.
			addAdsConsumptionStats(db, oldversion);
			addFeedTags(db, oldversion);
			addConsumptionFirstTime(db, oldversion);
			addFeedStreamPreferred(db, oldversion);
			addFeedTopics(db, oldversion);
			addFeedItemStatus(db, oldversion);
			addContentSourceDescription(db, oldversion);
			addSearchWords(db, oldversion);
			addDrmKeyServer(db, oldversion);
			addFeedItemScope(db, oldversion);
			createHttpStatsAndSession(db, oldversion);
			addDisplayOrder(db, oldversion);
			addFeedStreamQuality(db, oldversion);
			addMpColumns(db, oldversion);
			addBillingHeaders(db, oldversion);
			addConsumptionStatus(db, oldversion);
			createSegmentTable(db, oldversion);
			addPaused(db, oldversion);
			addContentId(db, oldversion);
			addLowCostMap(db, oldversion);
			// This step and moveHlsKeysOnUpgrade work on files through the context rather than on
			// the database, and they have no try/catch, so an exception from them aborts the whole
			// upgrade.
			copySharedPrefsOnUpgrade(oldversion);
			createDeletedFeeds(db, oldversion);
			moveHlsKeysOnUpgrade(oldversion);
			addSourcePath(db, oldversion);
			addUserEventConnectionType(db, oldversion);
			addDownloadState(db, oldversion);
			createFileGroup(db, oldversion);
			addDownloadCompletion(db, oldversion);
			addAccessTs(db, oldversion);
			addDrmFile(db, oldversion);
			clearCookieResourceReady(db, oldversion);
			addServerProfile(db, oldversion);
			addMaxDurationToCache(db, oldversion);
			addStoragePreference(db, oldversion);
			addDownloadInitiated(db, oldversion);
			addAmcId(db, oldversion);
			createMessageList(db, oldversion);
			addNetworkAndQuality(db, oldversion);
			addTtfb(db, oldversion);
			addDownloadManifestTs(db, oldversion);
			addQuicEnabled(db, oldversion);
			addRequestTypeAndTries(db, oldversion);
			addPreferredQuality(db, oldversion);
		} else {
			// dropAllTables deletes all stored data before onCreate rebuilds every table empty.
			dropAllTables(db);
			onCreate(db);
		}
	}
	
	/**
	 * Left empty to override the framework's default, which throws on a downgrade. Opening a
	 * database stored at a higher version therefore keeps its tables as they are, and the
	 * framework then records 119 as the version.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldversion, int newversion) {

	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		db.execSQL("PRAGMA foreign_keys=ON");
	}
	
	/**
	 * Drops the same 21 tables that onCreate creates; IF EXISTS lets this run on a database where
	 * some tables were never made.
	 */
	private void dropAllTables(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS feedcategory");
		db.execSQL("DROP TABLE IF EXISTS feeditem");
		db.execSQL("DROP TABLE IF EXISTS feedpolicy");
		db.execSQL("DROP TABLE IF EXISTS contentsource");
		db.execSQL("DROP TABLE IF EXISTS consumptionstats");
		db.execSQL("DROP TABLE IF EXISTS downloadstats");
		db.execSQL("DROP TABLE IF EXISTS ratingstats");
		db.execSQL("DROP TABLE IF EXISTS adsconsumptionstats");
		db.execSQL("DROP TABLE IF EXISTS feedtag");
		db.execSQL("DROP TABLE IF EXISTS feedstream");
		db.execSQL("DROP TABLE IF EXISTS categorykeywords");
		db.execSQL("DROP TABLE IF EXISTS feedtopics");
		db.execSQL("DROP TABLE IF EXISTS searchwords");
		db.execSQL("DROP TABLE IF EXISTS httpstats");
		db.execSQL("DROP TABLE IF EXISTS sessionstats");
		db.execSQL("DROP TABLE IF EXISTS userevents");
		db.execSQL("DROP TABLE IF EXISTS eventlog");
		db.execSQL("DROP TABLE IF EXISTS segment");
		db.execSQL("DROP TABLE IF EXISTS deletedfeeds");
		db.execSQL("DROP TABLE IF EXISTS filegroup");
		db.execSQL("DROP TABLE IF EXISTS messagelist");
	}

	/**
	 * This step has no try/catch, so an SQLException here, such as adsconsumptionstats already
	 * existing, leaves onUpgrade and rolls back the upgrade transaction.
	 */
	private void addAdsConsumptionStats(SQLiteDatabase db, int oldversion) {
		if (oldversion < 12) {
			db.execSQL("create table adsconsumptionstats(_id integer primary key AUTOINCREMENT,itemid text not null, url text not null, duration integer, whenwatched integer, durationend integer, urlclicked text not null );");
			db.execSQL("ALTER TABLE feeditem ADD COLUMN adserver TEXT DEFAULT ''");
		}
	}

	/**
	 * Seeds feedtag with one row per category display name, scored 100 with type 1, then marks the
	 * 'Saved' tag as type 2. If two categories share a display name, the insert breaks the primary
	 * key; the catch logs it and the type update is skipped.
	 */
	private void addFeedTags(SQLiteDatabase db, int oldversion) {
		if (oldversion < 13) {
			try {
				db.execSQL("ALTER TABLE feeditem ADD COLUMN tags TEXT DEFAULT ''");
				db.execSQL("create table feedtag(_id text not null primary key, score integer,type integer );");
				db.execSQL("insert into feedtag ( _id,score,type )  select feedcategory.displayname , 100 , 1 from feedcategory ");
				db.execSQL("update feedtag set type=2 where _id='Saved'");
			} catch( SQLException sqlexc ) {
				Logger.e("AnaDatabaseSchema: toDbVersion13", sqlexc);
			}
		}
	}

	/**
	 * Most steps from here on catch and log their errors so that the remaining steps still run. A
	 * failing statement skips only the rest of its own block.
	 */
	private void addConsumptionFirstTime(SQLiteDatabase db, int oldversion) {
		if (oldversion < 14) {
			try {
				db.execSQL("ALTER TABLE consumptionstats ADD COLUMN firsttime INTEGER ");
			} catch( SQLException sqlexc ) {
				Logger.e("AnaDatabaseSchema: toDbVersion14", sqlexc);
			}
		}
	}
	
	/**
	 * Not wrapped in try/catch, so a failure here aborts the upgrade. The feedstream table is
	 * created with its later columns (quality, lowcost_map_*) already present.
	 */
	private void addFeedStreamPreferred(SQLiteDatabase db, int oldversion) {
		if (oldversion < 15) {
			db.execSQL("create table feedstream(feedid text not null, feedtype text not null, url text not null, size integer, preferredstream integer default -1, priority integer, lowcost_map_use integer default 0, lowcost_map_url text, lowcost_map_host text, quality integer default 5, PRIMARY KEY (feedid,priority),FOREIGN KEY(feedid) REFERENCES feeditem(_id) ON DELETE CASCADE);");

			// Moves each existing item's single url and size into feedstream as an 'mp4' stream
			// with priority 1. For example, an item with url U and size 500 gets the row (id,
			// 'mp4', U, 500, -1, 1).
			db.execSQL("INSERT INTO feedstream ( feedid,feedtype,url,size,preferredstream,priority )  SELECT _id, 'mp4', url, size, -1, 1 FROM feeditem");
			db.execSQL("ALTER TABLE feeditem ADD COLUMN preferredstream INTEGER DEFAULT -1");
			// Items that exist at upgrade time get source 1, while rows created from
			// createFeedItemSql default to -1.
			db.execSQL("ALTER TABLE feeditem ADD COLUMN source INTEGER DEFAULT 1");
		}
	}
	
	/**
	 * categorykeywords rows are tied to feedcategory through ON DELETE CASCADE, which acts only
	 * once onOpen has enabled foreign keys.
	 */
	private void addFeedTopics(SQLiteDatabase db, int oldversion) {
		if (oldversion < 16) {
			try {
				db.execSQL("create table feedtopics(_id text not null primary key, subscribed integer DEFAULT 0);");
				db.execSQL("create table categorykeywords(categoryid text not null, keyword text not null, PRIMARY KEY (categoryid,keyword),FOREIGN KEY(categoryid) REFERENCES feedcategory(_id) ON DELETE CASCADE);");
			} catch( SQLException sqlexc ) {
				Logger.e("AnaDatabaseSchema: toDbVersion16", sqlexc);
			}
		}
	}
	
	/**
	 * If the status ALTER fails, the catch also skips adding metadata.
	 */
	private void addFeedItemStatus(SQLiteDatabase db, int oldversion) {
		if (oldversion < 17) {
			try {
				// Since version 17
				db.execSQL("ALTER TABLE feeditem ADD COLUMN status INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE feeditem ADD COLUMN metadata TEXT ");
			} catch( SQLException sqlexc ) {
				Logger.e("AnaDatabaseSchema: toDbVersion17", sqlexc);
			}
		}
	}
	
	/**
	 * Adds two nullable text columns to contentsource; existing rows read NULL for both.
	 */
	private void addContentSourceDescription( SQLiteDatabase db, int oldversion ) {
		if (oldversion < 30) {
			try {
				// Since version 30
				db.execSQL("ALTER TABLE contentsource ADD COLUMN description TEXT ");
				db.execSQL("ALTER TABLE contentsource ADD COLUMN language TEXT ");
			} catch( SQLException sqlexc ) {
				Logger.e("AnaDatabaseSchema: toDbVersion30", sqlexc);
			}
		}
	}
	
	/**
	 * Only creates the table; no existing data is moved into it.
	 */
	private void addSearchWords( SQLiteDatabase db, int oldversion ) {
		if (oldversion < 31) {
			try {
				// Since version 31
				db.execSQL("create table searchwords(searchword text, timestamp integer primary key);");
			} catch( SQLException sqlexc ) {
				Logger.e("AnaDatabaseSchema: toDbVersion31", sqlexc);
			}
		}
	}
	
	/**
	 * keyserver is left NULL for existing rows, and drmstatus starts at 0.
	 */
	private void addDrmKeyServer( SQLiteDatabase db, int oldversion ) {
		if (oldversion < 32) {
			try {
				// Since version 32
				db.execSQL("ALTER TABLE feeditem ADD COLUMN keyserver TEXT");
				db.execSQL("ALTER TABLE feeditem ADD COLUMN drmstatus INTEGER DEFAULT 0");
			} catch( SQLException sqlexc ) {
				Logger.e("AnaDatabaseSchema: toDbVersion32", sqlexc);
			}
		}
	}
	
	/**
	 * Catches any Exception, not only SQLException. A failure at one ALTER skips every later
	 * column in the list.
	 */
	private void addFeedItemScope( SQLiteDatabase db, int oldversion ) {
		// Version 33
		if (oldversion < 33) {
			try {
				db.execSQL("ALTER TABLE feeditem ADD COLUMN parentid TEXT DEFAULT ''");
				// The scope default is the VocScope.VIDEO constant's name, spliced in without
				// quotes, so existing rows get that name as their scope.
				db.execSQL("ALTER TABLE feeditem ADD COLUMN scope TEXT DEFAULT " + VocScope.VIDEO.name());
				db.execSQL("ALTER TABLE feeditem ADD COLUMN childid TEXT DEFAULT ''");
				db.execSQL("ALTER TABLE feeditem ADD COLUMN responseheaders TEXT");
				db.execSQL("ALTER TABLE feeditem ADD COLUMN policyid TEXT");
				db.execSQL("ALTER TABLE feeditem ADD COLUMN refreshtimestamp INTEGER");
				db.execSQL("ALTER TABLE feeditem ADD COLUMN maxage INTEGER");
			} catch(Exception exc) {
				Logger.e("AnaDatabaseSchema: toDbVersion33", exc);
			}
		}
	}
	
	/**
	 * Creates five tables, including feedpolicy. httpstats is created with every column that
	 * addMpColumns, addServerProfile, addAmcId, addQuicEnabled and addRequestTypeAndTries add
	 * later. On this path those ALTERs raise a duplicate-column error, which their catch blocks
	 * log while the schema stays complete.
	 */
	private void createHttpStatsAndSession( SQLiteDatabase db, int oldversion ) {
		// Version 34
		if (oldversion < 34) {
			try {
				db.execSQL("create table httpstats(_id integer primary key AUTOINCREMENT,feedid text,url text not null,downloadtype text not null,timestamp integer not null, duration integer not null, ttfb integer, batterylevel integer, ischarging text, connectiontype text, location text, signalstrength integer, respcode integer, requestheadersize integer, responseheadersize integer, mptype integer default -1, mpwinner integer default -1, mpmethod integer default -1, contentlength integer, mimetype text, serverprofile text default '', amcid text default '', quicEnabled integer default 0, requestType text default '', v4Tries integer default 0, v6Tries integer default 0 );");
				db.execSQL("create table sessionstats(_id integer primary key AUTOINCREMENT,timestamp integer not null, duration integer not null, name text not null );");
				db.execSQL("create table userevents(_id integer primary key AUTOINCREMENT,name text not null, starttime integer not null, stoptime integer not null, connectiontype text default '' );");
				db.execSQL("create table eventlog(_id integer primary key AUTOINCREMENT,name text not null, timestamp integer not null );");
				db.execSQL("create table feedpolicy(policyid text not null, policytype text not null, displaywhenoffline integer, mincontentexpiry integer default 0, PRIMARY KEY (policyid, policytype));");
			} catch(Exception exc) {
				Logger.e("AnaDatabaseSchema: toDbVersion34", exc);
			}
		}
	}

	/**
	 * Touches two tables in one block, so a failure on feedcategory also skips the feeditem
	 * column.
	 */
	private void addDisplayOrder(SQLiteDatabase db, int oldversion) {
		// Version 35
		if (oldversion < 35) {
			try {
				db.execSQL("ALTER TABLE feedcategory ADD COLUMN displayorder INTEGER DEFAULT 100");
				db.execSQL("ALTER TABLE feeditem ADD COLUMN persisttoexpiration INTEGER DEFAULT 0");
			} catch( SQLException sqlexc ) {
				Logger.e("AnaDatabaseSchema: toDbVersion35", sqlexc);
			}
		}
	}

	/**
	 * When feedstream was just created by addFeedStreamPreferred, quality already exists; the
	 * duplicate-column error is caught and logged.
	 */
	private void addFeedStreamQuality( SQLiteDatabase db, int oldversion ) {
		// Version 36
		if (oldversion < 36) {
			try {
				db.execSQL("ALTER TABLE feedstream ADD COLUMN quality INTEGER DEFAULT 5");
			} catch( Exception exc ) {
				Logger.e("AnaDatabaseSchema: toDbVersion36", exc);
			}
		}
	}
	
	/**
	 * Each ALTER adds one column with a default of -1; once one of them fails, the columns after
	 * it are not attempted.
	 */
	private void addMpColumns( SQLiteDatabase db, int oldversion ) {
		// Version 37
		if (oldversion < 37) {
			try {
				db.execSQL("ALTER TABLE httpstats ADD COLUMN mptype INTEGER DEFAULT -1");
				db.execSQL("ALTER TABLE httpstats ADD COLUMN mpmethod INTEGER DEFAULT -1");
				db.execSQL("ALTER TABLE httpstats ADD COLUMN mpwinner INTEGER DEFAULT -1");
			} catch( Exception exc ) {
				Logger.e("AnaDatabaseSchema: toDbVersion37", exc);
			}
		}
	}
	
	/**
	 * Existing rows get an empty string rather than NULL.
	 */
	private void addBillingHeaders( SQLiteDatabase db, int oldversion ) {
		// Version 38
		if (oldversion < 38) {
			try {
				db.execSQL("ALTER TABLE feeditem ADD COLUMN billingheaders TEXT DEFAULT ''");
			} catch( Exception exc ) {
				Logger.e("AnaDatabaseSchema: toDbVersion38", exc);
			}
		}
	}
	
	/**
	 * Adds a status flag that defaults to 0 for every existing consumption record.
	 */
	private void addConsumptionStatus( SQLiteDatabase db, int oldversion ) {
		// Version 39
		if (oldversion < 39) {
			try {
				db.execSQL("ALTER TABLE consumptionstats ADD COLUMN status INTEGER DEFAULT 0");
			} catch( Exception exc ) {
				Logger.e("AnaDatabaseSchema: toDbVersion39", exc);
			}
		}
	}
	
	/**
	 * The table is created with downloadManifestTS already present, so addDownloadManifestTs later
	 * fails harmlessly on this path and logs the error.
	 */
	private void createSegmentTable( SQLiteDatabase db, int oldversion ) {
		// Version 40
		if (oldversion < 40) {
			try {
				db.execSQL("create table segment(sgmntlname text not null unique, sgmntsname text not null unique, timestamp integer default 0, httpts text default '', subscribed integer default 0, downloadManifestTS integer default 0);");
			} catch( Exception exc) {
				Logger.e("AnaDatabaseSchema: toDbVersion40", exc);
			}
		}
	}

	/**
	 * Existing items start unpaused at 0.
	 */
	private void addPaused(SQLiteDatabase db, int oldversion) {
		// Version 41
		if (oldversion < 41) {
			try {
				db.execSQL("ALTER TABLE feeditem ADD COLUMN paused INTEGER DEFAULT 0");
			} catch( Exception excp) {
				Logger.e("AnaDatabaseSchema: toDbVersion41", excp);
			}
		}
	}

	/**
	 * Existing items get an empty content id.
	 */
	private void addContentId(SQLiteDatabase db, int oldversion) {
		// Version 42
		if (oldversion < 42) {
			try {
				db.execSQL("ALTER TABLE feeditem ADD COLUMN contentId TEXT DEFAULT ''");
			} catch( Exception excp) {
				Logger.e("AnaDatabaseSchema: toDbVersion42", excp);
			}
		}
	}
	
	/**
	 * The feeditem columns are added first. If feedstream already has these columns from its
	 * creation at step 15, the fourth statement fails, and the catch leaves the feeditem columns
	 * in place.
	 */
	private void addLowCostMap(SQLiteDatabase db, int oldversion) {
		// Version 45
		if (oldversion < 45) {
			try {
				db.execSQL("ALTER TABLE feeditem ADD COLUMN lowcost_map_use integer default 0");
				db.execSQL("ALTER TABLE feeditem ADD COLUMN lowcost_map_url text");
				db.execSQL("ALTER TABLE feeditem ADD COLUMN lowcost_map_host text");
				db.execSQL("ALTER TABLE feedstream ADD COLUMN lowcost_map_use integer default 0");
				db.execSQL("ALTER TABLE feedstream ADD COLUMN lowcost_map_url text");
				db.execSQL("ALTER TABLE feedstream ADD COLUMN lowcost_map_host text");
			} catch( Exception excp) {
				Logger.e("AnaDatabaseSchema: toDbVersion45", excp);
			}
		}
	}

	/**
	 * Runs between database steps and uses the context stored by the constructor; it does nothing
	 * to the database itself.
	 */
	private void copySharedPrefsOnUpgrade(int oldversion) {
		// Version 46
		if (oldversion < 46) {
			AnaUtils.copySharedPrefFileOnUpgrade(context);
		}
	}

	/**
	 * Creates an empty table; rows that were deleted before this version are not recorded.
	 */
	private void createDeletedFeeds(SQLiteDatabase db, int oldversion) {
		// Version 55
		if (oldversion < 55) {
			try {
				db.execSQL("create table deletedfeeds(_id text not null primary key, timestamp integer default 0)");
			} catch(Exception excp) {
				Logger.e("AnaDatabaseSchema: toDbVersion55", excp);
			}
		}
	}

	/**
	 * Like copySharedPrefsOnUpgrade, this uses only the context and is guarded by the version
	 * alone.
	 */
	private void moveHlsKeysOnUpgrade(int oldversion) {
		// Version 56
		if (oldversion < 56) {
			AnaUtils.moveHLSKeysToAppFolder(context);
		}
	}

	/**
	 * Adds sourcePath and syncPending, then stamps every existing item with the current media
	 * path.
	 */
	private void addSourcePath(SQLiteDatabase db, int oldversion) {
		// Version 62
		if(oldversion < 62) {
			try {
				db.execSQL("ALTER TABLE feeditem ADD COLUMN sourcePath TEXT DEFAULT ''");
				db.execSQL("ALTER TABLE feeditem ADD COLUMN syncPending INTEGER DEFAULT 0");
				// The path comes from VocUtils.getMediaPath with the stored context, then is bound
				// as a parameter. All rows present at upgrade time get this one value, while rows
				// inserted later default to ''.
				String localPath = VocUtils.getMediaPath(context, null);
				db.execSQL("update feeditem set sourcePath = ?", new Object[] { localPath });
			} catch(Exception excp) {
				Logger.e("AnaDatabaseSchema: toDbVersion62", excp);
			}
		}
	}

	/**
	 * Adds connectiontype to userevents, which already has it when createHttpStatsAndSession just
	 * created the table; that error is caught.
	 */
	private void addUserEventConnectionType(SQLiteDatabase db, int oldversion) {
		// Version 63
		if(oldversion < 63) {
			try {
				db.execSQL("ALTER TABLE userevents ADD COLUMN connectiontype TEXT DEFAULT ''");
			} catch(Exception excp) {
				Logger.e("AnaDatabaseSchema: toDbVersion63", excp);
			}
		}
	}

	/**
	 * downloadState and downloadFailureErrorCode start at -1 and bytesDownloaded at 0;
	 * markForDownloadTimestamp is left NULL for existing rows.
	 */
	private void addDownloadState(SQLiteDatabase db, int oldversion) {
		// Version 64
		if (oldversion < 64) {
			try {
				db.execSQL("ALTER TABLE feeditem ADD COLUMN downloadState integer default -1");
				db.execSQL("ALTER TABLE feeditem ADD COLUMN bytesDownloaded integer default 0");
				db.execSQL("ALTER TABLE feeditem ADD COLUMN downloadFailureErrorCode integer default -1");
				db.execSQL("ALTER TABLE feeditem ADD COLUMN markForDownloadTimestamp integer");
			} catch (Exception excp) {
				Logger.e("AnaDatabaseSchema: toDbVersion64", excp);
			}
		}
	}

	/**
	 * filegroup rows cascade away with their feeditem only while foreign keys are enabled.
	 */
	private void createFileGroup(SQLiteDatabase db, int oldversion) {
		// Version 65
		if (oldversion < 65) {
			try {
				db.execSQL("create table filegroup(feedid text not null, feedtype text not null, feedsubtype text not null, filename text not null, resourceready integer default 0, attribute text default '', url text not null, size integer, autodownload integer default 0, FOREIGN KEY(feedid) REFERENCES feeditem(_id) ON DELETE CASCADE);");
			} catch (Exception excp) {
				Logger.e("AnaDatabaseSchema: toDbVersion65", excp);
			}
		}
	}

	/**
	 * Existing items get a NULL completion timestamp.
	 */
	private void addDownloadCompletion(SQLiteDatabase db, int oldversion) {
		// Version 66
		if (oldversion < 66) {
			try {
				db.execSQL("ALTER TABLE feeditem ADD COLUMN downloadCompletionTimestamp integer");
			} catch (Exception excp) {
				Logger.e("AnaDatabaseSchema: toDbVersion66", excp);
			}
		}
	}

	/**
	 * accessts has no default, so existing items read NULL until something writes it.
	 */
	private void addAccessTs(SQLiteDatabase db, int oldversion) {
		// Version 75
		if (oldversion < 75) {
			try {
				db.execSQL("ALTER TABLE feeditem ADD COLUMN accessts integer");
			} catch (Exception excp) {
				Logger.e("AnaDatabaseSchema: toDbVersion75", excp);
			}
		}
	}

	/**
	 * Existing items get an empty drm file name.
	 */
	private void addDrmFile(SQLiteDatabase db, int oldversion) {
		// Version 80
		if (oldversion < 80) {
			try {
				db.execSQL("ALTER TABLE feeditem ADD COLUMN drmfile text default ''");
			} catch (Exception excp) {
				Logger.e("AnaDatabaseSchema: toDbVersion80", excp);
			}
		}
	}

	/**
	 * SQLite's LIKE ignores ASCII case, so headers containing "Set-Cookie" also match. Those items
	 * are reset to resourceready 0, while rows whose responseheaders is NULL are left unchanged.
	 */
	private void clearCookieResourceReady(SQLiteDatabase db, int oldversion) {
		// Version 81
		if (oldversion < 81) {
			try {
				db.execSQL("update feeditem set resourceready = 0 where responseheaders like '%set-cookie%'");
			} catch (Exception excp) {
				Logger.e("AnaDatabaseSchema: toDbVersion81", excp);
			}
		}
	}

	/**
	 * Existing httpstats rows get an empty server profile.
	 */
	private void addServerProfile(SQLiteDatabase db, int oldversion) {
		// Version 85
		if (oldversion < 85) {
			try {
				db.execSQL("ALTER TABLE httpstats ADD COLUMN serverprofile text default ''");
			} catch (Exception excp) {
				Logger.e("AnaDatabaseSchema: toDbVersion85", excp);
			}
		}
	}

	/**
	 * Existing items get 0 for maxdurationtocache.
	 */
	private void addMaxDurationToCache(SQLiteDatabase db, int oldversion) {
		// Version 90
		if (oldversion < 90) {
			try {
				db.execSQL("ALTER TABLE feeditem ADD COLUMN maxdurationtocache integer default 0");
			} catch (Exception excp) {
				Logger.e("AnaDatabaseSchema: toDbVersion90", excp);
			}
		}
	}

	/**
	 * Uses the same unquoted enum-name default as createFeedItemSql, so upgraded and fresh
	 * databases agree on the value.
	 */
	private void addStoragePreference(SQLiteDatabase db, int oldversion) {
		// Version 95
		if (oldversion < 95) {
			try {
				db.execSQL("ALTER TABLE feeditem ADD COLUMN storagePreference TEXT DEFAULT "
					+ StoragePreference.PCD_DEFAULT.name());
			} catch (Exception excp) {
				Logger.e("AnaDatabaseSchema: toDbVersion95", excp);
			}
		}
	}

	/**
	 * Existing items get 0 as their download-initiated time.
	 */
	private void addDownloadInitiated(SQLiteDatabase db, int oldversion) {
		// Version 96
		if (oldversion < 96) {
			try {
				db.execSQL("ALTER TABLE feeditem ADD COLUMN downloadInitiatedTimestamp INTEGER DEFAULT 0");
			} catch (Exception excp) {
				Logger.e("AnaDatabaseSchema: toDbVersion96", excp);
			}
		}
	}

	/**
	 * Existing httpstats rows get an empty amcid.
	 */
	private void addAmcId(SQLiteDatabase db, int oldversion) {
		// Version 100
		if (oldversion < 100) {
			try {
				db.execSQL("ALTER TABLE httpstats ADD COLUMN amcid text default ''");
			} catch (Exception excp) {
				Logger.e("AnaDatabaseSchema: toDbVersion100", excp);
			}
		}
	}

	/**
	 * messagelist holds one row per endpoint, since endpoint is the primary key.
	 */
	private void createMessageList(SQLiteDatabase db, int oldversion) {
		// version 105
		if (oldversion < 105) {
			try {
				db.execSQL("create table messagelist(endpoint text not null primary key, frequency integer default 0, timestamp integer default 0)");
			} catch (Exception excp) {
				Logger.e("AnaDatabaseSchema: toDbVersion105", excp);
			}
		}
	}

	/**
	 * Two tables change in one block; a failure on consumptionstats also skips downloadquality.
	 */
	private void addNetworkAndQuality(SQLiteDatabase db, int oldversion) {
		// version 110
		if (oldversion < 110) {
			try {
				db.execSQL("ALTER TABLE consumptionstats ADD COLUMN network text default ''");
				db.execSQL("ALTER TABLE downloadstats ADD COLUMN downloadquality integer default 5");
			} catch (Exception excp) {
				Logger.e("AnaDatabaseSchema: toDbVersion110", excp);
			}
		}
	}

	/**
	 * A ttfb of -1 marks download stats recorded before the column existed.
	 */
	private void addTtfb(SQLiteDatabase db, int oldversion) {
		// version 115
		if (oldversion < 115) {
			try {
				db.execSQL("ALTER TABLE downloadstats ADD COLUMN ttfb integer default -1 ");
			} catch (Exception e) {
				Logger.e("AnaDatabaseSchema: toDbVersion115", e);
			}
		}
	}

	/**
	 * segment already has this column when createSegmentTable created it during the same upgrade;
	 * the duplicate-column error is logged.
	 */
	private void addDownloadManifestTs(SQLiteDatabase db, int oldversion) {
		// version 116
		if (oldversion < 116) {
			try {
				db.execSQL("ALTER TABLE segment ADD COLUMN downloadManifestTS integer default 0");
			} catch (Exception excp) {
				Logger.e("AnaDatabaseSchema: toDbVersion116", excp);
			}
		}
	}

	/**
	 * Existing httpstats rows read 0 for quicEnabled.
	 */
	private void addQuicEnabled(SQLiteDatabase db, int oldversion) {
		// version 117
		if (oldversion < 117) {
			try {
				db.execSQL("ALTER TABLE httpstats ADD COLUMN quicEnabled integer default 0");
			} catch (Exception excp) {
				Logger.e("AnaDatabaseSchema: toDbVersion117", excp);
			}
		}
	}

	/**
	 * If requestType fails to add, both try counters are skipped as well.
	 */
	private void addRequestTypeAndTries(SQLiteDatabase db, int oldversion) {
		// version 118
		if (oldversion < 118) {
			try {
				db.execSQL("ALTER TABLE httpstats ADD COLUMN requestType text default ''");
				db.execSQL("ALTER TABLE httpstats ADD COLUMN v4Tries integer default 0");
				db.execSQL("ALTER TABLE httpstats ADD COLUMN v6Tries integer default 0");
			} catch (Exception excp) {
				Logger.e("AnaDatabaseSchema: toDbVersion118", excp);
			}
		}
	}

	/**
	 * Mirrors the last two columns of createFeedItemSql, so a database upgraded to 119 matches a
	 * fresh one.
	 */
	private void addPreferredQuality(SQLiteDatabase db, int oldversion) {
		// version 119
		if (oldversion < 119) {
			try {
				db.execSQL("ALTER TABLE feeditem ADD COLUMN preferredquality integer default -1");
				db.execSQL("ALTER TABLE feeditem ADD COLUMN availability_ts integer default 0");
			} catch (Exception excp) {
				Logger.e("AnaDatabaseSchema: toDbVersion119", excp);
			}
		}
	}

	/**
	 * Set by both constructors and read only during onUpgrade, by the shared-preference, HLS-key
	 * and sourcePath steps.
	 */
	private Context context;
}
