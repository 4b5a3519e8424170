package com.velledex.cacheengine.app.misc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;

import com.velledex.cacheengine.InjectionComponent;
import com.velledex.cacheengine.vpn.ShadowMultiDex;
import com.velledex.cacheengine.vpn.VpnApplication;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.core.PreferenceKey;
import com.velledex.core.ServiceState2;
import com.velledex.resources.AppResources;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The problem report form rotated while the report is being sent: the report's result is shown by
 * the new form when it comes back to the front, not on the destroyed one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMultiDex.class)
public class SendSupportRequestActivityTest {

    private final InjectionComponent graph =
            (InjectionComponent) ((VpnApplication) RuntimeEnvironment.getApplication()).load();
    private final GlobalConfig global = MoboConfigInstance.get().getGlobal();
    private final int shippedPort = global.getProblemReportServerPort();

    @After
    public void shippedSettingsAgain() {
        ShadowPausedAsyncTask.reset();
        global.setProblemReportServerPort(shippedPort);
    }

    @Test
    public void reportHandedToTheServiceShowsItsResultOnTheRotatedForm() {
        graph.getConnectionMonitorService().setState(ServiceState2.STARTED);
        ActivityController<SendSupportRequestActivity> form = sendAndRotate();

        // the service sends the report and stores its result
        graph.getSettingsStore().setString(PreferenceKey.LAST_PR_RESULT, "SUCCESS");
        assertEquals("Your problem has been reported. Thank you.", messageOnReturn(form));
    }

    @Test
    public void reportSentByTheFormShowsItsResultOnTheRotatedForm() throws Exception {
        // the service is off and the report server does not answer
        try (ServerSocket closed = new ServerSocket(0)) {
            global.setProblemReportServerPort(closed.getLocalPort());
        }
        ActivityController<SendSupportRequestActivity> form = sendAndRotate();

        assertEquals("Unable to send problem report. Please make sure you have network connectivity and try again.",
                messageOnReturn(form));
    }

    /**
     * The user fills in the form and sends it, and turns the phone while the report is built in
     * the background; no dialog is shown once the result is in.
     */
    private ActivityController<SendSupportRequestActivity> sendAndRotate() {
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        ActivityController<SendSupportRequestActivity> form =
                Robolectric.buildActivity(SendSupportRequestActivity.class).setup();
        ((EditText) form.get().findViewById(AppResources.Id.editName)).setText("Form User");
        ((EditText) form.get().findViewById(AppResources.Id.editEmail)).setText("user@phone.test");
        ((EditText) form.get().findViewById(AppResources.Id.editDescription)).setText("Pages load slowly.");
        ((EditText) form.get().findViewById(AppResources.Id.editMoreInfo)).setText("Seen on the front screen.");
        ((CheckBox) form.get().findViewById(AppResources.Id.chkAttachExtra)).setChecked(false);
        form.get().findViewById(AppResources.Id.btnSubmit).performClick();

        form.recreate();
        int shown = ShadowDialog.getShownDialogs().size();
        background.get(0).run();
        ShadowLooper.idleMainLooper();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        return form;
    }

    /** The user leaves the form and comes back to it: the message of the dialog it shows. */
    private static String messageOnReturn(ActivityController<SendSupportRequestActivity> form) {
        form.pause().resume();
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
