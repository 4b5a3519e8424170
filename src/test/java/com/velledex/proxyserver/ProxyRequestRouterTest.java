package com.velledex.proxyserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.velledex.cache.CacheResult;
import com.velledex.cache.ProxyContext;
import com.velledex.cache.TextPair;
import com.velledex.cache2.CachePostPolicy;
import com.velledex.cache2.ConnectionContext;
import com.velledex.common.account.Account2;
import com.velledex.cacheengine.manager.TrafficListenerFactory;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.MoboConfigParserFactoryImpl;
import com.velledex.common.identity.Preferences;
import com.velledex.f.mitm.MitmDetector;
import com.velledex.f.request.OpenCacheRequest;
import com.velledex.http.HttpHeaders;
import com.velledex.http.HttpRequest;
import com.velledex.q.paths.AppDirectory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The proxy's routing: each request goes to pass-through, to a cached copy, or through the
 * origin with the cached copy's validators, as the cache lookup answers.
 */
public class ProxyRequestRouterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Method names the fakes were called with. */
    private final List<String> calls = new ArrayList<>();
    private final Map<String, Object> answers = new HashMap<>();
    private CacheResult cached;
    private MitmDetector mitm;

    /** A stand-in for an interface that answers from the answers map, or with a default. */
    @SuppressWarnings("unchecked")
    private <T> T fake(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> answer(type, method));
    }

    private Object answer(Class<?> type, java.lang.reflect.Method method) {
        calls.add(method.getName());
        if (answers.containsKey(method.getName())) {
            return answers.get(method.getName());
        }
        Class<?> r = method.getReturnType();
        if (r == boolean.class) return false;
        if (r == int.class) return 0;
        if (r == long.class) return 0L;
        if (r == double.class) return 0.0;
        if (method.getName().equals("toString")) return type.getSimpleName();
        return null;
    }

    private File bin;

    @Before
    public void setUp() throws IOException {
        bin = tmp.newFolder("bin");
        AppDirectory.BIN_DIR.setDir(bin.getAbsolutePath() + File.separator);
        AppDirectory.USER_DIR.setDir(tmp.newFolder("user").getAbsolutePath() + File.separator);
        MoboConfigInstance.setConfigParserFactory(new MoboConfigParserFactoryImpl());
        MoboConfigInstance.reset();
        try (FileWriter out = new FileWriter(new File(bin, "mobo_config_base.yml"))) {
            out.write("global:\n  managementConsoleAddress: 127.0.0.1\n  managementConsoleOwnerGuid: owner-1\n"
                    + "apps:\n  - name: Generic\n    sync: {}\n");
        }
        mitm = new MitmDetector() {
            @Override
            protected void onDisallowed() {
            }
        };
        answers.put("getTimer", fake(com.velledex.cache4.ServerQuotaOperations.class));
        answers.put("getDnsSettings", fake(com.velledex.core.Preferences.class));
        answers.put("onRequest", true);
        answers.put("connectCache", 7L);
        answers.put("getConnectionContext", new ConnectionContext(null));
        answers.put("getTunnelType", null);
    }

    @After
    public void tearDown() {
        MoboConfigInstance.reset();
    }

    private ProxyRequestRouter router() throws Exception {
        final ProxyContext engine = (ProxyContext) Proxy.newProxyInstance(ProxyContext.class.getClassLoader(),
                new Class<?>[] {ProxyContext.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    if (method.getName().equals("openCache")) {
                        OpenCacheRequest request = (OpenCacheRequest) args[0];
                        calls.add("lookup " + request.url);
                        return cached;
                    }
                    return answer(ProxyContext.class, method);
                });
        answers.put("openResource", engine);
        ProxyRequestRouter router = new ProxyRequestRouter(fake(com.velledex.nio.SocketManager.class),
                fake(com.velledex.cacheengine.manager.UsageRecorder.class), fake(ProxyServerContext.class),
                fake(com.velledex.cache4.AgentSettings.class), fake(com.velledex.core.NetworkCallbacks.class),
                fake(ProxyConnectionManager.class), new TrafficListenerFactory(null, null, null, null, null, null, null),
                fake(com.velledex.common.logging.NetworkProbe.class), fake(com.velledex.cacheengine.manager.MmcReporter.class),
                mitm, fake(com.velledex.cacheengine.manager.CacheManager.class));
        router.initCacheEngine();
        return router;
    }

    private static HttpRequest get(String url) {
        HttpRequest request = new HttpRequest("GET", url);
        request.getHeaders().add(HttpHeaders.HeaderName.HOST, "cache.test");
        request.getHeaders().add(HttpHeaders.HeaderName.IF_NONE_MATCH, "\"client\"");
        return request;
    }

    @Test
    public void freshCachedCopyIsServedWithoutTheOrigin() throws Exception {
        cached = new CacheResult();
        cached.storable = true;
        cached.handled = true;
        cached.requestHandle = 42;
        PassThroughHandler handler = (PassThroughHandler) router().createConnection("app", get("http://cache.test/a.js"), 1);
        assertTrue(calls.contains("lookup http://cache.test/a.js"));
        assertTrue(handler.responseSource instanceof CachedResponse);
        assertNull(handler.responseParser);
        assertEquals(Long.valueOf(42), handler.cacheHandle);
    }

    @Test
    public void staleCopyIsRevalidatedWithItsOwnValidators() throws Exception {
        cached = new CacheResult();
        cached.storable = true;
        cached.handled = true;
        cached.needsRefresh = true;
        cached.validators = new TextPair("\"v1\"", "Mon, 01 Dec 2026 10:00:00 GMT");
        HttpRequest request = get("http://cache.test/b.css");
        PassThroughHandler handler = (PassThroughHandler) router().createConnection("app", request, 1);
        assertTrue(handler.responseParser instanceof ValidatingResponseHandler);
        assertSame(handler.responseParser, handler.responseSource);
        // The client's validator is dropped and the cached copy's are sent instead.
        assertEquals("\"v1\"", request.getHeaders().getFirst(HttpHeaders.HeaderName.IF_NONE_MATCH));
        assertEquals("Mon, 01 Dec 2026 10:00:00 GMT", request.getHeaders().getFirst(HttpHeaders.HeaderName.IF_MODIFIED_SINCE));
    }

    @Test
    public void cachedPostThatClearsTheFreshnessWindowEndsTheMinFreshGrace() throws Exception {
        try (FileWriter out = new FileWriter(new File(bin, "mobo_config_base.yml"))) {
            out.write("global:\n  managementConsoleAddress: 127.0.0.1\n  managementConsoleOwnerGuid: owner-1\n"
                    + "apps:\n  - name: Generic\n    sync: {}\n    cache:\n      posts:\n"
                    + "        - subPath: \".*\"\n          clearFreshnessWindow: true\n");
        }
        new File(bin, "mobo_config_merged.yml").delete();
        MoboConfigInstance.reset();
        ConnectionContext connection = new ConnectionContext(null);
        Account2 account = new Account2(5);
        assertTrue(new CachePostPolicy(new Preferences()).isCacheable(connection, account,
                "http://cache.test/form", new HttpRequest("POST", "http://cache.test/form"), "body"));
        // The account's min-fresh window is now empty, so its cached copies are revalidated.
        assertEquals(Long.valueOf(0L), connection.minFreshTimes.get(account.accountId));
    }

    @Test
    public void tunnelsAndWifiPassThroughWithoutLookup() throws Exception {
        ProxyRequestRouter router = router();
        PassThroughHandler tunnel = (PassThroughHandler) router.createConnection("app",
                new HttpRequest("CONNECT", "cache.test:443"), 1);
        assertNull(tunnel.cacheHandle);
        assertNull(tunnel.responseSource);
        mitm.onWifi = true;
        PassThroughHandler onWifi = (PassThroughHandler) router.createConnection("app", get("http://cache.test/c.png"), 1);
        assertNull(onWifi.responseSource);
        assertTrue(!calls.contains("openCache"));
    }

    @Test
    public void chunkedResponseCompletesAtItsLastChunk() throws Exception {
        ProxyObservableHandler parser = new ProxyObservableHandler(get("http://cache.test/d.txt"), null);
        parser.addObserver(new TransferObserver(fake(ProxyConnectionManager.class)));
        // The head and the first chunk, then the second and last chunks, then the closing CRLF.
        for (String read : new String[] {"HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n",
                "6\r\n world\r\n0\r\n", "\r\n"}) {
            assertFalse(calls.contains("onResponseComplete"));
            ProxyBuffer2 buffer = new ProxyBuffer2(1, 4096);
            buffer.write(read.getBytes(StandardCharsets.ISO_8859_1));
            parser.parseRequest(1, buffer);
        }
        assertTrue(calls.contains("onResponseComplete"));
    }
}
