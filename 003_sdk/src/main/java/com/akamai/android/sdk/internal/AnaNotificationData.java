package com.akamai.android.sdk.internal;

import android.text.TextUtils;

import com.akamai.android.sdk.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class AnaNotificationData {

    private long configTimeStamp = 0l;
    public static final String NOTIFICATION_KEY = "mapsdk";
    private static final String CONFIG_DATA = "configuration";

    /**
     * A null, empty or malformed payload, or one without a non-null "configuration" entry, leaves
     * the timestamp at 0 rather than throwing.
     */
    AnaNotificationData(String payload) {

        try {
            if (!TextUtils.isEmpty(payload)) {
                JSONObject json = new JSONObject(payload);
                if (json.has(CONFIG_DATA) && !json.isNull(CONFIG_DATA)) {
                    configTimeStamp = json.getLong(CONFIG_DATA);
                    Logger.d("AnaNotificationData: configTimeStamp ", configTimeStamp);
                }
            }
        } catch (JSONException e) {
            Logger.d("AnaNotificationData: exception ", e);
        }
    }

    /**
     * Returns 0 when the payload carried no usable configuration timestamp.
     */
    public long getConfigTimeStamp() {
        return configTimeStamp;
    }

}
