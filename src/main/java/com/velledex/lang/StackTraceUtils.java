/*
 * Captures a throwable's full printed stack trace, in the form printStackTrace writes it, as a
 * String by sending the output to an in-memory writer.
 */
package com.velledex.lang;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class StackTraceUtils {

    public static String getStackTrace(final Throwable throwable) {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw, true);
        throwable.printStackTrace(pw);
        return sw.getBuffer().toString();
    }
}
