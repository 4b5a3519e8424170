package com.velledex.proxyserver;

import static org.junit.Assert.assertEquals;

import com.velledex.common.config.GlobalConfig;
import com.velledex.net.SocketCallbackSsl;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.channels.Pipe;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.slf4j.helpers.NOPLogger;

/** The proxy's buffer unwraps the TLS records a server sends on a connection and wraps those sent to it. */
public class SslReadTest {

    private static final char[] PASSWORD = "changeit".toCharArray();

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void recordThatDoesNotFitBesideUnreadDataIsUnwrappedOnceTheDataIsRead() throws Exception {
        ByteBufferPool.INSTANCE.config = new GlobalConfig().getByteBufferPoolConfig(); // as the VPN service does at start
        SSLEngine server = engines(false);
        SocketCallbackSsl client = new SocketCallbackSsl(null, false);
        client.engine = engines(true);
        handshake(client.engine, server);
        Pipe pipe = Pipe.open();
        pipe.source().configureBlocking(false);
        SelectionKey key = pipe.source().register(Selector.open(), SelectionKey.OP_READ);
        ProxyBuffer2 buffer = new ProxyBuffer2(1, client.getPacketBufferSize());

        send(server, pipe, 1000);
        assertEquals(1000, buffer.readSslFrom(key, client, NOPLogger.NOP_LOGGER, 1, null));
        // a full record does not fit beside the 1000 bytes not yet read: it waits in the buffer
        send(server, pipe, 16384);
        assertEquals(1000, buffer.readSslFrom(key, client, NOPLogger.NOP_LOGGER, 1, null));
        buffer.clearData();
        assertEquals(16384, buffer.readSslFrom(null, client, NOPLogger.NOP_LOGGER, 1, null));
    }

    @Test
    public void recordIsUnwrappedIntoTheBufferGrownToThePacketSize() throws Exception {
        SSLEngine server = engines(false);
        SocketCallbackSsl client = new SocketCallbackSsl(null, false);
        client.engine = engines(true);
        handshake(client.engine, server);
        Pipe pipe = Pipe.open();
        pipe.source().configureBlocking(false);
        SelectionKey key = pipe.source().register(Selector.open(), SelectionKey.OP_READ);
        ProxyBuffer2 buffer = new ProxyBuffer2(1, 4096);

        send(server, pipe, 1000);
        assertEquals(1000, buffer.readSslFrom(key, client, NOPLogger.NOP_LOGGER, 1, null));
        assertEquals('x', buffer.getInputStream().read());
    }

    @Test
    public void recordTheSocketTakesOnlyPartOfIsSentWholeByTheNextWrite() throws Exception {
        ByteBufferPool.INSTANCE.config = new GlobalConfig().getByteBufferPoolConfig();
        SSLEngine server = engines(false);
        SocketCallbackSsl client = new SocketCallbackSsl(null, false);
        client.engine = engines(true);
        handshake(client.engine, server);
        Pipe pipe = Pipe.open();
        pipe.sink().configureBlocking(false);
        SelectionKey key = pipe.sink().register(Selector.open(), SelectionKey.OP_WRITE);
        int queued = 0;
        for (int n; (n = pipe.sink().write(ByteBuffer.allocate(4096))) > 0; ) {
            queued += n;
        }
        queued -= pipe.source().read(ByteBuffer.allocate(4096)); // the socket has room for part of a record
        ProxyBuffer2 buffer = new ProxyBuffer2(1, client.getPacketBufferSize());
        buffer.write(new byte[16384]);

        buffer.writeSsl(key, client, NOPLogger.NOP_LOGGER, 1, null, null);
        assertEquals(16384, buffer.getReadableLength());
        for (ByteBuffer filler = ByteBuffer.allocate(queued); filler.hasRemaining(); ) {
            pipe.source().read(filler);
        }
        buffer.writeSsl(key, client, NOPLogger.NOP_LOGGER, 1, null, null);
        assertEquals(0, buffer.getReadableLength());
        pipe.source().configureBlocking(false);
        ByteBuffer net = ByteBuffer.allocate(server.getSession().getPacketBufferSize());
        while (pipe.source().read(net) > 0) {
        }
        net.flip();
        ByteBuffer app = ByteBuffer.allocate(server.getSession().getApplicationBufferSize());
        server.unwrap(net, app);
        assertEquals(16384, app.position());
    }

    @Test
    public void partlyFilledBufferLargerThanAPacketIsWrapped() throws Exception {
        ByteBufferPool.INSTANCE.config = new GlobalConfig().getByteBufferPoolConfig();
        SSLEngine server = engines(false);
        SocketCallbackSsl client = new SocketCallbackSsl(null, false);
        client.engine = engines(true);
        handshake(client.engine, server);
        Pipe pipe = Pipe.open();
        pipe.sink().configureBlocking(false);
        SelectionKey key = pipe.sink().register(Selector.open(), SelectionKey.OP_WRITE);
        ProxyBuffer2 buffer = new ProxyBuffer2(1, 32768); // a connection's write buffer
        buffer.write(new byte[20000]); // more than its capacity less a packet

        assertEquals(20000, buffer.writeSsl(key, client, NOPLogger.NOP_LOGGER, 1, null, null));
        assertEquals(0, buffer.getReadableLength());
    }

    /** One record of the given number of bytes from the server. */
    private static void send(SSLEngine server, Pipe pipe, int length) throws Exception {
        ByteBuffer net = ByteBuffer.allocate(server.getSession().getPacketBufferSize());
        byte[] data = new byte[length];
        Arrays.fill(data, (byte) 'x');
        server.wrap(ByteBuffer.wrap(data), net);
        net.flip();
        while (net.hasRemaining()) {
            pipe.sink().write(net);
        }
    }

    /** A client engine trusting a new self-signed certificate, or the server engine holding it. */
    private SSLEngine engines(boolean client) throws Exception {
        File keys = new File(folder.getRoot(), "server.p12");
        if (!keys.exists()) {
            Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=server.test", "-validity", "2",
                    "-keystore", keys.getPath(), "-storepass", "changeit").inheritIO().start();
            assertEquals(0, keytool.waitFor());
        }
        KeyStore store = KeyStore.getInstance(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLSv1.2");
        if (client) {
            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            trusted.load(null, null);
            trusted.setCertificateEntry("server", store.getCertificate("server"));
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(trusted);
            tls.init(null, trust.getTrustManagers(), null);
        } else {
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(store, PASSWORD);
            tls.init(keyManagers.getKeyManagers(), null, null);
        }
        SSLEngine engine = tls.createSSLEngine("server.test", 443);
        engine.setUseClientMode(client);
        return engine;
    }

    /** Passes the handshake's records between the two engines in memory until both are done. */
    private static void handshake(SSLEngine client, SSLEngine server) throws Exception {
        ByteBuffer toServer = ByteBuffer.allocate(client.getSession().getPacketBufferSize());
        ByteBuffer toClient = ByteBuffer.allocate(server.getSession().getPacketBufferSize());
        ByteBuffer app = ByteBuffer.allocate(client.getSession().getApplicationBufferSize());
        client.beginHandshake();
        server.beginHandshake();
        for (int i = 0; i < 100 && !(done(client) && done(server)); i++) {
            step(client, toClient, toServer, app);
            step(server, toServer, toClient, app);
        }
        assertEquals(HandshakeStatus.NOT_HANDSHAKING, client.getHandshakeStatus());
    }

    private static boolean done(SSLEngine engine) {
        return engine.getHandshakeStatus() == HandshakeStatus.NOT_HANDSHAKING;
    }

    private static void step(SSLEngine engine, ByteBuffer in, ByteBuffer out, ByteBuffer app) throws Exception {
        Runnable task;
        while ((task = engine.getDelegatedTask()) != null) {
            task.run();
        }
        if (engine.getHandshakeStatus() == HandshakeStatus.NEED_WRAP) {
            engine.wrap(ByteBuffer.allocate(0), out);
        } else if (engine.getHandshakeStatus() == HandshakeStatus.NEED_UNWRAP) {
            in.flip();
            app.clear();
            engine.unwrap(in, app);
            in.compact();
        }
    }
}
