package com.akamai.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Keep;

import com.akamai.android.annotations.PublicApi;
import com.akamai.android.sdk.model.AkaEvictionStrategy;
import com.akamai.android.sdk.util.AnaUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

@PublicApi @Keep
public class MapConfigBuilder {

    protected final Context mContext;

    public MapConfigBuilder(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Whitelist filtering rule specifying the list of hosts that can be accelerated by MAP SDK
     *
     * @param whitelist Only the hostnames contained in this list are eligible for caching.  Passing <code>null</code> disables filtering.
     * @return An object reference to MapConfigBuilder
     */
    @PublicApi @Keep
    public MapConfigBuilder setWhitelist(final Set<String> whitelist) {
        // Filter modes saved to preferences: 0 is off, 1 is whitelist, 2 is blacklist.
        return storeFilterList(1, whitelist);
    }

    /**
     * Blacklist filtering rule specifying the list of hosts that cannot be accelerated by MAP SDK
     *
     * @param blacklist The hostnames contained in this list are NOT eligible for caching.  Passing <code>null</code> disables filtering.
     * @return An object reference to MapConfigBuilder
     */
    @PublicApi @Keep
    public MapConfigBuilder setBlacklist(final Set<String> blacklist) {
        return storeFilterList(2, blacklist);
    }

    /**
     * @param cacheLimit the cache size limit of the SDK
     * @return An object reference to MapConfigBuilder
     */
    @PublicApi @Keep
    public MapConfigBuilder sdkCacheLimit(int cacheLimit) {
        SharedPreferences.Editor edit = AnaUtils.getSDKSharedPreferences(mContext).edit();
        // The int limit is saved as a float string, for example 100 becomes "100.0".
        edit.putString("prefetch_storage_limit", Float.toString(cacheLimit));
        edit.apply();
        return this;
    }

    /**
     *
     * @param evictionStrategy it decides how Media Files are removed.
     * @return An object reference to MapConfigBuilder
     */
    @PublicApi @Keep
    public MapConfigBuilder evictionStrategy(AkaEvictionStrategy evictionStrategy) {
        SharedPreferences.Editor edit = AnaUtils.getSDKSharedPreferences(mContext).edit();
        // A null strategy throws NullPointerException at the switch; other enum values write
        // nothing.
        switch (evictionStrategy) {
            case Least_Frequently_Used:
                edit.putString("eviction_strategy", AkaEvictionStrategy.Least_Frequently_Used.getShortName());
                break;
            case Least_Recently_Used:
                edit.putString("eviction_strategy", AkaEvictionStrategy.Least_Recently_Used.getShortName());
                break;
        }
        edit.apply();
        return this;
    }


    private MapConfigBuilder storeFilterList(int filter_mode, Set<String> filter_list) {
        // Store it in a canonical form as a Set of host names.  It should not matter if the
        // caller specified the list as a URL with a scheme and a path.
        Set<String> host_names = new HashSet<String>();

        if (filter_list == null) {
            filter_mode = 0;   // disable filtering if passed a null url list
        } else {
            for (String url_s : filter_list) {
                URL url = null;

                // Add the default protocol prefix if none is present
                if (!(url_s.startsWith("http") || url_s.startsWith("https"))) {
                    StringBuilder sb = new StringBuilder(url_s);
                    sb.insert(0, "http://");
                    url_s = sb.toString();
                }


                try {
                    url = new URL(url_s);
                } catch (MalformedURLException e) { /* ignore exception */ }

                if (url != null && url.getHost() != null) {
                    // Add the hostname portion
                    host_names.add(url.getHost());
                } else {
                    // Add the string as is
                    host_names.add(url_s);
                }
            }
        }

        SharedPreferences.Editor edit = AnaUtils.getSDKSharedPreferences(mContext).edit();
        edit.putInt("hostname_filter_mode", filter_mode);
        // A null list saves mode 0 together with an empty set.
        edit.putStringSet("hostname_filter_list", host_names);
        edit.apply();
        return this;
    }
}
