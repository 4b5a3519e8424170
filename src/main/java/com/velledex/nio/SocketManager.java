/*
 * Contract for creating, closing, tagging and protecting socket and datagram channels, counting
 * open sockets, and mapping a SocketChannel to its SocketCallbackSsl, which can later be passed to
 * recycle.
 */
package com.velledex.nio;

import com.velledex.net.SocketCallbackSsl;

import java.io.IOException;
import java.net.Socket;
import java.nio.channels.Channel;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SocketChannel;

public interface SocketManager {

    void close(DatagramChannel c);

    void close(Channel c);

    /**
     * @return a new {@link SocketChannel}
     */
    SocketChannel createChannel() throws IOException;

    DatagramChannel createDatagramChannel(final boolean compressed) throws IOException;

    int getOpenSockets();

    SocketCallbackSsl getSession(SocketChannel channel);

    boolean protectSocket(Socket s);

    void recycle(SocketCallbackSsl wrapper);

    void tagSocket(SocketChannel channel, int tag);
}
