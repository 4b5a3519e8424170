/*
 * Drives the safe web screen: on create it reads the global and safe web UI configs, wires the
 * on/off button and, when the Akamai web API is not used, shrinks the embedded preference fragment
 * to 70 dp. Toggling the button writes the safe DNS and blacklist flags through
 * onButtonStateChanged. Each onResume resyncs the button with the protection state. It then
 * refreshes the blocked-items count, either from a background Akamai task or from a local count,
 * and shows the number of requests scanned over the last 30 days.
 */
package com.velledex.cacheengine.app.safeweb;

import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velledex.cacheengine.UIHelper;
import com.velledex.cacheengine.app.SimpleBaseActivity;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.core.AbstractStatsCollector;
import com.velledex.core.Callback;
import com.velledex.core.PreferenceKey;
import com.velledex.resources.AppResources;
import com.velledex.network.rules.AkamaiWebApi;
import com.velledex.network.rules.BlockedCountTask;

import java.text.DecimalFormat;

public abstract class SimpleSafeWebActivity extends SimpleBaseActivity {
    /**
     * Window in days passed to getRequestsScanned when filling the first icon's large text.
     */
    private final static int STATISTIC_DAYS = 30;
    /**
     * Shows the blocked-items count, written on the UI thread either directly or through
     * runOnUiThread from the background task.
     */
    TextView itemsBlocked;

    private GlobalConfig config;
    private AkamaiWebApi akamaiWebApi;
    private FeatureUIConfig.SafeWebFeatureUIConfig featureUIConfig;

    @Override
    public int getContentView() {
        return AppResources.Layout.simple_safe_web_activity;
    }

    @Override
    public String getBaseTitle() {
        return featureUIConfig.getFeatureTitle();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both configs are read before super.onCreate so that getBaseTitle and getFeatureUIConfig,
        // which return featureUIConfig, have a value from here on.
        this.config = MoboConfigInstance.get().getGlobal();
        this.featureUIConfig = this.config.getFeatureUI().getSafeWebFeatureUI();

        super.onCreate(savedInstanceState);
        itemsBlocked = (TextView) findViewById(AppResources.Id.simple_safe_web_activity_textview_big);

        ((TextView) findViewById(AppResources.Id.items_blocked_text))
                .setText(featureUIConfig.getItemsBlockedSuffix());

        firstIcon.setImageResource(AppResources.Drawable.safe_web_files);
        onOffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Turning off goes through the off alert; turning on skips any dialog by calling
                // buttonOnListener with BUTTON_POSITIVE, so its check passes.
                if (buttonOn) {
                    showOffAlert();
                } else {
                    buttonOnListener.onClick(null, DialogInterface.BUTTON_POSITIVE);
                }
            }
        });
        this.akamaiWebApi = new AkamaiWebApi(this.config.getAkamaiWebApi());
        if (!this.config.isUseAkamaiWebApi()) {
            Fragment prefFragment = getFragmentManager()
                    .findFragmentById(AppResources.Id.simple_safe_web_preference_fragment_id);
            if (prefFragment != null) {
                ViewGroup.LayoutParams params = prefFragment.getView().getLayoutParams();
                // 70 dp converted to pixels for the current screen density, e.g. 140 px at density
                // 2.0.
                params.height = (int) TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP, 70, getResources().getDisplayMetrics());
                prefFragment.getView().setLayoutParams(params);
            }
        }
    }

    protected DialogInterface.OnClickListener buttonOnListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int button) {
            // Only BUTTON_POSITIVE turns the button on and applies the new state; any other button
            // leaves everything unchanged.
            if (button == DialogInterface.BUTTON_POSITIVE) {
                setOnOffButtonOn();
                onButtonStateChanged(buttonOn);
            }
        }
    };

    @Override
    public void onButtonStateChanged(boolean isButtonOnNow) {
        // Turning off clears both the safe DNS and blacklist flags; turning on sets each only when
        // its config reports it available, so an unavailable feature keeps whatever value it had.
        if (!isButtonOnNow) {
            featureManager.settingsStore.setBoolean(PreferenceKey.DNS_USE_SAFE_DNS, false);
            featureManager.settingsStore.setBoolean(PreferenceKey.BLACKLIST_ENABLED, false);
        } else {
            // Prefers the feature manager's config and falls back to the shared instance when it
            // is null.
            GlobalConfig config = featureManager.globalConfig != null ? featureManager.globalConfig :
                    MoboConfigInstance.get().getGlobal();
            if (config.getDns().isAvailable()) {
                featureManager.settingsStore.setBoolean(PreferenceKey.DNS_USE_SAFE_DNS, true);
            }
            if (config.getBlacklistConfig().isAvailable()) {
                featureManager.settingsStore.setBoolean(PreferenceKey.BLACKLIST_ENABLED, true);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        updateWebLevelEnabled();

        // In Akamai mode the count comes from a network task on its own thread; the callback casts
        // its data to Integer and posts the text to the UI thread, since views may only be touched
        // there.
        if (this.config.isUseAkamaiWebApi()) {
            BlockedCountTask blockedCountTask = new BlockedCountTask(this.akamaiWebApi, this.jsonParser, new Callback() {
                @Override
                public void callback(final Object data) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            itemsBlocked.setText(String.valueOf((Integer) data));
                        }
                    });
                }
            });
            new Thread(blockedCountTask).start();
        } else {
            itemsBlocked.setText(UIHelper.getMaliciousSitesBlocked());
        }

        // Groups thousands, e.g. 1234567 becomes 1,234,567.
        DecimalFormat formatter = new DecimalFormat("#,###");
        AbstractStatsCollector statsCollector = UIHelper.createWifiReport(getApplicationContext(), moboSharedPrefs,
                dataUsageDataSourceFactory, domainBlacklistDataSourceFactory, objectStoreManager, cacheUsage);
        firstIconTextLarge.setText(
                formatter.format(statsCollector.getRequestsScanned(STATISTIC_DAYS)));
        firstIconTextSmall.setText(LocalizedTextConfig.get(
                LocalizedTextConfig.CustomizableStrings.itemsScannedSuffix.name()));
    }

    /**
     * Called on every resume so the button matches featureManager.isProtectionEnabled each time
     * the screen returns.
     */
    private void updateWebLevelEnabled() {
        if (featureManager.isProtectionEnabled()) {
            setOnOffButtonOn();
        } else {
            setOnOffButtonOff();
        }
    }

    @Override
    public FeatureUIConfig.BaseFeatureUIConfig getFeatureUIConfig() {
        return featureUIConfig;
    }
}
