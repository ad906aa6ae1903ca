package com.akamai.android.sdk.internal;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class RestWrapper {
    private Context context;

    private static boolean initialized = false;

    /**
     * Removes every stored capability flag and turns off the related accelerator features;
     * unsubscribeBackground also drops the activity lifecycle listener. Exceptions are only
     * printed, so a failure leaves the remaining steps undone.
     */
    private void resetCapabilities(boolean unsubscribeBackground) {
        EncryptedPrefs encsp = new EncryptedPrefs(context);
        try {
            encsp.removeEncrypted("use_built_in_hls_player");
            encsp.removeEncrypted("congestion_control");
            encsp.removeEncrypted("enable_web_acceleration");
            encsp.removeEncrypted("log_analytics");
            encsp.removeEncrypted("ignore_query");
            encsp.removeEncrypted("get_location");
            encsp.removeEncrypted("get_carrier");
            encsp.removeEncrypted("store_session");
            encsp.removeEncrypted("use_cache");
            encsp.removeEncrypted("use_multipath");
            encsp.removeEncrypted("transport_opt");
            encsp.removeEncrypted("use_quic");
            encsp.removeEncrypted("use_aic");
            encsp.removeEncrypted("debug_logs");

            VocAccelerator.getInstance().clearCapabilities();
            if(unsubscribeBackground) {
                VocAccelerator.getInstance().unregisterActivityLifecyleListener();
            }
            VocAccelerator.getInstance().addOrRemoveSigStrengthListener(false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void insertCategories(JSONArray categories) {
        int catLen = categories.length();

        HashMap<String, Integer> sortOrder = loadCategorySortOrder();
        Set<String> existingCats = queryCategoryIds();

        for (int i = 0; i < catLen; i++) {
            try {
                String category = categories.getString(i);
                // Only categories not yet in the feed category table are inserted, so repeated
                // calls add no duplicate rows.
                if(!existingCats.contains(category)) {
                    ContentValues values = new ContentValues();
                    // Categories absent from the saved sort order, or all categories when no order
                    // is saved, get 100.
                    int order = 100;    // default order for all categories
                    if(sortOrder != null && !sortOrder.isEmpty()) {
                        // Lookup is by lower-cased name because loadCategorySortOrder stores
                        // lower-cased keys.
                        if(sortOrder.containsKey(category.toLowerCase())) {
                            order = sortOrder.get(category.toLowerCase());
                        }
                    }

                    values.put("_id", category);
                    values.put("displayname", category); // display name is same as the category id
                    values.put("subscribed", true); // all categories are subscribed by default
                    values.put("displayorder", order);
                    ContentValues fTagsValues = new ContentValues();
                    fTagsValues.put("_id", category);
                    fTagsValues.put("score", 100);
                    fTagsValues.put("type", 1);
                    context.getContentResolver().insert(AnaProviderContract.CONTENT_URI_FEEDCATEGORY, values);
                    context.getContentResolver().insert(AnaProviderContract.FEED_TAGS_URI, fTagsValues);
                }
            } catch (JSONException e) {
                Logger.e("RestWrapper: Json Exception adding a category");
            }
        }

        //Adding category for saved content
        try {
            // The "ZZZSaved" row always exists for saved content; its feed tag uses the id "Saved"
            // with type 2, unlike the type 1 tags of server categories.
            if(!existingCats.contains("ZZZSaved")) {
                ContentValues values = new ContentValues();

                values.put("_id", "ZZZSaved");
                values.put("displayname", "Saved");
                values.put("subscribed", true);
                values.put("displayorder", 100);
                context.getContentResolver().insert(AnaProviderContract.CONTENT_URI_FEEDCATEGORY, values);
                ContentValues values1 = new ContentValues();
                values1.put("_id", "Saved");
                values1.put("score", 100);
                values1.put("type", 2);
                context.getContentResolver().insert(AnaProviderContract.FEED_TAGS_URI, values1);
            }
        }catch (Exception e) {
            Logger.e("RestWrapper:  Exception adding a category");
        }
    }

    /**
     * Returns the ids of all stored feed categories, or an empty set when the query returns no
     * cursor.
     */
    private Set<String> queryCategoryIds() {
        Set<String> categories = new HashSet<>();
        String[] projection = {
                "_id"
        };

        Cursor cursor = context.getContentResolver().query(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDCATEGORY.toString()), projection,
                null, null, null);

        if (cursor != null) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                categories.add(cursor.getString(0));
            }
            cursor.close();
        }

        return categories;
    }

    /**
     * Returns null for a missing, empty or unparsable saved order; otherwise maps each lower-cased
     * name to its 1-based position, for example ["News","Sports"] gives news=1, sports=2. A
     * repeated name keeps its last position.
     */
    private HashMap<String, Integer> loadCategorySortOrder() {
        SharedPreferences prefs = context.getSharedPreferences("themeSharedPrefs", Context.MODE_PRIVATE);
        String catSortOrder = prefs.getString("categorySortOrder", "");

        try {
            if(catSortOrder.isEmpty()) {
                return null;
            }

            JSONArray arr = new JSONArray(catSortOrder);
            if(arr.length() <= 0) {
                return null;
            }

            HashMap<String, Integer> sortOrderList = new HashMap<>();
            for(int i = 0; i < arr.length(); i++) {
                sortOrderList.put(arr.getString(i).toLowerCase(), i+1); //0 to n-1  ==> +1 --> 1 to n
            }

            return sortOrderList;
        }
        catch(JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Register update request
     * @param update3gWebConfig whether the update is for MAP data
     * @return 0 on success, 1 on error, 2 when the request is skipped
     */
    protected int registerUpdate(boolean update3gWebConfig, Map<String, SegmentManager.SegmentSubscription> forceUnsubscribeList, boolean isPushTokenMissing, boolean forceSubscribe, final boolean forceSend) {
        Logger.d("RestWrapper: isMAP: "+update3gWebConfig+", isPushTokenMissing: "+isPushTokenMissing+", unsendSegments: "+forceSubscribe);
        AkaSyncHttpClient httpClient = new AkaSyncHttpClient(context);
        HttpPost request = new HttpPost(getBaseUrl() + "Anaina/v0/RegisterUpdate");
        String vocId = AnaUtils.getVocId(context);

        try {
            boolean reregister = false;
            String newGoogleRegId = "";
            JSONObject paramObject = new JSONObject();
            paramObject.put("vocId", vocId);

            // Fetch a fresh push token when none has been registered yet
            if(isPushTokenMissing){
                // An empty result means no token is available; reregister stays false and the
                // request may then be skipped.
                newGoogleRegId = AnaGooglePlaySdkWrapper.getInstance().fetchRegistrationId(context);
                if (!TextUtils.isEmpty(newGoogleRegId)){
                    reregister = true;
                    paramObject.put("pushToken", newGoogleRegId);
                } else {
                    Logger.d("RestWrapper: Unable to get push token from Gcm");
                }
            }

            // Not MAP data, no new push token and not forced: skip sending request
            if(!update3gWebConfig && !reregister && !forceSend){
                return 2;
            }

            // MAP data without new push token or unsent segments and not forced: skip sending request
            if(update3gWebConfig && !reregister && !forceSubscribe && !forceSend){
                return 2;
            }

            paramObject.put("accessToken", getAccessToken(context));

            // Segments queued in segments_not_send as a comma-separated string are sent as a JSON
            // array; for example "a,b" becomes ["a","b"].
            if(update3gWebConfig && forceSubscribe){
                String subscribedSegments = AnaUtils.getSDKSharedPreferences(context).getString("segments_not_send", "");
                Logger.dd("New segments to subscribe: "+subscribedSegments);
                JSONArray segments = toJsonArray(subscribedSegments);
                paramObject.put("segments", segments);
            }

            paramObject.put("platform", "Android");
            paramObject.put("version", AnaUtils.getBuildVersion());
            paramObject.put("oldVersion", AnaUtils.getOldBuildVersion(context));
            // This is host app version
            paramObject.put("hostAppVersion", AnaUtils.getHostAppVersion(context));
            paramObject.put("serverState", AnaUtils.getServerState(context));

            StringEntity params = new StringEntity(paramObject.toString(), "UTF8");

            request.setEntity(params);
            request.setHeader("Content-type", "application/json");

            String headerStr = VocAccelerator.getInstance().getHeaderString(false);
            if(!TextUtils.isEmpty(headerStr)) {
                request.setHeader("Akamai-Mobile-Connectivity", headerStr);
            }

            HttpResponse response = httpClient.execute(request);
            int respCode = response.getStatusLine().getStatusCode();
            Logger.d("RestWrapper: registerUpdate: " + respCode);
            if (respCode == 200) {
                // you have to extract update info and store in database
                if (reregister) {
                    AnaGooglePlaySdkWrapper.getInstance().storeRegistrationId(context, newGoogleRegId);
                }

                // After a 200, a non-MAP request is done once the new push token is stored; a MAP
                // request without unsent segments returns 2 without reading the response body.
                if(!update3gWebConfig) {
                    return 0;
                } else if(!forceSubscribe) {
                    return 2;    // Skip processing reg update packet
                }

                // add or remove segments
                JSONObject json = readJsonContent(response.getEntity().getContent());

                if (json.has("sdkParameters")) { //sdkParams
                    json = json.getJSONObject("sdkParameters");

                    if (json.has("segments")) {
                        try {
                            JSONArray segments = json.getJSONArray("segments");
                            ContentValues values = new ContentValues();
                            for (int i = 0; i < segments.length(); i++) {
                                JSONObject segment = segments.getJSONObject(i);

                                if (segment.has("lname") && segment.has("sname")) {
                                    String lName = segment.getString("lname");
                                    String sName = segment.getString("sname");

                                    if (TextUtils.isEmpty(lName) || TextUtils.isEmpty(sName)) {
                                        continue;
                                    }

                                    long ts = 0;
                                    if (segment.has("ts")) {
                                        try {
                                            ts = segment.getLong("ts");
                                        } catch (Exception e) {
                                        }
                                    }

                                    // Adding segments
                                    values.put("sgmntlname", lName);
                                    values.put("sgmntsname", sName);
                                    values.put("subscribed", 1);
                                    values.put("timestamp", ts);
                                    Logger.dd("Subscribing segment: "+lName);
                                    String httpTs = "";
                                    // A segment the server still returns is taken off
                                    // forceUnsubscribeList, so only segments absent from the
                                    // response are deleted below; its previous httpts carries over
                                    // to the new row, otherwise it is stored empty.
                                    if(forceUnsubscribeList != null) {
                                        SegmentManager.SegmentSubscription segSub = forceUnsubscribeList.get(lName);
                                        if (segSub != null) {
                                            httpTs = segSub.httpTs;
                                            forceUnsubscribeList.remove(lName);
                                        }
                                    }
                                    values.put("httpts", httpTs);
                                    context.getApplicationContext().getContentResolver().insert(Uri.parse(AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION.toString()), values);
                                }

                                // The same ContentValues is reused for each segment, so it is
                                // cleared after every entry, including skipped ones, to keep one
                                // segment's fields out of the next row.
                                values.clear();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Every entry still left in the list loses its subscription row and both its .json
                // and .json.old manifest files under the data path.
                if(forceUnsubscribeList != null && !forceUnsubscribeList.isEmpty()) {
                    String dataPath = VocUtils.getDataPath(context);
                    // Delete segments which should be unsubcribed
                    Iterator<Map.Entry<String, SegmentManager.SegmentSubscription>> itr = forceUnsubscribeList.entrySet().iterator();
                    while (itr.hasNext()) {
                        Map.Entry<String, SegmentManager.SegmentSubscription> pair = itr.next();
                        Logger.dd("Unsubscribing segment: "+pair.getKey());
                        context.getApplicationContext().getContentResolver().delete(Uri.parse(AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION.toString()), "sgmntlname=?",
                                new String[]{pair.getKey()});

                        File manifestFile = new File(dataPath + pair.getValue().segmentName + ".json");
                        if (manifestFile.exists()) {
                            manifestFile.delete(); // Delete current file
                        }

                        File oldFile = new File(dataPath + pair.getValue().segmentName + ".json.old");
                        if (oldFile.exists()) {
                            oldFile.delete(); // Delete old file
                        }
                    }
                }

                // Empty segments_not_send preference
                SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(context).edit();
                editor.remove("segments_not_send");
                editor.apply();

                return 0;
            }
            else {
                String errorMsg = readResponseString(response);
                Logger.e("RestWrapper: registerUpdate: "+errorMsg);
            }
        } catch (Exception e) {
            Logger.e("RestWrapper: Exception sending register update ", e);
        }

        return 1;
    }

    private void logFailureResponse(byte[] responseBody) {
        if (responseBody != null) {
            try {
                String s = new String(responseBody, "UTF-8");
                Logger.e("RestWrapper: failure response: " + s);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns the body with line breaks dropped, or whatever was read before an error; used only
     * for logging failures.
     */
    private String readResponseString(HttpResponse response) {
        StringBuilder stringBuilder = new StringBuilder();
        try {
            InputStream instream = response.getEntity().getContent();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(instream));
            String line;

            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }

            reader.close();
            instream.close();
        } catch (Exception ex) {

        }

        return stringBuilder.toString();
    }

    private JSONArray toJsonArray(String commaSepVal) {
        JSONArray jArray = new JSONArray();

        // An empty or null string yields an empty array, so segments is always present once this
        // branch runs.
        if(!TextUtils.isEmpty(commaSepVal)) {
            String[] strArr = commaSepVal.split(",");
            for (String str : strArr) {
                jArray.put(str);
            }
        }

        return jArray;
    }

    protected boolean downloadManifest() {
        boolean success = true;
        String vocId = AnaUtils.getVocId(context);

        // Returns true without a request when there is no vocId or the endpoint is not yet due, so
        // callers see skipping as success.
        if (TextUtils.isEmpty(vocId) || !isDue("Anaina/v0/Download-Manifest")) {
            return success;
        }

        InputStream in = null;
        BufferedWriter writer=null ;
        AkaSyncHttpClient httpClient = new AkaSyncHttpClient(context);
        HttpPost request = new HttpPost(getBaseUrl() + "Anaina/v0/Download-Manifest");
        try {
            JSONObject paramObject = new JSONObject();

            paramObject.put("vocId", vocId);
            paramObject.put("deviceId",
                    Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            paramObject.put("platform", "Android");
            paramObject.put("version", AnaUtils.getBuildVersion());
            paramObject.put("hostAppVersion", AnaUtils.getHostAppVersion(context));
            paramObject.put("accessToken", getAccessToken(context));
            paramObject.put("serverState", AnaUtils.getServerState(context));

            StringEntity params = new StringEntity(paramObject.toString(), "UTF8");

            request.setEntity(params);
            request.setHeader("Content-type", "application/json");
            request.addHeader("Accept-Encoding", "gzip");

            String headerStr = VocAccelerator.getInstance().getHeaderString(false);
            if(!TextUtils.isEmpty(headerStr)) {
                request.setHeader("Akamai-Mobile-Connectivity", headerStr);
            }

            HttpResponse response = httpClient.execute(request);
            int statusCode = response.getStatusLine().getStatusCode();
            // The due timestamp is updated with the status code before the body is handled, so a
            // later write failure does not undo it.
            updateTimestamp("Anaina/v0/Download-Manifest", statusCode);
            if (statusCode == 200) {
                HttpEntity entity = response.getEntity();
                in = entity.getContent();
                // The body is unzipped only when the server says it is gzip; Accept-Encoding asks
                // for it but does not guarantee it.
                Header ceheader = response.getFirstHeader("Content-Encoding");
                if (ceheader != null && ceheader.getValue().equalsIgnoreCase("gzip")){
                    in = new GZIPInputStream(in);
                }
                char[] buffer = new char[8192];

                BufferedReader reader = new BufferedReader(new InputStreamReader(in)) ;
                String dataPath = VocUtils.getDataPath(context);
                // The body is written to a timestamped temp file and only renamed into place once
                // fully written, so a failed or partial download never replaces the current
                // manifest.
                File tmpFile = new File(dataPath + "temp_" + System.currentTimeMillis());
                if(!tmpFile.exists()){
                    tmpFile.createNewFile() ;
                }
                int len = 0;
                writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tmpFile))) ;
                while ((len = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, len);
                }
                writer.flush() ;

                // Files are -- downloadmanifest.json and ".old" file
                File manifestFile = new File(dataPath + "downloadmanifest.json");
                if (manifestFile.exists()) {
                    File oldFile = new File(dataPath + "downloadmanifest.json" + ".old");
                    // If a previous manifest exists it is moved to downloadmanifest.json.old
                    // first, so the last good copy is kept beside the new one; renameTo results
                    // are not checked.
                    manifestFile.renameTo(oldFile);
                }

                //Renaming tmp_timeStamp to downloadmanifest.json
                tmpFile.renameTo(new File(dataPath + "downloadmanifest.json"));
            } else {
                String resp = readResponseString(response);
                Logger.d("RestWrapper: getDownloadManifest: Status code: " +
                        statusCode + ", resp: " + resp);
            }
        } catch (Exception ex) {
            success = false;
            Logger.e("RestWrapper: Exception downloading manifest " + ex.toString());
        } finally {
            try {
                if(in !=null) {
                    in.close();
                }
                if(writer != null) {
                    writer.close() ;
                }
            } catch (Exception ex2) {
            }

        }

        return success;
    }

    /**
     * Get segment manifest into the file named after the segment
     * @param URL path of the segment manifest endpoint
     * @param name short name of the segment
     * @param lastModified value sent as If-Modified-Since, may be empty
     * @return false if the download failed
     */
    protected boolean downloadSegmentManifest(String URL, String name, String lastModified) {
        boolean success = true;
        InputStream in = null;
        BufferedWriter writer = null;
        AkaSyncHttpClient httpClient = new AkaSyncHttpClient(context);
        // The URL is base URL plus URL plus name, so URL must end with the separator before the
        // segment name.
        HttpGet request = new HttpGet(getBaseUrl() + URL+ name);
        try {
            String headerStr = VocAccelerator.getInstance().getHeaderString(false);
            if(!TextUtils.isEmpty(headerStr)) {
                request.setHeader("Akamai-Mobile-Connectivity", headerStr);
            }

            if(!(TextUtils.isEmpty(lastModified))) {
                request.setHeader("If-Modified-Since", lastModified);
            }

            HttpResponse response = httpClient.execute(request);

            int statusCode = response.getStatusLine().getStatusCode();
            Header lmHeader = null;
            Logger.d("RestWrapper: getDownloadManifest: Status code: " + statusCode + ", sname: "+name);
            // The response is handled in three ways: 2xx rewrites the manifest file, 304 keeps it,
            // and anything else returns false.
            if (statusCode >= 200 && statusCode < 300) {
                String dataPath = VocUtils.getDataPath(context);
                //copy from input stream
                File tmpFile = new File(dataPath + "temp_" + System.currentTimeMillis());
                writer=new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tmpFile)));

                if(statusCode == 200) {
                    HttpEntity entity = response.getEntity();
                    lmHeader = response.getFirstHeader("Last-Modified");
                    in = entity.getContent();
                    Header ceheader = response.getFirstHeader("Content-Encoding");
                    if (ceheader != null && ceheader.getValue().equalsIgnoreCase("gzip")){
                        in = new GZIPInputStream(in);
                    }
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String line;

                    // Lines are joined without their line breaks, which keeps JSON content intact
                    // but does not copy the body byte for byte.
                    while ((line = reader.readLine()) != null) {
                        writer.write(line);
                    }
                    ContentValues values = new ContentValues();
                    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("utc"));
                    long currentTime = calendar.getTimeInMillis();
                    values.put("downloadManifestTS", currentTime);
                    context.getApplicationContext().getContentResolver().update(Uri.parse(AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION.toString()), values, "sgmntsname=?",
                            new String[]{name});
                }
                else {
                    // other success codes store an empty manifest
                    writer.write("[]");
                }

                writer.flush();
                File manifestFile = new File(dataPath+ name + ".json");
                if (manifestFile.exists()){
                    File oldFile = new File(dataPath + name  + ".json.old");
                    manifestFile.renameTo(oldFile);
                }
                //Renaming tmp_timeStamp to the segment manifest file
                tmpFile.renameTo(manifestFile);
            } else if(statusCode == 304) {
                success = true;
                lmHeader = response.getFirstHeader("Last-Modified");
            } else {
                success = false;
                String resp = readResponseString(response);
                Logger.e("RestWrapper: getDownloadManifestForSegment: " + resp + ", sname: "+name);
            }

            // The stored httpts value is updated only when the server sent a Last-Modified value
            // that differs, ignoring case, from the one sent as If-Modified-Since; an unchanged or
            // missing header leaves the row alone.
            if(lmHeader == null || lmHeader.getValue() == null) {
                lmHeader = null;
            } else if(lmHeader.getValue().equalsIgnoreCase(lastModified)) {
                lmHeader = null;
            }

            if(lmHeader != null) {
                ContentValues values = new ContentValues(1);
                values.put("httpts", lmHeader.getValue());
                context.getApplicationContext().getContentResolver().update(Uri.parse(AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION.toString()), values,
                        "sgmntsname=?", new String[] { name });
            }
        } catch (Exception ex) {
            success = false;
            Logger.e("RestWrapper: Exception downloading manifest " + ex.toString());
        } finally {
            try {
                if(in != null) {
                    in.close();
                }
                if(writer != null) {
                    writer.close();
                }
            } catch (Exception ex2) {
            }

        }

        return success;
    }



    protected JSONArray fetchProviderList() {
        AkaSyncHttpClient httpClient = new AkaSyncHttpClient(context);
        HttpPost request = new HttpPost(getBaseUrl() + "Anaina/v0/Provider-List");
        String vocId = AnaUtils.getVocId(context);

        // Returns null both when skipped and on any failure, so callers cannot tell the two apart.
        if (TextUtils.isEmpty(vocId) || !isDue("Anaina/v0/Provider-List")) {
            return null;
        }

        try {
            JSONObject mParams = new JSONObject();

            mParams.put("vocId", vocId);
            mParams.put("deviceId",
                    Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            mParams.put("platform", "Android");
            mParams.put("version", AnaUtils.getBuildVersion());
            mParams.put("hostAppVersion", AnaUtils.getHostAppVersion(context));
            mParams.put("accessToken", getAccessToken(context));
            mParams.put("serverState", AnaUtils.getServerState(context));

            StringEntity params = new StringEntity(mParams.toString(), "UTF8");

            request.setEntity(params);
            request.setHeader("Content-type", "application/json");

            String headerStr = VocAccelerator.getInstance().getHeaderString(false);
            if(!TextUtils.isEmpty(headerStr)) {
                request.setHeader("Akamai-Mobile-Connectivity", headerStr);
            }

            HttpResponse response = httpClient.execute(request);
            int statusCode = response.getStatusLine().getStatusCode();
            updateTimestamp("Anaina/v0/Provider-List", statusCode);
            if (statusCode == 200) {
                StringBuilder stringBuilder = new StringBuilder();
                InputStream instream = response.getEntity().getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
                String line;

                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }

                // The joined response must be a JSON array; otherwise the JSONException is caught
                // below and null is returned.
                return new JSONArray(stringBuilder.toString());
            } else {
                String resp = readResponseString(response);
                Logger.e("RestWrapper: getProviderList: " + resp + ", respCode: " + statusCode);
            }
        } catch (Exception e) {
            Logger.e("RestWrapper: Exception provider list ", e);
        }

        return null;
    }

}
