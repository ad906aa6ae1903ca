package com.akamai.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Keep;

import com.akamai.android.annotations.PublicApi;
import com.akamai.android.sdk.model.AkaEvictionStrategy;
import com.akamai.android.sdk.model.VocDownloadOrder;
import com.akamai.android.sdk.util.AnaUtils;

import java.util.Set;

/**
 * Helps you create a configuration object that specifies various parameters that are necessary for the operation of MAP SDK.
 * @deprecated Use {@link com.akamai.android.sdk.MapConfigBuilder MapConfigBuilder} instead.
 *
 */
@Deprecated
@PublicApi
@Keep
public class VocConfigBuilder extends MapConfigBuilder {

	/**
	 * Constructor
	 * @param context	the app context
	 */
	@PublicApi
	@Keep
	public VocConfigBuilder(Context context) {
		super(context);
	}

	/**
	 * @deprecated No action is performed.
	 * @param	serverIp	the server address
	 * @return				the current instance of {@link VocConfigBuilder}
	 */
	@Deprecated
	@PublicApi
	@Keep
	public VocConfigBuilder serverIpAddress(String serverIp) {
		return this;
	}
	
	/**
	 * @deprecated No action is performed.
	 * @param	lookup	the DNS address
	 * @return			the current instance of {@link VocConfigBuilder}
	 */
	@Deprecated
	@PublicApi
	@Keep
	public VocConfigBuilder lookupAddress(String lookup) {
		return this;
	}

	/**
	 * @deprecated Use {@link #evictionStrategy(AkaEvictionStrategy) evictionStrategy} for these strategies.
	 * Specify the order in which to download files to cache.
	 * 
	 * @param vocDownloadOrder	one of the enumerated values of{@link VocDownloadOrder} -
	 * {@link VocDownloadOrder#PRIORITY PRIORITY}, {@link VocDownloadOrder#TIMESTAMP TIMESTAMP}  
	 * @return					the current instance of {@link VocConfigBuilder}
	 */
	@Deprecated
	@PublicApi
	@Keep
	public VocConfigBuilder downloadOrder(VocDownloadOrder vocDownloadOrder) {
	    // Each call opens its own editor and applies it, so settings are written to the SDK
	    // preferences as soon as the builder method runs.
	    SharedPreferences.Editor prefs = AnaUtils.getSDKSharedPreferences(mContext).edit();
	    // A null order throws a NullPointerException on the switch; an enum value with no case
	    // writes nothing, yet still applies an empty edit.
	    switch(vocDownloadOrder) {
	    case PRIORITY:
	    	prefs.putString("downloadOrder", "priorityOrder");
	    	break;
	    case TIMESTAMP:
	    	prefs.putString("downloadOrder", "timestampOrder");
	    	break;
	    default:
	    	break;
	    }
		prefs.apply();
		return this;
	}

	/**
	 * Stores whether the policy for foreground caching is enabled.
	 * @param enable	set {@code true} to enable foreground segment policy, or {@code false}, otherwise
	 * @return			the current instance of {@link VocConfigBuilder}
	 */
	@Deprecated
	@PublicApi
	@Keep
	public VocConfigBuilder enablePolicyForForegroundCache(boolean enable){
	  SharedPreferences.Editor prefs = AnaUtils.getSDKSharedPreferences(mContext).edit();
      prefs.putBoolean("enablePolicyForegroundCaching", enable);
      prefs.apply();
      return this;
	}

	/**
	 * No action is performed.
	 * 
	 * @param vocContentRelevance	one of the enumerated values of {@link VocContentRelevance}
	 * @return						the current instance of {@link VocConfigBuilder}
	 */
	@Deprecated
	@PublicApi
	@Keep
	public VocConfigBuilder contentRelevance(VocContentRelevance vocContentRelevance) {
		return this;
	}
	
	/**
	 * No action is performed.
	 * 
	 * @param mediaPath		media path to locate media items accelerated via SDK
	 * @return				the current instance of {@link VocConfigBuilder}
	 */
	@Deprecated
	@PublicApi
	@Keep
	public VocConfigBuilder mediaPath(String mediaPath) {
		return this;
	}
	
	/**
	 * Sets on which network connections media items may be downloaded.
	 * 
	 * @param networkPreference	one of the enumerated values of {@link VocNetworkPreference}
	 * @return						the current instance of {@link VocConfigBuilder}
	 */
	@Deprecated
	@PublicApi
	@Keep
	public VocConfigBuilder networkPreference(VocNetworkPreference networkPreference) {
	    SharedPreferences.Editor prefs = AnaUtils.getSDKSharedPreferences(mContext).edit();
	    // A null preference throws here. The stored codes are strings: WIFI "1", WIFICELLULAR "2",
	    // NODOWNLOAD "4", WIFI3G "5", CELLULAR "6".
	    switch(networkPreference) {
	    case NODOWNLOAD:
	    	prefs.putString("network_preference", "4");
	    	break;
	    case WIFI:
	    	prefs.putString("network_preference", "1");
	    	break;
	    case WIFICELLULAR:
	    	prefs.putString("network_preference", "2");
	    	break;
	    case WIFI3G:
	    	prefs.putString("network_preference", "5");
	    	break;
	    case CELLULAR:
	    	prefs.putString("network_preference", "6");
	    	break;
	    default:
	    	break;
	    }
	    // The user-edit flag is set even when no preference code was written.
	    prefs.putBoolean("network_preference_user_edit", true);
	    prefs.apply();
		return this;
	}
	
	/**
	 * @deprecated Use {@link MapConfigBuilder#sdkCacheLimit} instead,
	 * which accepts the limit in bytes instead of KBs.
	 * 
	 * Use this API to set the total space reserved (in KBs) for SDK on an individual AppStore/User device.
	 * 
	 * @param totalSpaceLimitInKBs	the limit of the SDK cache storage
	 * @return						the current instance of {@link VocConfigBuilder}
	 */
	@Override
	@Deprecated
	@PublicApi
	@Keep
	public VocConfigBuilder sdkCacheLimit(int totalSpaceLimitInKBs) {
		// KBs are scaled by 1000, not 1024, so 5 KB gives 5000 bytes. Inputs above about 2.1
		// million are capped at the largest byte count an int can hold.
		super.sdkCacheLimit((int) Math.min((long) totalSpaceLimitInKBs * 1000, Integer.MAX_VALUE));
		return this;
	}
	
	/**
	 * No action is performed.
	 * 
	 * @param individualFileLimit	the max file size of a feed item in KBs
	 * @return						the current instance of {@link VocConfigBuilder}
	 */
	@Deprecated
	@PublicApi
	@Keep
	public VocConfigBuilder individualFileLimit(int individualFileLimit) {
		return this;
	}
	
	/**
	 * No action is performed.
	 * 
	 * @param minBatteryLevelForPrefetch	the minimum battery level that should be available at the time of the media download
	 * @return						the current instance of {@link VocConfigBuilder}
	 */
	@Deprecated
	@PublicApi
	@Keep
	public VocConfigBuilder minBatteryLevelForPrefetch(int minBatteryLevelForPrefetch) {
		return this;
	}

	/**
	 * No action is performed.
	 * 
	 * @param prefetchOnlyWhenCharging	set to {@code true}, if only when the device is being charged
	 * @return						the current instance of {@link VocConfigBuilder}
	 */
	@Deprecated
	@PublicApi
	@Keep
	public VocConfigBuilder prefetchOnlyWhenCharging(boolean prefetchOnlyWhenCharging) {
		return this;
	}
	
	/**
	 * No action is performed.
	 * @return						the current instance of {@link VocConfigBuilder}
	 */
	@Deprecated
	@PublicApi
	@Keep
	public VocConfigBuilder enableBackgroundDownloads() {
		return this;
	}
	
	/**
	 * No action is performed.
	 * @return						the current instance of {@link VocConfigBuilder}
	 */
	@Deprecated
	@PublicApi
	@Keep
	public VocConfigBuilder disableBackgroundDownloads() {
		return this;
	}
	
	/**
	 * No action is performed.
	 * @return						the current instance of {@link VocConfigBuilder}
	 */
	@Deprecated
	@PublicApi
	@Keep
	public VocConfigBuilder enableAutoPrefetch() {
		return this;
	}
	
	/**
	 * No action is performed.
	 * @return						the current instance of {@link VocConfigBuilder}
	 */
	@Deprecated
	@PublicApi
	@Keep
	public VocConfigBuilder disableAutoPrefetch() {
		return this;
	}
	
	/**
	 * Sets the maximum number of threads used by the SDK for downloading media items.
	 * 
	 * @param maxThreadsForSync	maximum number of threads to download media
	 * @return						the current instance of {@link VocConfigBuilder}
	 */
	@Deprecated
	@PublicApi
	@Keep
	public VocConfigBuilder maxThreadsForSync(int maxThreadsForSync) {
		SharedPreferences.Editor prefs = AnaUtils.getSDKSharedPreferences(mContext).edit();
		// The value is stored as given, with no range check, so zero or a negative count is saved
		// too.
		prefs.putInt("max_threads_sync", maxThreadsForSync);
		prefs.apply();
		return this;
	}
	
	/**
	 * @deprecated use {@link MapConfigBuilder#evictionStrategy(AkaEvictionStrategy) evictionStrategy(AkaEvictionStrategy evictionStrategy)} instead
	 * Specifies the Akamai eviction strategy.
	 *
	 * @param evictionStrategy	 one of the enumerated values of {@link AkaEvictionStrategy}
	 * @return						the current instance of {@link VocConfigBuilder}
	 */
	@Override
	@Deprecated
	@PublicApi
	@Keep
	public VocConfigBuilder evictionStrategy(AkaEvictionStrategy evictionStrategy) {
		// The override only narrows the return type so chained calls stay typed as this builder.
		super.evictionStrategy(evictionStrategy);
		return this;
	}

	/**
	 * @deprecated use {@link MapConfigBuilder} instead
	 * Sets the whitelist elements for web acceleration.
	 * @param list	the whitelist
	 * @return					the current instance of {@link VocConfigBuilder}
	 */
	@Override
	@Deprecated
	@PublicApi
	@Keep
	public VocConfigBuilder setWhitelist(Set<String> list) {
		super.setWhitelist(list);
		return this;
	}

	/**
	 * @deprecated use {@link MapConfigBuilder} instead
	 * Sets the blacklist elements for web acceleration.
	 * @param list	the blacklist
	 * @return					the current instance of {@link VocConfigBuilder}
	 */
	@Override
	@Deprecated
	@PublicApi
	@Keep
	public VocConfigBuilder setBlacklist(Set<String> list) {
		super.setBlacklist(list);
		return this;
	}


}
