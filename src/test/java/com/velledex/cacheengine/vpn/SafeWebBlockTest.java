package com.velledex.cacheengine.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;
import com.velledex.agent.core.task.AgentContext;
import com.velledex.agent.core.task.TaskProcessor;
import com.velledex.agent.messaging.model.AgentMessage;
import com.velledex.agent.messaging.model.AgentUtilTask;
import com.velledex.agent.messaging.model.AgentUtilTaskResult;
import com.velledex.cacheengine.app.blacklist.VpnDomainBlacklistDialogActivity;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.device.Synchronizer;
import com.velledex.dns.AbstractPacketManager;
import com.velledex.dns.TcpHandlerPool;
import com.velledex.json.JsonParser2;
import com.velledex.packet.IpPacketParser;
import com.velledex.proxyserver.ProxyBuffer;
import com.velledex.dns.DnsProxy;
import com.velledex.dns.PacketHandler;
import com.velledex.host.PlayStore;
import com.velledex.nio.SocketManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.inject.Provider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

/**
 * Safe web from the app's start with Block on: the console's blacklist task hands the list file's
 * URL to the graph's updater, which stores "+ bad.example,malware"; the service's DNS proxy holds a
 * listed domain's answer and prompts with its domain and category, passes an unlisted one, and the
 * user's "Stay blocked" is kept for the next query.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMultiDex.class)
public class SafeWebBlockTest {

    /**
     * The purchase and the Block setting live in the app's stores, so they are removed to keep
     * later tests from starting licensed with Block on.
     */
    @After
    public void forgetThePurchaseAndBlock() throws Exception {
        final VpnApplication app = (VpnApplication) RuntimeEnvironment.getApplication();
        PlayStore.forget(app);
        ((VpnComponent) app.load()).getSettingsStore().removePreference(PreferenceKey.BLACKLIST_ENABLED);
    }

    @Test
    public void listedDomainIsPromptedWithItsCategoryAndStaysBlocked() throws Exception {
        final VpnApplication app = (VpnApplication) RuntimeEnvironment.getApplication();
        final VpnComponent graph = (VpnComponent) app.load();
        final Preferences settings = graph.getSettingsStore();
        // Block is a paid feature: the Play store that the test sets up holds the subscription
        PlayStore.startLicensed(app);
        settings.setBoolean(PreferenceKey.BLACKLIST_ENABLED, true);

        // Port 0 takes a free port, which is read back below to build the list URL.
        final HttpServer listHost = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        listHost.createContext("/safeweb/blacklist.txt", exchange -> {
            // One list line: "+", the domain, then its category after the comma.
            final byte[] body = "+ bad.example,malware\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        listHost.start();
        final InetAddress lo = InetAddress.getByName("127.0.0.1");
        // The upstream resolver listens on a free loopback port. Closing it in the finally block
        // ends the answering thread.
        final DatagramSocket resolver = new DatagramSocket(0, lo);
        // The service is only created, not started. The test uses its managers directly.
        final ServiceController<VpnCacheService> started = Robolectric.buildService(VpnCacheService.class).create();
        final VpnCacheService service = started.get();
        try {
            // the console's getAgentMessage answer, handled as getAgentMessages2 hands it on
            final Synchronizer updater = singleton(graph, "synchronizerProvider");
            final JsonParser2 parser = singleton(graph, "jsonParser2Provider");
            final AgentMessage message = parser.parseValue("{\"agentTaskList\":[{\"agentPluginSettingList\":[{"
                    + "\"taskType\":\"BLACKLIST\",\"propertyMap\":{\"BLACKLIST_FILENAMES\":[\"http://127.0.0.1:"
                    + listHost.getAddress().getPort() + "/safeweb/blacklist.txt\"]}}]}]}", AgentMessage.class);
            final List<AgentUtilTaskResult> results = new ArrayList<>();
            // Only recordResult is captured. Every other member returns null.
            final AgentContext agent = (AgentContext) Proxy.newProxyInstance(AgentContext.class.getClassLoader(),
                    new Class<?>[] {AgentContext.class}, (p, m, a) -> {
                        if (m.getName().equals("recordResult")) results.add((AgentUtilTaskResult) a[0]);
                        return null;
                    });
            new TaskProcessor(agent, null, null, null, null, settings, singleton(graph, "readerFactoryProvider"),
                    updater, parser, null).processTaskList(message.getAgentTaskList(), null);
            // If the task recorded no result, get(0) throws before the code is compared.
            assertEquals(AgentUtilTask.RESULT_CODE_OK, results.get(0).getResultCode());
            // the agent's run then starts the updater
            updater.start();
            // The list is downloaded in the background. This waits for up to 200 × 100 ms = 20 s.
            for (int i = 0; i < 200 && !service.domainBlacklistManager.checkDomain("bad.example", false); i++) {
                Thread.sleep(100);
            }
            assertTrue(service.domainBlacklistManager.checkDomain("bad.example", false));

            // DNS through the service's DNS proxy, made as createDNSReader makes it for the packet manager;
            // the host stands for the tun and the phone's network
            final Thread answerer = new Thread(() -> answer(resolver));
            answerer.start();
            // Collects every packet the DNS proxy writes back toward the device.
            final BlockingQueue<Message> tun = new LinkedBlockingQueue<>();
            final PacketHandler.ValidAddress local = new PacketHandler.ValidAddress();
            local.ipv4Addr = lo;
            final PacketHandler tunHost = (PacketHandler) Proxy.newProxyInstance(PacketHandler.class.getClassLoader(),
                    new Class<?>[] {PacketHandler.class}, (p, m, a) -> {
                        if (m.getName().equals("getValidAddress")) return local;
                        if (m.getName().equals("hasValidAddress")) return true;
                        if (m.getName().equals("write")) {
                            // A duplicate is read so the proxy's own buffer position stays as it
                            // is. Reading from 0 parses the whole buffer as one DNS message.
                            final ByteBuffer b = ((ByteBuffer) a[1]).duplicate();
                            b.position(0);
                            final byte[] bytes = new byte[b.remaining()];
                            b.get(bytes);
                            tun.add(new Message(bytes));
                        }
                        // Long-returning members need a boxed 0, because a null cannot be unboxed
                        // to a primitive.
                        return m.getReturnType() == long.class ? (Object) 0L : null;
                    });
            final SocketManager sockets = (SocketManager) Proxy.newProxyInstance(SocketManager.class.getClassLoader(),
                    new Class<?>[] {SocketManager.class}, (p, m, a) -> {
                        // Real datagram channels let the proxy reach the loopback resolver.
                        if (m.getName().equals("createDatagramChannel")) return DatagramChannel.open();
                        if (m.getName().equals("close")) ((Channel) a[0]).close();
                        // Boolean members answer true. Any other primitive-returning member would
                        // fail on the null.
                        return m.getReturnType() == boolean.class ? (Object) true : null;
                    });
            final InetSocketAddress client = new InetSocketAddress(InetAddress.getByName("10.0.0.2"), 40000);
            final InetSocketAddress server = new InetSocketAddress(lo, resolver.getLocalPort());
            final DnsProxy dns = new DnsProxy(client, Collections.singletonList(server), false, sockets, tunHost,
                    service.proxyPlatform, service.pathManager, service.domainBlacklistManager, service.statHandler,
                    service.cacheEngineContext, service.uiHelper, service.clientController);
            // A new packet pool replaces the service's own, and its DNS reader is then set to this
            // proxy.
            service.pManager = new TcpHandlerPool(service, service.proxyPlatform, service, service.requestManager,
                    service.scheduler, MoboConfigInstance.get().getGlobal(), service.pathManager, service.uiHelper);
            // The field is private and looked up by name, so renaming it makes this throw
            // NoSuchFieldException.
            final Field reader = AbstractPacketManager.class.getDeclaredField("dnsReader");
            reader.setAccessible(true);
            reader.set(service.pManager, dns);
            dns.start4();
            final ShadowApplication shadowApp = Shadows.shadowOf(app);

            dns.openRelay(client, server, query(1, "good.example.", server.getPort()));
            final Message passed = tun.poll(5, TimeUnit.SECONDS);
            assertEquals(1, passed.getHeader().getID());
            assertEquals("127.0.0.9", ((ARecord) passed.getSectionArray(Section.ANSWER)[0]).getAddress().getHostAddress());
            assertNull(shadowApp.getNextStartedActivity());

            dns.openRelay(client, server, query(2, "bad.example.", server.getPort()));
            // The prompt is started from another thread. This polls for up to 50 × 100 ms.
            Intent prompt = null;
            for (int i = 0; i < 50 && prompt == null; i++) {
                Thread.sleep(100);
                prompt = shadowApp.getNextStartedActivity();
            }
            assertNotNull(prompt);
            assertEquals(VpnDomainBlacklistDialogActivity.class.getName(), prompt.getComponent().getClassName());
            assertEquals("bad.example", prompt.getStringExtra("domain"));

            Robolectric.buildActivity(VpnDomainBlacklistDialogActivity.class, prompt).setup();
            final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            final String text = Shadows.shadowOf(dialog).getMessage().toString();
            assertTrue(text, text.contains("blocked bad.example because it is listed as malware"));
            // The negative button is the "Stay blocked" choice. The held query 2 is then answered
            // NXDOMAIN.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            // Runs the work the click posted to the main looper.
            ShadowLooper.idleMainLooper();
            final Message blocked = tun.poll(5, TimeUnit.SECONDS);
            assertEquals(2, blocked.getHeader().getID());
            assertEquals(Rcode.NXDOMAIN, blocked.getHeader().getRcode());
            // the choice is kept: the next query is answered NXDOMAIN without a prompt
            dns.openRelay(client, server, query(3, "bad.example.", server.getPort()));
            assertEquals(Rcode.NXDOMAIN, tun.poll(5, TimeUnit.SECONDS).getHeader().getRcode());
            assertNull(shadowApp.getNextStartedActivity());
        } finally {
            // Cleanup runs even when an assertion fails. Closing the resolver also ends the
            // answering thread.
            started.destroy();
            listHost.stop(0);
            resolver.close();
        }
    }

    /**
     * Reads a provider field of the graph by name. The field must exist under that exact name, and
     * a wrong T only shows as a ClassCastException at the caller.
     */
    @SuppressWarnings("unchecked")
    private static <T> T singleton(VpnComponent graph, String provider) throws Exception {
        final Field field = graph.getClass().getDeclaredField(provider);
        field.setAccessible(true);
        return ((Provider<T>) field.get(graph)).get();
    }

    /** The upstream resolver: every A query gets 127.0.0.9. */
    private static void answer(DatagramSocket resolver) {
        try {
            while (true) {
                // 512 bytes is the classic upper size of a DNS message over UDP.
                final DatagramPacket in = new DatagramPacket(new byte[512], 512);
                resolver.receive(in);
                final Message q = new Message(in.getData());
                final Message r = new Message(q.getHeader().getID());
                // QR marks a response, and the copied id lets the proxy match it to its query.
                r.getHeader().setFlag(Flags.QR);
                r.addRecord(q.getQuestion(), Section.QUESTION);
                r.addRecord(new ARecord(q.getQuestion().getName(), DClass.IN, 60, InetAddress.getByName("127.0.0.9")), Section.ANSWER);
                final byte[] out = r.toWire();
                resolver.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
            }
        } catch (IOException closed) {
        }
    }

    /** An IPv4/UDP packet as the tun hands it in: 10.0.0.2:40000 to 127.0.0.1:port. */
    private static IpPacketParser query(int id, String name, int port) throws IOException {
        final Message q = Message.newQuery(Record.newRecord(Name.fromString(name), Type.A, DClass.IN));
        q.getHeader().setID(id);
        final byte[] dns = q.toWire();
        // 28 = 20-byte IPv4 header + 8-byte UDP header.
        final ByteBuffer b = ByteBuffer.allocate(28 + dns.length);
        b.put(new byte[] {0x45, 0, 0, (byte) (28 + dns.length), 0, 1, 0, 0, 64, 17, 0, 0, 10, 0, 0, 2, 127, 0, 0, 1});
        // 40000 still writes the right two bytes when cast to short. A UDP checksum of 0 means
        // none for IPv4.
        b.putShort((short) 40000).putShort((short) port).putShort((short) (8 + dns.length)).putShort((short) 0).put(dns);
        return new IpPacketParser(new ProxyBuffer(1, b.array()).data);
    }
}
