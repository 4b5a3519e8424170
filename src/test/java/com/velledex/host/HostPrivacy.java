package com.velledex.host;

import android.app.AlertDialog;
import android.view.View;

import com.velledex.cacheengine.vpn.BaseVpnCacheService;
import com.velledex.cacheengine.vpn.VpnApplication;
import com.velledex.cacheengine.vpn.VpnCacheService;
import com.velledex.cacheengine.vpn.VpnSimpleSecureWifiActivity;
import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.resources.AppResources;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.List;

/**
 * Secure Wi-Fi's privacy route, done by the host: the phone joins an open Wi-Fi network while the
 * service runs, and the user switches Secure Wi-Fi off and on again on its screen (it is on from
 * the start), so the app tests its privacy proxy on the network; then the phone sends a GET through
 * the tunnel to the host's origin on ::1 (HostCompression's), which the app forwards to that proxy.
 */
public final class HostPrivacy {

    public static final String OPEN_WIFI = "CoffeeShop";

    private HostPrivacy() {
    }

    /** The user switches Secure Wi-Fi off on its screen (yes, in the app's question) and on again. */
    public static void switchOffAndOn() {
        // setup() takes the screen through create, start and resume, so its button is in place.
        VpnSimpleSecureWifiActivity screen = Robolectric.buildActivity(VpnSimpleSecureWifiActivity.class).setup().get();
        View button = screen.findViewById(AppResources.Id.simple_parent_activity_button);
        button.performClick();
        // Switching off asks first. The yes button confirms it, and with no dialog shown this line
        // fails.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The switch-off is processed before the button is pressed again.
        ShadowLooper.idleMainLooper();
        button.performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Waits up to 30 s for the app to log, after the first log entries, that its privacy proxy
     * (port 443) test passed; returns that line, or null.
     */
    public static String testPassed(int first) throws InterruptedException {
        // 300 rounds of 100 ms make the 30 s limit.
        for (int i = 0; i < 300; i++) {
            List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
            // Entries from before `first` are skipped, so a test logged earlier does not count.
            for (int j = first; j < logs.size(); j++) {
                String msg = logs.get(j).msg;
                if (msg != null && msg.startsWith("DCP accessible") && msg.contains("proxyPort=443")) {
                    return msg;
                }
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        return null;
    }

    /**
     * The done check of the privacy route, as the README's start prints it: the route the app
     * chose on the open network, its proxy test, and one GET through the tunnel with its answer.
     */
    public static void printTraffic(VpnApplication app, VpnCacheService service) throws Exception {
        HostCompression.start();
        HostNetwork.connect(app, OPEN_WIFI);
        // Lets the app take the sticky connectivity broadcast for the open network before the
        // switch.
        ShadowLooper.idleMainLooper();
        // Counted before the switch, so only log lines from this test are searched.
        int logged = ShadowLog.getLogs().size();
        switchOffAndOn();
        String test = testPassed(logged);
        // Reads the service's private field by name; a renamed field throws NoSuchFieldException
        // here.
        Field manager = BaseVpnCacheService.class.getDeclaredField("dcpManager");
        manager.setAccessible(true);
        DataCompressionProxyForwardingConfig route = ((DataCompressionProxyManager) manager.get(service)).getDcpConfig();
        System.out.println("== open Wi-Fi network \"" + OPEN_WIFI + "\", Secure Wi-Fi switched off and on: route "
                + route.getClass().getSimpleName() + " " + route);
        System.out.println("== privacy proxy test: " + (test == null ? "not passed"
                : "passed (" + test.trim().replaceAll("\\s*\\R+", " | ") + ")"));
        HostPhone phone = new HostPhone(HostTun.current());
        // With Connection: close the app ends with a FIN, which stops the read even without
        // Content-Length.
        String http = HostPhone.whileAppRuns(() -> phone.httpGet(InetAddress.getLoopbackAddress(), 80,
                HostCompression.ORIGIN_HOST, HostCompression.ORIGIN_PATH, "Connection: close\r\n"));
        int headersEnd = http == null ? -1 : http.indexOf("\r\n\r\n");
        System.out.println("== HTTP answer on the open Wi-Fi network to GET http://" + HostCompression.ORIGIN_HOST
                + HostCompression.ORIGIN_PATH + ": " + (headersEnd < 0 ? "none" : http.substring(0, headersEnd)
                .replace("\r\n", " | ") + " | [body " + (http.length() - headersEnd - 4) + " bytes]"));
    }
}
