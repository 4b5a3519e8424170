/*
 * Contract for a reader that starts, stops, sends and writes IP packets, and reports its port and
 * last use time.
 */
package com.velledex.dns;

public interface ChannelReader {

    boolean start4();

    void stop();

    void send(com.velledex.packet.IpPacketParser packet) throws java.io.IOException;

    void write(com.velledex.packet.IpPacketParser packet) throws java.io.IOException;

    int getPort();

    long getLastUsed();
}
