/*
 * Holds either a stream socket or a datagram socket behind the proxy's socket provider interface,
 * and the getter for the kind it was not built with returns null.
 */
package com.velledex.proxyserver.socket;

import com.velledex.proxyserver.ProxyConnectionManager;

import java.net.DatagramSocket;
import java.net.Socket;

public final class SocketWrapper implements ProxyConnectionManager.ProxySocketProvider {

    private final Socket socket;
    private final DatagramSocket datagramSocket;

    /**
     * The public constructors fill exactly one of the two fields, so one of the two getters always
     * returns null.
     */
    private SocketWrapper(Socket socket, DatagramSocket datagramSocket) {
        this.socket = socket;
        this.datagramSocket = datagramSocket;
    }

    public SocketWrapper(Socket socket) {
        this(socket, null);
    }

    public SocketWrapper(DatagramSocket datagramSocket) {
        this(null, datagramSocket);
    }

    @Override
    public final Socket getSocket() {
        return socket;
    }

    @Override
    public final DatagramSocket getDatagramSocket() {
        return datagramSocket;
    }
}
