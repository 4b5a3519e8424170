package com.velledex.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.TestConfigs;
import com.velledex.core.Feature;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Which features the licence state unlocks: without an active licence only the configured free
 * features, with one every displayed feature.
 */
public class LicenseFeaturesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Map<PreferenceKey, Boolean> flags = new HashMap<PreferenceKey, Boolean>();
    private Preferences prefs;

    @Before
    public void setUp() throws Exception {
        // safeweb is the only free feature in this config.
        TestConfigs.prepare(tmp.getRoot(), "global:\n  managementConsoleOwnerGuid: owner-1\n"
                + "  billingConfig:\n    freeFeatures: [safeweb]\n");
        // getBoolean reads the flags map, and an unset key gives false. getStringSet is always
        // empty, and any other preference call throws so the test fails on it.
        prefs = (Preferences) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Preferences.class},
                (p, method, args) -> {
                    if (method.getName().equals("getBoolean")) {
                        return Boolean.TRUE.equals(flags.get(args[0]));
                    }
                    if (method.getName().equals("getStringSet")) {
                        return Collections.<String>emptySet();
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
    }

    @After
    public void tearDown() {
        // The config is static, so it is cleared for the next test.
        MoboConfigInstance.reset();
    }

    @Test
    public void withoutLicenceOnlyFreeFeaturesAreEnabled() {
        assertEquals(EnumSet.of(Feature.SAFEWEB), LicenseFeatures.getEnabledFeatures(prefs));
        // This depends only on the config: some features lie outside the free list.
        assertTrue(LicenseFeatures.hasPaidFeatures());

        // the user setting alone does not switch on a paid feature
        flags.put(PreferenceKey.DOUBLE_TAP, true);
        assertFalse(LicenseFeatures.isDoubleTapEnabled(prefs));
        assertFalse(LicenseFeatures.areAllFeaturesEnabled(prefs));
    }

    @Test
    public void activeLicenceEnablesEveryDisplayedFeature() {
        flags.put(PreferenceKey.LICENSE_ACTIVE, true);
        flags.put(PreferenceKey.DOUBLE_TAP, true);

        // With a licence every feature is enabled, whatever the free list holds.
        assertEquals(EnumSet.allOf(Feature.class), LicenseFeatures.getEnabledFeatures(prefs));
        assertTrue(LicenseFeatures.isDoubleTapEnabled(prefs));
        assertTrue(LicenseFeatures.areAllFeaturesEnabled(prefs));
    }
}
