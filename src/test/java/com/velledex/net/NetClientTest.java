package com.velledex.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

import org.junit.Test;

/**
 * Connecting to the first address that answers, and CIDR normalisation. Everything stays on
 * loopback.
 */
public class NetClientTest {

    private static SocketConnector.SocketResolver resolver(final String... addresses) {
        return new SocketConnector.SocketResolver() {
            @Override
            public InetAddress[] resolveAll(String address) throws UnknownHostException {
                InetAddress[] all = new InetAddress[addresses.length];
                for (int i = 0; i < all.length; i++) {
                    all[i] = InetAddress.getByName(addresses[i]);
                }
                return all;
            }

            @Override
            public InetSocketAddress createAddress(Socket socket, String remote, int port) {
                return new InetSocketAddress(remote, port);
            }
        };
    }

    @Test
    public void connectSkipsAddressesThatRefuse() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // 127.0.0.2 is loopback too, but nothing listens there.
            Socket socket = SocketConnector.connect("local.test", server.getLocalPort(), false, 2000, 2000,
                    resolver("127.0.0.2", "127.0.0.1"));
            assertEquals("127.0.0.1", socket.getInetAddress().getHostAddress());
            socket.close();
        }
    }

    @Test
    public void connectFailsWhenNoAddressAnswers() throws Exception {
        ServerSocket unused = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int port = unused.getLocalPort();
        unused.close();
        try {
            SocketConnector.connect("local.test", port, false, 1000, 1000, resolver("127.0.0.1"));
            fail("connected to a closed port");
        } catch (IOException expected) {
            // the last connect error is passed on
        }
    }

    @Test
    public void normalizeCidrKeepsTheNetworkPart() throws Exception {
        assertEquals("192.168.1.0", NetUtils.normalizeCidr("192.168.1.77/24"));
        assertEquals("10.0.0.0", NetUtils.normalizeCidr("10.1.2.3/8"));
        assertEquals("2001:db8:0:0:0:0:0:0", NetUtils.normalizeCidr("2001:db8:1:2::5/32"));
        try {
            NetUtils.normalizeCidr("2001:db8::1/20");
            fail("IPv6 prefixes must be whole groups");
        } catch (UnknownHostException expected) {
            // only multiples of 16
        }
    }
}
