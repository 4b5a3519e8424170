/*
 * Shows one heads-up notification, id 2231, asking the user to add security on the current Wi-Fi
 * network, and handles the broadcasts that notification and connectivity changes send back.
 * showAddSecurityPrompt builds three broadcast intents addressed to this package, for the
 * add-security tap, the skip button and the swipe-away, each carrying a list of NotificationAction
 * values plus the SSID and connection subtype, then registers the given receiver through
 * CacheUtilities.registerForConnectivityAction. onReceive runs each listed action against the
 * injected stores and then calls cancelHeadsUpNotification, which removes the notification,
 * unregisters that receiver and restarts WifiSessionListenerIntentService. A connectivity change
 * that leaves the device off Wi-Fi cancels the prompt the same way. The static lastSsid and
 * lastSecured pair, shared by every call in the process, keeps the prompt from being re-posted for
 * the same network while it is still showing.
 */
package com.velledex.cacheengine.app.wifisecurity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.CacheHolder;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.app.misc.SubscriptionsActivity;
import com.velledex.cacheengine.manager.ManagerHolder;
import com.velledex.cacheengine.manager.ServiceManagerDelegate;
import com.velledex.cacheengine.manager.WifiSessionListenerIntentService;
import com.velledex.cacheengine.wifisecurity.BaseSecureWifiHeadsUpNotificationBroadcastReceiver;
import com.velledex.cache2.ConnectionContext;
import com.velledex.cache2.ConnectionStateManager;
import com.velledex.cache4.AgentSettings;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.contracts.Marker;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.core.ConnectionTypeInfo;
import com.velledex.core.NetworkEvents;
import com.velledex.core.Preferences;
import com.velledex.core.SecurityState;
import com.velledex.core.TextUtils2;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.resources.AppResources;
import com.velledex.util.NotificationOverlayManager;

import java.util.ArrayList;

import javax.inject.Inject;

import org.slf4j.Logger;

public class SecureWifiHeadsUpNotificationBroadcastReceiver extends BaseSecureWifiHeadsUpNotificationBroadcastReceiver {

    private static final Logger logger = LoggerFactory2.INSTANCE.getLogger(SecureWifiHeadsUpNotificationBroadcastReceiver.class.getSimpleName());
    /**
     * Key of the last prompt posted, held in static fields so it is shared across receiver
     * instances in one process and starts again at "" and false when the process restarts.
     */
    private static String lastSsid = "";
    private static boolean lastSecured = false;

    /**
     * All injected fields stay null until onReceive calls cacheEngineComponent.inject(this); the
     * static methods never read them and take their AgentSettings as a parameter instead.
     */
    @Inject
    AgentSettings wifiSecurityStore;
    @Inject
    Preferences securityPreferences;
    @Inject
    ServiceManagerDelegate serviceStateManager;
    @Inject
    NetworkProbe activityRouter;
    @Inject
    Marker featureFlags;
    @Inject
    ManagerHolder notificationCanceller;
    @Inject
    protected ConnectionStateManager connectivityMonitor;
    @Inject
    protected ConnectionContext connectionStateProvider;

    /**
     * Posts or re-posts the add-security prompt. primaryAction and escapeAction belong to the
     * caller and are appended to here, so the caller's list object gains TRACK_ADDSECURITY or
     * TRACK_PROCEEDWITHOUT. receiver is the instance later unregistered by
     * cancelHeadsUpNotification, so callers must pass the same object to both.
     */
    public static void showAddSecurityPrompt(
            Context context,
            ArrayList<NotificationAction> primaryAction,
            ArrayList<NotificationAction> escapeAction,
            AgentSettings wifiSecurity,
            String connectionSubType,
            boolean isSecure,
            BroadcastReceiver receiver,
            Intent configActivityIntent) {
        String ssid = wifiSecurity.getHost();
        // An empty host falls back to the localized unknown-network label, so that label, not "",
        // becomes the SSID in the extras, the dedup key and the notification text.
        if (ssid.isEmpty()) {
            ssid = context.getString(AppResources.string.unknown_wifi);
        }
        // skip if this network was already prompted and the notification is still showing
        if (lastSsid.equals(ssid) && lastSecured == isSecure && NotificationOverlayManager.hasNotification(context, 2231)) {
            logger.warn("Add security already prompted: ssid {}", ssid);
            return;
        }

        // Recorded before posting. Example: a call for "Cafe" with isSecure true stores that pair;
        // a repeat "Cafe"/true call while 2231 is active returns before lookupCount, but the same
        // call after the user swipes the notification away, or a "Cafe"/false call, posts again.
        lastSsid = ssid;
        lastSecured = isSecure;

        logger.info("Add security prompt: Current ssid {}", ssid);

        // Called with a count of 1 for each prompt actually posted; onReceive calls the same
        // method with other counts depending on how the user answered.
        wifiSecurity.lookupCount(
                ssid,
                isSecure,
                1);

        // add to security intent
        Intent addSecurityIntent = new Intent();
        // All three intents share this action string and are limited to this app's package; they
        // differ only in the action list stored under the extra key.
        addSecurityIntent.setAction("com.velledex.cacheengine.SECURE_WIFI_HEADSUP_NOTIFICATION_ACTION");
        primaryAction.add(NotificationAction.TRACK_ADDSECURITY);
        addSecurityIntent.putExtra("heads_up_notification_intent_extra_action", primaryAction);
        addSecurityIntent.putExtra("heads_up_notification_intent_extra_ssid", ssid);
        addSecurityIntent.putExtra("heads_up_notification_intent_extra_connection_subtype", connectionSubType);
        addSecurityIntent.setPackage(context.getPackageName());

        Intent proceedWithoutIntent = new Intent();
        proceedWithoutIntent.setAction("com.velledex.cacheengine.SECURE_WIFI_HEADSUP_NOTIFICATION_ACTION");
        escapeAction.add(NotificationAction.TRACK_PROCEEDWITHOUT);
        proceedWithoutIntent.putExtra("heads_up_notification_intent_extra_action", escapeAction);
        proceedWithoutIntent.putExtra("heads_up_notification_intent_extra_ssid", ssid);
        proceedWithoutIntent.putExtra("heads_up_notification_intent_extra_connection_subtype", connectionSubType);
        proceedWithoutIntent.setPackage(context.getPackageName());

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        // The dismiss list is built here rather than taken from the caller, so swiping the
        // notification away runs only the TRACK_IGNORE handling before the usual cancel.
        Intent dismissIntent = new Intent();
        dismissIntent.setAction("com.velledex.cacheengine.SECURE_WIFI_HEADSUP_NOTIFICATION_ACTION");
        ArrayList<NotificationAction> dimissAction = new ArrayList<>();
        dimissAction.add(NotificationAction.TRACK_IGNORE);
        dismissIntent.putExtra("heads_up_notification_intent_extra_action", dimissAction);
        dismissIntent.putExtra("heads_up_notification_intent_extra_ssid", ssid);
        dismissIntent.putExtra("heads_up_notification_intent_extra_connection_subtype", connectionSubType);
        dismissIntent.setPackage(context.getPackageName());

        // build the notification
        int iconResource = AppResources.drawable.ic_notification_swf;  // generic icon
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            iconResource = AppResources.drawable.ic_launcher;   // app icon
        }

        GlobalConfig globalConfig = MoboConfigInstance.get().getGlobal();
        final FeatureUIConfig.SecureWifiFeatureUIConfig secureWifiFeatureUIConfig =
                globalConfig.getFeatureUI().getSecureWifiFeatureUI();

        NotificationCompat.Builder mBuilder =
                NotificationOverlayManager.createBuilder(context).setContentTitle(secureWifiFeatureUIConfig.getFeatureTitle())
                        .setContentText(String.format(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.tapToProtectWifi.name()),
                                ssid));
        // Request codes 5, 2, 0 and 1 keep the four broadcast PendingIntents apart, since extras
        // do not count when intents are matched and the action and package are identical;
        // FLAG_CANCEL_CURRENT replaces any earlier one so the extras carry the new SSID.
        mBuilder.setContentIntent(PendingIntent.getBroadcast(context, 5, addSecurityIntent, PendingIntent.FLAG_CANCEL_CURRENT));
        mBuilder.setDeleteIntent(PendingIntent.getBroadcast(context, 2, dismissIntent, PendingIntent.FLAG_CANCEL_CURRENT));
        mBuilder.setSmallIcon(iconResource);
        mBuilder.setAutoCancel(true);
        // Maximum priority with the default sound asks the system to present the notification as a
        // heads-up alert; the empty vibration pattern adds no vibration.
        mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        mBuilder.setVibrate(new long[]{});
        mBuilder.setDefaults(Notification.DEFAULT_SOUND);
        mBuilder.addAction(
                AppResources.drawable.ic_action_clear,
                context.getResources().getText(AppResources.string.skip),
                PendingIntent.getBroadcast(context, 0, proceedWithoutIntent, PendingIntent.FLAG_CANCEL_CURRENT));
        mBuilder.addAction(
                AppResources.drawable.ic_action_vpn_key,
                context.getResources().getText(AppResources.string.add_security),
                PendingIntent.getBroadcast(context, 1, addSecurityIntent, PendingIntent.FLAG_CANCEL_CURRENT));
        // The expanded view repeats the content text so the whole sentence shows when expanded; it
        // is skipped at JELLY_BEAN and below.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(
                    String.format(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.tapToProtectWifi.name()),
                            ssid)));
        }

        // tint the icon with the brand color unless night mode is on
        if ((context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Both conditions must hold; Color.parseColor throws IllegalArgumentException if the
            // configured hex string cannot be parsed.
            mBuilder.setColor(Color.parseColor(globalConfig.getBrandingConfig().getNotificationIconColorHex()));
        }

        // The title set in the builder chain above is overridden in two of three cases: isSecure
        // true shows the app name, and isSecure false with a non-null configActivityIntent shows
        // the unsecured-Wi-Fi text.
        if (isSecure) {
            mBuilder.setContentTitle(NotificationOverlayManager.getEscapedAppName(context));
        } else {
            // With a null configActivityIntent an unsecured network keeps the configured feature
            // title and gets no full-screen intent. Request code 1 here does not clash with the
            // broadcast using code 1, because an activity PendingIntent is a different kind.
            if (configActivityIntent != null) {
                mBuilder.setContentTitle(context.getResources().getText(AppResources.string.unsecured_wifi));

                // launch secure wifi activity if open wifi
                mBuilder.setFullScreenIntent(PendingIntent.getActivity(
                        context,
                        1,
                        configActivityIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT), true);
            }
        }

        logger.warn("Launching heads up: ssid={}", ssid);

        Notification notification = mBuilder.build();
        // The fixed id 2231 means a new post replaces any earlier prompt, and it is the same id
        // the dedup check and cancelHeadsUpNotification use.
        notificationManager.notify(2231, notification);

        // Runs after every post, including re-posts for a new network; a failure is only logged
        // and the notification stays up.
        if (CacheUtilities.registerForConnectivityAction(context, receiver)) {
            logger.warn("Registered SecureWifiHeadsUpNotificationBroadcastReceiver");
        } else {
            logger.error("Failed to register SecureWifiHeadsUpNotificationBroadcastReceiver");
        }
    }

    /**
     * Tears down the prompt: unregisters headsupReceiver, cancels notification 2231, optionally
     * closes system dialogs and updates the token, then restarts the session listener. onReceive
     * passes closeCurrentDialogs true after any user answer and false when Wi-Fi drops.
     */
    public static void cancelHeadsUpNotification(
            Context context,
            boolean closeCurrentDialogs,
            boolean updateToken,
            AgentSettings wifiSecurityStore, BroadcastReceiver headsupReceiver) {
        CacheUtilities.safeUnregisterReceiver(context, headsupReceiver);
        ((NotificationManager) context.getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE))
                .cancel(
                        2231);
        if (closeCurrentDialogs) {
            Intent closeDialogIntent = new Intent(android.content.Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            context.sendBroadcast(closeDialogIntent);
        }

        // Only the add-security answer sets updateToken; the token takes getHost() as read at
        // cancel time, not the SSID carried in the intent.
        if (updateToken)
            wifiSecurityStore.setToken(
                    wifiSecurityStore.getHost());

        // Continue to check for events
        WifiSessionListenerIntentService.start(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Injection must run first, because every field used below is null until inject(this)
        // returns.
        CacheEngineComponent cacheEngineComponent = (CacheEngineComponent) CacheHolder.INSTANCE.getCache(context.getApplicationContext()).load();
        cacheEngineComponent.inject(this);

        String action = intent.getAction();

        logger.warn("onReceive: {}", action);

        // Action names are compared ignoring case; a null action matches nothing.
        if ("com.velledex.cacheengine.SECURE_WIFI_HEADSUP_NOTIFICATION_ACTION".equalsIgnoreCase(action)) {

            boolean cancelledForAddSecurity = false;

            // A missing list skips the loop, but the notification is still cancelled below.
            ArrayList<NotificationAction> actions = (ArrayList<NotificationAction>) intent.getSerializableExtra("heads_up_notification_intent_extra_action");
            if (actions != null) {
                // Actions run in list order. For a tap on the body or the add-security button the
                // list is the caller's primaryAction followed by TRACK_ADDSECURITY, so the
                // caller's actions run before the flag is set.
                for (NotificationAction pendingAction : actions) {
                    logger.warn("action: {}", pendingAction);
                    logger.warn("performAction: " + pendingAction.toString());
                    Intent appIntent;
                    String ssid = intent.getStringExtra("heads_up_notification_intent_extra_ssid");
                    String cnxtype = intent.getStringExtra("heads_up_notification_intent_extra_connection_subtype");
                    // secured is true only when the subtype equals
                    // SecurityState.SECURED.toString(); a missing subtype becomes "" and counts as
                    // not secured.
                    boolean secured = TextUtils2.nullToEmpty(cnxtype).equals(SecurityState.SECURED.toString());

                    switch (pendingAction) {
                        case LAUNCH_VPN:
                            logger.warn("LAUNCH_VPN - new Secured Session SSID={}", ssid);
                            // setFilter runs before evaluateAndResume, so the SERVICE_CHANGE
                            // evaluation happens after the SSID is stored.
                            wifiSecurityStore.setFilter(ssid);
                            serviceStateManager.evaluateAndResume(NetworkEvents.EventType.SERVICE_CHANGE);
                            break;
                        case ADD_TO_AUTO_SECURE:
                            wifiSecurityStore.setCredentials(ssid, cnxtype, true);
                            break;
                        case REMOVE_FROM_AUTO_SECURE:
                            wifiSecurityStore.setCredentials(ssid, cnxtype, false);
                            break;
                        // Marks the network like ADD_TO_AUTO_SECURE, then opens whatever class
                        // activityRouter returns: SubscriptionsActivity gets its own intent with
                        // "subscribe", any other class a plain intent tagged secured_headsup.
                        case LAUNCH_SECURE_WIFI_ACTIVITY:
                            wifiSecurityStore.setCredentials(ssid, cnxtype, true);
                            Class myClass = activityRouter.getHandlerClass();
                            if (myClass == SubscriptionsActivity.class) {
                                appIntent = SubscriptionsActivity.createIntent(context, "subscribe", false);
                            } else {
                                appIntent = new Intent(context, myClass);
                                appIntent.putExtra("analytics_flow_tag", "secured_headsup");
                            }
                            // NEW_TASK is required when starting an activity from a receiver's
                            // non-activity context; SINGLE_TOP reuses an instance already on top
                            // instead of stacking another.
                            appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            context.startActivity(appIntent);
                            break;
                        case ADD_DO_NOT_WARN:
                            // Uses the value from getPort() as the count, unlike the fixed 1 of
                            // PROCEED_WITHOUT_PLUS_ONE.
                            wifiSecurityStore.lookupCount(ssid, secured, wifiSecurityStore.getPort());
                            break;
                        case PROCEED_WITHOUT_PLUS_ONE:
                            wifiSecurityStore.lookupCount(
                                    intent.getStringExtra("heads_up_notification_intent_extra_ssid"),
                                    secured, 1);
                            break;
                        case TRACK_IGNORE:
                            // The count comes from configuration and is chosen by secured: a
                            // subtype equal to SECURED picks
                            // getAddSecuritySecureNetworkProceedWithoutTimes, anything else the
                            // insecure value.
                            wifiSecurityStore.lookupCount(
                                    intent.getStringExtra("heads_up_notification_intent_extra_ssid"),
                                    secured,
                                    secured ?
                                            MoboConfigInstance.get().getGlobal().getNotifications().getAddSecuritySecureNetworkProceedWithoutTimes() :
                                            MoboConfigInstance.get().getGlobal().getNotifications().getAddSecurityInsecureNetworkProceedWithoutTimes()
                            );
                            break;
                        // TRACK_ADDSECURITY, TRACK_PROCEEDWITHOUT and any other unlisted value do
                        // nothing here; TRACK_ADDSECURITY is only noted after the switch.
                        default:
                            break;
                    }

                    if (pendingAction.equals(NotificationAction.TRACK_ADDSECURITY)) {
                        cancelledForAddSecurity = true;
                    }
                }
            }
            logger.warn("is PENDING_ACTION.TRACK_ADDSECURITY: {} cancelHeadsUpNotification", cancelledForAddSecurity);
            // Every answer to the prompt ends here. Example: the skip list ending in
            // TRACK_PROCEEDWITHOUT gives closeCurrentDialogs true and updateToken false, while a
            // list holding TRACK_ADDSECURITY gives true and true.
            cancelHeadsUpNotification(context, true, cancelledForAddSecurity, wifiSecurityStore, notificationCanceller.getWifiReceiver());

        } else if ("android.net.conn.CONNECTIVITY_CHANGE".equals(action)) {

            // Runs before getCurrentConnectionInfo, so the read below follows this update.
            connectivityMonitor.updateConnection(false);
            ConnectionTypeInfo connectionTypeInfo = connectionStateProvider.getCurrentConnectionInfo();

            logger.warn("onReceive: connectionType={} isSecured={}", connectionTypeInfo.connectionType, connectionTypeInfo.isSecure());

            // Staying on Wi-Fi, even on a different network, leaves the prompt up; any non-WIFI
            // type cancels it without closing dialogs or touching the token.
            if (connectionTypeInfo.connectionType != ConnectionType.WIFI) {
                logger.warn("wifi disconnected cancelheadsupnotification");
                cancelHeadsUpNotification(context, false, false, wifiSecurityStore, notificationCanceller.getWifiReceiver());
            }

        } else
            logger.error("received unknown action: " + action);
    }
}
