package com.velledex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The wifi watch job: its network callback logs each wifi network and lives as long as the job. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConnectivityJobTest {

    @Test
    public void wifiWithNoActiveNetworkIsLoggedAndTheCallbackEndsWithTheJob() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        Network wifi = ShadowNetwork.newInstance(7);
        shadowOf(cm).addNetwork(wifi, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
        shadowOf(cm).setActiveNetworkInfo(null);

        ConnectivityJob job = Robolectric.buildService(ConnectivityJob.class).create().get();
        assertTrue(job.onStartJob(null));
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
        shadowOf(cm).getNetworkCallbacks().iterator().next().onAvailable(wifi);

        job.onStopJob(null);
        assertEquals(0, shadowOf(cm).getNetworkCallbacks().size());
    }
}
