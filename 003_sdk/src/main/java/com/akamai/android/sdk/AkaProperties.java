package com.akamai.android.sdk;

import android.content.Context;

import com.akamai.android.sdk.util.VocUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * Reads the same sdk.properties file and keys as MapProperties, plus printTokens.
 */
@Deprecated
class AkaProperties extends Properties {

    private AkaProperties() {
    }

    /**
     * Eagerly created singleton; properties loaded into it stay for the life of the process.
     */
    private final static AkaProperties sInstance = new AkaProperties();

    /* package */ final static String propertiesFile = "sdk.properties";

    /* package */ static final String KEY_LOG_CONFIG = "logConfig";
    /* package */ static final String KEY_LOG_CONTENT = "logContent";
    /* package */ static final String KEY_SET_LEVEL_DEBUG = "setLogLevelDebug";
    /* package */ static final String KEY_PRINT_TOKENS = "printTokens";
    /* package */ static final String KEY_SIGN_OUT = "signOut";
    /* package */ static final String KEY_CLEAR_CACHE = "clearCache";
    /* package */ static final String KEY_PERFORM_CACHE_FILL = "performCacheFill";

    /**
     * @return instance of AkaProperties to get and set properties.
     */
    public static AkaProperties getInstance() {
        return sInstance;
    }

    /**
     * Loads properties from the properties file in the SDK data path.
     * @param context the context
     * @return true if properties are loaded, else false
     */
    public boolean loadProperties(Context context) {
        boolean result = false;
        try {
            String path = VocUtils.getDataPath(context) + propertiesFile;
            File propFile = new File(path);
            if (propFile.exists()) {
                InputStream inputStream = new FileInputStream(propFile);
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
                // Read as UTF-8 instead of the ISO-8859-1 that Properties.load(InputStream)
                // assumes.
                load(inputStreamReader);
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
    public boolean getProperty(String key, boolean defaultValue) {
        boolean result = defaultValue;
        try {
            // parseBoolean never throws; any value other than a case-insensitive "true" gives
            // false, even when the default is true.
            Boolean b = Boolean.parseBoolean(getProperty(key, String.valueOf(defaultValue)));
            result = b;
        } catch (Exception e) {
            // If a parse exception occurs return the default value
            result = defaultValue;
        }
        return result;
    }
}
