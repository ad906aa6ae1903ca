/*
 * Carries an optional SSLSocketFactory and HostnameVerifier for connections; both stay null until
 * set. The androidx Keep annotations stop code shrinking from removing or renaming the class and
 * its accessors.
 */
package com.akamai.android.sdk.model;

import androidx.annotation.Keep;

import com.akamai.android.annotations.PublicApi;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

@Keep
@PublicApi
public class MapConnectionParameters {

    private SSLSocketFactory mSSLSocketFactory;

    private HostnameVerifier mHostnameVerifier;

    @Keep
    @PublicApi
    public SSLSocketFactory getSSLSocketFactory() {
        return mSSLSocketFactory;
    }

    @Keep
    @PublicApi
    public void setSSLSocketFactory(SSLSocketFactory sslSocketFactory) {
        this.mSSLSocketFactory = sslSocketFactory;
    }

    @Keep
    @PublicApi
    public HostnameVerifier getHostnameVerifier() {
        return mHostnameVerifier;
    }

    @Keep
    @PublicApi
    public void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
        this.mHostnameVerifier = hostnameVerifier;
    }

}
