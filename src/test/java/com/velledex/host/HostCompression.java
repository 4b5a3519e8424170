package com.velledex.host;

import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.sun.net.httpserver.HttpServer;
import com.velledex.cacheengine.InjectionComponent;
import com.velledex.cacheengine.NetworkSettingsManager;
import com.velledex.cacheengine.manager.UsageRecorder;
import com.velledex.cacheengine.vpn.BaseVpnCacheService;
import com.velledex.cacheengine.vpn.VpnApplication;
import com.velledex.cacheengine.vpn.VpnCacheService;
import com.velledex.cacheengine.vpn.VpnSimpleDataSaverActivity;
import com.velledex.common.domain.ResourceRecord;
import com.velledex.core.PreferenceKey;
import com.velledex.resources.AppResources;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

/**
 * The data saver's compression route, done by the host: the user sets the data saver level on its
 * screen, and the phone sends a GET through the tunnel to an origin the app forwards to the
 * compression proxy. The app never forwards a local IPv4 address, so this origin listens on ::1
 * (port 18090, beside the host's origin on 127.0.0.1).
 */
public final class HostCompression {

    public static final String ORIGIN_PATH = "/compressible.txt";
    /** The origin as a Host header names it. */
    public static final String ORIGIN_HOST = "[::1]:" + HostServers.ORIGIN_PORT;
    /** Requests that reached this origin. */
    public static final AtomicInteger originRequests = new AtomicInteger();

    private static boolean started;

    private HostCompression() {
    }

    /** Starts the origin on ::1; it runs until the JVM ends. */
    public static synchronized void start() throws IOException {
        // The origin binds a fixed port, so a second bind in this JVM would fail; later calls
        // return here.
        if (started) {
            return;
        }
        started = true;
        HttpServer origin = HttpServer.create(new InetSocketAddress(InetAddress.getByName("::1"),
                HostServers.ORIGIN_PORT), 0);
        // The line is 73 bytes, repeated 60 times for 4380 bytes, so the body compresses well.
        final byte[] body = ("Compressible text from the host's origin, the same line again and again.\n".repeat(60))
                .getBytes(StandardCharsets.US_ASCII);
        origin.createContext(ORIGIN_PATH, exchange -> {
            // Counted before the answer is sent, so a caller sees the count once it has the
            // response.
            originRequests.incrementAndGet();
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
            exchange.close();
        });
        origin.start();
    }

    /**
     * The user opens the data saver screen, picks the level (3 Standard, 7 Maximum) in its list and,
     * when the data saver is off, switches it on with the screen's button.
     */
    public static void setDataSaver(VpnApplication app, String level) {
        VpnSimpleDataSaverActivity screen = Robolectric.buildActivity(VpnSimpleDataSaverActivity.class).setup().get();
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) screen.getSupportFragmentManager()
                .findFragmentById(AppResources.Id.simple_data_saver_preference_fragment_id);
        ListPreference list = settings.findPreference(NetworkSettingsManager.dataSavingsLevelKey().key);
        // what the list's dialog does with the entry the user taps
        if (list.callChangeListener(level)) {
            list.setValue(level);
        }
        // The button is pressed only when the optimization level is "0"; otherwise it is left
        // alone.
        if ("0".equals(settingsOf(app).getString(PreferenceKey.OPTIMIZATION_LEVEL))) {
            screen.findViewById(AppResources.Id.simple_parent_activity_button).performClick();
        }
        // Runs the main looper so the settings changes are applied before they are printed.
        ShadowLooper.idleMainLooper();
        System.out.println("== data saver screen: level \"" + list.getEntry() + "\" (" + list.getValue()
                + "), button " + ((TextView) screen.findViewById(AppResources.Id.simple_parent_activity_button)).getText()
                + ", optimization level " + settingsOf(app).getString(PreferenceKey.OPTIMIZATION_LEVEL));
    }

    /**
     * The done check of the compression route, as the README's start prints it: one GET through
     * the tunnel to the origin on ::1, its answer with the body's length after decompression, and
     * the original and network lengths the app recorded for it, whose difference is the saving.
     */
    public static void printTraffic(VpnCacheService service) throws Exception {
        // start() does nothing after its first call; this makes sure the origin runs.
        start();
        // the app tests the compression proxy before it forwards through it
        System.out.println("== compression proxy test: " + (accessible() ? "passed" : "not passed"));
        HostPhone phone = new HostPhone(HostTun.current());
        String http = HostPhone.whileAppRuns(() -> phone.httpGet(InetAddress.getLoopbackAddress(), 80, ORIGIN_HOST,
                ORIGIN_PATH, "Accept-Encoding: gzip\r\nConnection: close\r\n"));
        // No answer, or one without a header end, prints "none".
        int headersEnd = http == null ? -1 : http.indexOf("\r\n\r\n");
        if (headersEnd < 0) {
            System.out.println("== HTTP answer to GET http://" + ORIGIN_HOST + ORIGIN_PATH + ": none");
            return;
        }
        String head = http.substring(0, headersEnd);
        // ISO-8859-1 maps each char from 0 to 255 back to the same byte, so gzip bytes come out
        // unchanged.
        byte[] body = http.substring(headersEnd + 4).getBytes(StandardCharsets.ISO_8859_1);
        byte[] plain = body;
        // The header is matched case-insensitively; a body without gzip encoding is kept as it is.
        if (head.toLowerCase().contains("content-encoding: gzip")) {
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
                plain = in.readAllBytes();
            }
        }
        System.out.println("== HTTP answer to GET http://" + ORIGIN_HOST + ORIGIN_PATH + ": "
                + head.replace("\r\n", " | ") + " | [body " + body.length + " bytes, " + plain.length
                + " after decompression]");
        System.out.println("== origin on ::1: requests " + originRequests.get());
        ResourceRecord record = HostPhone.whileAppRuns(() -> recorded(service));
        // the recorder's compressedBytesSession slot carries the proxy's original length, its
        // elapsedMillis slot the body's length over the network
        System.out.println("== engine: recorded for " + ORIGIN_PATH + (record == null ? ": nothing"
                : ": original " + record.compressedBytesSession + " bytes, " + record.elapsedMillis
                + " over the network, saved " + (record.compressedBytesSession - record.elapsedMillis)));
    }

    /** The record the app made of the GET once the connection closed, waiting up to 10 s. */
    private static ResourceRecord recorded(VpnCacheService service) throws Exception {
        // Reads the private recorder field by name; renaming it breaks this.
        Field recorder = BaseVpnCacheService.class.getDeclaredField("statHandler");
        recorder.setAccessible(true);
        // Up to 100 × 100 ms = 10 s.
        for (int i = 0; i < 100; i++) {
            for (List<ResourceRecord> records : ((UsageRecorder) recorder.get(service)).drainRequests().values()) {
                for (ResourceRecord record : records) {
                    if (ORIGIN_HOST.equals(record.domain)) {
                        return record;
                    }
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    /** Waits up to 30 s for the app to log that its compression proxy test passed. */
    static boolean accessible() throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            // Scans every log line, so a pass logged by an earlier proxy test also counts.
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                if (item.msg != null && item.msg.startsWith("DCP accessible")) {
                    return true;
                }
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        return false;
    }

    private static com.velledex.core.Preferences settingsOf(VpnApplication app) {
        return ((InjectionComponent) app.load()).getSettingsStore();
    }
}
