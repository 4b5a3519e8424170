/*
 * Lists the files of one directory by asking a ReaderFactory for a NameReader and pulling names
 * until it returns null. Each name becomes a File under that directory and is kept if the caller's
 * filter accepts it. The FileFilter variant can also stamp each file's last-modified time from the
 * reader. Both variants return an empty list when dir or factory is null or the reader cannot be
 * opened, and both close the reader.
 */
package com.velledex.q.transfer;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import com.velledex.core.logging.LoggerFactory2;

import org.slf4j.Logger;

public class FileLister {
    /**
     * Loading this class initializes LoggerFactory2, so a failed logging backend stops FileLister
     * from loading.
     */
    private static final Logger log = LoggerFactory2.INSTANCE.getLogger(FileLister.class.getName());

    private final File dir;
    private final ReaderFactory factory;
    /**
     * Passed to the factory unchanged and may be null, as the two-argument constructor supplies.
     */
    private final Long timestamp;
    private final boolean preserveTimes;

    public FileLister(File dir, ReaderFactory factory) {
        this(dir, factory, null, false);
    }

    public FileLister(File dir, ReaderFactory factory, Long timestamp, boolean preserveTimes) {
        this.dir = dir;
        this.factory = factory;
        this.timestamp = timestamp;
        this.preserveTimes = preserveTimes;
    }

    public final List<File> listFiles(FileFilter fileFilter) {
        List<File> files = new LinkedList<File>();
        if (dir != null && factory != null) {
            NameReader reader = null;
            try {
                reader = factory.open(dir, timestamp);
                // One array is reused for every name, and readName writes the entry's time into
                // element 0.
                long[] lastModified = {0};
                while (true) {
                    String name = reader.readName(lastModified);
                    if (name == null) {
                        break;
                    }
                    try {
                        File file = new File(dir, name);
                        // Only positive times are applied. This changes the file on disk before
                        // the filter sees it, even if the file is then rejected.
                        if (preserveTimes && lastModified[0] > 0) {
                            file.setLastModified(lastModified[0]);
                        }
                        if (fileFilter.accept(file)) {
                            files.add(file);
                        }
                    } catch (Exception e) {
                        // One bad entry is logged and skipped, and the loop moves on to the next
                        // name.
                        log.warn("Error analyzing file, ignoring: {}, {}", name, e.getMessage());
                    }
                }
            } catch (FileNotFoundException exc) {
                // A missing directory is only logged at debug level. The caller still gets a list,
                // empty or partial.
                if (log.isDebugEnabled()) {
                    log.debug("Cannot read " + dir);
                }
            } catch (IOException e) {
                log.warn("Error getting DirectoryReader", e);
            } finally {
                if (reader != null) {
                    // reader is null if open threw, so only an opened reader is closed.
                    reader.close();
                }
            }
        }
        return files;
    }

    public final List<File> listFiles(FilenameFilter filenameFilter) {
        List<File> files = new LinkedList<File>();
        if (dir != null && factory != null) {
            NameReader reader = null;
            try {
                reader = factory.open(dir, timestamp);
                while (true) {
                    // Null asks the reader for names only. This variant has no per-entry catch, so
                    // an exception from the filter ends the listing; finally still closes the
                    // reader.
                    String name = reader.readName(null);
                    if (name == null) {
                        break;
                    }
                    if (filenameFilter.accept(dir, name)) {
                        files.add(new File(dir, name));
                    }
                }
            } catch (FileNotFoundException exc) {
                if (log.isDebugEnabled()) {
                    log.debug("Cannot read " + dir);
                }
            } catch (IOException e) {
                log.warn("Error getting DirectoryReader", e);
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        }
        return files;
    }
}
