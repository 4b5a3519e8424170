/*
 * Broadcast receiver that extends ServiceManager with VPN handling. onReceive handles the
 * disabled-notification action and commands 118, 119, 120, 121 and 127, and passes everything else
 * to the base class. The upgrade and boot hooks write preference flags and may call startVpn. On
 * Lollipop and later, startVpn calls BaseVpnCacheService.prepareVpn and records the outcome in
 * HASVPN.
 */
package com.velledex.cacheengine.vpn;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.velledex.cacheengine.CacheHolder;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.core.Preferences;
import com.velledex.core.PreferenceKey;
import com.velledex.core.PreferenceValue;
import com.velledex.core.NetworkEvents.EventType;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.util.NotificationOverlayManager;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;

public class VpnServiceManager extends ServiceManager {

    protected static final Logger logger = LoggerFactory2.INSTANCE.getLogger(VpnServiceManager.class.getSimpleName());

    /**
     * Injected dependencies.
     */
    @Inject protected com.velledex.cacheengine.manager.CacheManager notificationHelper;
    @Inject protected com.velledex.cacheengine.manager.ManagerInstance connectionMonitor;
    @Inject protected com.velledex.cacheengine.NetworkSettingsManager networkStateChecker;
    @Inject protected com.velledex.cache4.AgentSettings settingsStore;
    @Inject protected com.velledex.cache4.ReportFileSource whitelistManager;
    @Inject protected com.velledex.core.TrialManager setupCoordinator;
    @Inject protected Preferences moboSharedPrefs;

    @Override
    public void onReceive(Context context, Intent intent) {
        CacheHolder.INSTANCE.getCache(context.getApplicationContext()).store(this);
        // A missing command extra yields 500, which matches no case below and falls through to the
        // base handler.
        int cmd = intent.getIntExtra("command", 500);

        // getAction() may return null for an explicit intent, so equals is called on the literal.
        if ("com.velledex.cacheengine.START_DISABLED_MOBOLIZE_NOTIFICATION".equals(intent.getAction())) {
            // Enable the service if it is not enabled yet, then open the main activity.
            if (!moboSharedPrefs.getBoolean(PreferenceKey.ENABLED)) {
                moboSharedPrefs.setBoolean(PreferenceKey.ENABLED, true);
            }

            // CLEAR_TASK takes effect only together with NEW_TASK, so the main activity opens as
            // the root of a fresh task.
            Intent mainActivityIntent = new Intent(context, commonSettings.getOutputClass());
            mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(mainActivityIntent);

        } else if ("com.velledex.cacheengine.ACTION_COMMAND".equals(intent.getAction()) && cmd == 118) {
            // Commands 118 and 119 let the base handler run first, then set the captive-portal
            // flag to true or false.
            super.onReceive(context, intent);
            changeNotifier.setCaptivePortal(true);
        } else if ("com.velledex.cacheengine.ACTION_COMMAND".equals(intent.getAction()) && cmd == 119) {
            super.onReceive(context, intent);
            changeNotifier.setCaptivePortal(false);

        } else if ("com.velledex.cacheengine.ACTION_COMMAND".equals(intent.getAction()) && cmd == 120) {
            // Commands 120 and 121 skip the base handler and pass true or false to
            // updateServiceState.
            changeNotifier.updateServiceState(true);

        } else if ("com.velledex.cacheengine.ACTION_COMMAND".equals(intent.getAction()) && cmd == 127) {
            // Command 127 also bypasses the base handler.
            changeNotifier.setServiceChange(true, true);

        } else if ("com.velledex.cacheengine.ACTION_COMMAND".equals(intent.getAction()) && cmd == 121) {
            changeNotifier.updateServiceState(false);

        } else {
            super.onReceive(context, intent);
        }
    }

    @Override
    public final void forwardIfConfigured(Context context) {
        // Without ACTIVATE_SECURE_WIFI_PURCHASING this override does nothing.
        if (moboSharedPrefs.getBoolean(PreferenceKey.ACTIVATE_SECURE_WIFI_PURCHASING)) {
            super.forwardIfConfigured(context);
        }
    }

    @Override
    public final void handlePackageUpgrade(Context context) {
        // After the base upgrade work, flags are written and the VPN is restarted only if ENABLED.
        // The launch activity may then be started by two separate checks, so it can open twice in
        // one upgrade.
        super.handlePackageUpgrade(context);

        moboSharedPrefs.setBoolean(PreferenceKey.EULA_NAVIGATED, true);

        if (moboSharedPrefs.getBoolean(PreferenceKey.ENABLED)) {
            startVpn(context);
        }

        moboSharedPrefs.setBoolean(PreferenceKey.UPGRADE_TO_BLACKLIST, true);

        // Runs when the list source is available or already holds report files.
        if(whitelistManager.isAvailable() || !whitelistManager.listReportFiles().isEmpty()){
            scheduleStartJob(context);
        }

        if (!moboSharedPrefs.getBoolean(PreferenceKey.OPTIMIZE_OPTED_IN)) {
            // Read only when the user has not opted in; the global setup wizard config decides
            // whether opt-in is required.
            boolean optInRequired = com.velledex.common.config.MoboConfigInstance.get().getGlobal().getSetupWizardConfig().isOptInRequired();
            if (optInRequired) {
                logger.warn("Launching wizard to opt-in");
                scheduleStartJob(context);
            }
        }

        setupCoordinator.scheduleInstallSurvey();
    }


   /*
    * Starts the launch activity, if there is one.
    */
   private static void scheduleStartJob(Context context) {
        Intent activityIntent = NotificationOverlayManager.getLaunchIntent(context);
        if (activityIntent != null) {
            context.startActivity(activityIntent);
        }
   }


    private void startVpn(Context context) {
        // Before Lollipop, the main activity is opened with enable_and_close set instead of
        // preparing the VPN here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            startEnableAndCloseActivity(context);
        } else {
            Intent i = null;
            try {
                // A VpnException is logged and ends the attempt with HASVPN left unchanged.
                i = BaseVpnCacheService.prepareVpn(context, changeNotifier.getState());
            } catch (VpnException vpnException) {
                logger.error("startVpnServiceOrActivity() error called BaseVpnCacheService.prepareVpn()", vpnException);
                return;
            }

            // A null result sets HASVPN true and sends command 111. Any other result only sets
            // HASVPN false, and nothing is started from here.
            if (i == null) {
                logger.debug("startVpnServiceOrActivity() HASVPN true");
                moboSharedPrefs.setBoolean(PreferenceKey.HASVPN, true);
                // The VPN is already prepared, so start it
                sendCommand(context, 111);
            } else {
                logger.warn("startVpnServiceOrActivity() Setting HASVPN to false");
                moboSharedPrefs.setBoolean(PreferenceKey.HASVPN, false);
            }
        }
    }

    private void startEnableAndCloseActivity(Context context) {
        Intent intent = new Intent(context, commonSettings.getOutputClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("enable_and_close", true);
        context.startActivity(intent);
    }

    @Override
    public final void handleBoot(Context context) {
        super.handleBoot(context);
        // HASVPN and WHITELIST_SHOWN are reset in one setAll before startVpn, so after a boot
        // HASVPN is true only if startVpn finds the VPN prepared.
        Map<PreferenceKey, PreferenceValue> prefs = new HashMap<PreferenceKey, PreferenceValue>();
        prefs.put(PreferenceKey.WHITELIST_SHOWN, new PreferenceValue(false));
        prefs.put(PreferenceKey.HASVPN, new PreferenceValue(false));
        moboSharedPrefs.setAll(prefs);
        // The VPN starts on boot only when ENABLE_ON_REBOOT and ENABLED are both true.
        if (moboSharedPrefs.getBoolean(PreferenceKey.ENABLE_ON_REBOOT)) {
            if (moboSharedPrefs.getBoolean(PreferenceKey.ENABLED)) {
                startVpn(context);
            }
        }
    }

    @Override
    public final void handleUserCount(Context context) {
        startServiceIfEnabled(context);
    }

}
