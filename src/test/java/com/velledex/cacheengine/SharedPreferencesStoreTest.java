package com.velledex.cacheengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.velledex.core.PreferenceKey;
import com.velledex.core.PreferenceValue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SharedPreferencesStoreTest {

    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("store-test", Context.MODE_PRIVATE);
    private final SharedPreferencesStore store = new SharedPreferencesStore(prefs);

    @Test
    public void putAllWritesEachTypedValueAndReadsItBack() {
        Map<String, PreferenceValue> values = new HashMap<>();
        values.put("flag", new PreferenceValue(true));
        values.put("count", new PreferenceValue(7));
        values.put("bytes", new PreferenceValue(1L << 40));
        values.put("name", new PreferenceValue("proxy"));
        values.put("hosts", new PreferenceValue(Collections.singleton("a.example")));

        assertTrue(store.putAll(values));

        assertTrue(store.getBoolean("flag", false));
        assertEquals(7, store.getInt("count", 0));
        assertEquals(1L << 40, store.getLong("bytes", 0));
        assertEquals("proxy", prefs.getString("name", null));
        assertEquals(Collections.singleton("a.example"), store.getStringSet("hosts", null));
        assertTrue(store.contains("count"));
        store.remove2("count");
        assertFalse(store.contains("count"));
    }

    @Test
    public void editorRemovalReachesTheStoreOnCommit() {
        assertTrue(new BufferedPreferencesEditor(store).putInt("cafe", 3).commit());
        assertTrue(store.contains("cafe"));
        assertTrue(new BufferedPreferencesEditor(store).remove("cafe").commit());
        assertFalse(store.contains("cafe"));
    }

    @Test
    public void redirectingStateIsVirtualAndRefusesReadsAndWrites() {
        String key = PreferenceKey.NETWORK_TRAFFIC_REDIRECTING_STATE.key;
        try {
            store.getString(key, null);
            fail("read of the virtual key");
        } catch (IllegalArgumentException expected) {
        }
        try {
            store.putString2(key, "on");
            fail("write of the virtual key");
        } catch (IllegalArgumentException expected) {
        }
        assertFalse(prefs.contains(key));
    }
}
