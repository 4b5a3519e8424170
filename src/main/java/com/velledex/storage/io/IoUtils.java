package com.velledex.storage.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Stream helpers for stored messages.
 */
public final class IoUtils {

    private IoUtils() {
    }

    /**
     * Reads the head of a stored message: lines ended by LF (a CR before it is dropped), up to
     * and including the blank line or the end of the stream. The body is left unread.
     */
    public static ParsedMessage readMessage(InputStream in, Charset charset) throws IOException {
        List<String> lines = new ArrayList<>();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        // Lines are split on the LF byte before decoding, so the charset must never use that byte
        // inside a character; UTF-16 text would be cut apart.
        while ((c = in.read()) >= 0) {
            if (c != '\n') {
                line.write(c);
                continue;
            }
            String text = toLine(line, charset);
            lines.add(text);
            // Reading stops right after this LF, so the next read on the stream returns the first
            // body byte.
            if (text.isEmpty()) {
                return new ParsedMessage(lines);
            }
        }
        // A last line without an LF still counts; an empty stream gives no lines.
        if (line.size() > 0) {
            lines.add(toLine(line, charset));
        }
        return new ParsedMessage(lines);
    }

    private static String toLine(ByteArrayOutputStream line, Charset charset) {
        byte[] bytes = line.toByteArray();
        line.reset();
        int length = bytes.length;
        if (length > 0 && bytes[length - 1] == '\r') {
            length--;
        }
        return new String(bytes, 0, length, charset);
    }
}
