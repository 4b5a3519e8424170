/*
 * Keeps one global Preferences object in the object database, behind a process-wide instance with
 * an init, deinit and get lifecycle. Queries ignore any matcher and pass null to the superclass,
 * and deleting is refused. Saves go through updateObject, which logs the owner GUID at debug
 * level. getActualPreferences and savePreferences adapt the checked exceptions of the base class
 * to the PreferencesStore methods.
 */
package com.velledex.common.objectstore;

import com.velledex.common.identity.Preferences;
import com.velledex.common.storage.base.StorageException;
import com.velledex.q.error.WrappedException;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.accountstore.PreferencesStore;

import org.neodatis.odb.core.query.IQuery;
import org.slf4j.Logger;

class LocalPreferencesManager extends SerialObjectManager<Preferences> implements PreferencesStore {

	private static final Logger LOGGER = LoggerFactory2.INSTANCE.getLogger(LocalPreferencesManager.class.getName());
	private static LocalPreferencesManager INSTANCE;
	
	public static synchronized LocalPreferencesManager initInstance(ODBManager odbman) {
		if (INSTANCE != null) {
			throw new IllegalStateException("Instance already initialized");
		}
		INSTANCE = new LocalPreferencesManager(odbman);
		INSTANCE.start();
		return INSTANCE;
	}
	
	public static synchronized void deinitInstance() {
		if (INSTANCE != null) {
			INSTANCE.stop();
			INSTANCE = null;
		}
	}
	
	/** @return instance */
	public static synchronized LocalPreferencesManager getInstance() {
		if (INSTANCE == null) {
			throw new IllegalStateException("Instance not initialized");
		}
		return INSTANCE;
	}
	
	public LocalPreferencesManager(ODBManager odbmanager) {
		super(Preferences.class, "PreferenceManager", odbmanager);
	}
	
	@Override
    public Preferences[] getAll(ObjectManagerMatcher<Preferences> matchObj) throws StorageException {
		// Ignores the matcher argument. Every call reads with a null matcher, so the stored
		// Preferences are returned unfiltered.
		return super.getAll(null);
    }

	@Override
	public Preferences getFirst(ObjectManagerMatcher<Preferences> matcher) throws StorageException, WrappedException {
		// Also ignores the matcher and returns what the superclass gives for a null matcher.
		return super.getFirst(null);
	}

	@Override
	public void deleteObject(Preferences pref) {
		// Always throws, so the global preferences can only be changed through updates.
		throw new UnsupportedOperationException("Can't delete global preferences.");
	}

	@Override
	public void updateObject(Preferences pref) throws StorageException, WrappedException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Save preferences Owner GUID: " + pref.ownerGuid);
		}

		super.updateObject(pref);
	}

	@Override
	public Preferences getActualPreferences() {
		try {
			return getFirst(null);
		} catch (StorageException e) {
			// Storage failures and wrapped failures both become unchecked IllegalStateException,
			// which lets this method declare no checked exceptions.
			throw new IllegalStateException(e);
		} catch (WrappedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void savePreferences(Preferences prefs) throws StorageException {
		try {
			updateObject(prefs);
		} catch (WrappedException e) {
			// A WrappedException from updateObject is reported as StorageException, with the
			// original kept as the cause.
			throw new StorageException("Existing Preferences does not exist.", e);
		}
    }

	@Override
	protected IQuery createQuery(ObjectManagerMatcher<Preferences> matcher) {
		return null;
	}
	@Override
	public Preferences get() throws StorageException, WrappedException {
		return getFirst();
	}
	@Override
	public boolean loadsFromBackingStore() {
		return true;
	}
}
