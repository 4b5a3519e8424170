package com.velledex.common.cache2;

import com.velledex.accountstore.PreferencesStore;
import com.velledex.common.storage.base.StorageException;
import com.velledex.common.identity.Preferences;
import com.velledex.q.error.WrappedException;

/**
 * An implementation of a value that is backed by a {@linkplain com.velledex.accountstore.PreferencesStore}.
 */
public class BackingStoreValue implements BackedValue {
    private final PreferencesStore store;
    /**
     * Null until refresh is called; after that, getValue always returns this snapshot and no
     * longer reads the store.
     */
    private Preferences cachedValue = null;

    /**
     * Constructs a BackingStoreValue
     *
     * @param store The backing store from which the value should be loaded.
     */
    public BackingStoreValue(PreferencesStore store) {
        this.store = store;
    }

    /** {@inheritDoc} */
    @Override
    public final boolean isBackedByStore() {
        return this.store.loadsFromBackingStore();
    }

    /** {@inheritDoc} */
    @Override
    public final synchronized Preferences getValue()
            throws StorageException, WrappedException {
        // Before the first refresh, every call reads the store again.
        if (this.cachedValue != null) {
            // if there is a refreshed value, return that first
            return this.cachedValue;
        }
        // otherwise call down on get() of the backing store
        return this.store.get();
    }

    /** {@inheritDoc} */
    @Override
    public final synchronized void refresh()
            throws StorageException, WrappedException {
        // reload settings from backing store
        this.cachedValue = this.store.get();
    }
}
