/*
 * Passes an HTTPS connection through a provider hook, returning the same connection object
 * unchanged. Its signature matches the config provider, so callers handle both providers alike.
 */
package com.akamai.android.sdk.internal;

import android.content.Context;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.HttpsURLConnection;

class ManifestConnectionProvider {

    /**
     * The Context argument is unused here. Certificate and TLS exceptions are declared but never
     * raised, and a null conn is returned as null.
     */
    public HttpsURLConnection updateHttpsURLConnection(Context context, HttpsURLConnection conn)
            throws CertificateException,
            IOException,
            NoSuchAlgorithmException,
            KeyManagementException
    {
        return conn;
    }

}
