/*
 * Stand-in for org.xbill.DNS.SocketBinder, which exists only in a patched dnsjava that no
 * registry serves (dnsjava 3.7.1 itself is in the build). The patched resolver hands each socket
 * it is about to connect to this hook, so the app can bind DNS traffic to a chosen network
 * (cellular while Wi-Fi boost is bonding). Only the two members the app implements are here;
 * the app's own implementation (cacheengine/vpn/BaseVpnCacheService) does the binding.
 */
package org.xbill.DNS;

import java.net.DatagramSocket;
import java.net.Socket;
import java.net.SocketAddress;

public interface SocketBinder {

    /**
     * Called with a stream socket before it connects to the DNS server at address.
     */
    void bindSocket(Socket socket, SocketAddress address);

    /**
     * Called with a datagram socket before it sends to the DNS server at address.
     */
    void bindDatagramSocket(DatagramSocket socket, SocketAddress address);
}
