package com.akamai.android.sdk.internal;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;

import com.akamai.android.sdk.Logger;

import java.util.List;

/**
 * Builds the SDK status broadcasts; each intent carries the app's package name as its category so
 * only that app's receivers match.
 */
public class AnaStatusHelper {

    /**
     * Broadcast to indicate that SDK is starting a new sync
     * <p>
     * The caller app can listen to this broadcast in its BroadcastReceiver implementation
     * and take any necessary action.
     * </p>
     *
     * @param context Application context
     * @return Intent used for SDK event broadcast
     */
    public static Intent createCacheSyncStartIntent(Context context) {
        Intent syncStatus = new Intent();
        // The package-name category limits matching to receivers in this app.
        syncStatus.addCategory(context.getPackageName());
        syncStatus.setAction("com.akamai.android.sdk.ACTION_VOC_STATUS");
        syncStatus.putExtra("com.akamai.android.sdk.ACTION_VOC_STATUS.SYNC_START",
                true);
        // Must run after action and category are set, since the receiver lookup resolves against
        // them.
        setReceiverComponent(context, syncStatus);
        return syncStatus;
    }

    /**
     * Broadcast to indicate that SDK has completed a sync.
     * <p>
     * The caller app can listen to this broadcast in its
     * BroadcastReceiver implementation
     * and take any necessary action.
     * </p>
     *
     * @param context context - Application context
     * @return Intent used for SDK event broadcast
     */
    public static Intent createCacheSyncDoneIntent(Context context) {
        Intent syncStatus = new Intent();
        syncStatus.addCategory(context.getPackageName());
        syncStatus.setAction("com.akamai.android.sdk.ACTION_VOC_STATUS");
        syncStatus.putExtra("com.akamai.android.sdk.ACTION_VOC_STATUS.SYNC_DONE",
                true);
        setReceiverComponent(context, syncStatus);
        return syncStatus;
    }

    /**
     * Builds an new intent to notify the receiver of new sync activity.
     * <p>
     * The intent extra "com.akamai.android.sdk.ACTION_VOC_STATUS.NEW_FEEDS" carries the
     * number of new feeds.
     * </p>
     *
     * @param context Application context
     * @param feedCount Number of new feeds at the end of the sync
     * @return Intent
     */
    public static Intent createNewContentIntent(Context context, int feedCount) {
        Intent statusIntent = new Intent();
        statusIntent.addCategory(context.getPackageName());
        statusIntent.setAction("com.akamai.android.sdk.ACTION_VOC_STATUS");
        statusIntent.putExtra("com.akamai.android.sdk.ACTION_VOC_STATUS.NEW_FEEDS", feedCount);
        setReceiverComponent(context, statusIntent);
        return statusIntent;
    }

    /**
     * Builds an new intent to notify the receiver of new sync activity.
     * <p>
     * The String Array extra "com.akamai.android.sdk.ACTION_VOC_STATUS.NEW_FEED_IDS" contains
     * the list of ids of the newly added feeds.
     * </p>
     *
     * @param context Application context
     * @param newFeedIds New feed Ids list in String format
     * @return Intent
     */
    public static Intent createNewContentIntent(Context context, List<String> newFeedIds) {
        Intent statusIntent = new Intent();
        statusIntent.addCategory(context.getPackageName());
        statusIntent.setAction("com.akamai.android.sdk.ACTION_VOC_STATUS");
        statusIntent.putExtra("com.akamai.android.sdk.ACTION_VOC_STATUS.NEW_FEED_IDS",
                newFeedIds.toArray(new String[0]));
        setReceiverComponent(context, statusIntent);
        return statusIntent;
    }

    /**
     * Builds a broadcast intent to provide policy compliance status.
     * <p>
     * The intent extra "com.akamai.android.sdk.ACTION_VOC_STATUS.POLICY" carries the
     * policy compliance status.
     * </p>
     *
     * @param context Application context
     * @param policyInfo Policy compliance status
     * @return Intent
     */
    public static Intent createPolicyResultIntent(Context context, int policyInfo) {
        Intent statusIntent = new Intent();
        statusIntent.addCategory(context.getPackageName());
        statusIntent.setAction("com.akamai.android.sdk.ACTION_VOC_STATUS");
        statusIntent.putExtra("com.akamai.android.sdk.ACTION_VOC_STATUS.POLICY", policyInfo);
        setReceiverComponent(context, statusIntent);
        return statusIntent;
    }

    public static Intent createUnregisterIntent(Context context) {
        Intent statusIntent = new Intent();
        statusIntent.addCategory(context.getPackageName());
        statusIntent.setAction("com.akamai.android.sdk.ACTION_VOC_STATUS");
        statusIntent.putExtra("com.akamai.android.sdk.ACTION_VOC_UNREGISTER", true);
        setReceiverComponent(context, statusIntent);
        return statusIntent;
    }

    public static Intent createManifestDownloadedIntent(Context context) {
        Intent statusIntent = new Intent();
        statusIntent.addCategory(context.getPackageName());
        statusIntent.setAction("com.akamai.android.sdk.ACTION_VOC_STATUS");
        statusIntent.putExtra("com.akamai.android.sdk.ACTION_VOC_MANIFEST_DOWNLOAD", true);
        setReceiverComponent(context, statusIntent);
        return statusIntent;
    }

    public static Intent createMoveProgressIntent(Context context, int progress) {
        Intent statusIntent = new Intent();
        statusIntent.addCategory(context.getPackageName());
        statusIntent.setAction("com.akamai.android.sdk.ACTION_VOC_STATUS");
        statusIntent.putExtra("com.akamai.android.sdk.ACTION_VOC_CACHE_MOVE", progress);
        setReceiverComponent(context, statusIntent);
        return statusIntent;
    }

    public static Intent createCongestionStatusIntent(Context context, int congestion) {
        Intent statusIntent = new Intent();
        statusIntent.addCategory(context.getPackageName());
        statusIntent.setAction("com.akamai.android.sdk.ACTION_VOC_STATUS");
        statusIntent.putExtra("com.akamai.android.sdk.ACTION_VOC_CONG_STATUS", congestion);
        setReceiverComponent(context, statusIntent);
        return statusIntent;
    }

    public static Intent createDownloadStatusIntent(Context context, Bundle downloadStatusArray) {
        Intent statusIntent = new Intent();
        statusIntent.addCategory(context.getPackageName());
        // Unlike the other intents, this one uses its own action, so receivers must filter for it
        // separately.
        statusIntent.setAction("com.akamai.android.sdk.ACTION_VOC_DOWNLOAD_STATUS");
        statusIntent.putExtra("downloadStatus", downloadStatusArray);
        setReceiverComponent(context, statusIntent);
        return statusIntent;
    }

    public static Intent createRegistrationStatusIntent(Context context, Bundle registrationStatus) {
        Intent statusIntent = new Intent();
        statusIntent.addCategory(context.getPackageName());
        statusIntent.setAction("com.akamai.android.sdk.ACTION_VOC_STATUS");
        statusIntent.putExtra("com.akamai.android.sdk.ACTION_VOC_REGISTRATION_STATUS_BUNDLE", registrationStatus);
        setReceiverComponent(context, statusIntent);
        return statusIntent;
    }

    // In API >= 26, we can no longer send implicit broadcasts to Manifest registered broadcast receiver.
    // To support this, sending explicit intents to broadcasts with the Component name.
    private static void setReceiverComponent(Context context, Intent intent){
        try {
            // Explicit components are only needed from API 26 on; older platforms deliver the
            // implicit broadcast unchanged.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PackageManager pm = context.getPackageManager();

                try {
                    ApplicationInfo appinfo = pm.getApplicationInfo(context.getPackageName(), 0);
                    // Apps still targeting below 26 keep the implicit broadcast, since the
                    // restriction applies by target SDK.
                    if(appinfo!= null && appinfo.targetSdkVersion <26){
                        return;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // If the package cannot be read, the code falls through and still tries to set
                    // the component.
                    Logger.d("Package not found ",  e);
                }

                // Resolved against the intent's action and category within this app's package, so
                // only matching receivers of this app are returned.
                Intent query = new Intent(intent);
                query.setPackage(context.getPackageName());
                List<ResolveInfo> statusReceivers = pm.queryBroadcastReceivers(query, 0);
                if (statusReceivers != null && !statusReceivers.isEmpty()) {
                    if (statusReceivers.size() > 1) {
                        Logger.d("Multiple VocStatusReceivers, Expecting only one Receiver of the type");
                    }
                    // Only the first match gets the broadcast; any additional receivers are
                    // skipped.
                    ActivityInfo receiverInfo = statusReceivers.get(0).activityInfo;
                    if (receiverInfo != null)
                        intent.setComponent(new ComponentName(receiverInfo.applicationInfo.packageName, receiverInfo.name));
                }
            }
        }catch(Exception e){
            Logger.d("Error extracting component name ", e);
        }
    }
}
