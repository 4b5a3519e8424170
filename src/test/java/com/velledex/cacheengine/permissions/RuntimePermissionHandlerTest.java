package com.velledex.cacheengine.permissions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.velledex.cacheengine.app.ScreenGraph;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Covers how requests are grouped under one id, how duplicates are held back, and how location
 * results are treated.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RuntimePermissionHandlerTest {

    private Application app;
    private RuntimePermissionHandler checker;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        ScreenGraph.loadConfig(tmp.getRoot());
        app = RuntimeEnvironment.getApplication();
        checker = new RuntimePermissionHandler(app);
        // The registry is a shared singleton and must start empty in each test.
        PendingPermissionRegistry.INSTANCE.pendingHandlers.clear();
    }

    @Test
    public void requestRegistersHandlersUnderOneIdAndOpensTheRequestScreen() {
        PermissionHandler phone = new PermissionHandler();
        PermissionHandler location = new PermissionHandler();
        // A LinkedHashMap keeps insertion order, which the "permission" extra is checked against.
        Map<String, PermissionHandler> wanted = new LinkedHashMap<>();
        wanted.put(Manifest.permission.READ_PHONE_STATE, phone);
        wanted.put(Manifest.permission.ACCESS_FINE_LOCATION, location);

        checker.requestPermissions(PendingPermissionRegistry.INSTANCE, wanted);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionRequestActivity.class.getName(), started.getComponent().getClassName());
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION},
                started.getStringArrayExtra("permission"));
        // -1 only comes back if the extra is missing, and no handlers are registered under it.
        int requestId = started.getIntExtra("requestId", -1);
        assertEquals(Arrays.asList(phone, location), PendingPermissionRegistry.INSTANCE.pendingHandlers.get(requestId));
        // Each handler is told the permission it was registered for.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, location.getRequestedPermission());
        assertTrue(PendingPermissionRegistry.INSTANCE.hasPendingPermission(Manifest.permission.READ_PHONE_STATE));
    }

    @Test
    public void aPendingPermissionIsNotAskedForAgainUntilItsResultIsTaken() {
        checker.requestPermissions(PendingPermissionRegistry.INSTANCE,
                Collections.singletonMap(Manifest.permission.READ_PHONE_STATE, new PermissionHandler()));
        int requestId = shadowOf(app).getNextStartedActivity().getIntExtra("requestId", -1);

        PermissionHandler second = new PermissionHandler();
        checker.requestPermissions(PendingPermissionRegistry.INSTANCE,
                Collections.singletonMap(Manifest.permission.READ_PHONE_STATE, second));
        // A second request for a permission still pending opens no screen and leaves its handler
        // unassigned.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(second.getRequestedPermission());

        // Taking the handlers out by id is what clears the pending state.
        assertEquals(1, PendingPermissionRegistry.INSTANCE.removePendingHandlers(requestId).size());
        assertFalse(PendingPermissionRegistry.INSTANCE.hasPendingPermission(Manifest.permission.READ_PHONE_STATE));
        checker.requestPermissions(PendingPermissionRegistry.INSTANCE,
                Collections.singletonMap(Manifest.permission.READ_PHONE_STATE, second));
        // The held-back request used no id, so the next opened screen gets the previous id plus
        // one.
        assertEquals(requestId + 1, shadowOf(app).getNextStartedActivity().getIntExtra("requestId", -1));
    }

    @Test
    public void coarseLocationCountsAsGrantedOnlyWithBackgroundLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Coarse location alone is reported as not granted.
        assertFalse(checker.isGranted(Manifest.permission.ACCESS_COARSE_LOCATION));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        assertTrue(checker.isGranted(Manifest.permission.ACCESS_COARSE_LOCATION));
        assertFalse(checker.isGranted(Manifest.permission.READ_PHONE_STATE));
    }

    @Test
    public void deniedCoarseLocationIsRecordedAndOpensTheAppSettings() {
        Preferences prefs = ScreenGraph.preferences(app, "perm-test");
        LocationPermissionHandler handler = new LocationPermissionHandler(app, prefs);
        // The request id must equal the one passed with the result below.
        handler.setRequestId(4);
        handler.setRequestedPermission(Manifest.permission.ACCESS_COARSE_LOCATION);

        handler.onPermissionResult(4, Manifest.permission.ACCESS_COARSE_LOCATION, PackageManager.PERMISSION_DENIED);

        assertTrue(prefs.getBoolean(PreferenceKey.COARSE_LOCATION_PERMISSION_DENIED));
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen is addressed with a "package:" URI built from this app's package
        // name.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }
}
