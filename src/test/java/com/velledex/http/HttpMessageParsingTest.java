package com.velledex.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.slf4j.Logger;
import org.slf4j.helpers.NOPLogger;

/**
 * The proxy's HTTP message model: requests read incrementally from the client, responses read
 * back from the cache.
 */
public class HttpMessageParsingTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final Logger LOG = NOPLogger.NOP_LOGGER;

    private static ByteArrayInputStream bytes(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.ISO_8859_1));
    }

    @Test
    public void incrementalRequestWithChunkedBodyBecomesContentLength() throws Exception {
        HttpRequest request = new HttpRequest();
        ParserState state = new ParserState();
        // The request arrives in two pieces; the first ends inside the chunked body.
        assertFalse(request.addIncrementalData(bytes(
                "POST http://example.test:8080/upload?x=1 HTTP/1.1\r\nHost: example.test\r\n"
                        + "Transfer-Encoding: chunked\r\n\r\n5\r\nhel"), state, LOG));
        assertTrue(request.addIncrementalData(bytes("lo\r\n6\r\n world\r\n0\r\n\r\n"), state, LOG));

        assertEquals("POST", request.requestLine.method);
        assertEquals("http://example.test:8080/upload?x=1", request.requestLine.url);
        assertEquals("/upload?x=1", request.requestLine.path);
        assertEquals("hello world", new String(request.getBody(), StandardCharsets.ISO_8859_1));
        assertNull(request.getHeaders().getFirst(HttpHeaders.HeaderName.TRANSFER_ENCODING));
        assertEquals("11", request.getHeaders().getFirst(HttpHeaders.HeaderName.CONTENT_LENGTH));
    }

    @Test
    public void incrementalRequestWaitsForTheWholeContentLength() throws Exception {
        HttpRequest request = new HttpRequest();
        ParserState state = new ParserState();
        assertFalse(request.addIncrementalData(bytes("PUT /a HTTP/1.1\r\ncontent-length: 4\r\n\r\nab"), state, LOG));
        assertTrue(request.addIncrementalData(bytes("cd"), state, LOG));
        assertArrayEquals("abcd".getBytes(StandardCharsets.ISO_8859_1), request.getBody());
        // GET has no body even without a length.
        HttpRequest get = new HttpRequest();
        assertTrue(get.addIncrementalData(bytes("GET / HTTP/1.0\r\n\r\n"), new ParserState(), LOG));
    }

    @Test
    public void requestBodyEndsAtItsContentLengthWhenAnotherRequestFollows() throws Exception {
        HttpRequest request = new HttpRequest();
        assertTrue(request.addIncrementalData(bytes("PUT /a HTTP/1.1\r\ncontent-length: 4\r\n\r\nabcdGET /b HTTP/1.1\r\n\r\n"),
                new ParserState(), LOG));
        assertArrayEquals("abcd".getBytes(StandardCharsets.ISO_8859_1), request.getBody());

        HttpRequest read = new HttpRequest(bytes("POST /c HTTP/1.1\r\nContent-Length: 2\r\n\r\nokGET /d HTTP/1.1\r\n\r\n"));
        assertArrayEquals("ok".getBytes(StandardCharsets.ISO_8859_1), read.getBody());
    }

    @Test
    public void headersCopyChangesApartFromTheOriginal() throws Exception {
        HttpHeaders original = new HttpHeaders("Accept: text/html\r\nX-Token: a\r\n\r\n");
        HttpHeaders copy = original.copy();
        copy.remove(HttpHeaders.HeaderName.ACCEPT);
        copy.add("X-Token", "b");
        assertEquals("text/html", original.getFirst(HttpHeaders.HeaderName.ACCEPT));
        assertEquals(1, original.getValuesNamed("X-Token").size());
    }

    @Test(expected = ParseException.class)
    public void malformedRequestLineIsRejected() throws Exception {
        new HttpRequest().addIncrementalData(bytes("NOT-HTTP\r\n\r\n"), new ParserState(), LOG);
    }

    @Test
    public void headersAreCaseInsensitiveAndKeepEveryValue() throws Exception {
        HttpHeaders headers = new HttpHeaders("Content-Type: text/html\r\nSet-Cookie: a=1\r\nset-cookie: b=2\r\n\r\n");
        assertEquals("text/html", headers.getFirst("content-type"));
        assertEquals("text/html", headers.getFirst(HttpHeaders.HeaderName.CONTENT_TYPE));
        assertEquals(2, headers.getValuesNamed("Set-Cookie").size());
    }

    @Test
    public void cachedResponseFileIsReadBackWithStatusAndHeaders() throws Exception {
        File file = tmp.newFile("response");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 3\r\nETag: \"x\"\r\n\r\nabc".getBytes(StandardCharsets.ISO_8859_1));
        }
        HttpResponse response = new HttpResponse(file);
        assertEquals(404, response.statusLine.statusCode);
        assertEquals("Not Found", response.statusLine.reasonPhrase);
        assertEquals("3", response.getHeaders().getFirst(HttpHeaders.HeaderName.CONTENT_LENGTH));
        assertEquals("\"x\"", response.getHeaders().getFirst("etag"));
    }

    @Test
    public void statusTextKnowsStandardCodesOnly() {
        assertEquals("No Content", HttpUtils.statusText(204));
        assertNull(HttpUtils.statusText(299));
    }
}
