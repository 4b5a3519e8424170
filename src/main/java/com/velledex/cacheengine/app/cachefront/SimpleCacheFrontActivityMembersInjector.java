/*
 * Dagger members injector for SimpleCacheFrontActivity. injectMembers pulls one value from each of
 * twelve providers into the activity field it feeds, and each static inject method sets a single
 * field with a value passed in. Several providers and fields are named for a role other than their
 * type, as with telephonyManagerProvider supplying BillingSettings and gpsLocationProvider
 * supplying EventStore; each receiving field carries the provider's name, not its type.
 */
package com.velledex.cacheengine.app.cachefront;

import com.velledex.cacheengine.NetworkSettingsManager;
import com.velledex.cacheengine.manager.AgentHost;
import com.velledex.cacheengine.manager.ServiceManagerDelegate;
import com.velledex.cacheengine.manager.ServiceStateChecker;
import com.velledex.cache2.ConnectionStateManager;
import com.velledex.cache4.BillingSettings;
import com.velledex.cache4.ReportFileSource;
import com.velledex.common.billing.ProductManagerFactory;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.core.EventStore;
import com.velledex.core.Preferences;
import com.velledex.core.TrialManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SimpleCacheFrontActivityMembersInjector
	implements MembersInjector<SimpleCacheFrontActivity> {
	/**
	 * Listed in the order injectMembers uses them; each provider feeds the activity field whose
	 * name it carries, e.g. moboSharedPrefsListenerProvider supplies the AgentHost stored in
	 * moboSharedPrefsListener.
	 */
	private Provider<Preferences> moboSharedPrefsProvider;
	private Provider<AgentHost> moboSharedPrefsListenerProvider;
	private Provider<ServiceManagerDelegate> serviceManagerStateProvider;
	private Provider<ServiceStateChecker> platformRestrictionsProvider;
	private Provider<NetworkProbe> clientContextProvider;
	private Provider<NetworkSettingsManager> featureManagerProvider;
	private Provider<ReportFileSource> prHelperProvider;
	private Provider<BillingSettings> telephonyManagerProvider;
	private Provider<EventStore> gpsLocationProvider;
	private Provider<TrialManager> trialUtilsProvider;
	private Provider<ConnectionStateManager> connectionDetailsManagerProvider;
	private Provider<ProductManagerFactory> productManagerFactoryProvider;

	/**
	 * Each provider's get runs once per call. serviceManagerState and connectionDetailsManager are
	 * among the fields set here, and the presenter reads fields of those names through
	 * view.activity when it draws its status footer.
	 */
	@Override
	public final void injectMembers(SimpleCacheFrontActivity activity) {

		activity.moboSharedPrefs = (this.moboSharedPrefsProvider.get());
		activity.moboSharedPrefsListener = (this.moboSharedPrefsListenerProvider.get());
		activity.serviceManagerState = (this.serviceManagerStateProvider.get());
		activity.platformRestrictions = (this.platformRestrictionsProvider.get());
		activity.clientContext = (this.clientContextProvider.get());
		activity.featureManager = (this.featureManagerProvider.get());
		activity.prHelper = (this.prHelperProvider.get());
		activity.telephonyManager = (this.telephonyManagerProvider.get());
		activity.gpsLocation = (this.gpsLocationProvider.get());
		activity.trialUtils = (this.trialUtilsProvider.get());
		activity.connectionDetailsManager = (this.connectionDetailsManagerProvider.get());
		activity.productManagerFactory = (this.productManagerFactoryProvider.get());
	}

	/**
	 * Sets only moboSharedPrefs, with no provider involved, making the same assignment
	 * injectMembers makes.
	 */
	public static void injectMoboSharedPrefs(SimpleCacheFrontActivity activity, Preferences moboSharedPrefs) {

		activity.moboSharedPrefs = moboSharedPrefs;
	}

	public static void injectMoboSharedPrefsListener(SimpleCacheFrontActivity activity, AgentHost moboSharedPrefsListener) {

		activity.moboSharedPrefsListener = moboSharedPrefsListener;
	}

	public static void injectServiceManagerState(SimpleCacheFrontActivity activity, ServiceManagerDelegate serviceManagerState) {

		activity.serviceManagerState = serviceManagerState;
	}

	public static void injectPlatformRestrictions(SimpleCacheFrontActivity activity, ServiceStateChecker platformRestrictions) {

		activity.platformRestrictions = platformRestrictions;
	}

	public static void injectClientContext(SimpleCacheFrontActivity activity, NetworkProbe clientContext) {

		activity.clientContext = clientContext;
	}

	public static void injectFeatureManager(SimpleCacheFrontActivity activity, NetworkSettingsManager featureManager) {

		activity.featureManager = featureManager;
	}

	public static void injectPrHelper(SimpleCacheFrontActivity activity, ReportFileSource prHelper) {

		activity.prHelper = prHelper;
	}

	/**
	 * The telephonyManager field receives a BillingSettings value.
	 */
	public static void injectTelephonyManager(SimpleCacheFrontActivity activity, BillingSettings telephonyManager) {

		activity.telephonyManager = telephonyManager;
	}

	/**
	 * The gpsLocation field receives an EventStore value.
	 */
	public static void injectGpsLocation(SimpleCacheFrontActivity activity, EventStore gpsLocation) {

		activity.gpsLocation = gpsLocation;
	}

	public static void injectTrialUtils(SimpleCacheFrontActivity activity, TrialManager trialUtils) {

		activity.trialUtils = trialUtils;
	}

	public static void injectConnectionDetailsManager(SimpleCacheFrontActivity activity, ConnectionStateManager connectionDetailsManager) {

		activity.connectionDetailsManager = connectionDetailsManager;
	}

	public static void injectProductManagerFactory(SimpleCacheFrontActivity activity, ProductManagerFactory productManagerFactory) {

		activity.productManagerFactory = productManagerFactory;
	}
}
