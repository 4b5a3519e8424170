/*
 * Syncs the licenses in the product manager's BillingState through syncLicenses and records the
 * outcome in PURCHASE_TO_MMC_STATE_KNOWN. Each intent exits early if that flag is already true or
 * there is no connection. Otherwise it reads a BillingState once, picks a sync path per product by
 * billing method, and repeats the pass with a configured delay. For Google Play products it
 * registers itself as the BillingSetupListener of every billing provider. It then polls
 * billingSetupFinished, which onBillingSetupFinished sets, before syncing.
 */
package com.velledex.billing.services;

import android.app.IntentService;
import android.content.Intent;

import com.velledex.ProductLicense;
import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.agent.messaging.model.ProductForClient;
import com.velledex.cache2.ConnectionStateManager;
import com.velledex.cache4.BillingSettings;
import com.velledex.cacheengine.CacheHolder;
import com.velledex.cacheengine.InjectionComponent;
import com.velledex.cacheengine.manager.ServiceStateChecker;
import com.velledex.common.billing.ProductManager;
import com.velledex.common.billing.core.BillingResponse;
import com.velledex.common.billing.core.LicenseManager;
import com.velledex.common.billing.core.error.BillingException;
import com.velledex.common.billing.method.BillingSetupListener;
import com.velledex.common.billing.method.BillingState;
import com.velledex.common.cache3.StoreFactory;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.util.ForegroundNotifier;

import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import org.slf4j.Logger;

public abstract class RetryServerIntentService extends IntentService implements BillingSetupListener {
	private static final long GOOGLE_THREAD_SLEEP = 5000; // 5 sec.
	private static final Logger LOGGER = LoggerFactory2.INSTANCE.getLogger(RetryServerIntentService.class.getName());
	/**
	 * Read once when the class loads, so later config changes do not alter these two values;
	 * RETRIES caps both retry loops.
	 */
	private static final int RETRIES = MoboConfigInstance.get().getGlobal().getRetryPurchaseSyncTimes();
	private static final long LAUNCH_RETRY_THREAD_SLEEP = MoboConfigInstance.get().getGlobal().getRetryPurchaseSyncDelay(); // delay between sync attempts, in milliseconds
	/**
	 * Set only by onBillingSetupFinished on an OK response and never cleared, so later syncs in
	 * the same instance skip the polling.
	 */
	private boolean billingSetupFinished = false; 
	private ProductManager productManager;
	protected ForegroundNotifier foregrounder;

	@Inject protected ConnectionStateManager connDetailsManager;
	@Inject protected Preferences moboSharedPrefs;
	@Inject protected StoreFactory dataSourceFactory;
	@Inject protected BillingSettings telephonyManager;
	@Inject protected ServiceStateChecker platformRestrictions;
	@Inject protected NetworkProbe clientContext;


	public RetryServerIntentService(String name) {
		super(name);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		foregrounder = new ForegroundNotifier(this);
		foregrounder.startForegroundIfNeeded((Intent) null);
		
		((InjectionComponent) CacheHolder.INSTANCE.getCache(getApplicationContext()).load()).injectRetryServerService(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private boolean syncWithBoku(List<ProductLicense> licenses) {
		LOGGER.debug("syncPurchases with Boku, licenses.size(): " + licenses.size());
		return productManager.syncLicenses(licenses);
	}

	private boolean syncWithGooglePlay(List<ProductLicense> licenses) {
		LOGGER.debug("syncPurchases with Google play");

		// Example with RETRIES 3 and no callback: retries goes 2, 1, 0 across three 5 s sleeps,
		// about 15 s, and the method then returns false. Once setup is done, one sync runs and
		// retries is zeroed to leave the loop.
		int retries = RETRIES;
		boolean success = true;
		do	{
			// wait for google billing to be set up.
			if (billingSetupFinished) {
				success = productManager.syncLicenses(licenses);
				retries = 0;
			}
			else {
				LOGGER.debug("google billing setup not finished yet");
				retries--;

				try {
					Thread.sleep(GOOGLE_THREAD_SLEEP);
				} 
				catch (InterruptedException e) {}

				if (retries == 0) {
					LOGGER.debug("could not set up google billing.");
					success = false;
				}
			}
		}
		while (retries > 0);
		return success;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		LOGGER.debug("onHandleIntent");
		
		foregrounder.startForegroundIfNeeded(intent);
		
		// Check if this is already synchronized with the MMC state.
		boolean knownMMCState = moboSharedPrefs.getBoolean(PreferenceKey.PURCHASE_TO_MMC_STATE_KNOWN);
		if (knownMMCState) {
			LOGGER.info("Purchases are already synchronized. Exiting...");
			return;
		}
		// Check internet connection. If we don't have one, just return and wait for a conn. state change.
		if (!connDetailsManager.isConnected()) {
			LOGGER.debug("No intenet connection available. This service will not run but will be kicked " +
					"off later by a conn. change.");
			return;
		}
		
		// Fetched per intent rather than in onCreate; the sync helpers use this field, so they may
		// only run after this line.
		productManager = getProductManager(); 
		int retries = RETRIES;

		BillingState billingState = new BillingState();

		try	{
			// On failure the empty BillingState above is kept and the loop below still runs.
			billingState = productManager.getProductHolder(false);
		}
		catch (BillingException e) {
			LOGGER.debug("SmfWrappedException: {}", e.cause);
		}

		Set<ProductForClient> products = billingState.products;
		boolean success = false;
		do {
			// billingState is not fetched again, so every pass works on the same products and
			// licenses; with no licenses, success stays false and only the sleeps and the count
			// advance.
			if (products != null && billingState.licenses != null && billingState.licenses.size() > 0) {
				List<ProductLicense> licenses = billingState.licenses;

				for (ProductForClient p : products) {
					if (p.getProductBillingMethod() == ProductBillingMethod.GOOGLE_PLAY_STORE) {
						// Registers this service as listener so onBillingSetupFinished can set
						// billingSetupFinished while syncWithGooglePlay polls it.
						for (LicenseManager lm : productManager.billingProviders.values()) {
							lm.initialize(this);
						}
						// success is overwritten per product, so after the loop it reflects the
						// last product whose billing method matched.
						success = syncWithGooglePlay(licenses);
					}
					else if (p.getProductBillingMethod() == ProductBillingMethod.SPRINT_BOKU_SERVICE) {
						success = syncWithBoku(licenses);
					}
					else if (p.getProductBillingMethod() == ProductBillingMethod.SPRINT_PREMIUM_SERVICE) {
						LOGGER.debug("Sprint premium service, set to known state.");
						success = true;
					}
				}
			}
			
			// Written on every pass; once true, later intents stop at the early check on this key.
			moboSharedPrefs.setBoolean(PreferenceKey.PURCHASE_TO_MMC_STATE_KNOWN, success);
			LOGGER.debug("sync successful? " + success);

			try {
				Thread.sleep(LAUNCH_RETRY_THREAD_SLEEP);
			} 
			catch (InterruptedException e) {
				LOGGER.info("interrupted ", e);
			}

			retries--;
		}
		while(!success && retries > 0);
	}


	@Override
	public void onBillingSetupFinished(BillingResponse resultCode) {
		// Other response codes leave the flag false, so syncWithGooglePlay keeps waiting until its
		// retries run out.
		if (resultCode == BillingResponse.BILLING_RESPONSE_RESULT_OK) {
			this.billingSetupFinished = true;
		}
	}

	public abstract ProductManager getProductManager();

}
