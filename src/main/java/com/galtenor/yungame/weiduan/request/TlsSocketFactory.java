/*
 * Forwards every call to the platform's default SSL socket factory and changes only the layered
 * createSocket. When TLS is put on an already connected socket, the name given to the delegate is
 * the connection's Host request property, or the URL's host when that property is unset. The other
 * createSocket overloads pass their host through unchanged.
 */
package com.galtenor.yungame.weiduan.request;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory for an HTTPS connection made straight to an IP address: the TLS handshake names
 * the connection's Host header (SNI), so the server presents the certificate of that host.
 */
public class TlsSocketFactory extends SSLSocketFactory {
    private final HttpsURLConnection connection;
    private final SSLSocketFactory delegate = HttpsURLConnection.getDefaultSSLSocketFactory();

    public TlsSocketFactory(HttpsURLConnection connection) {
        this.connection = connection;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket plain, String host, int port, boolean autoClose) throws IOException {
        // Read at each handshake, not at construction, so a Host header set after this factory is
        // installed still applies.
        String peerHost = connection.getRequestProperty("Host");
        return delegate.createSocket(plain, peerHost != null ? peerHost : host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return delegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
            throws IOException {
        return delegate.createSocket(address, port, localAddress, localPort);
    }
}
