/*
 * Gives access to a SocketManager for code that needs sockets.
 */
package com.velledex.nio;

public interface SocketManagerProvider {

    public SocketManager getSocketManager();
}
