package com.velledex.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;

import com.velledex.cacheengine.manager.ServiceStateChecker;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Service start: a foreground start only when the state checker says the app may run one. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServiceStarterTest {

    private final List<String> starts = new ArrayList<>();

    /**
     * The overrides record which kind of start was made and return the component, so no service
     * actually starts.
     */
    private final ContextWrapper context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
        @Override
        public ComponentName startService(Intent service) {
            starts.add("normal");
            return service.getComponent();
        }

        @Override
        public ComponentName startForegroundService(Intent service) {
            starts.add("foreground");
            return service.getComponent();
        }
    };

    /**
     * performCheck does nothing; only isReady decides which kind of start is made.
     */
    private static ServiceStateChecker checker(final boolean ready) {
        return new ServiceStateChecker() {
            @Override
            public void performCheck() {
            }

            @Override
            public boolean isReady() {
                return ready;
            }
        };
    }

    @Test
    public void startsInForegroundOnlyWhenCheckerIsReady() {
        // An explicit component gives the returned name something to compare against.
        Intent intent = new Intent().setComponent(new ComponentName("com.example", "com.example.Svc"));

        // The returned name is whatever the context's start call gave back.
        assertEquals(intent.getComponent(), ServiceStarter.startServiceCompat(context, intent, checker(true)));
        ServiceStarter.startServiceCompat(context, intent, checker(false));

        // Each call makes exactly one start, in the order recorded, with no fallback to the other
        // kind.
        assertEquals(2, starts.size());
        assertEquals("foreground", starts.get(0));
        assertEquals("normal", starts.get(1));
    }
}
