package com.velledex.logging;

/**
 * Log levels in the order of the LOG_LEVEL setting: the stored setting is the numeric value, the
 * config names the level by its label.
 */
public enum LogLevel {
    /**
     * Values rise with verbosity from 0 to 7; stored settings depend on these numbers.
     */
    OFF(0, "OFF"),
    FATAL(1, "FATAL"),
    ERROR(2, "ERROR"),
    WARN(3, "WARN"),
    INFO(4, "INFO"),
    DEBUG(5, "DEBUG"),
    TRACE(6, "TRACE"),
    ALL(7, "ALL");

    public final int value;
    public final String label;

    LogLevel(int value, String label) {
        this.value = value;
        this.label = label;
    }

    /** The level named by its label or by its numeric value; null when neither matches. */
    private static LogLevel find(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        for (LogLevel level : values()) {
            // Labels match ignoring case after trimming, numbers only as written: " debug " and
            // "5" give DEBUG, "05" gives nothing.
            if (level.label.equalsIgnoreCase(trimmed) || String.valueOf(level.value).equals(trimmed)) {
                return level;
            }
        }
        return null;
    }

    /** The level with this label (or numeric value); WARN, the config's default, when none matches. */
    public static LogLevel fromName(String name) {
        return fromNameOrDefault(name);
    }

    /** The level with this label (or numeric value); WARN when none matches. */
    public static LogLevel fromNameOrDefault(String name) {
        LogLevel level = find(name);
        // Never null; fromName and fromValue route here too.
        return level != null ? level : WARN;
    }

    /** The level for a config value, given by label or number. */
    public static LogLevel fromValue(String value) {
        return fromNameOrDefault(value);
    }

    /** The level whose numeric value is written in text; the fallback when it does not parse. */
    public static LogLevel parseNumeric(String text, LogLevel fallback) {
        try {
            // A null text fails here and is caught like a non-number; a number outside 0 to 7 also
            // gives the fallback.
            int number = Integer.parseInt(text.trim());
            for (LogLevel level : values()) {
                if (level.value == number) {
                    return level;
                }
            }
        } catch (RuntimeException e) {
            // not numeric: fall back
        }
        return fallback;
    }
}
