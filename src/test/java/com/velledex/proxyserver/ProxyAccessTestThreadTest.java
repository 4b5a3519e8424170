package com.velledex.proxyserver;

import static org.junit.Assert.assertEquals;

import com.velledex.cache2.ConnectionContext;
import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.core.ConnectionTypeInfo;
import com.velledex.core.NetworkCallbacks;
import com.velledex.core.Preferences;
import com.velledex.core.Region;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/** The compression proxy's test run, which reports its result to the callback once. */
public class ProxyAccessTestThreadTest {

    @Test
    public void proxyThatCannotBeReachedIsReportedOnce() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        DataCompressionProxyForwardingConfig config = new DataCompressionProxyForwardingConfig();
        config.setEnableForwarding(true);
        config.setProxyHostnameMapDirectly(Collections.singletonMap(Region.AUTO, "127.0.0.1"));
        config.setProxyPort(port);
        config.setTestRetryMax(1);
        DataCompressionProxyManager manager = new DataCompressionProxyManager() {
            @Override
            public DataCompressionProxyForwardingConfig getDcpConfig(ConnectionTypeInfo cti, Preferences prefs,
                    NetworkCallbacks networkCallbacks) {
                return config;
            }
        };
        List<Object> results = new CopyOnWriteArrayList<>();
        ProxyTestCallback callback = (ProxyTestCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ProxyTestCallback.class}, (p, m, args) -> {
                    if (m.getName().equals("onDcpAccessibilityChange")) {
                        results.add(args[0]);
                    }
                    return null;
                });

        new ProxyAccessTestThread(new ConnectionContext(manager), null, new ProxyTestState(), callback, manager,
                null, false, null).run();
        assertEquals(Collections.singletonList(false), results);
    }
}
