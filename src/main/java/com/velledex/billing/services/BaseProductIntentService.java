/*
 * Gives intent services a shared path: set the ENABLED preference, ask the subclass whether to
 * proceed, then hand it a BillingState built from its ProductManager. onCreate injects the three
 * fields and caches getProductManager(). getProductHolder forces a refresh when the last service
 * plan verify date is too old. A BillingException goes to an overridable hook instead of aborting
 * the intent.
 */
package com.velledex.billing.services;

import android.app.IntentService;
import android.content.Intent;

import com.velledex.cacheengine.CacheHolder;
import com.velledex.cacheengine.InjectionComponent;
import com.velledex.common.billing.ProductManager;
import com.velledex.common.billing.RefreshManager;
import com.velledex.common.billing.core.error.BillingException;
import com.velledex.common.billing.method.BillingState;
import com.velledex.common.cache3.StoreFactory;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.core.Preferences;
import com.velledex.core.PreferenceKey;
import com.velledex.core.logging.LoggerFactory2;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.slf4j.Logger;

public abstract class BaseProductIntentService extends IntentService {
	@Inject protected Preferences moboSharedPrefs;
	@Inject protected NetworkProbe clientContext;
	@Inject protected StoreFactory dataUsageDataSourceFactory;
	/**
	 * Filled once in onCreate from the subclass; getProductHolder passes it into each new
	 * RefreshManager.
	 */
	protected ProductManager productManager = null;
	/**
	 * ORed with the interval check in getProductHolder, so true forces a refresh whatever the last
	 * verify date is.
	 */
	protected boolean updateLicenses = false;
	protected static final Logger LOGGER = LoggerFactory2.INSTANCE.getLogger(BaseProductIntentService.class.getSimpleName());

	public BaseProductIntentService(String name) {
		super(name);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		((InjectionComponent) CacheHolder.INSTANCE.getCache(getApplicationContext()).load()).injectBaseProductService(this);
		this.productManager = getProductManager();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The flag is set before canHandleIntent runs, so an intent that is then rejected still
		// leaves ENABLED true.
		if (!moboSharedPrefs.getBoolean(PreferenceKey.ENABLED)) { 
			moboSharedPrefs.setBoolean(PreferenceKey.ENABLED, true);
		}

		if (!canHandleIntent()) {
			LOGGER.warn("can't handle intent service.");
			return;
		}

		BillingState productHolder = getProductHolder(intent);
		onHandleIntent(productHolder, intent);

	}

	public abstract boolean canHandleIntent();

	protected abstract void onHandleIntent(BillingState productHolder, Intent intent);

	protected BillingState getProductHolder(Intent intent) {
		// get refresh manager, with up-to-date product manager.
		RefreshManager rMan = new RefreshManager(productManager, moboSharedPrefs, dataUsageDataSourceFactory);
		// Default result: if the refresh throws, callers get this empty state rather than null.
		BillingState productHolder = new BillingState();

		try {
			RefreshManager.log.warn("RefreshManager: refreshLicenses");
			ProductManager refreshProductManager = rMan.productInfoService;
			RefreshManager.log.warn("RefreshManager: shouldRefreshLicense");
			int servicePlanCheckIntervalDays = MoboConfigInstance.get().getGlobal().getServicePlanCheckIntervalDays();
			long lastVerifyDate = rMan.preferences.getLong(PreferenceKey.SERVICE_PLAN_VERIFY_DATE);
			long elapsed = System.currentTimeMillis() - lastVerifyDate;
			boolean checkIntervalExceeded = false;
			// Example: a 7 day interval is 604,800,000 ms, so a verify date 8 days old forces a
			// refresh; an interval of 0 forces one whenever any time has passed.
			if (elapsed > TimeUnit.DAYS.toMillis(servicePlanCheckIntervalDays)) {
				RefreshManager.log.warn("SMF checkInterval exceeded, update");
				checkIntervalExceeded = true;
			}
			// refresh when requested or when the service plan check interval has passed
			productHolder = refreshProductManager.getProductHolder(checkIntervalExceeded || updateLicenses);
		}
		catch (BillingException e) {
			// The default hook has an empty body, so the error is dropped and the empty state from
			// above is still returned.
			handleSmfWrappedException(e, intent);
		}

		return productHolder;
	}

	protected void handleSmfWrappedException(BillingException e, Intent intent) {
		
	}

	public abstract ProductManager getProductManager();

}
