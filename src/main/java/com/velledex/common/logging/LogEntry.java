package com.velledex.common.logging;

import java.io.Serializable;

/**
 * Plain mutable record of one log call; all fields are public and set directly by the logger.
 */
public final class LogEntry implements Serializable
{
    public String message;
    public long timestamp;
    public String loggerName;
    public String threadName;
    public String exceptionType;
    public String stackTrace;
    /**
     * Maximum length of the entry.
     */
    public int maxLength;
}
