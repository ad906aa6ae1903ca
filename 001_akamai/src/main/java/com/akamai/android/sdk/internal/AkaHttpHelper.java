/*
 * Sends POST and GET requests through one shared async client, and builds Apache HttpClient
 * instances that use port 80 for http and 443 for https. Before each request, the TLS setup is
 * chosen from the "sslCertificate" SDK preference. When that value equals "selfSignedCertificate"
 * (ignoring case), the client gets a socket factory from SslSocketFactories and a host name
 * verifier that also accepts a fixed host name. Any other value, including the default
 * "trustedCertificate", clears both to null. Both settings are written on every call, so a
 * previous call's choice does not carry over.
 */
package com.akamai.android.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.akamai.android.sdk.http.AkaAsyncHttpClient;
import com.akamai.android.sdk.http.AkaAsyncResponseHandler;
import com.akamai.android.sdk.http.RequestEntity;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaUtils;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

class AkaHttpHelper {
    /**
     * Created once per helper and shared by post and get, which overwrite its TLS settings and
     * headers on each call.
     */
    private AkaAsyncHttpClient httpClient;

    /**
     * Accepts the session when the platform's default verifier accepts the requested host. Failing
     * that, it accepts the session when the default verifier would accept the fixed host name for
     * the same session.
     */
    private static final HostnameVerifier selfSignedHostnameVerifier = new HostnameVerifier() {
        public boolean verify(String s, SSLSession sslSession) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession)
                    || HttpsURLConnection.getDefaultHostnameVerifier().verify("api.service.example", sslSession);

        }
    };

    AkaHttpHelper() {
        httpClient = new AkaAsyncHttpClient();
    }

    /**
     * Sets the user agent and the connectivity header on the shared client before choosing TLS
     * settings and sending.
     */
    public void post (Context context, String postURL, RequestEntity paramEntity, AkaAsyncResponseHandler handler) {
        // Set request headers
        httpClient.setUserAgent(AnaUtils.getUserAgentString(context));

        String vocMetrics = VocAccelerator.getInstance().getHeaderString(false);
        // The header is set only when the metrics string is non-empty. This code never removes a
        // header set by an earlier call.
        if (!TextUtils.isEmpty(vocMetrics)) {
            httpClient.setHeader("Akamai-Mobile-Connectivity", vocMetrics);
        }

        SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(context);
        // A missing key falls back to "trustedCertificate", which takes the else branch.
        String sslCertificateType = prefs.getString("sslCertificate", "trustedCertificate");
        if(sslCertificateType.equalsIgnoreCase("selfSignedCertificate")) {
            httpClient.setSSLSocketFactory(SslSocketFactories.createTrustedSocketFactory(context));
            httpClient.setHostNameVerifier(selfSignedHostnameVerifier);
        } else {
            // Clearing both undoes any self-signed setup left on the shared client by an earlier
            // call.
            httpClient.setSSLSocketFactory(null);
            httpClient.setHostNameVerifier(null);
        }

        httpClient.post(context, postURL, paramEntity, handler);
    }

    /**
     * Applies the same certificate choice as post, but does not set the user agent or the
     * connectivity header itself.
     */
    public void get (Context context, String postURL, AkaAsyncResponseHandler handler) {
        SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(context);
        String sslCertificateType = prefs.getString("sslCertificate", "trustedCertificate");
        if (sslCertificateType.equalsIgnoreCase("selfSignedCertificate")) {
            httpClient.setSSLSocketFactory(SslSocketFactories.createTrustedSocketFactory(context));
            httpClient.setHostNameVerifier(selfSignedHostnameVerifier);
        } else {
            httpClient.setSSLSocketFactory(null);
            httpClient.setHostNameVerifier(null);
        }

        httpClient.get(context, postURL, handler);
    }

    /**
     * Returns a new client on each call. The https scheme receives whatever
     * createSelfSignedSocketFactory returns, which is null when loading its keystore failed.
     */
    public static HttpClient createSelfSignedHttpClient(Context context) {
        SchemeRegistry schemeRegistry = new SchemeRegistry();

        // Register the "http" protocol scheme
        schemeRegistry.register(new Scheme("http",
                PlainSocketFactory.getSocketFactory(), 80));

        org.apache.http.conn.ssl.SSLSocketFactory socketFactory = null;
        // Register the "https" protocol scheme with the factory matching the certificate type
        SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(context);
        String sslCertificateType = prefs.getString("sslCertificate", "trustedCertificate");
        if(sslCertificateType.equalsIgnoreCase("selfSignedCertificate")) {
            socketFactory = SslSocketFactories.createSelfSignedSocketFactory(context);
        } else {
            // Using default HTTPS socket factory for any other certificate type
            socketFactory = SSLSocketFactory.getSocketFactory();
        }
        schemeRegistry.register(new Scheme("https", socketFactory, 443));

        HttpParams params = new BasicHttpParams();
        // A thread-safe connection manager lets several threads share the returned client. The
        // parameters are empty, so library defaults apply.
        ThreadSafeClientConnManager connectionManager = new ThreadSafeClientConnManager(params, schemeRegistry);
        return new DefaultHttpClient(connectionManager, params);
    }

    /**
     * Same construction as above, but it ignores the preference and always uses the default https
     * socket factory.
     */
    public static HttpClient createDefaultHttpClient() {
        SchemeRegistry schemeRegistry = new SchemeRegistry();

        // Register the "http" protocol scheme
        schemeRegistry.register(new Scheme("http",
                PlainSocketFactory.getSocketFactory(), 80));

        // Register the "https" protocol scheme with the default socket factory
        SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();

        schemeRegistry.register(new Scheme("https", socketFactory, 443));

        HttpParams params = new BasicHttpParams();
        ThreadSafeClientConnManager connectionManager = new ThreadSafeClientConnManager(params, schemeRegistry);
        return new DefaultHttpClient(connectionManager, params);
    }
}
