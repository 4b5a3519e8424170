/*
 * Dagger subcomponent that makes the object graph built from CacheEngineModule reachable to the
 * cache engine's services, activities, receivers and helpers. Each void inject method takes an
 * instance that other code has already created and fills its @Inject members, so the call has to
 * happen before those members are read. The non-void methods hand out objects from the same graph.
 * Because the component is @Singleton, any binding with that scope is shared by every injection
 * and getter call made on one component instance.
 */
package com.velledex.cacheengine;

import android.content.SharedPreferences;

import com.velledex.ManualModeManager;
import com.velledex.billing.services.BaseProductIntentService;
import com.velledex.billing.services.RetryServerIntentService;
import com.velledex.billing.services.SecureWifiRetryServerIntentService;
import com.velledex.billing.ui.BokuBillingWebViewActivity;
import com.velledex.billing.ui.SecureWifiBokuBillingWebViewActivity;
import com.velledex.cache2.ConnectionStateManager;
import com.velledex.cache4.AgentSettings;
import com.velledex.cacheengine.firebase.MobolizeFirebaseInstanceIDService;
import com.velledex.cacheengine.firebase.MobolizeFirebaseMessagingService;
import com.velledex.cacheengine.manager.BaseCacheService;
import com.velledex.cacheengine.manager.CaptivePortalCheckTaskService;
import com.velledex.cacheengine.manager.ClientManager;
import com.velledex.cacheengine.manager.EventNotificationManagerProvider;
import com.velledex.cacheengine.manager.ProxyManager;
import com.velledex.cacheengine.manager.ScreenReceiver;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.cacheengine.manager.ServiceManagerDelegate;
import com.velledex.cacheengine.manager.ServiceManagerIntentService;
import com.velledex.cacheengine.manager.ServiceStateChecker;
import com.velledex.cacheengine.manager.SoftwareUpdateCheckIntentService;
import com.velledex.cacheengine.manager.SoftwareUpdateManager;
import com.velledex.cacheengine.manager.WifiSessionListenerIntentService;
import com.velledex.cacheengine.permissions.GpsSettingsPromptActivity;
import com.velledex.cacheengine.permissions.PermissionRequestActivity;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.core.OptimizationPolicy;
import com.velledex.core.Preferences;
import com.velledex.proxyserver.ProxyServerContext;
import com.velledex.proxyserver.ProxyTestCallback;
import com.velledex.user.activity.ActivityRecognitionManager;
import com.velledex.util.ConnectivityPoller;
import com.velledex.util.NotificationPublisher;
import com.velledex.util.StartServiceJob;

import dagger.Subcomponent;

import javax.inject.Singleton;

/**
 * As a subcomponent it is created through a parent component rather than built alone, and it may
 * use bindings the parent offers as well as those from CacheEngineModule.
 */
@Subcomponent(modules = {CacheEngineModule.class})
@Singleton
public interface InjectionComponent {

    /**
     * Injection targets
     */
    void injectBaseProductService(BaseProductIntentService service);
    // Dagger injects the members of the declared parameter type, so passing an instance of a
    // subclass fills only the @Inject members that the declared type has.
    void injectRetryServerService(RetryServerIntentService service);
    void injectSecureWifiRetryService(SecureWifiRetryServerIntentService service);
    void injectBokuBillingActivity(BokuBillingWebViewActivity activity);
    void injectSecureWifiBokuBillingActivity(SecureWifiBokuBillingWebViewActivity activity);
    void injectStatisticsProvider(StatisticsProvider statisticsProvider);
    void injectFirebaseInstanceIdService(MobolizeFirebaseInstanceIDService service);
    void injectFirebaseMessagingService(MobolizeFirebaseMessagingService service);
    void injectCaptivePortalCheckService(CaptivePortalCheckTaskService captivePortalCheckTaskService);
    void injectEventNotificationProvider(EventNotificationManagerProvider eventNotificationProvider);
    void injectProxyManager(ProxyManager proxyManager);
    void injectActivityRecognitionReceiver(ScreenReceiver.ActivityRecognitionReceiver activityRecognitionReceiver);
    void injectScreenReceiver(ScreenReceiver screenReceiver);
    void injectServiceManager(ServiceManager serviceManager);
    void injectServiceManagerIntentService(ServiceManagerIntentService serviceManagerIntentService);
    void injectSoftwareUpdateCheckService(SoftwareUpdateCheckIntentService softwareUpdateCheckIntentService);
    void injectSoftwareUpdateManager(SoftwareUpdateManager softwareUpdateManager);
    void injectWifiSessionListenerService(WifiSessionListenerIntentService wifiSessionListenerIntentService);
    void injectManagerHelper(BaseCacheService baseCacheService);
    void injectGpsSettingsPromptActivity(GpsSettingsPromptActivity gpsSettingsPromptActivity);
    void injectPermissionRequestActivity(PermissionRequestActivity permissionRequestActivity);
    void injectUserActivityComponent(ActivityRecognitionManager activityRecognitionManager);
    void injectConnectivityPoller(ConnectivityPoller connectivityPoller);
    void injectNotificationPublisher(NotificationPublisher notificationPublisher);
    void injectStartServiceJob(StartServiceJob startServiceJob);

    // Provision methods are resolved by their return type alone, so each getter yields the binding
    // for the type it declares whatever its name says; renaming one changes nothing for Dagger,
    // but changing its return type changes which binding is used.
    Preferences getSettingsStore();
    ConnectionStateManager getConfigComponent();
    ProxyTestCallback getProxyServerController();
    ClientManager getServiceStateManager();
    SharedPreferences.OnSharedPreferenceChangeListener getPreferenceChangeListener();
    AgentSettings getStatusMonitor();
    ServiceManagerDelegate getConnectionMonitorService();
    ProxyServerContext getProxyServerStatus();
    OptimizationPolicy getActivityTracker();
    ManualModeManager getAppComponent();
    ServiceStateChecker getWifiManagerHelper();

    // Dependencies
    NetworkProbe getCommonComponent();
    // NetworkSettingsManager's constructor carries no @Inject, so this getter depends on a binding
    // provided by a module or the parent rather than on constructor injection.
    NetworkSettingsManager getNetworkSettingsManager();
}
