/*
 * VPN variant of the data saver screen: its cache front link points to VpnCacheFrontActivity,
 * settings open VpnSettingsActivity, and each resume calls VpnChecks.ensureVpnRunning after the
 * base class resume.
 */
package com.velledex.cacheengine.vpn;

import android.content.Intent;

import com.velledex.cacheengine.app.datasaver.SimpleDataSaverActivity;

public class VpnSimpleDataSaverActivity extends SimpleDataSaverActivity {
    @Override
    public Class<?> getCacheFrontActivity() {
       return VpnCacheFrontActivity.class;
    }

    @Override
    public void startSettingsActivity() {
        Intent intent = new Intent(this, com.velledex.cacheengine.vpn.VpnSettingsActivity.class);
        this.startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        VpnChecks.ensureVpnRunning(this, serviceManagerState, moboSharedPrefs, platformRestrictions, clientContext);
    }
}
