package com.velledex.cacheengine.permissions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.velledex.cacheengine.CacheAccessor;
import com.velledex.cacheengine.CacheHolder;
import com.velledex.cacheengine.InjectionComponent;
import com.velledex.cacheengine.SimplePermissionRequestActivity;
import com.velledex.cacheengine.app.ScreenGraph;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PermissionRequestActivityTest {

    private Preferences prefs;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        ScreenGraph.loadConfig(tmp.getRoot());
        Application app = RuntimeEnvironment.getApplication();
        prefs = ScreenGraph.preferences(app, "request-test");
        // The graph hands the activity its settings store; every other member is unused here.
        final Object component = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{InjectionComponent.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("injectPermissionRequestActivity")) {
                        ((PermissionRequestActivity) args[0]).preferences = prefs;
                    }
                    return null;
                });
        CacheHolder.INSTANCE.setCache(new CacheAccessor() {
            @Override
            public void store(Object object) {
            }

            @Override
            public Object load() {
                return component;
            }
        });
        PendingPermissionRegistry.INSTANCE.pendingHandlers.clear();
    }

    @Test
    public void resultGoesToTheRegisteredHandlerAndMarksThePromptDone() {
        final List<Integer> results = new ArrayList<>();
        PermissionHandler handler = new PermissionResultHandler(new PermissionResultHandler.PermissionResultCallback() {
            @Override
            public void callback(PermissionResultHandler.PermissionResult result) {
                results.add(result.result);
            }
        });
        handler.setRequestedPermission(Manifest.permission.READ_PHONE_STATE);
        PendingPermissionRegistry.INSTANCE.pendingHandlers.put(7, new ArrayList<>(Collections.singletonList(handler)));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PermissionRequestActivity.class).putExtra("requestId", 7);
        PermissionRequestActivity activity = Robolectric.buildActivity(PermissionRequestActivity.class, intent).setup().get();
        assertFalse(PendingPermissionRegistry.INSTANCE.hasPendingPermission(Manifest.permission.READ_PHONE_STATE));

        activity.onRequestPermissionsResult(7, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_DENIED});

        assertEquals(Collections.singletonList(PackageManager.PERMISSION_DENIED), results);
        assertTrue(prefs.getBoolean(PreferenceKey.USER_HAS_BEEN_PROMPTED_FOR_READ_PHONE_STATE_PERM));
        assertTrue(prefs.getBoolean(PreferenceKey.READ_PHONE_STATE_PROMPTED));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aResultForAnotherRequestIsIgnored() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PermissionRequestActivity.class).putExtra("requestId", 8);
        PermissionRequestActivity activity = Robolectric.buildActivity(PermissionRequestActivity.class, intent).setup().get();

        activity.onRequestPermissionsResult(9, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_DENIED});

        assertFalse(prefs.getBoolean(PreferenceKey.READ_PHONE_STATE_PROMPTED));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theWifiBoostScanScreenAsksForThePermissionItWasGiven() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SimplePermissionRequestActivity.class)
                .putExtra("permission", Manifest.permission.ACCESS_COARSE_LOCATION).putExtra("requestId", 5);
        SimplePermissionRequestActivity activity = Robolectric.buildActivity(SimplePermissionRequestActivity.class, intent).setup().get();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, request.requestedPermissions);
        assertEquals(5, request.requestCode);
    }
}
