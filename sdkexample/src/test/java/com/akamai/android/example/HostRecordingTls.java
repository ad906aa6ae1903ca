package com.akamai.android.example;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

/**
 * An app's own TLS settings for a host, as it hands them to the SDK: the JVM's default socket factory and
 * host name check, noting each host a connection is opened to and each host the verifier is asked about.
 * It makes no unconnected sockets, so a connection layers TLS over a plain socket through
 * createSocket(socket, host, port, autoClose).
 */
class HostRecordingTls extends SSLSocketFactory implements HostnameVerifier {
    /**
     * Copy-on-write lists, as connections may be opened on the SDK's threads while the test reads
     * them.
     */
    final List<String> connected = new CopyOnWriteArrayList<>();
    final List<String> verified = new CopyOnWriteArrayList<>();
    /**
     * The default factory is taken once, at construction, so a later change to the default is not
     * seen.
     */
    private final SSLSocketFactory delegate = HttpsURLConnection.getDefaultSSLSocketFactory();

    @Override
    public boolean verify(String host, SSLSession session) {
        verified.add(host);
        // The host is noted, and the answer is left to the default verifier.
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session);
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // A connection opened over a plain socket comes through here.
        connected.add(host);
        return delegate.createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        connected.add(host);
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        connected.add(host);
        return delegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        // getHostName may do a reverse lookup when the address was made without a name.
        connected.add(host.getHostName());
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        connected.add(address.getHostName());
        return delegate.createSocket(address, port, localAddress, localPort);
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }
}
