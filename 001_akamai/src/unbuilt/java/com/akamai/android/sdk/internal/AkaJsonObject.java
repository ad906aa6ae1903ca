/*
 * Wraps a JSONObject so that each getter returns the caller's default when the key is absent or
 * JSON null. Every getter except getString also catches conversion errors, logs them and returns
 * the default. getString declares JSONException and does not catch it.
 */
package com.akamai.android.sdk.internal;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AkaJsonObject {

	JSONObject json;

	public AkaJsonObject(JSONObject json) {
		this.json = json;
	}

	public String getString(String key, String defValue) throws JSONException {
		String value = defValue;
		// Only a present, non-null value replaces defValue.
		if (json.has(key) && !json.isNull(key)) {
			value = json.getString(key);
		}
		return value;
	}

	/**
	 * A value that cannot convert makes json.getInt throw, which is logged and answered with the
	 * default; {"n":"abc"} with default 5 returns 5.
	 */
	public int getInt(String key, int defValue) {
		int value = defValue;

		try {
			if (json.has(key) && !json.isNull(key)) {
				value = json.getInt(key);
			}
		} catch (Exception ex) {
			Log.e("AkaJsonObject", "Exception parsing json for getInt() "
					+ ex);
		}
		return value;
	}

	public long getLong(String key, long defValue) {
		long value = defValue;

		try {
			if (json.has(key) && !json.isNull(key)) {
				value = json.getLong(key);
			}
		} catch (Exception ex) {
			Log.e("AkaJsonObject", "Exception parsing json for getLong() "
					+ ex);
		}
		return value;
	}

	public double getDouble(String key, double defValue) {
		double value = defValue;

		try {
			if (json.has(key) && !json.isNull(key)) {
				value = json.getDouble(key);
			}
		} catch (Exception ex) {
			Log.e("AkaJsonObject", "Exception parsing json for getDouble() "
					+ ex);
		}
		return value;
	}

	public boolean getBoolean(String key, boolean defValue) {
		boolean returnValue = defValue;
		try {

			if (json.has(key) && !json.isNull(key)) {

				Object object = json.get(key);

				// String values are trimmed and parsed case-insensitively, so " TRUE " gives true
				// and "yes" gives false. Other types go to json.getBoolean.
				if (object != null && object instanceof String) {
					String strVal = object.toString().trim();
					returnValue = Boolean.valueOf(strVal);
				} else {
					returnValue = json.getBoolean(key);
				}
			}
		} catch (Exception ex) {
			Log.e("AkaJsonObject", "Exception parsing json for getBoolean() "
					+ ex);
		}

		return returnValue;
	}

	/**
	 * Also returns defValue when the value is not an array or is an empty array.
	 */
	public JSONArray getJsonArray(String key, JSONArray defValue) {
		JSONArray jsonArray = defValue;
		try {
			if (json.has(key) && !json.isNull(key)) {
				Object object = json.get(key);
				if (object != null && object instanceof JSONArray) {
					if (((JSONArray) object).length() > 0) {
						jsonArray = (JSONArray) object;
					}
				}
			}
		} catch (Exception ex) {
			Log.e("AkaJsonObject", "Exception parsing json for getJsonArray() "
					+ ex);
		}
		return jsonArray;

	}

	/**
	 * Returns the raw value of any JSON type, not only objects.
	 */
	public Object getJsonObject(String key, Object defValue) {
		Object rtnObject = defValue;

		try {
			if (json.has(key) && !json.isNull(key)) {
				rtnObject = json.get(key);
			}
		} catch (Exception e) {
			Log.e("AkaJsonObject", "Exception parsing json for getObject() "
					+ e);
		}

		return rtnObject;
	}
}
