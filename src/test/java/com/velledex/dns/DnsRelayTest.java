package com.velledex.dns;

import static com.velledex.dns.TcpHandshakeTest.fake;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cache2.ConnectionContext;
import com.velledex.cacheengine.manager.CacheManager;
import com.velledex.cacheengine.manager.ClientManager;
import com.velledex.cacheengine.manager.UsageRecorder;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.MoboConfigParserFactoryImpl;
import com.velledex.core.Preferences;
import com.velledex.f.blacklist.BlacklistService;
import com.velledex.nio.SocketManager;
import com.velledex.packet.IpPacketParser;
import com.velledex.proxyserver.ProxyBuffer;
import com.velledex.proxyserver.ProxyConnectionManager;
import com.velledex.proxyserver.ProxyRequestListener;
import com.velledex.proxyserver.ProxyServerContext;
import com.velledex.q.paths.AppDirectory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.DatagramChannel;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

/** A tun DNS query is relayed to a resolver on 127.0.0.1; a blocked domain's answer becomes NXDOMAIN. */
public class DnsRelayTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws IOException {
        File bin = tmp.newFolder("bin");
        // The config base file is written into this bin directory further down.
        AppDirectory.BIN_DIR.setDir(bin.getAbsolutePath() + File.separator);
        AppDirectory.USER_DIR.setDir(tmp.newFolder("user").getAbsolutePath() + File.separator);
        MoboConfigInstance.setConfigParserFactory(new MoboConfigParserFactoryImpl());
        // Drops any config loaded by an earlier test before the new file is written.
        MoboConfigInstance.reset();
        try (FileWriter out = new FileWriter(new File(bin, "mobo_config_base.yml"))) {
            out.write("global:\n  managementConsoleAddress: 127.0.0.1\n  managementConsoleOwnerGuid: owner-1\napps:\n  - name: Generic\n    sync: {}\n");
        }
    }

    @Test
    public void queryIsRelayedAndBlockedDomainGetsNxdomain() throws Exception {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        // Port 0 takes a free port on loopback. The timeout ends receive with an IOException,
        // which ends the answerer thread.
        DatagramSocket resolver = new DatagramSocket(0, lo);
        resolver.setSoTimeout(5000);
        Thread answerer = new Thread(() -> {
            try {
                // Two rounds, one per query. The blocked query is still answered with an A record
                // here, so NXDOMAIN must come from the proxy.
                for (int i = 0; i < 2; i++) {
                    DatagramPacket in = new DatagramPacket(new byte[512], 512);
                    resolver.receive(in);
                    Message q = new Message(in.getData());
                    // The reply carries the query's ID, which the relay needs to match it.
                    Message r = new Message(q.getHeader().getID());
                    r.getHeader().setFlag(Flags.QR);
                    r.addRecord(q.getQuestion(), Section.QUESTION);
                    r.addRecord(new ARecord(q.getQuestion().getName(), DClass.IN, 60, InetAddress.getByName("127.0.0.9")), Section.ANSWER);
                    byte[] out = r.toWire();
                    resolver.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
                }
            } catch (IOException ignored) {
            }
        });
        answerer.start();

        BlockingQueue<Message> tun = new LinkedBlockingQueue<>();
        PacketHandler.ValidAddress local = new PacketHandler.ValidAddress();
        local.ipv4Addr = lo;
        PacketHandler handler = fake(PacketHandler.class, (n, a) -> {
            if (n.equals("getValidAddress")) return local;
            if (n.equals("hasValidAddress")) return true;
            if (n.equals("write")) {
                // The second argument holds the bare DNS payload. It is duplicated so that
                // resetting the position does not move the caller's buffer.
                ByteBuffer b = ((ByteBuffer) a[1]).duplicate();
                b.position(0);
                byte[] bytes = new byte[b.remaining()];
                b.get(bytes);
                // The queue hands answers from the proxy's thread to the test thread.
                try { tun.add(new Message(bytes)); } catch (IOException e) { throw new RuntimeException(e); }
            }
            return null;
        });
        SocketManager sockets = fake(SocketManager.class, (n, a) -> {
            try {
                // A real channel, so the relay actually sends over UDP to the resolver.
                if (n.equals("createDatagramChannel")) return DatagramChannel.open();
                if (n.equals("close")) ((Channel) a[0]).close();
            } catch (IOException e) { throw new RuntimeException(e); }
            return null;
        });
        ProxyRequestListener settings = fake(ProxyRequestListener.class, (n, a) -> null);
        Preferences prefs = fake(Preferences.class, (n, a) -> null);
        ProxyServerContext context = fake(ProxyServerContext.class, (n, a) -> n.equals("getConnectionType") ? ConnectionType.WIFI
                : n.equals("getSettings") ? settings : n.equals("getDnsSettings") ? prefs : null);
        // A domain counts as blocked when its name starts with "blocked". Booleans are boxed
        // because fake returns a non-null value as is.
        BlacklistService filter = fake(BlacklistService.class, (n, a) -> n.equals("isEnabled") ? true
                : n.equals("checkDomain") || n.equals("isBlockedDomain") ? (Object) a[0].toString().startsWith("blocked") : null);

        InetSocketAddress client = new InetSocketAddress(InetAddress.getByName("10.0.0.2"), 40000);
        InetSocketAddress server = new InetSocketAddress(lo, resolver.getLocalPort());
        DnsProxy proxy = new DnsProxy(client, Collections.singletonList(server), false, sockets, handler, context,
                fake(ProxyConnectionManager.class, (n, a) -> null), filter, fake(UsageRecorder.class, (n, a) -> null),
                new ConnectionContext(null), fake(CacheManager.class, (n, a) -> null), fake(ClientManager.class, (n, a) -> null));
        try {
            proxy.start4();
            proxy.openRelay(client, server, query(0x1234, "example.test.", server.getPort()));
            // A bounded wait, so a lost answer fails the assertion instead of hanging the test.
            Message answer = tun.poll(5, TimeUnit.SECONDS);
            assertNotNull(answer);
            assertEquals(0x1234, answer.getHeader().getID());
            assertEquals("127.0.0.9", ((ARecord) answer.getSectionArray(Section.ANSWER)[0]).getAddress().getHostAddress());

            proxy.openRelay(client, server, query(0x4321, "blocked.test.", server.getPort()));
            Message blocked = tun.poll(5, TimeUnit.SECONDS);
            assertNotNull(blocked);
            assertEquals(0x4321, blocked.getHeader().getID());
            assertEquals(Rcode.NXDOMAIN, blocked.getHeader().getRcode());
        } finally {
            // Closing the resolver also releases the answerer thread if it is still blocked in
            // receive.
            proxy.stop();
            resolver.close();
        }
    }

    /** An IPv4/UDP packet as the tun hands it in: 10.0.0.2:40000 to 127.0.0.1:port. */
    private static IpPacketParser query(int id, String name, int port) throws IOException {
        Message q = Message.newQuery(Record.newRecord(Name.fromString(name), Type.A, DClass.IN));
        q.getHeader().setID(id);
        byte[] dns = q.toWire();
        // 28 is the 20-byte IPv4 header plus the 8-byte UDP header. The total length sits in one
        // byte, so the whole packet must stay under 256 bytes.
        ByteBuffer b = ByteBuffer.allocate(28 + dns.length);
        b.put(new byte[] {0x45, 0, 0, (byte) (28 + dns.length), 0, 1, 0, 0, 64, 17, 0, 0, 10, 0, 0, 2, 127, 0, 0, 1});
        // The short casts keep the low 16 bits, so port 40000 goes out correctly. The UDP checksum
        // is left at zero, which IPv4 reads as no checksum.
        b.putShort((short) 40000).putShort((short) port).putShort((short) (8 + dns.length)).putShort((short) 0).put(dns);
        return new IpPacketParser(new ProxyBuffer(1, b.array()).data);
    }
}
