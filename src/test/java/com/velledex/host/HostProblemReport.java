package com.velledex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;

import com.velledex.cacheengine.app.misc.SendSupportRequestActivity;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.resources.AppResources;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Host side of the problem report, which goes by HTTPS only: the phone's user installed the
 * server's certificate, and the user's way to a report: the front screen's menu, Report a problem,
 * the form filled in and sent, then back on the front screen.
 */
public final class HostProblemReport {

    /** Where the stand-ins' start leaves its certificate (stubs/standin/StandIns.java). */
    public static final File STAND_IN_CERTIFICATE = new File("target/standin/standins.crt");

    private HostProblemReport() {
    }

    /**
     * Trusts the certificate in the file as a phone trusts one that its user installed: the
     * default TLS context, whose socket factory the app's HTTPS connections use, trusts it.
     */
    public static void trust(File certificate) throws Exception {
        // Only the given certificate goes into this store, so the default context built from it
        // accepts servers that chain to it and no others, including ones signed by the usual
        // public authorities.
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        // A key store must be loaded before entries are set; null input gives an empty one.
        trusted.load(null, null);
        try (InputStream in = new FileInputStream(certificate)) {
            trusted.setCertificateEntry("user-installed",
                    CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        // Replaces the JVM-wide default, so it stays in force for every later test in this JVM
        // too.
        SSLContext.setDefault(context);
    }

    /** The user opens the form from the front screen's menu, Report a problem. */
    public static ActivityController<SendSupportRequestActivity> open(ActivityController<? extends Activity> front) {
        shadowOf(front.get()).clickMenuItem(AppResources.id.action_report_problem);
        Intent form;
        // Skips whatever else was started, by the menu click or earlier, until the form's intent
        // comes up.
        do {
            form = shadowOf(front.get()).getNextStartedActivity();
        } while (!SendSupportRequestActivity.class.getName().equals(form.getComponent().getClassName()));
        // The front screen leaves the foreground before the form opens, as when the user goes to
        // another screen.
        front.pause();
        return Robolectric.buildActivity(SendSupportRequestActivity.class, form).setup();
    }

    /**
     * The user fills in every field, the description as given, and presses Send; returns the
     * message of the dialog the app then shows (null if none within 30 s).
     */
    public static String send(SendSupportRequestActivity form, String description) throws InterruptedException {
        ((EditText) form.findViewById(AppResources.Id.editName)).setText("Host User");
        ((EditText) form.findViewById(AppResources.Id.editEmail)).setText("user@phone.test");
        ((EditText) form.findViewById(AppResources.Id.editDescription)).setText(description);
        ((EditText) form.findViewById(AppResources.Id.editMoreInfo)).setText("Seen from the front screen.");
        // Counted before the click, so only dialogs that the submit brings up are looked at.
        int shown = ShadowDialog.getShownDialogs().size();
        form.findViewById(AppResources.Id.btnSubmit).performClick();
        // 300 tries of about 100 ms each make the 30 s limit.
        return awaitDialog(shown, 300, null);
    }

    /** Waits up to 30 s for the result of a report sent in the background (LAST_PR_RESULT). */
    public static String awaitResult(Preferences prefs) throws InterruptedException {
        // 300 tries of 100 ms make 30 s. An empty string means no result yet, and it is returned
        // as such on timeout.
        for (int i = 0; i < 300 && prefs.getString(PreferenceKey.LAST_PR_RESULT).isEmpty(); i++) {
            Thread.sleep(100);
        }
        return prefs.getString(PreferenceKey.LAST_PR_RESULT);
    }

    /**
     * The user presses OK on the app's dialog, which ends the form after a sent report, and is back
     * on the front screen: returns the message of the problem-report dialog that the front screen
     * shows then (null if none).
     */
    public static String backToFront(ActivityController<SendSupportRequestActivity> form,
            ActivityController<? extends Activity> front) throws InterruptedException {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the click posted, such as the form finishing.
        ShadowLooper.idleMainLooper();
        // Finishing does not drive the controller's lifecycle here, so the form is taken down by
        // hand before the front screen comes back.
        form.pause().stop().destroy();
        // Counted after the form is gone, so only dialogs that the front screen shows on resume
        // are matched.
        int shown = ShadowDialog.getShownDialogs().size();
        front.resume();
        // A single try: the dialog has to be up right after resume and one looper idle.
        return awaitDialog(shown, 1, "Problem Report");
    }

    /**
     * The message of the first alert, not a progress dialog and with the title if one is given,
     * among those shown after the first {@code shown} dialogs; tries every 100 ms.
     */
    private static String awaitDialog(int shown, int tries, String title) throws InterruptedException {
        for (int i = 0; i < tries; i++) {
            // Lets work posted to the main thread, such as showing the dialog, run before looking.
            ShadowLooper.idleMainLooper();
            List<Dialog> dialogs = ShadowDialog.getShownDialogs();
            // Needs shown to be no larger than the current count, or subList throws.
            for (Dialog dialog : dialogs.subList(shown, dialogs.size())) {
                // ProgressDialog is itself an AlertDialog, hence the explicit exclusion.
                if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && (title == null
                        || title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle())))) {
                    // String.valueOf turns a missing message or title into the text "null", not a
                    // null return.
                    return String.valueOf(shadowOf((AlertDialog) dialog).getMessage());
                }
            }
            Thread.sleep(100);
        }
        return null;
    }
}
