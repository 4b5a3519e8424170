package com.velledex.network.pcap;

import b.a.a.c;
import b.a.a.e;
import b.a.d.a.f;
import b.a.d.a.g;
import b.a.d.a.h;

import com.velledex.core.FileHelper;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.packet.IpPacket;
import com.velledex.packet.IpPacketParser;
import com.velledex.packet.TcpPacket;
import com.velledex.packet.TcpSegment;
import com.velledex.packet.UdpPacket;
import com.velledex.util.io.IoUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.slf4j.Logger;

/**
 * Writes captured packets to a pcap file; writes are silently dropped while no file is open.
 */
public class PcapWriter implements PcapRecorder {
    private static final Logger LOG = LoggerFactory2.INSTANCE.getLogger(PcapWriter.class.getSimpleName());
    /**
     * A 14-byte Ethernet header with zero addresses and an EtherType of 0x0800, which is IPv4; it
     * is prepended to every frame.
     */
    private static final byte[] ipv4EthernetHeader = new byte[]{(byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 8, (byte) 0};
    private final Object lock = new Object();
    private final c linkLayer = e.b(ipv4EthernetHeader);
    private b.a.a_2 pcapWriter;

    @Override
    public final void open(File file) throws FileNotFoundException {
        BufferedOutputStream os2;

        // Keeps up to 3 rotated files; a rotation failure only logs and the existing file is then
        // truncated.
        if (file.exists() && FileHelper.rotateFiles(file.getPath(), 3) <= 0) {
            LOG.error("Unable to rotate pcap files");
        }

        FileOutputStream os = new FileOutputStream(file, false);
        os2 = new BufferedOutputStream(os);

        synchronized (lock) {
            // A second open without close keeps the first writer, and the new stream is never used
            // or closed.
            if (pcapWriter == null) {
                pcapWriter = b.a.a_2.a(b.a.b.a_2.a(), os2);
            }
        }
        LOG.warn("Pcap file: {}", file);
    }

    @Override
    public final void close() {
        synchronized (lock) {
            IoUtils.closeQuietly(pcapWriter);
            pcapWriter = null;
        }
        LOG.warn("Closed pcap file");
    }

    @Override
    public final void writePacket(IpPacket packet, ByteBuffer payload) throws IOException {
        g packetBuilder = null;

        // Protocol numbers follow IP: 6 is TCP and 17 is UDP. A mismatched packet class leaves the
        // builder null, so nothing is written.
        switch (packet.getProtocol()) {
            case 6:
                if (packet instanceof TcpPacket) {
                    TcpPacket tcpPacket = (TcpPacket) packet;
                    packetBuilder = new f(buildAddressFromPacket(packet),
                            e.a(packet.getBuffer().array(), packet.getHeaderLength(), packet.getHeaderLength() + tcpPacket.getTcpHeaderLength()),
                            null,
                            payload == null ? null : e.a(payload.array(), payload.position(), payload.position() + payload.remaining()));
                }
                break;
            case 17:
                if (packet instanceof UdpPacket) {
                    packetBuilder = new h(buildAddressFromPacket(packet),
                            e.a(packet.getBuffer().array(), packet.getHeaderLength(), packet.getHeaderLength() + 8),
                            payload != null ? e.a(payload.array(), payload.position(), payload.position() + payload.remaining()) : null);
                }
                break;
            default:
                LOG.warn("Unhandled protocol: {}", packet.getProtocol());
                break;
        }

        // Builders are made outside the lock, and only the write to the shared stream is
        // serialized.
        synchronized (lock) {
            if (pcapWriter != null) {
                if (packetBuilder != null) {
                    packetBuilder.a(pcapWriter);
                }
            }
        }
    }

    @Override
    public final void writeTcpPacket(IpPacketParser packet, TcpSegment segment) throws IOException {
        b.a.d.f tcpPacketBuilder = null;

        switch (packet.getProtocol()) {
            case 6:
                ByteBuffer buffer = segment.getPacket().buffer;
                tcpPacketBuilder = new f(buildAddress(packet),
                        e.a(buffer.array(), packet.getHeaderLength(), packet.getHeaderLength() + segment.getHeaderLength()),
                        null,
                        segment.getDataLength() != 0 ? e.a(buffer.array(), segment.getEndOffset(), segment.getEndOffset() + segment.getDataLength()) : null);
                break;
            default:
                LOG.warn("Unhandled protocol: {}", packet.getProtocol());
        }

        synchronized (lock) {
            if (pcapWriter != null) {
                if (tcpPacketBuilder != null) {
                    tcpPacketBuilder.a(pcapWriter);
                }
            }
        }
    }

    @Override
    public final void writeUdpPacket(IpPacketParser packet, ByteBuffer buffer) throws IOException {
        b.a.d.f udpPacketBuilder = null;

        switch (packet.getProtocol()) {
            case 17:
                udpPacketBuilder = new h(buildAddress(packet),
                        e.a(buffer.array(), packet.getHeaderLength(), packet.getHeaderLength() + 8),
                        packet.getPayloadLength() != 0 ? e.a(buffer.array(), packet.getHeaderLength() + 8, packet.getHeaderLength() + packet.getPayloadLength()) : null);
                break;
            default:
                LOG.warn("Unhandled protocol: {}", packet.getProtocol());
                break;
        }

        synchronized (lock) {
            if (pcapWriter != null) {
                if (udpPacketBuilder != null) {
                    udpPacketBuilder.a(pcapWriter);
                }
            }
        }
    }

    private b.a.d.a_2 buildAddress(IpPacketParser packet) throws IOException {
        return buildAddressFromBuffer(packet.getBuffer(), packet.getHeaderLength(), packet.getVersion());
    }

    private b.a.d.a_2 buildAddressFromPacket(IpPacket packet) throws IOException {
        return buildAddressFromBuffer(packet.getBuffer(), packet.getHeaderLength(), packet.getVersion());
    }

    /**
     * Anything other than version 4 is treated as IPv6; the IP header bytes run from offset 0 to
     * headerLength.
     */
    private b.a.d.a_2 buildAddressFromBuffer(ByteBuffer buffer, int headerLength, int version) throws IOException {
        b.a.d.d context = createContext();
        if (version == 4) {
            return new b.a.d.a.b_2(context, e.a(buffer.array(), 0, headerLength), 0, null);
        } else {
            return new b.a.d.a.c(context, e.a(buffer.array(), 0, headerLength), 6, null);
        }
    }

    /**
     * Each packet is stamped with the wall-clock time at write, not the capture time.
     */
    private b.a.d.d createContext() {
        b.a.b.b_2 timestamp = b.a.b.b_2.a(System.currentTimeMillis());
        return b.a.d.a.d.a(new b.a.d.a.e(timestamp), linkLayer);
    }
}
