/*
 * Base class for local object servers. It keeps the name given at construction, returns it from
 * getMyName, and logs one info line naming the server whenever start or stop runs. Subclasses
 * inherit a shared logger and a backlog constant.
 */
package com.velledex.common.objectstore;

import com.velledex.core.logging.LoggerFactory2;

import org.slf4j.Logger;

abstract class AbstractLocalObjectServer implements LocalObjectServer {

    protected static final int BACKLOG = 10;
    private static final long serialVersionUID = 4463841056778484561L;
    protected static final Logger LOGGER = LoggerFactory2.INSTANCE.getLogger(AbstractLocalObjectServer.class.getName());

    // **************************** FIELDS ****************************

    private final String _myName;

    // /////////////////////////////////////////////////////
    // Accessors
    // /////////////////////////////////////////////////////

    @Override
    public String getMyName() {
        return _myName;
    }

    // /////////////////////////////////////////////////////
    // Constructor
    // /////////////////////////////////////////////////////

    protected AbstractLocalObjectServer(final String name) {
        // The name is stored as given, so a null name shows as name=null in the start and stop log
        // lines.
        _myName = name;
    }

    // /////////////////////////////////////////////////////
    // Lifecycle
    // /////////////////////////////////////////////////////

    @Override
    public void start() {
        LOGGER.info("Started object server: name=" + _myName);
    }

    @Override
    public void stop() {
        LOGGER.info("Stopped object server: name=" + _myName);
    }
}
