/*
 * StandIns: a plain stand-in, on this machine, for the servers the app talks to. The management
 * console commands other machines and is not rebuilt; this program only answers the app's calls so
 * that its code runs:
 *
 *   http://127.0.0.1:18080  the management console (POST /client/rpc in the "SERVERA 1 <method>"
 *                           framing, POST /client/msg in the "VELLEDEX 2 <method>" framing; every
 *                           licence or product call is refused), the console's YAML file (none:
 *                           404), problem reports (POST /problem/report/<owner>[/<agent>]), the
 *                           software update version (GET /download/ver/<owner>), the captive-portal
 *                           checks (/generate_204, /cpcheck.txt) and the safe-web list file
 *                           (GET /safeweb/blacklist.txt)
 *   https://127.0.0.1:18443 problem reports over TLS (the app sends them by HTTPS only), with a
 *                           certificate for 127.0.0.1 that the start makes with the JDK's keytool
 *                           and leaves in target/standin/standins.crt for the host to trust
 *   http://127.0.0.1:18100  the data-compression proxy: answers the app's accessibility test and
 *                           fetches each request (absolute form, or origin form from its Host), and
 *                           sends the answer back gzip-compressed when the request accepts it, with
 *                           X-mobo-proxy and the body's original length (x-original-content-length)
 *   https://127.0.0.1:443   the Wi-Fi privacy proxy (the code forces port 443 and TLS): with the
 *                           certificate above, answers the app's test and fetches each request as
 *                           the data-compression proxy does, with X-mobo-proxy and no compression;
 *                           the one port below 1024, whose bind needs root (if it fails, it says so
 *                           and the others go on)
 *
 * Not part of the app (the build leaves stubs/standin out); JDK only. Start it from the project's
 * directory before the app:
 *
 *   java stubs/standin/StandIns.java [latest version, default 1.0.0.0]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandIns {
    static final String HOST = "127.0.0.1";
    static final int HTTP_PORT = 18080;

    /** The console's setting for every agent, sent in each config sync. */
    static final String CONFIG_SETTINGS = "{\"configTemplate\":{\"cacheMode\":\"MAXIMUM\",\"clientsDisabled\":false}}";
    /** The /client/msg calls the console takes; every other one is a licence or product call. */
    static final Set<String> POSTS = Set.of("postStats", "postNetworkAccessPoints", "postWifiSessions", "fcmToken");

    static String latestVersion = "1.0.0.0";
    static final Map<String, Agent> agents = new ConcurrentHashMap<>();
    static final AtomicLong nextOid = new AtomicLong(1000);
    static final AtomicLong nextTransaction = new AtomicLong(1);

    static final class Agent {
        final String guid;
        final long oid;
        volatile boolean configSyncDue = true;

        Agent(String guid, long oid) {
            this.guid = guid;
            this.oid = oid;
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length > 0) {
            latestVersion = args[0];
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(HOST, HTTP_PORT), 50);
        http.createContext("/client/rpc", StandIns::rpc);
        http.createContext("/client/msg", StandIns::msg);
        http.createContext("/resourceGroupProperty/yamlFile/", ex -> {
            log("YAML file for " + ex.getRequestURI().getPath() + ": none");
            reply(ex, 404, "no custom YML\n");
        });
        http.createContext("/problem/report", StandIns::problemReport);
        http.createContext("/download/ver/", ex -> {
            log("latest version for " + ex.getRequestURI().getPath() + ": " + latestVersion);
            reply(ex, 200, latestVersion);
        });
        http.createContext("/generate_204", ex -> reply(ex, 204, ""));
        http.createContext("/cpcheck.txt", ex -> reply(ex, 200, "mobo cp success\r\n"));
        http.createContext("/safeweb/blacklist.txt", ex -> reply(ex, 200, "+ bad.example,malware\n"));
        http.createContext("/", ex -> reply(ex, 404, "not here\n"));
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        log("serving http://" + HOST + ":" + HTTP_PORT + "; latest version " + latestVersion);
        SSLContext tls = startTls();
        CompressionProxy.start();
        CompressionProxy.startPrivacy(tls);
    }

    // ---- problem reports over TLS: https://127.0.0.1:18443 ----

    static final int TLS_PORT = 18443;
    /** The start's key and certificate; the host trusts the certificate as a phone's user installs one. */
    static final Path TLS_DIR = Path.of("target", "standin");
    static final char[] TLS_PASSWORD = "standins".toCharArray();

    /**
     * Makes a key and a certificate for 127.0.0.1 with the JDK's keytool and serves problem reports
     * with them; returns that TLS context, which the Wi-Fi privacy proxy serves with too.
     */
    static SSLContext startTls() throws Exception {
        Files.createDirectories(TLS_DIR);
        Path keys = TLS_DIR.resolve("standins.p12");
        Path certificate = TLS_DIR.resolve("standins.crt");
        Files.deleteIfExists(keys);
        keytool("-genkeypair", "-alias", "standins", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-keystore", keys.toString());
        keytool("-exportcert", "-rfc", "-alias", "standins", "-keystore", keys.toString(),
                "-file", certificate.toString());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(KeyStore.getInstance(keys.toFile(), TLS_PASSWORD), TLS_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(HOST, TLS_PORT), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/problem/report", StandIns::problemReport);
        https.createContext("/", ex -> reply(ex, 404, "not here\n"));
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        log("serving https://" + HOST + ":" + TLS_PORT + " (problem reports); its certificate: "
                + certificate.toAbsolutePath());
        return tls;
    }

    static void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 4];
        command[0] = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(args, 0, command, 1, args.length);
        command[args.length + 1] = "-storepass";
        command[args.length + 2] = new String(TLS_PASSWORD);
        command[args.length + 3] = "-noprompt";
        Process keytool = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool " + args[0] + " failed: " + output);
        }
    }

    // ---- data-compression proxy ----

    static final class CompressionProxy {
        static final int PORT = 18100;
        static final int PRIVACY_PORT = 443;
        /** Request headers that are the proxy's own or the connection's, not passed to the origin. */
        static final Set<String> NOT_PASSED = Set.of("host", "connection", "content-length", "expect", "upgrade",
                "keep-alive", "proxy-connection", "transfer-encoding", "te", "date", "from", "via", "warning",
                "accept-encoding", "x-mobo-proxy-authorization", "chrome-proxy");
        /** Answer headers that describe the origin's transfer, set again for the compressed one. */
        static final Set<String> NOT_RETURNED = Set.of("connection", "content-length", "transfer-encoding",
                "keep-alive", "date", ":status");
        static final java.net.http.HttpClient CLIENT = java.net.http.HttpClient.newBuilder()
                .version(java.net.http.HttpClient.Version.HTTP_1_1)
                .proxy(java.net.http.HttpClient.Builder.NO_PROXY).build();

        static void start() throws IOException {
            HttpServer proxy = HttpServer.create(new InetSocketAddress(HOST, PORT), 50);
            proxy.createContext("/", ex -> forward(ex, true));
            proxy.setExecutor(Executors.newCachedThreadPool());
            proxy.start();
            log("data-compression proxy on http://" + HOST + ":" + PORT);
        }

        /** The Wi-Fi privacy proxy: over TLS on the port the code forces, forwarding without compression. */
        static void startPrivacy(SSLContext tls) {
            try {
                HttpsServer proxy = HttpsServer.create(new InetSocketAddress(HOST, PRIVACY_PORT), 50);
                proxy.setHttpsConfigurator(new HttpsConfigurator(tls));
                proxy.createContext("/", ex -> forward(ex, false));
                proxy.setExecutor(Executors.newCachedThreadPool());
                proxy.start();
                log("Wi-Fi privacy proxy on https://" + HOST + ":" + PRIVACY_PORT);
            } catch (IOException e) {
                log("Wi-Fi privacy proxy: cannot listen on " + HOST + ":" + PRIVACY_PORT + " (" + e
                        + "); the others go on");
            }
        }

        static void forward(HttpExchange ex, boolean compress) throws IOException {
            String proxyName = compress ? "compression proxy: " : "privacy proxy: ";
            java.net.URI asked = ex.getRequestURI();
            // the accessibility test comes in absolute form; the app's requests in origin form
            String url = asked.isAbsolute() ? asked.toString()
                    : "http://" + ex.getRequestHeaders().getFirst("Host") + asked.getRawPath()
                    + (asked.getRawQuery() == null ? "" : "?" + asked.getRawQuery());
            byte[] requestBody = ex.getRequestBody().readAllBytes();
            java.net.http.HttpRequest.Builder request = java.net.http.HttpRequest.newBuilder(java.net.URI.create(url))
                    .method(ex.getRequestMethod(), requestBody.length == 0
                            ? java.net.http.HttpRequest.BodyPublishers.noBody()
                            : java.net.http.HttpRequest.BodyPublishers.ofByteArray(requestBody));
            ex.getRequestHeaders().forEach((name, values) -> {
                if (!NOT_PASSED.contains(name.toLowerCase())) {
                    values.forEach(value -> request.header(name, value));
                }
            });
            java.net.http.HttpResponse<byte[]> origin;
            try {
                origin = CLIENT.send(request.build(), java.net.http.HttpResponse.BodyHandlers.ofByteArray());
            } catch (IOException | InterruptedException | IllegalArgumentException e) {
                log(proxyName + ex.getRequestMethod() + " " + url + " -> origin not reached: " + e);
                ex.getResponseHeaders().set("X-mobo-proxy", "stand-in");
                reply(ex, 502, "origin not reached\n");
                return;
            }
            origin.headers().map().forEach((name, values) -> {
                if (!NOT_RETURNED.contains(name.toLowerCase())) {
                    ex.getResponseHeaders().put(name, values);
                }
            });
            byte[] body = origin.body();
            int status = origin.statusCode();
            boolean gzip = compress && body.length > 0 && origin.headers().firstValue("Content-Encoding").isEmpty()
                    && String.valueOf(ex.getRequestHeaders().getFirst("Accept-Encoding")).toLowerCase().contains("gzip");
            if (compress && body.length > 0) {
                ex.getResponseHeaders().set("x-original-content-length", String.valueOf(body.length));
            }
            if (gzip) {
                java.io.ByteArrayOutputStream packed = new java.io.ByteArrayOutputStream();
                try (java.util.zip.GZIPOutputStream out = new java.util.zip.GZIPOutputStream(packed)) {
                    out.write(body);
                }
                ex.getResponseHeaders().set("Content-Encoding", "gzip");
                ex.getResponseHeaders().add("Vary", "Accept-Encoding");
                body = packed.toByteArray();
            }
            ex.getResponseHeaders().set("X-mobo-proxy", "stand-in");
            log(proxyName + ex.getRequestMethod() + " " + url + " (" + ex.getRequestHeaders()
                    .getFirst("User-Agent") + ") -> " + status + ", " + origin.body().length + " bytes"
                    + (gzip ? ", sent gzip " + body.length : ""));
            boolean noBody = "HEAD".equals(ex.getRequestMethod()) || status == 204 || status == 304 || body.length == 0;
            ex.sendResponseHeaders(status, noBody ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                if (!noBody) {
                    out.write(body);
                }
            }
        }
    }

    // ---- management console: /client/rpc ----

    static void rpc(HttpExchange ex) throws IOException {
        Message req = Message.parse(ex.getRequestBody().readAllBytes());
        Agent agent;
        switch (req.method) {
            case "bootstrapCheckin":
                agent = agents.computeIfAbsent(req.header("deviceGuid"),
                        device -> new Agent(UUID.randomUUID().toString(), nextOid.getAndIncrement()));
                agent.configSyncDue = true;
                agents.putIfAbsent(agent.guid, agent);
                log("bootstrapCheckin: owner " + req.header("ownerGuid") + ", device " + req.header("deviceGuid")
                        + " -> agent " + agent.guid + " (oid " + agent.oid + ")");
                reply(ex, 200, "SERVERA 1 200\r\nagentGuid: " + agent.guid + "\r\nagentOid: " + agent.oid
                        + "\r\nupdated: true\r\n\r\n");
                return;
            case "getAgentMessage":
                agent = agentOf(req);
                StringBuilder json = new StringBuilder("{\"agentConfig\":{\"guid\":\"").append(agent.guid)
                        .append("\",\"agentOid\":").append(agent.oid).append("},\"agentTaskList\":[");
                if (agent.configSyncDue || "true".equals(req.header("forceUpdate"))) {
                    agent.configSyncDue = false;
                    long transaction = nextTransaction.getAndIncrement();
                    json.append("{\"transactionId\":").append(transaction)
                            .append(",\"agentPluginSettingList\":[{\"taskType\":\"configSync\",\"propertyMap\":{\"CT_JSON\":\"")
                            .append(CONFIG_SETTINGS.replace("\"", "\\\"")).append("\"}}]}");
                    log("getAgentMessage: agent " + agent.guid + " <- config sync " + transaction + " " + CONFIG_SETTINGS);
                } else if (!"null".equals(req.header("blacklistVersion"))) {
                    log("getAgentMessage: agent " + agent.guid + " <- no tasks");
                }
                if ("null".equals(req.header("blacklistVersion"))) {
                    // no safe-web list installed yet: the agent hands the list's URL to its updater
                    json.append(json.charAt(json.length() - 1) == '[' ? "" : ",")
                            .append("{\"agentPluginSettingList\":[{\"taskType\":\"blacklist\",\"propertyMap\":")
                            .append("{\"BLACKLIST_FILENAMES\":[\"http://" + HOST + ":").append(HTTP_PORT)
                            .append("/safeweb/blacklist.txt\"]}}]}");
                    log("getAgentMessage: agent " + agent.guid + " <- safe-web list");
                }
                String body = json.append("]}").toString();
                reply(ex, 200, "SERVERA 1 200\r\ncontentType: application/json\r\ncontentLength: "
                        + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body);
                return;
            case "postLogs":
                agent = agentOf(req);
                String logs = gunzip(req.payload);
                log("postLogs: agent " + agent.guid + ", " + logs.length() + " characters"
                        + (logs.contains("configSync") ? ", with the config sync result "
                        + (logs.contains(">OK<") || logs.contains("\"OK\"") ? "OK" : "not OK") : ""));
                reply(ex, 200, "SERVERA 1 200\r\n\r\n");
                return;
            case "approveDetailedStats":
                log("approveDetailedStats: agent " + agentOf(req).guid + " -> approved");
                reply(ex, 200, "SERVERA 1 200\r\nupdated: true\r\n\r\n");
                return;
            default:
                log("rpc " + req.method + ": not a console method");
                reply(ex, 200, "SERVERA 1 404\r\n\r\n");
        }
    }

    /** The calling agent; one the console does not know (it was restarted) is taken on. */
    static Agent agentOf(Message req) {
        String guid = req.header("agentGuid");
        return agents.computeIfAbsent(guid == null ? "" : guid, g -> new Agent(g, nextOid.getAndIncrement()));
    }

    // ---- management console: /client/msg (stats posts; licence calls always refused) ----

    static void msg(HttpExchange ex) throws IOException {
        Message req = Message.parse(ex.getRequestBody().readAllBytes());
        if (POSTS.contains(req.method)) {
            log(req.method + ": agent " + req.header("agentGuid") + ", " + gunzip(req.payload).length() + " characters");
            reply(ex, 200, "VELLEDEX 2 200\r\n\r\n");
            return;
        }
        String refusal = "{\"clientResult\":\"ACTIVE_LICENSE_NOT_FOUND\",\"error\":\"refused\",\"itemList\":[]}";
        log(req.method + ": agent " + req.header("agentGuid") + " -> refused");
        reply(ex, 200, "VELLEDEX 2 200\r\ncontentType: application/json\r\ncontentLength: " + refusal.length()
                + "\r\n\r\n" + refusal);
    }

    /** A request in the console's framing: "<name> <version> <method>", header lines, blank line, payload. */
    static final class Message {
        String method = "";
        final Map<String, String> headers = new LinkedHashMap<>();
        byte[] payload = new byte[0];

        static Message parse(byte[] bytes) {
            Message m = new Message();
            String text = new String(bytes, StandardCharsets.ISO_8859_1);
            int end = text.indexOf("\r\n\r\n");
            String[] lines = (end < 0 ? text : text.substring(0, end)).split("\r\n");
            String[] first = lines[0].split(" ", 3);
            m.method = first.length == 3 ? first[2].trim() : "";
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(": ");
                if (colon > 0) {
                    m.headers.put(lines[i].substring(0, colon), lines[i].substring(colon + 2));
                }
            }
            if (end >= 0) {
                m.payload = java.util.Arrays.copyOfRange(bytes, end + 4, bytes.length);
            }
            return m;
        }

        String header(String name) {
            return headers.get(name);
        }
    }

    static String gunzip(byte[] data) {
        if (data.length == 0) {
            return "";
        }
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    // ---- problem reports: multipart form posts ----

    static void problemReport(HttpExchange ex) throws IOException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        byte[] body = ex.getRequestBody().readAllBytes();
        int b = type.indexOf("boundary=");
        if (!"POST".equals(ex.getRequestMethod()) || b < 0) {
            reply(ex, 400, "expected a multipart form post\n");
            return;
        }
        String boundary = "--" + type.substring(b + 9).replace("\"", "").trim();
        StringBuilder fields = new StringBuilder();
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(java.util.regex.Pattern.quote(boundary))) {
            int nameAt = part.indexOf("name=\"");
            int split = part.indexOf("\r\n\r\n");
            if (nameAt < 0 || split < 0) {
                continue;
            }
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String value = part.substring(split + 4).replaceAll("\r\n$", "");
            boolean file = part.substring(0, split).contains("filename=");
            fields.append(fields.length() == 0 ? "" : ", ").append(name).append('=')
                    .append(file ? "(file, " + value.length() + " bytes)" : value);
        }
        log("problem report" + (ex instanceof HttpsExchange ? " over TLS" : "") + " to "
                + ex.getRequestURI().getPath() + ": " + fields);
        reply(ex, 200, "OK\n");
    }

    static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain");
        ex.sendResponseHeaders(status, status == 204 || bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static void log(String line) {
        System.out.println("[stand-ins] " + line);
    }
}
