/*
 * Persists feed display policies received as JSON into the feed-policy content provider table, and
 * later looks up the policy that applies to a feed item. storePolicy turns each named group into
 * VocFeedPolicy rows, keyed by the group name as policy id and by the normalized type.
 * getPolicy(ctx, feedItem) normalizes the item's type the same way and queries with a fallback
 * chain through the private getPolicy, which builds its selection with getQuotedString. When an
 * item carries no policy id, the id comes from the defaultContentPolicy shared preference.
 */
package com.akamai.android.sdk.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.model.VocFeedPolicy;
import com.akamai.android.sdk.util.AnaUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class VocPolicyController {

    private static final String LOG_TAG = "VocPolicyController";

    private static final String POLICIES = "policies";
    private static final String POLICY_NAME = "name";

    public void storePolicy(Context ctx, JSONArray policiesArray) {
        // Each element is expected to be an object with a name and a policies array. A JSON error
        // in one element is caught below, which drops the rest of that element's entries but
        // carries on with the next element.
        for (int i = 0; i < policiesArray.length(); i++) {
            try {
                JSONObject policies = policiesArray.getJSONObject(i);
                String policyName = policies.getString(POLICY_NAME);
                if (!TextUtils.isEmpty(policyName)) {
                    JSONArray policyArray = policies.getJSONArray(POLICIES);
                    for (int j = 0; j < policyArray.length(); j++) {
                        JSONObject policy = policyArray.getJSONObject(j);
                        VocFeedPolicy vocFeedPolicy = new VocFeedPolicy(policyName, policy);
                        // Entries whose type is missing or empty get a null type from
                        // VocFeedPolicy and are skipped, so every stored row has a type for the
                        // lookup to match.
                        if (!TextUtils.isEmpty(vocFeedPolicy.getPolicyType())) {
                            ContentValues values = new ContentValues();
                            values.put("policyid", vocFeedPolicy.getPolicyId());
                            values.put("policytype", vocFeedPolicy.getPolicyType());
                            // Stored as 1 or 0 because the cursor constructor of VocFeedPolicy
                            // reads only the value 1 as true.
                            values.put("displaywhenoffline", vocFeedPolicy.isDisplayWhenOffline()
                                    ? 1 : 0);
                            values.put("mincontentexpiry",
                                    vocFeedPolicy.getMinContentExpiryInSec());
                            ctx.getContentResolver().insert(AnaProviderContract.CONTENT_URI_FEED_POLICY, values);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null for a null item, when neither the item nor the preference gives a policy id,
     * when the item has no type, or when no row matches any of the tried types.
     */
    public VocFeedPolicy getPolicy(Context ctx, AnaFeedItem feedItem) {
        VocFeedPolicy policy = null;
        if (feedItem != null) {
            String policyId = feedItem.getPolicyId();
            if (TextUtils.isEmpty(policyId)) {
                // if feed item doesn't have a policy, consider default policy id.
                policyId = getDefaultContentPolicyName(ctx);
            }
            if (!TextUtils.isEmpty(policyId)) {
                String feedType = feedItem.getType();
                if (!TextUtils.isEmpty(feedType)) {
                    // Normalized the same way VocFeedPolicy normalizes stored types, so "Video/
                    // MP4" becomes "video/mp4" and can match a row stored from "video/mp4".
                    feedType = feedType.replaceAll("\\s+", "").toLowerCase();
                    policy = getPolicy(ctx, policyId, feedType);
                    // Fallback order is the exact type, then the part before the first slash, then
                    // the literal type default; for "video/mp4" that tries video/mp4, then video,
                    // then default.
                    if (policy == null) {
                        // check top level type
                        if (feedType.contains("/")) {
                            String[] parts = feedType.split("/");
                            policy = getPolicy(ctx, policyId, parts[0]);
                            if (policy == null) {
                                // not found. search for default
                                policy = getPolicy(ctx, policyId, "default");
                            }
                        } else {
                            policy = getPolicy(ctx, policyId, "default");
                        }
                    }
                }
            }
        }
        return policy;
    }

    private VocFeedPolicy getPolicy(Context ctx, String policyId, String policyType) {
        VocFeedPolicy feedPolicy = null;
        // Both values go through getQuotedString, so a quote inside an id or type stays inside its
        // SQL literal.
        String query = "policyid" + "=" + getQuotedString(policyId) + " AND " + "policytype"
                + "=" + getQuotedString(policyType);
        try {
            Cursor cursor = ctx.getContentResolver().query(AnaProviderContract.CONTENT_URI_FEED_POLICY, null, query,
                    null, null);
            if (cursor != null) {
                // Only the first matching row is used; any further rows with the same id and type
                // are ignored.
                if (cursor.moveToFirst()) {
                    feedPolicy = new VocFeedPolicy(cursor);
                }
                cursor.close();
            }
        } catch (Exception ex) {
            // Query failures are logged and reported as no policy, so the caller falls through to
            // the next type in its chain.
            Logger.e("AkaSdkLogger-map", LOG_TAG + ": getPolicy: " + ex);
            ex.printStackTrace();
        }
        return feedPolicy;
    }

    // quotes a value for use in a selection; embedded quotes are doubled
    private String getQuotedString(String str) {
        // String.valueOf turns a null into the text null, so a null value matches the literal
        // 'null' rather than failing; for example O'Brien becomes 'O''Brien'.
        return "'" + String.valueOf(str).replace("'", "''") + "'";
    }

    private String getDefaultContentPolicyName(Context ctx) {
        // An empty result makes getPolicy(ctx, feedItem) return null for items that have no policy
        // id of their own.
        return AnaUtils.getSDKSharedPreferences(ctx).getString("defaultContentPolicy", "");
    }
}
