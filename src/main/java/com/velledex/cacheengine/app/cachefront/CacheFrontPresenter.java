/*
 * Drives a home screen that lists four features. It gates each feature tap on license state. It
 * fills the view's feature descriptions, enable toggle, footer and menu entries from the global
 * config and preferences. When exactly one feature is displayed, it opens that feature by itself.
 * init is the entry point: it draws once, starts a background stats task whose completion draws
 * the descriptions again, and registers connection and service-state listeners that redraw the
 * status footer through onConnectionChanged. Preference and service-state callbacks then refresh
 * the feature buttons or the debug menu, using the same view and its activity, which the listeners
 * null-check first.
 */
package com.velledex.cacheengine.app.cachefront;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.MenuItem;
import android.widget.CompoundButton;

import com.velledex.agent.messaging.model.ConnectionType;
import org.apache.commons.lang3.StringUtils;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.NetworkSettingsManager;
import com.velledex.cacheengine.PreferenceChangeEventHandler;
import com.velledex.cacheengine.UIHelper;
import com.velledex.cacheengine.app.ActivityHelperHolder;
import com.velledex.cacheengine.app.wifiboost.SimpleWifiBoostActivity;
import com.velledex.cacheengine.manager.CommandCallback;
import com.velledex.cacheengine.manager.SystemEventListener;
import com.velledex.common.billing.method.BillingMarker;
import com.velledex.common.cache3.CacheStoreProvider2;
import com.velledex.common.cache3.StoreFactory;
import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MenuConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.SetupWizardConfig;
import com.velledex.common.config.ToggleEnabledUIConfig;
import com.velledex.common.config.trial.TrialPhaseConfig;
import com.velledex.common.storage.base.StorageManager;
import com.velledex.common.util.LicenseFeatures;
import com.velledex.cache2.ConnectionStateManager;
import com.velledex.cache4.CacheAllocator;
import com.velledex.cache4.ProblemReporter;
import com.velledex.cache4.ReportCallback;
import com.velledex.cache4.ReportFileSource;
import com.velledex.resources.AppResources;
import com.velledex.proxyserver.ProxyConnectionManager;
import com.velledex.core.Callback;
import com.velledex.core.Feature;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.core.ServiceState2;
import com.velledex.core.ServiceStateListener;
import com.velledex.core.TextUtils2;
import com.velledex.core.TrialManager;
import com.velledex.q.error.WrappedException;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.util.NotificationOverlayManager;

import java.lang.ref.WeakReference;

import javax.inject.Inject;

import org.slf4j.Logger;

public class CacheFrontPresenter extends ActivityHelperHolder implements SharedPreferences.OnSharedPreferenceChangeListener, CommandCallback, BillingMarker {
	protected static final Logger LOG = LoggerFactory2.INSTANCE.getLogger(CacheFrontPresenter.class.getSimpleName());
	/**
	 * Set to true only by applyFeatureDisplay and never reset, so the automatic single-feature
	 * launch happens at most once per presenter instance.
	 */
	private boolean featureShown;
	@Inject protected DataCompressionProxyManager dataCompressionProxyManager;
	@Inject ProxyConnectionManager proxyServer;
	/**
	 * Passed, together with statsCollector, eventLogger and serviceStateHelper, to the
	 * DescriptionRefreshTask that each init call starts.
	 */
	@Inject StoreFactory configHelper;
	@Inject CacheStoreProvider2 eventLogger;
	@Inject StorageManager statsCollector;
	@Inject ConnectionStateManager connectionDetailsManager;
	@Inject ReportFileSource prHelper;
	@Inject protected NetworkSettingsManager featureManager;
	@Inject CacheAllocator serviceStateHelper;
	@Inject public TrialManager trialManager;
	@Inject protected Preferences sharedPrefs;
	@Inject ReportCallback connectivityMonitor;
	/**
	 * Built around this presenter in the constructor and handed to connectivityMonitor.onSuccess
	 * at the start of every init call.
	 */
	final PreferenceChangeEventHandler connectionCallback;
	// Added by init; the activity removes them on pause, and init adds new ones on resume.
	Callback connectionListener;
	SystemEventListener serviceStateObserver;
	/**
	 * Last value given to onStateChanged, 0 until the first call; the switch there names the
	 * values 1 to 4.
	 */
	int state;
	protected final CacheFrontView view;

	public CacheFrontPresenter(CacheEngineComponent component, CacheFrontView view) {

		this.state = 0;
		this.featureShown = false;
		// Fills the @Inject fields, so nothing here may read them before this call; the view and
		// the preference handler are set after it.
		component.inject(this);
		this.view = view;
		this.connectionCallback = new PreferenceChangeEventHandler(this);
	}

	public final void onSecureWifiClicked() {
		// isFeatureEnabled also passes when paid features were cancelled, so Secure WiFi adds a
		// LICENSE_ACTIVE check that the other three click handlers do not have; a user who passes
		// the gate without an active license gets the trial-expired screen.
		if (!isFeatureEnabled(Feature.SECUREWIFI)) {
			view.showPremiumFeaturesDialog2();
			return;
		}
		if (sharedPrefs.getBoolean(PreferenceKey.LICENSE_ACTIVE)) {
			view.startSecureWifi(false);
			return;
		}
		view.showTrialExpired();
	}

	public final void onDataSaverClicked() {
		if (!isFeatureEnabled(Feature.OPTIMIZE)) {
			view.showPremiumFeaturesDialog2();
			return;
		}
		view.startDataSaver(false);
	}

	public final void onSafeWebClicked() {
		if (!isFeatureEnabled(Feature.SAFEWEB)) {
			view.showPremiumFeaturesDialog2();
			return;
		}
		view.startSafeWeb(false);
	}

	public final void onWifiBoostClicked() {
		if (!isFeatureEnabled(Feature.BONDING)) {
			view.showPremiumFeaturesDialog2();
			return;
		}
		view.startWifiBoost(false);
	}

	final void updateToggle() {
		final ToggleEnabledUIConfig toggleConfig = getToggleEnabledConfig();
		// The switch is shown only when the toggle config exists and asks to be shown; its checked
		// state and its label both follow the ENABLED preference, e.g. ENABLED false gives
		// getLabelOff.
		if (toggleConfig != null && toggleConfig.getShow()) {
			view.setToggleEnabledVisible(true);
			view.setToggleEnabled(sharedPrefs.getBoolean(PreferenceKey.ENABLED), sharedPrefs.getBoolean(PreferenceKey.ENABLED) ? toggleConfig.getLabelOn() : toggleConfig.getLabelOff(),
					new CompoundButton.OnCheckedChangeListener() {
				@Override
				public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
					// The preference is written before the view is redrawn, and the listener
					// passes itself back so the view gets the same handler again.
					sharedPrefs.setBoolean(PreferenceKey.ENABLED, isChecked);
					view.setToggleEnabled(isChecked, isChecked ? toggleConfig.getLabelOn() : toggleConfig.getLabelOff(), this);
					// A problem report goes out only on a switch to off, and only when the config
					// asks for one.
					if (toggleConfig.isSendPROnDisable() && !isChecked) {
						trialManager.sendPr("Trial: User disabled");
					}
				}
			});
			return;
		}
		view.setToggleEnabledVisible(false);
	}

	public final void init() {
		connectivityMonitor.onSuccess(connectionCallback);
		refreshDescriptions();
		updateDebugOptions();
		updateFeatureButtons();
		// Descriptions were set synchronously just above and are set again from onPostExecute when
		// this task finishes; the task holds the presenter only weakly.
		new DescriptionRefreshTask(view.getContext(), LOG, sharedPrefs, configHelper, statsCollector, eventLogger, this, serviceStateHelper).execute();
		if (TrialManager.getTrialConfig().isEnabled()) {
			TrialPhaseConfig phaseConfig = trialManager.findCurrentPhase();
			// With the trial expired while a phase is still current, init stops here: the status
			// footer, the setup-wizard report check, the single-feature launch and both listeners
			// below are skipped, leaving only the buttons and descriptions drawn above.
			if (TrialManager.isTrialExpired() && phaseConfig != null) {
				return;
			}
			if (phaseConfig != null) {
				// updateStatusFooter may call showFooter again right after this, when the config
				// enables the status footer.
				view.showFooter(phaseConfig.getFooterText());
			}
		}
		// Both null, so the footer takes the activity's current connection type and service state.
		updateStatusFooter(null, null);
		checkSetupWizardProblemReport();
		applyFeatureDisplay();
		connectionListener = new Callback() {
			@Override
			public final void callback(Object result) {
				ConnectionType type = (ConnectionType) result;
				// A connection event carries only the type, so the service state is read from the
				// activity; the guards skip the update while the view, activity or state holder is
				// null.
				if (view != null && view.activity != null && view.activity.serviceManagerState != null) {
					onConnectionChanged(type, view.activity.serviceManagerState.getState());
				}
			}
		};
		connectionDetailsManager.addListener(connectionListener);
		serviceStateObserver = new SystemEventListener(new ServiceStateListener() {
			@Override
			public final void onStateChanged2(ServiceState2 serviceState) {
				// A service-state event carries only the state, so the connection type is read
				// from the activity.
				if (view != null && view.activity != null && view.activity.connectionDetailsManager != null) {
					onConnectionChanged(view.activity.connectionDetailsManager.getConnectionType(), serviceState);
				}
			}
		});
		// Registered through the same connectivityMonitor.onSuccess call as the preference
		// handler.
		connectivityMonitor.onSuccess(serviceStateObserver);
	}

	// Missing arguments are taken from the activity's current connection and service state
	private void updateStatusFooter(ConnectionType type, ServiceState2 serviceState) {
		boolean trialEnded = TrialManager.isTrialExpired();
		boolean phaseActive = trialManager.findCurrentPhase() != null;
		boolean hasEndText = !StringUtils.isEmpty(TrialManager.getTrialConfig().getEndDisplayText());
		// Besides the config flag, the footer is suppressed only when all three hold: trial
		// expired, end text configured, and a phase still current; e.g. an expired trial with no
		// end text still shows it.
		if (MoboConfigInstance.get().getGlobal().getFeatureUI().isShowHomeStatusFooter() && (!trialEnded || !hasEndText || !phaseActive)) {
			ConnectionType connectionType = type == null ? view.activity.connectionDetailsManager.getConnectionType() : type;
			ServiceState2 currentState = serviceState == null ? view.activity.serviceManagerState.getState() : serviceState;
			showStatusFooter(view.activity.getApplicationContext(), connectionType, currentState);
		}
	}

	private void showStatusFooter(Context context, ConnectionType type, ServiceState2 serviceState) {
		// Template variables in the status text are expanded against the application context and
		// preferences before display.
		String statusText = NotificationOverlayManager.replaceTemplateVars(featureManager.getStatusText(type, serviceState), context, sharedPrefs);
		view.showFooter(statusText);
		// The background uses the active branding colour while any feature is active, otherwise
		// the inactive one.
		String colorHex = featureManager.isAnyFeatureActive() ? MoboConfigInstance.get().getGlobal().getBrandingConfig().getSettingActiveColorHex()
				: MoboConfigInstance.get().getGlobal().getBrandingConfig().getSettingInactiveColorHex();
		view.setFooterBackgroundColor(colorHex);
	}

	// With a single displayed feature, opens it once after the setup wizard is done
	public final void applyFeatureDisplay() {
		GlobalConfig global = MoboConfigInstance.get().getGlobal();
		SetupWizardConfig setupWizardConfig = global.getSetupWizardConfig();
		FeatureUIConfig featureUI = global.getFeatureUI();
		// Every condition must hold: one feature displayed, not yet shown, no wizard launch or
		// permission prompt in progress, HASVPN set and the wizard completed; since init calls
		// this at its end, a blocked attempt is retried on a later init.
		if (featureUI.getNumberFeaturesDisplayed() == 1 && !featureShown && !view.launchingWizard && sharedPrefs.getBoolean(PreferenceKey.HASVPN)
				&& setupWizardConfig.isWizardCompleted(sharedPrefs) && !view.promptingPermissions) {
			String[] displayOrderList = featureUI.getDisplayOrderList();
			try {
				// Only the first display-order entry is used; a name that Feature.fromString
				// rejects with WrappedException surfaces as an IllegalStateException.
				Feature feature = Feature.fromString(displayOrderList[0]);
				switch (feature) {
					case SECUREWIFI:
						// Passes true here, where the matching click handler passes false.
						view.startSecureWifi(true);
						break;
					case OPTIMIZE:
						view.startDataSaver(true);
						break;
					case SAFEWEB:
						view.startSafeWeb(true);
						break;
					case BONDING:
						view.startWifiBoost(true);
						break;
					default:
						break;
				}
			} catch (WrappedException e) {
				throw new IllegalStateException(e);
			}
			// Set even when the switch falls to default, so an entry with no case also ends
			// further attempts.
			featureShown = true;
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
		// Keys are compared ignoring case. The five keys named here always refresh the feature
		// buttons, ENABLED refreshes them only while the enable toggle is shown, and any other key
		// is ignored.
		if (!key.equalsIgnoreCase(PreferenceKey.LICENSE_ACTIVE.key) && !key.equalsIgnoreCase(PreferenceKey.OPTIMIZATION_LEVEL.key)
				&& !key.equalsIgnoreCase(PreferenceKey.BLACKLIST_ENABLED.key) && !key.equalsIgnoreCase(PreferenceKey.DNS_USE_SAFE_DNS.key)
				&& !key.equalsIgnoreCase(PreferenceKey.DOUBLE_TAP.key)) {
			ToggleEnabledUIConfig toggleConfig = getToggleEnabledConfig();
			if (toggleConfig != null && toggleConfig.getShow() && key.equalsIgnoreCase(PreferenceKey.ENABLED.key)) {
				updateFeatureButtons();
			}
			return;
		}
		updateFeatureButtons();
	}

	public final boolean handleMenuItem(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == AppResources.id.action_settings) {
			view.openSettings();
		} else if (itemId == AppResources.id.action_help) {
			view.openHelp();
		} else if (itemId == AppResources.id.action_debug) {
			view.openDebug();
		} else if (itemId == AppResources.id.action_connection_monitor) {
			view.openConnectionMonitor();
		} else if (item.getItemId() == AppResources.id.action_report_problem) {
			view.openSupportRequest();
		} else if (itemId == AppResources.id.action_subscriptions) {
			view.openSubscriptions();
		}
		// Returns true for every item, matched or not, so the menu event is always reported as
		// handled.
		return true;
	}

	@Override
	public void onStateChanged(Context context, int newState) {
		// Stored before the debug menu refresh; the name lookup below only feeds the log line,
		// with 0 logged as None and values outside 0 to 4 as Unknown.
		state = newState;
		updateDebugOptions();
		String stateName = "Unknown";
		switch (newState) {
			case 0:
				stateName = "None";
				break;
			case 1:
				stateName = view.getString(AppResources.string.state_service_stopped);
				break;
			case 2:
				stateName = view.getString(AppResources.string.state_service_stopping);
				break;
			case 3:
				stateName = view.getString(AppResources.string.state_service_starting);
				break;
			case 4:
				stateName = view.getString(AppResources.string.state_service_started);
				break;
			default:
				break;
		}
		LOG.debug("stateChanged: " + stateName);
	}

	private String buildSecureWifiDescription() {
		FeatureUIConfig.BaseFeatureUIConfig secureWifiFeatureUI = view.featureUIConfig.getSecureWifiFeatureUI();
		String description;
		// A hidden or empty configured description falls back to the localized template filled
		// with UIHelper.getWifiSessionsProtected(false).
		if (!secureWifiFeatureUI.isHideDescOnHome()) {
			description = UIHelper.expandPlaceholders(secureWifiFeatureUI.getDescription());
		} else {
			description = null;
		}
		if (StringUtils.isEmpty(description)) {
			description = String.format(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.secureHomeDesc.name()),
					UIHelper.getWifiSessionsProtected(false));
		}
		// In developer mode the DCP host and port are appended; if reading that config throws
		// WrappedException, only the message is logged and the description is returned without
		// them.
		if (sharedPrefs.isDeveloperMode()) {
			try {
				DataCompressionProxyForwardingConfig dcpConfig = dataCompressionProxyManager.getDcpConfig();
				description = description + "\n\nDCP: " + dcpConfig.getProxyHostname() + ":" + dcpConfig.getProxyPort();
			} catch (WrappedException e) {
				LOG.error(e.getMessage());
			}
		}
		return description;
	}

	private String buildSafeWebDescription() {
		FeatureUIConfig.BaseFeatureUIConfig safeWebFeatureUI = view.featureUIConfig.getSafeWebFeatureUI();
		String description;
		if (!safeWebFeatureUI.isHideDescOnHome()) {
			description = UIHelper.expandPlaceholders(safeWebFeatureUI.getDescription());
		} else {
			description = null;
		}
		// The fallback depends on the blocked-count string: "0" uses blockHomeDesc with the
		// scanned-request count, any other non-empty value uses blockHomeDesc2 with the blocked
		// count; e.g. blocked "0" with scanned "" sets nothing and the description stays as it
		// was.
		if (StringUtils.isEmpty(description)) {
			if (UIHelper.getMaliciousSitesBlocked().equals("0")) {
				if (!UIHelper.getSafeWebRequestsScanned().isEmpty()) {
					description = String.format(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.blockHomeDesc.name()),
							UIHelper.getSafeWebRequestsScanned());
				}
			} else if (!UIHelper.getMaliciousSitesBlocked().isEmpty()) {
				description = String.format(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.blockHomeDesc2.name()),
						UIHelper.getMaliciousSitesBlocked());
			}
		}
		// DNS addresses are appended only in developer mode with safe DNS on, each only when its
		// preference is non-empty after null is turned into empty.
		if (sharedPrefs.isDeveloperMode() && sharedPrefs.getBoolean(PreferenceKey.DNS_USE_SAFE_DNS)) {
			if (!TextUtils2.nullToEmpty(sharedPrefs.getString(PreferenceKey.DNS_PRIMARY_DNS_IP)).isEmpty()) {
				description = description + "\n\nDNS1: " + sharedPrefs.getString(PreferenceKey.DNS_PRIMARY_DNS_IP);
			}
			if (!TextUtils2.nullToEmpty(sharedPrefs.getString(PreferenceKey.DNS_SECONDARY_DNS_IP)).isEmpty()) {
				description = description + "\nDNS2: " + sharedPrefs.getString(PreferenceKey.DNS_SECONDARY_DNS_IP);
			}
		}
		return description;
	}

	private String buildDataDoublerDescription() {
		FeatureUIConfig.BaseFeatureUIConfig dataDoublerFeatureUI = view.featureUIConfig.getDataDoublerFeatureUI();
		String description;
		if (!dataDoublerFeatureUI.isHideDescOnHome()) {
			description = UIHelper.expandPlaceholders(dataDoublerFeatureUI.getDescription());
		} else {
			description = null;
		}
		// Same pattern as the other builders with no developer-mode additions: an empty result
		// falls back to optimizeHomeDesc filled with the monthly savings.
		return StringUtils.isEmpty(description)
				? String.format(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.optimizeHomeDesc.name()),
				UIHelper.getMonthlyDataSavings()) : description;
	}

	private String buildWifiBoostDescription() {
		FeatureUIConfig.BaseFeatureUIConfig wifiBoostFeatureUI = view.featureUIConfig.getWifiBoostFeatureUI();
		String description;
		if (!wifiBoostFeatureUI.isHideDescOnHome()) {
			description = UIHelper.expandPlaceholders(wifiBoostFeatureUI.getDescription());
		} else {
			description = null;
		}
		return StringUtils.isEmpty(description)
				? String.format(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.bondHomeDesc.name()),
				UIHelper.getTotalWifiSessionsBoostedLastPeriod()) : description;
	}

	final void updateDebugOptions() {
		boolean debugMode = sharedPrefs.isDeveloperMode();
		// One flag drives all three debug menu items, so they are shown or hidden together.
		view.setMenuItemsVisible(debugMode, debugMode, debugMode);
	}

	final void showFeatures(String[] displayOrder, boolean showSecureWifi, boolean showDataSaver, boolean showSafeWeb, boolean showWifiBoost) {
		view.showFeatures(displayOrder, showSecureWifi, showDataSaver, showSafeWeb, showWifiBoost);
	}

	final void updateFeatureButtons() {
		// The Wi-Fi boost validator runs with the availability flag only while Secure WiFi is
		// available and the proxy server is not active.
		if (featureManager.isSecureWifiAvailable() && !proxyServer.isActive()) {
			SimpleWifiBoostActivity.makeWifiBoostValidator(proxyServer, view.activity, featureManager).func(featureManager.isSecureWifiAvailable());
		}
		ToggleEnabledUIConfig toggleConfig = getToggleEnabledConfig();
		boolean togglePermits;
		// togglePermits is false only when the enable toggle is shown and switched off, and then
		// all four feature states below are false whatever the license says.
		if (toggleConfig != null && toggleConfig.getShow() && !sharedPrefs.getBoolean(PreferenceKey.ENABLED)) {
			togglePermits = false;
		} else {
			togglePermits = true;
		}
		// Each state needs the toggle to permit, the feature manager's own flag and the license
		// check; e.g. optimization enabled but OPTIMIZE not licensed gives false for the data
		// saver.
		view.setFeatureStates(togglePermits && featureManager.isWifiPrivacyEnabled() && isFeatureEnabled(Feature.SECUREWIFI),
				togglePermits && featureManager.isOptimizationEnabled() && isFeatureEnabled(Feature.OPTIMIZE),
				togglePermits && featureManager.isProtectionEnabled() && isFeatureEnabled(Feature.SAFEWEB),
				togglePermits && featureManager.isSecureWifiAvailable() && isFeatureEnabled(Feature.BONDING));
		// Without paid features, both the subscription menu and the premium entry are hidden and
		// the method ends.
		if (!LicenseFeatures.hasPaidFeatures()) {
			view.setSubscriptionMenuVisible(false);
			view.setPremiumVisible(false);
			return;
		}
		// With paid features, the subscription item is turned on only once the menu exists; this
		// path never turns it off.
		if (view.isMenuReady()) {
			view.setSubscriptionMenuVisible(true);
		}
		view.setPremiumVisible(LicenseFeatures.hasPartialFeatureAccess(sharedPrefs));
	}

	private static ToggleEnabledUIConfig getToggleEnabledConfig() {
		// Read from the global config on every call rather than cached, so each toggle check sees
		// the config as it currently stands.
		return MoboConfigInstance.get().getGlobal().getToggleEnabledUIConfig();
	}

	public static MenuConfig getMenuConfig2()
	{
		return MoboConfigInstance.get().getGlobal().getMenuConfig();
	}

	public final void showTrialPrompt()
	{
		this.view.openSubscriptions();
	}

	/**
	 * Shared target of both listeners registered in init; each one supplies the argument its event
	 * carries, and updateStatusFooter fills the other from the activity.
	 */
	public final void onConnectionChanged(ConnectionType type, ServiceState2 serviceState) {

		this.updateStatusFooter(type, serviceState);
	}

	private void checkSetupWizardProblemReport()
	{
		// The flag stays set until a report is sent, so while AOID is -1 each call only logs, and
		// a later onSetupWizardCheck or init tries again.
		if(this.sharedPrefs.getBoolean(PreferenceKey.SETUP_WIZARD_NEEDS_PROBLEM_REPORT))
		{
			boolean hasRegisteredWithMMC = false;
			if(this.sharedPrefs.getLong(PreferenceKey.AOID) != -1L)
			{
				hasRegisteredWithMMC = true;
			}

			LOG.warn("checkSetupWizardProblemReport hasRegisteredWithMMC={} AOID={}", hasRegisteredWithMMC, Long.valueOf(this.sharedPrefs.getLong(PreferenceKey.AOID)));
			if (hasRegisteredWithMMC)
			{
				// The flag is cleared right after the background send is started, so the report
				// goes out once for each time the flag is set.
				ProblemReporter.sendReportInBackground("SetupWizard Silent PR", this.sharedPrefs, this.statsCollector, this.prHelper, null);
				this.sharedPrefs.setBoolean(PreferenceKey.SETUP_WIZARD_NEEDS_PROBLEM_REPORT, false);
			}

		}
	}

	public final void onSetupWizardCheck()
	{
		this.checkSetupWizardProblemReport();
	}

	@Override
	public void onCommand(Context context, int command, int argument, String data) {
	}

	static final class FeatureRefreshCallback implements Callback {
		/**
		 * Held weakly so a pending callback does not keep the presenter alive; once the presenter
		 * is collected, the callback does nothing.
		 */
		WeakReference<CacheFrontPresenter> presenter;

		public FeatureRefreshCallback(CacheFrontPresenter presenter) {
			this.presenter = new WeakReference<>(presenter);
		}

		@Override
		public final void callback(Object result) {
			CacheFrontPresenter presenter = this.presenter.get();
			GlobalConfig global = MoboConfigInstance.get().getGlobal();

			if (presenter != null) {
				// Data saver visibility goes through isFeatureVisible, which adds the opt-in rule;
				// the other three features only check their hide flags.
				presenter.showFeatures(global.getFeatureUI().getDisplayOrderList(), !global.isHideSecureWifi(), presenter.isFeatureVisible(global), !global.isHideSafeWeb(), !global.isHideWifiBoost());
			}

		}
	}
	static final class DescriptionRefreshTask extends UIHelper.WifiStatsLoadTask {
		WeakReference<CacheFrontPresenter> presenter;

		DescriptionRefreshTask(Context context, Logger logger, Preferences prefs, StoreFactory storeFactory, StorageManager storageManager, CacheStoreProvider2 cacheStoreProvider, CacheFrontPresenter presenter, CacheAllocator cacheAllocator) {
			super(context, logger, prefs, storeFactory, storageManager, cacheStoreProvider, true, true, cacheAllocator);
			this.presenter = new WeakReference<>(presenter);
		}

		@Override
		protected final void onPostExecute(Object result) {
			CacheFrontPresenter presenter = this.presenter.get();

			// Does nothing if the presenter was collected before the task finished.
			if (presenter != null) {
				presenter.refreshDescriptions();
			}

		}
	}
	final boolean isFeatureVisible(GlobalConfig config) {

            // Visible when not hidden and either opted in or opt-in not required; e.g. not hidden,
            // not opted in and opt-in required gives false.
            if (!config.isHideDataSaver() && (this.sharedPrefs.getBoolean(PreferenceKey.OPTIMIZE_OPTED_IN) || !config.getSetupWizardConfig().isOptInRequired())) {
                return true;
            } else {
                return false;
            }
    }

	private boolean isFeatureEnabled(Feature feature) {

		boolean featureEnabled = LicenseFeatures.isFeatureEnabled(sharedPrefs, feature);
		boolean cancelledPaidFeatures = LicenseFeatures.hasCancelledPaidFeatures(sharedPrefs);

		// Either an enabled feature or cancelled paid features passes, so users with cancelled
		// paid features reach every feature's start path, with Secure WiFi still checked for
		// LICENSE_ACTIVE.
		return featureEnabled || cancelledPaidFeatures;
	}

	final void refreshDescriptions() {
		// Each builder reads view.featureUIConfig, so that must be set before init or the stats
		// task reaches this.
		view.setSecureWifiDescription(this.buildSecureWifiDescription());
		view.setSafeWebDescription(this.buildSafeWebDescription());
		view.setDataSaverDescription(this.buildDataDoublerDescription());
		view.setWifiBoostDescription(this.buildWifiBoostDescription());
	}

}
