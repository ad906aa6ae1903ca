/*
 * Provides a TLS socket factory whose trust managers come from a raw keystore resource named
 * "server", built once and cached in a static field. Because servingEnv is set to "production",
 * the build is skipped and the cached value, still null, is returned.
 */
package com.akamai.android.sdk.internal;

import android.content.Context;

import com.akamai.android.sdk.Logger;

import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

@SuppressWarnings({"WeakerAccess", "unused"})
class AkaSSLWrapper {
    private static final String TAG = "AkaSSLWrapper";
    private static final String CERTKEY = "KEYSTORE_PASSWORD";

    // Stays null until a build succeeds; a missing resource or a failed build leaves it null, so
    // the next call tries again.
    private static SSLSocketFactory sPinnedSSLSocketFactory = null;

    /**
     * Build an SSL socket factory that trusts the bundled "server" keystore.
     * In production no pinned factory is created.
     *
     * @param context is the calling context and is not retained
     * @return the pinned socket factory, or null if none is available
     */
    public static synchronized SSLSocketFactory getPinnedSSLSocketFactory(Context context) {
        String servingEnv = "production";

        try {
            if (sPinnedSSLSocketFactory == null) {
                if (!"production".equals(servingEnv)) {
                    // getIdentifier returns 0 when the app package has no raw resource named
                    // "server", which is the case logged below.
                    int keyStoreResource = context.getResources().getIdentifier("server", "raw", context.getPackageName());
                    if (keyStoreResource == 0) {
                        Logger.e("AkaSdkLogger-map", TAG + " Unable to locate bks files");
                    } else {
                        KeyStore serverKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                        InputStream in = context.getResources().openRawResource(keyStoreResource);
                        // The keystore is read in the platform's default type, with CERTKEY passed
                        // as its password.
                        serverKeyStore.load(in, CERTKEY.toCharArray());
                        in.close();

                        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                        tmf.init(serverKeyStore);
                        TrustManager[] trustManagers = tmf.getTrustManagers();

                        SSLContext sslContext = SSLContext.getInstance("TLS");
                        // Null key managers and a null random source leave those parts to the
                        // provider's defaults; only the trust managers come from the keystore.
                        sslContext.init(null, trustManagers, null);
                        sPinnedSSLSocketFactory = sslContext.getSocketFactory();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return sPinnedSSLSocketFactory;
    }
}
