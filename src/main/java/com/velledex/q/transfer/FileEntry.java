/*
 * Pairs an entry name with its last-modified time. Both are fixed at construction.
 */
package com.velledex.q.transfer;

public final class FileEntry {
    private final String name;
    public final long lastModified;

    public FileEntry(String entryName, long lastModified) {
        name = entryName;
        this.lastModified = lastModified;
    }
}
