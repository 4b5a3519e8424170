package com.velledex.storage.io;

import java.util.List;

/**
 * The head of a message read by IoUtils.readMessage: its first line, then the following lines up
 * to the blank line that ends the head, each without its line ending.
 */
public final class ParsedMessage {

    private final List<String> lines;
    /**
     * Starts at 1 so that nextLine skips the first line, which getFirstLine returns.
     */
    private int next = 1;

    ParsedMessage(List<String> lines) {
        this.lines = lines;
    }

    /**
     * The first line (a request or status line), or null when the stream was empty.
     */
    public String getFirstLine() {
        return lines.isEmpty() ? null : lines.get(0);
    }

    public boolean hasNext() {
        return next < lines.size();
    }

    /**
     * Call only while hasNext is true; past the end, get throws IndexOutOfBoundsException.
     */
    public String nextLine() {
        return lines.get(next++);
    }
}
