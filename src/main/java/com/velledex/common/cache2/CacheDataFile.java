package com.velledex.common.cache2;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.core.FileHelper;
import com.velledex.core.UniqueFileName;
import com.velledex.q.error.LoadException;
import com.velledex.q.error.WrappedException;
import com.velledex.core.logging.LoggerFactory2;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.slf4j.Logger;

/**
 * read/write ops for individual cache files rendered from the key/datafile name/properties
 */
public class CacheDataFile {

    private static final Logger log = LoggerFactory2.INSTANCE.getLogger(CacheDataFile.class.getSimpleName());

    private String pendingName = null;

    public final String name;
    public File file;
    public final boolean readOnly;

    public static String appendExtension(String prefix, String extension) {
        return new StringBuilder(prefix).append('.').append(extension).toString();
    }

    /**
     * @param prefix prefix name for filename
     * @param url url to obtain file extension from
     */
    private static String deriveFileName(String prefix, String url) {

        if (url != null) {
            // only the extension of the url is used for the filename

            int poundIndex = url.lastIndexOf('#');
            if (poundIndex != -1) {
                // Remove the pound (#) and persist what's before it.
                url = url.substring(0, poundIndex);
            }

            int questionIndex = url.lastIndexOf('?');
            if (questionIndex != -1) {
                // Remove the question (?) and persist what's before it.
                url = url.substring(0, questionIndex);
            }

            int lastIndexOf = url.lastIndexOf('.');
            // An extension is taken only after the last slash and with at least one character
            // after the dot, e.g. "/a/b.png?x#y" gives "png", while "/a.b/c" gives "body".
            if (lastIndexOf > 0 && lastIndexOf < url.length() - 1 && lastIndexOf > url.lastIndexOf('/')) {
                // Extensions of 10 or more characters, or with unsafe characters, fall back to
                // "body".
                if (url.substring(lastIndexOf + 1, url.length()).length() < 10
                        && FileHelper.isSafeName(url.substring(lastIndexOf + 1, url.length()))) {
                    return appendExtension(prefix, url.substring(lastIndexOf + 1, url.length()));
                }
            }
        }
        return appendExtension(prefix, "body");
    }

    /**
     * @param prefix cache identifier
     * @param url url cache will hold
     * @param dirPath the directory of the map file
     * @param isMapFile set caller to indicate map file usage
     * @return derived filename
     */
    public static String resolveFileName(String prefix, String url, String dirPath, boolean[] isMapFile) {
        // initialize our output param
        isMapFile[0] = false;

        try {
            GlobalConfig cc = MoboConfigInstance.get().getGlobal();

            // the map file is used only if content disposition or the url map is enabled
            if (!cc.getEnableDatafileContentDisposition() && !cc.getEnableDatafileUrl()) {
                return deriveFileName(prefix, url);
            }

            CacheMapFile mapFile = new CacheMapFile(prefix, dirPath);
            // This may return null when the map file is empty; the flag is still set to true.
            String ret = mapFile.readReference();

            // inform caller
            isMapFile[0] = true;

            return ret;
        } catch (WrappedException e) {
            // no map file found, derive the file name from the url
            return deriveFileName(prefix, url);
        }
    }


    /**
     * response headers for the this element name
     * @param mapReference the source element
     * @return the file name representing the headers for the source element
     */
    public static String getResponseHeadersFileName(String mapReference) {
        return appendExtension(mapReference, "responseheaders");
    }


     /**
     * request headers for the this element name
     * @param mapReference the source element
     * @return the file name representing the headers for the source element
     */
    public static String getRequestHeadersFileName(String mapReference) {
        return appendExtension(mapReference, "requestheaders");
    }


    /**
     * @param dirPath the cache directory
     * @param prefix the cache file element prefix, same as the key in key/value pairs
     */
    public CacheDataFile(String dirPath, int prefix, long size, String extension, boolean readOnly) throws NullPointerException {
        // The file name joins the prefix hex and size hex with nothing between them, e.g. prefix
        // 255 and size 16 with "bdy" give "ff10.bdy".
        this(dirPath, appendExtension(Integer.toHexString(prefix) + Long.toHexString(size), extension), readOnly);
    }


    /**
     * @param dirPath the cache directory
     * @param fileName the actual file to be used
     */
    private CacheDataFile(String dirPath, String fileName, boolean readOnly) throws NullPointerException {
        this(dirPath, new File(dirPath, fileName), readOnly);
    }

    /**
     * @param dirPath the cache directory
     * @param file the actual file to be used
     */
    public CacheDataFile(String dirPath, File file, boolean readOnly) {
        // This "name" is the directory path, not a file name; rename and the map file rely on
        // that.
        this.name = dirPath;
        this.file = file;
        this.readOnly = readOnly;
    }

    /**
     * new writeable cache file with the properties determine in the resolution algorithm
     * @param dirPath directory element for source
     * @param prefix of the component element
     */
    public CacheDataFile(String dirPath, String prefix) {
        this(dirPath, appendExtension(prefix, "body"), false);
    }

    /**
     * @param pendingName the real file name to be associates with this temp name
     * @param fileName the target file name to rename the source element to
     * @throws LoadException declared for callers
     */
    public final void rename(String pendingName, String fileName) throws LoadException {
        // The pending name is set before the attempts and stays set even if all of them fail; that
        // stops deleteUnmapped and makes writeMapFile write a map file.
        this.pendingName = pendingName;

        //possible return unique name
        File targetFile = new File(name, fileName);

        // try a few unique names before giving up
        for (int n = 0; n < 5; n++) {
            UniqueFileName uniqueFile = new UniqueFileName(targetFile.toString(), (byte) 0);
            File outFile = new File(uniqueFile.toString());

            // A file that does not exist yet just adopts the new name without a rename.
            if (!file.exists() || file.renameTo(outFile)) {
                file = outFile;
                return;
            }
        }
    }


     /**
     * delete un-mapped files from cache
     * @throws SecurityException if permission to delete is denied
     */
    public final void deleteUnmapped() throws SecurityException {
        // Only writable files that were never renamed to a pending name are removed.
        if (file.exists() && !readOnly && pendingName == null && !file.delete()) {
            log.debug("Unable to delete file " + file.getName());
        }
    }


     /**
     * @return if the map file was successfully written
     */
    public final boolean writeMapFile() {
        if (pendingName != null) {
            CacheMapFile mapFile = new CacheMapFile(pendingName, name);
            try {
                String targetFilename = file.getName();

                BufferedWriter writer = null;
                try {
                    mapFile.deleteOldReference(targetFilename);

                    // The old data file is deleted before the new reference is written, so if
                    // writing fails the map still points at a deleted file.
                    writer = new BufferedWriter(new FileWriter(mapFile.getMapFile()));
                    writer.write(targetFilename);

                    return true;
                } catch (NullPointerException npe) {
                    throw new WrappedException("CacheMapFile error: " + npe.getMessage(), npe);
                } catch (IOException ioe) {
                    throw new WrappedException("CacheMapFile error: " + ioe.getMessage(), ioe);
                } finally {
                    if (writer != null) {
                        try {
                            writer.close();
                        } catch (IOException ioe) {
                            // ignore, bad luck...
                        }
                    }

                }

            } catch (WrappedException e) {
                log.warn("Unable to create mapfile for " + file.toString(), e);
                // fall through and return false
            }
        }
        return false;
    }


    /**
     * call to enforce the name
     * @param targetFilename the desired name key only (no directory)
     * @param deleteFailures delete an existing file of the target name first
     * @return the size of the file that is part of this reference
     * @throws SecurityException } data.file.delete()
     * @throws NullPointerException } data.file.delete()
     */
    public final long finalizeFile(String targetFilename, boolean deleteFailures) throws SecurityException, NullPointerException {
        // The length is read before any rename; read-only files count as 0 bytes.
        long updatedBytes = readOnly ? 0 : file.length();

        if (!readOnly) {
            if(file.exists()) {
                //enforce name
                if (!writeMapFile()) {

                    File newFile = new File(name, targetFilename);

                    if (deleteFailures && newFile.exists()) {
                        if (!newFile.delete()) {
                            log.debug("Unable to delete file " + targetFilename);
                        }
                    }

                    if (!file.renameTo(newFile)) {
                        if (log.isDebugEnabled()) {
                            String errorMsg = "Unable to rename file " + file.getName() + " to " + newFile.getPath();
                            if (newFile.getName().endsWith("requestheaders")) {
                                log.trace(errorMsg);
                            } else {
                                log.debug(errorMsg);
                            }
                        }
                        // If the rename fails, the data file is deleted so it does not stay under
                        // its temporary name.
                        if (!file.delete()) {
                            log.debug("Unable to delete file " + file.getName());
                        }
                    } else {
                        // Touch the file so tha it's marked as "fresh"
                        newFile.setLastModified(System.currentTimeMillis());
                    }
                }
            } else {
                log.warn(file.getAbsolutePath() + " doesn't exists, cannot rename");
                return 0;
            }
        }
        return updatedBytes;
    }


    private OutputStream openOutputStream( boolean append) throws FileNotFoundException {
        return new BufferedOutputStream(new FileOutputStream( file, append ) );
    }


    /**
     * rethrow any emfiles errors, keep trying would only generate and accumulate more
     * @param e the warning if any
     * @throws IOException
     */
    private static void rethrowIfTooManyFiles(Exception e) throws IOException {
        // Only IOExceptions whose message contains "EMFILE" are rethrown; every other write error
        // is only logged.
        if (e instanceof IOException
                && e.getMessage() != null
                && e.getMessage().contains("EMFILE")) { // EMFILE: too many open files
            throw (IOException) e; // We don't keep trying if we're out of file handles, just accumulate more
        }
    }


    /*
    * write the data to the file unless read only
    */
    public final void write( byte[] data, boolean append) throws IOException {
        if (!readOnly) {
            OutputStream out = null;
            try {
                // Each call opens and closes its own stream.
                out = openOutputStream(append);
                out.write(data);
            } catch (Exception e) {
                log.warn(e.getMessage(), e);
                rethrowIfTooManyFiles(e);
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        log.error("Error closing stream", e);
                    } // try
                } // if
            } // try
        } // if
    }


    /*
     * write the buffer to the file through the channel, opening it as needed
     */
    public final FileChannel writeChannel(ByteBuffer buffer, FileChannel channel) throws IOException {
            if (!readOnly) {
                try {
                    if (channel == null || !channel.isOpen()) {
                        // The caller owns the returned channel and must close it; a closed or null
                        // channel is reopened in append mode.
                        channel = new FileOutputStream(file, true).getChannel();
                    }
                    channel.write(buffer);
                } catch (Exception e) {
                    log.warn("Can't write cache ", e);
                    rethrowIfTooManyFiles(e);
                }
            }
        // Read-only files get back the channel that was passed in, unchanged, and nothing is
        // written.
        return channel;
    }


}
