/*
 * Logs "Cache validated" through the logger of the PassThroughHandler given at construction and
 * ignores the callback parameter.
 */
package com.velledex.proxyserver;

import com.velledex.core.Callback;

final class CacheValidatedCallback implements Callback {
    final PassThroughHandler handler;

    CacheValidatedCallback(PassThroughHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void callback(Object param) {
        this.handler.logger.info("Cache validated");
    }
}
