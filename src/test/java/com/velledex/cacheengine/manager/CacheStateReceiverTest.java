package com.velledex.cacheengine.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import com.velledex.cacheengine.vpn.ShadowMultiDex;
import com.velledex.notify.AppIdentity;
import com.velledex.notify.BroadcastNotifier;

/**
 * Commands and state changes broadcast in the app reach the service or screen that registered the
 * receiver.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMultiDex.class)
public class CacheStateReceiverTest {
    private final List<String> calls = new ArrayList<String>();

    private final CommandCallback callback = new CommandCallback() {
        @Override
        public void onCommand(Context context, int command, int intArg, String stringArg) {
            calls.add("command " + command + " " + intArg + " " + stringArg);
        }

        @Override
        public void onStateChanged(Context context, int state) {
            calls.add("state " + state);
        }
    };

    @Test
    public void routesCommandsAndStatesAndIgnoresOtherActions() {
        final Context context = RuntimeEnvironment.getApplication();
        final CacheStateReceiver receiver = new CacheStateReceiver(callback);
        context.registerReceiver(receiver, receiver.stateFilter);
        context.sendBroadcast(new Intent("com.velledex.cacheengine.ACTION_COMMAND")
                .putExtra("command", 111).putExtra("int", 2).putExtra("string", "vpn"));
        context.sendBroadcast(new Intent("com.velledex.cacheengine.STATE_CHANGE").putExtra("state", 4));
        context.sendBroadcast(new Intent("com.velledex.cacheengine.OTHER"));
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        // the started app broadcasts commands of its own; ours arrive first, in order, and the
        // other action reaches no callback
        assertEquals(java.util.Arrays.asList("command 111 2 vpn", "state 4"), calls.subList(0, 2));
        assertFalse(calls.contains("command 500 0 null"));
    }

    @Test
    public void blockedTrafficNotificationGoesToTheAppsOwnPackageOnly() {
        final Context context = RuntimeEnvironment.getApplication();
        final List<Intent> received = new ArrayList<Intent>();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("com.example.owner.EVENT"));
        new BroadcastNotifier(context).notify("com.example.owner.EVENT",
                new AppIdentity("com.example.browser", "Browser", "blocked.example"));
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
        assertEquals("blocked.example", received.get(0).getStringExtra("domain"));
        assertEquals(context.getPackageName(), received.get(0).getPackage());
    }
}
