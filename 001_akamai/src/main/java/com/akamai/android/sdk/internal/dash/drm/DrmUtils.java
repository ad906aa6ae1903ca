/*
 * Obtains and caches Widevine offline license keyset IDs for a feed item, and performs the HTTP
 * POST used to fetch licenses. getKeySetID first looks for a keyset ID file named after the PSSH
 * data. Otherwise it opens a MediaDrm session, builds an offline key request, and lets the app's
 * DRM callback add headers and set the key server. It then posts the request through
 * executeKeyRequest and executePost and stores the returned keyset ID. Failures are logged and
 * reported as null rather than thrown.
 */
package com.akamai.android.sdk.internal.dash.drm;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaDrm;
import android.text.TextUtils;
import android.util.Base64;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.VocDrmConfigCallback;
import com.akamai.android.sdk.VocService;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.util.VocUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class DrmUtils {
    /**
     * Returns the stored keyset ID unless reload is true or the file is missing or empty; in those
     * cases a new license is fetched. Returns null on any exception, or when the DRM response
     * gives an empty keyset ID. MediaDrm needs API level 18, which the annotation marks.
     */
    @TargetApi(18)
    public static byte[] getKeySetID(Context context, AnaFeedItem item, byte[] psshData, boolean reload) {
        VocDrmConfigCallback keyRequestListener = VocService.createVocService(context).getVocDrmConfigCallback();
        FileInputStream keysetIdFileInput = null;
        FileOutputStream keysetIdFileOutput = null;
        MediaDrm mediaDrm = null;
        byte[] drmSessionId = null;

        try {
            String mediaPath = VocUtils.getMediaPath(context, item);

            Logger.d(DrmUtils.class.getSimpleName() + ": " + "getKeySetID: called" + ", psshData = " + Base64.encodeToString(psshData, Base64.DEFAULT) );

            // The cache name uses the String hash of the PSSH bytes, so identical PSSH data for
            // the same video maps to one file; different data with an equal hash would also share
            // a file.
            String psshID = "pssh_" + (new String(psshData)).hashCode();
            File keysetIdFile = new File(mediaPath + item.getVideoFileName() + "_" + psshID);
            byte[] keysetId = null;
            if ((!reload) && keysetIdFile.exists() && keysetIdFile.length() > 0) {
                keysetIdFileInput = new FileInputStream(keysetIdFile);
                keysetId = readStreamFully(keysetIdFileInput);
            } else {
                // The output file is opened, and so emptied, before the license request. If the
                // request fails the file stays empty, and the length check above then treats it as
                // absent on the next call.
                keysetIdFileOutput = new FileOutputStream(keysetIdFile);

                mediaDrm = new MediaDrm(AnaFeedItem.WIDEVINE_UUID);
                drmSessionId = mediaDrm.openSession();

                MediaDrm.KeyRequest licenseRequest;
                licenseRequest = mediaDrm.getKeyRequest(drmSessionId, psshData, "video/mp4", MediaDrm.KEY_TYPE_OFFLINE, null);

                Logger.d(DrmUtils.class.getSimpleName() + ": " + "getKeySetID: keyRequest got" + ", keyRequest = " + licenseRequest);
                String licenseServerUrl = null;

                Map<String, String> optionalParams = new HashMap<>();
                // The callback may fill optionalParams, which become HTTP request headers, and may
                // set the item's key server. A non-empty server is saved to the feeds row with
                // this item's id.
                if (keyRequestListener != null) {
                    keyRequestListener.configureLicenseRequest(item, optionalParams);

                    // persist the key server URL set by the callback
                    licenseServerUrl = item.getKeyServer();
                    if (!TextUtils.isEmpty(licenseServerUrl)) {
                        ContentValues cv = new ContentValues();
                        cv.put("keyserver", item.getKeyServer());
                        context.getContentResolver().update(AnaProviderContract.CONTENT_URI_FEEDS, cv, "_id=?", new String[]{item.getId()});
                    }
                }
                // The license server always comes from item.getKeyServer(), whether or not a
                // callback was present.
                byte[] response = executeKeyRequest(licenseRequest, item.getKeyServer(), optionalParams);
                keysetId = mediaDrm.provideKeyResponse(drmSessionId, response);
                if ((keysetId != null) && (keysetId.length > 0)) {
                    keysetIdFileOutput.write(keysetId);
                    Logger.d(DrmUtils.class.getSimpleName() + ": " + "getKeySetID: keysetid =" + Base64.encodeToString(keysetId, Base64.DEFAULT));
                } else {
                    keysetId = null;
                }
            }
            return keysetId;
        } catch (Exception e) {
            Logger.e(DrmUtils.class.getSimpleName() + ": " + "getKeySetID: failed", e);
        } finally {
            if (mediaDrm != null) {
                try {
                    if (drmSessionId != null) {
                        mediaDrm.closeSession(drmSessionId);
                    }
                } catch (Exception e) {
                    Logger.e(DrmUtils.class.getSimpleName() + ": " + "getKeySetID: closeSession failed", e);
                }
                mediaDrm.release();
            }
            if (keysetIdFileInput != null) {
                try {
                    keysetIdFileInput.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (keysetIdFileOutput != null) {
                try {
                    keysetIdFileOutput.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    @TargetApi(18)
    public static byte[] executeKeyRequest(MediaDrm.KeyRequest request, String licenseServerUrl, final Map<String, String> optionalParams) throws IOException {
        String url = licenseServerUrl;
        final byte[] postBody = request.getData();
        byte[] result = executePost(url, postBody, optionalParams);
        return result;
    }

    /**
     * Headers from params are set before any body is written, and a non-null body is sent in
     * fixed-length mode sized to the array. Any exception is logged and yields null, including the
     * IOException HttpURLConnection throws for an error status, so callers receive null rather
     * than the declared IOException.
     */
    public static byte[] executePost(
            String url,
            byte[] data,
            final Map<String, String> params)
            throws IOException {
        HttpURLConnection urlConnection = null;

        try {
            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(data != null);
            if (data != null) {
                urlConnection.setFixedLengthStreamingMode(data.length);
            }
            urlConnection.setDoInput(true);

            if (params != null) {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    urlConnection.setRequestProperty(param.getKey(), param.getValue());
                }
            }

            // Write
            if (data != null) {
                OutputStream out = urlConnection.getOutputStream();
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
            }

            // Read
            InputStream in = urlConnection.getInputStream();
            try {
                return readStreamFully(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Logger.e(DrmUtils.class.getSimpleName() + ": " + "executePost: failed", e);
            return null;
        } finally {
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch (Exception e) {
                    Logger.e(DrmUtils.class.getSimpleName() + ": " + "executePost: urlConnection.disconnect() failed", e);
                }
            }
        }
    }

    /**
     * Reads in 4096-byte chunks until read returns -1 and returns everything read; an empty stream
     * gives an empty array. The stream is left open for the caller to close.
     */
    private static byte[] readStreamFully(InputStream inputStream) throws IOException {
        final byte[] buffer = new byte[4096];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int numRead;
        while ((numRead = inputStream.read(buffer)) != -1) {
            baos.write(buffer, 0, numRead);
        }
        return baos.toByteArray();
    }

}
