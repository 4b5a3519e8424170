/*
 * Holds a server's bind address, port, worker count and dispatcher, and rejects a negative port or
 * a missing dispatcher.
 */
package com.velledex.nio;

public final class ServerConfig {

    private final String bindAddress;
    final int port;
    public final int maxWorkers;
    private final TaskDispatcher handlerFactory;

    public ServerConfig(String string, int Port, TaskDispatcher handlerFactory) {
        if (Port < 0) {
            throw new IllegalArgumentException("Port can't be negative!");
        }
        if (handlerFactory == null) {
            throw new NullPointerException("Please specify handler factory!");
        }
        this.bindAddress = string;
        this.port = Port;
        // Worker count is fixed at 1, and a port of 0 passes the check above.
        this.maxWorkers = 1;
        this.handlerFactory = handlerFactory;
    }
}
