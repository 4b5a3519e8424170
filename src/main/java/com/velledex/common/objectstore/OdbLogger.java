package com.velledex.common.objectstore;

import com.velledex.shared.utils.ObjectStrings;
import com.velledex.util.logging.LoggerFactory2;

import org.neodatis.tool.ILogger;
import org.slf4j.Logger;

/**
 * Forwards NeoDatis log output to slf4j. Each message object is turned into text with
 * ObjectStrings.toText first.
 */
class OdbLogger implements ILogger
{
    private final static Logger            LOGGER = LoggerFactory2.INSTANCE.getLogger(OdbLogger.class.getName());


    @Override
    public void debug(Object object)
    {
        LOGGER.debug(ObjectStrings.toText(object));
    }
    @Override
    public void error(Object object)
    {
        LOGGER.error(ObjectStrings.toText(object));
    }
    @Override
    public void error(Object object, Throwable throwable)
    {
        LOGGER.error(ObjectStrings.toText(object), throwable);
    }
    @Override
    public void info(Object object)
    {
        LOGGER.info(ObjectStrings.toText(object));
    }
}
