package com.velledex.common.logging;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out one logger per name, created on first request and reused afterwards.
 */
public final class LoggerFactory2
{
    private static final Map<String, Logger2> loggers;
    private static final LogHandler defaultHandler;

    static
    {
        loggers = new HashMap<String, Logger2>();
        defaultHandler = new LogHandler()
        {
        };
    }

    public static Logger2 getLogger(final Class<?> clazz)
    {
        return getLoggerByName(clazz.getName());
    }

    private static Logger2 getLoggerByName(final String name)
    {
        // The map is a plain HashMap, so lookup and insert must happen under one lock or two
        // callers could create two loggers for the same name.
        synchronized(loggers)
        {
            Logger2 logger = loggers.get(name);
            if (logger == null)
            {
                logger = new DefaultLogger(name, defaultHandler);
                loggers.put(name, logger);
            }
            return logger;
        }
    }
}
