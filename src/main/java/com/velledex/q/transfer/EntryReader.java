/*
 * Reads a FileEntry for a directory; failures surface as WrappedException.
 */
package com.velledex.q.transfer;

import com.velledex.q.error.WrappedException;

import java.io.File;

public interface EntryReader {
    FileEntry readEntry(File dir) throws WrappedException;
}
