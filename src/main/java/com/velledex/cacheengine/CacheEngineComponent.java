/*
 * Declares a Dagger subcomponent whose members-injection methods fill the @Inject fields and
 * methods of objects built elsewhere, such as activities, fragments, preferences, a broadcast
 * receiver, a service and a settings object. The graph cannot construct these objects itself.
 * Bindings come from CacheEngineModule. @Singleton scopes them to one instance of this
 * subcomponent, so every target injected through that same instance shares the scoped objects. A
 * target's injected members stay unset until the target has been passed to its matching overload.
 */
package com.velledex.cacheengine;

import com.velledex.cacheengine.app.SimpleBaseActivity;
import com.velledex.cacheengine.app.blacklist.DomainBlacklistDialogActivity;
import com.velledex.cacheengine.app.cachefront.CacheFrontActivity;
import com.velledex.cacheengine.app.cachefront.CacheFrontPresenter;
import com.velledex.cacheengine.app.cachefront.SimpleCacheFrontActivity;
import com.velledex.cacheengine.app.connectionmonitor.ConnectionMonitorActivity;
import com.velledex.cacheengine.app.datasaver.SimpleDataSaverActivity;
import com.velledex.cacheengine.app.datasaver.SimpleDataSaversPreferenceFragment;
import com.velledex.cacheengine.app.misc.DebugActivity;
import com.velledex.cacheengine.app.misc.HelpActivity;
import com.velledex.cacheengine.app.misc.ManageSpaceActivity;
import com.velledex.cacheengine.app.misc.SendSupportRequestActivity;
import com.velledex.cacheengine.app.misc.SettingsActivity;
import com.velledex.cacheengine.app.misc.SubscriptionsActivity;
import com.velledex.cacheengine.app.safeweb.SimpleSafeWebPreferenceFragment;
import com.velledex.cacheengine.app.securewifi.SimpleSecureWifiActivity;
import com.velledex.cacheengine.app.trial.SimpleIconTextActivity;
import com.velledex.cacheengine.app.wifiboost.SimpleWifiBoostActivity;
import com.velledex.cacheengine.app.wifiboost.SimpleWifiBoostPreferenceFragment;
import com.velledex.cacheengine.app.wifisecurity.DoNotWarnListActivity;
import com.velledex.cacheengine.app.wifisecurity.SecureWifiHeadsUpNotificationBroadcastReceiver;
import com.velledex.cacheengine.app.wifisecurity.SecureWifiIntentService;
import com.velledex.cacheengine.app.wifisecurity.SecureWifiSettings;
import com.velledex.cacheengine.app.wifisecurity.UnsecuredWifiNetworkActivity;
import com.velledex.cacheengine.preference.DnsPreference;
import com.velledex.cacheengine.preference.VersionDialogPreference;
import com.velledex.cacheengine.savings.AbstractStatisticsFragment;
import com.velledex.cacheengine.savings.SavingsChartFragment;
import com.velledex.cacheengine.savings.SettingsFragment;
import com.velledex.cacheengine.savings.StatsDialogFragment;
import com.velledex.cacheengine.ui.mitm.MITMWarningActivity;
import com.velledex.cacheengine.wifibonding.CaptivePortalHandlerActivity;

import dagger.Subcomponent;

import javax.inject.Singleton;

/**
 * As a subcomponent it has no builder here. It is obtained from a parent component and sees the
 * parent's bindings as well as those of CacheEngineModule.
 */
@Subcomponent(modules = { CacheEngineModule.class })
@Singleton
public interface CacheEngineComponent extends InjectionComponent {

  // Dagger injects only members declared on the parameter's static type and its supertypes. A
  // subclass instance passed here receives none of its own @Inject members, so such a subclass
  // needs an overload of its own.
  void inject(SimpleBaseActivity cacheEngineBaseActivity);

  void inject(DomainBlacklistDialogActivity activity);

  void inject(CacheFrontActivity activity);

  void inject(SimpleCacheFrontActivity fragment);

  void inject(CacheFrontPresenter presenter);

  void inject(ConnectionMonitorActivity activity);

  void inject(SimpleDataSaverActivity activity);

  void inject(SimpleDataSaversPreferenceFragment fragment);

  void inject(DebugActivity activity);

  void inject(HelpActivity activity);

  void inject(ManageSpaceActivity activity);

  void inject(SendSupportRequestActivity activity);

  void inject(SettingsActivity activity);

  void inject(SubscriptionsActivity activity);

  void inject(SimpleSafeWebPreferenceFragment fragment);

  void inject(SimpleSecureWifiActivity fragment);

  void inject(SimpleIconTextActivity fragment);

  void inject(SimpleWifiBoostActivity fragment);

  void inject(SimpleWifiBoostPreferenceFragment fragment);

  void inject(DoNotWarnListActivity activity);

  void inject(SecureWifiHeadsUpNotificationBroadcastReceiver receiver);

  void inject(SecureWifiIntentService service);

  void inject(SecureWifiSettings settings);

  void inject(UnsecuredWifiNetworkActivity activity);

  void inject(StatsDialogFragment fragment);

  void inject(SavingsChartFragment fragment);

  void inject(SettingsFragment fragment);

  // Java picks the overload from the reference's compile-time type. A reference typed as this
  // abstract class gets only that class's members injected, even when the runtime object is a
  // subclass.
  void inject(AbstractStatisticsFragment fragment);

  void inject(DnsPreference preference);

  void inject(VersionDialogPreference preference);

  void inject(MITMWarningActivity activity);
  
  void inject(CaptivePortalHandlerActivity activity);
}
