package com.velledex.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velledex.common.cache2.CacheDefaults;
import com.velledex.f.request.OpenCacheRequest;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Internal URLs are answered by the handler their path names. */
public class HandlerTypeTest {

    /** A GET as the proxy hands it over: the URL, the request head and the (empty) body. */
    private static OpenCacheRequest get(String url) throws Exception {
        // The request head ends with CRLF line breaks and a blank line, and the body is empty.
        return new OpenCacheRequest(1L, 0L, url, "GET " + url + " HTTP/1.1\r\nHost: h\r\n\r\n", new byte[0]);
    }

    private static OpenCacheRequest internal(String path) throws Exception {
        return get("http://" + CacheDefaults.internalHost + path);
    }

    @Test
    public void internalPathsGetTheirHandlerAndOtherUrlsNone() throws Exception {
        assertTrue(HandlerType.createHandler(internal("/lookupkey/q?request_url=x"), null) instanceof LookupKeyHandler);
        assertTrue(HandlerType.createHandler(internal("/enum_sites/list"), null) instanceof AccountListHandler);
        assertTrue(HandlerType.createHandler(internal("/crossdomain.xml"), null) instanceof CrossDomainHandler);
        // The bare path with nothing after it gets no handler.
        assertNull(HandlerType.createHandler(internal("/lookupkey"), null));
        // The same path on any host other than internalHost gets no handler.
        assertNull(HandlerType.createHandler(get("http://www.example.com/lookupkey/x"), null));
    }

    @Test
    public void assetPathsMustStayInsideTheAssetDirectory() throws Exception {
        File dir = Files.createTempDirectory("assets").toFile();
        // The directory is set on the enum constant, so it stays set for later tests in the same
        // JVM.
        HandlerType.ASSETS.setDirectory(dir.getAbsolutePath());
        assertEquals(StaticResponseHandler.class, HandlerType.createHandler(internal("/assets/logo.png"), null).getClass());
        try {
            // A ".." that leaves the directory is thrown as an IllegalStateException wrapping an
            // IllegalArgumentException.
            HandlerType.createHandler(internal("/assets/../secret.txt"), null);
            fail("a path outside the asset directory was served");
        } catch (IllegalStateException expected) {
            assertTrue(expected.getCause() instanceof IllegalArgumentException);
        }
    }
}
