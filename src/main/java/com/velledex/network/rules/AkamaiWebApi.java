package com.velledex.network.rules;

import com.velledex.common.config.AkamaiWebApiConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.net.DnsResolver;
import com.velledex.net.SocketConnector;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Client of the safe-web (Akamai) web API: its request configs come from AkamaiWebApiConfig.
 * Requests are plain HTTP/1.1 over sockets made by SocketConnector, so the service can keep them
 * out of its own tunnel through the socket resolver it installs.
 */
public class AkamaiWebApi {

    public static final Logger LOGGER = LoggerFactory2.INSTANCE.getLogger(AkamaiWebApi.class.getSimpleName());
    /** Keys of the external address map. */
    public static final int IPV4 = 4;
    public static final int IPV6 = 6;

    private static volatile SocketConnector.SocketResolver socketResolver = new SocketConnector.SocketResolver() {
        @Override
        public InetSocketAddress createAddress(Socket socket, String remote, int port) {
            return new InetSocketAddress(remote, port);
        }
    };
    private static final List<InetAddress> dnsServers = new ArrayList<>();

    public final AkamaiWebApiConfig config;

    public AkamaiWebApi(AkamaiWebApiConfig config) {
        this.config = config;
    }

    public static void setSocketResolver(SocketConnector.SocketResolver resolver) {
        socketResolver = resolver;
    }

    /**
     * Remembers the safe DNS server of one address family (the IP tracker's host), replacing an
     * earlier one of that family.
     */
    public static void registerDnsServer(InetAddress server, boolean ipv6) {
        synchronized (dnsServers) {
            for (int i = dnsServers.size() - 1; i >= 0; i--) {
                if ((dnsServers.get(i).getAddress().length == 16) == ipv6) {
                    dnsServers.remove(i);
                }
            }
            dnsServers.add(server);
        }
        LOGGER.info("AKAM: DNS server {}", server);
    }

    public static List<InetAddress> getDnsServers() {
        synchronized (dnsServers) {
            return new ArrayList<>(dnsServers);
        }
    }

    /**
     * Asks each probe url for this device's external address; every answer that is an address
     * literal is kept. Probes that fail are logged and skipped.
     */
    public static Set<String> fetchExternalIps(AkamaiWebApiConfig.ProbeUrlRequestConfig probe) {
        return fetchExternalIps(probe, socketResolver);
    }

    private static Set<String> fetchExternalIps(AkamaiWebApiConfig.ProbeUrlRequestConfig probe,
            SocketConnector.SocketResolver resolver) {
        Set<String> ips = new LinkedHashSet<>();
        String[] urls = probe.getUrls();
        if (urls == null) {
            return ips;
        }
        for (String url : urls) {
            try {
                String body = send(url, probe.getHeaders(), probe.getVerb(), null, probe.getUsername(),
                        probe.getPassword(), probe.getRequestTimeoutMS(), resolver).trim();
                if (isAddressLiteral(body)) {
                    ips.add(body);
                } else {
                    LOGGER.warn("AKAM: probe {} answered no address", url);
                }
            } catch (IOException e) {
                LOGGER.warn("AKAM: probe {} failed: {}", url, e.toString());
            }
        }
        return ips;
    }

    /**
     * Adds the external addresses that the network given (the cellular network while Wi-Fi
     * boost bonds, or null for the default network, already probed) shows to the IP tracker's
     * side, so that traffic leaving through either network is tracked.
     */
    public static void addTrackedIps(Map<Integer, Set<String>> externalIps,
            AkamaiWebApiConfig.WebApiRequestConfig ipTracker, final DnsResolver network) {
        if (network == null || ipTracker == null) {
            return;
        }
        SocketConnector.SocketResolver viaNetwork = new SocketConnector.SocketResolver() {
            @Override
            public InetAddress[] resolveAll(String address) throws UnknownHostException {
                try {
                    return network.resolveAll(address);
                } catch (UnknownHostException e) {
                    throw e;
                } catch (IOException e) {
                    throw new UnknownHostException(address + ": " + e.getMessage());
                }
            }

            @Override
            public InetSocketAddress createAddress(Socket socket, String remote, int port) {
                InetSocketAddress address = new InetSocketAddress(remote, port);
                network.getSocketBinder().bindSocket(socket, address);
                return address;
            }
        };
        AkamaiWebApiConfig api = MoboConfigInstance.get().getGlobal().getAkamaiWebApi();
        for (Map.Entry<Integer, Set<String>> entry : externalIps.entrySet()) {
            AkamaiWebApiConfig.ProbeUrlRequestConfig probe = entry.getKey() == IPV6
                    ? api.getExternalIpv6Address() : api.getExternalIpAddress();
            entry.getValue().addAll(fetchExternalIps(probe, viaNetwork));
        }
    }

    /**
     * Sends one request and returns the response body; an answer other than 2xx is thrown as an
     * IOException. headers are "Name: value" lines; username and password, when both are given,
     * go in a Basic Authorization header.
     */
    public static String sendRequest(String url, String[] headers, String verb, String body,
            String username, String password, int timeoutMs) throws IOException {
        return send(url, headers, verb, body, username, password, timeoutMs, socketResolver);
    }

    private static String send(String urlText, String[] headers, String verb, String body,
            String username, String password, int timeoutMs,
            SocketConnector.SocketResolver resolver) throws IOException {
        URL url = new URL(urlText);
        boolean secure = "https".equalsIgnoreCase(url.getProtocol());
        int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
        byte[] content = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        StringBuilder head = new StringBuilder();
        head.append(verb == null ? "GET" : verb).append(' ')
                .append(url.getFile().isEmpty() ? "/" : url.getFile()).append(" HTTP/1.1\r\n");
        head.append("Host: ").append(url.getHost()).append(url.getPort() != -1 ? ":" + port : "").append("\r\n");
        if (headers != null) {
            for (String header : headers) {
                head.append(header).append("\r\n");
            }
        }
        if (username != null && password != null) {
            String token = Base64.getEncoder().encodeToString(
                    (username + ":" + password).getBytes(StandardCharsets.UTF_8));
            head.append("Authorization: Basic ").append(token).append("\r\n");
        }
        if (body != null) {
            head.append("Content-Length: ").append(content.length).append("\r\n");
        }
        head.append("Connection: close\r\n\r\n");

        Socket socket = SocketConnector.connect(url.getHost(), port, secure, timeoutMs, timeoutMs, resolver);
        try {
            OutputStream out = socket.getOutputStream();
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.write(content);
            out.flush();
            return readBody(socket.getInputStream(), urlText);
        } finally {
            socket.close();
        }
    }

    private static String readBody(InputStream in, String url) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            all.write(chunk, 0, n);
        }
        String response = new String(all.toByteArray(), StandardCharsets.ISO_8859_1);
        int end = response.indexOf("\r\n\r\n");
        if (end < 0) {
            throw new IOException("Incomplete response from " + url);
        }
        String[] status = response.substring(0, response.indexOf("\r\n")).split(" ");
        int code = status.length > 1 ? Integer.parseInt(status[1]) : 0;
        if (code < 200 || code >= 300) {
            throw new IOException("HTTP " + code + " from " + url);
        }
        String payload = response.substring(end + 4);
        if (response.substring(0, end).toLowerCase().contains("transfer-encoding: chunked")) {
            payload = unchunk(payload);
        }
        return new String(payload.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    private static String unchunk(String payload) {
        StringBuilder out = new StringBuilder();
        int pos = 0;
        while (pos < payload.length()) {
            int lineEnd = payload.indexOf("\r\n", pos);
            if (lineEnd < 0) {
                break;
            }
            int size = Integer.parseInt(payload.substring(pos, lineEnd).split(";")[0].trim(), 16);
            if (size == 0) {
                break;
            }
            out.append(payload, lineEnd + 2, Math.min(payload.length(), lineEnd + 2 + size));
            pos = lineEnd + 2 + size + 2;
        }
        return out.toString();
    }

    private static boolean isAddressLiteral(String text) {
        return !text.isEmpty() && (text.matches("\\d{1,3}(\\.\\d{1,3}){3}") || text.matches("[0-9a-fA-F:.]+") && text.contains(":"));
    }
}
