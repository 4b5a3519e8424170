/*
 * Dagger members injector for CacheFrontPresenter. It keeps one Provider for each injected
 * presenter field and, when injectMembers runs, copies a value from each provider into the field
 * it feeds. create and the constructor take the same twelve providers in the same order, and each
 * static inject method sets a single field by hand. The twelve provider types all differ, so
 * swapping two arguments fails to compile instead of filling the wrong field.
 */
package com.velledex.cacheengine.app.cachefront;

import com.velledex.cacheengine.NetworkSettingsManager;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.common.storage.base.StorageManager;
import com.velledex.common.cache3.CacheStoreProvider2;
import com.velledex.common.cache3.StoreFactory;
import com.velledex.cache2.ConnectionStateManager;
import com.velledex.cache4.CacheAllocator;
import com.velledex.cache4.ReportCallback;
import com.velledex.cache4.ReportFileSource;
import com.velledex.proxyserver.ProxyConnectionManager;
import com.velledex.core.Preferences;
import com.velledex.core.TrialManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SimpleCacheFrontActivityFieldInjector
	implements MembersInjector<CacheFrontPresenter> {
	/**
	 * Some provider names differ from the fields they fill: presenterPresenterHelperProvider fills
	 * configHelper, telemetryProvider fills eventLogger, and trialUtilsProvider fills
	 * trialManager.
	 */
	private Provider<StoreFactory> presenterPresenterHelperProvider;
	private Provider<CacheStoreProvider2> telemetryProvider;
	private Provider<StorageManager> statsCollectorProvider;
	private Provider<Preferences> sharedPrefsProvider;
	private Provider<ReportCallback> connectivityMonitorProvider;
	private Provider<NetworkSettingsManager> featureManagerProvider;
	private Provider<DataCompressionProxyManager> dataCompressionProxyManagerProvider;
	private Provider<CacheAllocator> serviceStateHelperProvider;
	private Provider<ProxyConnectionManager> proxyServerProvider;
	private Provider<TrialManager> trialUtilsProvider;
	private Provider<ReportFileSource> prHelperProvider;
	private Provider<ConnectionStateManager> connectionDetailsManagerProvider;

	/**
	 * Only stores the providers; nothing is fetched until injectMembers, so no binding is resolved
	 * when the injector is built.
	 */
	public SimpleCacheFrontActivityFieldInjector(
			Provider<StoreFactory> presenterPresenterHelperProvider,
			Provider<CacheStoreProvider2> telemetryProvider,
			Provider<StorageManager> statsCollectorProvider,
			Provider<Preferences> sharedPrefsProvider,
			Provider<ReportCallback> connectivityMonitorProvider,
			Provider<NetworkSettingsManager> featureManagerProvider,
			Provider<DataCompressionProxyManager> dataCompressionProxyManagerProvider,
			Provider<CacheAllocator> serviceStateHelperProvider,
			Provider<ProxyConnectionManager> proxyServerProvider,
			Provider<TrialManager> trialUtilsProvider,
			Provider<ReportFileSource> prHelperProvider,
			Provider<ConnectionStateManager> connectionDetailsManagerProvider) {
		this.presenterPresenterHelperProvider = presenterPresenterHelperProvider;
		this.telemetryProvider = telemetryProvider;
		this.statsCollectorProvider = statsCollectorProvider;
		this.sharedPrefsProvider = sharedPrefsProvider;
		this.connectivityMonitorProvider = connectivityMonitorProvider;
		this.featureManagerProvider = featureManagerProvider;
		this.dataCompressionProxyManagerProvider = dataCompressionProxyManagerProvider;
		this.serviceStateHelperProvider = serviceStateHelperProvider;
		this.proxyServerProvider = proxyServerProvider;
		this.trialUtilsProvider = trialUtilsProvider;
		this.prHelperProvider = prHelperProvider;
		this.connectionDetailsManagerProvider = connectionDetailsManagerProvider;
	}

	/**
	 * Static factory that forwards its arguments unchanged and in the same order to the
	 * constructor.
	 */
	public static MembersInjector<CacheFrontPresenter> create(
			Provider<StoreFactory> presenterPresenterHelperProvider,
			Provider<CacheStoreProvider2> telemetryProvider,
			Provider<StorageManager> statsCollectorProvider,
			Provider<Preferences> sharedPrefsProvider,
			Provider<ReportCallback> connectivityMonitorProvider,
			Provider<NetworkSettingsManager> featureManagerProvider,
			Provider<DataCompressionProxyManager> dataCompressionProxyManagerProvider,
			Provider<CacheAllocator> serviceStateHelperProvider,
			Provider<ProxyConnectionManager> proxyServerProvider,
			Provider<TrialManager> trialUtilsProvider,
			Provider<ReportFileSource> prHelperProvider,
			Provider<ConnectionStateManager> connectionDetailsManagerProvider) {
		return new SimpleCacheFrontActivityFieldInjector(presenterPresenterHelperProvider, telemetryProvider,
				statsCollectorProvider, sharedPrefsProvider, connectivityMonitorProvider, featureManagerProvider,
				dataCompressionProxyManagerProvider, serviceStateHelperProvider, proxyServerProvider,
				trialUtilsProvider, prHelperProvider, connectionDetailsManagerProvider);
	}

	@Override
	public final void injectMembers(CacheFrontPresenter presenter) {

		presenter.configHelper = this.presenterPresenterHelperProvider.get();
		presenter.eventLogger = this.telemetryProvider.get();
		presenter.statsCollector = this.statsCollectorProvider.get();
		presenter.sharedPrefs = this.sharedPrefsProvider.get();
		presenter.connectivityMonitor = this.connectivityMonitorProvider.get();
		presenter.featureManager = this.featureManagerProvider.get();
		presenter.dataCompressionProxyManager = this.dataCompressionProxyManagerProvider.get();
		presenter.serviceStateHelper = this.serviceStateHelperProvider.get();
		presenter.proxyServer = this.proxyServerProvider.get();
		presenter.trialManager = this.trialUtilsProvider.get();
		presenter.prHelper = this.prHelperProvider.get();
		presenter.connectionDetailsManager = this.connectionDetailsManagerProvider.get();
	}

	/**
	 * Each static method sets one presenter field directly, with no provider involved, making the
	 * same assignment injectMembers makes for that field.
	 */
	public static void injectDataCompressionProxyManager(CacheFrontPresenter presenter, DataCompressionProxyManager dataCompressionProxyManager) {

		presenter.dataCompressionProxyManager = dataCompressionProxyManager;
	}

	public static void injectConnectionDetailsManager(CacheFrontPresenter presenter, ConnectionStateManager connectionDetailsManager) {

		presenter.connectionDetailsManager = connectionDetailsManager;
	}

	public static void injectSharedPrefs(CacheFrontPresenter presenter, Preferences sharedPrefs) {

		presenter.sharedPrefs = sharedPrefs;
	}

	/**
	 * Named after trialUtils but writes the presenter's trialManager field.
	 */
	public static void injectTrialUtils(CacheFrontPresenter presenter, TrialManager trialUtils) {

		presenter.trialManager = trialUtils;
	}

	public static void injectServiceStateHelper(CacheFrontPresenter presenter, CacheAllocator serviceStateHelper) {

		presenter.serviceStateHelper = serviceStateHelper;
	}

	public static void injectStatsCollector(CacheFrontPresenter presenter, StorageManager statsCollector) {

		presenter.statsCollector = statsCollector;
	}

	/**
	 * Writes configHelper, the field that presenterPresenterHelperProvider feeds in injectMembers.
	 */
	public static void injectConfigHelper(CacheFrontPresenter presenter, StoreFactory configHelper) {

		presenter.configHelper = configHelper;
	}

	public static void injectConnectivityMonitor(CacheFrontPresenter presenter, ReportCallback connectivityMonitor) {

		presenter.connectivityMonitor = connectivityMonitor;
	}

	/**
	 * Writes eventLogger, the field that telemetryProvider feeds in injectMembers.
	 */
	public static void injectEventLogger(CacheFrontPresenter presenter, CacheStoreProvider2 eventLogger) {

		presenter.eventLogger = eventLogger;
	}

	public static void injectPrHelper(CacheFrontPresenter presenter, ReportFileSource prHelper) {

		presenter.prHelper = prHelper;
	}

	public static void injectProxyServer(CacheFrontPresenter presenter, ProxyConnectionManager proxyServer) {

		presenter.proxyServer = proxyServer;
	}

	public static void injectFeatureManager(CacheFrontPresenter presenter, NetworkSettingsManager featureManager) {

		presenter.featureManager = featureManager;
	}
}
