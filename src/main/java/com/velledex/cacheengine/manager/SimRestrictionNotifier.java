/*
 * Reports a disallowed SIM once per restriction period, using a stored flag. The first
 * notifySimRestricted call sets PAUSED_DISALLOWED_SIM, shows a user notification when the global
 * SIM restriction config provides one, and broadcasts an intent to every recipient the Database
 * lists. Later calls only log until clearSimRestriction resets the flag.
 */
package com.velledex.cacheengine.manager;

import android.content.Context;
import android.content.Intent;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.SimRestrictionConfig;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.platform.BroadcastHelper;
import org.apache.commons.lang3.StringUtils;

import org.slf4j.Logger;

import java.util.Iterator;

/**
 * This implementation of {@link PauseHandler} notifies the registered applications when the SIM card
 * is disallowed by the SIM restrictions, and shows a user notification if the config provides one.
 */
public class SimRestrictionNotifier implements PauseHandler {
    private static final Logger LOG = LoggerFactory2.INSTANCE.getLogger(SimRestrictionNotifier.class.getSimpleName());
    private final Context context;
    private final Preferences preferences;
    /**
     * Supplies the recipient list, and each entry is used as an intent action.
     */
    private final Database sessionSource;
    private final CacheManager notificationSender;

    public SimRestrictionNotifier(Context context, Preferences preferences, Database sessionSource, CacheManager notificationSender) {
        this.context = context;
        this.preferences = preferences;
        this.sessionSource = sessionSource;
        this.notificationSender = notificationSender;
    }

    @Override
    public final void notifySimRestricted(String networkOperator, String carrierName) {
        // The flag is set before anything is sent. If the notification or a broadcast throws, the
        // flag stays true and later calls skip sending until clearSimRestriction runs.
        if (!preferences.getBoolean(PreferenceKey.PAUSED_DISALLOWED_SIM)) {
            preferences.setBoolean(PreferenceKey.PAUSED_DISALLOWED_SIM, true);
            SimRestrictionConfig simRestrictionConfig = MoboConfigInstance.get().getGlobal().getSimRestrictionConfig();
            // StringUtils.isEmpty treats null as empty, so a missing title or body suppresses the
            // notification while the broadcasts still go out.
            if (simRestrictionConfig != null && !StringUtils.isEmpty(simRestrictionConfig.getUserNotificationTitle())
                    && !StringUtils.isEmpty(simRestrictionConfig.getUserNotificationBody())) {
                notificationSender.showNotification(13, simRestrictionConfig.getUserNotificationTitle(),
                        simRestrictionConfig.getUserNotificationBody());
            }

            // One intent is reused for all recipients: the extras stay the same and only the
            // action changes per iteration. With no recipients, nothing is broadcast.
            Intent intentToSendToOwnerApp = new Intent();
            intentToSendToOwnerApp.putExtra("notification_reason", 1)
                    .putExtra("network_operator", networkOperator).putExtra("carrier_name", carrierName);
            Iterator<String> iter = sessionSource.getNotificationRecipients().iterator();
            while (iter.hasNext()) {
                String s = iter.next();
                intentToSendToOwnerApp.setAction(s);
                BroadcastHelper.broadcastToPackage(this.context, intentToSendToOwnerApp);
                LOG.warn("Sent notification to " + s + " restricted SIM/CarrierName: " + networkOperator + ", " + carrierName);
            }
        } else {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Skipping notification for restricted SIM, already sent " + networkOperator + ", " + carrierName);
            }

        }
    }

    @Override
    public final void clearSimRestriction() {
        // Only resets the flag; no broadcast or notification announces that the restriction was
        // lifted.
        preferences.setBoolean(PreferenceKey.PAUSED_DISALLOWED_SIM, false);
    }
}
