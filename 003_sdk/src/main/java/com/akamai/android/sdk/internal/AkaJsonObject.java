/*
 * Wraps an org.json JSONObject so that callers read typed values with a fallback. Each getter
 * first checks that the key exists and is not JSON null, then converts the value, and otherwise
 * returns the caller's default. All getters except getString catch any exception during
 * conversion, log it and return the default.
 */
package com.akamai.android.sdk.internal;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is to parse JSONObject secure way.
 */
class AkaJsonObject {
    private static final String LOG_TAG = "AkaJsonObject";
    private final JSONObject mJsonObject;

    /**
     * The object is stored without a null check; with a null object, getString throws
     * NullPointerException while the other getters catch it and return their default.
     */
    public AkaJsonObject(JSONObject jsonObject) {
        this.mJsonObject = jsonObject;
    }

    /**
     * Unlike the other getters this one catches nothing, so a JSONException reaches the caller;
     * that is why AkaManifestData wraps its calls in try blocks.
     */
    public String getString(String key, String defVal) throws JSONException {
        // A key mapped to JSON null counts as absent: {"k":null} returns defVal, not null.
        if (mJsonObject.has(key) && !mJsonObject.isNull(key)) {
            return mJsonObject.getString(key);
        }
        return defVal;
    }

    public int getInt(String key, int defVal) {
        try {
            if (mJsonObject.has(key) && !mJsonObject.isNull(key)) {
                return mJsonObject.getInt(key);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception parsing json for getInt() " + e);
        }
        return defVal;
    }

    public long getLong(String key, long defVal) {
        try {
            if (mJsonObject.has(key) && !mJsonObject.isNull(key)) {
                return mJsonObject.getLong(key);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception parsing json for getLong() " + e.fillInStackTrace());
        }
        return defVal;
    }

    public double getDouble(String key, double defVal) {
        try {
            if (mJsonObject.has(key) && !mJsonObject.isNull(key)) {
                return mJsonObject.getDouble(key);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception parsing json for getDouble() " + e);
        }
        return defVal;
    }

    public boolean getBoolean(String key, boolean defVal) {
        try {
            if (mJsonObject.has(key) && !mJsonObject.isNull(key)) {
                Object bValue = mJsonObject.get(key);
                // Non-string values go to getBoolean, which rejects numbers, so {"b":1} ends in
                // the catch and returns defVal.
                if (bValue == null || (!(bValue instanceof String))) {
                    return mJsonObject.getBoolean(key);
                } else {
                    // String values are trimmed and parsed leniently: " TRUE " gives true, while
                    // other text such as "yes" gives false rather than defVal.
                    return Boolean.valueOf(bValue.toString().trim()).booleanValue();
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception parsing json for getBoolean() " + e);
        }
        return defVal;
    }

    public JSONArray getJsonArray(String key, JSONArray defVal) {
        try {
            if (mJsonObject.has(key) && !mJsonObject.isNull(key)) {
                Object val = mJsonObject.get(key);
                // An empty array is treated like a missing one, so {"urls":[]} and a non-array
                // value both return defVal.
                if (val != null && (val instanceof JSONArray) && ((JSONArray) val).length() > 0) {
                    defVal = (JSONArray) val;
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception parsing json for getJsonArray() " + e);
        }
        return defVal;
    }

    public Object getObject(String key, Object defVal) {
        try {
            if (mJsonObject.has(key) && !mJsonObject.isNull(key)) {
                return mJsonObject.get(key);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception parsing json for getObject() " + e);
        }
        return defVal;
    }

    public JSONObject getJsonObject(String key, JSONObject defVal) {
        try {
            if (mJsonObject.has(key) && !mJsonObject.isNull(key)) {
                // A value that is not an object, such as a string, fails this cast with
                // ClassCastException, which is caught and answered with defVal.
                return (JSONObject) mJsonObject.get(key);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception parsing json for getObject() " + e);
        }
        return defVal;
    }
}
