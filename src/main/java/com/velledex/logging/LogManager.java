package com.velledex.logging;

import org.slf4j.Logger;

/**
 * The logging backend that core.logging.LoggerFactory2 loads by reflection.
 */
public interface LogManager {

    Logger getLogger(String name);

    /** Sets the level of all loggers. */
    void setLevel(LogLevel level);

    /**
     * The level set last, which applyLevels puts into effect.
     */
    LogLevel getLevel();

    /** Applies the current level again, e.g. after appenders were configured. */
    void applyLevels();
}
