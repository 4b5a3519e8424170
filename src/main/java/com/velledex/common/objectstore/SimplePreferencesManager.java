/*
 * Keeps one in-memory Preferences object behind a lock, loaded from and saved to a backing store,
 * and exposes it through an object-manager style interface. init or getActualPreferences reads it
 * from the store. updateObject and savePreferences replace it with a clone and write it back, and
 * updateObject also notifies registered listeners. Create and delete are refused, and getAll
 * returns either one clone or an empty array.
 */
package com.velledex.common.objectstore;

import com.velledex.common.storage.base.StorageException;
import com.velledex.common.storage.base.ValueListener;
import com.velledex.common.identity.Preferences;
import com.velledex.q.error.LoadException;
import com.velledex.q.error.WrappedException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SimplePreferencesManager implements com.velledex.accountstore.PreferencesStore {
    
    /**
     * Null until init or getActualPreferences loads it; getFirst and updateObject throw
     * WrappedException while it is null.
     */
    private Preferences preferences;
    private final Object lock = new Object();
    private final List<ValueListener<Preferences>> listeners = new ArrayList<ValueListener<Preferences>>();
    private final PreferencesStore backingStore;
    
    public SimplePreferencesManager(final PreferencesStore backingStore) {
        this.backingStore = backingStore;
    }
    
    /**
     * Returns the cached instance itself, not a copy, through getFirst.
     */
    public Preferences get() throws StorageException, WrappedException {
        return getFirst();
    }
    
    public Preferences[] getAll() throws StorageException {
        synchronized (lock) {
            if (preferences != null) {
                // A clone, so edits by the caller reach the cache only through updateObject or
                // savePreferences.
                return new Preferences[] {(Preferences)preferences.clone()};
            } else {
                return new Preferences[0];
            }
        }
    }
    
    public Preferences getFirst() throws StorageException, WrappedException {
        synchronized (lock) {
            if (preferences == null) {
                throw new WrappedException();
            } else {
                return preferences;
            }
        }
    }
    
    public void createObject(Preferences object) throws StorageException,
                            LoadException {
        throw new UnsupportedOperationException("Can't create global preferences.");
    }
    
    public void deleteObject(Preferences object) throws StorageException,
                            WrappedException {
        throw new UnsupportedOperationException("Can't delete global preferences.");
    }
    
    public void updateObject(Preferences object) throws StorageException, WrappedException {
        synchronized (lock) {
            if (preferences == null) {
                throw new WrappedException();
            } else {
                // The clone replaces the cache before the write, so if writeToFile throws
                // StorageException the cache already holds the new value and listeners are not
                // called.
                this.preferences = (Preferences)object.clone();
                this.writeToFile();
                
                for (ValueListener<Preferences> listener : listeners) {
                    // Listeners get the caller's object, in registration order, while the lock is
                    // held.
                    listener.onValue(object);
                }
            }
        }
    }
    
    public void addObjectManagerListener(ValueListener<Preferences> listener) {
        synchronized (lock) {
            listeners.add(listener);
        }
    }
    
    
    public Preferences getActualPreferences() {
        synchronized (lock) {
            try {
                // Reloads from the backing store on every call, replacing the cache; a
                // StorageException becomes an IllegalStateException.
                this.readFromFile();
            } catch (StorageException e) {
                throw new IllegalStateException(e);
            }
            return (Preferences)preferences.clone();
        }
    }
    
    public void savePreferences(Preferences newPrefs) throws StorageException {
        synchronized (lock) {
            // Works even when nothing was loaded, and notifies no listeners.
            this.preferences = (Preferences)newPrefs.clone();
            this.writeToFile();
        }
    }
    
    private void writeToFile() throws StorageException {
        try {
            this.backingStore.save(preferences);
        } catch (IOException ioe) {
            throw new StorageException(ioe);
        }
    }

    
    private void readFromFile() throws StorageException {
        try {
            this.preferences = this.backingStore.load();
        } catch (IOException ioe) {
            throw new StorageException(ioe);
        }
    }
    
    public void init() throws StorageException, IOException {
        // Runs without the lock and lets an IOException from the store through unwrapped.
        this.preferences = backingStore.load();
    }

    @Override
    public boolean loadsFromBackingStore() {
        return false;
    }
}
