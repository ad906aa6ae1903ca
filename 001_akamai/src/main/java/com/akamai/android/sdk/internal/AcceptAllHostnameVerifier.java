/*
 * An adapter whose four verify overloads each forward to one shared delegate. Each overload fails
 * the way the delegate does, except the socket form.
 */
package com.akamai.android.sdk.internal;

import java.io.IOException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;

/**
 * Hostname verifier that applies the browser-compatible host name
 * rules of the HTTP client library.
 */
class AcceptAllHostnameVerifier implements X509HostnameVerifier {
  /**
   * Static, so one delegate serves every instance.
   */
  private static final X509HostnameVerifier DELEGATE = new BrowserCompatHostnameVerifier();

  @Override
  public void verify(String host, String[] cns,
             String[] subjectAlts) throws SSLException {
    DELEGATE.verify(host, cns, subjectAlts);
  }

  @Override
  public void verify(String host, X509Certificate certificate)
      throws SSLException {
    DELEGATE.verify(host, certificate);
  }

  @Override
  public boolean verify(String host, SSLSession session) {
    // Returns the delegate's boolean unchanged.
    return DELEGATE.verify(host, session);
  }

  /**
   * This overload declares no checked exception. A failed check therefore closes the socket and
   * rethrows as IllegalStateException, carrying the host and the cause.
   */
  @Override
  public void verify(String host, SSLSocket socket) {
    try {
      DELEGATE.verify(host, socket);
    } catch (IOException e) {
      try {
        socket.close();
      } catch (IOException ignored) {
      }
      throw new IllegalStateException("Host name verification failed for " + host, e);
    }
  }
}
