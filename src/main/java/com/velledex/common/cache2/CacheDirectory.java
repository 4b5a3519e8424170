package com.velledex.common.cache2;

import com.velledex.common.account.Account2;
import com.velledex.core.FileHelper;
import com.velledex.q.error.WrappedException;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.q.paths.AppDirectory;
import com.velledex.q.transfer.ReaderFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Random;

import org.slf4j.Logger;

/**
 * accessors and utility functions for cache directories
 */
public class CacheDirectory {

    private static final Logger log= LoggerFactory2.INSTANCE.getLogger( CacheDirectory.class.getName() );
    /**
     * One shared generator gives purge targets random suffixes, so repeated purges of the same
     * account are unlikely to use the same name.
     */
    private static final Random random = new Random();


    /**
     * @return the full path to the root cache directory (no slash suffix)
     */
    public static String getCacheDirPath() {
        return AppDirectory.CACHE_DIR + "Cache";
    }

    /**
     * @return the root cache directory path
     */
    public static File getCacheDirectory() {
        return new File(getCacheDirPath());
    }

    /**
     * create the directory (as needed), including parent directories for the full path
     * @throws FileNotFoundException if the directory cannot be created
     */
    public static synchronized void ensureCacheDirectory() throws FileNotFoundException {
        File cacheDirectory = new File(getCacheDirPath());
        // Only a directory that is absent is created; an existing file with the same path is not
        // caught here.
        if (!cacheDirectory.exists()) {
            if (!cacheDirectory.mkdirs()) {
                throw new FileNotFoundException("Unable to create directory " + cacheDirectory);
            }
        }
    }

    /**
     * @return the full path to the root account cache directory (no slash suffix)
     */
    public static String getAccountDirectory(Account2 account) {
        return getAccountDirectoryPath(account.accountId);
    }

    /**
     * @param accountIndex the accounts table index column to be put in the path
     * @return the full path to the root account cache directory (no slash suffix)
     */
    public static String getAccountDirectoryPath(int accountIndex) {
        // Gives for example "<cache root>Cache/acct7" with no trailing separator.
        return getCacheDirPath() + "/acct" + accountIndex;
    }

    /**
     * move a cache directory aside (if possible) and delete its files
     * @param directory the directory to be purged
     * @param accountIndex the account index of the directory to be purged
     * @param readerFrom the physical input resource for cache references
     * @throws IllegalAccessException if the purge fails
     */
    public static int purgeDirectory(File directory, final int accountIndex, final ReaderFactory readerFrom) throws IllegalAccessException {
        try {
            // A one-element array so that the anonymous Runnable can store the count it gets back.
            final int[] purged = new int[]{ 0 };

            if (directory.exists()) {
                // The directory is first moved to a random sibling such as "_purge7-12345", so the
                // original path is freed right away and a new cache can be built there while the
                // old files are deleted.
                File target = new File(getCacheDirPath() + "/_purge" + accountIndex + "-" + random.nextInt());

                if (!directory.renameTo(target)) {
                    log.error("Can't rename cache dir, deleting files directly: from=" + directory + " to=" + target);
                    // If the move fails, the files are deleted in place.
                    target = directory;
                }

                // Tells deleteRecursively whether it is removing a renamed copy or the live
                // directory.
                final boolean moved = !target.equals(directory);
                final File purgeTarget = target;
                // The Runnable is run directly on the calling thread, so the purge is finished
                // before this method returns.
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            purged[0] = FileHelper.deleteRecursively(purgeTarget.getAbsolutePath(), moved, readerFrom);
                        } catch (WrappedException ex) {
                            assert false;
                        }
                    }
                }.run();
            }
            // Returns 0 when the directory does not exist.
            return purged[0];
        } catch (Exception ex) {
            // Any failure, including a runtime one, is reported as an IllegalAccessException that
            // keeps only the message.
            throw new IllegalAccessException(ex.getMessage());
        }
    }


    /**
     * delete all the files in an account cache directory
     * @param accountIndex the account index of the directory to be purged
     * @param readerFrom the physical input resource for cache references
     * @throws IllegalAccessException if the purge fails
     */
    public static int purgeAccountDirectory(final int accountIndex, final ReaderFactory readerFrom) throws IllegalAccessException {
        return purgeDirectory(new File(getAccountDirectoryPath(accountIndex)), accountIndex, readerFrom);
    }


}
