package com.velledex.common.objectstore;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.account.Account2;
import com.velledex.common.storage.base.StorageEntity;
import com.velledex.common.storage.base.StorageException;
import com.velledex.common.identity.Preferences;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.q.paths.AppDirectory;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

/**
* Holds the shared ODB manager instance and resolves the database file path
*/
class OdbMainInstance
{
    /**
     * Volatile ODB instance
     */
    private static volatile ODBManager                   INSTANCE;

    private final static Logger         LOGGER = LoggerFactory2.INSTANCE.getLogger(OdbMainInstance.class.getName());


    /**
     * Entity classes registered with the database.
     */
    public static final List<Class<? extends StorageEntity>> DATABASE_ALL_CLASSES =
        new LinkedList<>();

    static {
        DATABASE_ALL_CLASSES.add(Preferences.class);
        DATABASE_ALL_CLASSES.add(Account2.class);
    }


    private static String               pathOverride = null;


    /**
     * Clears INSTANCE only after its own deinit succeeds. On failure the exception is wrapped and
     * INSTANCE stays set.
     */
    public static synchronized void deinit()
    {
        if (INSTANCE != null) {
            try {
                INSTANCE.deinit();
            }
            catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
            INSTANCE = null;
        }
    }


    public static synchronized ODBManager get()
        throws StorageException
    {
        return get(false, false);
    }
    /**
     * Both flags only matter when the instance is first created. Later calls return the cached
     * instance, whatever the flags say.
     */
    public static synchronized ODBManager get(boolean registerAllClasses, boolean recover)
        throws StorageException
    {
        if (INSTANCE != null)
            return INSTANCE;

        GlobalConfig.DbConfig storageSettings = MoboConfigInstance.get().getGlobal().getDb();

        // ODBManager.init is called with the settings before a manager is built, on every first
        // creation.
        ODBManager.init(storageSettings);

        return INSTANCE = OdbManagerFactory.init(getDefaultPath(storageSettings.getDbFileName()),
                                        storageSettings.getDbPort(),
                                        storageSettings.getDbUser(),
                                        storageSettings.getDbPw(),
                                        registerAllClasses ? DATABASE_ALL_CLASSES : null,
                                        recover);
    }


    /**
     * Returns the path of this ODB file. If not overridden, will use the default path,
     * gotten from configuration.
     *
     * @return Path to database file
     */
    public static String getPath()
    {
        // Only getPath honours the override. get and getOdbSize always resolve the configured file
        // name.
        if (pathOverride == null)
            return getDefaultPath(MoboConfigInstance.get().getGlobal().getDb().getDbFileName());
        else
            return pathOverride;
    }


    /**
     * Overrides the path returned by getPath
     * @param theFile  Path to the database file
     */
    public static void setPath(String theFile)
    {
        pathOverride = theFile;
    }


    /**
     * Resolves path to database file to absolute path. If input is absolute, will be unchanged.
     * Relative paths are resolved against the user directory.
     * @param tables  Configured database file name
     * @return The resolved path
     */
    public static String getDefaultPath(String tables)
    {
        File            theFile = new File(tables);

        if (theFile.isAbsolute())
            return theFile.getPath();
        else
            return AppDirectory.USER_DIR + theFile.getPath();
    }


    /**
     * Gets the size of the ODB back end file.
     * @return long size of the ODB file
     */
    public static long getOdbSize()
    {
        File                    currentFile = new File(getDefaultPath(MoboConfigInstance.get().getGlobal().getDb().getDbFileName()));

        return currentFile.length();
    }
}
