/*
 * Fetches an HTTP response over a socket tied, when possible, to the WiFi network, and refuses
 * when WiFi is not connected. fetch checks connectivity with the stored Context, then resolves the
 * WiFi Network. It connects through SocketConnector with a NetworkSocketFactory built from that
 * network plus the proxy context and socket-manager provider given to the constructor. It then
 * sends the request with HttpHelper and returns the response.
 */
package com.velledex.cacheengine;

import android.content.Context;
import android.net.Network;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.q.error.WrappedException;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.net.HttpHelper;
import com.velledex.net.SocketConnector;
import com.velledex.http.HttpRequest;
import com.velledex.http.HttpResponse;
import com.velledex.nio.SocketManagerProvider;
import com.velledex.proxyserver.HttpFetcher;
import com.velledex.proxyserver.ProxyServerContext;
import com.velledex.util.ConnectivityUtils;
import com.velledex.util.NetworkSocketFactory;

import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.slf4j.Logger;

final class CaptivePortalHttpHandler implements HttpFetcher {
    private static final Logger log = LoggerFactory2.INSTANCE
            .getLogger(CaptivePortalHttpHandler.class.getSimpleName());
    private ProxyServerContext proxyPool;
    private SocketManagerProvider networkInfo;
    private Context context;
    public CaptivePortalHttpHandler(ProxyServerContext poolManager, SocketManagerProvider networkInfo, Context context) {
        this.proxyPool = poolManager;
        this.networkInfo = networkInfo;
        this.context = context;
    }

    @Override
    public final HttpResponse fetch(final URL url, final HttpRequest request,
                              int timeoutMs, int retryLimit)
            throws FetchException, WrappedException {
        MoboConfigInstance.get().getGlobal();
        // This is thrown outside the try below, so the WrappedException reaches the caller
        // unchanged.
        if (!ConnectivityUtils.isTypeConnected(context, ConnectionType.WIFI)) {
            throw new WrappedException("WiFi not connected, skipping CP check");
        }
        // stays null when the wifi network can't be resolved
        Network net = null;
        // A failed lookup is only logged; connecting still goes ahead with a null network.
        try {
            net = ConnectivityUtils
                    .findNetworkOfType(context, ConnectionType.WIFI);
        } catch (WrappedException e) {
            log.warn("CPTester: Unable to get wifi network");
        }
        try {
            final Socket socket = SocketConnector.connect(
                url.getHost(),
                url.getPort() == -1 ? url.getDefaultPort() : url.getPort(),
                url.getProtocol().equalsIgnoreCase("https"),
                timeoutMs,
                retryLimit,
                new NetworkSocketFactory(net, proxyPool, networkInfo));

            return HttpHelper.sendRequestOverSocket(request, socket);
        } catch (SocketTimeoutException e) {
            // This catch comes before the general one so timeouts surface as
            // FetchTimeoutException.
            throw new FetchTimeoutException(e.getMessage());
        } catch (Exception e) {
            // Other connect or send failures, WrappedException included, become a FetchException
            // that keeps only the message.
            throw new FetchException(e.getMessage());
        }
    }
}
