package com.velledex.common.logging;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Builds a LogEntry per call and stamps it with the logger name and calling thread.
 */
public final class DefaultLogger implements Logger2
{
    private final String name;
    private final LogHandler handler;

    public DefaultLogger(final String name, final LogHandler handler)
    {
        this.name = name;
        this.handler = handler;
    }

    @Override
    public final void log(final String message)
    {
        createEntry(message, null);
    }

    @Override
    public final void log(final String message, final Throwable e)
    {
        createEntry(message, e);
    }

    /**
     * The entry is returned but not passed to the handler here.
     */
    private LogEntry createEntry(final String message, final Throwable throwable)
    {
        final LogEntry entry = new LogEntry();
        entry.message = message;
        entry.timestamp = System.currentTimeMillis();
        entry.loggerName = this.name;
        entry.threadName = Thread.currentThread().getName();

        // Default maximum entry length.
        entry.maxLength = 20000;
        fillException(entry, throwable);

        return entry;
    }

    /**
     * With no throwable both exception fields become empty strings rather than null, so readers
     * need not null-check them.
     */
    private static void fillException(final LogEntry entry, final Throwable throwable)
    {
        if (throwable != null)
        {
            entry.exceptionType = throwable.getClass().getName();
            entry.stackTrace = ExceptionUtils.getStackTrace(throwable);
        }
        else
        {
            entry.exceptionType = "";
            entry.stackTrace = "";
        }
    }
}
