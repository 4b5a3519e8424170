/*
 * Routes broadcasts with the MITM-detected action string to the abstract onMitmDetected hook that
 * subclasses implement and ignores all other actions. MitmNetworkResponder sends this same action.
 */
package com.velledex.mitm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velledex.androidproxylib.ConnectivityProxyMethod;
import com.velledex.core.logging.LoggerFactory2;

import org.slf4j.Logger;

public abstract class MITMBroadcastReceiver extends BroadcastReceiver {

    private static final Logger logger = LoggerFactory2.INSTANCE.getLogger(ConnectivityProxyMethod.class.getSimpleName());


    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The comparison is exact, so any other action string does nothing.
        if (intent.getAction().equals("com.mobolize.mitm.MITM_Detected")) {
            onMitmDetected(context, intent);
        }
    }


    public abstract void onMitmDetected(final Context context, final Intent intent);

}
