package com.velledex.proxyserver;

import static org.junit.Assert.assertEquals;

import com.velledex.common.config.GlobalConfig;

import java.nio.ByteBuffer;
import java.nio.channels.Pipe;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.slf4j.helpers.NOPLogger;

/** The proxy's buffer holding the packets the tunnel queues on a connection until they are written on. */
public class QueuedPacketsTest {

    @Before
    public void setUp() {
        ByteBufferPool.INSTANCE.config = new GlobalConfig().getByteBufferPoolConfig(); // as the VPN service does at start
    }

    /** A pooled packet holding the given number of bytes, as the tunnel queues it. */
    private static ProxyBuffer packet(int length) {
        ProxyBuffer packet = ByteBufferPool.INSTANCE.acquire();
        byte[] data = new byte[length];
        Arrays.fill(data, (byte) 'x');
        packet.data.put(data).flip();
        return packet;
    }

    @Test
    public void dataReadAfterAQueuedPacketStaysOutOfThePooledPacket() throws Exception {
        ProxyBuffer packet = packet(1000);
        ProxyBuffer2 buffer = new ProxyBuffer2(1, packet.data.capacity());
        buffer.enqueue(packet);
        buffer.getReadBuffer();
        buffer.advance(1000); // the packet is done and goes back to the pool
        buffer.write("next".getBytes());
        assertEquals('x', packet.data.get(0));
    }

    @Test
    public void queuedPacketsAreCountedUntilTheyAreWritten() throws Exception {
        Pipe pipe = Pipe.open();
        pipe.sink().configureBlocking(false);
        ProxyBuffer2 buffer = new ProxyBuffer2(1, 4096);
        buffer.enqueue(packet(1000));
        assertEquals(1000, buffer.writeTo(pipe.sink(), null, NOPLogger.NOP_LOGGER));
        buffer.enqueue(packet(1000));
        assertEquals(1000, buffer.getReadableLength());

        while (pipe.sink().write(ByteBuffer.allocate(4096)) > 0) {
        }
        pipe.source().read(ByteBuffer.allocate(4096)); // the socket has room for part of what is queued
        for (int i = 0; i < 4; i++) {
            buffer.enqueue(packet(1000));
        }
        int written = buffer.writeTo(pipe.sink(), null, NOPLogger.NOP_LOGGER);
        assertEquals(5000 - written, buffer.getReadableLength());
    }
}
