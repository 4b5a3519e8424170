/*
 * Opens sockets for probe connections that can be tied to a specific Android Network. Name lookups
 * go through that network when one is given and through the system resolver otherwise.
 * createAddress resolves the target, binds the socket to the network and then asks the current
 * SocketManager to protect it. prepareSsl adds an SNI server name to TLS sockets on API 24 and
 * above. Binding and protection failures are only logged, so the caller still receives an address
 * and the socket may use the default route.
 */
package com.velledex.util;

import android.annotation.TargetApi;
import android.net.Network;
import android.os.Build;

import com.velledex.core.logging.LoggerFactory2;
import com.velledex.net.SocketConnector.SocketResolver;
import com.velledex.nio.SocketManager;
import com.velledex.nio.SocketManagerProvider;
import com.velledex.proxyserver.ProxyServerContext;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import org.slf4j.Logger;

public class NetworkSocketFactory extends SocketResolver {
    /**
     * May be null, which means default system routing and DNS.
     */
    private final Network network;
    private final ProxyServerContext proxyServer;
    private final SocketManagerProvider protectorProvider;
    private static final Logger LOG = LoggerFactory2.INSTANCE
            .getLogger(NetworkSocketFactory.class.getSimpleName());

    public NetworkSocketFactory(Network n,
            ProxyServerContext proxyServer,
            SocketManagerProvider protectorProvider)
    {
        this.network = n;
        this.proxyServer = proxyServer;
        this.protectorProvider = protectorProvider;
    }

    @TargetApi(21)
    @Override
    public final InetAddress[] resolveAll(String host) throws UnknownHostException {
        // Network.getAllByName needs API 21; with a null network the system resolver is used
        // instead.
        if (network != null) {
            return network.getAllByName(host);
        } else {
            return InetAddress.getAllByName(host);
        }
    }

    @Override
    public final InetSocketAddress createAddress(Socket s, String host, int port)
            throws UnknownHostException
    {
        InetSocketAddress inetAddress = resolveAndBind(s, host, port);
        // No protection is attempted when the provider has no manager, and a false result is only
        // logged before the address is returned.
        SocketManager manager = protectorProvider.getSocketManager();
        if (manager != null) {
            if (!manager.protectSocket(s)) {
                LOG.error("Unable to protect CP test to: {}:{}/{}",
                        host, port, inetAddress.getAddress());
            }
        }
        return inetAddress;
    }

    @TargetApi(21)
    private InetSocketAddress resolveAndBind(Socket s, String host, int port) {
        // The host is resolved immediately, through the chosen network when one is given.
        InetSocketAddress ret;
        try {
            // Example: with a network set, "example.com" on port 443 is looked up on that network;
            // without one, the InetSocketAddress constructor resolves it through the default
            // resolver.
            ret = network != null
                    ? new InetSocketAddress(network.getByName(host), port)
                    : new InetSocketAddress(host, port);
        } catch (UnknownHostException e) {
            // On lookup failure an unresolved address is returned, so the failure shows up later
            // as an UnknownHostException when connecting.
            ret = InetSocketAddress.createUnresolved(host, port);
        }
        boolean success = false;
        if (network != null) {
            try {
                // bindSocket only works on a socket that is not yet connected, so this step has to
                // come before the connect.
                network.bindSocket(s);
                success = true;
            } catch (IOException e) {
                LOG.warn("Error binding socket", e);
            }
        }
        // Logged at warn on every call, whether binding happened or not.
        LOG.warn("{} binding to {}: active={} inetAddress={}", success,
                network, proxyServer.getConnectionType(), ret);
        return ret;
    }

    @Override
    public final void prepareSsl(SSLSocket s, String host) {
        // SNIHostName and SSLParameters.setServerNames are only available on Android from API 24;
        // on older versions the socket is left unchanged.
        if (Build.VERSION.SDK_INT >= 24) {
            try {
                SNIHostName hostName = new SNIHostName(host);
                List<SNIServerName> serverNames = new ArrayList<>();
                serverNames.add(hostName);
                SSLParameters sslParams = s.getSSLParameters();
                sslParams.setServerNames(serverNames);
                s.setSSLParameters(sslParams);
            } catch (Exception e) {
                LOG.error("Error setting SNI: " + host, e);
            }
        } else {
            LOG.error("Setting SNI not supported on {}: {}", host, Build.VERSION.SDK_INT);
        }
    }
}
