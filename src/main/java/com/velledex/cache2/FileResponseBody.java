/*
 * Serves a response body from a file on disk through ReadHandler. The constructor opens the file
 * read-only once. If that fails, the handle stays null and write copies nothing, while name,
 * length and done still query the file itself. close releases the handle.
 */
package com.velledex.cache2;

import com.velledex.core.logging.LoggerFactory2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.slf4j.Logger;

public class FileResponseBody implements ReadHandler {

    private static final Logger log = LoggerFactory2.INSTANCE.getLogger(FileResponseBody.class.getName());
    final File file;
    private final RandomAccessFile randomAccessFile;

    public FileResponseBody(File file) {
        assert file != null;
        this.file = file;
        RandomAccessFile raf = null;
        try {
            // A missing file leaves randomAccessFile null instead of failing construction; the
            // finally assigns the final field on both paths.
            raf = new RandomAccessFile(this.file, "r");
        } catch (FileNotFoundException e) {
        } finally {
            randomAccessFile = raf;
        }
    }

    @Override
    public final void close() {
        if (randomAccessFile != null) {
            try {
                randomAccessFile.close();
            } catch(IOException e) {
                log.warn("ResponseBodyFile.close", e);
            }
        }
    }

    @Override
    public final boolean isDone() {
        // Done means the file exists at the time of the call.
        return file.exists();
    }

    /**
     * The name of the file.
     *
     * @return the absolute path to the file.
     */
    @Override
    public final String getName() {
        return file.getAbsolutePath();
    }

    /**
     * The length of the file.
     *
     * @return length in bytes.
     */
    @Override
    public final long getLength() {
        return file.length();
    }

    /**
     * The value of the file.
     *
     * @return the file name.
     */
    @Override
    public final String getValue() {
        return file.getName();
    }


    @Override
    public final void write(ByteBuffer out, int offset) {
        // Positional read: it copies from the file at offset into out, up to out's remaining
        // space, without moving the file pointer. An offset at or past the current length copies
        // nothing, and I/O errors are logged, not thrown.
        if (file.length() > offset && randomAccessFile != null) {
            final FileChannel channel = randomAccessFile.getChannel();
            try {
                channel.read(out, offset);
            } catch (IOException e) {
                log.warn("ResponseBodyFile.read", e);
            }
        }
    }
}
