package com.velledex.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import com.velledex.core.logging.LoggerFactory2;

import org.slf4j.Logger;

/**
 * Establishes a connection to a remote host.
 */
public class SocketConnector {
    private static final Logger LOG =
        LoggerFactory2.INSTANCE.getLogger(SocketConnector.class.getSimpleName());

    private static HostnameVerifier HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    
    /**
     * Subclasses choose how a resolved IP becomes a socket address and may configure SSL sockets
     * before connecting; resolution defaults to InetAddress.getAllByName.
     */
    public abstract static class SocketResolver {
    	public InetAddress[] resolveAll(String address) throws UnknownHostException {
    		return InetAddress.getAllByName(address);
    	}
    	public abstract InetSocketAddress createAddress(Socket socket, String remote, int port) throws UnknownHostException;
        public void prepareSsl(SSLSocket sslSocket, String remote) {
        	return;
        }
    }
    
    /**
     * Tries each resolved address in order and returns the first socket that connects and, for
     * SSL, passes the handshake and hostname check. Every failed socket is closed; if all fail,
     * the last IOException is thrown.
     */
    public static Socket connect(String remote, final int port, boolean isSsl, 
    		int connectTimeout, int soTimeout, SocketResolver sockResolver) throws IOException {
        // We try to connect to all addresses for the remote. Note that we use getAllByName,
        // which is the same set of resolved addresses as used when calling connect on an
        // un-connected socket (ie, a Socket constructor with host/port parameters), but unlike
        // connect() it doesn't stop at the first address that fails to connect.
        InetAddress[] allAddresses = sockResolver.resolveAll(remote);
        // Checked because a custom resolver may return null instead of throwing.
        if (allAddresses == null) {
        	throw new IOException("Unable to resolve " + remote);
        }
        IOException lastException = null;
        Socket sock = null;
        for (InetAddress addr : allAddresses) {
            try {
                // A fresh socket is needed per address, since a socket that failed to connect
                // cannot be reused.
                sock = isSsl ? SocketCallbackSsl.createSocket() : new Socket();
                if (isSsl) {
                    sockResolver.prepareSsl((SSLSocket)sock, remote);
                }
                
                final String ipStr = addr.getHostAddress();
                InetSocketAddress isaddr;
                try {
                	isaddr = sockResolver.createAddress(sock, ipStr, port);
                }
                catch (IOException e) {
					lastException = e;
					// handled below: the socket is closed and the next address is tried
					throw e;
                }

                sock.setSoTimeout(soTimeout);
                sock.connect(isaddr, connectTimeout);

                // The hostname is checked against the original remote name, not the IP just
                // connected to, so certificates issued for the name still verify.
                if (sock instanceof SSLSocket) {
                    SSLSocket sslSocket = (SSLSocket)sock;
                    sslSocket.startHandshake();
                    SSLSession session = sslSocket.getSession();
                    if (!HOSTNAME_VERIFIER.verify(remote, session)) {
                        throw new SSLHandshakeException("Invalid hostname, got="+session.getPeerHost()+" expected="+remote);
                    }
                }
                if (LOG.isDebugEnabled()) {
                    LOG.debug("socket: ports={}/{} bound={} closed={} connected={} shutdown={} available={}",
                        sock.getLocalPort(), sock.getPort(), 
                        sock.isBound(), 
                        sock.isClosed(), 
                        sock.isConnected(), 
                        sock.isInputShutdown(), 
                        sock.getInputStream().available());
                }
                // Leaving the loop here skips the close below, so only a working socket reaches
                // the caller.
                break;  // successfully connected, don't iterate to other addresses
            } catch (IOException e) {
            	lastException = e;
                // Note: the catch must be here so we keep trying other addresses
            }
            if (sock != null) {
            	sock.close();
            	sock = null;
            }
        }
    	if (sock == null) {
    		// lastException is null only when the resolver returned an empty array.
    		throw lastException == null ? new IOException("Unable to get socket") : lastException;
    	}
        return sock;
    }
}
