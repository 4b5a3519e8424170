package com.velledex.cacheengine.vpn;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.velledex.cacheengine.CacheUtilities;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.core.logging.LoggerFactory2;

import org.slf4j.Logger;

/**
 * Sends the activation email: opens the user's mail app addressed to the configured recipients
 * with the device's registration ids, and records that it was sent.
 */
final class EmailHelper {
    private static final Logger LOGGER = LoggerFactory2.INSTANCE.getLogger(EmailHelper.class.getSimpleName());

    private final Preferences prefs;
    private final Activity activity;

    EmailHelper(Preferences prefs, Activity activity) {
        this.prefs = prefs;
        this.activity = activity;
    }

    void sendActivationEmail() {
        final String[] recipients = MoboConfigInstance.get().getGlobal().getActivationEmailConfig().getRecipients();
        // ACTION_SENDTO with a bare "mailto:" URI offers only mail apps. The addresses go in
        // EXTRA_EMAIL, not in the URI.
        final Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                .putExtra(Intent.EXTRA_EMAIL, recipients)
                .putExtra(Intent.EXTRA_SUBJECT, "Activation: " + CacheUtilities.getApplicationName(activity))
                .putExtra(Intent.EXTRA_TEXT, "AOID: " + prefs.getLong(PreferenceKey.AOID)
                        + "\nAgent: " + prefs.getString(PreferenceKey.MMC_AGENT_GUID));
        try {
            activity.startActivity(email);
            // Set only once startActivity returns, so the flag stays false when no app takes the
            // intent. It means the mail app was opened, not that the user sent the mail.
            prefs.setBoolean(PreferenceKey.ACTIVATION_EMAIL_SENT, true);
        } catch (ActivityNotFoundException e) {
            LOGGER.warn("No mail app for the activation email");
        }
    }
}
