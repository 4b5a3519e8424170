/*
 * Runs the VPN permission prompt when the tunnel type is VPN. On each resume it starts the network
 * probe and, unless suppressed, calls VpnCacheFrontActivity.checkVpn, with the force_check_vpn
 * extra passed through. The prompt's result comes back through onActivityResult to
 * VpnCacheFrontActivity.onActivityResultImpl. Its return value decides whether the resume that
 * follows prompts again, because Android delivers results before onResume.
 */
package com.velledex.cacheengine.vpn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velledex.cacheengine.CacheHolder;
import com.velledex.cacheengine.manager.ServiceManagerDelegate;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.common.logging.TunnelType;
import com.velledex.core.Preferences;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.ui.R;

import javax.inject.Inject;

import org.slf4j.Logger;

public class VpnPromptActivity extends Activity {

    private static final Logger LOGGER = LoggerFactory2.INSTANCE.getLogger(VpnPromptActivity.class.getSimpleName());

    @Inject
    protected NetworkProbe clientContext;
    @Inject
    protected Preferences moboSharedPrefs;
    @Inject
    protected ServiceManagerDelegate serviceManagerState;
    private boolean isVpn = false;
    /**
     * Controls whether the next onResume may call checkVpn. It is set from onActivityResultImpl's
     * result and reset to true on every pause.
     */
    private boolean showVpnDialog = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.vpn_prompt_activity);

        CacheHolder.INSTANCE.getCache(getApplicationContext()).store(this);

        // Computed once at creation, so a later change of tunnel type is not seen by this
        // instance.
        isVpn = clientContext.getTunnelType() == TunnelType.VPN;

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LOGGER.warn("resultCode: " + resultCode);
        showVpnDialog = VpnCacheFrontActivity.onActivityResultImpl(requestCode, resultCode, data, VpnPromptActivity.this,
                moboSharedPrefs);
    }

    @Override
    public void onResume() {
        LOGGER.warn("onResume()");

        if (isVpn) {
            clientContext.start();

            if (showVpnDialog) {
                boolean isForceVpnPrompt = getIntent().getBooleanExtra("force_check_vpn", false);
                VpnCacheFrontActivity.checkVpn(VpnPromptActivity.this, moboSharedPrefs, serviceManagerState.getState(),
                        isForceVpnPrompt);
            }
        }

        super.onResume();
    }

    @Override
    public void onPause() {
        LOGGER.warn("onPause()");
        showVpnDialog = true;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
