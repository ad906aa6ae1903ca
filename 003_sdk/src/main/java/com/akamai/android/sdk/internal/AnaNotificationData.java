/*
 * Parses a JSON push payload into a configuration timestamp, a policy timestamp, per-segment
 * timestamps, a disable flag and a vocId, and exposes them through getters. Each field keeps its
 * default (0, false, empty string or no segment entry) when the payload is empty or its key is
 * absent.
 */
package com.akamai.android.sdk.internal;

import android.text.TextUtils;

import com.akamai.android.sdk.Logger;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnaNotificationData {

    private long configTimeStamp = 0l;
    /**
     * Key under which PushMessagingService looks up the SDK payload in a received message map.
     */
    public static final String NOTIFICATION_KEY = "mapsdk";
    private static final String CONFIG_DATA = "configuration";

    private boolean disabled;
    private String vocId = "";
    private long policyTs = 0;
    private HashMap<String, Long>segmentTimestamps =
            new HashMap<String, Long>();

    /**
     * Keys are read in order inside one try, so a bad value such as a non-numeric policy stops
     * parsing of every later key while the earlier ones stay set.
     */
    AnaNotificationData(String payload) {

        try {
            if (!TextUtils.isEmpty(payload)) {
                JSONObject json = new JSONObject(payload);
                if (json.has(CONFIG_DATA) && !json.isNull(CONFIG_DATA)) {
                    configTimeStamp = json.getLong(CONFIG_DATA);
                    Logger.d("AnaNotificationData: configTimeStamp ", configTimeStamp);
                }

                if (json.has("policy"))
                    policyTs = json.getLong("policy");

                if (json.has("segments")) {
                    final JSONArray jArray = json.getJSONArray("segments");
                    for (int i = 0; i < jArray.length(); i++) {
                        // Each segment entry is parsed on its own: {"name":"a","ts":9} maps a to
                        // 9, an entry lacking ts is skipped, and a repeated name keeps the later
                        // ts.
                        try {
                            final JSONObject jObject = jArray.getJSONObject(i);
                            segmentTimestamps.put(jObject.getString("name"), new Long(jObject.getLong("ts")));
                        }
                        catch (JSONException e) {
                            // nothing to do
                        }
                    }
                }

                if (json.has("disable"))
                    disabled = json.getBoolean("disable");

                if (json.has("vocId"))
                    vocId = json.getString("vocId");
            }
        } catch (JSONException e) {
            Logger.d("AnaNotificationData: exception ", e);
        }
    }

    public long getConfigTimeStamp() {
        return configTimeStamp;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public String getVocId() {
        return vocId;
    }

    public long getPolicyTimeStamp() {
        return policyTs;
    }

    /**
     * Returns 0 for a segment name that was not in the payload.
     */
    public long getSegmentsTSMap(String segmentName) {
        long retData = 0;
        if (segmentTimestamps.containsKey(segmentName))
            return segmentTimestamps.get(segmentName).longValue();
        return retData;
    }

}
