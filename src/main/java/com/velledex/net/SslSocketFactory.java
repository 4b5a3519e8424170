package com.velledex.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * TLS socket factory for HttpsURLConnection: a fresh TLS context with the platform's trust store,
 * whose sockets have every supported TLS protocol enabled (older platforms leave TLS 1.1 and 1.2
 * off by default). Subclasses see each new socket through prepare().
 */
public class SslSocketFactory extends SSLSocketFactory {

    /**
     * All socket creation and cipher-suite queries go to this factory; every socket it returns
     * passes through prepare() first.
     */
    private final SSLSocketFactory delegate;

    /**
     * init(null, null, null) takes the default key managers, the platform's trust managers and the
     * default SecureRandom.
     */
    public SslSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, null, null);
        this.delegate = context.getSocketFactory();
    }

    /**
     * Wraps the given factory as is and makes no new TLS context, so trust and keys are whatever
     * delegate was built with.
     */
    protected SslSocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    /**
     * Runs on every socket before it is returned, unconnected ones from createSocket() included,
     * so protocol changes land before the first handshake. An override should call
     * super.prepare(), or its sockets keep the delegate's default protocols.
     */
    protected Socket prepare(Socket socket) {
        return enableTls(socket);
    }

    /**
     * Enables exactly the supported protocols whose names start with "TLS", so SSLv3 and
     * SSLv2Hello stay off even where supported. A socket that is not an SSLSocket is returned
     * untouched.
     */
    private Socket enableTls(Socket socket) {
        if (socket instanceof SSLSocket) {
            SSLSocket ssl = (SSLSocket) socket;
            List<String> protocols = new ArrayList<>();
            for (String protocol : ssl.getSupportedProtocols()) {
                if (protocol.startsWith("TLS")) {
                    protocols.add(protocol);
                }
            }
            ssl.setEnabledProtocols(protocols.toArray(new String[0]));
        }
        return socket;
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
    public Socket createSocket() throws IOException {
        // Unconnected socket: the protocols are set now, so a later connect negotiates with them.
        return prepare(delegate.createSocket());
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over the already connected socket s; with autoClose, closing the TLS socket
        // closes s too.
        return prepare(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return prepare(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return prepare(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return prepare(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return prepare(delegate.createSocket(address, port, localAddress, localPort));
    }
}
