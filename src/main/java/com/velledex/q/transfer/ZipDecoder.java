/*
 * Extracts the first entry of a zip stream into an output stream and returns the bytes written. An
 * archive with no entries writes nothing and returns 0.
 */
package com.velledex.q.transfer;

import org.apache.commons.io.IOUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipInputStream;

public final class ZipDecoder implements StreamDecoder {
    /**
     * An instance field, so concurrent decode calls on one instance would share this buffer.
     */
    private final byte[] buffer = new byte[16 * 1024];

    @Override public final long decode(InputStream inputStream, OutputStream outputStream) throws IOException {
        long bytesWritten = 0;
        ZipInputStream zin = null;
        try {
            zin = new ZipInputStream(inputStream);
            // only the first entry of the archive is extracted
            if (zin.getNextEntry() != null) {
                while (true) {
                    // ZipInputStream returns -1 at the end of the current entry, which is why only
                    // the first entry is copied.
                    int bytesRead = zin.read(buffer);
                    if (bytesRead == -1) {
                        break;
                    }
                    outputStream.write(buffer, 0, bytesRead);
                    bytesWritten += bytesRead;
                }
            }
        } finally {
            // Closing the zip stream also closes the input it wraps. The caller's output is closed
            // as well.
            IOUtils.closeQuietly((Closeable) zin);
            IOUtils.closeQuietly(outputStream);
        }
        return bytesWritten;
    }
}
