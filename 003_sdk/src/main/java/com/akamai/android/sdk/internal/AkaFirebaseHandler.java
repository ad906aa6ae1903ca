/*
 * Subscribes or unsubscribes the app's Firebase Cloud Messaging topic, which is derived from the
 * license hash. It also drops a topic built from a source id. The SDK's enabled flag picks
 * subscribe or unsubscribe. A check by class name lets this run without the Firebase library
 * present.
 */
package com.akamai.android.sdk.internal;

import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.google.firebase.messaging.FirebaseMessaging;

public class AkaFirebaseHandler {

    private static final String TAG = "AkaSdkLogger-map";

    public static void subscribeToFCMTopic(String sourceId) {
        String newTopic;
        String oldTopic;
        String licenseHash = AkaSessionHandler.getLicenseHash();

        if (licenseHash.isEmpty()) {
            return;
        }

        // Example: hash "ab12" and source id "s9" give "topic-ab12" and "topic-s9". A null or
        // empty source id leaves oldTopic empty, so no extra unsubscribe happens.
        newTopic = "topic-" + licenseHash;
        oldTopic = "";

        if (sourceId != null && !sourceId.isEmpty()) {
            oldTopic = "topic-" + sourceId;
        }

        if (!TextUtils.isEmpty(newTopic)) {
            try {
                // Checking by name first means a missing library is logged instead of failing when
                // FirebaseMessaging is resolved.
                if (isClass("com.google.firebase.messaging.FirebaseMessaging")) {
                    FirebaseMessaging messaging = FirebaseMessaging.getInstance();
                    final boolean subscribe = AkaSessionHandler.isEnabled();
                    if (subscribe) {
                        messaging.subscribeToTopic(newTopic);
                        Logger.dd(TAG, "subsToFCMTopic success: " + newTopic);
                    } else {
                        messaging.unsubscribeFromTopic(newTopic);
                        Logger.dd(TAG, "unsubsToFCMTopic success: " + newTopic);
                    }

                    if (!oldTopic.isEmpty()) {
                        messaging.unsubscribeFromTopic(oldTopic);
                    }
                } else {
                    Logger.d(TAG, "subsToFCMTopic failed: " + newTopic + " : FirebaseMessaging not included");
                }
            } catch (Exception e) {
                Logger.d(TAG, "subsToFCMTopic failed: " + newTopic + " : " + e.getMessage());
            } catch (NoSuchMethodError e) {
                Logger.e(TAG, e.getLocalizedMessage());
                Logger.e(TAG, "Subscription Failed. Use the firebase-messaging libraries from version 17.3.4");
            }
        }
    }

    public static boolean isClass(String className) {
        try {
            Class.forName(className);
        } catch (ClassNotFoundException e) {
            return false;
        }
        return true;
    }
}
