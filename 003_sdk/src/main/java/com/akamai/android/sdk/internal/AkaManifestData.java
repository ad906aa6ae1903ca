/*
 * Parses one manifest JSON string into segment fields, a map from URL to timestamp, and the
 * modified and created times. The constructor does all the work: it reads four top-level strings
 * through AkaJsonObject with "" as the default, then passes the "urls" array to addUrls and the
 * "timestamps" object to addTimestamp. The getters only return what was stored.
 */
package com.akamai.android.sdk.internal;

import android.text.TextUtils;

import com.akamai.android.sdk.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
class AkaManifestData {
    private static final String SEGMENT_ID = "segment_id";
    private static final String LICENSE_KEY = "license_key";
    private static final String SEGMENT_HASH = "segment_hash";
    private static final String SEGMENT_TYPE = "segment_type";
    private static final String URLS = "urls";
    private static final String URL = "url";
    private static final String TIMESTAMP = "timestamp";
    private static final String TIMESTAMPS = "timestamps";
    private static final String MODIFIED = "modified";
    private static final String CREATED = "created";

    /**
     * These stay null when the input is null or empty, or when new JSONObject throws on malformed
     * text.
     */
    private String mSegmentId = null;
    private String mLicenseKey = null;
    private String mSegmentHash = null;
    private String mSegmentType = null;
    /**
     * Keyed by URL, so a URL listed twice keeps the timestamp of its last entry.
     */
    private final Map<String, String> mUrls = new HashMap<>();
    private String mModified;
    private String mCreated;

    /**
     * A JSONException stops parsing where it happens, so fields read before it keep their values
     * and later ones stay null.
     */
    AkaManifestData(String str) {
        try {
            if (!TextUtils.isEmpty(str)) {
                AkaJsonObject mainJson = new AkaJsonObject(new JSONObject(str));
                mSegmentId = mainJson.getString(SEGMENT_ID, "");
                mLicenseKey = mainJson.getString(LICENSE_KEY, "");
                mSegmentHash = mainJson.getString(SEGMENT_HASH, "");
                mSegmentType = mainJson.getString(SEGMENT_TYPE, "");

                addUrls(mainJson.getJsonArray(URLS, null));

                // getJsonObject returns null when "timestamps" is absent or is not an object,
                // which leaves mModified and mCreated null rather than "".
                addTimestamp(mainJson.getJsonObject(TIMESTAMPS, null));
            }
        } catch (JSONException e) {
            Logger.d("AnaNotificationData: exception ", e);
        }
    }

    private void addUrls(JSONArray array) {
        String urlString;
        String timeStamp;

        // Missing or empty "urls" yields null
        if (array == null) {
            return;
        }

        // Example: [{"url":"a","timestamp":"t1"},{"url":"","timestamp":"t2"},{"url":"b"}] stores
        // a→t1 and b→"", because an empty URL is skipped and a missing timestamp defaults to "".
        for (int i = 0; i < array.length(); i++) {
            try {
                // An element that is not an object throws here; the exception is printed and the
                // loop goes on with the next element.
                AkaJsonObject urlJson = new AkaJsonObject(array.getJSONObject(i));
                urlString = urlJson.getString(URL, "");
                timeStamp = urlJson.getString(TIMESTAMP, "");
                if (urlString != null && !urlString.isEmpty() && timeStamp != null) {
                    mUrls.put(urlString, timeStamp);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void addTimestamp(JSONObject array) {
        if (array == null) {
            return;
        }
        AkaJsonObject timestampJson = new AkaJsonObject(array);
        try {
            String isModified = timestampJson.getString(MODIFIED, "");
            mModified = isModified;
            String isCreated = timestampJson.getString(CREATED, "");
            mCreated = isCreated;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getSegmentId() {
        return mSegmentId;
    }

    public String getLicenseKey() {
        return mLicenseKey;
    }

    public String getSegmentHash() {
        return mSegmentHash;
    }

    public String getSegmentType() {
        return mSegmentType;
    }

    /**
     * Returns this instance's own map, so changes a caller makes show up in later calls.
     */
    public Map<String, String> getUrls() {
        return mUrls;
    }

    public String getModified() {
        return mModified;
    }

    public String getCreated() {
        return mCreated;
    }
}
