package com.velledex.net;

import com.velledex.core.Callback;
import com.velledex.core.logging.LoggerFactory2;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;

/**
 * A TLS client session over a non-blocking socket channel, driven through an SSLEngine. The
 * proxy's buffers wrap and unwrap application data with {@link #engine}; this class runs the
 * handshake on {@link #key}'s channel, checks the server's host name and reports a mismatch (or a
 * simulated one) to the MITM host check.
 */
public final class SocketCallbackSsl {

    private static final Logger LOG = LoggerFactory2.INSTANCE.getLogger(SocketCallbackSsl.class.getSimpleName());
    private static final long HANDSHAKE_TIMEOUT_MS = 15000;
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    /** A running number that names the session in the logs. */
    public final int id = NEXT_ID.incrementAndGet();

    private final HostCheck hostCheck;
    private final boolean simulateMitm;
    public SSLEngine engine;
    public SelectionKey key;
    private String host;
    private ByteBuffer netIn;
    private ByteBuffer netOut;
    private final ByteBuffer empty = ByteBuffer.allocate(0);

    public SocketCallbackSsl(HostCheck hostCheck, boolean simulateMitm) {
        this.hostCheck = hostCheck;
        this.simulateMitm = simulateMitm;
    }

    /**
     * Creates the client engine for the server's host and port.
     */
    public void init(String host, int port) throws NoSuchAlgorithmException {
        this.host = host;
        this.engine = SSLContext.getDefault().createSSLEngine(host, port);
        this.engine.setUseClientMode(true);
        this.netIn = ByteBuffer.allocate(getPacketBufferSize());
        this.netOut = ByteBuffer.allocate(getPacketBufferSize());
    }

    public int getPacketBufferSize() {
        return engine.getSession().getPacketBufferSize();
    }

    public int getAppBufferSize() {
        return engine.getSession().getApplicationBufferSize();
    }

    /**
     * Runs the whole handshake on the key's channel and returns FINISHED when it completed. The
     * channel may be non-blocking: reads wait on a private selector.
     */
    public SSLEngineResult.HandshakeStatus handshake(SelectionKey key) throws IOException {
        this.key = key;
        SocketChannel channel = (SocketChannel) key.channel();
        engine.beginHandshake();
        long deadline = System.currentTimeMillis() + HANDSHAKE_TIMEOUT_MS;
        SSLEngineResult.HandshakeStatus hs = engine.getHandshakeStatus();
        Selector selector = null;
        try {
            while (hs != SSLEngineResult.HandshakeStatus.FINISHED
                    && hs != SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING) {
                if (System.currentTimeMillis() > deadline) {
                    throw new SSLException("Handshake timed out with " + host);
                }
                switch (hs) {
                    case NEED_TASK:
                        hs = runTasks();
                        break;
                    case NEED_WRAP:
                        hs = wrap(channel);
                        break;
                    case NEED_UNWRAP:
                        SSLEngineResult result = unwrap();
                        if (result.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
                            if (selector == null && !channel.isBlocking()) {
                                selector = Selector.open();
                                channel.register(selector, SelectionKey.OP_READ);
                            }
                            if (selector != null) {
                                selector.select(Math.max(1, deadline - System.currentTimeMillis()));
                                selector.selectedKeys().clear();
                            }
                            if (channel.read(netIn) < 0) {
                                throw new SSLException("Connection closed during handshake with " + host);
                            }
                        }
                        hs = result.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.FINISHED
                                ? SSLEngineResult.HandshakeStatus.FINISHED : engine.getHandshakeStatus();
                        break;
                    default:
                        throw new SSLHandshakeException("Unexpected handshake status " + hs);
                }
            }
        } catch (SSLHandshakeException e) {
            reportHost();
            throw e;
        } finally {
            if (selector != null) {
                selector.close();
            }
        }
        checkHost();
        return SSLEngineResult.HandshakeStatus.FINISHED;
    }

    /**
     * Advances a handshake that the engine asks for in the middle of the data (tasks and pending
     * handshake records) and returns the engine's status after it.
     */
    public SSLEngineResult.HandshakeStatus getHandshakeStatus(SelectionKey key) throws IOException {
        SSLEngineResult.HandshakeStatus hs = engine.getHandshakeStatus();
        if (hs == SSLEngineResult.HandshakeStatus.NEED_TASK) {
            hs = runTasks();
        }
        if (hs == SSLEngineResult.HandshakeStatus.NEED_WRAP && key != null) {
            hs = wrap((SocketChannel) key.channel());
        }
        return hs;
    }

    private SSLEngineResult.HandshakeStatus runTasks() {
        Runnable task;
        while ((task = engine.getDelegatedTask()) != null) {
            task.run();
        }
        return engine.getHandshakeStatus();
    }

    private SSLEngineResult.HandshakeStatus wrap(SocketChannel channel) throws IOException {
        netOut.clear();
        SSLEngineResult result = engine.wrap(empty, netOut);
        if (result.getStatus() == SSLEngineResult.Status.CLOSED) {
            throw new SSLException("Engine closed during handshake with " + host);
        }
        netOut.flip();
        while (netOut.hasRemaining()) {
            if (channel.write(netOut) < 0) {
                throw new SSLException("Connection closed during handshake with " + host);
            }
        }
        return result.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.FINISHED
                ? SSLEngineResult.HandshakeStatus.FINISHED : engine.getHandshakeStatus();
    }

    private SSLEngineResult unwrap() throws SSLException {
        netIn.flip();
        ByteBuffer app = ByteBuffer.allocate(getAppBufferSize());
        SSLEngineResult result = engine.unwrap(netIn, app);
        netIn.compact();
        if (result.getStatus() == SSLEngineResult.Status.CLOSED) {
            throw new SSLException("Engine closed during handshake with " + host);
        }
        return result;
    }

    private void checkHost() throws SSLHandshakeException {
        boolean verified = HttpsURLConnection.getDefaultHostnameVerifier().verify(host, engine.getSession());
        if (!verified || simulateMitm) {
            LOG.warn("Host name check failed for {} (simulated={})", host, simulateMitm);
            reportHost();
            if (!verified) {
                throw new SSLHandshakeException("Certificate does not match host " + host);
            }
        }
    }

    private void reportHost() {
        if (hostCheck != null && hostCheck.isEnabled()) {
            hostCheck.onHost(host);
        }
    }

    /**
     * An unconnected TLS socket from the platform's default factory.
     */
    public static Socket createSocket() throws IOException {
        return SSLSocketFactory.getDefault().createSocket();
    }

    /**
     * The platform's TLS socket factory, handing each socket it creates to a callback first.
     */
    public static final class CallbackSocketFactory extends SslSocketFactory {
        private final Callback<Socket> callback;

        public CallbackSocketFactory(Callback<Socket> callback) {
            super((SSLSocketFactory) SSLSocketFactory.getDefault());
            this.callback = callback;
        }

        @Override
        protected Socket prepare(Socket socket) {
            callback.callback(socket);
            return socket;
        }
    }
}
