/*
 * Receives the SDK's ACTION_VOC_STATUS broadcasts and dispatches each one to an overridable hook,
 * chosen by which extra the intent carries. onReceive checks the extras in a fixed order and calls
 * only the hook for the first key present, passing that extra's value or a fallback default. Each
 * hook's default body only writes a debug line through Logger, so subclasses override the hooks
 * they need.
 */
package com.akamai.android.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * This is a broadcast receiver implementation to receive status and notifications
 * from Akamai SDK. 
 * 
 * Akamai client app can override this class to receive status for various operations 
 * or notifications.
 *
 */
public class VocStatusReceiver extends BroadcastReceiver {
    private final String logTag = "VocStatusReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Intents with any other action are ignored.
		if(intent.getAction().equals("com.akamai.android.sdk.ACTION_VOC_STATUS")){
			// Only the first matching extra is handled: an intent carrying both SYNC_START and
			// SYNC_DONE reaches onCacheSynchStart alone.
			if (intent.hasExtra("com.akamai.android.sdk.ACTION_VOC_STATUS.SYNC_START")) {
				onCacheSynchStart(context);
			} else if (intent.hasExtra("com.akamai.android.sdk.ACTION_VOC_STATUS.SYNC_DONE")) {
				onCacheSynchDone(context);
			} else if (intent.hasExtra("com.akamai.android.sdk.ACTION_VOC_STATUS.NEW_FEEDS")) {
				// The count falls back to 0 when the extra holds no int.
				onNewContentAvailable(context, intent.getIntExtra("com.akamai.android.sdk.ACTION_VOC_STATUS.NEW_FEEDS",0));
			} else if (intent.hasExtra("com.akamai.android.sdk.ACTION_VOC_STATUS.POLICY")) {
				// Falls back to POLICY_OK, so a wrongly typed extra reports status 0 to the
				// failure hook.
				onPolicyStatusFailure(context, intent.getIntExtra("com.akamai.android.sdk.ACTION_VOC_STATUS.POLICY",
								VocPolicyStatus.POLICY_OK));
			} else if (intent.hasExtra("com.akamai.android.sdk.ACTION_VOC_UNREGISTER")) {
				onUnregisterFromServer(context);
			} else if (intent.hasExtra("com.akamai.android.sdk.ACTION_VOC_MANIFEST_DOWNLOAD")) {
				onManifestDownloaded(context);
			} else if (intent.hasExtra("com.akamai.android.sdk.ACTION_VOC_STATUS.NEW_FEED_IDS")) {
				// Calls the String[] overload, which receives null if the extra is not a string
				// array.
				onNewContentAvailable(context,intent.getStringArrayExtra("com.akamai.android.sdk.ACTION_VOC_STATUS.NEW_FEED_IDS"));
			} else if (intent.hasExtra("com.akamai.android.sdk.ACTION_VOC_CACHE_MOVE")) {
				onCacheMoveProgress(context,intent.getIntExtra("com.akamai.android.sdk.ACTION_VOC_CACHE_MOVE", 0));
			} else if (intent.hasExtra("com.akamai.android.sdk.ACTION_VOC_CONG_STATUS")) {
				// Falls back to -1, which VocNetworkQualityStatus.valueOf turns into "NA".
				onNetworkQualityStatus(context,intent.getIntExtra("com.akamai.android.sdk.ACTION_VOC_CONG_STATUS", -1));
			} else if (intent.hasExtra("com.akamai.android.sdk.ACTION_VOC_REGISTRATION_STATUS_BUNDLE")) {
                // Status and message come inside a nested Bundle; a missing flag reads as false
                // and a missing message as null.
                Bundle bundle = intent.getBundleExtra("com.akamai.android.sdk.ACTION_VOC_REGISTRATION_STATUS_BUNDLE");
                onRegistrationStatus (context,bundle.getBoolean("com.akamai.android.sdk.ACTION_VOC_REGISTRATION_STATUS",false),
                            bundle.getString("com.akamai.android.sdk.ACTION_VOC_REGISTRATION_STATUS_MESSAGE"));
			}
		}
	}


    /**
	* 
	* @param context
	* @param failureStatus
	*            one of the {@link VocPolicyStatus} codes
	*
	*/
	protected void onPolicyStatusFailure(Context context, int failureStatus) {
        Logger.d("VocStatusReceiver:  onPolicyStatusFailure "+failureStatus);

	}

	/**
	 * @param context
	 */
	protected void onCacheSynchStart(Context context) {
        Logger.d("VocStatusReceiver:  onCacheSynchStart ");
	}

	/**
	 * @param context
	 */
	protected void onCacheSynchDone(Context context) {
        Logger.d("VocStatusReceiver:  onCacheSynchDone ");
	}

	/**
	* 
	* @param newItemsCount
	*/
	protected void onNewContentAvailable(Context context, int newItemsCount) {
        Logger.d("VocStatusReceiver:  onNewContentAvailable "+newItemsCount);
	}
	
	/**
	* 
	* @param feedIds
	*/
	protected void onNewContentAvailable(Context context, String[] feedIds) {
        Logger.d("VocStatusReceiver:  onNewContentAvailable "+feedIds);
	}
	
	/**
	* 
	* @param context
	* @param feedId
	* @param feedIds
	*/
	protected void onPurgeStatus (Context context, String feedId, String[] feedIds) {
        Logger.d("VocStatusReceiver:  onPurgeStatus "+feedId + " " + feedIds);
	}
	
	protected void onUnregisterFromServer(Context context) {
        Logger.d("VocStatusReceiver:  On Unregister");
	}

	protected void onManifestDownloaded(Context context) {
        Logger.d("VocStatusReceiver:  On Manifest Downloaded");
	}

	protected void onCacheMoveProgress(Context context,int percentCompleted) {
        // The default logs no percentage; override this to use percentCompleted.
        Logger.d("VocStatusReceiver:  On Cache Move Progress");
	}

	protected void onCongestionStatus(Context context,int congestionStatus) {
        Logger.d("VocStatusReceiver:  On onCongestionStatus "+congestionStatus);
	}

	/**
	 * VocNetworkQualityStatus.valueOf maps the value to text, for example 1 to "GOOD" and any
	 * unknown value to "NA".
	 */
	protected void onNetworkQualityStatus(Context context,int congestionStatus) {
        Logger.d("VocStatusReceiver:  On onNetworkQuality "+congestionStatus);
	}
	
	protected void onRegistrationStatus(Context context,boolean registrationStatus,String message)
	{
        // The default logs neither the status nor the message.
        Logger.d("VocStatusReceiver:  On onRegistrationStatus ");
	}
}
