/*
 * Supplies the ProductManager for the SECURE_WIFI category. createBillingProvider first runs
 * injection on this activity, because billingProviderFactory is otherwise unset. It then attaches
 * the activity to the factory through BillingActivityBinder and asks the factory for a manager of
 * that category. The base class's onCreate calls this method, after its own injection.
 */
package com.velledex.billing.ui;

import com.velledex.agent.messaging.model.ProductCategory;
import com.velledex.billing.BillingActivityBinder;
import com.velledex.cacheengine.CacheHolder;
import com.velledex.cacheengine.InjectionComponent;
import com.velledex.common.billing.ProductManager;
import com.velledex.common.billing.ProductManagerFactory;

import javax.inject.Inject;

/**
 * Boku purchase screen for the Secure WiFi product.
 *
 */
public class SecureWifiBokuBillingWebViewActivity extends BokuBillingWebViewActivity {
	@Inject
	ProductManagerFactory billingProviderFactory;

	@Override
	public final ProductManager createBillingProvider() {
		((InjectionComponent) CacheHolder.INSTANCE.getCache(getApplicationContext()).load()).injectSecureWifiBokuBillingActivity(this);
		((BillingActivityBinder) billingProviderFactory).attachActivity(this);
		return billingProviderFactory.createProductManager(ProductCategory.SECURE_WIFI, false);
	}

}
