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

    /**
     * Stores a set of feed policies in the database
     *
     * @param ctx   {@link Context} object
     * @param arr   a JSONArray that contains JSON objects that
     *              represent Voc feed policies
     */
    public void storePolicy(Context ctx, JSONArray arr) {
        // Each policy pack is parsed on its own; a malformed entry is skipped without stopping the
        // rest.
        for (int i = 0; i < arr.length(); i ++) {
            try {
                JSONObject policyPack = arr.getJSONObject(i);
                // The pack's "name" becomes the policy id shared by every policy in its list.
                String policyId = policyPack.getString("name");

                if (!TextUtils.isEmpty(policyId)) {
                    JSONArray list = policyPack.getJSONArray("policies");

                    for (int j = 0; j < list.length(); j++) {
                        JSONObject json = list.getJSONObject(j);
                        VocFeedPolicy p = new VocFeedPolicy(policyId, json);
                        if (!TextUtils.isEmpty(p.getPolicyType())) {
                            // if empty, this policy does not contain the necessary info,
                            // and therefore useless
                            ContentValues values = new ContentValues();
                            values.put("policyid", p.getPolicyId());
                            values.put("policytype", p.getPolicyType());
                            values.put("displaywhenoffline", (p.isDisplayWhenOffline() ? 1:0));
                            // mincontentexpiry is always stored as 0 here.
                            values.put("mincontentexpiry", 0);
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
     * Returns the appropriate policy for a feed item based on the feed
     * item's policy id, parent feed's policy id, the application level default
     * policy, and policy type.
     * 
     * @param context {@link Context} object
     * @param feed    {@link AnaFeedItem} object to match policy for
     * @return the {@link VocFeedPolicy} object that represents the matched policy
     */
    public VocFeedPolicy getPolicy(Context context, AnaFeedItem feed) {
        //Checks if the feed is null
        if (feed == null) return null;
        
        // Lookup order for the id: the feed, then its first parent with one, then the app default.
        String policyId = "";
        
        //Get the policy id of the feed
        policyId = feed.getPolicyId();
        
        //If the policy id is empty, tries to get the policy id from its parent
        if (TextUtils.isEmpty(policyId)) {
            policyId = findParentPolicyId(context, feed);
        
            //If its parent policy id is also empty, tries using the application level default policy
            if (TextUtils.isEmpty(policyId)) {
                policyId = getDefaultPolicyId(context);
            }
        }
        
        //Checks if the policy id is still empty. 
        if (TextUtils.isEmpty(policyId)) return null;
    
        //Validates the policy type.
        String type = feed.getType();
        if (TextUtils.isEmpty(type)) return null;
        // Normalised so that, e.g., "Video/ MP4" is queried as "video/mp4".
        type = type.replaceAll("\\s+","");//Strip whitespace
        type = type.toLowerCase();//Convert to lower case
        
        //Tries to query the policy with the most specific type first. 
        VocFeedPolicy policy = queryPolicy(context, policyId, type);
        
        // Falls back from e.g. "video/mp4" to "video", then to "default".
        if (policy == null) {
            //If the query fails, then try with the more generic type.

            if (type.contains("/")) {
                String [] parts = type.split("/");
                policy = queryPolicy(context, policyId, parts[0]);
                if (policy != null) return policy;
            }
            
            //If the query fails again, then try with the "default" type
            policy = queryPolicy(context, policyId, "default");
        }
        
        return policy;//Returns a VocPolicy object or null
    }
    
    /**
     * Returns the first matching row, or null on no match or query error.
     */
    private VocFeedPolicy queryPolicy(Context context, String policyId, String type) {
        //Defines the SQL selection
        String selection = "policyid" + "=" + quote(policyId) + " AND " + "policytype" + "=" + quote(type);
        VocFeedPolicy policy = null;
        try {
            //Query database using the selection criteria
            Cursor cursor = context.getContentResolver().query(AnaProviderContract.CONTENT_URI_FEED_POLICY, null, selection, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    policy = new VocFeedPolicy(cursor);//If there is a match, creates a new VocPolicy object
                }
                cursor.close();
            }
        } catch (Exception e) {
            Logger.e("VocPolicyController: getPolicy: " + e);
            e.printStackTrace();
        }
        return policy;//Returns null if no match
    }
    
    private String findParentPolicyId(Context context, AnaFeedItem feed) {
        //Get parent feeds of the feed
        if (feed != null && !TextUtils.isEmpty(feed.getParentId())) {
            // parentId may hold several ids separated by commas; the first parent with a policy id
            // wins.
            String[] parentIds = feed.getParentId().split(",");
            for (String parentId: parentIds) {
                AnaFeedItem parent = AnaFeedController.getAnaFeedItem(context, parentId);
                if (parent != null && !TextUtils.isEmpty(parent.getPolicyId())) {
                    return parent.getPolicyId();
                }
            }
            return "";
        }else{
        	return "";
        }
    }
    
    // Quotes a value as an SQL string literal, doubling embedded single quotes
    private String quote(String s){
    	return "'"+s.replace("'", "''")+"'";
    }
    
    /**
     * Returns an empty string when no default is set, which getPolicy treats as no policy.
     */
    private String getDefaultPolicyId(Context context) {
        return AnaUtils.getSDKSharedPreferences(context).getString("defaultContentPolicy", "");
    }    
}
