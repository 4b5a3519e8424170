package com.velledex.proxyserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.MoboConfigParserFactoryImpl;
import com.velledex.http.HttpResponse;
import com.velledex.q.error.WrappedException;
import com.velledex.q.paths.AppDirectory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The captive-portal test: each configured check fetches its url and compares status and body;
 * an answer that doesn't match means a portal intercepted the request.
 */
public class CaptivePortalDetectorTest {

    /**
     * TemporaryFolder gives each test its own bin and user folders and deletes them afterwards, so
     * one test's config file never reaches another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<String> fetched = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        File bin = tmp.newFolder("bin");
        // BIN_DIR must point at this folder, because the base config written below is placed
        // there.
        AppDirectory.BIN_DIR.setDir(bin.getAbsolutePath() + File.separator);
        AppDirectory.USER_DIR.setDir(tmp.newFolder("user").getAbsolutePath() + File.separator);
        MoboConfigInstance.setConfigParserFactory(new MoboConfigParserFactoryImpl());
        // The reset clears any config already loaded, so the next read parses the file written
        // below.
        MoboConfigInstance.reset();
        try (FileWriter out = new FileWriter(new File(bin, "mobo_config_base.yml"))) {
            out.write("global:\n  managementConsoleAddress: 127.0.0.1\n  managementConsolePort: 8080\n  managementConsoleOwnerGuid: owner-1\n"
                    + "  captivePortalChecks:\n"
                    + "    - url: http://127.0.0.1/cpcheck.txt\n      status: 200\n      body: \"cp ok\"\n"
                    + "apps:\n  - name: Generic\n    sync: {}\n");
        }
    }

    @After
    public void tearDown() {
        // The fetcher is static, so leaving the fake in place would answer for later tests.
        CaptivePortalDetector.setFetcher(null);
        MoboConfigInstance.reset();
    }

    private void answer(final String rawResponse, final String body) {
        CaptivePortalDetector.setFetcher((url, request, connectTimeout, requestTimeout) -> {
            // The Host header is recorded with the url, so a test can check that it was taken from
            // the configured url.
            fetched.add(url + " " + request.getHeaders().getFirst("Host"));
            if (rawResponse == null) {
                // A throwing fetch stands for having no network.
                throw new WrappedException("no wifi");
            }
            try {
                HttpResponse response = new HttpResponse(rawResponse);
                response.setBody(body.getBytes(StandardCharsets.US_ASCII));
                return response;
            } catch (java.text.ParseException e) {
                // ParseException is checked, so it is rethrown as the fetch exception the fetcher
                // may throw.
                throw new HttpFetcher.FetchException(e.getMessage());
            }
        });
    }

    @Test
    public void expectedAnswerMeansNoPortal() {
        answer("HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\n", "cp ok");
        assertFalse(CaptivePortalDetector.isCaptive());
        assertEquals("http://127.0.0.1/cpcheck.txt 127.0.0.1", fetched.get(0));
    }

    @Test
    public void redirectOrOtherBodyMeansPortal() {
        // The status differs from the configured 200.
        answer("HTTP/1.1 302 Found\r\nLocation: http://127.0.0.1/login\r\n\r\n", "");
        assertTrue(CaptivePortalDetector.isCaptive());
        // The status matches but the body does not, and that still counts as a portal.
        answer("HTTP/1.1 200 OK\r\nContent-Length: 10\r\n\r\n", "login here");
        assertTrue(CaptivePortalDetector.isCaptive());
    }

    @Test
    public void noWifiCountsAsNotCaptive() {
        // The body is never read, because the fetcher throws before it gets there.
        answer(null, null);
        assertFalse(CaptivePortalDetector.isCaptive());
    }
}
