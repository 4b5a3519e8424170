/*
 * Contract for resolving a host to all its addresses and for supplying a dnsjava SocketBinder.
 */
package com.velledex.net;

import java.io.IOException;
import java.net.InetAddress;

import org.xbill.DNS.SocketBinder;

public interface DnsResolver {

    InetAddress[] resolveAll(String host) throws IOException;

    SocketBinder getSocketBinder();

}
