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

    private static OpenCacheRequest get(String path) throws Exception {
        return new OpenCacheRequest(1L, 0L, "http://" + CacheDefaults.internalHost + path, "GET", new byte[0]);
    }

    @Test
    public void internalPathsGetTheirHandlerAndOtherUrlsNone() throws Exception {
        assertTrue(HandlerType.createHandler(get("/lookupkey/q?request_url=x"), null) instanceof LookupKeyHandler);
        assertTrue(HandlerType.createHandler(get("/enum_sites/list"), null) instanceof AccountListHandler);
        assertTrue(HandlerType.createHandler(get("/crossdomain.xml"), null) instanceof CrossDomainHandler);
        assertNull(HandlerType.createHandler(get("/lookupkey"), null));
        assertNull(HandlerType.createHandler(
                new OpenCacheRequest(1L, 0L, "http://www.example.com/lookupkey/x", "GET", new byte[0]), null));
    }

    @Test
    public void assetPathsMustStayInsideTheAssetDirectory() throws Exception {
        File dir = Files.createTempDirectory("assets").toFile();
        HandlerType.ASSETS.setDirectory(dir.getAbsolutePath());
        assertEquals(StaticResponseHandler.class, HandlerType.createHandler(get("/assets/logo.png"), null).getClass());
        try {
            HandlerType.createHandler(get("/assets/../secret.txt"), null);
            fail("a path outside the asset directory was served");
        } catch (IllegalStateException expected) {
            assertTrue(expected.getCause() instanceof IllegalArgumentException);
        }
    }
}
