/*
 * Base screen for the wifi boost feature on top of SimpleBaseActivity, showing an on/off rocker,
 * the count of boosted sessions, a performance-increase percentage and the amount of boosted data.
 * onCreate reads the feature's UI config, injects dependencies and binds the stat views. onResume
 * starts a MonthlyStatsTask, fills the stat views at once from UIHelper and asks for the overlay
 * permission, whose result arrives in onActivityResult. Toggling the rocker runs the validator
 * from makeWifiBoostValidator and then resets the rocker from the feature manager's state.
 */
package com.velledex.cacheengine.app.wifiboost;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.TextView;

import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.CacheHolder;
import com.velledex.cacheengine.NetworkSettingsManager;
import com.velledex.cacheengine.UIHelper;
import com.velledex.cacheengine.app.SimpleBaseActivity;
import com.velledex.cacheengine.manager.CacheManager;
import com.velledex.cache4.CacheAllocator;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.storage.base.StorageManager;
import com.velledex.common.cache3.CacheStoreProvider2;
import com.velledex.common.cache3.StoreFactory;
import com.velledex.core.Preferences;
import com.velledex.core.Transformer;
import com.velledex.platform.AndroidVersions;
import com.velledex.proxyserver.ProxyConnectionManager;
import com.velledex.resources.AppResources;

import java.util.Locale;

import javax.inject.Inject;

import org.slf4j.Logger;

public abstract class SimpleWifiBoostActivity extends SimpleBaseActivity {
    /**
     * Assigned at the top of onCreate, before super.onCreate, so getBaseTitle and
     * getFeatureUIConfig return a value even if called during the base class's setup.
     */
    private FeatureUIConfig.WifiBoostFeatureUIConfig featureUIConfig;

    @Override
    public String getBaseTitle() {
        return featureUIConfig.getFeatureTitle();
    }

    @Override
    public void onButtonStateChanged(boolean enableRequested) {
        // The rocker is resynced from featureManager afterwards rather than from enableRequested,
        // so it shows the state the feature manager reports, not the state the user asked for.
        featureManager.applyWifiFeatures(enableRequested, makeWifiBoostValidator(pathManager,this, featureManager));
        updateWifiBoostEnabled();
    }

    /**
     * Passes its input through unchanged except in one case: an input of true while pathManager
     * reports wifi boost unsupported shows a non-cancelable dialog and yields false. For example,
     * true on an unsupported device gives false plus the dialog, and true on a supported one gives
     * true. False always gives false without asking pathManager, because && short-circuits.
     */
    public static Transformer<Boolean,Boolean> makeWifiBoostValidator(final ProxyConnectionManager pathManager, final Activity activity, final NetworkSettingsManager settings){
        return new Transformer<Boolean,Boolean>() {
                    @Override
                    public Boolean func(Boolean in) {
                        Boolean result = in;
                        if (in && !pathManager.isWifiBoostSupported()) {
                            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
                            // The message template receives two version names from
                            // AndroidVersions: one for API level 22 and one for the running
                            // device's SDK_INT.
                            String message = String.format(activity.getString(AppResources.Strings.wifi_boost_unsupported_message),
                                    AndroidVersions.versionName(22),
                                    AndroidVersions.versionName(android.os.Build.VERSION.SDK_INT));
                            builder.setTitle(AppResources.Strings.wifi_boost_unsupported_title)
                                    .setCancelable(false)
                                    .setMessage(message)
                                    .setPositiveButton(AppResources.Strings.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            settings.applyWifiFeatures(false,null);
                                        }
                                    });
                            builder.show();
                            result = false;
                        }
                        return result;
                    }
                };
    }

    @Override
    public FeatureUIConfig.BaseFeatureUIConfig getFeatureUIConfig() {
        return featureUIConfig;
    }
	/**
	 * These fields are set by the component inject call in onCreate, which runs after
	 * super.onCreate, so they are still null during the base class's onCreate.
	 */
	@Inject
	protected CacheAllocator cacheUsage;
    @Inject
    protected StoreFactory dataUsageDataSourceFactory;
    @Inject
    protected StorageManager objectStoreManager;
    @Inject
    protected ProxyConnectionManager pathManager;
    @Inject
    protected CacheManager uiHelper;


    /**
     * Runs the UIHelper stats load; on completion, onPostExecute refreshes the session count and
     * percentage from UIHelper.
     */
    protected final class MonthlyStatsTask extends UIHelper.WifiStatsLoadTask{
        MonthlyStatsTask(Context context, Logger logger,
                         Preferences settings, StoreFactory dataUsageDataSourceFactory,
                         StorageManager objectStoreManager, CacheStoreProvider2 domainBlacklistDataSourceFactory, CacheAllocator cacheUsage) {

            super(context, logger, settings, dataUsageDataSourceFactory, objectStoreManager, domainBlacklistDataSourceFactory, false, false, cacheUsage);
				}

        @Override
        protected final void onPostExecute(Object o) {
            updateBoostedSessionCount();
            updatePerformanceIncrease();
            // boosted bytes are not refreshed here
        }
    }

    protected TextView mbBoosted, mbBoostedUnits, percentageIncrease;
    private MonthlyStatsTask monthlyStatsTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        featureUIConfig = MoboConfigInstance.get().getGlobal().getFeatureUI().getWifiBoostFeatureUI();
        super.onCreate(savedInstanceState);
        CacheEngineComponent mobolizeComponent = (CacheEngineComponent) CacheHolder.INSTANCE.getCache(
                getApplicationContext()).load();
        mobolizeComponent.inject(this);

        firstIcon.setImageResource(AppResources.Drawable.bond_wifi_wifi);
        firstIconTextSmall.setText(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.bondSessionsBoostedShort.name()));

        percentageIncrease = (TextView) findViewById(AppResources.Id.simple_wifiboost_activity_performance_percentage);
        ((TextView) findViewById(AppResources.Id.txt_boosted_by_cellular)).setText(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.bondBoostedByCellular.name()));
        mbBoosted = (TextView) findViewById(AppResources.Id.simple_wifiboost_activity_mb);
        mbBoostedUnits = (TextView) findViewById(AppResources.Id.simple_wifiboost_bytes_mb);
    }

    @Override
    public int getContentView() {
        return AppResources.Layout.simple_wifi_boost_activity;
    }

    @Override
    public void onResume(){
        super.onResume();
        // A new task is built on every resume. The stat views are filled right away below from
        // UIHelper's current values, and the session count and percentage are refreshed again when
        // this task finishes.
        monthlyStatsTask = new MonthlyStatsTask(this, LOGGER, moboSharedPrefs, dataUsageDataSourceFactory, objectStoreManager, domainBlacklistDataSourceFactory ,cacheUsage);
        monthlyStatsTask.execute();
        updateWifiBoostEnabled();
        updateBoostedSessionCount();
        updatePerformanceIncrease();
        updateMBBoosted();
	    uiHelper.requestOverlayPermission(this);
    }

    /**
     * Called from onResume and after each toggle.
     */
    private void updateWifiBoostEnabled() {
        // set rocker to reflect real state
        if (featureManager.isSecureWifiAvailable()) {
            setOnOffButtonOn();
        } else {
            setOnOffButtonOff();
        }
    }

    private void updateBoostedSessionCount(){
        firstIconTextLarge.setText(String.valueOf(UIHelper.getTotalWifiSessionsBoostedLastPeriod()));
    }

    private void updatePerformanceIncrease(){
        // Formats with one decimal and a percent sign in the default locale: 12.34 becomes
        // "12.3%", and a locale with decimal commas gives "12,3%".
        String percentage = String.format(Locale.getDefault(),"%.1f%%",UIHelper.getBoostedPerformanceIncrease());
        percentageIncrease.setText(percentage);
    }


    private void updateMBBoosted() {

        // Expects the value and unit separated by a space: "12.5 MB" splits into "12.5" and "MB".
        // A string with no space leaves arr with one element, and arr[1] then throws
        // ArrayIndexOutOfBoundsException.
        String[] arr = UIHelper.getBoostedBytesFormatted().split(" ");
        String mb = arr[0];
        String units = arr[1];
        mbBoosted.setText(mb);
        mbBoostedUnits.setText(units);
    }


	@Override
	public void onActivityResult(int requestCode, final int resultCode, Intent data) {
		// 456: request code of the draw-over-other-apps permission request
		if (requestCode == 456 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(this)) {
			uiHelper.showDevOverlay();
			uiHelper.showBandwidthOverlay();
		}
	}



}
