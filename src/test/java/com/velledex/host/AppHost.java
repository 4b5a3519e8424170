package com.velledex.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.location.DetectedActivity;
import com.velledex.cacheengine.InjectionComponent;
import com.velledex.cacheengine.app.connectionmonitor.ConnectionMonitorActivity;
import com.velledex.cacheengine.app.misc.SendSupportRequestActivity;
import com.velledex.cacheengine.manager.ServiceManagerDelegate;
import com.velledex.cacheengine.vpn.ShadowMultiDex;
import com.velledex.cacheengine.vpn.VpnApplication;
import com.velledex.cacheengine.vpn.VpnCacheService;
import com.velledex.cacheengine.vpn.VpnSimpleCacheFrontActivity;
import com.velledex.core.PreferenceKey;
import com.velledex.core.ServiceState2;
import com.velledex.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The host that starts the app here (README: "Start the app"): Robolectric creates the application
 * named in the manifest (VpnApplication), the launcher activity is created and resumed, the services
 * it starts are started, and the front screen's visible texts and the service's state are printed;
 * then the host, as the phone, sends traffic through the tunnel (HostPhone). Not a test: surefire runs it only when named with -Dtest=AppHost.
 */
@RunWith(HostRunner.class)
@Config(shadows = {ShadowMultiDex.class, HostVpn.BuilderShadow.class, HostVpn.ServiceShadow.class,
        HostNetwork.NetworkShadow.class, HostPlayServices.BuilderShadow.class,
        HostPlayServices.LocationClientShadow.class})
public class AppHost {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HostNetwork.connect(app);
        HostServers.start();
        // the phone's user installed the certificate that the stand-ins made at their start
        if (HostProblemReport.STAND_IN_CERTIFICATE.exists()) {
            HostProblemReport.trust(HostProblemReport.STAND_IN_CERTIFICATE);
        }
        System.out.println("== application: " + app.getClass().getName());
        // This first front screen is built before the licence exists, so its texts show the
        // unlicensed start.
        Activity front = Robolectric.buildActivity(VpnSimpleCacheFrontActivity.class).setup().get();
        System.out.println("== screen: " + front.getClass().getSimpleName() + " \"" + front.getTitle() + "\"");
        print(front.getWindow().getDecorView());
        ShadowApplication shadowApp = shadowOf(app);
        // Only the first activity the front screen started is printed.
        Intent next = shadowOf(front).getNextStartedActivity();
        if (next != null) {
            System.out.println("== it opens: " + next.getComponent());
        }
        // the features are paid: the user goes through the setup wizard and subscribes in Play,
        // whose billing service the host sets up here (the app's own licence check then runs)
        PlayStore.startLicensed((VpnApplication) app);
        System.out.println("== the user completed the setup wizard and subscribed: LICENSE_ACTIVE="
                + ((InjectionComponent) ((VpnApplication) app).load()).getSettingsStore()
                        .getBoolean(PreferenceKey.LICENSE_ACTIVE));
        // A second front screen, opened with PlayStore's intent now that the licence is active.
        ActivityController<VpnSimpleCacheFrontActivity> frontScreen = Robolectric.buildActivity(
                VpnSimpleCacheFrontActivity.class, PlayStore.frontScreen((VpnApplication) app)).setup();
        front = frontScreen.get();
        System.out.println("== screen: " + front.getClass().getSimpleName() + " \"" + front.getTitle() + "\"");
        print(front.getWindow().getDecorView());
        ServiceManagerDelegate state =
                ((InjectionComponent) ((VpnApplication) app).load()).getConnectionMonitorService();
        // The first report runs before the service queue below is drained, so it may take the
        // early return for a service that is not started.
        printProblemReport(frontScreen, state);
        Intent started;
        boolean tunnelShown = false;
        // Drains every started service in order; the update and captive-portal helpers do nothing
        // for services that are not theirs.
        while ((started = shadowApp.getNextStartedService()) != null) {
            System.out.println("== it starts: " + started.getComponent() + " " + started.getAction());
            HostUpdateCheck.runIfCheck((VpnApplication) app, started);
            HostCaptivePortalCheck.runIfCheck(started);
            // Only the first start of VpnCacheService runs the tunnel; later starts of it are just
            // printed.
            if (!tunnelShown && started.getComponent() != null
                    && VpnCacheService.class.getName().equals(started.getComponent().getClassName())) {
                tunnelShown = true;
                // the service starts the tunnel and the proxy on its own thread; the host keeps it
                // running as the phone's system would, then sends traffic through the tunnel
                VpnCacheService service = HostVpn.runService(app, started, state);
                System.out.println("== service: VpnCacheService state " + state.getState()
                        + ", network type " + state.getNetworkType());
                // the user allows the phone-state permission only once the tunnel ran (after any
                // "Restarting: MTU changed"), so the agent of the service running now registers
                shadowApp.grantPermissions(Manifest.permission.READ_PHONE_STATE);
                HostPhone.printTraffic(service);
                // Runs after the permission and the traffic, so the agent log can hold the
                // registration.
                AgentLog.print();
                // the user sets Data Saver to Standard; a GET then takes the compression route
                HostCompression.setDataSaver((VpnApplication) app, "3");
                HostCompression.printTraffic(service);
                // The second report, now that the service ran, waits for its stored result.
                printProblemReport(frontScreen, state);
                // the phone joins an open Wi-Fi network; Secure Wi-Fi's protection sends a GET
                // through the privacy proxy
                HostPrivacy.printTraffic((VpnApplication) app, service);
            }
        }
        // the user turns "Display user activity" on and allows activity recognition; the screen goes
        // off and on, and the app asks Play services for activity updates again
        ((InjectionComponent) ((VpnApplication) app).load()).getSettingsStore()
                .setBoolean(PreferenceKey.DISPLAY_USER_ACTIVITY, true);
        // Same order as ActivityRecognitionTest: setting and permission first, then screen off and
        // on.
        shadowApp.grantPermissions("com.google.android.gms.permission.ACTIVITY_RECOGNITION");
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        ShadowLooper.idleMainLooper();
        // Clears earlier toasts, so the line below prints this detection's toast and not an older
        // one.
        ShadowToast.reset();
        HostPlayServices.detect(app, new DetectedActivity(DetectedActivity.IN_VEHICLE, 90));
        ShadowLooper.idleMainLooper();
        System.out.println("== activity recognition: in vehicle 90, the app shows the toast \""
                + ShadowToast.getTextOfLatestToast() + "\"");
        // The monitor screen exists before the still detection, so its user activity view receives
        // it.
        Activity monitor = Robolectric.buildActivity(ConnectionMonitorActivity.class).setup().get();
        HostPlayServices.detect(app, new DetectedActivity(DetectedActivity.STILL, 80));
        ShadowLooper.idleMainLooper();
        System.out.println("== connection monitor: still 80, user activity \""
                + ((TextView) monitor.findViewById(R.id.user_activity_name)).getText().toString().trim() + "\"");
    }

    /**
     * The user reports a problem: front screen menu, Report a problem, the form sent once with an
     * empty description and once filled in, then back on the front screen. The report goes by
     * HTTPS to the stand-ins: from the form while the service is off, from the service once it runs.
     */
    private static void printProblemReport(ActivityController<VpnSimpleCacheFrontActivity> front,
            ServiceManagerDelegate state) throws Exception {
        // One form is sent twice, first with an empty description and then filled in.
        ActivityController<SendSupportRequestActivity> form = HostProblemReport.open(front);
        System.out.println("== problem report (service " + state.getState() + "), description empty: \""
                + HostProblemReport.send(form.get(), "") + "\"");
        System.out.println("== problem report, all fields: \""
                + HostProblemReport.send(form.get(), "Pages load slowly.") + "\"");
        // With the service not started no result is awaited; the form just goes back to the front
        // screen.
        if (state.getState() != ServiceState2.STARTED) {
            HostProblemReport.backToFront(form, front);
            return;
        }
        System.out.println("== problem report, result: LAST_PR_RESULT=" + HostProblemReport.awaitResult(
                ((InjectionComponent) ((VpnApplication) front.get().getApplication()).load()).getSettingsStore()));
        System.out.println("== problem report, back on the front screen: \""
                + HostProblemReport.backToFront(form, front) + "\"");
    }

    // An invisible view is skipped with all its children; a TextView with empty text is not
    // printed; clickable ones count as buttons.
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String kind = view.isClickable() ? "button" : "text";
            System.out.println("  [" + kind + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
