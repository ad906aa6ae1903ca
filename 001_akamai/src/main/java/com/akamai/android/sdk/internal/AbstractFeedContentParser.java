/*
 * Base for feed manifest parsers that split a manifest file into top-level JSON objects and read
 * feed rows through the feeds content provider. parseManifest streams the file and passes each
 * object to parseManifestEntry. readJsonData loads a whole JSON file and passes each url to
 * addFeedDataFromJson. Both hooks are empty here, so the maps they return stay empty unless a
 * subclass fills them. The query helpers return the feeds table's ids, its contentId/provider
 * pairs, a url-to-bundle map, or the urls that are not pending sync.
 */
package com.akamai.android.sdk.internal;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.model.AnaFeedStream;
import com.akamai.android.sdk.model.AnaFeedTag;
import com.akamai.android.sdk.model.AnaFileGroup;
import com.akamai.android.sdk.util.AnaUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

abstract class AbstractFeedContentParser {

	/**
	 * One feeds row's id and sync state, keyed by url in getFeedBundles.
	 */
	protected class FeedBundle {

		String id;
		boolean pending; // true when the feed's sync is pending

		FeedBundle(String id, int pending) {
			this.id = id;
			// Only the exact value 1 counts as pending; 0 or any other value gives false.
			this.pending = pending == 1;
		}
	}

	protected class FeedData {
		String url;
		String name;
		String scope;
		String contentId;
		ContentIdProviderPair contentIdProviderPair;
		ContentValues values;
		ArrayList<AnaFeedTag> tags;
		ArrayList<AnaFeedStream> streams;
		ArrayList<AnaFileGroup> fileGroups;
		HashSet<String> tagIds;
		HashSet<String> streamIds;
	}

	protected Context context;
	/**
	 * These start empty and zero for each instance. Here duplicateCount is only read, to log it
	 * after parseManifest when it is above zero.
	 */
	protected HashSet<String> uniqueKeys;
	protected int duplicateCount;
	/**
	 * Read once at construction from AnaUtils for this context.
	 */
	protected long individualFileLimit;

	protected AbstractFeedContentParser(Context context) {
		this.context = context;
		uniqueKeys = new HashSet<String>();
		individualFileLimit = AnaUtils.getIndividualFileLimit(this.context);
	}

	abstract void parse();

	/**
	 * Parses the manifest file entry by entry into a map.
	 * 
	 * @param fileName
	 *            The full path of file to be parsed
	 * @return Returns Map with parsed data
	 * 
	 */
	protected Map<String, FeedData> parseManifest(String fileName) {
		// Closed in the finally block even when parsing throws.
		Reader reader = null;

		int manifestSize = 0;
		Map<String, FeedData> allFeedsInDB = new HashMap<String, FeedData>();
		File file = new File(fileName);
		try {
			if (file.exists()) {
				Logger.dd("AbsFeedContentParser: Manifest file name :" + file.getName());
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));

				// nested counts open braces outside strings, and an entry is complete when it
				// returns to 0.
				int nested = 0;
				int c;
				StringBuilder entry = new StringBuilder();
				// Starting with a space means a quote as the first character always toggles string
				// mode.
				char previousC = ' ';
				char currentC;
				boolean openString = false;
				while ((c = reader.read()) != -1) {
					currentC = (char) c;
					// Newlines are dropped so that they neither join an entry nor become the
					// leading character removed below.
					if (currentC == '\n')
						continue;
					entry.append(currentC);

					// A quote toggles string mode unless the previous character is a backslash, so
					// braces inside string values are not counted.
					if (currentC == '"' && previousC != '\\') {
						openString = !openString;
					}

					// Work on each feed entry
					if (!openString) {
						if (currentC == '{') {
							nested++;
						} else if (currentC == '}') {
							nested--;
							if (nested == 0) {
								manifestSize++;
								// substring(1) drops the one character before each object. For
								// [{"a":1},{"b":2}], the first entry is [{"a":1} and becomes
								// {"a":1}, and the next is ,{"b":2} and becomes {"b":2}. The final
								// ] never closes an entry and is ignored.
								parseManifestEntry(entry.toString().substring(1), allFeedsInDB);
								entry.setLength(0);
							}
						}
					}

					previousC = currentC;
				}
			}
			// Also logged when the file is missing, with a size of 0.
			Logger.dd("AbsFeedContentParser: Size of manifest  " + file.getName() + ": " + manifestSize);
		} catch (Exception ex) {
			Logger.e("AbsFeedContentParser: AbsFeedContentParser:" + ex.toString());
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (duplicateCount > 0) {
				Logger.e("AbsFeedContentParser: AnaFeedContentParser: dup size " + duplicateCount);
			}
			// A difference means some entries shared a map key or were not stored, as happens for
			// every entry while parseManifestEntry is empty.
			if (manifestSize != allFeedsInDB.size()) {
				Logger.e("AbsFeedContentParser: Size Mismatch: manifestSize: " + manifestSize + ", size after parsing: " + allFeedsInDB.size() + ", name: "
						+ fileName);
			}
		}

		// Observers of the feeds URI are notified even when the file is missing or parsing failed.
		context.getContentResolver().notifyChange(AnaProviderContract.CONTENT_URI_FEEDS, null);

		return allFeedsInDB;
	}

	/**
	 * Receives one object's text with its braces. It does nothing here, so the count rises while
	 * the map stays empty.
	 */
	protected void parseManifestEntry(String entry, Map<String, FeedData> allFeedsInDB) {

	}

	/**
	 * Reads a segment metadata file (JSON) and hands each of its urls to addFeedDataFromJson.
	 */
	Map<String, ContentValues> readJsonData(String filePath, String segment) {
		// On a missing file or a read error, whatever text was read, possibly none, is still
		// passed on.
		Map<String, ContentValues> feedContentMap = new HashMap<String, ContentValues>();
		StringBuilder json = new StringBuilder();
		File file = new File(filePath);
		if (file.exists()) {
			try (Reader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
				int c;
				while ((c = reader.read()) != -1) {
					json.append((char) c);
				}
			} catch (Exception ex) {
				Logger.e("AbsFeedContentParser: readJsonData: " + ex.toString());
			}
		}
		AkaManifestData manifestData = new AkaManifestData(json.toString());
		for (Map.Entry<String, String> urlEntry : manifestData.getUrls().entrySet()) {
			// Each url entry goes to the hook along with the shared result map, which only the
			// hook fills.
			addFeedDataFromJson(urlEntry, manifestData, feedContentMap, segment);
		}
		return feedContentMap;
	}

	protected void addFeedDataFromJson(Map.Entry<String, String> urlEntry, AkaManifestData manifestData,
			Map<String, ContentValues> feedContentMap, String segment) {

	}

	/**
	 * Urls of the feed rows that are not in the universal cache (syncPending=0), of one segment or,
	 * for a null segment, of all.
	 */
	static List<String> getNonUcUrlsFromDb(String segment, Context context) {
		List<String> urls = new ArrayList<String>();
		String selection = "syncPending=?";
		String[] selectionArgs = { "0" };
		// For segment "news" this gives "syncPending=? and segment=?" with args {"0","news"}; a
		// null segment keeps only the syncPending filter.
		if (segment != null) {
			selection += " and segment=?";
			selectionArgs = new String[] { "0", segment };
		}
		Cursor cursor = context.getContentResolver().query(AnaProviderContract.CONTENT_URI_FEEDS, new String[] { "url" },
				selection, selectionArgs, null);
		// A null cursor yields an empty list.
		if (cursor != null) {
			while (cursor.moveToNext()) {
				urls.add(cursor.getString(0));
			}
			cursor.close();
		}
		return urls;
	}

	/**
	 * Joins the array's non-empty strings with commas. For ["a","","b"] the result is "a,b". A
	 * null array gives "", and an element that getString cannot read is skipped.
	 */
	String joinStrings(JSONArray array) {
		StringBuilder joined = new StringBuilder();
		if (array != null) {
			String v;
			int len = array.length();
			for (int i = 0; i < len; i++) {
				try {
					v = array.getString(i);
					if (!TextUtils.isEmpty(v)) {
						if (joined.length() > 0)
							joined.append(",");
						joined.append(v);
					}
				} catch (JSONException e) {
				}
			}
		}

		return joined.toString();
	}

	/**
	 * Collects every _id value in the feeds table.
	 */
	protected Set<String> getFeedIds() {
		String[] qColumns = { "_id" };
		Set<String> feedIds = new HashSet<String>();

		Uri feedsUri = Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString());
		ContentResolver rv = context.getContentResolver();
		Cursor cursor = rv.query(feedsUri, qColumns, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					String feedId = cursor.getString(0);
					feedIds.add(feedId);
					cursor.moveToNext();
				}
			}
			cursor.close();
		}

		return feedIds;
	}

	/**
	 * One pair per row, read as contentId then provider but passed to the constructor
	 * provider-first.
	 */
	protected Set<ContentIdProviderPair> getContentIdProviderPairs() {
		String[] qColumns = { "contentId", "provider" };
		Set<ContentIdProviderPair> feedProviderContentIdSet = new HashSet<ContentIdProviderPair>();

		Uri feedsUri = Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString());
		ContentResolver rv = context.getContentResolver();
		Cursor cursor = rv.query(feedsUri, qColumns, null, null, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					String contentId = cursor.getString(0);
					String provider = cursor.getString(1);
					feedProviderContentIdSet.add(new ContentIdProviderPair(provider, contentId));
					cursor.moveToNext();
				}
			}
			cursor.close();
		}

		return feedProviderContentIdSet;
	}

	/**
	 * Maps each feed url to its id and pending flag; if two rows share a url, the later row read
	 * replaces the earlier.
	 */
	protected Map<String, FeedBundle> getFeedBundles() {
		Map<String, FeedBundle> feedsBundlesInDB = new HashMap<String, FeedBundle>();

		String[] qColumns = new String[]{"_id", "url", "syncPending"};

		Uri feedsUri = Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString());
		ContentResolver rv = context.getContentResolver();
		Cursor cursor = rv.query(feedsUri, qColumns, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					String id = cursor.getString(0);
					String feedUrl = cursor.getString(1);
					int pending = cursor.getInt(2);
					FeedBundle feedBundle = new FeedBundle(id, pending);
					feedsBundlesInDB.put(feedUrl, feedBundle);
					cursor.moveToNext();
				}
			}
			cursor.close();
		}

		return feedsBundlesInDB;
	}
}
