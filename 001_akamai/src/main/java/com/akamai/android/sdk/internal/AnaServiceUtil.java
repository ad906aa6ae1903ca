/*
 * Static helpers that connect the SDK's public service calls to its content provider tables, its
 * shared preferences and its REST wrapper. Read helpers turn provider cursors into model objects.
 * Purge and clear paths delete feed files, wipe or filter provider rows and then acknowledge to
 * the server. The download path inserts or updates feed rows, uses switchFeedStream to pick a
 * stream, and then either fetches a provider manifest on a background thread or starts downloads
 * directly. Provider-list sync and download-for-later queue housekeeping share the same feeds
 * table and SDK preferences.
 */
package com.akamai.android.sdk.internal;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.StoragePreference;
import com.akamai.android.sdk.VocRegistrationInfo;
import com.akamai.android.sdk.VocService;
import com.akamai.android.sdk.VocServiceResult;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.model.AnaContentSource;
import com.akamai.android.sdk.model.AnaDownloadPrefs;
import com.akamai.android.sdk.model.AnaFeedCategory;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.model.AnaFeedStream;
import com.akamai.android.sdk.net.AkaURLStreamHandler;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaDiskUtils;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieManager;
import java.net.URL;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnaServiceUtil {

	/**
	 * Reads every feed category row, with no selection, and builds one AnaFeedCategory per row. An
	 * empty table leaves the cursor after the last row once moveToFirst runs, so the loop is
	 * skipped. A null cursor gives an empty list.
	 */
	public static ArrayList<AnaFeedCategory> getCategories(Context ctx) {

		Cursor cursor = ctx.getContentResolver().query(
				Uri.parse(AnaProviderContract.CONTENT_URI_FEEDCATEGORY
						.toString()), null, null, null, null);
		ArrayList<AnaFeedCategory> items = new ArrayList<AnaFeedCategory>();
		if (cursor != null) {
			cursor.moveToFirst();

			while (cursor.isAfterLast() == false) {
				items.add(new AnaFeedCategory(cursor));
				cursor.moveToNext();
			}

			cursor.close();
		}

		return items;
	}

	/**
	 * An item with no category always counts as subscribed. Otherwise the item's category string
	 * is searched for each category id as a substring, so a string holding several ids matches if
	 * any one of them belongs to a subscribed category; for example "news,sports" matches a
	 * subscribed "sports".
	 */
	static boolean isItemInSubscribedCategory(
			ArrayList<AnaFeedCategory> categories, AnaFeedItem item) {
		if (TextUtils.isEmpty(item.getCategory())) {
			return true;
		}
		boolean itemInSubscribedCategory = false;
		for (AnaFeedCategory category : categories) {
			if ((item.getCategory().indexOf(category.getId()) > -1)
					&& category.isSubscriptionStatus()) {
				itemInSubscribedCategory = true;
				break;
			}
		}
		return itemInSubscribedCategory;
	}

	static void saveRatingStats(Context sdkContext, String feedId,
			int evictionInfo, int userRating) {
		// Inserts one rating-stats row keyed by feed id. Both branches below store the eviction
		// value as passed, so zero is stored as 0.
		ContentValues cv = new ContentValues();
		cv.put("_id", feedId);
		if (evictionInfo != 0) {
			cv.put("evictioninfo", evictionInfo);
		} else {
			cv.put("evictioninfo", 0);
		}
		cv.put("userrating", userRating);
		sdkContext.getContentResolver().insert(
				AnaProviderContract.RATING_STATS_URI, cv);

	}

	public static AnaNetworkQualityStatus getNetworkQuality(Context ctx) {
		// Both network-quality helpers go through the same CongestionDetector singleton obtained
		// from the context, so detection started here is what getStatus reports on.
		return CongestionDetector.getInstance(ctx).getStatus();
	}

	public static void startNQDetection(Context ctx) {
		CongestionDetector.getInstance(ctx).startDetection();
	}

	public static Bundle bundleRegistration(Context context,
			VocRegistrationInfo info) {
		// The mobile country and network codes come from the SDK preferences and default to an
		// empty string when they were never stored. The push token is fetched from the Play
		// services wrapper at call time.
		SharedPreferences settings = AnaUtils.getSDKSharedPreferences(context);
		Bundle b = new Bundle();
		b.putString("userId", info.getUserId());
		// Both userId and emailAddress carry info.getUserId().
		b.putString("emailAddress", info.getUserId());
		b.putString("password", info.getPassword());
		b.putString("publicKey", info.getLicenseKey());
		b.putString("region", info.getRegion());
		b.putString("sdkUser", info.getSdkUserId());
		b.putStringArray("segments", info.getSegments());
		b.putString("mobileCountryCode",
				settings.getString("mobileCountryCode", ""));
		b.putString("mobileNetworkCode",
				settings.getString("mobileNetworkCode", ""));
		b.putString("pushToken", AnaGooglePlaySdkWrapper.getInstance()
				.getRegistrationId(context));
		return b;

	}

	public static void persistRegistrationInfo(VocRegistrationInfo info,
			Context context) {
		// A null info is a no-op. The keys written here match the bundle keys used by
		// bundleRegistration, and apply() writes them asynchronously.
		if (info == null) {
			return;
		}
		SharedPreferences settings = AnaUtils.getSDKSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("publicKey", info.getLicenseKey());
		editor.putString("region", info.getRegion());
		editor.putString("sdkUser", info.getSdkUserId());
		editor.apply();
	}

	public static void updateSocialConnections(Context context,
			String oAuthType, String oAuthToken, long expiryTimeStampMs) {
		// This method and the next few wrappers each build a fresh RestWrapper per call and hand
		// it the arguments unchanged; any results reach the caller only through the handler passed
		// in.
		RestWrapper wrapper = new RestWrapper(context);
		wrapper.sendSocialAuthToken(oAuthType, oAuthToken, expiryTimeStampMs);
	}

	public static void unregister(Context context,
			VocService.VocAysncResponseHandler vocAysncResponseHandler) {
		RestWrapper wrapper = new RestWrapper(context);
		wrapper.unregister(vocAysncResponseHandler);
	}

	public static void signOut(Context context,
			VocService.VocAysncResponseHandler vocAysncResponseHandler) {
		RestWrapper wrapper = new RestWrapper(context);
		wrapper.resetAndNotify(vocAysncResponseHandler);

	}

	public static void testConnectivity(Context context) {
		RestWrapper wrapper = new RestWrapper(context);
		wrapper.testConnectivity();

	}

	public static void changePassword(Context context,
			final VocService.VocAysncResponseHandler handler, String newPassword, String oldPassword) {
		RestWrapper wrapper = new RestWrapper(context);
		wrapper.changePassword(handler, newPassword, oldPassword);
	}

	public static void resetPassword(Context context,
			final VocService.VocAysncResponseHandler handler,	String networkownerid,
	String mcc, String mnc) {
		// A password reset is sent as a device registration whose userId is the network owner id,
		// together with the given country and network codes.
		Bundle deviceBundle = new Bundle();
		deviceBundle.putString("mobileCountryCode", mcc);
		deviceBundle.putString("mobileNetworkCode", mnc);
		deviceBundle.putString("userId",networkownerid);

		RestWrapper wrapper = new RestWrapper(context);
		wrapper.registerDevice(handler, deviceBundle);
	}

	public static void changeProfile(Context context,
			final VocService.VocAysncResponseHandler handler, String mcc,
			String mnc) {
		RestWrapper wrapper = new RestWrapper(context);
		wrapper.changeProfile(handler, mcc, mnc);
	}

	public static void consumptionReported(Context context) {
		SharedPreferences userSettings = AnaUtils
				.getSDKSharedPreferences(context);
		SharedPreferences.Editor editor = userSettings.edit();

		// The consumption time is stored as UTC milliseconds; resourceUpdate below does the same
		// under feed_access_ts.
		editor.putLong("feed_consumption_ts",
				AnaUtils.getCurrentUTCTimeInMillis());
		editor.apply();

	}
	public static void resourceUpdate(Context context) {
		SharedPreferences userSettings = AnaUtils
				.getSDKSharedPreferences(context);
		SharedPreferences.Editor editor = userSettings.edit();

		editor.putLong("feed_access_ts", AnaUtils.getCurrentUTCTimeInMillis());
		editor.apply();

	}

	static Set<String> getDeletableFeedIds(AnaFeedItem item,  Context context) {

		// Uses purge criteria 1 when recording rating stats, while the provider and identifier
		// purge path uses 3 for the same walk.
		return collectFeedTreeIds(item, 1, context);

	}

	/**
	 * Returns the ids of all feeds in the tree rooted at the given feed item:
	 * the item, its children and their children. The files of each feed are
	 * deleted along the way.
	 */
	private static Set<String> collectFeedTreeIds(AnaFeedItem root,
			int purgeCriteria, Context context) {
		Set<String> deletableFeeds = new HashSet<String>();
		Queue<AnaFeedItem> queue = new LinkedList<AnaFeedItem>();
		// Breadth-first walk of the feed tree, starting from the root.
		queue.add(root);
		while (!queue.isEmpty()) {
			AnaFeedItem item = queue.remove();
			try {

				// Files are deleted before the duplicate check, so an item reached twice has its
				// files deleted twice, but its children are queued only once.
				AnaFeedController.deleteFeedInFileSystem(context, item, true,
						true);
				// Rating stats are skipped when the SDK context value is 2.
				if (AnaUtils.getSDKContext(context) != 2) {
					AnaFeedController.updateRatingStats(context, item.getId(),
							purgeCriteria, item.getPreference());
				}
				// The set check stops the walk from looping if child links form a cycle.
				if (!deletableFeeds.contains(item.getId())) {
					deletableFeeds.add(item.getId());

					if (!TextUtils.isEmpty(item.getChildId())) {
						// Child ids are comma separated. Ids that no longer resolve to a feed item
						// are skipped.
						String[] ids = item.getChildId().split(",");
						for (int i = 0; i < ids.length; i++) {
							AnaFeedItem feedItem = AnaFeedController
									.getAnaFeedItem(context.getApplicationContext(), ids[i]);
							if (feedItem != null) {
								queue.add(feedItem);
							}
						}
					}
				}
			} catch (Exception e) {
				Logger.e("AnaServiceUtil: Cannot delete feed id: "
						+ item.getId() + ", reason: " + e);
			}
		}
		return deletableFeeds;
	}

	/**
	 * Clear all media related content on the device. Clear sdkcontext related
	 * data as well
	 */
	static void clearLocalContent(Context cxt) {

		// The default CookieManager's store is emptied. If the default handler is absent or of
		// another type, the cast or call throws and the exception is swallowed, so clearing
		// continues.
		try {
			CookieManager cm = (CookieManager) CookieManager.getDefault();
			cm.getCookieStore().removeAll();
		} catch (Exception e) {

		}
		Context context = cxt.getApplicationContext();
		String mediaPath = VocUtils.getMediaPath(context, null);
		String sdkDbPath = VocUtils.getDataPath(context);

		// delete the files in the media path
		File f = new File(mediaPath);
		// In the media, internal and removable paths only direct children are passed to
		// File.delete, which does not remove non-empty directories.
		if (f.exists()) {
			File[] fileArray = f.listFiles();
			if (fileArray != null) {
				for (File file : fileArray) {

					file.delete();
				}
			}
		}

		// clear internal storage path
		String oldpath = AnaDiskUtils.getInternalStoragePath(context);
		f = new File(oldpath);
		if (f.exists()) {
			File[] fileArray = f.listFiles();
			if (fileArray != null) {
				for (File file : fileArray) {

					file.delete();
				}
			}
		}

		// clear removable storage path
		oldpath = AnaDiskUtils.getRemovableStoragePath(context, true);
		// The removable path may be empty when no removable storage is reported, so it is checked
		// before use.
		if (!TextUtils.isEmpty(oldpath)) {
			f = new File(oldpath);
			if (f.exists()) {
				File[] fileArray = f.listFiles();
				if (fileArray != null) {
					for (File file : fileArray) {

						file.delete();
					}
				}
			}
		}

		// all content paths
		ArrayList<String> paths = AnaUtils.getAllContentPaths(context);
		for (String path : paths) {
			f = new File(path);
			// Content paths are emptied recursively through deleteDirectory, but each path
			// directory itself is kept.
			if (f.exists() && f.isDirectory()) {
				File[] fileArray = f.listFiles();
				if (fileArray != null) {
					for (File file : fileArray) {
						AnaFeedController.deleteDirectory(file);
					}
				}
			}
		}

		f = new File(sdkDbPath);
		if (f.exists()) {
			File[] fileArray = f.listFiles();
			if (fileArray != null) {
				for (File file : fileArray) {

					// In the data path only .json and .json.old files are removed. Other files
					// there, such as the database, stay.
					if (file.getName().endsWith(".json")) {
						file.delete();
					}
					if (file.getName().endsWith(".json.old")) {
						file.delete();
					}
				}
			}
		}
		// The subdirectory path is built by plain concatenation, so it relies on the data path
		// ending with a separator. Only entries whose names contain "_key" are deleted.
		f = new File(sdkDbPath + "app_downloads/");
		if (f.exists()) {
			File[] fileArray = f.listFiles();
			if (fileArray != null) {
				for (File file : fileArray) {

					if (file.getName().contains("_key")) {
						file.delete();
					}
				}
			}
		}

		// Clean up the Feeds database table
		context.getContentResolver().delete(
				Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString()),
				null, null);
		// All message-list rows are deleted, but only feed tags of type 4.
		context.getContentResolver().delete(
				AnaProviderContract.MESSAGELIST_URI, null, null);
		context.getContentResolver()
				.delete(Uri
						.parse(AnaProviderContract.FEED_TAGS_URI.toString()),
						"type=4",
						null);

		// Segment subscriptions are kept, but their HTTP timestamp and numeric timestamp are
		// reset.
		ContentValues cv = new ContentValues();
		cv.put("httpts", "");
		cv.put("timestamp", 0L);
		context.getContentResolver().update(
				AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION, cv, null,
				null);

	}

	static void purgeFeeds(String purgeOrigin, ArrayList<String> tokens,
			boolean sendAck, Context context) {
		RestWrapper wrapper = new RestWrapper(
				context.getApplicationContext());

		// A global purge clears all local content, blanks the stored registration id, always sends
		// the acknowledgement whatever sendAck says, and broadcasts the unregister intent.
		if (purgeOrigin.equals("globalPurge")) {
			clearLocalContent(context);
			SharedPreferences settings = AnaUtils
					.getSDKSharedPreferences(context);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("registration_id", "");
			editor.apply();
			wrapper.sendPurgeAck(purgeOrigin, tokens);
			context.getApplicationContext().sendBroadcast(AnaStatusHelper
					.createUnregisterIntent(context.getApplicationContext()));
		} else if (tokens != null && tokens.size() > 0) {
			// Other origins need at least one token. An unknown origin leaves args empty, so
			// nothing is deleted, but the acknowledgement is still sent when sendAck is true.
			String args = "";

			// Clean up the Feeds database table
			if (purgeOrigin.equals("providerPurge")) {
				args = AnaProviderContract.getProviderSelectionClause(tokens);
			} else if (purgeOrigin.equals("identifierPurge")) {
				args = AnaProviderContract.getIdSelectionClause(tokens);
			}
			if (!args.isEmpty()) {
				Set<String> deletableFeeds = new HashSet<String>();

				Cursor cursor = context
						.getContentResolver()
						.query(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString()),
								null, args, null, null);
				if (cursor != null) {

					if (cursor.moveToFirst()) {
						while (cursor.isAfterLast() == false) {
							AnaFeedItem item = new AnaFeedItem(cursor);

							// Each matching row is expanded to its whole child tree with purge
							// criteria 3; that walk also deletes the feed files. Ids are merged
							// into one set, so shared children are deleted once.
							Set<String> feedIdSet = collectFeedTreeIds(item, 3,
									context);
							for (String feedId : feedIdSet) {
								deletableFeeds.add(feedId);
							}

							cursor.moveToNext();
						}
					}
					cursor.close();
				}

				if (deletableFeeds.size() > 0) {
					args = AnaProviderContract
							.getIdSelectionClause(deletableFeeds);
					if (!args.isEmpty()) {
						// The accelerator is told about the ids before their feed rows are
						// removed.
						VocAccelerator.getInstance().onDelete(deletableFeeds);
						context.getContentResolver().delete(
								AnaProviderContract.CONTENT_URI_FEEDS, args,
								null);
					}
				}
			}

			if (sendAck) {
				wrapper.sendPurgeAck(purgeOrigin, tokens);
			}
		}
	}

	public static InputStream getInputStream(String resourcePath)
			throws IOException {
		// Passing the custom handler to the URL constructor makes the connection go through
		// AkaURLStreamHandler instead of the platform default for the scheme.
		URLStreamHandler handler = new AkaURLStreamHandler();
		URL url = new URL(null, resourcePath, handler);
		return VocAccelerator.getInstance().openAkaUrlConnection(url, true)
				.getInputStream();
	}

	public static VocServiceResult switchFeedStream(Context context,
			AnaFeedItem item, int qualityIndicator) {

		VocServiceResult vocServiceResult = new VocServiceResult();
		// Once a download has started the stream choice is frozen, and the fresh result object is
		// returned untouched.
		if (item.getDownloadInitiateTimestamp() > 0) {
			/**
			 * no need to switch the stream
			 */
			return vocServiceResult;
		}
		Cursor streamCursor = context.getContentResolver().query(
				AnaProviderContract.FEED_STREAM_URI, null, "feedid =? ",
				new String[] { item.getId() }, null);

		if ((streamCursor != null) && (streamCursor.getCount() > 0)) {
			streamCursor.moveToFirst();

			// Streams are grouped by their absolute distance from the requested quality, and the
			// TreeMap keeps the groups sorted by that distance. Example: qualities 1, 3 and 5 with
			// a request of 4 give distances 3, 1 and 1, so firstKey is 1 and that group holds the
			// streams of quality 3 and 5.
			TreeMap<Integer, ArrayList<AnaFeedStream>> qualityStreams = new TreeMap<Integer, ArrayList<AnaFeedStream>>();
			while (streamCursor.isAfterLast() == false) {
				AnaFeedStream stream = new AnaFeedStream(streamCursor);
				int streamIndicator = Math.abs(stream.getQuality()
						- qualityIndicator);
				ArrayList<AnaFeedStream> streams = qualityStreams
						.get(streamIndicator);
				if (streams == null) {
					streams = new ArrayList<AnaFeedStream>();
					qualityStreams.put(streamIndicator, streams);
				}
				streams.add(stream);
				streamCursor.moveToNext();
			}

			if (!qualityStreams.isEmpty()) {
				int smallestDiff = qualityStreams.firstKey();

				ArrayList<AnaFeedStream> streams = qualityStreams
						.get(smallestDiff);
				// Within the closest group the streams' natural order decides. The first mp4, HLS
				// or DASH stream has its type, url, size, preferred bitrate and priority written
				// onto the feed row. If none in the group qualifies, the row is left unchanged.
				Collections.sort(streams);
				for (AnaFeedStream stream : streams) {
					if (stream.getType().equals("mp4")
							|| AnaUtils.isFeedTypeHLSOrDASH(stream.getType())) {

						ContentValues vals = new ContentValues();
						vals.put("feedtype",
								stream.getType());
						vals.put("url", stream.getUrl());
						vals.put("size",
								stream.getSize());
						vals.put(
								"preferredstream",
								stream.getPreferredBitrate());
						vals.put("source",
								stream.getPriority());
						context.getContentResolver().update(
								Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS
										.toString() + "/" + item.getId()),
								vals, null, null);
						break;
					}
				}
			}
			streamCursor.close();
		} else {
			// No stream rows for the feed is reported as error code 2.
			vocServiceResult.setSuccess(false);
			vocServiceResult.setErrorCode(2);
			vocServiceResult
					.setErrorMessage("Feed stream not found for feed-id "
							+ item.getId());
			if (streamCursor != null) {
				streamCursor.close();
			}
		}
		return vocServiceResult;
	}

	public static boolean normalizeManifest(String dirPath, AnaFeedItem item,
			Context context) {
		// The playlist is rewritten in place so that its key and segment references become
		// relative to the content directory.
		String filePath = dirPath + item.getVideoFileName();
		File file = new File(filePath);

		String sourcePath = AnaFeedController.getRelativeSourcePath(dirPath,
				context);
		BufferedWriter out = null;
		try {
			if (!file.exists()) {
				return false;
			}

			// The whole file is buffered in memory first, because the FileWriter below truncates
			// the same file.
			BufferedReader br = new BufferedReader(new InputStreamReader(
					new FileInputStream(file)));
			String line;
			StringBuffer fileText = new StringBuffer();
			while ((line = br.readLine()) != null) {
				// replace with the new rows here
				if (line.contains("#EXT-X-KEY")) {
					int firstCharQuotePosn = line.indexOf("\"");
					int secondCharQuotePosn = line.indexOf("\"",
							firstCharQuotePosn + 1);

					String firstHalf = line
							.substring(0, firstCharQuotePosn + 1);
					String secondHalf = line.substring(secondCharQuotePosn);
					String uriString = line.substring(firstCharQuotePosn + 1,
							secondCharQuotePosn);
					int uriStringPosOfvocDir = uriString.indexOf(sourcePath);

					String keyString = uriString.substring(uriStringPosOfvocDir
							+ sourcePath.length());
					fileText.append(firstHalf);
					fileText.append(keyString);
					fileText.append(secondHalf);

				} else if (line.contains("localhost")) {
					// Any other line mentioning localhost, typically a segment URL, is cut down to
					// the text after sourcePath.
					int uriStringPosOfvocDir = line.indexOf(sourcePath);

					String fragments = line.substring(uriStringPosOfvocDir
							+ sourcePath.length());
					fileText.append(fragments);
				} else {
					fileText.append(line);
				}
				fileText.append("\n");
			}

			br.close();
			out = new BufferedWriter(new FileWriter(file));
			out.write(fileText.toString());
			out.flush();
			// True means the file was rewritten. A missing file or any exception gives false.
			return true;

		} catch (Exception ex) {
			Logger.e("AnaServiceUtil Exception normalizing the manifest of migrated content "
					+ ex);
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {

			}
		}
		return false;
	}

	public static void downloadProviderManifest(final Context context,
			ArrayList<AnaDownloadPrefs> prefList) {

		final JSONArray jsonArray = new JSONArray();
		final ArrayList<String> downloadNowList = new ArrayList<String>();
		final ArrayList<AnaDownloadPrefs> downloadLaterList = new ArrayList<AnaDownloadPrefs>();

		// Each preference with a content id is handled on its own, and an exception on one is
		// printed without stopping the others.
		for (AnaDownloadPrefs prefs : prefList) {

			String contentId = prefs.getContentId();
			String providerId = prefs.getProvider();
			JSONObject jsonObject = new JSONObject();
			try {

				if (!TextUtils.isEmpty(contentId)) {

					AnaFeedItem alreadyExists = AnaFeedController
							.getAnaFeedItemFromContentId(context, contentId);
					if (!prefs.isDownloadForLater()) {
						downloadLaterList.add(prefs);
					}

					AnaFeedItem feedItem = prefs.getFeedItem();
					// The preference's feed item, created if absent, carries the requested cache
					// duration, storage preference, quality and availability time into the insert
					// or update below.
					if (feedItem == null) {
						feedItem = new AnaFeedItem();
						prefs.setFeedItem(feedItem);
					}
					feedItem.setMaxDurationToCache(prefs
							.getMaxDurationToCache());
					feedItem.setStoragePreference(prefs.getStoragePreference());
					feedItem.setPreferredQuality(prefs.getQualityAsInteger());
					feedItem.setAvailabilityTS(prefs.getAvailabilityTS());
					// An unknown content id is inserted as a new feed, with content id and
					// provider filled from the preference when blank. It is re-read to learn its
					// generated id, and marked for download unless it is download-for-later.
					if (alreadyExists == null) {
						if (TextUtils.isEmpty(feedItem.getContentId())) {
							feedItem.setContentId(prefs.getContentId());
						}
						if (TextUtils.isEmpty(feedItem.getProvider())) {
							feedItem.setProvider(prefs.getProvider());
						}
						if (AnaFeedController.insertFeedItem(context,
								feedItem, prefs.isDownloadForLater())) {
							alreadyExists = AnaFeedController
									.getAnaFeedItemFromContentId(context,
											contentId);

							/**
							 * Mark the newly added feed for download
							 *
							 */
							if (!prefs.isDownloadForLater()) {

								AnaFeedController.markForDownload(context,
										new String[] { alreadyExists.getId() });
							}
						}
					} else {
						/**
						 * If content download or cache has been initiated then
						 * there is no need to update anything on the feed item
						 *
						 */
						if (alreadyExists.getDownloadInitiateTimestamp() <= 0) {
							// this is update call
							int maxDuration = prefs.getMaxDurationToCache() <= 0 ? 0
									: prefs.getMaxDurationToCache();
							ContentValues contentValues = new ContentValues();
							if ((maxDuration == 0)
									|| (maxDuration > alreadyExists
											.getMaxDurationToCache())) {
								contentValues.put(
										"maxdurationtocache",
										maxDuration);
							}
							contentValues.put(
									"storagePreference",
									prefs.getStoragePreference().name());
							contentValues
									.put("preferredquality",
											feedItem.getPreferredQuality());
							if(prefs.isDownloadForLater()){
								contentValues.put("availability_ts",
										feedItem.getAvailabilityTS());
							}
							// If the existing item is in the DFL queue, reset the flag.
							if((alreadyExists.isSyncPendingForDFL())&&(!prefs.isDownloadForLater())){
								contentValues.put(
										"syncPending",
										1);
								contentValues.put(
										"availability_ts",
										0);
							}
							context.getContentResolver()
									.update(AnaProviderContract.CONTENT_URI_FEEDS,
											contentValues,
											"_id=?",
											new String[] { alreadyExists
													.getId() });

						}
					}
					// The item is re-read so that the checks below see the rows just inserted or
					// updated.
					alreadyExists = AnaFeedController
							.getAnaFeedItemFromContentId(context, contentId);
					jsonObject.put("contentId", contentId);
					if (!TextUtils.isEmpty(providerId)) {
						jsonObject.put("providerId", providerId);
					}

					/**
					 * feeds that are missing or still pending sync are
					 * requested from the server
					 */
					if ((alreadyExists == null)
							|| (alreadyExists.isSyncPending())) {

						jsonArray.put(jsonObject);
						continue;
					}

					/**
					 * Since the feed item exists just go ahead and update the
					 * download preferences, and mark it for download preferably
					 */
					int maxDuration = prefs.getMaxDurationToCache() <= 0 ? 0
							: prefs.getMaxDurationToCache();
					if ((maxDuration == 0)
							|| (maxDuration > alreadyExists
							.getMaxDurationToCache())) {
						ContentValues contentValues = new ContentValues();
						contentValues.put(
								"maxdurationtocache",
								maxDuration);

						context.getContentResolver().update(
								AnaProviderContract.CONTENT_URI_FEEDS,
								contentValues,
								"_id=?",
								new String[] { alreadyExists.getId() });

					}

					switchFeedStream(context, alreadyExists,
							prefs.getQualityAsInteger());

					if (!prefs.isDownloadForLater()) {
						downloadNowList.add(alreadyExists.getId());
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		// If any item needs the server, the manifest fetch runs on a new thread and receives both
		// lists, and no download is started here. Otherwise the download-now ids go straight to
		// downloadFeeds, even when that list is empty.
		if (jsonArray.length() != 0) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					RestWrapper wrapper = new RestWrapper(context);
					wrapper.fetchProviderManifest(jsonArray,
							downloadLaterList, downloadNowList, true, false,
							null);
				}
			}).start();
		} else {
			String[] feedArray = downloadNowList.toArray(new String[downloadNowList.size()]);
			VocService.createVocService(context).downloadFeeds(feedArray);
		}
	}


	static void updateStoragePreference(Context context,
			StoragePreference preference, String feedId) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("storagePreference",
				preference.name());
		context.getContentResolver().update(
				Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString()
						+ "/" + feedId), contentValues, null, null);
	}

	public static void syncContentIds(final Context context,
			final ArrayList<String> contentIds, String providerId, final VocService.VocAysncResponseHandler handler) {
		SharedPreferences preference = AnaUtils
				.getSDKSharedPreferences(context);
		// Syncs are throttled by the stored provider manifest time. 2 * 60 * 60 * 1000 is
		// 7,200,000 ms, so a call less than two hours after that stamp is refused. The stamp is
		// not written in this method.
		long lastModifiedTimeStamp = preference.getLong(
				"provider_manifest_ts", 0L);

		if (System.currentTimeMillis() - lastModifiedTimeStamp >= 2 * 60 * 60 * 1000) {
			final JSONArray jsonArray = new JSONArray();
			for (String contentId : contentIds) {

				JSONObject jsonObject = new JSONObject();
				try {

					// Empty content ids are skipped. If every id was empty, the handler gets the
					// -1 error on the calling thread.
					if (!TextUtils.isEmpty(contentId)) {
						jsonObject.put("contentId", contentId);
						if (!TextUtils.isEmpty(providerId)) {
							jsonObject.put("providerId", providerId);
						}

						jsonArray.put(jsonObject);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (jsonArray.length() != 0) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						RestWrapper wrapper = new RestWrapper(context);
						wrapper.fetchProviderManifest(jsonArray,
								null, null, false, true, handler);
					}
				}).start();
			} else {
				Bundle args = new  Bundle();
				args.putString("error_message", "No content ids to sync");
				handler.send(-1, args);
			}
		} else {
			Bundle args = new  Bundle();
			args.putString("error_message", "Sync content ids called within interval");
			handler.send(-1, args);
		}
	}

	public static boolean parseFeedJSONAndUpdateDb(Context context,
			JSONObject jsonObject) {

		VocFeedContentParser vocFeedContentParser = new VocFeedContentParser(context);
		try {
			// False is returned only when saveFeedJson throws a JSONException.
			vocFeedContentParser.saveFeedJson(jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public static void updateLastFgTs(Context sdkContext, long time) {
		SharedPreferences userSettings = AnaUtils
				.getSDKSharedPreferences(sdkContext);
		SharedPreferences.Editor editor = userSettings.edit();
		// Stores the caller's time as given under last_fg_ts; no clock is read here.
		editor.putLong("last_fg_ts", time);
		editor.apply();
	}

	public static HashMap<String, AnaContentSource> getContentSources(Context context) {

		HashMap<String, AnaContentSource> sources = new HashMap<String, AnaContentSource>();
		Cursor cursor = context.getContentResolver().query(
				AnaProviderContract.CONTENT_URI_SOURCES, null, null, null,
				null);

		if (cursor != null) {
			cursor.moveToFirst();


			// The map is keyed by source id, so a later row with the same id replaces an earlier
			// one.
			while (cursor.isAfterLast() == false) {
				AnaContentSource source = new AnaContentSource(cursor);
				sources.put(source.getId(), source);
				cursor.moveToNext();
			}

			cursor.close();
		}
		return sources;

	}

	public static void updateProviderList(final Context context, final JSONArray providerArray) {
		String existingContentSource;
		// Mark-and-sweep: every local source starts in the map, each source from the server is
		// upserted and removed from it, and whatever remains afterwards is deleted. A null array
		// skips the sweep, so nothing is deleted.
		HashMap<String, AnaContentSource> sources = getContentSources(context);


		if (providerArray != null) {
			for (int i = 0; i < providerArray.length(); i++) {
				JSONObject jObj = null;
				try {
					jObj = providerArray.getJSONObject(i);
					existingContentSource = upsertContentSource(context, jObj, sources);
					// When an entry has no name, "" is returned and removing it changes nothing. A
					// named entry whose upsert fails part way still returns its name, so that
					// source is kept.
					sources.remove(existingContentSource);

				} catch (JSONException e) {
					Logger.e("AnaServiceUtil: returned array not a valid json");
				}

			}
			deleteContentSources(context, sources);
		}

	}

	private static String upsertContentSource(Context context, JSONObject jObj,
			HashMap<String, AnaContentSource> sources) {
		String name = "";
		try {
			name = jObj.getString("name");
			// The server's "name" field becomes the row id, and "contentProvider" becomes the
			// stored display name.
			if (sources == null || !sources.containsKey(name)) {
				ContentValues cv = new ContentValues();
				String signInRequired = "";
				String signInUrl = "";
				if (jObj.has("signInURL")) {
					signInUrl = jObj.getString("signInURL");
				}
				if (jObj.has("signInRequired")) {
					signInRequired = jObj.getString("signInRequired");
				}
				cv.put("_id", jObj.getString("name"));
				// contentProvider, icons and autoSubscribe are required here. If any is missing,
				// the JSONException is caught below, no row is inserted, and the name is still
				// returned.
				cv.put("name", jObj.getString("contentProvider"));
				cv.put("thumbfile", jObj.getString("icons"));
				cv.put("subscribed", jObj.getBoolean("autoSubscribe"));
				cv.put("url", signInUrl);
				cv.put("signinrequired", signInRequired);
				if (jObj.has("authRequired")) {
					cv.put("urlAuthRequired", jObj.getBoolean("authRequired"));
				}
				if (jObj.has("description")) {
					cv.put("description", jObj.getString("description"));
				}
				if (jObj.has("language")) {
					cv.put("language", jObj.getString("language"));
				}
				context.getContentResolver().insert(
						AnaProviderContract.CONTENT_URI_SOURCES, cv);
			} else {
				ContentValues cv = new ContentValues();
				AnaContentSource source = sources.get(name);

				// For a known source only description and language are compared, ignoring case.
				// The update runs only if at least one of them changed.
				if (jObj.has("description") && !jObj.getString("description").
						equalsIgnoreCase(source.getDescription())) {
					cv.put("description", jObj.getString("description"));
				}
				if (jObj.has("language") && !jObj.getString("language").
						equalsIgnoreCase(source.getLanguage())) {
					cv.put("language", jObj.getString("language"));
				}
				if (cv.size() > 0) {
					context.getContentResolver().update(
							Uri.parse(AnaProviderContract.CONTENT_URI_SOURCES.toString()
									+ "/" + name), cv, null, null);
				}
			}

		} catch (Exception e) {
			Logger.e("AnaServiceUtil: Exception adding a content source");
		}
		return name;

	}

	private static void deleteContentSources(Context context,
			HashMap<String, AnaContentSource> sources) {
		// For each source left in the map, its source row and every feed row with that provider
		// are removed. Only database rows are touched here, not feed files.
		Set<String> keys = sources.keySet();
		for (String key : keys) {
			context.getContentResolver().delete(
					AnaProviderContract.CONTENT_URI_SOURCES,
					"_id = ?",
					new String[]{key});
			context.getContentResolver().delete(
					AnaProviderContract.CONTENT_URI_FEEDS,
					"provider = ?",
					new String[]{key});
		}
	}

	public static synchronized int removeExpiredDFLItemsFromQueue(Context context) {
		SharedPreferences preference = AnaUtils
				.getSDKSharedPreferences(context);
		// syncPending 2 marks download-for-later queue items here and in getQueuedDFLItemsCount.
		// Both methods are synchronized on the class and so share one lock.
		int maxPersistPeriod = preference.getInt(
				"max_persist_duration_dfl", AnaConstants.DEFAULT_MAX_PERSIST_DURATION_DFL);

		// The cutoff is the current time minus the stored number of hours times 3,600,000 ms; for
		// example, 24 hours gives 86,400,000 ms. Queued rows created before the cutoff are
		// deleted, and the deleted count is returned.
		long ageLimitToPurge =  System.currentTimeMillis() - maxPersistPeriod * 60 * 60 * 1000;
		return context.getContentResolver().delete(AnaProviderContract.CONTENT_URI_FEEDS,
				"syncPending=? AND creationtimestamp<?",
				new String[]{String.valueOf(2),
				String.valueOf(ageLimitToPurge)});
	}

	public static synchronized int getQueuedDFLItemsCount(Context context) {
		int count = 0;
		// The count URI returns a single row whose first column holds the count. A null or empty
		// cursor gives 0.
		Cursor cursor = context.getContentResolver().query(
				AnaProviderContract.CONTENT_URI_FEEDS_COUNT, null,
				"syncPending=?",
				new String[]{String.valueOf(2)}, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				count = cursor.getInt(0);
			}
			cursor.close();
		}
		return count;

	}
}
