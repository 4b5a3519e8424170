/*
 * Loads a whole text file into memory when constructed and hands it back through toString. The
 * constructor reads the file in 4096-character chunks through FileReader and rethrows a
 * missing-file error unchanged. The reader is closed in a finally block even when a read fails.
 */
package com.velledex.common.cache2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.Charset;

import org.slf4j.Logger;

import com.velledex.core.logging.LoggerFactory2;
import com.velledex.http.HttpHeaders;

public class FileTextReader {
    private static final Logger logger = LoggerFactory2.INSTANCE
            .getLogger(FileTextReader.class.getName());

    private final StringBuilder contents = new StringBuilder();

    public FileTextReader(File file) throws FileNotFoundException, IOException {
        try {
            readFile(file);
        } catch (FileNotFoundException e) {
            // checks for a locked file; the result is not used
            e.getMessage().indexOf("being used by another process");
            throw e;
        }

    }

    private void readFile(File file) throws FileNotFoundException, IOException {
        BufferedReader input = null;
        try {
            input = new BufferedReader(new FileReader(file));

            char[] buffer = new char[4096];
            int read = input.read(buffer, 0, buffer.length);
            // read returns -1 at end of file, and each chunk is appended only up to the count
            // actually read.
            while (read != -1) {
                contents.append(buffer, 0, read);
                read = input.read(buffer, 0, buffer.length);
            }
        } finally {
            if (input != null) {
                input.close();
            }
        }
    }

    @Override
    public String toString() {
        return contents.toString();
    }

    /**
     * FileReader above decodes with the platform default charset; this value is not passed to it.
     */
    public static Charset defaultCharset() {
        return HttpHeaders.US_ASCII;
    }

}
