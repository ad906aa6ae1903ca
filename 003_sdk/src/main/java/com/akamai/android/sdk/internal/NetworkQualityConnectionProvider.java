/*
 * Sets the host-name check on an HTTPS connection to a verifier chosen by the caller. It changes
 * the passed object itself and returns it for chaining, rather than building a new connection.
 */
package com.akamai.android.sdk.internal;

import android.content.Context;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

public class NetworkQualityConnectionProvider {

    public HttpsURLConnection updateHttpsURLConnection(Context context, HttpsURLConnection conn, HostnameVerifier hostnameVerifier)
            throws CertificateException,
            IOException,
            NoSuchAlgorithmException,
            KeyManagementException {
        // Setting this before the connection opens is what makes the check apply. A null conn
        // throws NullPointerException, and HttpsURLConnection rejects a null verifier with
        // IllegalArgumentException.
        conn.setHostnameVerifier(hostnameVerifier);
        return conn;
    }
}
