/*
 * Abstract endpoint that stores a port, host and path set together through configure, and leaves
 * the protocol and the local and remote addresses to subclasses.
 */
package com.velledex.nio;

import java.net.InetSocketAddress;

public abstract class ChannelEndpoint {

    /**
     * Port stays 0 and host and path stay null until configure runs, and configure checks nothing.
     */
    protected int port = 0;
    protected String host = null;
    protected String path = null;

    public final void configure(int port, String host, String path) {
        this.port = port;
        this.host = host;
        this.path = path;
    }

    public final int getPort2() {
        return port;
    }

    public final String getHost() {
        return host;
    }

    public final String getPath() {
        return path;
    }

    public abstract int getProtocol();

    public abstract InetSocketAddress getLocalAddress();

    public abstract InetSocketAddress getRemoteAddress();
}
