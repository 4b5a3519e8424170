/*
 * Keeps, in a file named after a cache entry with the ".responsemapfile" extension, the name of
 * the data file that holds that entry. getMapFile builds that path and creates the directory as
 * needed, readReference returns the stored name, and deleteOldReference uses it to remove the
 * previously named data file. Errors reach callers as WrappedException or a false result.
 */
package com.velledex.common.cache2;

import com.velledex.q.error.WrappedException;
import com.velledex.core.logging.LoggerFactory2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.slf4j.Logger;

/**
 * maps a cache entry name to the name of the data file holding it
 */
public class CacheMapFile {

    private static final Logger log= LoggerFactory2.INSTANCE.getLogger(CacheMapFile.class.getName());

    private final String name, cacheDir;


    public CacheMapFile(String name, String cacheDir) {
        this.name = name;
        this.cacheDir = cacheDir;
    }


    /**
     * @return the file that contains the actual name, creating the cache directory as needed
     * @throws WrappedException if the file is not accessible
     */
    final File getMapFile() throws WrappedException {
        // A null directory is rejected before any file is touched.
        if (cacheDir == null) {
            throw new WrappedException("No cacheDir given");
        }
        File file = new File(cacheDir);
        // If the path exists as a plain file, mkdirs returns false and the exception is thrown.
        if (!file.exists() || !file.isDirectory()) {
            if (!file.mkdirs()) {
                throw new WrappedException("Unable to create directory: " + cacheDir);
            }
        }

        // For example, name "abc" maps to the file abc.responsemapfile inside cacheDir.
        return new File(cacheDir, name + ".responsemapfile");
    }


    /**
     * @return name the CacheMapFile returns as the true name
     * @throws WrappedException any errors
     */
    public final String readReference() throws WrappedException {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(getMapFile()));
            // Only the first line is read; an empty map file yields null.
            return reader.readLine();

        } catch (NullPointerException npe) {
            throw new WrappedException("CacheMapFile not found", npe);
        } catch (FileNotFoundException fnfe) {
            // A missing map file ends here, which lets resolveFileName fall back to deriving the
            // name from the url.
            throw new WrappedException("CacheMapFile error: " + fnfe.getMessage(), fnfe);
        } catch (IOException ioe) {
            throw new WrappedException("CacheMapFile error: " + ioe.getMessage(), ioe);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ioe) {
                    //ignore
                }

            }
        }
    }


    final boolean deleteOldReference(String newReference) {
        try {
            String oldReference = readReference();

            if (log.isDebugEnabled())
                log.debug( "newReference=" + newReference + " oldReference=" + oldReference);

            // Nothing is deleted for a null reference or a name that differs only in case, such as
            // old "a.body" and new "A.BODY", and the result is true.
            if (oldReference != null && !oldReference.equalsIgnoreCase(newReference)) {
                File oldFile = new File(cacheDir, oldReference);
                return oldFile.delete();
            }
            return true;

        } catch (WrappedException e) {
            // An unreadable map file reports false; writeMapFile ignores this result and writes
            // the new name anyway.
            return false;

        } catch (NullPointerException e) {
            return false;
        }
    }

}
