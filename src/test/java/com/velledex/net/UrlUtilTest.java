package com.velledex.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Matching an account's URL against a request URL, and escaping a request path. */
public class UrlUtilTest {

    @Test
    public void samePrefixOnAnotherPortIsAnotherOrigin() {
        assertTrue(UrlUtil.urlPrefixMatchesString("http://mail.example/box/", null, "http://mail.example:80/box/in", false));
        assertFalse(UrlUtil.urlPrefixMatchesString("http://mail.example/box/", null, "http://mail.example:8080/box/in", false));
    }

    @Test
    public void pathEscapesAreUtf8BytesOfTwoHexDigits() throws Exception {
        assertEquals("/caf%C3%A9%20menu?q=\u00e9", UrlUtil.encodeQuery("/caf\u00e9 menu?q=\u00e9"));
        assertEquals("caf%C3%A9+menu", UrlUtil.percentEncode("caf\u00e9 menu"));
    }
}
