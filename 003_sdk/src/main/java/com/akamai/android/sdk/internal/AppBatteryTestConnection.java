/*
 * Prepares an HttpsURLConnection so that the server chain is checked against a single CA
 * certificate read from a raw resource, installs a host name verifier, and optionally overrides
 * the Host header. updateHttpsURLConnection loads the certificate once per call, and the trust
 * manager it builds captures that certificate and rebuilds a key store from it on every server
 * check.
 */
package com.akamai.android.sdk.internal;

import android.content.Context;

import com.akamai.android.AkaLogger;
import com.akamai.android.sdk.R;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class AppBatteryTestConnection {
    public HttpsURLConnection updateHttpsURLConnection(final Context context, HttpsURLConnection connection, String host) throws CertificateException, IOException, NoSuchAlgorithmException, KeyManagementException {
        //Handling the https case.
        CertificateFactory cf = CertificateFactory.getInstance("X.509");

        // The stream is closed in the finally block even when certificate parsing throws, and the
        // method then propagates the CertificateException.
        InputStream caInput = context.getResources().openRawResource(R.raw.map);
        final Certificate ca;
        try {
            ca = cf.generateCertificate(caInput);
            AkaLogger.in("ca=" + ((X509Certificate) ca).getSubjectDN(), new Object[0]);
        } finally {
            caInput.close();
        }

        // Create an SSLContext that uses our TrustManager
        SSLContext context1 = SSLContext.getInstance("TLS");
        context1.init(null, new TrustManager[]{new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] x509Certificates, String s) {

            }

            @Override
            public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
                // Only accept server chains that lead to the bundled CA.
                try {
                    KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                    keyStore.load(null, null);
                    keyStore.setCertificateEntry("ca", ca);
                    TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    factory.init(keyStore);
                    for (TrustManager manager : factory.getTrustManagers()) {
                        if (manager instanceof X509TrustManager) {
                            ((X509TrustManager) manager).checkServerTrusted(x509Certificates, s);
                            return;
                        }
                    }
                } catch (CertificateException e) {
                    throw e;
                } catch (Exception e) {
                    throw new CertificateException(e);
                }
                // Reached only when the factory returned no X509TrustManager.
                throw new CertificateException("No trust manager available");
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                // Advertises the one bundled CA as the only accepted issuer.
                X509Certificate[] certList = new X509Certificate[1];
                certList[0] = (X509Certificate) ca;
                return certList;
            }
        }}, null);
        connection.setHostnameVerifier(new NullHostNameVerifier());
        connection.setSSLSocketFactory(context1.getSocketFactory());

        // Override the Host header if one is given
        if(host!= null && host.length() > 0) {
            connection.setRequestProperty("Host",host);
        }
        return connection;
    }
    /**
     * Approves a host only when the literal build string matches dev or mock and the host equals
     * the matching fixed address; with "production" both comparisons are false, so verify returns
     * false for every host.
     */
    class NullHostNameVerifier implements HostnameVerifier {

        @Override
        public boolean verify(String s, SSLSession sslSession) {
            if(("production".equals("dev") && s.equals("198.18.135.8")) ||
                    ("production".equals("mock") && s.equals("127.0.0.1"))) {
                AkaLogger.in("NullHostNameVerifier", "Approving certificate for " + s);
                return true;
            } else {
                return false;
            }
        }
    }
}
