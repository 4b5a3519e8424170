/*
 * Supplies the VPN build's values for the NetworkProbe contract: which service, activity and
 * handler classes to launch, which drawable and layout resource ids to show, whether VPN mode is
 * on, and how service failures are handled. The constructor builds one CaptivePortalNotifier from
 * the runtime class of the holder's service manager and keeps it for getProxyConfig. start
 * launches VpnCacheService through ServiceStarter, passing the injected ServiceStateChecker. Most
 * getters return fixed values. isSecure reads the stored preferences and isEnabled reads the
 * global config on each call.
 */
package com.velledex.cacheengine.vpn;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.velledex.listener.PacketListener;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.app.misc.SendSupportRequestActivity;
import com.velledex.cacheengine.app.wifisecurity.SecureWifiSettings;
import com.velledex.cacheengine.manager.CaptivePortalCheckTaskService;
import com.velledex.cacheengine.manager.ManagerHolder;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.cacheengine.manager.ServiceStateChecker;
import com.velledex.cacheengine.savings.SurveyFragment;
import com.velledex.cacheengine.wifibonding.CaptivePortalNotifier;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.common.logging.TunnelType;
import com.velledex.core.Preferences;
import com.velledex.q.error.WrappedException;
import com.velledex.util.ServiceStarter;
import com.velledex.vpn.swf.R;

import javax.inject.Inject;

/**
 * Helps communicate between the VpnCacheService and the CacheFront Activity
 */
public final class VpnCacheFrontConfig implements NetworkProbe {
    private final Context context;
    private final Preferences prefs;
    private final ServiceStateChecker serviceManager;
    private final PacketListener wifiBonding;

    @Inject
    public VpnCacheFrontConfig(Context context, Preferences prefs,
                               ServiceStateChecker serviceManager,
                               ManagerHolder managers) {
        this.context = context;
        this.prefs = prefs;
        this.serviceManager = serviceManager;

        TunnelType tunnelType = getTunnelType();
        Class<?> notifySvcClazz = managers.getServiceManager().getClass();
        // The notifier is given the concrete class of the service manager, not an instance. With
        // the holder VpnModule provides, that is VpnServiceManager.class.
        wifiBonding = new CaptivePortalNotifier(context, notifySvcClazz);
    }

    @Override
    public void start() {
        ServiceStarter.startServiceCompat(context, new Intent(context, VpnCacheService.class), serviceManager);
    }

    @Override
    public Class<?> getLoaderClass() {
        return VpnCacheService.class;
    }

    @Override
    public int getRetryCount() {
        // Picks a drawable resource id by platform level: API 21 (Lollipop) and above get the
        // silhouette icon, and older releases get the launcher icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return R.drawable.ic_notify_silhouette;
        }

        return R.drawable.ic_launcher;
    }

    @Override
    public String getToken() throws WrappedException {
        // Throws on every call, so no caller ever receives a token from this class and each must
        // handle WrappedException.
        throw new WrappedException("using default"); // ignore -- rely on default
    }

    @Override
    public String getPath() {
        return CacheUtilities.getApplicationName(context);
    }

    @Override
    public boolean isSecure() {
        return BaseVpnCacheService.isVpnEnabled(prefs);
    }

    @Override
    public TunnelType getTunnelType() {
        return TunnelType.VPN;
    }

    @Override
    public Class<?> getHandlerClass() {
        return secureWifiSettingsClass;
    }

    @Override
    public void fail(Exception e) {
        ServiceManager.handleServiceException(context, e);
    }

    @Override
    public boolean isEnabled() {
        // True unless the configured optimize level is exactly the string "0". A level of "1" or
        // "2" counts as enabled.
        return !MoboConfigInstance.get().getGlobal().getOptimizeConfig().getLevel().equals("0");
    }

    @Override
    public Class<?> getResultClass() {
        return VpnSimpleCacheFrontActivity.class;
    }

    @Override
    public Class<?> getErrorClass() {
        return supportRequestActivity;
    }

    @Override
    public PacketListener getProxyConfig() {
        return wifiBonding;
    }

    @Override
    public int getTimeout() {
        return R.drawable.ic_launcher;
    }

    @Override
    public int getPort() {
        return frontLayoutId;
    }

    @Override
    public String getHost() {
        return "CacheFrontApk_vpn.apk";
    }

    @Override
    public Class<?> getInputClass() {
        return setupWizardActivity;
    }

    @Override
    public Class<?> getOutputClass() {
        return simpleCacheFrontActivity;
    }

    @Override
    public Class<?> getEventClass() {
        return CaptivePortalCheckTaskService.class;
    }

    /**
     * Java runs these field initializers before the constructor body, so although they appear last
     * they are already set when any getter is called.
     */
    private Class<?> setupWizardActivity = VpnSetupWizardActivity.class;
    private Class<?> simpleCacheFrontActivity = VpnSimpleCacheFrontActivity.class;
    private Class<?> supportRequestActivity = SendSupportRequestActivity.class;
    private Class<?> billingActivity = SurveyFragment.class;
    private Class<?> secureWifiSettingsClass = SecureWifiSettings.class;
    private int frontLayoutId = R.layout.simple_cache_front_activity;
}
