package com.akamai.android.sdk.internal;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.VocService;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaUtils;
import java.text.DecimalFormat;
import java.util.HashMap;
import org.json.JSONObject;

class RestWrapper {

    private Context context;
    // http helper
    private AkaHttpHelper requestSender = new AkaHttpHelper();

    //cellular and location parameters
    private JSONObject buildNetworkParams(boolean forceAnalytics) {
        JSONObject cellParams = new JSONObject();
        try {
            String countryCode = "", mobileNetworkCode = "", locationAreaCode = "", cellID = "";
            boolean isCarrierEnabled = VocAccelerator.getInstance().getSecurePreferenceBoolean("get_carrier", false);
            if(forceAnalytics || isCarrierEnabled ) {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                String networkOperator = telephonyManager.getSimOperator();
                if (networkOperator != null) {
                    try {
                        // A SIM operator string is the 3-digit country code followed by the
                        // network code; a string shorter than 3 characters throws here and leaves
                        // both values empty.
                        countryCode = networkOperator.substring(0, 3);
                        mobileNetworkCode = networkOperator.substring(3);
                    } catch (Exception ignore) {
                    }
                }
                if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
                    try {
                        // Cell location is only read for GSM phones; LAC and CID are sent as hex,
                        // e.g. a LAC of 4660 becomes "1234".
                        GsmCellLocation location = (GsmCellLocation) telephonyManager.getCellLocation();
                        if (location != null) {
                            locationAreaCode = Integer.toHexString(location.getLac());
                            cellID = Integer.toHexString(location.getCid());
                        }
                    } catch (Exception e) {
                        Logger.d("RestWrapper: Exception getting cell location ", e);
                    }
                }
                if (!TextUtils.isEmpty(countryCode)) {
                    cellParams.put("mcc", countryCode);
                }
                // This checks countryCode, not mobileNetworkCode, so "mnc" is written whenever
                // "mcc" is, even if it is empty.
                if (!TextUtils.isEmpty(countryCode)) {
                    cellParams.put("mnc", mobileNetworkCode);
                }
                if (!TextUtils.isEmpty(locationAreaCode)) {
                    cellParams.put("lac", locationAreaCode);
                }
                if (!TextUtils.isEmpty(cellID)) {
                    cellParams.put("cellId", cellID);
                }
                // Signal strength is sent whenever carrier data is collected, even when no
                // operator or cell values were found.
                cellParams.put("sgs", AnaUtils.getSignalStrength(context));
            }

            // The radio type is reported regardless of the carrier and location preferences.
            String ratType = AnaUtils.getNetworkTypeName(context);
            if (!TextUtils.isEmpty(ratType))
                cellParams.put("ratType", ratType);
            boolean isGeolocationEnabled = VocAccelerator.getInstance().getSecurePreferenceBoolean("get_location", false);
            if(forceAnalytics || isGeolocationEnabled) {
                Location loc = AnaUtils.getLocation(context);
                JSONObject geoloc = new JSONObject();
                if (loc != null) {
                    try {
                        DecimalFormat decimalFormat;
                        // Coordinates and accuracy are rounded to at most four decimals, e.g.
                        // 37.774929 becomes "37.7749" and 12.0 becomes "12".
                        decimalFormat = new DecimalFormat("#.####");
                        geoloc.put("latitude", decimalFormat.format(loc.getLatitude()));
                        geoloc.put("longitude", decimalFormat.format(loc.getLongitude()));
                        geoloc.put("accuracy", decimalFormat.format(loc.getAccuracy()));
                        // The geolocation object is added only when a location is available and
                        // all three fields were formatted.
                        cellParams.put("geolocation", geoloc);
                    } catch (Exception e) {
                        Logger.d("RestWrapper: Exception getting location ", e);
                    }
                }
            }
        } catch (Exception e) {
            Logger.e("RestWrapper Unable to create cell params object " + e);
        }
        return cellParams;
    }

    //current ab group settings of the sdk
    private JSONObject buildAbGroups() {
        JSONObject abgroups = new JSONObject();
        try {
            // Each flag is read from secure preferences and reported as false when unset.
            abgroups.put("quic", VocAccelerator.getInstance().getSecurePreferenceBoolean("use_quic", false));
            abgroups.put("universalCache", VocAccelerator.getInstance().getSecurePreferenceBoolean("universal_cache", false));
            abgroups.put("tcpOptimization", VocAccelerator.getInstance().getSecurePreferenceBoolean("transport_opt", false));
            abgroups.put("multiPath", VocAccelerator.getInstance().getSecurePreferenceBoolean("use_multipath", false));
            abgroups.put("networkQuality", VocAccelerator.getInstance().getSecurePreferenceBoolean("congestion_control", false));
            abgroups.put("aic", VocAccelerator.getInstance().getSecurePreferenceBoolean("use_aic", false));
        } catch (Exception e) {
            Logger.e("RestWrapper Unable to create AB groups object " + e);
        }
        return abgroups;
    }

    /*
     Looks up the provider database and checks to see if there is an endpoint that is due for downloading or analytics upload
    */
    private synchronized boolean isDue(String endpoint) {

        // Without a stored protocol config every endpoint is due.
        boolean hasProtocolConfig = AnaUtils.getSDKSharedPreferences(context).getBoolean("protocolConfig", false);
        if (!hasProtocolConfig) return true;
        // Endpoints are stored lower-cased, so lookups and updates must lower-case too.
        endpoint = endpoint.toLowerCase();
        boolean d = false;
        long freq = 0, updated = 0;
        String[] cols = new String[]{"frequency", "timestamp"};
        String where = "endpoint=?";
        String[] whereargs = new String[]{endpoint};
        Cursor cursor = context.getContentResolver().query(AnaProviderContract.MESSAGELIST_URI, cols, where, whereargs, null);
        // A null cursor means not due, while a missing row gives the same result after the cursor
        // is closed.
        if (null == cursor) return d;
        if (cursor.moveToFirst()) {
            freq = cursor.getLong(0);
            updated = cursor.getLong(1);
            long curr = System.currentTimeMillis();
            // Due once the time since the last stored timestamp reaches the stored frequency, e.g.
            // updated at 1,000 with frequency 500 is due from 1,500 on.
            if (curr - updated >= freq) {
                d = true;
            }
        }
        if (null != cursor) {
            cursor.close();
        }
        return d;
    }

    /*
    Updates the timestamp of an endpoint after successful download or upload
     */
    private void updateTimestamp(String endpoint, int responseCode) {
        // Only 2xx responses move the timestamp, so failed requests stay due on the next check.
        if (responseCode >= 200 && responseCode < 300) {
            endpoint = endpoint.toLowerCase();
            String where = "endpoint=?";
            String[] whereargs = new String[]{endpoint};
            ContentValues cv = new ContentValues();
            cv.put("timestamp", System.currentTimeMillis());
            context.getContentResolver().update(AnaProviderContract.MESSAGELIST_URI, cv, where, whereargs);
        }
    }

    /*
     builds a query string from the non-empty params
    */
    private String buildQueryString(HashMap<String, String> params) {
        StringBuilder sb = new StringBuilder();
        // HashMap iteration order is unspecified, so parameter order in the result can vary;
        // values are appended without URL encoding.
        for (String key : params.keySet()) {
            String val = params.get(key);
            if (!TextUtils.isEmpty(val)) {
                sb.append(key);
                sb.append("=");
                sb.append(val);
                sb.append("&");
            }
        }
        // Drops the trailing "&", e.g. "a=1&b=2&" becomes "a=1&b=2"; an empty or all-empty map
        // returns "".
        if (sb.length() > 0) {
            String str = sb.substring(0, sb.length() - 1);
            return str;
        }
        return sb.toString();
    }

    /*
    Sends an error response to the handler
    */

    private void sendErrorResponse(int statusCode, byte[] response, VocService.VocAysncResponseHandler responseHandler) {
        String msg = "Login error";
        try {
            // parse json
            if (response != null) {
                String responseBody = new String(response, "UTF-8");
                Logger.e("RestWrapper: failure response: " + responseBody);
                JSONObject error = new JSONObject(responseBody);
                // Falls back to "Login error" when the body is missing, is not JSON or has no
                // "Error" field.
                msg = error.getString("Error");
            }
        } catch (Exception e) {
            Logger.e("RestWrapper: " + e.toString());
        }

        // A status code of 0 is sent as 1 so the handler always receives a non-zero code.
        if (statusCode == 0) {
            statusCode = 1;
        }
        Bundle data = new Bundle();
        data.putString("error_message", msg);
        responseHandler.send(statusCode, data);
    }

    protected void maybeUploadAnalytics() {
        boolean uploadEnabled = false;
        int sdkContext = AnaUtils.getSDKContext(context);
        // uploads only run in SDK context 2
        if (sdkContext == 2) {
            uploadEnabled = true;
        }
        boolean protocolOopEnabled = VocAccelerator.getInstance().getSecurePreferenceBoolean("upload_analytics_oop", false);
        if (!uploadEnabled || !protocolOopEnabled) {
            return;
        }
        //upload when the last upload is more than a day old
        long lastUploadTs, currentTs;
        lastUploadTs = AnaUtils.getSDKSharedPreferences(context).getLong("lastanalyticsupload_ts", 0);
        currentTs = System.currentTimeMillis();
        // 86400000 ms is 24 hours; a missing timestamp defaults to 0, so the first check always
        // uploads.
        if ((currentTs - lastUploadTs) > 86400000) {
            sendAnalytics(true);
        }
    }

    private boolean hasChangedSettings(HashMap<String, Boolean> currentSettings) {
        boolean hasSettingsChanged = false;
        // Null or empty input counts as unchanged.
        if (currentSettings == null || currentSettings.isEmpty()) return hasSettingsChanged;
        for (String key : currentSettings.keySet()) {
            boolean preferenceValue = VocAccelerator.getInstance().getSecurePreferenceBoolean(key, false);
            // Unboxes the stored value; a key mapped to null would throw here.
            if (currentSettings.get(key) != preferenceValue) {
                hasSettingsChanged = true;
                break;
            }
        }
        return hasSettingsChanged;
    }

    private HashMap<String, Boolean> collectSettings() {
        HashMap<String, Boolean> settings = new HashMap<>();
        // These keys must match the preference names read by hasChangedSettings, which compares
        // against them later.
        settings.put("use_quic", VocAccelerator.getInstance().getSecurePreferenceBoolean("use_quic", false));
        settings.put("use_multipath", VocAccelerator.getInstance().getSecurePreferenceBoolean("use_multipath", false));
        settings.put("congestion_control", VocAccelerator.getInstance().getSecurePreferenceBoolean("congestion_control", false));
        settings.put("transport_opt", VocAccelerator.getInstance().getSecurePreferenceBoolean("transport_opt", false));
        settings.put("universal_cache", VocAccelerator.getInstance().getSecurePreferenceBoolean("universal_cache", false));
        return settings;
    }

    private boolean isInSample(double samplePercentage) {
        // Math.random() is in [0,1), so a percentage of 100 always samples and a negative one
        // never does; 0 samples only when random returns exactly 0.
        return (Math.random() * 100 <= samplePercentage);
    }

}
