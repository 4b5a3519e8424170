/*
 * Opens a NameReader over a directory. The timestamp may be null.
 */
package com.velledex.q.transfer;

import java.io.File;
import java.io.IOException;

public interface ReaderFactory {
    NameReader open(File dir, Long timestamp) throws IOException;
}
