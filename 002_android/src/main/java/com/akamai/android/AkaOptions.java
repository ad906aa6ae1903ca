/*
 * Loads SDK key/value settings from an XML resource whose id sits in the manifest meta-data under
 * com.akamai.android.sdk, and exposes them through a process-wide singleton. fromResource must run
 * before getInstance, which otherwise throws IllegalStateException. The parsed map lives in a
 * static field that each constructor call replaces, so the most recent load is what getValue
 * reads. The constants name keys callers can pass to getValue.
 */
package com.akamai.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.akamai.android.annotations.KeepForSdk;
import com.akamai.android.annotations.PublicApi;
import com.akamai.android.sdk.Logger;

import java.util.HashMap;
import java.util.Map;

@PublicApi
public final class AkaOptions {
    public static final String LEGACY_AKAMAI_SDK_LICENSE_KEY = "com_akamai_sdk_license_key";
    public static final String LEGACY_AKAMAI_SDK_SEGMENTS    = "com_akamai_sdk_segments";
    public static final String AKAMAI_MAP_LICENSE_KEY        = "com_akamai_map_license_key";
    public static final String AKAMAI_MPULSE_LICENSE_KEY     = "com_akamai_mpulse_license_key";
    public static final String AKAMAI_MAP_SEGMENTS           = "com_akamai_map_segments";
    public static final String AKAMAI_ANDROID_SDK            = "com.akamai.android.sdk";
    private static         Map optionsMap = new HashMap();
    private static AkaOptions instance = null;

    @KeepForSdk public static AkaOptions getInstance() {
        if (instance != null) {
            return instance;
        }
        Logger.e("AkaOptions is not properly setup.");
        throw new IllegalStateException(
            "AkaOptions is not initialized in this call . Make sure to call AkaCommon" +
                ".initialize(Context) first.");
    }

    private AkaOptions(@NonNull Map anOptionsMap) {
        optionsMap = anOptionsMap;
    }


    @KeepForSdk public static AkaOptions fromResource(Context aContext) {
        return instance = loadFromManifest(aContext);
    }

    /**
     * Reads the XML resource referenced by the manifest meta-data and collects each tag's text
     * by tag name.
     */
    private static AkaOptions loadFromManifest(Context aContext) {

        Map hashMap = new HashMap();

        XmlResourceParser localXmlResourceParser = null;
        try {
            Bundle metadata =
                aContext.getApplicationContext().getPackageManager()
                        .getApplicationInfo(aContext.getApplicationContext().getPackageName(),
                                PackageManager.GET_META_DATA).metaData;
            if (metadata != null) {
                // Bundle.getInt returns 0 when the key is absent, so the resId > 0 test covers a
                // missing entry as well as a zero value.
                int resId = metadata.getInt(AKAMAI_ANDROID_SDK);
                if (resId > 0) {
                    localXmlResourceParser = aContext.getApplicationContext().getResources().getXml(
                        resId);
                    // Moves past START_DOCUMENT so the loop begins on the first real event.
                    localXmlResourceParser.next();

                    String tagName = "";
                    int eventType = localXmlResourceParser.getEventType();
                    // tagName keeps the most recently opened tag and is not cleared at end tags. A
                    // tag name that appears twice keeps only the text read last.
                    while (eventType != XmlResourceParser.END_DOCUMENT) {
                        if (eventType == XmlResourceParser.START_TAG) {
                            tagName = localXmlResourceParser.getName();
                        } else if (eventType == XmlResourceParser.TEXT) {
                            if (!TextUtils.isEmpty(tagName)) {
                                hashMap.put(tagName, localXmlResourceParser.getText());
                            }
                        }
                        eventType = localXmlResourceParser.next();
                    }


                } else {
                    Logger.e(
                        "Couldn't find resource file for meta-data key " + AKAMAI_ANDROID_SDK +
                            "!");
                }
            } else {
                Logger.e("Akamai SDK init file reference is missing in AndroidManifest");
            }

        } catch (Exception localException) {
            Logger
                .e("loadInitFile: Exception raised, error message = " + localException.getMessage
                    ());
        }
        // An object is returned even when nothing was read, so isInitialized is true after any
        // fromResource call and getValue then yields null for every key.
        return new AkaOptions(hashMap);
    }

    @KeepForSdk public static boolean isInitialized() {
        return instance != null;
    }

    @KeepForSdk public String getValue(String aKey) {
        return (String) optionsMap.get(aKey);
    }
}
