/*
 * Access to the single stored Preferences object: get and getActualPreferences read it,
 * updateObject and savePreferences write it, and ValueListener instances can be attached for it.
 */
package com.velledex.accountstore;

import com.velledex.common.identity.Preferences;
import com.velledex.common.storage.base.StorageException;
import com.velledex.common.storage.base.ValueListener;
import com.velledex.q.error.WrappedException;

public interface PreferencesStore {
  /**
   * Returns the preferences object
   */
  Preferences get() throws StorageException, WrappedException;

  /**
   * Declares no checked exceptions, so ManagementConsoleManager calls it from its constructor and
   * getAgentGuid without a try block.
   */
  Preferences getActualPreferences();

  /**
   * Update preferences in the data store.
   */
  void updateObject(Preferences changedObject) throws StorageException, WrappedException;

  void savePreferences(Preferences p) throws StorageException;

  boolean loadsFromBackingStore();

  void addObjectManagerListener(ValueListener<Preferences> listener);
}
