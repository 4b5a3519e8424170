/*
 * Copies the Marker from its provider into the activity's appComponent field, either through
 * injectMembers on an untyped instance or through the static injectAppComponent helper.
 */
package com.velledex.billing.ui;

import com.velledex.common.contracts.Marker;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BokuBillingWebViewActivityMembersInjector implements MembersInjector {
	 private Provider<Marker> appComponentProvider;

	@Override
	public final void injectMembers(Object instance) {
		((BokuBillingWebViewActivity) instance).appComponent = this.appComponentProvider.get();
	}

	public static void injectAppComponent(BokuBillingWebViewActivity outerInstance, Marker someComponent) {
		outerInstance.appComponent = someComponent;
	}

}
