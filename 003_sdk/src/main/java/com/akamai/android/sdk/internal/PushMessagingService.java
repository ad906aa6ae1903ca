package com.akamai.android.sdk.internal;

import android.content.Context;

import androidx.annotation.Keep;

import com.akamai.android.annotations.PublicApi;
import com.akamai.android.sdk.Logger;

import java.util.Map;

/**
 * <p>MAP Message Service handles push messages received through the FCM service.</p>
 *
 * <p>When a message carrying the SDK notification key is received, onPushMessageReceived passes its payload
 * to the AkaBackgroundService, which performs a full sync. Other messages are skipped.</p>
 *
 */
@PublicApi
@Keep
public class PushMessagingService {

    private static final String LOG_TAG = "PushMessagingService";
    /**
     * Holds the most recent message passed in, whether or not it carried the SDK key; null until
     * the first call.
     */
    private static Map<String, String> mFirebaseMessage;

    /**
     * Callback for a push message received from the server. A message carrying the SDK key triggers
     * the SDK to perform a full sync.
     * This API should be called during APP onMessageReceived() API event.
     *
     *  <blockquote>
     *  <h3>Parameters</h3>
     *  <p><i>data</i> Contains the Map&lt;String, String&gt;</p>
     * </blockquote>
     */

    @PublicApi
    @Keep
    public static void onPushMessageReceived(Context context, Map<String, String> data){
        // The data map must not be null, since it is logged and stored before any check.
        String data1 = "";
        Logger.d(LOG_TAG + " onMessageReceived: " + data.toString());
        mFirebaseMessage = data;
        // Only messages with the SDK key start a full sync; the key's value, possibly null, is
        // passed through as the payload.
        if (!data.isEmpty() && data.containsKey(AnaNotificationData.NOTIFICATION_KEY)) {
            data1 = data.get(AnaNotificationData.NOTIFICATION_KEY);
            Logger.dd(LOG_TAG + ": Fcm rcv Prepare sync " + data1);
            AkaBackgroundService.getInstance(context).performFullSync(context, data1);
        } else {
            Logger.dd(LOG_TAG + ": Not a sdk Fcm, skipping");
        }
    }

    @PublicApi
    @Keep
    public static Map<String, String> getFireBaseMessage() {
        return mFirebaseMessage;
    }

}
