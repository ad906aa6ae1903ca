/*
 * Models one feed display policy, built either from a JSON entry of a named policy group or from a
 * row of the feed-policy table. The JSON path normalizes the type and parses the offline flag,
 * logging and falling back on bad input. The cursor path reads the stored columns back as they
 * were written.
 */
package com.akamai.android.sdk.model;

import android.database.Cursor;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;

import org.json.JSONObject;

public class VocFeedPolicy {

    private static final String TAG = "FeedPolicy";

    private static final String TYPE = "type";
    private static final String DISPLAYWHENOFFLINE = "displayWhenOffline";
    private static final String MINCONTENTEXPIRY = "minContentExpiry";

    private String policyId;
    private String policyType;
    /**
     * Defaults to true, and keeps that value when the JSON key is absent or unreadable.
     */
    private boolean displayWhenOffline = true;
    private int minContentExpiryInSec = 0;

    public VocFeedPolicy(String policyId, JSONObject policyObj) {
        this.policyId = policyId;
        // A null JSON object leaves the type null, which storePolicy treats as an entry to skip.
        if (policyObj != null) {
            this.policyType = getPolicyType(policyObj);
            this.displayWhenOffline = getDisplayWhenOffline(policyObj);
        }
    }

    private boolean getDisplayWhenOffline(JSONObject policy) {
        boolean displayWhenOffline = true;
        try {
            // Boolean.parseBoolean ignores case and returns false for any other text, so "TRUE"
            // gives true and "yes" gives false; an absent key throws and keeps the default true.
            displayWhenOffline = Boolean.parseBoolean(policy.getString(DISPLAYWHENOFFLINE));
        } catch (Exception e) {
            Logger.e("AkaSdkLogger-map", TAG + ": Invalid display when offline", e);
        }
        return displayWhenOffline;
    }

    private String getPolicyType(JSONObject policy) {
        String policyType = null;
        try {
            policyType = policy.getString(TYPE);
            // an empty policy type means no type
            if (TextUtils.isEmpty(policyType)) return null;
            // Whitespace is stripped and the result lowercased, so " Video / MP4" becomes
            // "video/mp4", the same form getPolicy builds from a feed item's type.
            policyType = policyType.replaceAll("\\s+", "");
            policyType = policyType.toLowerCase();
        } catch (Exception e) {
            Logger.e("AkaSdkLogger-map", TAG + ": Invalid policy type", e);
        }
        return policyType;
    }

    public VocFeedPolicy(Cursor cur) {
        if (cur != null) {
            this.policyId = cur.getString(cur.getColumnIndex("policyid"));
            this.policyType = cur.getString(cur.getColumnIndex("policytype"));
            // Only the stored value 1 counts as true, matching the 1 or 0 that storePolicy writes.
            this.displayWhenOffline = cur.getInt(cur.getColumnIndex("displaywhenoffline")) == 1;
            this.minContentExpiryInSec = cur.getInt(cur.getColumnIndex("mincontentexpiry"));
        }
    }

    public String getPolicyId() {
        return policyId;
    }

    public String getPolicyType() {
        return policyType;
    }

    public boolean isDisplayWhenOffline() {
        return displayWhenOffline;
    }

    public int getMinContentExpiryInSec() {
        return minContentExpiryInSec;
    }

    public void setMinContentExpiryInSec(int minContentExpiryInSec) {
        this.minContentExpiryInSec = minContentExpiryInSec;
    }

    @Override
    public String toString() {
        return "FeedPolicy = policyId: " + policyId + ", policyType: " + policyType + ", displayWhenOffline: " +
                displayWhenOffline;
    }
}
