package com.velledex.cacheengine.manager;

/**
 * A manager could not be registered or initialized; BaseCacheManager then keeps no manager and
 * tries again on the next policy query.
 */
public class ManagerException extends RuntimeException {
    public ManagerException(String message) {
        super(message);
    }

    /**
     * Wraps the failure as unchecked, so callers need not declare it.
     */
    public ManagerException(Throwable cause) {
        super(cause);
    }
}
