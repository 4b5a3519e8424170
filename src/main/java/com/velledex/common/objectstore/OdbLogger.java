/*
 * Routes NeoDatis internal log calls to the application's slf4j logger at the matching level; each
 * message goes through String.valueOf, so a null message is logged as the text null.
 */
package com.velledex.common.objectstore;


import com.velledex.core.logging.LoggerFactory2;

import org.neodatis.tool.ILogger;
import org.slf4j.Logger;

class OdbLogger implements ILogger
{
    private final static Logger            LOGGER = LoggerFactory2.INSTANCE.getLogger(OdbLogger.class.getName());


    @Override
    public void debug(Object object)
    {
        LOGGER.debug(String.valueOf(object));
    }
    @Override
    public void error(Object object)
    {
        LOGGER.error(String.valueOf(object));
    }
    @Override
    public void error(Object object, Throwable throwable)
    {
        LOGGER.error(String.valueOf(object), throwable);
    }
    @Override
    public void info(Object object)
    {
        LOGGER.info(String.valueOf(object));
    }
}
