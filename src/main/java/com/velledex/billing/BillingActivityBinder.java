/*
 * Adapts the product-manager factory to Android. The constructor passes the context's package name
 * to the superclass along with the billing collaborators. attachActivity later hands a live
 * Activity to the billing provider factory, but only when that factory is the Google
 * BillingProviderFactory.
 */
package com.velledex.billing;

import android.app.Activity;
import android.content.Context;

import com.velledex.billing.google.BillingProviderFactory;
import com.velledex.common.billing.ProductManagerFactory;
import com.velledex.common.billing.core.BillingFactory;
import com.velledex.common.billing.mmc.CommunicationsFactory;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.common.cache3.StoreFactory;
import com.velledex.core.Preferences;
import com.velledex.core.SettingDefaults;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.cache4.BillingSettings;

import org.slf4j.Logger;

public class BillingActivityBinder extends ProductManagerFactory
{
	protected static final Logger log = LoggerFactory2.INSTANCE.getLogger(BillingActivityBinder.class.getSimpleName());
	protected Context context; 
	protected Activity activity;

	public BillingActivityBinder(Context androidContext, 
			NetworkProbe probe, 
			BillingFactory billingArg, 
			StoreFactory merchantStoreArg, 
			Preferences prefsArg,
			BillingSettings billingSettingsArg,
			CommunicationsFactory communicationsArg,
			SettingDefaults settingDefaultsArg) 
	{
		// Only the package name reaches the superclass; the full Context is kept separately below.
		super(androidContext.getPackageName(), probe, billingArg, merchantStoreArg, 
				prefsArg, billingSettingsArg, communicationsArg, settingDefaultsArg);
		this.context = androidContext;
	}

	public final void attachActivity(Activity activity)
	{
		// This check is also false when the inherited factory is null, so a missing factory is
		// logged and skipped too.
		if (!(billingProviderFactory instanceof BillingProviderFactory))
		{
			log.error("billingProviderFactory not Android");
			return;
		}
		
		// The field is set only after the type check passes, so it stays unchanged when attaching
		// is refused.
		this.activity = activity;
		((BillingProviderFactory) billingProviderFactory).setActivity(activity);			
	}
}
