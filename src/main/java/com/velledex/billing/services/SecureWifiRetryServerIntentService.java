/*
 * Retry service tied to the SECURE_WIFI product category; it supplies the product manager that the
 * base class syncs through.
 */
package com.velledex.billing.services;

import com.velledex.agent.messaging.model.ProductCategory;
import com.velledex.cacheengine.CacheHolder;
import com.velledex.cacheengine.InjectionComponent;
import com.velledex.common.billing.ProductManager;
import com.velledex.common.billing.ProductManagerFactory;

import javax.inject.Inject;

public class SecureWifiRetryServerIntentService extends RetryServerIntentService {
	
	@Inject
	ProductManagerFactory productManagerFactory;
	
	public SecureWifiRetryServerIntentService() {
		super("SecureWifiRetryServerIntentService");
	}
	
	@Override
	public ProductManager getProductManager() {
		((InjectionComponent) CacheHolder.INSTANCE.getCache(getApplicationContext()).load()).injectSecureWifiRetryService(this);
		return productManagerFactory.createProductManager(ProductCategory.SECURE_WIFI, true);
	}

}
