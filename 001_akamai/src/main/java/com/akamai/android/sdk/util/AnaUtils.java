/*
 * Static helpers the SDK calls for settings, device state and download bookkeeping. Most getters
 * and setters read the preference file chosen by getSDKSharedPreferences. That is the private PCD
 * file unless copySharedPrefFileOnUpgrade recorded a failed copy, so the copy has to run before
 * the PCD file is first read. Connectivity checks all go through getNetworkInfo and compare a
 * network's type with the active network's type. Download progress moves through sendDownloadData
 * and getDownloadStatus, which share the static downloadStatusCache keyed by feed id.
 * getSourcePathForfeedItem picks the storage for a feed item, writes the chosen path back to the
 * feeds content provider, and can delete partial files when the item must move.
 */
package com.akamai.android.sdk.util;

import android.app.ActivityManager;
import android.app.UiModeManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.akamai.android.amplite.media.AnaMediaJniWrapper;
import com.akamai.android.amplite.media.AnaMediaPlayer;
import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.StoragePreference;
import com.akamai.android.sdk.VocConfigBuilder;
import com.akamai.android.sdk.VocService;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.internal.AnaConstants;
import com.akamai.android.sdk.internal.AnaFeedController;
import com.akamai.android.sdk.internal.AnaGooglePlaySdkWrapper;
import com.akamai.android.sdk.internal.AnaRemovableStorageActionObservable;
import com.akamai.android.sdk.internal.AnaRemovableStorageHandler;
import com.akamai.android.sdk.internal.DownloadStatusUpdater;
import com.akamai.android.sdk.model.AkaEvictionStrategy;
import com.akamai.android.sdk.model.AnaFeedDownloadStatus;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.model.AnaFeedStream;
import com.akamai.android.sdk.net.VocAccelerator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * Utility methods used by the SDK
 * </p>
 */
public class AnaUtils {
	/**
	 * Returned by getBuildVersion, which loadDefaultPrefs writes under "sdk_version".
	 */
	public static final String SDK_VERSION = "18.4.2";
	
    /**
     * Key material for encryptString and decryptString. DESKeySpec takes only the first 8 bytes of
     * its UTF-8 form, so both methods must read this same value for a round trip to work.
     */
    private static String encryptionKey = "ENCRYPTION_KEY_PLACEHOLDER";
    
    /**
     * Host and port handed to the native layer by setupVmx.
     */
    public static final String VERIMATRIX_SERVER = "public-ott-nodrm.verimatrix.com:80";

	/**
	 * MCC-MNC codes of selected operators.
	 */
	private static final String[] mccMncOperators = {
            "235-02",
			"234-30", "234-31",
			"234-32", "234-33", "234-34" };

	/**
	 * Splits a count of seconds into hours, minutes and seconds and leaves out each zero part. For
	 * example 3725 gives 1, 2 and 5, so the result is "1h 2m 5s". 120 gives "2m " with a trailing
	 * space, and 0 gives "". Hours are not capped, so 90000 gives "25h ".
	 */
	public static String formatIntoMMSS(final long seconds) {
		final long hours = seconds / 3600;
		final long minutes = (seconds % 3600) / 60;
		final long secs = seconds % 60;
		final String hrsText = (hours > 0) ? hours + "h "
				: "";
		final String minText = (minutes > 0) ? minutes
				+ "m " : "";
		final String secText = (secs > 0) ? secs + "s"
                : "";
		return hrsText + minText + secText;

	}
	
	/**
	 * timeUpdated is seconds since the epoch, compared against the current time divided down from
	 * milliseconds. A future value returns "just now" before the non-positive check runs. Zero or
	 * negative returns null. For example a difference of 7300 seconds gives 7300/3600 = 2, so "2
	 * hr ago". 90000 falls between 86400 and 172800, so "1 day ago". 200000/86400 = 2, so "2 days
	 * ago".
	 */
	public static String getTimeAgo(final long timeUpdated) {
		final long now = System.currentTimeMillis() / 1000;
		if (timeUpdated > now) {
			return "just now";
		}
        if (timeUpdated <= 0) {
			return null;
		}

		final long diff = now - timeUpdated;
		if (diff < 60) {
			return "just now";
		} else if (diff < 60 * 2) {
			return "1 min ago";
		} else if (diff < 60 * 60) {
			return diff / 60 + " min ago";
		} else if (diff < 60 * 60 * 2) {
			return "1 hr ago";
		} else if (diff < 24 * 60 * 60) {
			return diff / 3600 + " hr ago";
		} else if (diff < 48 * 3600) {
			return "1 day ago";
		} else {
			return diff / 86400 + " days ago";
		}
	}


    /**
     * A missing or empty stored value is returned as "", so callers can test with isEmpty instead
     * of checking for null.
     */
    public static String getVocId(final Context context) {
        String vocId = getSDKSharedPreferences(context).getString("voc_id", "");
        return !TextUtils.isEmpty(vocId) ? vocId : "";
    }
    
    /**
     * Gets the Tod policy id from preference
     * @return
     * tod policy id
     */
    public static String getTodPolicy(final Context context) {
        // Reads "tod_policy". Null or empty collapses to "".
        final String vocId =
                getSDKSharedPreferences(context).getString("tod_policy",
                        "");
        return ((vocId == null) || vocId.isEmpty()) ? "" : vocId;
    }

	/**
	 * Gets the file limit from preference
	 *
	 * @return file limit in bytes
     */
    public static long getIndividualFileLimit(final Context context) {
		// The stored value is a string count of megabytes, or the word "Unlimited", which maps to
		// Long.MAX_VALUE. Any other text that is not a number makes Long.valueOf throw
		// NumberFormatException, which this method does not catch.
		long filelimit = 100;
		final String limit =
			getSDKSharedPreferences(context).getString("file_limit",
				"100");

		if (limit.equals("Unlimited")) {
            filelimit = Long.MAX_VALUE;
			return filelimit;

		}
		// The multiplication is done in long. The default "100" gives 100 * 1024 * 1024 =
		// 104,857,600 bytes.
		filelimit = Long.valueOf(limit) * 1024 * 1024;
		return filelimit;

	}
	
	/**
	 * Get notifications state from preference
	 */
    public static boolean isNotificationsEnabled(final Context context) {

		// Notifications count as on until the key is explicitly set to false.
		final boolean notificationState =
			getSDKSharedPreferences(context).getBoolean(
					"notification_state", true);
		return notificationState;
	}
	
	/**
	 * Get current autoplay state value from preference
     */
    public static boolean isAutoPlayEnabled(final Context context) {
		// Auto play defaults to true when the key is absent.
		final boolean autoPlayState =
			getSDKSharedPreferences(context).getBoolean(
					"auto_play", true);
		return autoPlayState;
	}
	
	
    /**
     * Reads the flag from VocAccelerator's secure preference store rather than the SDK preference
     * file. It defaults to false.
     */
    public static boolean isCongestionControlEnabled() {
        return VocAccelerator.getInstance().getSecurePreferenceBoolean("congestion_control", false);
	}

    /**
     * The congestion control server is the same host string that getVocServer builds, including
     * its prefix rule.
     */
    public static String getCongestionControlServer(final Context context) {
        getSDKSharedPreferences(context);
        return getVocServer(context);
	}
	
	/**
	 * Get current conjestion control preference for WiFi
	 */
    public static boolean isCongestionControlEnabledWifi(final Context context) {
        // True if either the WiFi-specific flag in the SDK preferences or the general secure flag
        // from isCongestionControlEnabled is set.
        final boolean congestionC =
            getSDKSharedPreferences(context).getBoolean(
                "congestion_control_wifi", false);
        return congestionC || isCongestionControlEnabled();

	}
	
    /**
     * The port is stored as text. An unparseable value such as "abc" falls back to 50000 instead
     * of throwing.
     */
    public static int getCongestionControlPort(final Context context) {
        final String port =
			getSDKSharedPreferences(context).getString(
					"congestion_server_port",
					"50000");
		try {
			return Integer.parseInt(port);
		} catch (final NumberFormatException e) {
			return Integer.parseInt("50000");
		}
	}

	/**
	 * Get the high threshold value for the Congestion Control
     */
    public static int getCongestionControlHighThreshold(Context context) {
        // Stored as a string. A value that does not parse gives 80, the same as an absent key.
        String val = getSDKSharedPreferences(context).getString("congestion_control_high_threshold", "80");

        try {
            return Integer.parseInt(val);
        } catch (final NumberFormatException e) {
            return Integer.parseInt("80");
        }
    }

	/**
	 * Get the low threshold value for the Congestion Control
     */
    public static int getCongestionControlLowThreshold(Context context) {
        // Same parse-or-default pattern as the high threshold, with 40 as the fallback.
        String val = getSDKSharedPreferences(context).getString("congestion_control_low_threshold", "40");

        try {
            return Integer.parseInt(val);
        } catch (final NumberFormatException e) {
            return Integer.parseInt("40");
        }
    }

	/**
	 * Get the current retry interval for the conjestion control connnection.
	 * Defaults to two seconds if preference can't be found.
	 *
	 * @return retry interval
	 */
    public static long getCongestionControlRetryInterval(Context context) {
        // Parsed as a long. Text that is not a number falls back to the 2000 default.
        final String intvl =
			getSDKSharedPreferences(context).getString(
					"congestion_control_retry_interval", "2000");

		try {
			return Long.parseLong(intvl);
		} catch (final NumberFormatException e) {
			return Long.parseLong("2000");
		}
	}

	/**
	 * @return true if the preference requires charging for prefetch.
     */
    public static boolean isBatteryChargingNeededForPreFetch(Context context) {

		// Defaults to false, so prefetch does not require charging unless the preference says so.
		final boolean isCharging =
			getSDKSharedPreferences(context).getBoolean(
					"prefetch_battery_charging", false);

    	return isCharging;

	}
	
	/**
	 * Check for WiFi connected status
	 * @return
	 * true if WiFi connected , false otherwise
	 */
    public static boolean isWifiConnected(Context context) {
		// WiFi counts only if it is connected, the active network is not metered, and the active
		// network has WiFi type. Ethernet, on API 13 and above, counts if it is connected and is
		// the active type, whether or not it is metered. A metered WiFi network is reported by
		// isCellularConnected instead. Any exception, such as a missing permission, is logged and
		// gives false.
		try{
			final ConnectivityManager cm =
				(ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo activeNetwork = getNetworkInfo(cm, ConnectivityManager.TYPE_WIFI);
			final NetworkInfo activeNetworkEthernet = Build.VERSION.SDK_INT >= 13 ? getNetworkInfo(cm,
                    ConnectivityManager.TYPE_ETHERNET) : null;

			return (activeNetwork != null && activeNetwork.isConnected() &&
					!isActiveNetworkMetered(cm) && isActiveNetworkType(cm, activeNetwork)) ||
                    (activeNetworkEthernet != null && activeNetworkEthernet.isConnected() &&
                            isActiveNetworkType(cm, activeNetworkEthernet));

        } catch (Exception ex) {
            Logger.e("Unable to get wifi info " + ex);
        }
		return false;
	}

	/**
	 * Returns the ASU level of a registered cell, or -1 when nothing usable is found. That covers
	 * API 17 and below, no registered GSM/LTE/CDMA/WCDMA cell, or an exception such as a missing
	 * location permission.
	 */
	public static int getSignalStrength(final Context context){
        try {
			final TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			// the first registered cell of a known type is used
            if (Build.VERSION.SDK_INT > 17) {
				// getAllCellInfo can return null, so the list is checked before it is walked.
				final List<CellInfo> cInfo = tm.getAllCellInfo();
                if(cInfo!=null && cInfo.size() > 0) {
				    for (final CellInfo info : cInfo) {
						if (info.isRegistered()) {
							if (info instanceof CellInfoGsm) {
								return ((CellInfoGsm) info)
				                        .getCellSignalStrength().getAsuLevel();
                            } else if (info instanceof CellInfoLte) {
								return ((CellInfoLte) info)
				                        .getCellSignalStrength().getAsuLevel();
                            } else if (info instanceof CellInfoCdma) {
								return ((CellInfoCdma) info)
				                        .getCellSignalStrength().getAsuLevel();
                            } else if (info instanceof CellInfoWcdma) {
								return ((CellInfoWcdma) info)
				                        .getCellSignalStrength().getAsuLevel();
				            }
				        }
				    }
				}
			}
		} catch (Exception e) {
			return -1;
		}
		return -1;
	}

    /**
     * On API 21 and above, walks every network and returns the first NetworkInfo whose type
     * matches. Older releases use the per-type lookup. Any exception is logged and gives null.
     */
    public static NetworkInfo getNetworkInfo(final ConnectivityManager connectivityManager, final int type) {
		NetworkInfo networkInfo = null;
		try {
            if (Build.VERSION.SDK_INT >= 21) {
                final Network[] networks = connectivityManager.getAllNetworks();
                if(networks != null) {
                    for (final Network network : networks) {
                        networkInfo = connectivityManager.getNetworkInfo(network);
                        if (networkInfo != null && networkInfo.getType() == type) {
							break;
                        }
                        // Resetting to null on each miss means that if no network matches, the
                        // loop ends with null rather than the last network's info.
                        networkInfo = null;
                    }
                }
            }
            else {
                networkInfo = connectivityManager.getNetworkInfo(type);
            }
        } catch (Exception ex) {
            networkInfo = null;
            Logger.e("Unable to get network info " + ex);
        }
		return networkInfo;
    }

	/**
	 * Compares only network types, not identities. Any active network of the same type as
	 * targetNetwork counts as a match. A null active network or a null target gives false.
	 */
	private static boolean isActiveNetworkType(final ConnectivityManager connectivityManager, final NetworkInfo targetNetwork) {
        final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && targetNetwork != null && activeNetworkInfo.getType() == targetNetwork.getType();

    }

	/**
	 * Below API 16 the platform method is not called and the network is taken as unmetered, so
	 * WiFi there always counts as WiFi.
	 */
	private static boolean isActiveNetworkMetered(final ConnectivityManager connectivityManager) {
        if(Build.VERSION.SDK_INT >= 16) {
            return connectivityManager.isActiveNetworkMetered();
        }
        return false;
    }
	
	/**
	 * Check for cellular data connected status
	 * @return
	 * true if cellular data connected , false otherwise
	 */
    public static boolean isCellularConnected(Context context) {
        // Cellular means a connected mobile network that is also the active type, or a connected
        // WiFi network that is active and metered. This is the complement of the metered rule in
        // isCellularConnected's WiFi sibling, isWifiConnected. Errors are logged and give false.
        try {
            final ConnectivityManager cm =
                (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo activeNetworkMobile = getNetworkInfo(cm, ConnectivityManager.TYPE_MOBILE);
            final NetworkInfo activeNetworkWifi = getNetworkInfo(cm, ConnectivityManager.TYPE_WIFI);

            return (activeNetworkMobile != null && activeNetworkMobile.isConnected() &&
                    isActiveNetworkType(cm, activeNetworkMobile)) || (activeNetworkWifi != null &&
                    activeNetworkWifi.isConnected() && isActiveNetworkMetered(cm) &&
                    isActiveNetworkType(cm, activeNetworkWifi));
        } catch (Exception ex) {
            Logger.e("Unable to get cell info " + ex);
        }
        return false;
	}

	/**
	 * WiFi is checked first and reported by its type name. A connected mobile network is reported
	 * by its subtype name, for example "LTE". Anything else gives "No Network".
	 */
	public static String getCurrentNetworkType(final Context context){
		final ConnectivityManager cm =
				(ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo activeNetwork = getNetworkInfo(cm, ConnectivityManager.TYPE_WIFI);

		if( activeNetwork != null && activeNetwork.isConnected() ){
			return activeNetwork.getTypeName();
		}else{
			final NetworkInfo mobileNetwork = getNetworkInfo(cm, ConnectivityManager.TYPE_MOBILE);

			if( mobileNetwork != null && mobileNetwork.isConnected() ){
				return mobileNetwork.getSubtypeName();
			}else{
				return "No Network";
			}
		}
	}

	/**
	 * Get current network type as WIFI, MOBILE:&lt;subtype&gt; or an empty string.
	 * @return network type
	 */
	public static String getNetworkTypeName(final Context context){
		// WiFi takes precedence over mobile. A connected LTE network gives "MOBILE:LTE" through
		// getMobileNetworkTypeName, and an unlisted subtype gives "MOBILE:".
		final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo activeNetwork = getNetworkInfo(cm, ConnectivityManager.TYPE_WIFI);
		if( activeNetwork != null && activeNetwork.isConnected() ){
			return "WIFI";
		}else{
			final NetworkInfo mobileNetwork = getNetworkInfo(cm, ConnectivityManager.TYPE_MOBILE);
			if( mobileNetwork != null && mobileNetwork.isConnected() ){
				return getMobileNetworkTypeName(mobileNetwork.getSubtype());
			}else{
				return "";
			}
		}
	}
	
	
	/**
	 * Check whether the given network subtype, or the connected mobile
	 * network's subtype when 0 is given, is 3G or above
	 * @return
	 * true if 3G and above, false other wise
	 */
    public static boolean is3GAndAbove(Context context, int networkType) {
		// check connected network
		if(networkType == ConnectivityManager.TYPE_MOBILE){
			final ConnectivityManager connectivityManager =
					(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			final NetworkInfo activeNetwork = getNetworkInfo(connectivityManager, ConnectivityManager.TYPE_MOBILE);
			if(activeNetwork != null && activeNetwork.isConnected()){
				// ConnectivityManager.TYPE_MOBILE and TelephonyManager.NETWORK_TYPE_UNKNOWN are
				// both 0. When no mobile network is connected, networkType stays 0, the switch
				// reads it as UNKNOWN, and the method returns false.
				networkType = activeNetwork.getSubtype();
			}
		}
		
		// Only the listed 3G-and-later subtypes return true. GSM, IWLAN and any subtype not listed
		// fall to the default and return false.
		switch(networkType){
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_IDEN:
        case TelephonyManager.NETWORK_TYPE_1xRTT:
        case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            return false;
			
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_LTE:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
		case TelephonyManager.NETWORK_TYPE_EHRPD:
		case TelephonyManager.NETWORK_TYPE_HSPAP:
                return true;
			
		default:
            return false;
		}
	}

	/**
	 * Get cache size available on disk
	 * @return
	 * cache size available in bytes
	 */
    public static float cacheAvailable(Context context) {

        // Storage use is measured on the SDK media path, not on a particular feed's source path.
        String path = VocUtils.getMediaPath(context, null);

		final SharedPreferences pref = getSDKSharedPreferences(context);
		// The number of bytes in a gibibyte, 1024^3. The stored limit is in these units, so the
		// default seed "3" from loadDefaultPrefs becomes about 3.22e9 before used space is
		// subtracted.
		final float byteInGB = 1.0737418E09F;
		// The result can be negative when the media path already holds more than the limit. A
		// stored limit that does not parse as a float throws NumberFormatException here.
		float availabe =
			(float) (Float.parseFloat(pref.getString(
					"prefetch_storage_limit", "0"))
				* byteInGB - AnaDiskUtils.usedMemory(path));
		return availabe;

	}


	/**
	 * @return True if the device is charging
     */
    public static boolean isBatteryCharging(Context context) {
		// Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast only returns
		// the last battery intent; nothing stays registered. Both CHARGING and FULL status count
		// as charging.
		try {
			final Intent intent =
				context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			if (intent == null)
				return false;

			return (intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1) == BatteryManager.BATTERY_STATUS_CHARGING) ||
                    (intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1) == BatteryManager.BATTERY_STATUS_FULL);

        } catch (Exception e) {
            return false;
        }
	}


	/**
	 * Get current battery level
	 *
	 * @return battery level in percentage
	 */
    public static int getBatteryLevel(Context context) {
		// Integer percentage from level and scale. For example level 45 with scale 50 gives 45 *
		// 100 / 50 = 90. A missing intent, or a zero level or scale, gives 0, so a truly empty
		// battery and unknown data look the same.
		try {

			final Intent batteryIntent =
                context.getApplicationContext().registerReceiver(null,
                        new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			if (null == batteryIntent) {
				return 0;
			}
			final int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			final int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);

			final int batteryLevel;
			if ((level == 0) || (scale == 0)) {
				batteryLevel = 0;
			} else {
				batteryLevel = (level * 100 / scale);
			}
			return batteryLevel;
		} catch (final Exception e) {
			// If we get any exception we return a battery level of 100.
			return 100;
		}
	}
	
	
	/**
	 * Get current location info
	 */
    public static Location getLocation(Context context) {
		// Looks at the last known fix from every provider. A fix replaces the current best only if
		// it is both newer and more accurate, meaning a smaller accuracy radius. For example, A at
		// time 100 with accuracy 50, then B at time 200 with accuracy 20, picks B. If B had
		// accuracy 80, A is kept. A failure such as a missing permission returns whatever was
		// found so far, possibly null.
		Location bestLocation = null;
		try {

			final LocationManager locationManager =
				(LocationManager) context
						.getSystemService(Context.LOCATION_SERVICE);

			final List<String> providers = locationManager.getAllProviders();
			float bestAccuracy = Float.MAX_VALUE;
			long bestTime = 0;

			for (final String provider : providers) {

				final Location last = locationManager.getLastKnownLocation(provider);
				if (last != null) {
					final float accuracy = last.getAccuracy();
					final long time = last.getTime();

					if ((time > bestTime) && (accuracy < bestAccuracy)) {
						bestLocation = last;
						bestAccuracy = accuracy;
						bestTime = time;
					}
				}
			}

        } catch (Exception ex) {
            // return the best location found so far
        }
        return bestLocation;
    }

    /**
     * The fixed prefix ends with a space and the host app's versionName is appended to it. If the
     * package lookup fails, only the prefix with its trailing space is returned.
     */
    public static String getUserAgentString(Context context) {
        String userAgentString = "com.akamai.anaina ";
        
		try {

        
		final PackageInfo packageInfo =
			context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			userAgentString += packageInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
        	Logger.e("AnaUtils: Cannot find package info");
        }
        return userAgentString;
    }
    
    /**
	 * Get current version of the SDK.
	 */
	public static String getBuildVersion() {
		return SDK_VERSION;
	}
	
	/**
	 * Returns "Unknown" when no earlier SDK version was stored.
	 */
	public static String getOldBuildVersion(final Context context) {
		final String oldVersion =
			getSDKSharedPreferences(context).getString("sdk_version_old", "Unknown");
		return oldVersion;
	}

	/**
	 * Same package lookup as getUserAgentString, but any exception is caught and "" is returned.
	 */
	public static String getHostAppVersion(final Context context) {
		String hostAppVersion = "";
		try {
			final PackageInfo packageInfo =
				context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			hostAppVersion = packageInfo.versionName;

		} catch (final Exception e) {
			Logger.e("AnaUtils: Cannot find package info");
		}

		return hostAppVersion;
	}

	/**
	 * AnaUtils method to determine tablet device
	 *
	 * @param context
	 * @return true if the screen size is large or bigger
     */
	public static boolean isTablet(final Context context) {
		// Masks out the screen size bits. Both LARGE and XLARGE compare greater than or equal to
		// LARGE.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >=
				Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Build the search URI
	 * @param bundle the search parameters
     * @return the search uri
     */
	public static String getSearchUri(final Bundle bundle, Context context) {
		// Builds a query URI on the feeds filter URI only when the bundle has "search_text";
		// otherwise it returns "". The search text fills both the title and summary parameters.
		// For example text "news" with category "sports" gives parameters resourceready=true,
		// categories=sports, title=news, summary=news, in that order, with resourceready dropped
		// when in-progress videos are shown.
		if (bundle.containsKey("search_text")) {
			final Uri.Builder builder = AnaProviderContract.CONTENT_URI_FEEDS_FILTER.buildUpon();

			/**
			 * Only ready content is shown unless in-progress videos are displayed.
             */
			if (!AnaUtils.isDisplayInProgressVideosEnabled(context)) {
				builder.appendQueryParameter("resourceready", "true");
			}

			final String cat = (String) bundle.get("search_category");
			if ((cat != null) && !cat.isEmpty()) {
				builder.appendQueryParameter("categories", cat);
			}

			final String title = (String) bundle.get("search_text");
			if (!title.isEmpty()) {
				builder.appendQueryParameter("title", title);
				builder.appendQueryParameter("summary", title);
			}

			final String tags = (String) bundle.get("search_tag");
			if ((tags != null) && !tags.isEmpty()) {
				builder.appendQueryParameter("tags", tags);
			}

			return builder.build().toString();
		}
		return "";
	}

	/**
	 * Return the mobile country and network codes
	 *
	 * @return mcc/mnc s
     */
	public static String getMccMnc(final Context context) {
		// The SIM operator string is split into its first three characters and the rest. For
		// example "310410" becomes "MCC310,MNC410". A null or empty value gives "". A string
		// shorter than three characters throws in substring, which is logged and also gives "".
		final TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        final String sim = telManager.getSimOperator();
		String mccMnc = "";
		if (sim != null && !sim.isEmpty()) {
			try {
				final String mcc = sim.substring(0, 3);
                final String mnc = sim.substring(3);
                mccMnc = "MCC" + mcc + "," + "MNC" + mnc;

			} catch (final Exception e) {
				Logger.d("AnaUtils: Exception getting mnc/mcc", e);
			}
		}

		return mccMnc;
	}

	/**
	 * Get the server prefix based on carrier mcc/mnc eg 310-410
	 * @param context
     * @return the server prefix
     */
	public static String getServerPrefix(final Context context) {
		// Same split as getMccMnc, but joined with a dash. For example "310410" gives "310-410".
		final TelephonyManager telManager =
				(TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		final String sim = telManager.getSimOperator();
		String mccMnc = "";
		if (sim != null && !sim.isEmpty()) {
			try {
				final String mcc = sim.substring(0, 3);
				final String mnc = sim.substring(3);
				mccMnc = mcc + "-" + mnc;
			} catch (final Exception e) {
				Logger.d("AnaUtils: Exception getting mnc/mcc", e);
			}
		}

		return mccMnc;
	}

	/**
	 * Store the token received from the google login.
	 *
	 * @param googleEmail
	 * the google token
     */
    public static void storeGoogleToken(Context context, String googleEmail) {
		// Written under key "tg" with apply, so the disk write is asynchronous. The in-memory
		// value is visible to getGoogleToken at once.
		final SharedPreferences sharedPreferences = AnaUtils.getSDKSharedPreferences(context);
		final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("tg", googleEmail);
        editor.apply();
    }

	/**
	 * Get the google token.
	 *
	 * @return the google token
     */
    public static String getGoogleToken(final Context context) {

		final SharedPreferences sharedPreferences = getSDKSharedPreferences(context);

        // Gives "" until storeGoogleToken has written the key.
        return sharedPreferences.getString("tg", "");
    }

	public static String getProductFlavor(final Context context) {
        // Gives "" when the flavor key was never stored.
        return getSDKSharedPreferences(context).getString("product_flavor", "");
    }

    /**
     * Builds a DES key from encryptionKey. Cipher.getInstance("DES") uses the provider's default
     * mode and padding. The ciphertext is Base64-encoded with flag 0, Android's DEFAULT, which
     * wraps lines. Any exception gives "".
     */
    public static String encryptString(final String data) {
		try {
			final DESKeySpec keySpec = new DESKeySpec(encryptionKey.getBytes("UTF8"));
			final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			final SecretKey key = keyFactory.generateSecret(keySpec);

			final byte[] text = data.getBytes("UTF8");

			// Encrypt
			final Cipher cipher = Cipher.getInstance("DES");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			final byte[] encrypted = cipher.doFinal(text);
			return Base64.encodeToString(encrypted, 0);
		} catch (final Exception e) {
            Logger.d("AnaUtils: Exception encryptString", e);
            return "";
        }
    }

    /**
     * Reverses encryptString: Base64 decode with the same flag, decrypt with the same key, then
     * build a String with the platform default charset, which is UTF-8 on Android. A failure
     * returns "", so it cannot be told apart from a value that decrypts to an empty string.
     */
    public static String decryptString(final String data) {
		try {
			final DESKeySpec keySpec = new DESKeySpec(encryptionKey.getBytes("UTF8"));
			final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			final SecretKey key = keyFactory.generateSecret(keySpec);
			final byte[] encrypedPwdBytes = Base64.decode(data, 0);
			// cipher is not thread safe
			final Cipher cipher = Cipher.getInstance("DES");
			cipher.init(Cipher.DECRYPT_MODE, key);
			final byte[] decrypedValueBytes = cipher.doFinal(encrypedPwdBytes);
            return new String(decrypedValueBytes);
		} catch (final Exception e) {
            Logger.d("AnaUtils: Exception decryptString", e);
        }
        return "";
    }

    /**
     * Returns the host app's versionCode, or 0 when the package cannot be found.
     */
    public static int getAppVersion(final Context context) {

		try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (final PackageManager.NameNotFoundException e) {
            Logger.d("AnaUtils: Could not get package name:", e);
        }
        return 0;
    }

    /**
     * The stored "appVersion" defaults to Integer.MIN_VALUE, so a first run with nothing stored
     * always counts as a change. This method only compares; it never writes the new version.
     */
    public static boolean checkVersionChange(final Context context) {
        final int savedVerison =
                getSDKSharedPreferences(context).getInt("appVersion", Integer.MIN_VALUE);
        return savedVerison != getAppVersion(context);
    }


    /**
     * Errors are logged and swallowed, so callers get no signal that the copy failed.
     */
    public static void copyFile(final File srcFile, final File dstFile) {
		try {
            final InputStream in = new FileInputStream(srcFile);
            final OutputStream out = new FileOutputStream(dstFile);

            final byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream, which ends the loop. Each pass writes only the len
            // bytes actually read.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();

        } catch (final Exception ex) {
            Logger.d("AnaUtils: Could not copy file " + srcFile.getAbsolutePath() + " to " + dstFile.getAbsolutePath());
        }
    }

    /**
     * When the stored host is "content-server.example" and "server_edit" is not "lookup", a prefix
     * is put in front. With server_prefix "310-410" the result is
     * "310-410.content-server.example". With no prefix it is "default.content-server.example". Any
     * other host is returned as stored.
     */
    public static String getVocServer(final Context context) {
		final StringBuilder sb = new StringBuilder("");
		final SharedPreferences pref = getSDKSharedPreferences(context);
        final String host = pref.getString("server_ip_address", "");
        final String prefix = pref.getString("server_prefix", "");
        final String edited = pref.getString("server_edit", "");
        if (host.equals("content-server.example") && !edited.equals("lookup")) {
            if (!prefix.isEmpty()) {
                // we want to add the host with mcc-mnc as a prefix
                sb.append(prefix);
                sb.append(".");
            } else {
                sb.append("default");
                sb.append(".");
            }
        }
        sb.append(host);

        return sb.toString();
    }
    
    /**
     * Writes a diagnostic snapshot to the debug log. It covers identifiers, battery, disk use for
     * the media path, network state, server settings, quota counters, timestamps, this process's
     * memory and the messaging registration id. Nothing is changed.
     */
    public static void logCurrentState(final Context context) {

        final String path = VocUtils.getMediaPath(context, null);
		final SharedPreferences pref = getSDKSharedPreferences(context);
        // Chooses which set of quota keys is logged further down.
        boolean newQuota = pref.getBoolean("use_new_quota_values", false);
        Logger.d("AnaUtils: MCC-MNC " + AnaUtils.getMccMnc(context));
        Logger.d("AnaUtils: Version " + AnaUtils.getUserAgentString(context));
        Logger.d("AnaUtils: TOD " + AnaUtils.getTodPolicy(context));
        Logger.d("AnaUtils: VocId " + AnaUtils.getVocId(context));
        Logger.d("AnaUtils: Battery Level " + AnaUtils.getBatteryLevel(context));
        Logger.d("AnaUtils: Total Memory  " + AnaDiskUtils.totalMemory(path) + " GB");
        Logger.d("AnaUtils: Used Memory  " + AnaDiskUtils.usedMemory(path) + " GB");
        Logger.d("AnaUtils: Free Memory  " + AnaDiskUtils.freeMemory(path) + " GB");
        Logger.d("AnaUtils: Android id " + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        Logger.d("AnaUtils: Device Type " + Build.MODEL);
        Logger.d("AnaUtils: OS Version " + Build.VERSION.RELEASE);
        Logger.d("AnaUtils: Wifi Status " + AnaUtils.isWifiConnected(context));
        Logger.d("AnaUtils: VoC Server  " + AnaUtils.getServerIpAddress(context));
        Logger.d("AnaUtils: Server setting " + pref.getString("server_ip_address", ""));
        Logger.d("AnaUtils: Server Prefix  " + pref.getString("server_prefix", ""));
        Logger.d("AnaUtils: Aborted notification " + pref.getBoolean("abortedNotification", false));

		Logger.d("AnaUtils: Pending sync " + pref.getBoolean("pending_sync", false));



        // Without the new quota flag there is one daily quota; with it, WiFi and cellular quotas
        // and usage are kept under separate keys.
        if (!newQuota) {
			Logger.d("AnaUtils: Daily quota limit  " + pref.getLong("daily_download_quota", -1));
			Logger.d("AnaUtils: Daily quota type  " + pref.getString("daily_quota_type", ""));
			Logger.d("AnaUtils: Daily quota usage  " + pref.getLong("daily_quota_usage", 0));
		} else {
				Logger.d("AnaUtils: Daily quota limit WiFi " + pref.getLong("daily_wifi_quota", -1));
				Logger.d("AnaUtils: Daily quota usage WiFi " + pref.getLong("daily_quota_usage_wifi", 0));
				Logger.d("AnaUtils: Daily quota limit Cellular " + pref.getLong("daily_cellular_quota", -1));
				Logger.d("AnaUtils: Daily quota usage Cellular " + pref.getLong("daily_quota_usage_cellular", 0));

			}

        Logger.d("AnaUtils: Daily quota timestamp " + pref.getLong("daily_quota_ts", 0));
        Logger.d("AnaUtils: Gcm notification timestamp " + pref.getLong("gcm_recv_ts", 0));
        Logger.d("AnaUtils: Gcm subscribed topics " + pref.getString("gcm_subscribed_topics", ""));
        Logger.d("AnaUtils: Network preference  " + pref.getString("network_preference", "0"));
        Logger.d("AnaUtils: Auto play setting  " + pref.getBoolean("auto_play", false));
        Logger.d("AnaUtils: Battery level policy  " + pref.getString("prefetch_battery_level", "0"));
        Logger.d("AnaUtils: Prefetch storage limit  " + pref.getString("prefetch_storage_limit", "0"));
        Logger.d("AnaUtils: cache fill  " + pref.getLong("last_cache_fill", 0));
        Logger.d("AnaUtils: exp " + pref.getLong("token_expiry", 0));


        Logger.d("AnaUtils: Current server ssl certificate " + pref.getString("sslCertificate", ""));
        // determine the memory used by this process.
        final ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final int pid = android.os.Process.myPid();

        // getProcessMemoryInfo returns one entry per requested pid. Only this process is asked
        // for, so index 0 is its own PSS and dirty page totals, in kilobytes.
        final Debug.MemoryInfo[] memoryInfo = activityManager.getProcessMemoryInfo(new int[]{pid});
        if (memoryInfo != null && memoryInfo.length > 0) {
			final Debug.MemoryInfo memInfo = memoryInfo[0];
			Logger.d("AnaUtils: Misc " + memInfo.getTotalPss() + " , " +
					memInfo.getTotalPrivateDirty() + " , " + memInfo.getTotalSharedDirty());
        }

        Logger.d("AnaUtils: id  " +
            AnaGooglePlaySdkWrapper.getInstance().getRegistrationId(context));
    }
    
    /**
     * Returns the give server IpAddress
     */
    public static String getServerIpAddress(final Context context) {
        // Returns the raw stored host, without the prefix that getVocServer may add.
        final StringBuilder sb = new StringBuilder();
        
        final SharedPreferences pref = getSDKSharedPreferences(context);
        sb.append(pref.getString("server_ip_address", ""));

        return sb.toString();
    }


    /**
     * The condition compares fixed literals, so this always returns the production lookup host.
     */
    public static String getLookupServerUrl() {
        return "production".toLowerCase()
                .contains("production") ? "prod-lookup.content-server.example"
                : "lookup.content-server.example";

    }

	/**
	 * Uses the thumbnail file under MEDIA_PATH if it exists. Otherwise, on API 10 and later, it
	 * decodes a frame from the local video at 5 * 1,000,000 microseconds, which is 5 seconds. Null
	 * is returned when neither source is available or frame extraction fails.
	 */
	public static Bitmap getVideoThumbnail(final AnaFeedItem anaFeedItem) {
		Bitmap bitmap = null;
		final File file = new File(AnaConstants.MEDIA_PATH + anaFeedItem.getThumbFileName());

		if (file.exists()) {
			bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        } else if (AnaUtils.isGingerbread_10_OrNewer()) {
            final File videoFile = new File(AnaConstants.MEDIA_PATH + anaFeedItem.getVideoFileName());
			final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			if (videoFile.exists()) {
				try {
					retriever.setDataSource(videoFile.getAbsolutePath());
					bitmap = retriever.getFrameAtTime((long) 5 * 1000000);
                } catch (final Exception e) {
                    Logger.d("AnaUtils: MediaMetadataRetriever got exception:" + e);
                }
            }
        }
        return bitmap;
    }
    
    /**
     * Parse-or-default like the other congestion settings, with 1000 as the fallback for a missing
     * or non-numeric value.
     */
    public static long getCongestionResponseThreshold(final Context context) {
		final String ptmValue =
			getSDKSharedPreferences(context).getString(
					"congestion_control_response_threshold", "1000");

		try {
			return Long.parseLong(ptmValue);
		} catch (final NumberFormatException e) {
			return Long.parseLong("1000");
		}
	}
	
	/**
	 * Return the poll time stored in preferences
	 * 
	 * @return poll trigger interval
	 */
    public static long getCongestionPollInterval(final Context context) {
		// A missing or non-numeric value gives 60.
		final String pollInt =
			getSDKSharedPreferences(context).getString(
					"congestion_control_interval", "60");

		try {
			return Long.parseLong(pollInt);
		} catch (final NumberFormatException e) {
			return Long.parseLong("60");
		}
	}

	/**
	 * type is an animation resource id. The loaded animation's own duration is replaced by the
	 * given one.
	 */
	public static Animation getAnimationByType(final Context ctx, final int type, final long duration) {
        Animation animation = AnimationUtils.loadAnimation(ctx, type);
        animation.setDuration(duration);
        return animation;
    }
	
	 /**
     * Set if subscription list has changed
     */
    public static void setSubscriptionchanged(final Context context,
    		final boolean subscriptionState) {
        // Persisted with apply. isSubscriptionchanged reads the same key back.
        final SharedPreferences pref = getSDKSharedPreferences(context);
        final SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("subscription_changed", subscriptionState);
        editor.apply();
    }

    /**
     * Get if subscription list has changed
     * @return the subscription state
     */
    public static boolean isSubscriptionchanged(final Context context) {
        // False until setSubscriptionchanged has stored true.
        final SharedPreferences pref = getSDKSharedPreferences(context);
        return pref.getBoolean("subscription_changed", false);
    }

    public static void setTopicSubscriptionchanged(final Context context,
            final boolean subscriptionState) {
        // A separate flag from the plain subscription flag, kept under its own key.
        final SharedPreferences pref = getSDKSharedPreferences(context);
        final SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("topic_subscription_changed", subscriptionState);
        editor.apply();
    }

    public static boolean isTopicSubscriptionchanged(final Context context) {
        final SharedPreferences pref = getSDKSharedPreferences(context);
        return pref.getBoolean("topic_subscription_changed", false);
    }


	/**
	 * Get if pre fetching is allowed.
	 */
    public static boolean isPrefetchAllowed(final Context context) {
        // Prefetch is allowed when the key is absent. getDownloadOrderClause depends on this flag.
        final SharedPreferences pref = getSDKSharedPreferences(context);
        return pref.getBoolean("prefetch_enabled", true);
    }


	/**
	 * @return true if the token needs to be renewed
     */
    public static boolean tokenRefresh(final Context context) {
        // "token_expiry" is stored in seconds and converted to milliseconds. The token needs
        // refreshing when less than one hour (3,600,000 ms) is left, which includes a token that
        // has already expired. For example, an expiry 30 minutes from now returns true. An unset
        // expiry (0) always returns false.
        final SharedPreferences pref = getSDKSharedPreferences(context);
		long expiry = pref.getLong("token_expiry", 0);
		if(expiry > 0) {
			expiry = (expiry * 1000); //convert expiry back to miliseconds
			// lets check only if expiry is set
            final Calendar now = Calendar.getInstance(TimeZone.getTimeZone("utc"));

            return (expiry - now.getTimeInMillis()) < 1000 * 60 * 60;
		} else {
			return false;
		}
	}

    public static long getCurrentUTCTimeInMillis() {
		// The time zone does not change epoch milliseconds, so this matches
		// System.currentTimeMillis.
		final Calendar now = Calendar.getInstance(TimeZone.getTimeZone("utc"));
        return now.getTimeInMillis();
    }

	/**
	 * Get the congestion control values for valid thresholds for congestion if it exists
	 * otherwise returns defaults
     */
    public static long getLTECongHighThreshold(Context context) {

		// Default high mark 3145728 = 3 * 1024 * 1024. storeCongestionThresholds overwrites the
		// stored value with the server's "4G" value times 1000.
		final SharedPreferences pref = getSDKSharedPreferences(context);
        return pref.getLong("cong_lte_high_threshold",
                3145728L);

	}

    public static long getLTECongLowThreshold(Context context) {

		// Default 524288 = 512 * 1024, replaced by the "4G" low value when the server sends one.
		final SharedPreferences pref = getSDKSharedPreferences(context);
        return pref.getLong("cong_lte_low_threshold",
                524288L);

	}

    public static long get3GCongHighThreshold(Context context) {

		// Default 1048576 = 1024 * 1024, written for radio "3G" by storeCongestionThresholds.
		final SharedPreferences pref = getSDKSharedPreferences(context);
        return pref.getLong("cong_3g_high_threshold",
                1048576L);

	}

    public static long get3GCongLowThreshold(Context context) {

		// Default 524288, the same low default as LTE and HSPA.
		final SharedPreferences pref = getSDKSharedPreferences(context);
        return pref.getLong("cong_3g_low_threshold",
                524288L);

	}

    public static long getHSPACongHighThreshold(Context context) {

		// Stored from the server's "3.5G" entry. The default is 1048576.
		final SharedPreferences pref = getSDKSharedPreferences(context);
        return pref.getLong("cong_hspa_high_threshold",
                1048576L);

	}

    public static long getHSPACongLowThreshold(Context context) {

		// Low mark for "3.5G". The default is 524288.
		final SharedPreferences pref = getSDKSharedPreferences(context);
        return pref.getLong("cong_hspa_low_threshold",
                524288L);

	}

    public static long getEDGECongHighThreshold(Context context) {

		// Stored from the server's "2G" entry. The default is 524288.
		final SharedPreferences pref = getSDKSharedPreferences(context);
        return pref.getLong("cong_edge_high_threshold",
                524288L);

	}

    public static long getEDGECongLowThreshold(Context context) {

		// Default 262144 = 256 * 1024, the lowest of the defaults.
		final SharedPreferences pref = getSDKSharedPreferences(context);
        return pref.getLong("cong_edge_low_threshold",
                262144L);

	}

	/**
	 * @return true if SDK is running on a ChromeBook
	 */
    public static boolean isChromeBook() {
		// Compares the manufacturer with "chromium", ignoring case. A null manufacturer gives
		// false.
		return (Build.MANUFACTURER != null) &&
				Build.MANUFACTURER.equalsIgnoreCase("chromium");
	}

    public static boolean isAmazonTv() {
        // matches() must cover the whole lowercased model, so only four-character models such as
        // "afts", "aftm" or "aftb" qualify. "AFTS" passes; "AFTMM" does not.
        return (Build.MANUFACTURER != null) && Build.MANUFACTURER.equalsIgnoreCase("amazon")
                && (Build.MODEL != null) && Build.MODEL.toLowerCase().matches("aft[smb]");
    }

	/**
	 * @return true is SDK is running on a TV.
     */
	public static boolean isRunningOnTelevision(Context context) {
		// Uses the current UI mode type, not screen size, to detect television mode.
		return ((UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE)).getCurrentModeType()
				== Configuration.UI_MODE_TYPE_TELEVISION;
    }

	/**
	 * @return true if the ready feed is DRM protected without an offline key
     */
    public static boolean isOnlineDrmKeyContent(final AnaFeedItem feed) {
        // A nonzero DRM type (0 is the code getDrmStatus gives DRM_NONE) on a ready item that has
        // no offline key status counts as needing a key at play time.
        return (feed.getDrmType() != 0) &&
                feed.isResourceReady() && !feed.getOfflineDrmKeyStatus();
    }


	/**
	 * Get the array of congestion threshold values and store the values in pref.
	 * Supports 2G, 3G, 3.5G, 4G
	 * @param cThreshArray
     */
    public static void storeCongestionThresholds(final JSONArray cThreshArray, final SharedPreferences.Editor editor) {

		// Each entry needs "radio", "highThreshold" and "lowThreshold". Both thresholds are
		// multiplied by 1000 and stored only when both are positive. timeout is declared outside
		// the loop, so an entry with no "timeout" reuses the last one seen. For example, a "4G"
		// entry with timeout 700 followed by a "3G" entry with none gives "3G" a timeout of 700 as
		// well.
		try {
			int timeout = -1;
			if (cThreshArray != null) {
				for (int i = 0; i < cThreshArray.length(); i++) {

					final JSONObject obj = cThreshArray.getJSONObject(i);
					final String radio = obj.getString("radio");
					final int highThresh = obj.getInt("highThreshold") * 1000;
					final int lowThresh = obj.getInt("lowThreshold") * 1000;

					if (obj.has("timeout")) {
						timeout = obj.getInt("timeout");
                    }

					if (lowThresh > 0 && highThresh > 0) {
						// "2G" is tested with its own if, and the other radios with an else-if
						// chain. A radio value not named here is skipped.
						if (radio.equals("2G")) {
							editor.putLong("cong_edge_low_threshold", lowThresh);
							editor.putLong("cong_edge_high_threshold", highThresh);
							if (timeout > 0) {
								editor.putInt("network_quality_2g_timeout", timeout);
                            }
                        }

						if (radio.equals("3G")) {
							editor.putLong("cong_3g_low_threshold", lowThresh);
							editor.putLong("cong_3g_high_threshold", highThresh);
							if (timeout > 0) {
								editor.putInt("network_quality_3g_timeout", timeout);
                            }
                        } else if (radio.equals("3.5G")) {
							editor.putLong("cong_hspa_low_threshold", lowThresh);
							editor.putLong("cong_hspa_high_threshold", highThresh);
							if (timeout > 0) {
								editor.putInt("network_quality_3_5g_timeout", timeout);
                            }
                        } else if (radio.equals("4G")) {
							editor.putLong("cong_lte_low_threshold", lowThresh);
							editor.putLong("cong_lte_high_threshold", highThresh);
							if (timeout > 0) {
								editor.putInt("network_quality_4g_timeout", timeout);
                            }
                        }
					}
				}
				// apply runs only after every entry has parsed. If an entry throws, control goes
				// to the catch and this apply is skipped, though the puts already made stay in the
				// caller's editor.
				editor.apply();

            }
		} catch (final Exception ex) {
			Logger.e("AnaUtils: storeCongestionThresholds ", ex);
		}

	}

	/**
	 * Groups a telephony subtype under a label that matches the radio names
	 * storeCongestionThresholds uses. Subtypes not listed, such as HSDPA or GSM, fall to "4G".
	 * EVDO_B alone gives "3.5G".
	 */
	public static String getNetworkGen(final int networktype) {
		String networkGen = "4G";
		switch (networktype) {
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_IDEN:
				networkGen = "2G";
				break;
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_EHRPD:
				networkGen = "3G";
				break;
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_LTE:
			case TelephonyManager.NETWORK_TYPE_HSPAP:
				networkGen = "4G";
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
				networkGen = "3.5G";
				break;
			default:
				networkGen = "4G";
		}
		return networkGen;
	}

	/**
	 * Always prefixed with "MOBILE:". An unlisted subtype leaves the name empty, giving "MOBILE:".
	 */
	private static String getMobileNetworkTypeName(final int networkType) {
		String networkTypeName;
		switch (networkType) {
			case TelephonyManager.NETWORK_TYPE_1xRTT:
				networkTypeName = "1xRTT";
				break;
			case TelephonyManager.NETWORK_TYPE_CDMA:
				networkTypeName = "CDMA";
				break;
			case TelephonyManager.NETWORK_TYPE_EDGE:
				networkTypeName = "EDGE";
				break;
			case TelephonyManager.NETWORK_TYPE_EHRPD:
				networkTypeName = "EHRPD";
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
				networkTypeName = "EVDO_0";
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
				networkTypeName = "EVDO_A";
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
				networkTypeName = "EVDO_B";
				break;
			case TelephonyManager.NETWORK_TYPE_GPRS:
				networkTypeName = "GPRS";
				break;
			case TelephonyManager.NETWORK_TYPE_HSDPA:
				networkTypeName = "HSDPA";
				break;
			case TelephonyManager.NETWORK_TYPE_HSPA:
				networkTypeName = "HSPA";
				break;
			case TelephonyManager.NETWORK_TYPE_HSPAP:
				networkTypeName = "HSPAP";
				break;
			case TelephonyManager.NETWORK_TYPE_HSUPA:
				networkTypeName = "HSUPA";
				break;
			case TelephonyManager.NETWORK_TYPE_IDEN:
				networkTypeName = "IDEN";
				break;
			case TelephonyManager.NETWORK_TYPE_GSM:
				networkTypeName = "GSM";
				break;
			case TelephonyManager.NETWORK_TYPE_IWLAN:
				networkTypeName = "IWLAN";
				break;
			case TelephonyManager.NETWORK_TYPE_LTE:
				networkTypeName = "LTE";
				break;
			case TelephonyManager.NETWORK_TYPE_UMTS:
				networkTypeName = "UMTS";
				break;
			default:
				networkTypeName = "";
				break;
		}
		return "MOBILE:" + networkTypeName;
	}


	/**
	 * Setup verimatrix
	 *
	 * @return ret code
	 */
    public static int setupVmx(Context context) {
		// The device's ANDROID_ID is the token passed to the native setup, together with
		// VERIMATRIX_SERVER and the SDK data path.
		final String token = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);

		final String media_dir = VocUtils.getDataPath(context);
		final AnaMediaJniWrapper player = AnaMediaJniWrapper.getInstance();
		final int setupVmx =
				player.setupVmx(token, VERIMATRIX_SERVER, media_dir);
		// Remember VMX init.
		player.setVmxInitialized(setupVmx);
		return setupVmx;
	}

	public static String getNetworkQualityMethod(final Context context) {
		// Defaults to "https" when no method is stored.
		return getSDKSharedPreferences(context).getString("network_quality_method", "https");
    }

	public static String getNetworkQualityUri(final Context context) {
		return getSDKSharedPreferences(context).getString("network_quality_uri", "netquality.example/mobile/v1/network-quality-test");
    }

	public static int getNetworkQualityPingCount(final Context context) {
		// These four network quality getters fall back to AnaConstants defaults when no value is
		// stored.
		return getSDKSharedPreferences(context).getInt("network_quality_ping_count", AnaConstants.SETTINGS_NETWORK_QUALITY_DEFAULT_PING_COUNT);
    }

	public static int getNetworkQualityPingFrequency(final Context context) {
		return getSDKSharedPreferences(context).getInt("network_quality_ping_frequency", AnaConstants.SETTINGS_NETWORK_QUALITY_DEFAULT_PING_FREQUENCY);
    }

	public static int getNetworkQualityDuration(final Context context) {
		return getSDKSharedPreferences(context).getInt("network_quality_duration", AnaConstants.SETTINGS_NETWORK_QUALITY_DEFAULT_DURATION);
    }

	public static int getNetworkQualityFrequency(final Context context) {
		return getSDKSharedPreferences(context).getInt("network_quality_frequency", AnaConstants.SETTINGS_NETWORK_QUALITY_DEFAULT_FREQUENCY);
    }

	public static int get2GTestTimeout(final Context context) {
		// The per-radio timeouts are written by storeCongestionThresholds from a server entry's
		// "timeout". The defaults here are 1200 for 2G, 800 for 3G and 3.5G, and 600 for 4G.
		return getSDKSharedPreferences(context).getInt("network_quality_2g_timeout", 1200);
	}

	public static int get3GTestTimeout(final Context context) {
		return getSDKSharedPreferences(context).getInt("network_quality_3g_timeout", 800);
	}

	public static int get3_5GTestTimeout(final Context context) {
		return getSDKSharedPreferences(context).getInt("network_quality_3_5g_timeout", 800);
	}

	public static int get4GTestTimeout(final Context context) {
		return getSDKSharedPreferences(context).getInt("network_quality_4g_timeout", 600);
    }

	/**
	 * Get the carrier of the device.
     * @return the carrier
     */
    public static String getCarrier(Context context) {
        // Returns the registered network operator's name. Any exception is logged and gives "".
        try {
			final TelephonyManager telMan =
					(TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return telMan.getNetworkOperatorName();
        } catch (final Exception ex) {
            Logger.e("AnaUtils: Unable to get carrier info: " + ex);
            return "";
        }
    }



    public static int getVideoQualityPreference(final Context context) {
        // Stored as a string with default "5". A stored value that is not a number throws
        // NumberFormatException, which is not caught.
        return Integer.parseInt(getSDKSharedPreferences(context).getString("video_quality_preference", "5"));
    }


    public static int getMaxContentDuration(final Context context) {
        // getMaxDurationToCache starts from this global value, 0 when unset.
        return getSDKSharedPreferences(context).getInt("max_content_duration", 0);
    }

    public static boolean isDisplayInProgressVideosEnabled(Context context) {
        // default is on.
        return getSDKSharedPreferences(context).getBoolean("display_in_progress_videos", true);
    }

    /**
     * Returns an empty map for a null context or an empty id. Otherwise it reads the feed row's
     * "billingheaders" column as a JSON object and copies each key with its value as a string. For
     * example {"X-A":"1","X-B":2} gives X-A=1 and X-B=2. Invalid JSON leaves the map with whatever
     * was copied before the error.
     */
    public static HashMap<String, String> getBillingHeaders(final Context context, final String content_id) {

        final HashMap<String, String> billingHeaders = new HashMap<>();

        if (context == null || TextUtils.isEmpty(content_id)) {
            return billingHeaders;
        }

        final String[] projection = {"billingheaders"};
        final String selection = "_id=?";
        final String[] sel_val = { content_id };

        final Cursor cursor =
                context.getContentResolver().query(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString()), projection,
                        selection, sel_val, null);

        if(cursor != null) {
            // On an empty cursor moveToFirst leaves it after the last row, and the isAfterLast
            // check then skips reading.
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                try {
                    final String billingHeadersString = cursor.getString(cursor.getColumnIndex("billingheaders"));
                    if (billingHeadersString != null) {
                        final JSONObject billingHeadersObj = new JSONObject(billingHeadersString);

                        final Iterator<?> billingHeadersKeysIterator = billingHeadersObj.keys();

                        while (billingHeadersKeysIterator.hasNext()) {
                            final String billingHeaderKey = (String) billingHeadersKeysIterator.next();
                            if (billingHeaderKey != null && billingHeadersObj.getString(billingHeaderKey) != null) {
                                billingHeaders.put(billingHeaderKey, billingHeadersObj.getString(billingHeaderKey));
                            }
                        }
                    }
                } catch (final JSONException ex) {
                    // do nothing
                }
            }
            cursor.close();
        }
        return billingHeaders;
    }

    /**
     * Never returns null. A missing, empty or unparseable "server_state" gives an empty
     * JSONObject.
     */
    public static JSONObject getServerState(final Context context) {

        JSONObject stateObj = new JSONObject();
        try {
            final String stateString = getSDKSharedPreferences(context).getString("server_state", "");
            if (!TextUtils.isEmpty(stateString)) {
                stateObj = new JSONObject(stateString);
            }
        }
        catch (JSONException ignored) {

        }

        return stateObj;
    }

    public static int getSDKContext(final Context context) {
        // Defaults to 3. Other code here checks for 2, which turns off download status callbacks
        // in sendDownloadData and forces internal storage in getSourcePathForfeedItem.
        return getSDKSharedPreferences(context).getInt("sdk_ctx", 3);
    }

    public static boolean isAppThemeGfntv(final Context context) {
        // Reads its own "themeSharedPrefs" file, not the SDK preferences. It returns true only
        // when both download flags are set, the URL and id are non-empty, and the id equals
        // "gfntv" ignoring case.
        final SharedPreferences sharedPreferences = context.getSharedPreferences("themeSharedPrefs", Context.MODE_PRIVATE);
        final boolean areAssetsDownloaded = sharedPreferences.getBoolean("areAssetsDownloaded", false)
                &&
                sharedPreferences.getBoolean("isJsonDownloaded", false);
        final boolean downloadedThemeAvailable = !sharedPreferences.getString("themeURL", "").isEmpty()
                &&
                !sharedPreferences.getString("themeID", "").isEmpty()
                &&
                areAssetsDownloaded;
        if (downloadedThemeAvailable && sharedPreferences.getString("themeID", "").equalsIgnoreCase("gfntv")) {
            return true;
        }
        return false;
    }

    /**
     * Progress per feed id, shared by sendDownloadData and getDownloadStatus. Entries are added by
     * both and removed only by sendDownloadData once a download finishes.
     */
    private static Map<String, AnaFeedDownloadStatus> downloadStatusCache = new HashMap<String, AnaFeedDownloadStatus>();
    /**
     * Updates the cached progress for a feed and may report it through DownloadStatusUpdater. eta
     * = summaryIntervalInMillis * bytesRemaining / (bytesDownloaded * 1000). For example an
     * interval of 2000 ms, 500,000 bytes downloaded and an item size of 5,500,000 gives 5,000,000
     * remaining and eta = 2000 * 5,000,000 / 500,000,000 = 20. With nothing downloaded, eta is -1.
     */
    public static void sendDownloadData(final Context context, final String feedId, final long bytesDownloaded,
                                        final long summaryIntervalInMillis) {
        AnaFeedItem anaFeedItem = AnaFeedController.getAnaFeedItem(context, feedId);
        long bytesRemaining = anaFeedItem.getSize() - bytesDownloaded;
        // Clamped so a file larger than the advertised size never reports negative remaining
        // bytes.
        if (bytesRemaining < 0) {
            bytesRemaining = 0;
        }
        final long eta = bytesDownloaded > 0 ? summaryIntervalInMillis * bytesRemaining / (bytesDownloaded * 1000) : -1;
        AnaFeedDownloadStatus anaFeedDownloadStatus =  downloadStatusCache.get(anaFeedItem.getId());
        if (anaFeedDownloadStatus == null){
            anaFeedDownloadStatus = new AnaFeedDownloadStatus();
        }
        long prevTimeStamp = anaFeedDownloadStatus.getRefreshTimeStamp();
        long newTimeStamp = System.currentTimeMillis();
        anaFeedDownloadStatus.setBytesDownloaded(bytesDownloaded);
        anaFeedDownloadStatus.setBytesRemaining(bytesRemaining);
        anaFeedDownloadStatus.setEta(eta);
		// A finished or ready item is dropped from the cache; getDownloadStatus then rebuilds its
		// status from disk as complete.
		if(bytesRemaining == 0 || anaFeedItem.isResourceReady()) {
			downloadStatusCache.remove(anaFeedItem.getId());
		} else {
			downloadStatusCache.put(anaFeedItem.getId(), anaFeedDownloadStatus);
		}

        // Throttles reports. The callback is skipped while the item has bytes, is unfinished, has
        // a known size and was reported less than getDownloadStatusInterval ago. Completion,
        // readiness or an unknown size always gets through this check.
        if (anaFeedItem.getBytesDownloaded() > 0 && bytesRemaining != 0 && anaFeedItem.getSize()> 0 && (newTimeStamp - prevTimeStamp) < VocUtils.getDownloadStatusInterval()
                && !anaFeedItem.isResourceReady()) {
            return;
        } else {
            final int ctx = AnaUtils.getSDKContext(context.getApplicationContext());
            boolean isPfEnabled = ctx != 2;

            if (isPfEnabled) {
                // The timestamp is stamped only when a report is actually sent, so the throttle
                // interval is measured from the last delivered update.
                anaFeedDownloadStatus.setRefreshTimeStamp(newTimeStamp);
                DownloadStatusUpdater.onFeedDownloadStatus(context, anaFeedItem.getId(), bytesDownloaded, bytesRemaining, eta);
            }
        }
    }

    /**
     * A null item gives an empty status. A ready item gets on-disk bytes, 0 remaining, eta 0 and
     * the complete flag. An unfinished item returns the cached status object itself when present.
     * Otherwise a new status is computed from disk with eta -1 and cached for the next call.
     */
    public static AnaFeedDownloadStatus getDownloadStatus(final Context context, final AnaFeedItem anaFeedItem) {

        final AnaFeedDownloadStatus downloadStatus = new AnaFeedDownloadStatus();

        if (anaFeedItem != null) {
            if (anaFeedItem.isResourceReady()) {
                downloadStatus.setBytesDownloaded(AnaUtils.getBytesDownloaded(context, anaFeedItem));
                downloadStatus.setBytesRemaining(0);
                downloadStatus.setEta(0);
                downloadStatus.setDownloadComplete(true);
            }
            else {
            	if(downloadStatusCache.containsKey(anaFeedItem.getId())) {
            		return downloadStatusCache.get(anaFeedItem.getId());
            	}
                final long bytesDownloaded = AnaUtils.getBytesDownloaded(context, anaFeedItem);
                long bytesRemaining = anaFeedItem.getSize() - bytesDownloaded;
                if (bytesRemaining < 0) {
                    bytesRemaining = 0;
                }

                downloadStatus.setBytesDownloaded(bytesDownloaded);
                downloadStatus.setBytesRemaining(bytesRemaining);
                downloadStatus.setEta(-1);
                downloadStatusCache.put(anaFeedItem.getId(), downloadStatus);
            }
        }

        return downloadStatus;
    }

    /**
     * HLS ("m3u8") and DASH ("mpd") items are measured by summing their segment files. Any other
     * type uses the size of the single video file, or 0 when it does not exist.
     */
    public static long getBytesDownloaded(final Context context, final AnaFeedItem anaFeedItem) {
        long bytesDownloaded = 0;

        if (anaFeedItem.getType().equals("m3u8")) {
            bytesDownloaded = AnaUtils.getCachedFeedSizeHls(context, anaFeedItem);
        }
        else if (anaFeedItem.getType().equals("mpd")) {
            bytesDownloaded = AnaUtils.getCachedFeedSizeDash(context, anaFeedItem);
        }
        else {
            final File feedFile = new File(AnaUtils.getVideoFilePath(context, anaFeedItem));
            if (feedFile.exists()) {
                bytesDownloaded = feedFile.length();
            }
        }
        return bytesDownloaded;
    }

    public static String getVideoFilePath(final Context context, final AnaFeedItem anaFeedItem) {

        // The item's media path joined directly with its video file name; getBytesDownloaded uses
        // this for non-streamed files.
        final File videoFile = new File(VocUtils.getMediaPath(context, anaFeedItem) + anaFeedItem.getVideoFileName());

        return videoFile.getPath();
    }

    /**
     * Adds up every file in the item's media directory whose name contains the video file name
     * anywhere. For a video named "abc", both "abc_1.ts" and "x_abc.ts" count. A null item, a
     * missing directory or an unreadable listing gives 0.
     */
    public static long getCachedFeedSizeHls(final Context context, final AnaFeedItem item) {
		long size = 0;
        if(null == item){
        	return 0;
        }
        final File dir = new File(VocUtils.getMediaPath(context, item));
        
        if (dir.exists()) {
            final File[] files = dir.listFiles();
            
            if(null != files && files.length > 0) {
                for (final File file : files) {
                    if (file.getName().contains(item.getVideoFileName())) {
                        size += file.length();
                    }
                }
            }
        }
        
        return size;
    }

	/**
	 * Like getCachedFeedSizeHls, but a file counts only if its name starts with the video file
	 * name. For video "abc", "abc_seg1" counts and "x_abc" does not.
	 */
	public static long getCachedFeedSizeDash(final Context context, final AnaFeedItem item) {
		long size = 0;
        if(null == item){
        	return 0;
        }
        final File dir = new File(VocUtils.getMediaPath(context, item));
        
        if (dir.exists()) {
            final File[] files = dir.listFiles();
            
            if(null != files && files.length > 0){
                for (final File file : files) {
                    if (file.getName().startsWith(item.getVideoFileName())) {
                        size += file.length();
                    }
                }
            }
        }
        
        return size;
    }

    public static boolean isGingerbread_10_OrNewer() {
		// Guards MediaMetadataRetriever use in getVideoThumbnail, which needs API 10.
		return Build.VERSION.SDK_INT >= 10;
	}

    public static boolean isHoneycomb_11_OrNewer() {
        // True from API 11 (Honeycomb) upward.
        return Build.VERSION.SDK_INT >= 11;
    }

    public static boolean isIceCreamSandwich_14_OrNewer() {
        // True from API 14 (Ice Cream Sandwich) upward.
        return Build.VERSION.SDK_INT >= 14;
    }

    public static boolean isWatchNow(final Context context) {
        // An exact package name comparison. handleBadStorageRemoval compares the same name inline,
        // ignoring case.
        return context.getPackageName().equals("com.akamai.anaina");
    }

    public static SharedPreferences getSDKSharedPreferences(final Context context) {

        // The fallback flag is kept in the default preference file so it can be read before
        // deciding which file to use. When it is set, every SDK setting goes to the default file;
        // otherwise they go to the private PCD file.
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Check if the copy of preference file failed on upgrade
        final boolean prefsCopyFailedOnUpgrade = sharedPrefs.getBoolean("prefsCopyFailedOnUpgrade", false);

        final SharedPreferences pcdSharedPrefs;

        // If the copy of preference file failed on app upgrade
        // use default shared preference file
        if (prefsCopyFailedOnUpgrade) {
            pcdSharedPrefs = sharedPrefs;
        }

        else {
            pcdSharedPrefs = context.getSharedPreferences("com.akamai.android.sdk.PCDPreferences", Context.MODE_PRIVATE);
        }

        return pcdSharedPrefs;
    }

    /**
     * Copies the raw XML of the default preference file into the PCD file once, skipping when the
     * PCD file already exists. Success clears "prefsCopyFailedOnUpgrade"; any failure sets it,
     * which makes getSDKSharedPreferences keep using the default file. Because it works on the
     * file directly, the copy only reaches code that loads the PCD preferences afterwards.
     */
    public static void copySharedPrefFileOnUpgrade(Context context) {

        final String data_dir = VocUtils.getDataPath(context);
        final File pcdPrefs = new File(data_dir + "shared_prefs/" + "com.akamai.android.sdk.PCDPreferences.xml");

        if (pcdPrefs.exists()) {
            return;
        }

        // Copy default preference file is created by the system to PCD preference file
        final String defaultPrefsName = context.getPackageName() + "_preferences" + ".xml";
        final File defaultPrefs = new File(data_dir + "shared_prefs/" + defaultPrefsName);

        FileChannel inChannel = null;
        FileChannel outChannel = null;

        try {
            // The target is created before the source is opened. If the default file is missing,
            // an empty PCD file is left behind, the flag is set to true, and the exists check
            // stops any later retry.
            pcdPrefs.createNewFile();

            inChannel = new FileInputStream(defaultPrefs).getChannel();
            outChannel = new FileOutputStream(pcdPrefs).getChannel();

            // Copies the whole source, from position 0 through its current size, into the new
            // file.
            outChannel.transferFrom(inChannel, 0, inChannel.size());

            // Copied default preferences
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("prefsCopyFailedOnUpgrade", false).apply();
        } catch (Exception ex) {
            // record that copying default preferences to PCD preferences failed.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("prefsCopyFailedOnUpgrade", true).apply();
            Logger.e("AnaUtils: Cannot make a copy of default preference file : " + ex);
        } finally {
            try {
                if (inChannel != null) {
                    inChannel.close();
                }

                if (outChannel != null) {
                    outChannel.close();
                }
            } catch (Exception ignore) {
                //nothing to worry about.
            }
        }
    }

    /**
     * Moves every file whose name contains "_key" from the media path into the app_downloads
     * folder. A source is deleted only when transferTo reports more than zero bytes; a zero-byte
     * transfer marks failure and keeps the source. An exception stops the loop. The outcome, true
     * or false, always overwrites "hlsKeysCopyFailedOnUpgrade".
     */
    public static void moveHLSKeysToAppFolder(final Context context) {
        boolean failure = false;

        try {
            final String path = VocUtils.getMediaPath(context, null);
            final File dir = new File(path);
            File dst_file = null;

            if (dir.exists() && dir.isDirectory()) {
                // create the app dir if needed
                final String destPath = AnaUtils.getAppDownloadPath(context);

                final File[] files = dir.listFiles();
                if (files != null) {
                    for (final File file : files) {
                        if (!file.getName().contains("_key")) {
                            continue;
                        }
                        dst_file = new File(destPath + file.getName());
                        final FileChannel inChannel = new FileInputStream(file).getChannel();
                        final FileChannel outChannel = new FileOutputStream(dst_file).getChannel();
                        if (inChannel.transferTo(0, inChannel.size(), outChannel) > 0) {
                            file.delete();
                        } else {
                            failure = true;
                        }
                    }
                }
            }
        } catch (final Exception ex) {
            failure = true;
            Logger.e("AnaUtils HLS keys copy failed " + ex);
        }

        // Record if copying keys to app folder failed.
        getSDKSharedPreferences(context).edit().putBoolean("hlsKeysCopyFailedOnUpgrade", failure).apply();

    }

    /**
     * Returns an SQL ORDER BY clause for the download queue. With prefetch off it is status DESC,
     * markForDownloadTimestamp ASC. Otherwise "priorityOrder" gives priority ASC, timestamp DESC,
     * and "timestampOrder" (the default) gives timestamp DESC. Any other stored value gives null,
     * which for a content resolver query means the provider's default order.
     */
    public static String getDownloadOrderClause(final Context context) {
        String defaultOrderByClause = "status" + " DESC, " + "markForDownloadTimestamp" + " ASC ";

        if (!AnaUtils.isPrefetchAllowed(context)) {
            return defaultOrderByClause;
        }
        final SharedPreferences sharedPrefs = AnaUtils.getSDKSharedPreferences(context);
        final String downloadOrder = sharedPrefs.getString("downloadOrder", "timestampOrder");

        switch (downloadOrder) {
            case "priorityOrder":
                return "priority" + " ASC, " + "timestamp" + " DESC";

            case "timestampOrder":
                return "timestamp" + " DESC";

            default:
                return null;
        }
    }

    public static AkaEvictionStrategy getEvictionStrategy(Context context) {
        final SharedPreferences sharedPrefs = AnaUtils.getSDKSharedPreferences(context);
        // Stores the strategy's short name; the default is the least-frequently-used strategy's
        // short name, mapped back to the enum by AkaEvictionStrategy.get.
        final String evictionStrategy = sharedPrefs.getString("eviction_strategy", AkaEvictionStrategy.Least_Frequently_Used.getShortName());

        return AkaEvictionStrategy.get(evictionStrategy);
    }

    /**
     * Returns the data path plus "app_downloads/" and creates the folder with any missing parents.
     * The result of mkdirs is ignored.
     */
    public static String getAppDownloadPath(Context context) {
        // create the app dir if needed
        final String destPath = VocUtils.getDataPath(context) + "app_downloads/";
        final File dir = new File(destPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return destPath;
    }


	/**
	 * The content paths are stored with , as delimiter
     */
    public static ArrayList<String> getAllContentPaths(final Context context) {

        // Splits the stored "contentPaths" string on commas. A missing or empty value gives an
        // empty list. String.split drops trailing empty parts but keeps leading ones, so "a/,,"
        // gives [a/] while ",a/" gives ["", a/].
        final SharedPreferences preferences = AnaUtils.getSDKSharedPreferences(context);
        final String pathStr = preferences.getString("contentPaths", null);
        final ArrayList<String> sourcePaths = new ArrayList<>();

        if (!TextUtils.isEmpty(pathStr)) {
            final String[] paths = pathStr.split(",");
            for (final String path : paths) {
                sourcePaths.add(path);
            }
        }
        return sourcePaths;
    }

    /**
     * Picks the stream whose preferred bitrate is closest to the requested one, breaking ties by
     * the highest quality. Streams with an empty type or URL, or size -1, are skipped. For a
     * request of 1,000,000 with A at 800,000 (quality 3), B at 1,200,000 (quality 5) and C at
     * 900,000 (quality 4), C wins on distance 100,000. Without C, A and B tie at 200,000 and B
     * wins on quality. A null or empty list gives null.
     */
    public static AnaFeedStream getSelectedStream(final ArrayList<AnaFeedStream> streams, final long preffered_bitrate) {

        if (streams != null && streams.size() > 0) {
			final TreeMap<Long, ArrayList<AnaFeedStream>> selectedStrems = new TreeMap<>();
			AnaFeedStream selStm = null;

			/** 
			 * Sort the amplite streams by difference of available bitrate from the preferred bitrate.
			 * If multiple streams are selected, get only the stream with the highest quality.
			 */
            for (final AnaFeedStream stream : streams) {
				try {

					// The distance is taken before any -1 bitrate is rewritten below, so such a
					// stream is ranked by its original value.
					final long diff = Math.abs(stream.getPreferredBitrate() - preffered_bitrate);
                    if (TextUtils.isEmpty(stream.getType()) || TextUtils.isEmpty(stream.getUrl())
                            || (stream.getSize() == -1)) {
                        continue;
                    }

					String videoType = stream.getType();
					// quick check to set the type based on the url
					if (videoType.contains("m3u8")) {
						videoType = "m3u8";
						if (stream.getPreferredBitrate() == -1) {
							// Changes the caller's stream object. An HLS or DASH stream with
							// bitrate -1 is left with 1024 * 1024.
							stream.setPreferredBitrate(1024 * 1024);
						}
					} else if (videoType.contains("mpd")) {
						videoType = "mpd";// MPEG DASH streams.
						if (stream.getPreferredBitrate() == -1) {
							stream.setPreferredBitrate(1024 * 1024);
						}
					} else {
						videoType = "mp4";
					}

					stream.setType(videoType);
					if (selectedStrems.containsKey(diff)) {
						selectedStrems.get(diff).add(stream);
					} else {
						final ArrayList<AnaFeedStream> vidList = new ArrayList<>();
						vidList.add(stream);
						selectedStrems.put(diff, vidList);
					}
				} catch (final Exception e) {
                    Logger.d("AnaUtils: getSelectedStream: " + e);
                }
            }

			if (selectedStrems.isEmpty()) {
				return null;
			}
			// A TreeMap iterates keys in ascending order, so the first key is the smallest
			// distance.
			final long keySel =
					selectedStrems.keySet().iterator().next();

			// Several streams may give the same difference, so pick the one with the best quality
			int bestQual = Integer.MIN_VALUE;
			for (final AnaFeedStream stream : selectedStrems.get(keySel)) {
				// Skipping equal quality means the first stream reaching the best quality is kept
				// among ties.
				if (stream.getQuality() <= bestQual) {
                    continue;
                }
                bestQual = stream.getQuality();
                selStm = stream;
            }
            return selStm;
        }
        return null;
    }

    /**
     * A missing "server_ip_address" is taken to mean first run, and the whole default set is
     * written. Otherwise only a missing "sdk_version" is added. Values are strings because the
     * getters here parse text. For example "prefetch_storage_limit" "3" is read by cacheAvailable
     * as gibibytes, and "file_limit" "100" by getIndividualFileLimit as megabytes.
     */
    public static void loadDefaultPrefs(Context context) {

       final SharedPreferences pcdPreferences = AnaUtils.getSDKSharedPreferences(context);

       if(!pcdPreferences.contains("server_ip_address")) {

           Logger.d("AnaUtils: loading default prefs");

           final SharedPreferences.Editor editor = pcdPreferences.edit();
           editor.putString("server_ip_address", "content-server.example");
           editor.putString("network_preference", "2");
           editor.putString("prefetch_battery_level", "30");
           editor.putString("content_relevance", "3");
           editor.putBoolean("prefetch_battery_charging", false);
           editor.putString("prefetch_storage_limit", "3");
           editor.putString("file_limit", "100");
           editor.putString("sdk_version", AnaUtils.getBuildVersion());
           editor.apply();
       }
       else if(!pcdPreferences.contains("sdk_version")) {
           final SharedPreferences.Editor editor = pcdPreferences.edit();
           editor.putString("sdk_version", AnaUtils.getBuildVersion());
           editor.apply();
       }
    }


	/**
	 * Returns the TCP buffer size string for the connected network type. On API 21 and above it
	 * finds the first connected network with the same type as activeNetwork and calls
	 * getTcpBufferSizes on its LinkProperties through reflection, giving "" if that call fails. On
	 * API 15 to 20 it reads a system property chosen by connection type. Older releases, no
	 * connection or no matching property give "".
	 */
	public static String getTcpBuffSizes(final ConnectivityManager connManger, final Context context, final NetworkInfo activeNetwork) {

		if (activeNetwork != null && activeNetwork.isConnected()) {
			if (Build.VERSION.SDK_INT >= 21) {
				final Network[] allNetworks = connManger.getAllNetworks();
				for (final Network network : allNetworks) {
					final NetworkInfo networkInfo = connManger.getNetworkInfo(network);
					if (networkInfo != null && networkInfo.getType() == activeNetwork.getType() && networkInfo.isConnected()) {
						final LinkProperties linkProperties = connManger.getLinkProperties(network);
						try {
							return (String) linkProperties.getClass().getMethod("getTcpBufferSizes", (Class[]) null)
									.invoke(linkProperties, (Object[]) null);
						} catch (final Exception e) {
							Logger.d("AnaUtils: getTcpBuffSizes(): " + e);
							return "";
						}
					}
				}
			} else if (Build.VERSION.SDK_INT >= 15) {
                String property = "";
				// WiFi is tested first, so a device where both checks could pass reads the WiFi
				// property.
				if (isWifiConnected(context)) {
                    property = "net.tcp.buffersize.wifi";
                } else if (isCellularConnected(context) && activeNetwork != null) {
					final int networkType = activeNetwork.getSubtype();
                    property = getTcpBufferProperty(networkType);
                }
                if (!TextUtils.isEmpty(property)) {
					try {
						return getProperty(property);
					} catch (final Exception e) {
						Logger.d("AnaUtils: getTcpBufferSize(): " + e);
						return "";
					}
				}

			}
		}
		return "";
	}

	/**
	 * Maps a mobile subtype to its system property name. All three EVDO variants share the evdo
	 * key and LTE uses the umts key. Unlisted subtypes such as CDMA, 1xRTT or GSM give "", which
	 * makes getTcpBuffSizes skip the lookup.
	 */
	public static String getTcpBufferProperty(final int networkType) {
		String property = "";
		switch (networkType) {
			case TelephonyManager.NETWORK_TYPE_EDGE:
				property = "net.tcp.buffersize.edge";
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
				property = "net.tcp.buffersize.evdo";
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
				property = "net.tcp.buffersize.evdo";
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
				property = "net.tcp.buffersize.evdo";
				break;
			case TelephonyManager.NETWORK_TYPE_GPRS:
				property = "net.tcp.buffersize.gprs";
				break;
			case TelephonyManager.NETWORK_TYPE_HSDPA:
				property = "net.tcp.buffersize.hsdpa";
				break;
			case TelephonyManager.NETWORK_TYPE_HSPA:
				property = "net.tcp.buffersize.hspa";
				break;
			case TelephonyManager.NETWORK_TYPE_HSUPA:
				property = "net.tcp.buffersize.hsupa";
				break;
			case TelephonyManager.NETWORK_TYPE_UMTS:
				property = "net.tcp.buffersize.umts";
				break;
			case TelephonyManager.NETWORK_TYPE_LTE:
				property = "net.tcp.buffersize.umts";
				break;
			case TelephonyManager.NETWORK_TYPE_HSPAP:
				property = "net.tcp.buffersize.hspap";
				break;
		}
		return property;
	}

	/**
	 * Runs /system/bin/getprop for the name and returns everything it printed, with a "\n" after
	 * each line. A one-line value therefore carries a trailing newline. Read errors are logged and
	 * return what was collected so far. The process is destroyed in finally, whatever the outcome.
	 */
	public static String getProperty(final String propertyName) {
		Process process = null;
		String property = "";

		try {
			process = Runtime.getRuntime().exec("/system/bin/getprop " + propertyName);
			final BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(process.getInputStream()));
			final StringBuilder sbLog = new StringBuilder();
			String line = "";
			try {
				while ((line = bufferedReader.readLine()) != null) {
					sbLog.append(line).append("\n");
				}
			} catch (final IOException ioEx) {
				Logger.d("AnaUtils: getProperty " + ioEx);
			}
			Logger.dd("AnaUtils: getProperty(): " + sbLog);
			property = sbLog.toString();
		} catch (final Exception ex) {
			Logger.d("AnaUtils: getProperty " + ex);
		} finally {
			if (null != process) {
				try {
					process.destroy();
				} catch (final Exception ignored) {

				}
			}
		}
		return property;
	}


	/**
	 * Gives each DRM type its stored integer code, from 1 to 3, with DRM_NONE as 0. getDrmType is
	 * its inverse.
	 */
	public static int getDrmStatus(final AnaMediaPlayer.DRM_TYPE drmType) {
		switch (drmType) {
			case VERIMATRIX:
				return 1;
			case DRM_ADOBE:
				return 2;
			case DRM_OTHER:
				return 3;
			case DRM_NONE:
			default:
				return 0;
		}
	}

	/**
	 * Any code other than 1, 2 or 3, including 0 or a negative number, maps to DRM_NONE.
	 */
	public static AnaMediaPlayer.DRM_TYPE getDrmType(final int drmStatus) {
		switch (drmStatus) {
			case 1:
				return AnaMediaPlayer.DRM_TYPE.VERIMATRIX;
			case 2:
				return AnaMediaPlayer.DRM_TYPE.DRM_ADOBE;
			case 3:
				return AnaMediaPlayer.DRM_TYPE.DRM_OTHER;
			default:
				return AnaMediaPlayer.DRM_TYPE.DRM_NONE;
		}
	}

	public static boolean isFeedTypeHLSOrDASH(final String serverContentType) {
        // Exact, case-sensitive comparison against the two streaming type names.
        return serverContentType.equals("m3u8") || serverContentType.equals("mpd");
    }

	/**
	 * Starts from the global "max_content_duration". A feed row whose status column is 1 overrides
	 * it with that row's "maxdurationtocache". For example, global 0 and a row with status 1 and
	 * value 300 give 300; the same row with status 2 gives 0. An empty id or no row keeps the
	 * global value.
	 */
	public static int getMaxDurationToCache(final Context context, final String feedId) {

		int maxDurationToCache = getMaxContentDuration(context);

		if (!TextUtils.isEmpty(feedId)) {
			final String[] projection =
					new String[]{"maxdurationtocache",
                            "status"};
            final String where = "_id=?";

			final String[] whereArgs = new String[]{feedId};

            final Cursor cursor = context.getContentResolver().query(AnaProviderContract.CONTENT_URI_FEEDS,
                    projection, where, whereArgs, null);
            if (cursor != null) {
                // Columns are read by position, so indexes 0 and 1 must follow the projection
                // order: duration, then status.
                if (cursor.moveToFirst() && (cursor.getInt(1) == 1)) {

                    maxDurationToCache = cursor.getInt(0);
                }
                cursor.close();
            }
        }
        return maxDurationToCache;
    }

    /**
     * This is called in order to determine where an item is located on disk. Normally, its the
     * internal storage, however, this may not be the case.
     *
     * @param feedItem
     * @return the path.
     */
    public static @Nullable String getSourcePathForfeedItem(final Context context, final AnaFeedItem feedItem, final long sizeOfFileInBytes) {

        // Decides where the item's files live. With SDK context 2, internal storage is always
        // used. Otherwise an existing completed or "_temp" file stays where it is if that storage
        // still has room. EXTERNAL and INTERNAL preferences use only their own storage and give
        // null when it lacks room. Other preferences choose by size. Any new path is written to
        // the item and its feed row.
        final String intStoragePath = AnaDiskUtils.getInternalStoragePath(context);
        final String currentPath = feedItem.getSourcePath();
        // prepare  variable.
        String destPathToFilesToSdCard;

        // allow app to override all storage settings and force to go to internal storage.
        if (AnaUtils.getSDKContext(context) == 2) {
            destPathToFilesToSdCard = intStoragePath;
        } else {
            // we first allow the user to swap storage, if adequate space.
            final StoragePreference runningPreference = feedItem.getStoragePreference();
            boolean allowMoveIfNoRoom = false;

            if (!TextUtils.isEmpty(currentPath)) {
                final File completedFile = new File(currentPath + feedItem.getVideoFileName());
                final File partiallyCompletedFile = new File(currentPath + feedItem.getVideoFileName() + "_temp");

                if (completedFile.exists() || partiallyCompletedFile.exists()) {
                    // The last argument tells the space check whether the path being tested is
                    // internal storage.
                    if (AnaDiskUtils.isCacheStorageAvailable(sizeOfFileInBytes, currentPath, context, currentPath.equals(intStoragePath))) {
                        return currentPath;
                    }
                    // Only a PCD_DEFAULT item whose current storage is full may be moved. The
                    // other preferences return null further down instead.
                    if (runningPreference == StoragePreference.PCD_DEFAULT) {
                        // then you might be forced to copy to another storage
                        allowMoveIfNoRoom = true;
                    }
                }
            }

            // We  must determine if there is enough room on the destination path for the current users complete space.
            if (runningPreference == StoragePreference.EXTERNAL) {
                final String extStorage = AnaDiskUtils.getRemovableStoragePath(context, true);
                if (!TextUtils.isEmpty(extStorage) && AnaDiskUtils.isCacheStorageAvailable(sizeOfFileInBytes, extStorage, context, false)) {
                    destPathToFilesToSdCard = extStorage;
                } else {
                    return null;
                }
            } else if (runningPreference == StoragePreference.INTERNAL) {
                if (AnaDiskUtils.isCacheStorageAvailable(sizeOfFileInBytes, intStoragePath, context, true)) {
                    destPathToFilesToSdCard = intStoragePath;
                } else {
                    return null;
                }
            } else {
                long expectedSpace = sizeOfFileInBytes;
                // When moving, the bytes already on the old storage are added to the requirement.
                // For example, a 200 MB remaining size with 50 MB downloaded asks for 250 MB on
                // the new storage.
                if (allowMoveIfNoRoom) {
                    // the already downloaded part must fit on the new storage as well.
                    expectedSpace += AnaUtils.getBytesDownloaded(context, feedItem);
                }
                destPathToFilesToSdCard = AnaDiskUtils.getIntOrExtSDPathBySize(context, expectedSpace);

                // When the chosen storage differs from the current one, the old files are deleted
                // so the item downloads again from the start on the new path.
                if (allowMoveIfNoRoom && destPathToFilesToSdCard != null && !destPathToFilesToSdCard.equals(currentPath)) {
                    // delete all trace of existence from old source path, forcing a re-download.
                    AnaFeedController.deleteFeedInFileSystem(context, feedItem, true, false);
                }
            }
        }

        // Persist the new source path.
        if (destPathToFilesToSdCard != null && (!feedItem.getSourcePath().equals(destPathToFilesToSdCard))) {
            feedItem.setSourcePath(destPathToFilesToSdCard);
            final ContentValues cv = new ContentValues();
            cv.put("sourcePath", destPathToFilesToSdCard);
            context.getContentResolver().update(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString() + "/" + feedItem.getId()), cv, null, null);
        }

        return destPathToFilesToSdCard;
    }

	/**
     * Logic for Storage card removal
	 * @param context
	 * @param removedPath removed path
     */
    public static void handleBadStorageRemoval(Context context, String removedPath) {
		// Builds a fresh service and config builder for the context. The recovery steps run only
		// while registration is active. The fixed package is cleared and synced, while other apps
		// reset only the feeds stored on the removed path. Observers hear ENABLED_STORAGE_REMOVED
		// whether or not registration is active, unless an earlier step throws. Errors are logged.
		Logger.d("AnaUtils: handleBadStorageRemoval");
		final VocService vocService = VocService.createVocService(context);
		final VocConfigBuilder builder = new VocConfigBuilder(context);

		try {
			if (vocService.getRegistrationStatus().isActive()) {
				// lets clear the media path
				builder.mediaPath(null);

				// Marks a pending card removal and clears any pending content move, passing false
				// with empty paths, before the feeds are touched.
				VocUtils.pendingSdCardRemoveHandle(context, true);
				VocUtils.persistPendingMoveState(context, false/*content move pending*/, "", "");
				if (context.getPackageName().equalsIgnoreCase("com.akamai.anaina")) {
					VocUtils.clearAndSync(context);
				} else {
					resetFeedsForRemovedStorage(context, removedPath);
				}
			}
                AnaRemovableStorageHandler ref = AnaRemovableStorageHandler.getInstance();
                ref.notifyObservers(AnaRemovableStorageActionObservable.AnaRemovableStorageActions.ENABLED_STORAGE_REMOVED);
        } catch (final Exception e) {
            Logger.e("VocContentScheduler: Exception triggering cache fill", e);
        }
    }

    private static void resetFeedsForRemovedStorage(Context context, String removedPath) {

        // Clears the stored card availability, then resets every feed row whose sourcePath equals
        // removedPath. Each such row becomes a paused, not-ready download with zero bytes, failure
        // code 1, no source path and the PCD_DEFAULT preference. getSourcePathForfeedItem then
        // treats these rows as never placed and chooses storage again.
        getSDKSharedPreferences(context).edit().putString("sdcardAvailable", "").apply();
        final ContentValues cv = new ContentValues();
        final String where = "sourcePath" + "=?";
        final String[] whereArgs = {removedPath};

        cv.put("status", 0);
        cv.put("paused", true);
        cv.put("resourceready", false);
        cv.put("downloadState", 4);
        cv.put("bytesDownloaded", 0);
        cv.put("downloadFailureErrorCode", 1);
        cv.put("downloadCompletionTimestamp", 0);
        cv.put("sourcePath", "");
        cv.put("storagePreference", StoragePreference.PCD_DEFAULT.name());
        context.getContentResolver().update(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString()), cv, where, whereArgs);

    }

    /**
     * Defaults to quality 5, matching the default of getVideoQualityPreference. It looks up the
     * stream row for this feed whose preferredstream equals the item's preferred bitrate and
     * returns its quality. No matching row keeps the default.
     */
    public static int getPreferredQuality(Context context, AnaFeedItem anaFeedItem) {
        int quality = Integer.valueOf("5");
        if (anaFeedItem != null) {
            // check this stream is the preferred stream now ?
            final String[] projection = { "quality" };
            final String where = "feedid =? and preferredstream=?";
            final String[] whereArgs = {anaFeedItem.getId(), Integer.toString(anaFeedItem.getPreferredBitrate())};
            final Cursor streamCursor = context.getContentResolver().query(AnaProviderContract.FEED_STREAM_URI, projection, where, whereArgs, null);
            if (streamCursor != null) {
                if (streamCursor.moveToFirst()) {
                    quality = streamCursor.getInt(0);
                }
                streamCursor.close();
            }

        }
        return quality;
    }

    /**
     * True only when "delay_registration" is set and "lookup_ts" is less than 24 hours (86,400,000
     * ms) old. A lookup 23 hours ago gives true; one 25 hours ago, or a flag of false, gives
     * false.
     */
    public static boolean isLookupDone(Context context){
        final SharedPreferences pref = getSDKSharedPreferences(context);
        final boolean deleteLookUp = pref.getBoolean("delay_registration", false);
        final long lastTimeStamp = pref.getLong("lookup_ts", 0);

        return deleteLookUp && (System.currentTimeMillis() - lastTimeStamp < 86400000L);
    }

	/**
	 * Logs the build fields, then reports an emulator when any of them matches a known emulator
	 * fingerprint, model, manufacturer, device, product or brand value. Any exception leaves the
	 * result false.
	 */
	public static boolean isEmulator() {
		boolean isEmulator = false;
		try {
			Logger.d("AnaUtilsPRODUCT:" + Build.PRODUCT);
			Logger.d("AnaUtilsMANUFACTURER :" + Build.MANUFACTURER);
			Logger.d("AnaUtilsBRAND :" + Build.BRAND);
			Logger.d("AnaUtilsDEVICE :" + Build.DEVICE);
			Logger.d("AnaUtilsMODEL :" + Build.MODEL);
			Logger.d("AnaUtilsFINGERPRINT :" + Build.FINGERPRINT);

			if (Build.FINGERPRINT.startsWith("generic") ||
					Build.FINGERPRINT.startsWith("unknown")
					|| Build.MODEL.contains("google_sdk")
					|| Build.MODEL.contains("Emulator")
					|| Build.MODEL.contains("Android SDK built for x86")
					|| Build.MANUFACTURER.contains("Genymotion")
					|| Build.MANUFACTURER.equals("unknown")
					|| Build.DEVICE.startsWith("generic")
					|| Build.DEVICE.equals("vbox86p")
					|| Build.PRODUCT.equals("google_sdk")
					|| Build.PRODUCT.equals("vbox86p")
					|| Build.PRODUCT.equals("sdk_google_phone_x86")
					|| Build.BRAND.contains("generic")) {
				isEmulator = true;
			}
		} catch (Exception ignored){
			// Assume a real device
		}

		return isEmulator;
	}



    /**
     * Private constructor, so the class cannot be instantiated; every member is static.
     */
    private AnaUtils() {
	}
}
