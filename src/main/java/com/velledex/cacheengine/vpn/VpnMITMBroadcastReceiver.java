/*
 * Answers the detection callback inherited from MITMBroadcastReceiver by logging it and opening
 * MITMWarningActivity with the SSID taken from the incoming intent.
 */
package com.velledex.cacheengine.vpn;

import android.content.Context;
import android.content.Intent;

import com.velledex.cacheengine.ui.mitm.MITMWarningActivity;
import com.velledex.common.billing.mmc.MmcCommunications;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.mitm.MITMBroadcastReceiver;

import org.slf4j.Logger;

public class VpnMITMBroadcastReceiver extends MITMBroadcastReceiver {

    protected static final Logger logger = LoggerFactory2.INSTANCE.getLogger(VpnMITMBroadcastReceiver.class.getSimpleName());

    /**
     * This is called when a Man-in-the-Middle attack is detected
     */
    @Override
    public final void onMitmDetected(Context context, Intent intent) {
        logger.warn("VpnMITMBroadcastReceiver detected intent");
        // getStringExtra yields null when the extra is absent, and that null is passed on
        // unchanged.
        String ssid = intent.getStringExtra(MmcCommunications.SSID_KEY);

        Intent i = new Intent(context, MITMWarningActivity.class);
        // NEW_TASK lets the launch work when the given context is not an activity. SINGLE_TOP
        // reuses a warning screen already on top instead of stacking another.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra(MmcCommunications.SSID_KEY, ssid);
        context.startActivity(i);
    }

}
