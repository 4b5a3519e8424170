/*
 * Compresses data in two ways. gzipString gzips a string's bytes in memory. zipFiles writes the
 * listed files into one zip archive; when a file can't be opened or read, it logs a warning and
 * carries on.
 */
package com.velledex.common.util;

import org.apache.commons.io.IOUtils;
import com.velledex.core.logging.LoggerFactory2;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;

public class ZipUtil {

    private static final Logger LOGGER = LoggerFactory2.INSTANCE.getLogger(ZipUtil.class.getName());

    public static byte[] gzipString(final String string) {
        // getBytes uses the platform default charset, so the compressed bytes depend on that
        // charset.
        return gzipBytes(string.getBytes());
    }

    private static byte[] gzipBytes(final byte[] b) {
        ByteArrayOutputStream baos = null;
        OutputStream os = null;
        try {
            baos = new ByteArrayOutputStream(b.length);
            os = new GZIPOutputStream(baos);
            os.write(b);
            // The gzip stream must be closed before toByteArray so that its trailer is written.
            // Closing it again in the finally block has no further effect.
            os.close();

            return baos.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException("ZipUtil exception zipping data.");
        } finally {
            try {
                if (baos != null) {
                    baos.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void zipFiles(final File destZipFile, final List<String> zipEntries) throws IOException {
        ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(destZipFile)));
        try {
            for (String entry : zipEntries) {
                FileInputStream fis = null;
                try {
                    try {
                        fis = new FileInputStream(entry);

                    } catch (final IOException e) {
                        LOGGER.warn("Error opening file for read, skipping: " + entry);
                        continue;
                    }

                    // Entries are named by the part after the last forward slash, so paths are
                    // flattened; for example, logs/a/app.log becomes app.log. A second file with
                    // the same base name makes putNextEntry throw a ZipException, which the outer
                    // catch logs before moving to the next file.
                    final ZipEntry ze = new ZipEntry(entry.substring(entry.lastIndexOf("/") + 1));
                    ze.setTime(new File(entry).lastModified());
                    zos.putNextEntry(ze);

                    try {
                        // A read failure is logged and the entry is still closed, so the archive
                        // may hold a partial copy of that file.
                        IOUtils.copy(fis, zos);
                    } catch (final IOException e) {
                        LOGGER.warn("Error reading file, skipping: " + entry);
                    } finally {
                        zos.closeEntry();
                    }

                } catch (final IOException e) {
                    LOGGER.warn("Zip exception: " + e);
                } finally {
                    if (fis != null) {
                        fis.close();
                    }
                }
            }
        } finally {
            // Closing the zip stream writes the archive's central directory and closes the file
            // stream beneath it.
            zos.close();
        }
    }
}
