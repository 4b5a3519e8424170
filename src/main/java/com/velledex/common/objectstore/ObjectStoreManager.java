/*
 * Sets up the object database behind the storage layer and hands out access to it. initialize
 * opens the shared ODB through OdbMainInstance, starts the preferences and account singletons on
 * it, and retries with backup recovery or a file reset after a StorageException. getHandle and
 * putHandle wrap and unwrap raw ODB handles, and clearBackups deletes the suffixed copies kept
 * beside the database file.
 */
package com.velledex.common.objectstore;

import com.velledex.accountstore.AccountManager;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.storage.base.StorageException;
import com.velledex.common.storage.base.StorageHandle;
import com.velledex.common.storage.base.StorageManager;
import com.velledex.common.identity.Preferences;
import com.velledex.q.error.WrappedException;
import com.velledex.core.logging.LoggerFactory2;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import org.neodatis.odb.ODB;
import org.slf4j.Logger;

/**
* Initializes the object store and provides access to ODB handles
*/
public class ObjectStoreManager implements StorageManager
{
    private final static Logger         LOGGER = LoggerFactory2.INSTANCE.getLogger(ObjectStoreManager.class.getName());


    /**
     * Returns the singleton that initialize starts with initInstance and deinitialize clears; the
     * preferences getter below follows the same pattern.
     */
    @Override
    public AccountManager getAccountManager()
    {
        return LocalAccountManager.getInstance();
    }


    @Override
    public com.velledex.accountstore.PreferencesStore getPreferencesManager()
    {
        return LocalPreferencesManager.getInstance();
    }


    @Override
    public void initialize(boolean register, boolean resetDBOnFailure, GlobalConfig globalConfig)
    {
        // Set when an attempt fails for good; a non-null value stops the loop and makes the
        // finally block tear the attempt down.
        Exception           exception;
        // Passed to OdbMainInstance.get as the recover flag, so while true a failing open moves
        // the file aside and restores from backups; it also picks the branch taken after a
        // StorageException.
        boolean             resetDBAllowed;
        boolean             retry = true;
        // Collects the managers started in the current attempt and is emptied whenever that
        // attempt is torn down.
        List<Object>        resources = new LinkedList<>();

        LOGGER.warn("initializeDatabase()...");


        // The loop ends once initialization succeeds or an exception is recorded. A
        // StorageException that recovery or a reset may still handle clears neither, so the loop runs again.
        for (resetDBAllowed = resetDBOnFailure, exception = null;  retry  &&  exception == null; ) {


            try {
                try {
                    ODBManager odb = OdbMainInstance.get(register, resetDBAllowed);
                    LocalPreferencesManager preferences = LocalPreferencesManager.initInstance(odb);

                    try {
                        resources.add(preferences);

                        // A WrappedException from this read is taken to mean no preferences are
                        // stored yet.
                        preferences.getFirst();
                    }
                    catch (WrappedException ex) {
                        LOGGER.info("Preferences not found, creating...");

                        try {
                            // Creates defaults from globalConfig, reads them back and saves them
                            // with pendingSetup cleared; any failure is recorded and rethrown, so
                            // the finally block tears the attempt down.
                            preferences.createObject(new Preferences(globalConfig));
                            Preferences prefs = preferences.getFirst();
                            prefs.pendingSetup = false;
                            preferences.updateObject(prefs);
                        }
                        catch (Exception createEx) {
                            exception = createEx;
                            LOGGER.error("Unable to create global preferences", exception);
                            throw new IllegalStateException(exception);
                        }
                    }

                    // Clearing retry here is the only way the loop ends with the instances left
                    // open.
                    resources.add(LocalAccountManager.initInstance(odb));
                    retry = false;
                }
                catch (StorageException ex) {
                    // With resetDBOnFailure false, the first open runs without recovery, this
                    // handler turns recovery on and retries, and a second failure is final. With
                    // it true, the first open already uses recovery and a failure moves the file
                    // aside and retries without recovery.
                    LOGGER.error("Preferences corrupt/invalid.", ex);

                    if (resetDBAllowed) {
                        if (resetDBOnFailure) {
                            //  Get rid of the instance
                            OdbMainInstance.deinit();

                            //  Move the corrupt ODB file out of the way
                            if (!OdbManagerFactory.resetFile(OdbMainInstance.getPath(), true))
                                throw new IllegalStateException("Unable to reset ODB file");

                            LOGGER.error("Database was reset");
                            // If the next attempt fails too, the else branch below turns recovery
                            // back on.
                            resetDBAllowed = false;
                        }
                        else {
                            // Reached only when recovery was already on and resetting is not
                            // permitted.
                            exception = ex;
                            throw new IllegalStateException(ex);
                        }
                    }
                    else {
                        //  Retry with recovery from backups enabled
                        resetDBAllowed = true;
                    }
                }
            }
            finally {
                // Runs on failure and on retry, so the next pass finds no instance and reopens
                // from disk; preferences and accounts are released before the ODB they use.
                if (exception != null  ||  retry) {
                    LocalPreferencesManager.deinitInstance();
                    LocalAccountManager.deinitInstance();
                    OdbMainInstance.deinit();
                    resources.clear();
                }
            }
        }

        //  Take a good backup copy right away
        LocalAccountManager.getInstance().backupAccounts();
    }


    /**
     * Uninitialize objects being stored
     */
    @Override
    public void deinitialize()
    {
        LocalPreferencesManager.deinitInstance();
        LocalAccountManager.deinitInstance();
        OdbMainInstance.deinit();
    }


    /**
     * Get an object store handle
     *
     * @throws StorageException  If the database cannot be accessed
     * @return The handle, or null if no ODB handle is available
     */
    @Override
    public StorageHandle getHandle()
        throws StorageException
    {
        // The no-argument get opens without class registration or recovery if nothing is open yet.
        ODB                 odb = OdbMainInstance.get().getHandle();

        if (odb != null)
            return new ObjectStoreHandleODB(odb);
        else
            return null;
    }


    /**
     * Return an object store handle
     *
     * @throws StorageException  If the database cannot be accessed
     * @param  handle            The handle to return
     */
    @Override
    public void putHandle(StorageHandle handle)
        throws StorageException
    {
        // Only wrappers made by getHandle reach the ODB manager; null is ignored, and a foreign
        // type or empty wrapper is logged and dropped.
        if (handle == null)
            return;

        if (!(handle instanceof ObjectStoreHandleODB)) {
            LOGGER.error("ObjectStoreHandle not of expected type. Expected ODB, received: {}", handle.getClass().getSimpleName());
            return;
        }

        ODB                 odb = ((ObjectStoreHandleODB)handle).getOdb();

        if (odb == null) {
            LOGGER.error("ODB handle null.");
            return;
        }

        OdbMainInstance.get().putHandle(odb);
    }


    @Override
    public long getSize()
    {
        // Measures the configured default path, so a path set through OdbMainInstance.setPath is
        // not reflected.
        return OdbMainInstance.getOdbSize();
    }


    @Override
    public String clearBackups()
    {
        // Stays empty when every match is deleted; otherwise holds one line per file that could
        // not be removed.
        String                  errorMsg = "";
        String                  actualODBName = OdbMainInstance.getPath();
        File                    folder = new File(actualODBName.substring(0, actualODBName.lastIndexOf(File.separator)));
        File[]                  fileContents = folder.listFiles();
        File                    file;
        // Quoted so dots in the path match literally: for /data/app.odb it matches
        // /data/app.odb.bkup, /data/app.odb.bkup.3 and the timestamped copies from
        // OdbManagerFactory, but not /data/app.odb itself.
        Pattern                 pattern = Pattern.compile(Pattern.quote(actualODBName)+"\\..*");

        for (File aFileContents : fileContents) {
            file = aFileContents;

            //  Delete all files named after the ODB file with an extra suffix
            if (pattern.matcher(file.toString()).find())
                if (!file.delete()) {
                    String message = "Trying to clear all data, could not clear: "+file.toString();
                    LOGGER.error(message);
                    errorMsg = errorMsg + message + "\n";
                }
        }

        return errorMsg;
    }
}
