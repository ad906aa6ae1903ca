/*
 * Parses a notification settings JSON string into configuration and policy timestamps, per-segment
 * timestamps, a disable flag and an id, all exposed through read-only getters. Each key is
 * optional and keeps its default when absent, and a null or empty string leaves every field at its
 * default.
 */
package com.akamai.android.sdk.internal;

import android.text.TextUtils;

import com.akamai.android.sdk.Logger;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnaNotificationData {
    public final static String NOTIFICATION_KEY = "com.akamai.vocsdk";
    public final static String SETTINGS_NAME = "notification";

    private boolean disabled;
    private String vocId = "";
    private long policyTs = 0;
    private long configTs = 0;
    private HashMap<String, Long>segmentTimestamps =
            new HashMap<String, Long>();

    /**
     * Keys are read in order inside one try block. A top-level JSON error, from malformed text or
     * a wrongly typed value, is logged; fields read before it stay set and the rest keep their
     * defaults.
     */
    AnaNotificationData(final String nodo) {
        try {
            if (!TextUtils.isEmpty(nodo)) {
                final JSONObject jObj = new JSONObject(nodo);
                if (jObj.has("configuration"))
                    configTs = jObj.getLong("configuration");

                if (jObj.has("policy"))
                    policyTs = jObj.getLong("policy");

                if (jObj.has("segments")) {
                    final JSONArray jArray = jObj.getJSONArray("segments");
                    for (int i = 0; i < jArray.length(); i++) {
                        // A bad segment entry is skipped on its own, and a repeated name keeps the
                        // last ts. Example: [{"name":"a","ts":5},{"name":"b"}] stores only a→5.
                        try {
                            final JSONObject jObject = jArray.getJSONObject(i);
                            segmentTimestamps.put(jObject.getString("name"), new Long(jObject.getLong("ts")));
                        }
                        catch (JSONException e) {
                            // nothing to do
                        }
                    }
                }

                if (jObj.has("disable"))
                    disabled = jObj.getBoolean("disable");

                if (jObj.has("vocId"))
                    vocId = jObj.getString("vocId");

            }
        }
        catch (JSONException e) {
            Logger.d("AnaNotificationData: exception ", e);
        }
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

    public long getConfigTimeStamp() {
        return configTs;
    }

    /**
     * Returns 0 for a segment name that was never parsed.
     */
    public long getSegmentsTSMap(String segmentName) {
        long retData = 0;
        if (segmentTimestamps.containsKey(segmentName))
            return segmentTimestamps.get(segmentName).longValue();
        return retData;
    }
}
