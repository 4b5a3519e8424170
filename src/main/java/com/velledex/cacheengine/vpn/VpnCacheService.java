/*
 * Keeps two status notifications in step with the inherited service state, the
 * data-compression-proxy (DCP) config and preferences. Notification 1 shows service status and
 * notification 2 shows Wi-Fi privacy status. handleState picks the running or stopped form of
 * notification 1. doOnWifiPrivacychanged and doDcpAccessibleNotification share
 * showWifiPrivacyNotification to decide whether notification 2 may exist. Toggling the
 * notification-icon preference rebuilds both notifications or removes them and leaves foreground.
 */
package com.velledex.cacheengine.vpn;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.velledex.cacheengine.CacheHolder;
import com.velledex.cacheengine.NetworkUtil;
import com.velledex.cacheengine.WifiSecurityUtils;
import com.velledex.cacheengine.app.wifisecurity.SecureWifiDownNotificationActivity;
import com.velledex.cacheengine.manager.CommandCallback;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.core.Callback;
import com.velledex.core.PreferenceKey;
import com.velledex.core.NetworkEvents.EventType;
import com.velledex.nio.SocketManager;
import com.velledex.resources.ResourceIds;
import com.velledex.ui.R;
import com.velledex.util.NotificationOverlayManager;

/**
 * VPN service.
 */
public class VpnCacheService extends BaseVpnCacheService implements SharedPreferences.OnSharedPreferenceChangeListener, CommandCallback, SocketManager, Callback<MoboConfig> {

    @Override
    protected void onCreateImpl() {
        // The base setup runs first, then this service is handed to the cache that CacheHolder
        // returns for the application context.
        super.onCreateImpl();
        CacheHolder.INSTANCE.getCache(getApplicationContext()).store(this);
    }

    @Override
    public PreferenceKey getPrefHasVpn() {
        return PreferenceKey.HASVPN;
    }

    @Override
    protected boolean isStartActivity() {
        // setBoolean clears the has-VPN flag. Only when it reports false is VpnCacheFrontActivity
        // launched as the root of a new task and true returned; otherwise the result is false.
        if (!moboSharedPrefs.setBoolean(getPrefHasVpn(), false)) {
            /** start activity */
            startActivity(new Intent(getApplicationContext(), VpnCacheFrontActivity.class).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            return true;
        }
        return false;
    }

    @Override
    protected void doOnWifiPrivacychanged(boolean newState) {
        // The DCP config is fetched on every call for the current connection, the preferences and
        // the effective optimization level, so the outcome follows changes in any of them.
        DataCompressionProxyForwardingConfig dcpConfig = dcpManager.getDcpConfig(cacheEngineContext.getCurrentConnectionInfo(),
                moboSharedPrefs, effectiveOptimizationLevel);

        // When newState is false or the shared check fails, the Wi-Fi privacy notification (id 2)
        // is cancelled in the else branch.
        if (newState && showWifiPrivacyNotification(dcpConfig)) {
            if ((state == 4)
                    || ((state == 3) && (NetworkUtil.isVpnConnectionAllowed(getApplicationContext(),
                            LOGGER, serviceManagerState.getState())))) {

                String wpText = WifiSecurityUtils.formatIfPresent(
                        getString(ResourceIds.CellularStrings.wifi_privacy_notification_content_with_ssid), ssidPrefs,
                        getString(ResourceIds.CellularStrings.wifi_privacy_notification_content_dcp_accessible));

                ServiceManager.showActivityNotification(getApplicationContext(), 2,
                        getString(ResourceIds.CellularStrings.wifi_privacy_notification_header), wpText,
                        getNotificationIconWiFiPrivacy(), getTargetIntent(), moboSharedPrefs);
            }
        } else {
            LOGGER.warn("doOnWifiPrivacyChanged, clear notification");
            ServiceManager.cancelNotification(getApplicationContext(), 2);
        }
    }

    private boolean showWifiPrivacyNotification(DataCompressionProxyForwardingConfig dcpConfig) {
        // True only when forwarding and SSL are both on, the SETTINGS_CHANGE pause check returns
        // false and state is 4. Because && short-circuits, evaluateAndPause is called only when
        // forwarding and SSL are on. Both notification methods use this to decide whether
        // notification 2 may be shown.
        return dcpConfig.isEnableForwarding() && dcpConfig.isUseSSL()
                && !serviceManagerState.evaluateAndPause(EventType.SETTINGS_CHANGE) && (state == 4);
    }

    @Override
    protected void doDcpAccessibleNotification(boolean dcpAccessibleMsg) {
        DataCompressionProxyForwardingConfig dcpConfig = dcpManager.getDcpConfig(cacheEngineContext.getCurrentConnectionInfo(),
                moboSharedPrefs, effectiveOptimizationLevel);

        // If the shared check fails, notification 2 is removed whatever dcpAccessibleMsg says.
        if (!showWifiPrivacyNotification(dcpConfig)) {
            ServiceManager.cancelNotification(getApplicationContext(), 2);
            return;
        }

        if (dcpAccessibleMsg) {
            // Clearing SECURE_WIFI_DOWN_ACTIVITY_SHOWN re-arms the warning screen, so the next
            // not-accessible message can launch it again.
            moboSharedPrefs.setBoolean(PreferenceKey.SECURE_WIFI_DOWN_ACTIVITY_SHOWN, false);

            String text = WifiSecurityUtils.formatIfPresent(
                    getString(ResourceIds.CellularStrings.wifi_privacy_notification_content_with_ssid), ssidPrefs,
                    getString(ResourceIds.CellularStrings.wifi_privacy_notification_content_dcp_accessible));

            ServiceManager.showActivityNotification(getApplicationContext(), 2,
                    getString(ResourceIds.CellularStrings.wifi_privacy_notification_header), text,
                    getNotificationIconWiFiPrivacy(), getTargetIntent(), moboSharedPrefs);
        } else {
            ServiceManager.showActivityNotification(getApplicationContext(), 2,
                    getString(ResourceIds.CellularStrings.wifi_privacy_notification_header),
                    getString(ResourceIds.CellularStrings.wifi_privacy_notification_content_dcp_not_accessible),
                    getNotificationIconWiFiPrivacy(), getTargetIntent(), moboSharedPrefs);
            // The flag limits the warning screen to one launch per loss. It is set true right
            // after the launch and cleared only by an accessible message. Example: the sequence
            // not-accessible, not-accessible, accessible, not-accessible launches it on the first
            // and fourth calls.
            if (dcpConfig.isUseSSL() && dcpConfig.isEnableForwarding()
                    && (!moboSharedPrefs.getBoolean(PreferenceKey.SECURE_WIFI_DOWN_ACTIVITY_SHOWN))) {
                startActivity(new Intent(getApplicationContext(), SecureWifiDownNotificationActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                moboSharedPrefs.setBoolean(PreferenceKey.SECURE_WIFI_DOWN_ACTIVITY_SHOWN, true);
            }
        }
    }

    private Intent getTargetIntent() {
        // NEW_TASK lets a service context start the screen. CLEAR_TOP with SINGLE_TOP brings an
        // existing instance of the output class forward instead of stacking another copy.
        return new Intent(getApplicationContext(), clientContext.getOutputClass()).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    private void showServiceStoppedNotification() {
        // Uses the localized disabled title and re-enable text. The intent carries the action that
        // VpnServiceManager.onReceive answers by setting ENABLED and opening the main activity.
        ServiceManager.showNotification(getApplicationContext(),
                LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.notificationVpnDisabledTitle.name()),
                LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.notificationVpnReenableText.name()),
                getNotificationIcon(), new Intent().setAction("com.velledex.cacheengine.START_DISABLED_MOBOLIZE_NOTIFICATION"),
                moboSharedPrefs);
    }

    @Override
    protected void handleState() {
        // display notifications
        Intent targetIntent = getTargetIntent();
        // For any state other than 1, notification 1 shows the cache text only when the
        // SERVICE_STATE_UPDATE pause check returns false and NetworkUtil allows the VPN
        // connection; otherwise the stopped notification is shown. The pause check runs first, so
        // the network check is skipped when it returns true.
        if (state != 1) {
            if (!serviceManagerState.evaluateAndPause(EventType.SERVICE_STATE_UPDATE)
                    && NetworkUtil.isVpnConnectionAllowed(getApplicationContext(), LOGGER, serviceManagerState.getState())) {
                ServiceManager.showActivityNotification(getApplicationContext(), 1,
                        getString(ResourceIds.CellularStrings.notification_cache_header),
                        getString(ResourceIds.CellularStrings.notification_cache_content), getNotificationIcon(), targetIntent,
                        moboSharedPrefs);
            } else {
                showServiceStoppedNotification();
            }
        } else {
            // disabled: show the stopped notification and clear the Wi-Fi privacy one
            showServiceStoppedNotification();

            ServiceManager.cancelNotification(getApplicationContext(), 2);
        }
    }

    private int getNotificationIcon() {
        // Lollipop (API 21) and later get the silhouette icon; earlier releases get the full VPN
        // icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return R.drawable.ic_notify_silhouette;
        }
        return R.drawable.ic_notify_vpn;
    }

    private int getNotificationIconWiFiPrivacy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return R.drawable.icon_wifi_privacy_silhouette;
        }
        return R.drawable.icon_wifi_privacy;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The base listener runs first. Only the GUI_NOTIFICATION_ICON_SHOW key, compared
        // case-insensitively, is handled here.
        super.onSharedPreferenceChanged(sharedPreferences, key);

        Context context = getApplicationContext();

        if (key.equalsIgnoreCase(PreferenceKey.GUI_NOTIFICATION_ICON_SHOW.key)) {
            boolean value = moboSharedPrefs.getBoolean(PreferenceKey.GUI_NOTIFICATION_ICON_SHOW);
            if (value) {
                String title = getString(ResourceIds.CellularStrings.notification_cache_header);
                String text = getString(ResourceIds.CellularStrings.notification_cache_content);
                // In state 1 the title and text switch to the localized disabled strings, with
                // template variables filled in. The intent below carries the START_DISABLED action
                // in every state.
                if (state == 1) {
                    title = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.notificationVpnDisabledTitle.name());
                    text = NotificationOverlayManager.replaceTemplateVars(LocalizedTextConfig.get(
                            LocalizedTextConfig.CustomizableStrings.notificationVpnReenableText.name()), context, moboSharedPrefs);
                }
                ServiceManager.showActivityNotification(getApplicationContext(), 1, title, text,
                        getNotificationIcon(), new Intent().setAction("com.velledex.cacheengine.START_DISABLED_MOBOLIZE_NOTIFICATION"),
                        moboSharedPrefs);
                // After notification 1 is shown again, notification 2 is re-evaluated from the
                // stored WIFI_PRIVACY value, so both come back together.
                doOnWifiPrivacychanged(moboSharedPrefs.getBoolean(PreferenceKey.WIFI_PRIVACY));
            } else {
                // Hiding the icon removes notification 2 and cancels notification 1 directly
                // through the system NotificationManager. stopForeground(true) then leaves
                // foreground state and removes the foreground notification.
                ServiceManager.cancelNotification(getApplicationContext(), 2);
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.cancel(1);
                stopForeground(true);
            }
        }
    }

    @Override
    protected Callback<MoboConfig> getSimpleCallbackAPI() {
        // The service itself serves as the MoboConfig callback, since it implements
        // Callback<MoboConfig>.
        return this;
    }
}
