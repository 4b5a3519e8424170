/*
 * Acts on MITM outcomes from MitmDetector in two ways. onDisallowed cuts the device off its
 * current Wi-Fi network. markAwaitingResponse broadcasts the MITM-detected intent to the app's own
 * package, where MITMBroadcastReceiver subclasses receive it. The log it writes to comes from the
 * superclass.
 */
package com.velledex.mitm;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.velledex.cache4.AgentSettings;
import com.velledex.common.billing.mmc.MmcCommunications;
import com.velledex.platform.BroadcastHelper;
import com.velledex.f.mitm.MitmDetector;

public final class MitmNetworkResponder
        extends MitmDetector {

    private final Context context;
    /**
     * Only its host value is used, and it is sent as the broadcast's SSID extra.
     */
    private final AgentSettings identity;


    public MitmNetworkResponder(Context context,
                                AgentSettings identity) {
        this.context = context;
        this.identity = identity;
    }


    @Override
    public final void onDisallowed() {
        log.warn("MITM disconnectFromNetWork");
        WifiManager mW = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = mW.getConnectionInfo();
        // Every failure is logged and swallowed, so this method never throws to the detector.
        try {
            // It first tries to disable the currently connected network by its id; if that returns
            // false it falls back to a plain disconnect, and a second failure is only logged.
            boolean success = mW.disableNetwork(wifiInfo
                    .getNetworkId());
            if (!success) {
                log.warn("can't diableNetwork");
                success = mW.disconnect();
                if (!success) {
                    log.warn("can't disconnect");
                }
            }
        } catch (Exception e) {
            log.warn("remove network exception: ", e);
        }
    }


    @Override
    public final void markAwaitingResponse() {
        // The superclass runs before the broadcast, so its state is updated before any receiver
        // reacts.
        super.markAwaitingResponse();
        log.warn("MITM notifyingMITMDetected");
        final Intent intent = new Intent("com.mobolize.mitm.MITM_Detected");
        intent.putExtra(MmcCommunications.SSID_KEY, identity.getHost());
        BroadcastHelper.broadcastToPackage(context, intent);
    }


}
