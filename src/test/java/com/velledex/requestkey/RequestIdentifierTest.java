package com.velledex.requestkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The request key handed between the proxy and the block dialog: "url,secure[,requestId]".
 */
public class RequestIdentifierTest {

    @Test
    public void roundTripsWithAndWithoutRequestId() {
        RequestIdentifier id = new RequestIdentifier();
        id.url = "blocked.test/path";
        id.secure = true;
        // Without a requestId only two fields are written, with no trailing comma.
        assertEquals("blocked.test/path,true", id.toString());
        id.setRequestId(7);
        RequestIdentifier parsed = RequestIdentifier.parse(id.toString());
        assertEquals("blocked.test/path", parsed.url);
        assertTrue(parsed.secure);
        assertEquals(Integer.valueOf(7), parsed.requestId);
    }

    @Test
    public void badOrMissingFieldsLeaveDefaults() {
        // "TRUE" still reads as true. A requestId that is not a number is left null and does not
        // fail the parse.
        RequestIdentifier badId = RequestIdentifier.parse("host,TRUE,seven");
        assertTrue(badId.secure);
        assertNull(badId.requestId);
        // With only one field, even the url stays unset.
        RequestIdentifier tooShort = RequestIdentifier.parse("host");
        assertNull(tooShort.url);
        assertFalse(tooShort.secure);
    }
}
