/*
 * Routes Firebase Cloud Messaging callbacks into the SDK. A data message that carries the
 * "com.akamai.vocsdk" key has that key's value handed to AnaCacheService as PREPARE_SYNC work, and
 * any other message is ignored. A token refresh writes to the SDK shared preferences only while
 * the VocService registration status is active. An app with its own FirebaseMessagingService can
 * forward its callbacks to the two static methods, and the instance overrides here do the same
 * with the application context.
 */
package com.akamai.android.sdk.internal;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.VocService;
import com.akamai.android.sdk.util.AnaUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MapMessagingService extends FirebaseMessagingService {

    /**
     * If application extends  {@link com.google.firebase.messaging.FirebaseMessagingService}
     * Please add following lines to the derived class:
     *
     * @Override
     * public void onMessageReceived(@NonNull RemoteMessage message) {
     * MapMessagingService.onFBMessageReceived(getApplicationContext(), message);
     * }
     * <p>
     * {@Override}
     * public void onNewToken(@NonNull String fcmToken) {
     * MapMessagingService.onNewFBToken(getApplicationContext(), fcmToken);
     * }
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        onFBMessageReceived(getApplicationContext(), message);
    }

    @Override
    public void onNewToken(String fcmToken) {
        onNewFBToken(getApplicationContext(), fcmToken);
    }

    /**
     * Builds an explicit intent for AnaCacheService with the given action and enqueues it. The
     * payload extra is attached only when data is non-empty, so a null or empty data string sends
     * the action alone.
     */
    private static void startCacheService(Context context, String action, String data) {
        final Intent intent = new Intent(context, AnaCacheService.class);
        intent.setAction(action);
        if (!TextUtils.isEmpty(data)) {
            intent.putExtra("com.akamai.vocsdk", data);
        }
        AnaCacheService.enqueueWork(context, intent);
    }

    public static void onFBMessageReceived(Context context, RemoteMessage message) {
        String data = "";
        Map<String, String> msgData = message.getData();
        Logger.d("MapMessagingService onMessageReceived: " + msgData.toString());
        // A message without the SDK key belongs to the host app or another sender, so it returns
        // here without queuing any work.
        if (msgData.isEmpty() || !msgData.containsKey("com.akamai.vocsdk")) {
            Logger.dd("MapMessagingService: " + "Not a sdk Fcm, skipping");
            return;
        }

        // The value may be an empty string, for example {"com.akamai.vocsdk": ""}; PREPARE_SYNC is
        // still enqueued, but without the extra.
        data = msgData.get("com.akamai.vocsdk");
        Logger.dd("MapMessagingService: " + "Fcm rcv Prepare sync " + data);
        startCacheService(context,
                "com.akamai.anaina.PREPARE_SYNC", data);
    }

    /**
     * Reads the registration status through a new VocService. When registration is inactive,
     * nothing is stored. When it is active, the value stored under "registration_id" comes from
     * AnaUtils.getVocId, and the token argument is only logged. apply() writes the preference
     * asynchronously.
     */
    public static void onNewFBToken(Context context, String token) {
        Logger.d("MapMessagingService onNewToken: " + token);
        VocService vocService = VocService.createVocService(context);
        if (vocService.getRegistrationStatus().isActive()) {
            final String theToken = AnaUtils.getVocId(context);
            AnaUtils.getSDKSharedPreferences(context).edit()
                    .putString("registration_id", theToken).apply();
        }
    }
}
