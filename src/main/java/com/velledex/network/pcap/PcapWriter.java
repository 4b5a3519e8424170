/*
 * Writes packets to a pcap file with the pkts library. Each packet is rebuilt as a link-layer
 * record around its IP header, transport header and payload, all sliced straight out of the
 * packet's backing array. open creates the output stream, the three write methods build a record
 * and write it only while a stream is open, and close ends the stream. One lock guards the stream
 * field, so open, close and writes can come from different threads; records are built outside the
 * lock and only the write itself is locked.
 */
package com.velledex.network.pcap;

import io.pkts.PcapOutputStream;
import io.pkts.buffer.Buffer;
import io.pkts.buffer.Buffers;
import io.pkts.frame.PcapGlobalHeader;
import io.pkts.frame.PcapRecordHeader;
import io.pkts.packet.IPPacket;
import io.pkts.packet.MACPacket;
import io.pkts.packet.TransportPacket;
import io.pkts.packet.impl.IPv4PacketImpl;
import io.pkts.packet.impl.IPv6PacketImpl;
import io.pkts.packet.impl.MACPacketImpl;
import io.pkts.packet.impl.PCapPacketImpl;
import io.pkts.packet.impl.TcpPacketImpl;
import io.pkts.packet.impl.UdpPacketImpl;

import com.velledex.core.FileHelper;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.packet.IpPacket;
import com.velledex.packet.IpPacketParser;
import com.velledex.packet.TcpPacket;
import com.velledex.packet.TcpSegment;
import com.velledex.packet.UdpPacket;
import org.apache.commons.io.IOUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.slf4j.Logger;

public class PcapWriter implements PcapRecorder {
    private static final Logger LOG = LoggerFactory2.INSTANCE.getLogger(PcapWriter.class.getSimpleName());
    /**
     * Fixed link-layer bytes, wrapped once into linkLayer and placed in front of every record.
     */
    private static final byte[] ipv4EthernetHeader = new byte[]{(byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 8, (byte) 0};
    private final Object lock = new Object();
    private final Buffer linkLayer = Buffers.wrap(ipv4EthernetHeader);
    private PcapOutputStream pcapWriter;

    @Override
    public final void open(File file) throws FileNotFoundException {
        BufferedOutputStream os2;

        // An existing file is first rotated with a limit of 3; a failed rotation is only logged,
        // and the file is still truncated below.
        if (file.exists() && FileHelper.rotateFiles(file.getPath(), 3) <= 0) {
            LOG.error("Unable to rotate pcap files");
        }

        FileOutputStream os = new FileOutputStream(file, false);
        os2 = new BufferedOutputStream(os);

        synchronized (lock) {
            // A stream is created only when none is open, so a second call to open keeps the first
            // stream.
            if (pcapWriter == null) {
                pcapWriter = PcapOutputStream.create(PcapGlobalHeader.createDefaultHeader(), os2);
            }
        }
        LOG.warn("Pcap file: {}", file);
    }

    @Override
    public final void close() {
        synchronized (lock) {
            // closeQuietly swallows close errors and accepts null, so close is harmless when
            // nothing is open; after it, writes are dropped.
            IOUtils.closeQuietly(pcapWriter);
            pcapWriter = null;
        }
        LOG.warn("Closed pcap file");
    }

    @Override
    public final void writePacket(IpPacket packet, ByteBuffer payload) throws IOException {
        TransportPacket packetBuilder = null;

        // Protocol numbers 6 and 17 are TCP and UDP; any other protocol, or a packet of the wrong
        // class, produces no record.
        switch (packet.getProtocol()) {
            case 6:
                if (packet instanceof TcpPacket) {
                    TcpPacket tcpPacket = (TcpPacket) packet;
                    // The TCP header slice runs from the end of the IP header to that end plus the
                    // TCP header length; the payload slice covers the given buffer from position
                    // to limit, or is absent when payload is null.
                    packetBuilder = new TcpPacketImpl(buildAddressFromPacket(packet),
                            Buffers.wrap(packet.getBuffer().array(), packet.getHeaderLength(), packet.getHeaderLength() + tcpPacket.getTcpHeaderLength()),
                            null,
                            payload == null ? null : Buffers.wrap(payload.array(), payload.position(), payload.position() + payload.remaining()));
                }
                break;
            case 17:
                if (packet instanceof UdpPacket) {
                    packetBuilder = new UdpPacketImpl(buildAddressFromPacket(packet),
                            Buffers.wrap(packet.getBuffer().array(), packet.getHeaderLength(), packet.getHeaderLength() + 8),
                            payload != null ? Buffers.wrap(payload.array(), payload.position(), payload.position() + payload.remaining()) : null);
                }
                break;
            default:
                LOG.warn("Unhandled protocol: {}", packet.getProtocol());
                break;
        }

        synchronized (lock) {
            if (pcapWriter != null) {
                if (packetBuilder != null) {
                    packetBuilder.write(pcapWriter);
                }
            }
        }
    }

    @Override
    public final void writeTcpPacket(IpPacketParser packet, TcpSegment segment) throws IOException {
        TransportPacket tcpPacketBuilder = null;

        switch (packet.getProtocol()) {
            case 6:
                // Header and payload are both sliced from the segment's packet buffer; the payload
                // starts at getEndOffset and is left out when the segment carries no data.
                ByteBuffer buffer = segment.getPacket().data;
                tcpPacketBuilder = new TcpPacketImpl(buildAddress(packet),
                        Buffers.wrap(buffer.array(), packet.getHeaderLength(), packet.getHeaderLength() + segment.getHeaderLength()),
                        null,
                        segment.getDataLength() != 0 ? Buffers.wrap(buffer.array(), segment.getEndOffset(), segment.getEndOffset() + segment.getDataLength()) : null);
                break;
            default:
                LOG.warn("Unhandled protocol: {}", packet.getProtocol());
        }

        synchronized (lock) {
            if (pcapWriter != null) {
                if (tcpPacketBuilder != null) {
                    tcpPacketBuilder.write(pcapWriter);
                }
            }
        }
    }

    @Override
    public final void writeUdpPacket(IpPacketParser packet, ByteBuffer buffer) throws IOException {
        TransportPacket udpPacketBuilder = null;

        switch (packet.getProtocol()) {
            case 17:
                udpPacketBuilder = new UdpPacketImpl(buildAddress(packet),
                        Buffers.wrap(buffer.array(), packet.getHeaderLength(), packet.getHeaderLength() + 8),
                        packet.getPayloadLength() != 0 ? Buffers.wrap(buffer.array(), packet.getHeaderLength() + 8, packet.getHeaderLength() + packet.getPayloadLength()) : null);
                break;
            default:
                LOG.warn("Unhandled protocol: {}", packet.getProtocol());
                break;
        }

        synchronized (lock) {
            if (pcapWriter != null) {
                if (udpPacketBuilder != null) {
                    udpPacketBuilder.write(pcapWriter);
                }
            }
        }
    }

    private IPPacket buildAddress(IpPacketParser packet) throws IOException {
        return buildAddressFromBuffer(packet.getBuffer(), packet.getHeaderLength(), packet.getVersion());
    }

    private IPPacket buildAddressFromPacket(IpPacket packet) throws IOException {
        return buildAddressFromBuffer(packet.getBuffer(), packet.getHeaderLength(), packet.getVersion());
    }

    private IPPacket buildAddressFromBuffer(ByteBuffer buffer, int headerLength, int version) throws IOException {
        // Only the IP header bytes from offset 0 are wrapped; version 4 selects IPv4, and any
        // other version is written as IPv6.
        MACPacket context = createContext();
        if (version == 4) {
            return new IPv4PacketImpl(context, Buffers.wrap(buffer.array(), 0, headerLength), 0, null);
        } else {
            return new IPv6PacketImpl(context, Buffers.wrap(buffer.array(), 0, headerLength), 6, null);
        }
    }

    private MACPacket createContext() {
        // Each record is stamped with the time it is written, not the time the packet was seen.
        PcapRecordHeader timestamp = PcapRecordHeader.createDefaultHeader(System.currentTimeMillis());
        return MACPacketImpl.create(new PCapPacketImpl(timestamp, null), linkLayer);
    }
}
