package com.akamai.android.sdk;

import android.content.Context;

import androidx.annotation.Keep;

import com.akamai.android.annotations.PublicApi;
import com.akamai.android.sdk.util.VocUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * Singleton view of sdk.properties in the SDK data path, holding the debug flags read by AkaMap.
 */
@PublicApi @Keep
class MapProperties extends Properties {

    private MapProperties() {
    }

    private final static MapProperties sInstance = new MapProperties();

    private final static String propertiesFile = "sdk.properties";

    /* package */ static final String KEY_LOG_CONFIG = "logConfig";
    /* package */ static final String KEY_LOG_CONTENT = "logContent";
    /* package */ static final String KEY_SET_LEVEL_DEBUG = "setLogLevelDebug";
    /* package */ static final String KEY_SIGN_OUT = "signOut";
    /* package */ static final String KEY_CLEAR_CACHE = "clearCache";
    /* package */ static final String KEY_PERFORM_CACHE_FILL = "performCacheFill";

    /**
     * @return instance of MapProperties to get and set properties.
     */
    @PublicApi @Keep
    public static MapProperties getInstance() {
        return sInstance;
    }

    /**
     * Loads properties from the properties file in the SDK data path.
     * @param context the context
     * @return true if properties are loaded, else false
     */
    @PublicApi @Keep
    public boolean loadProperties(Context context) {
        boolean result = false;
        try {
            String path = VocUtils.getDataPath(context) + propertiesFile;
            File propFile = new File(path);
            if (propFile.exists()) {
                InputStream inputStream = new FileInputStream(propFile);
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
                // Entries are added on top of earlier loads, so a key removed from the file stays
                // set until the process ends.
                load(inputStreamReader);
                // The stream is closed only on success; if load throws, it stays open and false is
                // returned.
                inputStream.close();
                result = true;
            }
        } catch (Exception e) {
            // A file that cannot be read counts as not loaded
        }
        return result;
    }

    /**
     * @param key the key of the property
     * @return a boolean property or, if the property is not found, the defaultValue
     */
    @PublicApi @Keep
    public boolean getProperty(String key, boolean defaultValue) {
        boolean result = defaultValue;
        try {
            // Any text other than a case-insensitive "true" reads as false, whatever the default.
            Boolean b = Boolean.parseBoolean(getProperty(key, String.valueOf(defaultValue)));
            result = b;
        } catch (Exception e) {
            // If a parse exception occurs return the default value
            result = defaultValue;
        }
        return result;
    }
}
