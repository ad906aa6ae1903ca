/*
 * Passes an HTTPS connection through a provider hook before it is used, and returns the same
 * connection untouched. The declared checked exceptions let callers handle certificate, I/O and
 * TLS setup failures.
 */
package com.akamai.android.sdk.internal;

import android.content.Context;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.HttpsURLConnection;

class ConfigConnectionProvider {

    /**
     * None of the declared exceptions is thrown by this body, but callers must still handle them.
     * A null conn comes back as null.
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
