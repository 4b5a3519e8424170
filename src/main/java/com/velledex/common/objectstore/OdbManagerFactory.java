/*
 * Opens the ODB file and falls back to numbered backup copies when opening fails. With
 * autoRestore, init moves the failing file aside under a timestamped name, then tries backup
 * versions 0 to 9 in turn, copying each over the path and reopening with autoRestore off so
 * recovery cannot recurse. backup rotates older copies and writes a fresh one.
 */
package com.velledex.common.objectstore;

import com.velledex.common.storage.base.StorageEntity;
import com.velledex.common.storage.base.StorageException;
import com.velledex.core.FileHelper;
import com.velledex.core.logging.LoggerFactory2;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.slf4j.Logger;

class OdbManagerFactory
{
    private final static String        FNAME_BACKUP_EXT = "bkup";
    /**
     * Bounds both the rotation depth in backup and the number of versions initBackup tries.
     */
    public static final int            MAX_BACKUP_VERSIONS = 10;

    private final static Logger         LOGGER = LoggerFactory2.INSTANCE.getLogger(OdbManagerFactory.class.getName());


    public static void backup(String backupTarget)
        throws IOException
    {
        //  Rotate odb down
        FileHelper.rotateFiles(getBackupName(backupTarget, 0), MAX_BACKUP_VERSIONS - 1);
        // The copy lands on the version 0 name, which is the first one initBackup tries.
        FileHelper.copyFile(backupTarget, getBackupName(backupTarget, 0));
    }


    /**
     * Initialize ODB. If an error occurs, will recover ODB from backup
     * @param autoRestore  Whether to restore from backups when opening fails
     * @return An initialized ODB instance. Never null.
     * @throws StorageException If the ODB cannot be opened or restored
     */
    public static synchronized ODBManager init(String path,
                                               int port,
                                               String user,
                                               String pw,
                                               List<Class<? extends StorageEntity>> classes,
                                               boolean autoRestore)
        throws StorageException
    {
        try {
            return new ODBManager(path, port, user, pw, classes);
        }
        catch (StorageException ex) {
            if (autoRestore) {
                // The rename result is ignored; recovery proceeds either way and each restore
                // copies a backup onto the freed path.
                resetFile(path, true);

                //  Return, or throw
                return initBackup(path, port, user, pw, classes);

            } else
                throw ex;

        }
    }


    public static boolean resetFile(String path, boolean backup)
    {
        if (backup) {
            return renameFile(path);
        } else {
            // Without backup the file is deleted outright.
            return new File(path).delete();
        }

    }


    private static String getBackupName(String path, int version)
    {
        // Version 0 or below gives path.bkup; version 3 gives path.bkup.3.
        if (version <= 0)
            return path + "." + FNAME_BACKUP_EXT;
        else
            return path + "." + FNAME_BACKUP_EXT + "." + version;
    }


    private static ODBManager initBackup(String path,
                                        int port,
                                        String user,
                                        String pw,
                                        List<Class<? extends StorageEntity>> classes)
        throws StorageException
    {
        // An IOException, such as a missing backup file, or a backup that also fails to open is
        // logged and the next version is tried; after all ten fail a StorageException is thrown.
        for (int v = 0; v < MAX_BACKUP_VERSIONS; v++) {
            try {
                return initBackup(v, path, port, user, pw, classes);

            }
            catch (IOException ex) {
                LOGGER.error("Error opening ODB: "+ex.getMessage());
            }
            catch (StorageException ex) {
                LOGGER.error("Bad ODB, skipping: version="+v, ex);
            }
        }

        throw new StorageException("No valid backups found");
    }


    private static synchronized ODBManager initBackup(int version,
                                                      String path,
                                                      int port,
                                                      String user,
                                                      String pw,
                                                      List<Class<? extends StorageEntity>> classes)
        throws StorageException, IOException
    {
        LOGGER.warn("Using backup version: "+version);
        restoreBackup(path, version);
        // autoRestore is false here, so a bad backup throws back to the loop instead of starting
        // another restore.
        return init(path, port, user, pw, classes, false);
    }


    /**
     * Renames the current ODB file with a timestamp suffix.
     */
    private static boolean renameFile(String path)
    {
        File                odbFile = new File(path);

        SimpleDateFormat date         = new SimpleDateFormat("MM-dd-yyyy-HHmmss");
        // The suffix is month-day-year then hhmmss in 24-hour time, and the renamed file stays in
        // the same directory, which is why clearBackups later matches it.
        String           newFileName  = odbFile.getName() + "." + date.format( Calendar.getInstance().getTime() );

        File             newFile = new File(odbFile.getAbsoluteFile().getParent(), newFileName);

        //  If file exist, then rename odb file
        if (odbFile.exists()) {
            if (!odbFile.renameTo(newFile)) {
                LOGGER.error("Unable to rename ODB: " + odbFile.toString());
                return false;
            }
        }

        // Also reached when the file did not exist, which counts as success.
        LOGGER.info("Renamed ODB: "+newFile.toString());
        return true;
    }


    private static void restoreBackup(String backup, int version)
        throws IOException
    {
        // Copies the chosen backup onto the database path before init reopens it.
        FileHelper.copyFile(getBackupName(backup, version), backup);
    }
}
