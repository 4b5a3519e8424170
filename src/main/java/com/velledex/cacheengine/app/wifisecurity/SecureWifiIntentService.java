/*
 * Runs the secure Wi-Fi billing work for each queued intent and decides whether to warn about or
 * protect the current Wi-Fi network. After the base class supplies a BillingState, onHandleIntent
 * may start one resubscribe purchase for an expired license, stores the product set, then calls
 * checkWifiAndLicenseState. That method updates the LICENSE_ACTIVE flag and the VPN controller,
 * then, on Wi-Fi only, chooses between an unsecured-network prompt, a command broadcast or an
 * auto-secure heads-up notification. onCreate must run first, since it starts the foreground
 * notifier and injects every @Inject field that the later steps read.
 */
package com.velledex.cacheengine.app.wifisecurity;

import android.content.Intent;
import android.os.Build;

import com.velledex.ProductLicense;
import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.agent.messaging.model.ProductCategory;
import com.velledex.agent.messaging.model.ProductForClient;
import com.velledex.billing.services.BaseProductIntentService;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.CacheHolder;
import com.velledex.cacheengine.WifiSecurityUtils;
import com.velledex.cacheengine.manager.ManagerHolder;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.cacheengine.manager.ServiceManagerDelegate;
import com.velledex.cacheengine.manager.ServiceStateChecker;
import com.velledex.cacheengine.wifisecurity.BaseSecureWifiHeadsUpNotificationBroadcastReceiver.NotificationAction;
import com.velledex.common.billing.ProductManager;
import com.velledex.common.billing.ProductManagerFactory;
import com.velledex.common.billing.RefreshManager;
import com.velledex.common.billing.ResubscribePurchaseListener;
import com.velledex.common.billing.ResubscribeTracker;
import com.velledex.common.billing.core.BillingResponse;
import com.velledex.common.billing.core.LicenseManager;
import com.velledex.common.billing.method.BillingState;
import com.velledex.common.billing.method.LicenseUpdateListener;
import com.velledex.common.billing.mmc.MmcCommunications;
import com.velledex.common.cache3.StoreFactory;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.contracts.Marker;
import com.velledex.common.util.LicenseFeatures;
import com.velledex.core.Feature;
import com.velledex.core.LicensePromptPolicy;
import com.velledex.core.PreferenceKey;
import com.velledex.core.ServiceState2;
import com.velledex.core.NetworkEvents.EventType;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.cache2.ConnectionContext;
import com.velledex.cache2.ConnectionStateManager;
import com.velledex.proxyserver.CaptivePortalDetector;
import com.velledex.proxyserver.ProxyConnectionManager;
import com.velledex.proxyserver.ProxyServerContext;
import com.velledex.cache4.AgentSettings;
import com.velledex.cache4.BillingSettings;
import com.velledex.util.ForegroundNotifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * Intent service for the secure Wi-Fi product; canHandleIntent lets its work run only when
 * ACTIVATE_SECURE_WIFI_PURCHASING is set.
 */
public class SecureWifiIntentService extends BaseProductIntentService {
	protected static final Logger logger = LoggerFactory2.INSTANCE.getLogger(SecureWifiIntentService.class.getSimpleName());

	@Inject
	protected StoreFactory licenseStore;
	@Inject
	protected BillingSettings prefsHelper;
	@Inject
	protected AgentSettings wifiStateChecker;
	@Inject
	protected ProductManagerFactory productManagerFactory;
	@Inject
	protected ConnectionStateManager connectionMonitor;
	@Inject
	protected ServiceManagerDelegate vpnController;
	@Inject
	protected ProxyServerContext proxyManager;
	@Inject
	protected ProxyConnectionManager proxyConfig;
	@Inject
	protected ConnectionContext networkInfoProvider;
	@Inject
	protected ServiceStateChecker serviceRunner;
	@Inject
	protected Marker eventTracker;
	@Inject
	protected ManagerHolder adSupport;

	/**
	 * Created in onCreate and reused for every intent, so that each intent can ask for foreground
	 * start.
	 */
	protected ForegroundNotifier intentDispatcher;
	/**
	 * Product set from the last handled BillingState, kept so the unsecured-network activity
	 * intent can carry it as an extra.
	 */
	private Set<ProductForClient> productSet;

	public SecureWifiIntentService() {
		super("SecureWifiIntentService");
	}

	@Override
	public void onCreate() {
		// Foreground start is requested before injection and before super.onCreate(), with no
		// intent yet.
		intentDispatcher = new ForegroundNotifier(this);
		intentDispatcher.startForegroundIfNeeded(null);

		// Fields are injected before super.onCreate() runs, so they are already set when
		// base-class startup and the later handlers use them.
		CacheEngineComponent component = (CacheEngineComponent) CacheHolder.INSTANCE.getCache(getApplicationContext()).load();
		component.inject(this);

		super.onCreate();
	}

	@Override
	public void onHandleIntent(Intent workIntent) {
		// Asks again for foreground with the actual intent before the base class handles it and
		// calls back with a BillingState.
		intentDispatcher.startForegroundIfNeeded(workIntent);
		super.onHandleIntent(workIntent);
	}

	@Override
	public ProductManager getProductManager() {
		// Created lazily for the SECURE_WIFI category and cached in the inherited field, so later
		// calls return the same instance.
		if (productManager == null) {
			productManager = productManagerFactory.createProductManager(ProductCategory.SECURE_WIFI, true);
		}
		return productManager;
	}

	@Override
	public void onHandleIntent(final BillingState billingState, Intent workIntent) {
		// The trigger comes from the int extra "extraInfo" as an EventType ordinal, and defaults
		// to UNKNOWN when the extra is missing.
		EventType eventType = EventType.fromOrdinal(workIntent.getIntExtra("extraInfo", EventType.UNKNOWN.ordinal()));
		logger.warn("SWFIntentSvc: onHandleIntent(): called due to {}", eventType);

		Set<ProductForClient> products = billingState.products;
		List<ProductLicense> licenseSet = billingState.licenses;
		// Passed on as the initial license validity whenever the licenses server is reachable.
		boolean licensesChanged = !billingState.dirty;

		RefreshManager refreshManager = new RefreshManager(productManager, moboSharedPrefs, licenseStore);
		RefreshManager.log.warn("RefreshManager: onLicenseRefresh");
		// The labeled block lets the missing-data case skip the resubscribe scan and still reach
		// the Wi-Fi check below.
		refresh:
		{
			if (products == null || licenseSet == null) {
				boolean havePermission = !billingState.loaded;
				boolean productsRetrieved = billingState.complete;
				boolean neverAskForPermission = refreshManager.preferences.getBoolean(PreferenceKey.NEVER_ASK_READ_PHONE_STATE_PERMISSION);
				// With products or licenses missing, the scan goes on only if all three flags are
				// false, which is also why the log below prints havePermission as false.
				if (havePermission || productsRetrieved || neverAskForPermission) {
					RefreshManager.log.warn("No products or licenses available for this client.");
					break refresh;
				}
				RefreshManager.log.warn("Allowing Add Security to initialize, havePermission={}, productsRetrieved={}, neverAskForPermission={}",
						Boolean.FALSE, Boolean.valueOf(productsRetrieved), Boolean.valueOf(neverAskForPermission));
			}

			// Resubscribe the first expired license whose retry interval has passed
			ResubscribeTracker resubscribeTracker = new ResubscribeTracker(refreshManager.preferences);
			if (licenseSet != null) {
				for (ProductLicense license : licenseSet) {
					boolean shouldResubscribe = false;
					// Only level 200 or 300 licenses with a set expiration that has already passed
					// are eligible.
					if ((license.licenseLevel == 200 || license.licenseLevel == 300) && license.expirationDate > 0L
							&& System.currentTimeMillis() > license.expirationDate) {
						long resubscribeInterval = MoboConfigInstance.get().getGlobal()
								.getLicenseResubscribeAttemptIntervalInMillis();
						long retryInterval = MoboConfigInstance.get().getGlobal()
								.getCommunicationErrorRetryIntervalInMillis();
						long timeSinceAttempt = System.currentTimeMillis() - resubscribeTracker.store.getLong(PreferenceKey.RESUBSCRIBE_TIME);
						// Eligible when the license is marked and either no attempt was recorded
						// (time 0), the full interval has passed, or the last attempt hit a
						// communication error and the shorter retry interval has passed; e.g. an
						// attempt 2 hours ago with a 24-hour interval waits unless the error flag
						// is set and the retry interval is at most 2 hours.
						boolean intervalReached = resubscribeTracker.isMarkedForResubscribe(license)
								&& (resubscribeTracker.store.getLong(PreferenceKey.RESUBSCRIBE_TIME) == 0L
								|| timeSinceAttempt >= resubscribeInterval
								|| resubscribeTracker.store.getBoolean(PreferenceKey.RESUBSCRIBE_COMM_ERROR) && timeSinceAttempt >= retryInterval);
						ResubscribeTracker.LOG.warn("ResubscribeIntervalReached: {} timesinceAttempt: {}, comm error: {}",
								Boolean.valueOf(intervalReached), Long.valueOf(timeSinceAttempt),
								Boolean.valueOf(resubscribeTracker.store.getBoolean(PreferenceKey.RESUBSCRIBE_COMM_ERROR)));
						shouldResubscribe = intervalReached;
					}
					if (shouldResubscribe) {
						ResubscribeTracker.LOG.warn("shouldResubscribe: true for {}", license.licenseName);
						RefreshManager.log.warn("ResubscribeManager clientProvider resubscribe detected: {}",
								license.licenseId);
						LicenseUpdateListener listener = new ResubscribePurchaseListener(refreshManager, license);
						// The attempt time is stored before the purchase, so the next intent
						// measures from this attempt even when no billing provider is found.
						refreshManager.preferences.setLong(PreferenceKey.RESUBSCRIBE_TIME, System.currentTimeMillis());
						RefreshManager.log.warn("RefreshManager: resubscribing: {}", license.licenseId);
						LicenseManager billingProvider = refreshManager.productInfoService.getBillingProvider(license.productBillingMethod);
						// With no provider, the listener receives BILLING_UNAVAILABLE and the loop
						// stops without trying other licenses.
						if (billingProvider == null) {
							ProductManager.log.error("could not get billing provider for billing method {} in order to purchaseAsync",
									license.productBillingMethod);
							listener.onLicensesLoaded(BillingResponse.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null);
							break;
						}
						// The license is bought again for the product it belongs to.
						ProductForClient product = null;
						// Keeps the last product whose id matches; if products is null or nothing
						// matches, product stays null.
						for (ProductForClient candidate : products != null ? products : new ArrayList<ProductForClient>()) {
							if (candidate.getProductId().equals(license.productId)) {
								product = candidate;
							}
						}
						billingProvider.purchaseProduct(product, license, license.productId, ProductManager.getBillingMethodCode(license), listener);
						// Only one resubscribe purchase is started per handled intent.
						break;
					}
				}
			}
		}

		productSet = products;

		// Runs whether or not the refresh block was left early.
		checkWifiAndLicenseState(workIntent, products, licenseSet, licensesChanged);
	}

	@Override
	public boolean canHandleIntent() {
		return this.moboSharedPrefs.getBoolean(PreferenceKey.ACTIVATE_SECURE_WIFI_PURCHASING);
	}

	private static boolean isConnectionTrigger(EventType eventType) {
		return eventType == EventType.CONNECTION_CHANGE || eventType == EventType.CAPTIVE_PORTAL_LOGGED_IN;
	}

	private void checkWifiAndLicenseState(Intent workIntent, Set<ProductForClient> products, List<ProductLicense> licenseSet, boolean licensesChanged) {
		logger.debug("checkWifiAndLicenseState()");

		boolean licensesServerReachable = moboSharedPrefs.getBoolean(PreferenceKey.LICENSES_SERVER_REACHABLE);

		// Nothing below runs without at least one local license, including the LICENSE_ACTIVE
		// update.
		if (licenseSet == null || licenseSet.isEmpty()) {
			logger.info("Do not proceed with wifi checking due to lack of any local licenses.");
			return;
		}

		boolean validLicense = licensesChanged;
		// When the licenses server cannot be reached, validity falls back to the locally stored
		// SECUREWIFI feature state.
		if (!licensesServerReachable) {
			validLicense = LicenseFeatures.isFeatureEnabled(moboSharedPrefs, Feature.SECUREWIFI);
		}

		// The flag is written, and the VPN controller told of LICENSES_CHANGE, only when the value
		// actually changes, which avoids repeat evaluations.
		if (validLicense != moboSharedPrefs.getBoolean(PreferenceKey.LICENSE_ACTIVE)) {
			moboSharedPrefs.setBoolean(PreferenceKey.LICENSE_ACTIVE, validLicense);
			vpnController.evaluateAndResume(EventType.LICENSES_CHANGE);
		}

		// Licensing is applied before the Wi-Fi check, so it also happens on non-Wi-Fi
		// connections.
		if (validLicense) {
			logger.warn("License active, enabling secure wi-fi");
			clientContext.start();
			ServiceManager.applyLicense(moboSharedPrefs, vpnController);
		}

		if (!connectionMonitor.getConnectionType().equals(ConnectionType.WIFI)) {
			logger.info("Not wifi, skipping");
			return;
		}

		EventType eventType = EventType.fromOrdinal(workIntent.getIntExtra("extraInfo", EventType.UNKNOWN.ordinal()));
		boolean isSecureConnection = networkInfoProvider.getCurrentConnectionInfo().isSecure();

		boolean isCaptivePortal;
		// With background location access, a network that is not secure is treated like a captive
		// portal; without it, the connection monitor's captive-portal detection decides.
		if (WifiSecurityUtils.hasBackgroundLocationAccess(getApplicationContext())) {
			isCaptivePortal = !isSecureConnection;
		} else {
			isCaptivePortal = connectionMonitor.isCaptivePortalDetected();
		}

		String host = wifiStateChecker.getHost();

		// A known SSID that has no pending item is not warned about.
		if (host.length() > 0 && !wifiStateChecker.hasPendingItem(host)) {
			logger.info("should not warn {}", host);
			return;
		}

		// Without an SSID, prompt again only once the interval has passed
		if (host.isEmpty() && !LicensePromptPolicy.needsPrompt(moboSharedPrefs, PreferenceKey.LAST_UNLICENSED_PROMPT_MILLS)) {
			logger.warn("Skipping unsecured wifi prompt for interval");
			return;
		}

		if (CaptivePortalDetector.isCaptive()) {
			logger.info("WiFi still captive, not warning: {}", host);
			return;
		}

		// The connection subtype is passed to the heads-up prompt as the portal type.
		String portalType = networkInfoProvider.getCurrentConnectionInfo().subType;
		ArrayList<NotificationAction> primaryActions = new ArrayList<>();
		ArrayList<NotificationAction> secondaryActions = new ArrayList<>();

		if (isCaptivePortal) {
			// Unlicensed users get the unsecured wireless alert
			if (!validLicense) {
				// Inside this branch isCaptivePortal is true, so connectionSecured is false.
				boolean connectionSecured = !isCaptivePortal;
				logger.warn("Show unsecured alert: ssid={} subtype={} trigger={}", host, portalType, eventType);

				// Needs a connection or captive-login trigger, privacy enabled, a stopped VPN, and
				// either a dialog not yet shown or an empty SSID.
				boolean shouldShowDialog = isConnectionTrigger(eventType) &&
						(!moboSharedPrefs.getBoolean(PreferenceKey.SECURITY_DIALOG_SHOWN) || host.isEmpty()) &&
						moboSharedPrefs.getBoolean(PreferenceKey.WIFI_PRIVACY) &&
						!connectionSecured &&
						vpnController.getState() != ServiceState2.STARTED;

				if (shouldShowDialog) {
					// The shown flag is set only for a named SSID, so prompts for an empty SSID
					// stay governed by the interval check.
					if (!host.isEmpty()) {
						moboSharedPrefs.setBoolean(PreferenceKey.SECURITY_DIALOG_SHOWN, true);
					}

					Intent targetIntent = new Intent(this, UnsecuredWifiNetworkActivity.class);
					targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					if (productSet != null) {
						targetIntent.putExtra(MmcCommunications.PRODUCTS_KEY, new ArrayList<>(productSet));
					}
					if (licenseSet != null) {
						targetIntent.putExtra(MmcCommunications.LICENSES_KEY, new ArrayList<>(licenseSet));
					}
					targetIntent.putExtra(MmcCommunications.SSID_KEY, host);

					// On Android 9 and below the activity starts directly; on newer releases the
					// same intent goes into a heads-up notification instead.
					if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
						startActivity(targetIntent);
					} else {
						primaryActions.add(NotificationAction.LAUNCH_SECURE_WIFI_ACTIVITY);
						// Only include ADD_DO_NOT_WARN if we have background location access
						if (!WifiSecurityUtils.hasBackgroundLocationAccess(getApplicationContext())) {
							secondaryActions.clear();
						} else {
							secondaryActions.add(NotificationAction.ADD_DO_NOT_WARN);
						}
						SecureWifiHeadsUpNotificationBroadcastReceiver.showAddSecurityPrompt(
								getApplicationContext(),
								primaryActions,
								secondaryActions,
								wifiStateChecker,
								portalType,
								connectionSecured,
								adSupport.getWifiReceiver(),
								targetIntent);
					}

					// The timestamp is stored on both paths, which starts the interval checked for
					// empty SSIDs.
					moboSharedPrefs.setLong(PreferenceKey.LAST_UNLICENSED_PROMPT_MILLS, System.currentTimeMillis());
				}
				return;
			}

			// Reached only by licensed users; with privacy off, a command broadcast is sent and no
			// prompt follows.
			if (!moboSharedPrefs.getBoolean(PreferenceKey.WIFI_PRIVACY)) {
				sendBroadcast(new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command", 301));
				return;
			}
		} else if (moboSharedPrefs.getBoolean(PreferenceKey.PROTECT_SECURE_WIFIS)) {
			// Looks for an existing exception for this SSID and security state; licensed users are
			// prompted only when none exists.
			boolean exceptionExists = wifiStateChecker.hasFlag(host, networkInfoProvider.getCurrentConnectionInfo().isSecure());
			secondaryActions.add(NotificationAction.ADD_DO_NOT_WARN);
			secondaryActions.add(NotificationAction.REMOVE_FROM_AUTO_SECURE);

			boolean shouldShowPrompt = !validLicense || !exceptionExists;
			if (shouldShowPrompt && isConnectionTrigger(eventType) && vpnController.getState() != ServiceState2.STARTED) {
				// Licensed users get auto-secure and VPN actions, while unlicensed users get the
				// purchase activity and the prompt time is recorded.
				if (validLicense) {
					primaryActions.add(NotificationAction.ADD_TO_AUTO_SECURE);
					primaryActions.add(NotificationAction.LAUNCH_VPN);
				} else {
					primaryActions.add(NotificationAction.LAUNCH_SECURE_WIFI_ACTIVITY);
					moboSharedPrefs.setLong(PreferenceKey.LAST_UNLICENSED_PROMPT_MILLS, System.currentTimeMillis());
				}
				// Passes null as the target intent, so no activity intent goes with this prompt.
				SecureWifiHeadsUpNotificationBroadcastReceiver.showAddSecurityPrompt(
						getApplicationContext(),
						primaryActions,
						secondaryActions,
						wifiStateChecker,
						portalType,
						!isCaptivePortal,
						adSupport.getWifiReceiver(),
						null);
			}
		}
	}
}
