/*
 * Runs one content update pass and related config refreshes. downloadContent first checks segment
 * registration, then applyNotification refetches configuration and policy when their notification
 * timestamps differ from stored ones and downloads changed segment manifests, broadcasting when
 * any manifest arrived. prepare selects feed items from the provider, filters them by
 * subscription, priority and size policy, adds their children breadth-first, unhides them and
 * blocks until AnaDownloadManager finishes. onStatus refreshes only the configuration. These paths
 * share the SDK preference keys config_ts and policy_ts.
 */
package com.akamai.android.sdk.internal;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.VocScope;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.model.AnaContentSource;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

/** Updates config, policy and segment manifests, and downloads the queued feed items (and their thumbnails for web content).
 * 
 */
class WebContentDownloader extends AbstractContentDownloader {
	/**
	 * When true, prepare takes only top-level web-content items in the download-order clause,
	 * skips unsubscribed content sources and fetches thumbnails; otherwise it takes all top-level
	 * items not pending sync.
	 */
	boolean webContentOnly = false;

	WebContentDownloader(Context cntx, boolean webOnly) {
		super(cntx, false);
		webContentOnly = webOnly;
	}
	
	@Override
	DownloadResult downloadContent(boolean forceUpdate,	String runMsg) {
		List<SegmentSubscription> segmentList = null;
		// forceUpdate forces the policy fetch, while this flag forces every manifest download and
		// stops stored manifest timestamps from being updated.
		boolean forcePolicyUpdate = forceUpdate;
		DownloadResult result = new DownloadResult();

		// Stays 2 when there are no pending segment changes and no registration; otherwise it is
		// the registration result.
		int regUpdate = checkSegmentChanges();
		
		Logger.d("AnaWebContentDownloader: regUpdate: " + describeResult(regUpdate));
		
		// Only a registration result of 1 skips the manifest pass and marks the registration as
		// failed; 0 also forces every subscribed segment's manifest to be fetched regardless
		// of its stored timestamp.
		if(regUpdate != 1){
			if (regUpdate == 0)
				forcePolicyUpdate = true;
			segmentList = getSubscribedSegments();
		}
		else{
			result.setRegistrationFailed(true);
		}

		// segmentList stays null when registration returned 1, so applyNotification updates config
		// and policy but downloads no manifests and leaves the manifestDownloaded flag unset.
		applyNotification(segmentList, forcePolicyUpdate,runMsg,forceUpdate, result);
		// The manifestDownloaded flag is set only when at least one segment manifest downloaded, so the
		// broadcast fires only after a real manifest fetch.
		if(result.getManifestDownloaded()){
			//Notify listener that manifest download is done.
			context.sendBroadcast(AnaStatusHelper.createManifestDownloadedIntent(context));
		}
		
		return result;
	}

	/**
	 * Runs only when prefetch is allowed; the caller's thread is blocked until all queued
	 * downloads finish.
	 */
	@Override
	protected void prepare() {
		if (AnaUtils.isPrefetchAllowed(context)) {
			policyManager.verifyDayUsageTimestamp();
			policyManager.dailyUsagePrefs();

			Cursor c;
			String featureListId = null;
			String selection;
			if (webContentOnly) {
				// Used as the sort order; it stays null in the other branch, leaving ordering to
				// the provider.
				featureListId = AnaUtils.getDownloadOrderClause(context);
				loadContentSources();
				selection = "scope='" + VocScope.WEBCONTENT.name() + "' and " + "parentid" +"=''";
			}
			else {
				// query for top-level items that are not pending sync
				selection = "parentid='' and syncPending=0";
			}
			c = context.getContentResolver().query(Uri.parse((AnaProviderContract.CONTENT_URI_FEEDS).toString()), null, selection, null, featureListId);
	
			// Children of accepted items are appended here, so all top-level items are considered
			// before any child.
			Queue<AnaFeedItem> itemQueue = new LinkedList<AnaFeedItem>();
			if (c != null) {
				if (c.moveToFirst()) {
					while (!c.isAfterLast()) {
						AnaFeedItem item = new AnaFeedItem(c);
						itemQueue.add(item);
						c.moveToNext();
					}
				}
				c.close();
			}
	
			LinkedHashMap<String, AnaFeedItem> itemsToDownload = new LinkedHashMap<String, AnaFeedItem>();
			int policyResult = policyManager.isDownloadPermitted();
			// Running total of accepted sizes; each check passes the total including the
			// candidate, e.g. accepted 30 and 50 with a 40 candidate checks 120.
			long aggregateSize = 0;
		
			if (policyResult == AnaDownloadPolicyManager.POLICY_OK) {
				boolean policyResultLogged = false;
				List<AnaFeedItem> thumbnailItems = new ArrayList<AnaFeedItem>();
				while (!itemQueue.isEmpty()) {
					AnaFeedItem item = itemQueue.remove();
					// Skips an item already accepted, as when two parents list the same child.
					if (!itemsToDownload.containsKey(item.getId())) {
						// check if it's ok to download
						if (webContentOnly) {
							AnaContentSource cs = contentSources.get(item.getProvider());
							// Items whose provider has no content source entry are kept; only an
							// explicitly unsubscribed source skips them.
							if (cs != null && cs.isSubscriptionStatus() == false) 
								continue;
						}
						
						if (!policyManager.isAcceptedPriority(item.getPriority())){
							continue;
						}
		
						// check if it's ok to download size-wise
						long itemSize = item.getSize();
			
						String mediaPath = VocUtils.getMediaPath(context, null);
						
						policyResult = policyManager.isDownloadPermittedForSize(aggregateSize+itemSize, item, mediaPath);
						
						if (policyResult == AnaDownloadPolicyManager.POLICY_OK) {
							aggregateSize += itemSize;
							String itemId = item.getId();
							itemsToDownload.put(itemId, item);
							if(webContentOnly){
								thumbnailItems.add(item);
							}

							String childId = item.getChildId();
							if (!TextUtils.isEmpty(childId)) {
								// Child ids are comma-separated; missing children and those
								// pending sync are not queued.
								for (String c_id : childId.split(",")) {
									AnaFeedItem childItem = AnaFeedController.getAnaFeedItem(context, c_id);
									if (childItem != null && !childItem.isSyncPending()) {
										itemQueue.add(childItem);
									}
								}
							}
						} else {
							// Only the first rejection in a pass is broadcast.
							if (!policyResultLogged) {
								policyResultLogged = true;
								context.sendBroadcast(AnaStatusHelper.createPolicyResultIntent(context, policyResult));
							}
							// A cell-priority rejection skips just that item; any other rejection
							// stops queueing, leaving policyResult at that rejection for the
							// cache-full check below.
							if(policyResult != AnaDownloadPolicyManager.POLICY_INVALID_PRIORITY_FOR_CELL){
								Logger.d("AnaWebContentDownloader: WebContent: Done queueing for download " + policyResult
										+ " size " + itemsToDownload.size());
								break;
							}
						}
					}
				}
				if(webContentOnly){
					downloadThumbnails(thumbnailItems);
				}
			} else {
				// The whole pass is denied before any item is examined, so nothing is queued.
				context.sendBroadcast(AnaStatusHelper.createPolicyResultIntent(context, policyResult));
			}
			Logger.d("AnaWebContentDownloader: WebContent: Queued for download  " + itemsToDownload.size() + ", policy  " + policyResult);
			if (!itemsToDownload.isEmpty()) {
				// policyResult is the last value set in the loop; the pruned id set is discarded.
				if (policyResult == AnaDownloadPolicyManager.POLICY_CACHE_FULL)
					getIds();
	
				List<String> fidList = new ArrayList<String>();
				fidList.addAll(itemsToDownload.keySet());
				ContentValues resourceReadyValues = new ContentValues();
				// Queued items are unhidden before their downloads start.
				resourceReadyValues.put("hidden", 0);
				context.getContentResolver().update(AnaProviderContract.CONTENT_URI_FEEDS, resourceReadyValues, 
							AnaProviderContract.getIdSelectionClause(fidList), null);
	
				AnaDownloadManager anaDownloadManager = AnaDownloadManager.getInstance(context);
				ExecutorService executor = downloadFeeds(anaDownloadManager, itemsToDownload);
				// Wait until the download is complete.
				try {
					// If the thread is interrupted, the wait ends early, the interrupt status is
					// lost, and clearFeeds still runs.
					executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
				} catch (InterruptedException e) {
					// Do nothing
				}
				anaDownloadManager.clearFeeds();
			}
			Logger.d("AnaWebContentDownloader: WebContent: Done");
		}
		else
			Logger.d("AnaWebContentDownloader: WebContent: prefetch not allowed");
	}

	/**
	 * Starts the downloads of the queued items; the returned executor ends when they are done.
	 */
	ExecutorService downloadFeeds(AnaDownloadManager anaDownloadManager, LinkedHashMap<String, AnaFeedItem> itemsToDownload) {
		// webContentOnly is passed through so the manager handles the web-content case.
		return anaDownloadManager.downloadGenericFeeds(itemsToDownload, webContentOnly);
	}

	protected Set<String> getIds(){
		// Starts pruning from an empty id set.
		return pruneCache(new HashSet<String>());
	}
	
	/**
	 * Returns true only when a manifest base path exists and segList is non-null.
	 */
	private boolean applyNotification(List<SegmentSubscription> segList, 
			boolean forcePolicyUpdate, String runMsg, boolean forceUpdate, DownloadResult result) {
		AnaNotificationData notificationData = new AnaNotificationData(runMsg);
		SharedPreferences sp = AnaUtils.getSDKSharedPreferences(context);
		String policyPath = sp.getString("policy_path", "");
		String configPath = sp.getString("config_path", "");
		
		SharedPreferences.Editor editor = sp.edit();
		
		long config_ts = notificationData.getConfigTimeStamp();
		long cached_config_ts = sp.getLong("config_ts", 0);
		// The stored config_ts changes only after a successful fetch, so a failed fetch is retried
		// on the next notification.
		if(config_ts > 0 && config_ts!=cached_config_ts && !TextUtils.isEmpty(configPath)){
			if(stateStore.fetchConfiguration(configPath)){
				editor.putLong("config_ts", config_ts);
			}
		}
	
		long policyUpdateTS = notificationData.getPolicyTimeStamp();
		// A forced fetch does not record policy_ts, so later notifications are still compared with
		// the old stored value.
		if (forceUpdate
				|| (policyUpdateTS > 0 && policyUpdateTS != sp.getLong("policy_ts", 0))) {
			if (!TextUtils.isEmpty(policyPath)) {
				JSONArray feedPolicy = stateStore.fetchPolicy(policyPath);
				if(feedPolicy!=null){
					storeFeedPolicy(feedPolicy);
					if(forceUpdate == false){
						editor.putLong("policy_ts", policyUpdateTS);
					}
				}
			}
		}
		// Applied before the manifest-path check, so config and policy timestamps persist even
		// when that check returns early.
		editor.apply();
		String manifestBasePath = sp.getString("manifest_path", "");
		if (TextUtils.isEmpty(manifestBasePath)) {
			Logger.e("AnaWebContentDownloader: manifest base path missing...");
			result.setManifestDownloaded(false);
			return false;
		}
		if (segList != null) {
			Logger.d("AnaWebContentDownloader: segmentList: " + segList);	
			boolean manifestOk = false;
			for (SegmentSubscription segmentSub : segList) {
				String segContainerName = segmentSub.segmentName;
				long manifest_ts = notificationData.getSegmentsTSMap(segContainerName);
				// For example, stored 100 and notified 120 downloads the manifest; equal values
				// skip it unless forced.
				if (forcePolicyUpdate || manifest_ts > segmentSub.timestamp) {
					// if version has changed, download manifest
					if (stateStore.downloadSegmentManifest(manifestBasePath, segContainerName, segmentSub.httpTs)) {
						manifestOk = true;
						if(forcePolicyUpdate == false){
							// setup a content value to update version
							ContentValues tsValue = new ContentValues();
							tsValue.put("timestamp", manifest_ts);
	
							// Update the timestamp for the current segment based on the version of the manifest
							String where = "sgmntsname=?";
							context.getContentResolver().update(
									AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION,
									tsValue, where, new String[] { segContainerName });
						}
					}
				}
			}
			// True when at least one segment manifest downloaded.
			result.setManifestDownloaded(manifestOk);
			return true;
		}
		
		return false;
	}

	private List<SegmentSubscription> getSubscribedSegments() {
		List<SegmentSubscription> segmentList = new ArrayList<WebContentDownloader.SegmentSubscription>();
		// Only rows with subscribed=1 are returned, in provider order.
		Cursor c = context.getApplicationContext().getContentResolver().query(Uri.parse((AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION).toString()),
				null, "subscribed=?", new String[] { "1" }, null);
		if (c != null) {
			if (c.moveToFirst()) {
				while (!c.isAfterLast()) {
					segmentList.add(new SegmentSubscription(c));
					c.moveToNext();
				}
			}
			c.close();
		}
		return segmentList;
	}
	
	private int checkSegmentChanges() {
		int regUpdate = 2;

		// Holding AnaCacheService.REGISTER_UPDATE_LOCK serializes this check with other code that
		// locks the same object.
		synchronized (AnaCacheService.REGISTER_UPDATE_LOCK) {
			SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(context);
			boolean isVocRegistered = isVocRegistered();
			// The presence of "segments_not_send" signals unsent subscription changes; its value
			// is not read.
			boolean isNewSegment = prefs.contains("segments_not_send");

			if (isNewSegment || isVocRegistered) {
				Map<String,SegmentSubscription> regSegmentsMap = new HashMap<String,SegmentSubscription>();
				if(isNewSegment){
					Logger.d("Change in segment subscription detected.");
					// Maps every subscription row, subscribed or not, by long segment name;
					// duplicate names keep the last row.
					Cursor c = context.getApplicationContext().getContentResolver().query(Uri.parse((AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION).toString()),
							null, null, null, null);
					if (c != null) {
						if (c.moveToFirst()) {
							while (!c.isAfterLast()) {
								SegmentSubscription ss = new SegmentSubscription(c);
								regSegmentsMap.put(ss.segmentLongName, ss);
								c.moveToNext();
							}
						}
						c.close();
					}
				}
				regUpdate = stateStore.registerUpdate(true, regSegmentsMap, isVocRegistered,
						isNewSegment, false);
			}
		}
		return regUpdate;
	}
	
	private void storeFeedPolicy(JSONArray feedPolicy) {
		// A null or empty policy leaves stored rows untouched; otherwise all rows are deleted and
		// replaced.
		if (feedPolicy != null && feedPolicy.length() > 0) {
			context.getContentResolver().delete(AnaProviderContract.CONTENT_URI_FEED_POLICY, null, null);
			
			new VocPolicyController().storePolicy(context, feedPolicy);
		}
	} 

	/**
	 * Snapshot of one subscription row; subscribed is true only for the value 1.
	 */
	static class SegmentSubscription {
		String segmentName, segmentLongName;
		String httpTs;
		long timestamp;
		boolean subscribed;
	
		SegmentSubscription(Cursor c) {
			segmentName = c.getString(c.getColumnIndex("sgmntsname"));
			segmentLongName = c.getString(c.getColumnIndex("sgmntlname"));
			httpTs = c.getString(c.getColumnIndex("httpts"));
			timestamp = c.getLong(c.getColumnIndex("timestamp"));
			subscribed = c.getInt(c.getColumnIndex("subscribed")) == 1;
		}
		
		@Override
		public String toString() {
			return segmentLongName;
		}
	}

	/**
	 * With a notification, fetches config when its timestamp is positive and differs from
	 * config_ts; without one, fetches when more than 86400000 ms (24 hours) have passed since
	 * lastconfigupdate_ts, e.g. a stored 0 always fetches.
	 */
	@Override
	protected void onStatus(String notification) {
		SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(context);
		boolean doDownload;
		long config_ts = 0;
		
		if (!TextUtils.isEmpty(notification)) {
			AnaNotificationData notificationData = new AnaNotificationData(notification);
			config_ts = notificationData.getConfigTimeStamp();
			long cached_config_ts = prefs.getLong("config_ts", 0);
			doDownload = config_ts > 0 && config_ts != cached_config_ts;
		} else {
			long lastUpdateTS = prefs.getLong("lastconfigupdate_ts", 0);
			doDownload = System.currentTimeMillis() - lastUpdateTS > 86400000L;
		}
		
		if (doDownload) {
			String configPath = prefs.getString("config_path", "");
			// In the no-notification branch config_ts is 0, so nothing is written even after a
			// successful fetch.
			if(!TextUtils.isEmpty(configPath) && stateStore.fetchConfiguration(configPath) && config_ts != 0){
				SharedPreferences.Editor editor = prefs.edit();
				editor.putLong("config_ts", config_ts);
				editor.apply();
			}
		}
	}
}
