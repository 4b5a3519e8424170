/*
 * Decompresses a gzip stream into an output stream and returns the number of uncompressed bytes
 * written. All streams are closed whether or not decoding succeeds.
 */
package com.velledex.q.transfer;

import org.apache.commons.io.IOUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

public final class GzipDecoder implements StreamDecoder {
    @Override public final long decode(InputStream inputStream, OutputStream outputStream) throws IOException {
        long bytesWritten;
        // Reads the gzip header here, so a malformed stream throws before anything is written.
        GZIPInputStream zin = null;
        try {
            zin = new GZIPInputStream(inputStream);
            // copyLarge returns a long, so counts above 2 GB are not truncated.
            bytesWritten = IOUtils.copyLarge(zin, outputStream);
        } finally {
            IOUtils.closeQuietly((Closeable) zin);
            IOUtils.closeQuietly(inputStream);
            // The caller's output stream is closed too, so it cannot be written to after decode
            // returns.
            IOUtils.closeQuietly(outputStream);
        }
        return bytesWritten;
    }
}
