/*
 * Builds and caches two TLS socket factories that trust the certificates in a keystore bundled as
 * a raw resource. One is a javax factory used by the async client, and the other is an Apache
 * factory used for Apache clients. Each is built on the first successful call and kept in a static
 * field. Both methods are synchronized, so concurrent callers do not build it twice. Any failure
 * is caught and logged, which leaves the field null. That call then returns null, and the next
 * call tries again.
 */
package com.akamai.android.sdk.internal;

import android.content.Context;
import android.os.Build;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.R;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.AbstractVerifier;

class SslSocketFactories {
    private static SSLSocketFactory trustedSocketFactory = null;
    private static org.apache.http.conn.ssl.SSLSocketFactory selfSignedSocketFactory = null;

    /**
     * Checks the requested host with strict subdomain matching. Only when that throws does it
     * retry the same certificate names against a fixed host name. Only a failure of the second
     * check propagates.
     */
    private static final AbstractVerifier selfSignedHostnameVerifier = new AbstractVerifier() {
        public final void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
            try {
                verify(host, cns, subjectAlts, true);
            } catch (SSLException e) {
                verify("api.service.example", cns, subjectAlts, true);
            }
        }
    };

    public synchronized static SSLSocketFactory createTrustedSocketFactory(Context context) {
        InputStream inStream = null;

        try {
            // Once built, the cached factory is returned on every later call, whatever context is
            // passed.
            if(trustedSocketFactory == null) {
                // Choose certificate format
                KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());

                // Pick the certificate resource by API level
                int trustedCertificateResourceId = (Build.VERSION.SDK_INT >= 17) ? R.raw.server : R.raw.server_below_api17;
                // Devices at API level 17 or above load one resource, and older devices load the
                // other.
                inStream = context.getResources().openRawResource(trustedCertificateResourceId);

                // Loaded keystore from available trusted certificates
                keystore.load(inStream, "KEYSTORE_PASSWORD".toCharArray());
                inStream.close();

                // Create and initialize the TrustManagerFactory
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // The trust managers come only from this bundled keystore, so certificates trusted
                // by the platform's own store are not used by this factory.
                trustManagerFactory.init(keystore);

                // Create an SSLContext that uses the trust managers
                SSLContext sslContext = SSLContext.getInstance("TLS");
                // Null key managers mean no client certificate is offered. A null random source
                // leaves the choice to the default implementation.
                sslContext.init(null, trustManagerFactory.getTrustManagers(), null);

                // Get SSL socket factory
                trustedSocketFactory = sslContext.getSocketFactory();

            }
        } catch (Exception e) {
            // Any failure leaves trustedSocketFactory null, so null is returned and the next call
            // rebuilds.
            e.printStackTrace();
        }

        return trustedSocketFactory;
    }

    /*
    * Creates the SSL socket factory for the self signed server certificate
    */
    public synchronized static org.apache.http.conn.ssl.SSLSocketFactory createSelfSignedSocketFactory(Context context) {
        InputStream inStream = null;

            // Initialize selfSigned SSLSocketFactory if not loaded earlier
            try {
                if (selfSignedSocketFactory == null) {
                    KeyStore.getDefaultType();
                    // Loads the same resource explicitly as a BKS keystore, so the resource must
                    // be in that format for this factory.
                    KeyStore inputKeyStore = KeyStore.getInstance("BKS");

                    int trustedCertificateResourceId = (Build.VERSION.SDK_INT >= 17) ? R.raw.server : R.raw.server_below_api17;

                    inStream = context.getResources().openRawResource(trustedCertificateResourceId);

                    inputKeyStore.load(inStream, "KEYSTORE_PASSWORD".toCharArray());
                    inStream.close();

                    // Create the SSLSocketFactory using the keystore
                    selfSignedSocketFactory = new org.apache.http.conn.ssl.SSLSocketFactory(inputKeyStore);

                }

            } catch (UnrecoverableKeyException e) {
                Logger.d("AnaSSLWrapper: " + e.getMessage());
            } catch (KeyStoreException e) {
                Logger.d("AnaSSLWrapper: " + e.getMessage());
            } catch (KeyManagementException e) {
                Logger.d("AnaSSLWrapper: " + e.getMessage());
            } catch (NoSuchAlgorithmException e) {
                Logger.d("AnaSSLWrapper: " + e.getMessage());
            } catch (IOException e) {
                Logger.d("AnaSSLWrapper: " + e.getMessage());
            } catch (Exception e) {
                Logger.d("AnaSSLWrapper: " + e.getMessage());
            }

        // Use the self signed certificate hostname verifier
        if (selfSignedSocketFactory != null) {
            selfSignedSocketFactory.setHostnameVerifier(selfSignedHostnameVerifier);
        }

        return selfSignedSocketFactory;
    }
}
