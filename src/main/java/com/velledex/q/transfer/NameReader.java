package com.velledex.q.transfer;

/**
 * Yields names one at a time until null; close must be called when done.
 */
public interface NameReader {
    /**
     * Returns the next name, or null when there are no more.
     *
     * @param lastModified an optional one-element array that receives the last modified time of the name.
     */
    String readName(long[] lastModified);

    void close();
}
