/*
 * Collects SharedPreferences edits in memory and sends them to a PreferenceStore only when apply()
 * or commit() runs. Puts go into a key-to-PreferenceValue map and removals into a key set. Both
 * flush methods first remove every key in the set through remove2, then write the whole map with
 * one putAll call, and finally empty both buffers so the editor can be reused.
 */
package com.velledex.cacheengine;

import android.content.SharedPreferences;

import com.velledex.core.PreferenceStore;
import com.velledex.core.PreferenceValue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Buffered implementation of {@link SharedPreferences.Editor} that writes the pending values to the
 * underlying {@link PreferenceStore} in one call.
 */
public final class BufferedPreferencesEditor implements SharedPreferences.Editor {
    private final PreferenceStore backend;
    /**
     * Keyed by preference name, so a second put of the same key before flushing replaces the first
     * value, whatever its type.
     */
    private final Map<String, PreferenceValue> pendingValues = new HashMap<String, PreferenceValue>();
    /**
     * apply() and commit() remove these keys from the backend before writing pendingValues, so a
     * put of the same key wins.
     */
    private final Set<String> pendingRemovals = new HashSet<String>();

    public BufferedPreferencesEditor(PreferenceStore backend) {
        this.backend = backend;
    }

    @Override
    public final void apply() {
        // Same sequence as commit(), but the boolean from putAll is dropped; the finally block
        // empties both buffers even when remove2 or putAll throws, so a failed flush is not
        // repeated by a later call.
        try {
            // Because removals always run before putAll, call order does not matter: remove("a")
            // then putInt("a", 1), or the reverse, both leave a = 1 in the store.
            for (String key : pendingRemovals) {
                backend.remove2(key);
            }
            backend.putAll(pendingValues);
        } finally {
            pendingValues.clear();
            pendingRemovals.clear();
        }
    }

    @Override
    public final SharedPreferences.Editor clear() {
        // Discards only this editor's buffered puts and removals; no call reaches the backend.
        pendingValues.clear();
        pendingRemovals.clear();
        return this;
    }

    @Override
    public final boolean commit() {
        try {
            for (String key : pendingRemovals) {
                backend.remove2(key);
            }
            // The result is whatever putAll returns; the remove2 calls have no effect on it.
            return backend.putAll(pendingValues);
        } finally {
            pendingValues.clear();
            pendingRemovals.clear();
        }
    }

    @Override
    public final SharedPreferences.Editor putBoolean(String key, boolean value) {
        pendingValues.put(key, new PreferenceValue(value));
        return this;
    }

    @Override
    public final SharedPreferences.Editor putFloat(String key, float value) {
        pendingValues.put(key, new PreferenceValue(value));
        return this;
    }

    @Override
    public final SharedPreferences.Editor putInt(String key, int value) {
        pendingValues.put(key, new PreferenceValue(value));
        return this;
    }

    @Override
    public final SharedPreferences.Editor putLong(String key, long value) {
        pendingValues.put(key, new PreferenceValue(value));
        return this;
    }

    @Override
    public final SharedPreferences.Editor putString(String key, String value) {
        pendingValues.put(key, new PreferenceValue(value));
        return this;
    }

    @Override
    public final SharedPreferences.Editor putStringSet(String key, Set<String> values) {
        pendingValues.put(key, new PreferenceValue(values));
        return this;
    }

    @Override
    public final SharedPreferences.Editor remove(String key) {
        pendingRemovals.add(key);
        return this;
    }
}
