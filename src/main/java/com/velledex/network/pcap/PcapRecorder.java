/*
 * Declares a packet capture sink that opens a file, writes IP packets in three forms (a packet
 * with a separate payload, a parsed UDP packet, or a parsed packet with a TCP segment) and then
 * closes.
 */
package com.velledex.network.pcap;

import com.velledex.packet.IpPacket;
import com.velledex.packet.IpPacketParser;
import com.velledex.packet.TcpSegment;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public interface PcapRecorder {
    void close();

    void open(File file) throws IOException;

    void writePacket(IpPacket packet, ByteBuffer payload) throws IOException;

    void writeUdpPacket(IpPacketParser packet, ByteBuffer buffer) throws IOException;

    void writeTcpPacket(IpPacketParser packet, TcpSegment segment) throws IOException;
}
