/*
 * Sets the injected fields of the Secure WiFi purchase activity. injectMembers fills appComponent
 * and then billingProviderFactory, each from its own provider. The static
 * injectBillingProviderFactory helper sets only the factory field and leaves appComponent as it
 * is.
 */
package com.velledex.billing.ui;

import com.velledex.common.contracts.Marker;
import com.velledex.common.billing.ProductManagerFactory;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SecureWifiBokuBillingWebViewActivityMembersInjector implements MembersInjector {

	private Provider<Marker> appComponentProvider;
	private Provider<ProductManagerFactory> billingProviderFactoryProvider;

	@Override
	public final void injectMembers(Object instance) {
		SecureWifiBokuBillingWebViewActivity outerInstance=(SecureWifiBokuBillingWebViewActivity) instance;
		outerInstance.appComponent = this.appComponentProvider.get();
		outerInstance.billingProviderFactory = this.billingProviderFactoryProvider.get();
	}
	public static void injectBillingProviderFactory(
		SecureWifiBokuBillingWebViewActivity instance,
		ProductManagerFactory billingProviderFactory) {
		instance.billingProviderFactory = billingProviderFactory;
	}
}
