/*
 * Adapts the Android SharedPreferences interface onto a PreferenceStore. Each typed getter and
 * contains() forwards its key and default straight to the injected store. Writes go through a
 * BufferedPreferencesEditor, created by each edit() call, which pushes its changes to the same
 * store.
 */
package com.velledex.cacheengine;

import android.content.SharedPreferences;

import com.velledex.core.CachedPreferences;
import com.velledex.core.PreferenceStore;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

/** A {@link SharedPreferences} implementation backed by {@link PreferenceStore}. */
public final class BackedSharedPreferences implements SharedPreferences {
    private final PreferenceStore backend;

    /**
     * The injected CachedPreferences is kept as the PreferenceStore it extends, and only the store
     * interface is used afterwards.
     */
    @Inject
    public BackedSharedPreferences(CachedPreferences backend) {
        this.backend = backend;
    }

    @Override
    public final boolean contains(String key) {
        return backend.contains(key);
    }

    @Override
    public final Editor edit() {
        // Each call returns a new editor with empty buffers, so changes staged in one editor are
        // not visible to another until it applies or commits.
        return new BufferedPreferencesEditor(backend);
    }

    @Override
    public final Map<String, ?> getAll() {
        return new HashMap<String, Object>();
    }

    @Override
    public final boolean getBoolean(String key, boolean defValue) {
        // The default is passed through unchanged, so the backend decides what a missing key
        // yields.
        return backend.getBoolean(key, defValue);
    }

    @Override
    public final float getFloat(String key, float defValue) {
        return backend.getFloat(key, defValue);
    }

    @Override
    public final int getInt(String key, int defValue) {
        return backend.getInt(key, defValue);
    }

    @Override
    public final long getLong(String key, long defValue) {
        return backend.getLong(key, defValue);
    }

    @Override
    public final String getString(String key, String defValue) {
        return backend.getString(key, defValue);
    }

    @Override
    public final Set<String> getStringSet(String key, Set<String> defValues) {
        return backend.getStringSet(key, defValues);
    }

    @Override
    public final void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        // ignore
    }

    @Override
    public final void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        // ignore
    }
}
