/*
 * Supplies SSL sockets that have TLSv1.2 and TLSv1.1 enabled. The constructor builds a delegate
 * factory from a fresh TLS SSLContext with the caller's trust managers. Each createSocket overload
 * asks the delegate for a socket and passes it through enableTls before returning it, while the
 * cipher suite lists come unchanged from the delegate.
 */
package com.pritelor.core.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * SSL socket factory that turns on TLS 1.1/1.2 on every socket, with the given trust managers
 * (null = the platform ones).
 */
public class TlsSocketFactory extends SSLSocketFactory {

    /**
     * setEnabledProtocols replaces the whole enabled list, so only these two stay on, and any
     * other protocol the provider offers is turned off on each socket.
     */
    private static final String[] PROTOCOLS = {"TLSv1.2", "TLSv1.1"};
    private final SSLSocketFactory mDelegate;

    public TlsSocketFactory(TrustManager[] trustManagers) throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered; null randomness makes the
        // context use its default source.
        context.init(null, trustManagers, null);
        mDelegate = context.getSocketFactory();
    }

    private Socket enableTls(Socket socket) {
        // Sockets of another kind are returned untouched.
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(PROTOCOLS);
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return mDelegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return mDelegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return enableTls(mDelegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTls(mDelegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTls(mDelegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls(mDelegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls(mDelegate.createSocket(address, port, localAddress, localPort));
    }
}
