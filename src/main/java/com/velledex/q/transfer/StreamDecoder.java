/*
 * Decodes an input stream into an output stream and returns the bytes written.
 */
package com.velledex.q.transfer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface StreamDecoder {
    long decode(InputStream inputStream, OutputStream outputStream) throws IOException;
}
