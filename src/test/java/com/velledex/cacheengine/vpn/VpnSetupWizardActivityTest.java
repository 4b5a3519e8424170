package com.velledex.cacheengine.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.velledex.resources.AppResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

/** A first run from the front screen, through the app's own graph and the shipped wizard steps. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMultiDex.class)
public class VpnSetupWizardActivityTest {

    @Test
    public void firstRunAsksVpnConsentOnceAndTheWizardGoesOn() {
        // A non-null prepare intent means VPN consent is still missing, so the front screen starts
        // the wizard.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        Activity front = Robolectric.buildActivity(VpnSimpleCacheFrontActivity.class).setup().get();
        Intent wizardIntent = shadowOf(front).getNextStartedActivity();
        assertEquals(VpnSetupWizardActivity.class.getName(), wizardIntent.getComponent().getClassName());

        ActivityController<VpnSetupWizardActivity> wizard = Robolectric.buildActivity(VpnSetupWizardActivity.class, wizardIntent).setup();
        TextView title = wizard.get().findViewById(AppResources.Id.setup_title);
        Button button = wizard.get().findViewById(AppResources.Id.setup_button);
        // The first click moves to the consent step, whose button reads "Allow". The second click
        // starts the prompt.
        button.performClick();
        assertEquals("Allow", button.getText().toString());
        button.performClick();
        Intent promptIntent = shadowOf(wizard.get()).getNextStartedActivity();
        // The wizard is paused and stopped as it would be while the prompt covers it.
        wizard.pause().stop();

        VpnPromptActivity prompt = Robolectric.buildActivity(VpnPromptActivity.class, promptIntent).setup().get();
        Intent consent = shadowOf(prompt).getNextStartedActivityForResult().intent;
        // This must be null before the result arrives, so that prepare reports consent as granted
        // from then on.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(prompt).receiveResult(consent, Activity.RESULT_OK, null);
        assertTrue(prompt.isFinishing());

        // The title view is the one found before the prompt, read again after the wizard resumes.
        wizard.restart().start().resume();
        assertEquals("Optimize", title.getText().toString());
    }
}
