package com.velledex.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.velledex.cacheengine.InjectionComponent;
import com.velledex.cacheengine.app.misc.SendSupportRequestActivity;
import com.velledex.cacheengine.manager.ServiceManagerDelegate;
import com.velledex.cacheengine.vpn.ShadowMultiDex;
import com.velledex.cacheengine.vpn.VpnApplication;
import com.velledex.cacheengine.vpn.VpnSimpleCacheFrontActivity;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.objectstore.ObjectStoreManager;
import com.velledex.core.ServiceState2;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The problem report from the front screen's menu, which goes by HTTPS only, to a server on a port
 * of its own with a certificate for 127.0.0.1 that the phone's user installed: sent by the form
 * while the service is off, by the service (its socket kept out of the tunnel) once it runs.
 */
@RunWith(HostRunner.class)
@Config(shadows = {ShadowMultiDex.class, HostVpn.BuilderShadow.class, HostVpn.ServiceShadow.class})
public class ProblemReportTest {

    // keytool gets the same password through -storepass, and it opens both the PKCS12 store and
    // its key.
    private static final char[] PASSWORD = "changeit".toCharArray();

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private final List<String> reports = new CopyOnWriteArrayList<>();
    private HttpsServer server;
    private SSLContext systemDefault;

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        SSLContext.setDefault(systemDefault);
        PlayStore.forget((VpnApplication) RuntimeEnvironment.getApplication());
    }

    @Test
    public void reportFromTheFrontScreenReachesTheServerOverTls() throws Exception {
        // Captured before trustedServerTls runs, because tearDown restores exactly this value.
        systemDefault = SSLContext.getDefault();
        // Port 0 takes any free port. The chosen port reaches the app only through the config set
        // below.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(trustedServerTls(folder.getRoot())));
        // Contexts match by path prefix, so this one also takes /problem/report/local-owner.
        server.createContext("/problem/report", exchange -> {
            reports.add(exchange.getRequestURI().getPath() + "\n"
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the 200 with no body at all.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // Set before the app starts, so every report from this test goes to this server.
        MoboConfigInstance.get().getGlobal().setProblemReportServerPort(server.getAddress().getPort());

        // an earlier test's app in this JVM leaves its object store open
        new ObjectStoreManager().deinitialize();
        Application app = RuntimeEnvironment.getApplication();
        HostNetwork.connect(app);
        PlayStore.startLicensed((VpnApplication) app);
        ActivityController<VpnSimpleCacheFrontActivity> front = Robolectric.buildActivity(
                VpnSimpleCacheFrontActivity.class, PlayStore.frontScreen((VpnApplication) app)).setup();

        // the service not yet running: the form sends the report itself
        ActivityController<SendSupportRequestActivity> form = HostProblemReport.open(front);
        assertEquals("Your problem has been reported. Thank you.", HostProblemReport.send(form.get(), "Slow."));
        // The form's own send is the first report.
        assertEquals(1, reports.size());
        assertNull(HostProblemReport.backToFront(form, front));

        ServiceManagerDelegate state =
                ((InjectionComponent) ((VpnApplication) app).load()).getConnectionMonitorService();
        HostVpn.runService(app, shadowOf(app).getNextStartedService(), state);
        // The service must be STARTED before the form opens again, or the form sends the report
        // itself instead of handing it to the service.
        assertEquals(ServiceState2.STARTED, state.getState());
        form = HostProblemReport.open(front);
        // An empty description is refused and nothing is sent. The count checked below therefore
        // reaches only two.
        assertEquals("Please describe the problem.", HostProblemReport.send(form.get(), ""));
        assertEquals("Your problem will be sent in the background. Thank you.",
                HostProblemReport.send(form.get(), "Pages load slowly."));
        // The background send reports its outcome through the settings store. awaitResult waits
        // for that outcome.
        assertEquals("SUCCESS", HostProblemReport.awaitResult(
                ((InjectionComponent) ((VpnApplication) app).load()).getSettingsStore()));
        assertEquals(2, reports.size());
        // Index 1 is the report the service sent.
        String report = reports.get(1);
        assertTrue(report, report.startsWith("/problem/report/local-owner") && report.contains("Host User")
                && report.contains("user@phone.test") && report.contains("Pages load slowly.")
                && report.contains("Seen from the front screen."));
        assertEquals("Your problem has been reported. Thank you.", HostProblemReport.backToFront(form, front));
    }

    /**
     * A server's TLS context with a key and a certificate for 127.0.0.1 made in the folder with
     * the JDK's keytool; the phone's user installed the certificate (HostProblemReport.trust).
     */
    static SSLContext trustedServerTls(File folder) throws Exception {
        // The per-test temporary folder starts empty. Without that, -genkeypair would fail on an
        // alias already in the store.
        File keys = new File(folder, "server.p12");
        File certificate = new File(folder, "server.crt");
        // Hostname checks on an IP address use the SAN IP entry, not the CN, so both are set. The
        // certificate is valid for 2 days.
        keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-keystore", keys.getPath());
        // -rfc writes the certificate as PEM text.
        keytool("-exportcert", "-rfc", "-alias", "server", "-keystore", keys.getPath(), "-file", certificate.getPath());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(KeyStore.getInstance(keys, PASSWORD), PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null trust managers leave client certificates unchecked on the server side. Null
        // randomness takes the default source.
        tls.init(keyManagers.getKeyManagers(), null, null);
        // Trusted before returning, so the client side accepts the server from its first
        // connection.
        HostProblemReport.trust(certificate);
        return tls;
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        // Four extra slots hold the keytool path in front and three options behind. With 10 args:
        // path at 0, args at 1 to 10, -storepass at 11, the password at 12, -noprompt at 13.
        String[] command = new String[args.length + 4];
        command[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        System.arraycopy(args, 0, command, 1, args.length);
        command[args.length + 1] = "-storepass";
        command[args.length + 2] = new String(PASSWORD);
        command[args.length + 3] = "-noprompt";
        // stderr is merged into stdout, so one read drains everything and the whole output becomes
        // the assertion message.
        Process keytool = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Read to the end before waitFor, so keytool cannot block on a full pipe.
        String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(output, 0, keytool.waitFor());
    }
}
