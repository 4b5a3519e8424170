/*
 * VPN variant of the secure Wi-Fi screen: settings open VpnSettingsActivity, and each resume calls
 * VpnChecks.ensureVpnRunning after the base class resume.
 */
package com.velledex.cacheengine.vpn;

import android.content.Intent;

import com.velledex.cacheengine.app.securewifi.SimpleSecureWifiActivity;

public class VpnSimpleSecureWifiActivity extends SimpleSecureWifiActivity {

    public void startSettingsActivity() {
        Intent intent = new Intent(this, VpnSettingsActivity.class);
        this.startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        VpnChecks.ensureVpnRunning(this, serviceManagerState, moboSharedPrefs, platformRestrictions, clientContext);
    }
}
