package com.velledex.cacheengine.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.velledex.agent.messaging.model.ConnectionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The network snapshot's connection type for the active network. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkStateMonitorTest {

    private static ConnectionType typeOf(int networkType) {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                networkType, 0, true, NetworkInfo.State.CONNECTED));
        return new NetworkStateMonitor(context, null).getConnectionType();
    }

    @Test
    public void connectedEthernetOrVpnIsNeitherWifiNorCellular() {
        assertEquals(ConnectionType.WIFI, typeOf(ConnectivityManager.TYPE_WIFI));
        assertEquals(ConnectionType.CELLULAR, typeOf(ConnectivityManager.TYPE_MOBILE));
        assertEquals(ConnectionType.NONE, typeOf(ConnectivityManager.TYPE_ETHERNET));
        assertEquals(ConnectionType.NONE, typeOf(ConnectivityManager.TYPE_VPN));
    }
}
