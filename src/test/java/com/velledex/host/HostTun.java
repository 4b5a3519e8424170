package com.velledex.host;

import android.os.ParcelFileDescriptor;

import java.io.DataInputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketImpl;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

/**
 * Stand-in for the phone's tun device, which this machine can't give the app: a connected pair of
 * loopback sockets. The app's end is its VPN descriptor; at the other end the host, as the phone's
 * network stack would, writes IP packets in and reads the app's packets out (a stream, so reads
 * are split by the IP header's length).
 */
public final class HostTun {

    private static volatile HostTun current;
    private static volatile int establishCount;

    final ParcelFileDescriptor descriptor;
    private final Socket hostEnd;
    private final Socket appEnd;
    private final DataInputStream in;
    private final OutputStream out;
    /** The app's end as a stream, only to ask how much of what the host wrote is still unread. */
    private final InputStream appUnread;

    private HostTun() throws IOException {
        // Port 0 picks a free port, and a backlog of 1 is enough for the one connection. The
        // listener closes after accept; the accepted socket stays open.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            hostEnd = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
            appEnd = server.accept();
        }
        // With Nagle's delay off, each small packet goes out at once instead of waiting to be
        // coalesced.
        hostEnd.setTcpNoDelay(true);
        appEnd.setTcpNoDelay(true);
        in = new DataInputStream(hostEnd.getInputStream());
        out = hostEnd.getOutputStream();
        // Never read from, since reading would take bytes meant for the app. Only available() is
        // used.
        appUnread = appEnd.getInputStream();
        final FileDescriptor fd = fileDescriptor(appEnd);
        final int fdInt = fdInt(fd);
        // getFd and getFileDescriptor hand out the accepted socket's own descriptor. close shuts
        // that socket, which isOpen then reports.
        descriptor = new ParcelFileDescriptor(fd) {
            @Override
            public FileDescriptor getFileDescriptor() {
                return fd;
            }

            @Override
            public int getFd() {
                return fdInt;
            }

            @Override
            public void close() throws IOException {
                appEnd.close();
            }
        };
    }

    static HostTun open() throws IOException {
        HostTun tun = new HostTun();
        current = tun;
        // Counts every establish, so callers can tell a fresh tunnel from an earlier one.
        establishCount++;
        return tun;
    }

    /** The tun of the last establish, or null before the first. */
    public static HostTun current() {
        return current;
    }

    public static int establishCount() {
        return establishCount;
    }

    public boolean isOpen() {
        return !appEnd.isClosed();
    }

    /**
     * Writes one packet into the tunnel and waits until the app's reader has taken it, so that
     * each of the app's reads gets one packet, as from a tun.
     */
    public synchronized void write(ByteBuffer... parts) throws IOException {
        int size = 0;
        for (ByteBuffer part : parts) {
            size += part.remaining();
        }
        ByteBuffer packet = ByteBuffer.allocate(size);
        for (ByteBuffer part : parts) {
            // duplicate() leaves the callers' buffers at their positions.
            packet.put(part.duplicate());
        }
        out.write(packet.array(), 0, packet.position());
        out.flush();
        try {
            // Always at least one 5 ms pause (i == 0), then waits while bytes are unread, up to
            // 1000 × 5 ms = 5 s.
            for (int i = 0; i < 1000 && (appUnread.available() > 0 || i == 0); i++) {
                Thread.sleep(5);
            }
        } catch (InterruptedException e) {
            // Restores the flag so the caller still sees the interrupt.
            Thread.currentThread().interrupt();
        }
    }

    /** Reads the next packet the app wrote, or null when none comes within the time. */
    public ByteBuffer read(int timeoutMillis) throws IOException {
        // Only a timeout on the first 4 bytes gives null. One while reading the rest of a started
        // packet is thrown.
        hostEnd.setSoTimeout(timeoutMillis);
        byte[] head = new byte[6];
        try {
            in.readFully(head, 0, 4);
        } catch (SocketTimeoutException e) {
            return null;
        }
        int length;
        // The version is the top nibble of the first byte. IPv4's total length in bytes 2–3 covers
        // the whole packet: 0x00 0x3c gives 60 bytes. Any other version is read as IPv6.
        if ((head[0] >> 4) == 4) {
            length = ((head[2] & 0xff) << 8) | (head[3] & 0xff);
        } else {
            in.readFully(head, 4, 2);
            // IPv6's payload length in bytes 4–5 leaves out the 40-byte fixed header: 0x00 0x20
            // gives 32 + 40 = 72 bytes.
            length = 40 + (((head[4] & 0xff) << 8) | (head[5] & 0xff));
        }
        byte[] packet = new byte[length];
        int headLength = (head[0] >> 4) == 4 ? 4 : 6;
        System.arraycopy(head, 0, packet, 0, headLength);
        in.readFully(packet, headLength, length - headLength);
        return ByteBuffer.wrap(packet);
    }

    private static FileDescriptor fileDescriptor(Socket socket) throws IOException {
        try {
            // Reaches non-public JDK members, so on a modular JDK java.net must be open to
            // reflection.
            Method getImpl = Socket.class.getDeclaredMethod("getImpl");
            getImpl.setAccessible(true);
            Method getFileDescriptor = SocketImpl.class.getDeclaredMethod("getFileDescriptor");
            getFileDescriptor.setAccessible(true);
            return (FileDescriptor) getFileDescriptor.invoke(getImpl.invoke(socket));
        } catch (ReflectiveOperationException e) {
            throw new IOException("No descriptor for the tun stand-in", e);
        }
    }

    private static int fdInt(FileDescriptor fd) throws IOException {
        try {
            // The descriptor's number is held in FileDescriptor's private int field fd.
            Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            return field.getInt(fd);
        } catch (ReflectiveOperationException e) {
            throw new IOException("No descriptor number for the tun stand-in", e);
        }
    }
}
