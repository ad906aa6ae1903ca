package com.akamai.android.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.VocService;
import com.akamai.android.sdk.util.AnaUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

/**
 * Process-wide singleton that handles GCM registration and sends the lookup request with the push
 * token and SIM operator codes.
 */
public class AnaGooglePlaySdkWrapper {

    /**
     * GCM sender id.
     */
    public static String SENDER_ID = "YOUR_SENDER_ID";

    /**
     * <pre>
     * Instance ID. A general shared object that can provide identifiers
     * and credentials to use with Google APIs. All Google services that
     * require a client-side identifier as well as server-issued credential
     * must use this instance to retrieve their authorization and
     * configuration.
     * </pre>
     */
    private InstanceID instanceId;

    /**
     * Singleton instances
     */
    private static AnaGooglePlaySdkWrapper instance = null;

    /**
     * Flag to indicate whether registration is in progress
     */
    private volatile boolean regInProgress = false;

    /**
     * Singleton getter
     */
    public static synchronized AnaGooglePlaySdkWrapper getInstance() {
        if (instance == null) {
            instance = new AnaGooglePlaySdkWrapper();
        }

        return instance;
    }

    /**
     * Check and set happen together under the lock, so two concurrent callers cannot both start
     * registration.
     */
    private synchronized boolean needsRegistration(final Context context) {
        boolean rc = false;

        // First check to see if registration is already in progress
        if (!regInProgress) {

            // If not, then see if we already have a current registration ID.
            // If we don't, then need to register.
            rc = TextUtils.isEmpty(getRegistrationId(context));
            // Stays true until resetRegInProgress is called. Within this class that happens only
            // on the background failure path.
            regInProgress = rc;
        }

        return rc;
    }

    public synchronized void resetRegInProgress() {
        regInProgress = false;
    }

    /**
     * Start gcm registration
     *
     * @param context
     */
    public boolean register(final Context context, final Bundle requestBundle,
            final VocService.VocAysncResponseHandler handler) {

        // Local variable that shadows the field. It reports whether a background registration was
        // started by this call.
        boolean regInProgress = false;

        if (needsRegistration(context)) {
            // Without Play Services, instanceId stays null. The background task then skips token
            // fetching and keeps the "NA" token set here.
            if (!checkPlayServices(context) || AnaUtils.isChromeBook()) {
                Logger.d("AnaGooglePlaySdkWrapper: No valid Google Play Services APK found.");
                requestBundle.putString("pushToken", "NA");
            } else {
                instanceId = InstanceID.getInstance(context);
            }

            final String regid = getRegistrationId(context.getApplicationContext());

            if (regid.isEmpty()) {
                registerInBackground(context, requestBundle, handler);
                regInProgress = true;
            }
        } else {
            Logger.d("AnaGooglePlaySdkWrapper: Registration in progress or active");
            Bundle b = new Bundle();
            b.putString("error_message", "Registration in progress or active");
            // The handler is told -1 when registration is already in progress or already done.
            handler.send(-1, b);
        }

        return regInProgress;
    }

    /**
     * Checks whether or not Google Play Services is available on the device.
     *
     * @return true if Google Play Services available
     */
    public boolean checkPlayServices(final Context context) {
        int rc =
                GoogleApiAvailability.getInstance()
                        .isGooglePlayServicesAvailable(context.getApplicationContext());
        if (rc != ConnectionResult.SUCCESS) {
            if (!GoogleApiAvailability.getInstance().isUserResolvableError(rc)) {
                Logger.d("AnaGooglePlaySdkWrapper: This device is not supported.");

            }
            return false;
        }
        return true;
    }

    /**
     * Stores the registration ID and the app versionCode in the application's {@code
     * SharedPreferences}.
     *
     * @param context application's context.
     * @param regId registration ID
     */
    public void storeRegistrationId(final Context context, final String regId) {
        final SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(context);
        final int appVersion = getAppVersionCode(context);
        Logger.d("AnaGooglePlaySdkWrapper: Saving regId on app version " + appVersion);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", regId);
        editor.putInt("appVersion", appVersion);
        editor.apply();
    }

    public String fetchRegistrationId(final Context context) {
        Logger.d("AnaGooglePlaySdkWrapper: " + "Registering with GCM");
        String regid = null;
        try {
            synchronized (this) {
                if (instanceId == null) {
                    instanceId = InstanceID.getInstance(context);
                }
            }

            // Returns null if getToken fails; callers have to handle a null result.
            regid = instanceId.getToken(SENDER_ID, "GCM");

        } catch (Exception e) {
            Logger.e("AnaGooglePlaySdkWrapper: " + e.getMessage());
        }

        return regid;
    }

    /**
     * Gets the current registration ID for application on GCM service
     *
     * @param context application's context.
     * @return registration ID, or empty string if there is no existing registration ID.
     */
    public String getRegistrationId(final Context context) {
        final SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(context);
        final String registrationId = prefs.getString("registration_id", "");
        if (registrationId.isEmpty()) {
            return "";
        }

        return registrationId;
    }

    /**
     * @param context application's context.
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersionCode(final Context context) {
        try {
            final PackageInfo packageInfo =
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing own package is treated as unrecoverable, so the caller gets an unchecked
            // exception.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Fetches the push token in the background, adds the SIM operator codes and sends the
     * lookup request.
     */
    private void registerInBackground(final Context context, final Bundle requestBundle,
            final VocService.VocAysncResponseHandler handler) {
        // Runs on a new thread because fetching the token blocks.
        final Runnable registerTask = new Runnable() {
            @Override
            public void run() {
                try {
                    final RestWrapper restWrapper = new RestWrapper(context);
                    String pushToken = "";
                    // This locks the Runnable itself, not the wrapper, so it does not serialize
                    // access with fetchRegistrationId.
                    synchronized (this) {
                        if (instanceId != null) {
                            int i = 0;
                            // Up to 3 attempts. Only IOException triggers a retry; any other
                            // exception ends the task through the outer catch.
                            while (i < 3 && pushToken.isEmpty()) {
                                try {
                                    Logger.d("AnaGooglePlaySdkWrapper: "
                                            + "Fetching gcm registration id, trial attempt #"
                                            + (i + 1));
                                    pushToken =
                                            instanceId.getToken(SENDER_ID,
                                                    "GCM");
                                    requestBundle.putString("pushToken", pushToken);
                                } catch (IOException io) {
                                    Logger.e("AnaGooglePlaySdkWrapper: " + io.getMessage());
                                } finally {
                                    i++;
                                }
                            }

                            // if still empty after max attempts, set it to "NA"
                            if (pushToken.isEmpty()) {
                                requestBundle.putString("pushToken", "NA");
                            }
                        }

                        // add mcc/mnc info
                        final TelephonyManager te =
                                (TelephonyManager) context
                                        .getSystemService(Context.TELEPHONY_SERVICE);
                        final String simOperatorData = te.getSimOperator();
                        String mobileCC = "";
                        String mobileNC = "";
                        if (simOperatorData != null) {
                            try {
                                // MCC is the first 3 digits and MNC is the rest. A string shorter
                                // than 3 characters throws, and both codes are then sent empty.
                                mobileCC = simOperatorData.substring(0, 3);
                                mobileNC = simOperatorData.substring(3);
                            } catch (Exception exception) {
                                // Do nothing
                            }
                            requestBundle.putString("mobileCountryCode", mobileCC);
                            requestBundle.putString("mobileNetworkCode", mobileNC);
                        }
                        restWrapper.getLookup(requestBundle, handler);
                    }
                } catch (final Exception e) {
                    Logger.e("AnaGooglePlaySdkWrapper: " + e.getMessage());
                    final Bundle b = new Bundle();
                    b.putString("error_message", e.getMessage());
                    handler.send(-1, b);
                    resetRegInProgress();
                }
            }
        };

        new Thread(registerTask).start();
    }
}
