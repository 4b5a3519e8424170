/*
 * Holds a request body in memory and can spill a replacement body to a data file of its own. The
 * constructor treats at most the first 5 MiB of the given buffer as the cached part. writeBody
 * writes the new body, followed by any bytes past that prefix, into a fresh AccountDataFile and
 * then drops the in-memory buffer. release deletes that file, and finalize calls release.
 */
package com.velledex.common.cache2;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

import org.slf4j.Logger;

import com.velledex.core.logging.LoggerFactory2;

/**
 * Buffer of body data
 */
public class BodyBuffer {
    private static final Logger logger = LoggerFactory2.INSTANCE
            .getLogger(BodyBuffer.class.getName());

    private AccountDataFile accountDataFile;
    private boolean written = false;
    private int totalLength = 0;
    private final int cachedLength;
    private byte[] buffer;
    private final int accountIndex;
    private final int instanceId;

    public BodyBuffer(byte[] buffer, int accountIndex) {
        assert (buffer != null);
        // Caps the in-memory prefix. An 8 MiB buffer gives 5,242,880 cached bytes and a
        // 3,145,728-byte tail, while a 100-byte buffer is cached whole.
        this.cachedLength = Math.min(5 * 1024 * 1024, buffer.length);
        this.buffer = buffer;
        this.accountIndex = accountIndex;
        // A random per-instance number, passed with accountIndex to each AccountDataFile this
        // buffer creates.
        this.instanceId = UUID.randomUUID().hashCode();
        this.totalLength = buffer.length;
    }

    public final void writeBody(byte[] body) {
        // Deletes the file from an earlier writeBody call before a new one is made.
        if (this.accountDataFile != null) {
            this.release();
        }
        this.accountDataFile = new AccountDataFile(this.instanceId,
                this.accountIndex);
        OutputStream dataFile = null;
        try {
            dataFile = new BufferedOutputStream(new FileOutputStream(new File(
                    this.accountDataFile.getAccountDataFileName())));
            dataFile.write(body);
            if (this.buffer != null
                    && this.cachedLength < this.buffer.length) {
                dataFile.write(buffer, this.cachedLength, this.buffer.length
                        - this.cachedLength);
            }
            this.written = true;
            // The new body plus the spilled tail: a 1,000-byte body over an 8 MiB buffer gives
            // 1,000 + 3,145,728.
            this.totalLength = body.length + (this.buffer.length - this.cachedLength);
            this.buffer = null;
        } catch (Exception e) {
            logger.error("Error updating request body", e);
        } finally {
            try {
                if(dataFile != null) {
                    dataFile.close();
                }
            } catch (IOException e) {
                logger.error("Error closing output stream", e);
            }
        }
    }

    public final void release() {
        if (this.accountDataFile == null) {
            return;
        }
        this.accountDataFile.deleteAccountDataFile();
    }

    public final byte[] getBody() {
        // When the whole buffer fits in the cached prefix, returns the array itself rather than a
        // copy. Otherwise returns a copy of just the first cachedLength bytes.
        if (this.buffer != null && this.cachedLength == this.buffer.length) {
            return this.buffer;
        }
        byte[] b = new byte[this.cachedLength];
        System.arraycopy(this.buffer, 0, b, 0, this.cachedLength);
        return b;
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            release();
        } finally {
            super.finalize();
        }
    }
}
