package com.velledex.cacheengine.manager;

/**
 * The client manager refused to start: disabled by the console, too many unexpected starts, or a
 * failed database initialization.
 */
public class ClientManagerException extends ManagerException {
    /**
     * For a refusal described by a text; the other constructor wraps the failure that caused the
     * refusal.
     */
    public ClientManagerException(String message) {
        super(message);
    }

    public ClientManagerException(Throwable cause) {
        super(cause);
    }
}
