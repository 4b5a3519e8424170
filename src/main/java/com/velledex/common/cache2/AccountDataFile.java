package com.velledex.common.cache2;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import com.velledex.common.logging.Logger2;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.q.transfer.ReaderFactory;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.UUID;

import org.slf4j.Logger;

/**
 * A data file kept in the pending write directory of an account's cache directory.
 */
public class AccountDataFile implements Serializable, Cloneable {

    private static final Logger log = LoggerFactory2.INSTANCE.getLogger(AccountDataFile.class.getName());
    private static final Logger2 eventLog = com.velledex.common.logging.LoggerFactory2.getLogger(AccountDataFile.class);


    /**
     * Drawn once per object and copied by clone, so a clone keeps its instance's identity for
     * equals, hashCode and the file name.
     */
    private final int instanceId = UUID.randomUUID().hashCode();
    private int userId;
    private int accountIndex;


    /**
     * assemble the file name and (if needed) create its directory in the account's cache directory
     */
    public final String getAccountDataFileName() throws IOException {
        final StringBuilder fileName = new StringBuilder();
        // The name hash mixes instance id, user id and account index, so two objects for the same
        // user and account still get different file names.
        final HashCodeBuilder hcb = new HashCodeBuilder(17, 37);
        hcb.append(instanceId).append(userId).append(accountIndex);

        fileName.append(getPendingWriteDir(accountIndex));

        //create directories (as needed)
        final File dir = new File(fileName.toString());

        // mkdirs returns false when the directory already exists, so only the case where it fails
        // and the directory is still absent is an error.
        if (!dir.mkdirs() && !dir.exists()) {//Make all parent folders and check error case
            log.error("getAccountDataFileName: unable to create directory " + fileName.toString());
            eventLog.log("getAccountDataFileName: unable to create directory " + fileName.toString());
            throw new IOException("Unable to create cache dir: " + dir.getAbsolutePath());
        }

        //finalize, named by the hash of instance, user and account
        return fileName.append(File.separatorChar).append(hcb.toHashCode()).append(".AccountData").toString();
    }

    /**@param accountIndex identify the pending writes dir for an account
     * @return the full path pending write directory
     */
    private static String getPendingWriteDir(int accountIndex) {
        // Nothing is put between the account path and "pending_write", so the account directory
        // path must supply its own trailing separator.
        return CacheDirectory.getAccountDirectoryPath(accountIndex) + "pending_write";
    }

    /**
     * remove all files in the account's pending write directory
     * @param accountIndex the account
     * @param readerFactory support for channel cache
     * @return the result of the purge
     * @throws IllegalAccessException if the purge fails
     */
    public static int purgeAccount(int accountIndex, ReaderFactory readerFactory) throws IllegalAccessException {
        // Only the pending write directory is purged; the rest of the account's cache directory is
        // left alone.
        return CacheDirectory.purgeDirectory(new File(getPendingWriteDir(accountIndex)), accountIndex, readerFactory);
    }


    public AccountDataFile(int userId, int accountIndex) {
        this.userId = userId;
        this.accountIndex = accountIndex;
    }


    /**
     * Delete account data file if one exists
     */
    public final void deleteAccountDataFile() {
        // A failure to build the name or create the directory is logged and swallowed, so callers
        // never get an exception from this method.
        try {
            // Building the name creates the pending write directory as a side effect, even when no
            // file is deleted afterwards.
            final String accountDataFileName = getAccountDataFileName();
            final File accountDataFile = new File(accountDataFileName);
            if (accountDataFile.exists()) {
                if (log.isDebugEnabled()) log.debug("Deleting account data file: " + accountDataFileName);
                if (!accountDataFile.delete())
                    log.warn("Unable to delete file: " + accountDataFileName);
                // This message is logged even when the delete failed just above.
                if (log.isDebugEnabled()) log.debug("Deleted account data file: " + accountDataFileName);
            }
        } catch (IOException x) {
            log.warn("AccountDataFile.cleanup", x);
        }
    }

    /**
     * Equal objects share an instance id, which is exactly what hashCode returns, so the equals
     * and hashCode contract holds.
     */
    @Override public boolean equals(Object o) {
        // If we have an instance id then it will only compare equal to the same instance and any clones
        return (o instanceof AccountDataFile && ((AccountDataFile)o).instanceId == this.instanceId) || super.equals(o);
    }

    @Override public int hashCode() {
        return instanceId;
    }

    /**
     * shallow version of clone
     * @return a shallow copy of this
     */
    @Override public Object clone()  {
        try {
            // The class implements Cloneable, so Object.clone does not throw here.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(); // can't happen
        }
    }

}
