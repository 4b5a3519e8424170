/*
 * Sends control messages and RPC requests over HTTP or HTTPS to a management console, reading the
 * scheme and port from the global config on each call. Message traffic runs sendMessage →
 * sendControlMessage → postBytes → doPost, which writes the encoded header plus payload through an
 * HttpURLConnection and records license-server reachability in the given Preferences. RPC traffic
 * runs sendRpc → postRpc, which builds a call with the HttpClient held in a static field and
 * decodes an AgentControlMessage. Under J2ObjC, when the deferral policy reports offline,
 * sendMessage and sendRpc return null without posting. Header and payload arrays are joined by
 * concatBytes before sending.
 */
package com.velledex.mmcclient;

import com.velledex.agent.messaging.AgentControlMessage;
import com.velledex.agent.messaging.ClientControlMessage;
import com.velledex.agent.messaging.MessageException;
import com.velledex.cache4.HttpUtils;
import com.velledex.cache4.SoftwareUpdater;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.core.J2ObjcEnvironment;
import com.velledex.core.Preferences;
import com.velledex.core.PreferenceKey;
import com.velledex.core.VersionNumber;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.http.Call;
import com.velledex.http.HttpClient;
import com.velledex.http.HttpHeaders;
import com.velledex.http.HttpResponse;
import com.velledex.http.SslHostnameCheck;
import com.velledex.http.UrlConnectionTransport;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.HttpsURLConnection;

import org.slf4j.Logger;

public final class ManagementConsoleClient {

    private static final Logger logger = LoggerFactory2.INSTANCE.getLogger(ManagementConsoleClient.class.getSimpleName());

    /**
     * Static, so each constructor call replaces it for every instance; postRpc reads it when
     * building its request.
     */
    public static HttpClient connectionFactory;
    /**
     * May be null, in which case doPost skips its certificate check and postRpc passes null on to
     * HttpUtils.
     */
    private SslHostnameCheck sslValidator;

     /**
      * Uses a UrlConnectionTransport as the HttpClient and no hostname check.
      */
     public ManagementConsoleClient() {
        this(new UrlConnectionTransport(), null);
    }

    public ManagementConsoleClient(
        final HttpClient connectionFactory,
        final SslHostnameCheck         sslValidator
        )
    {
        ManagementConsoleClient.connectionFactory = connectionFactory;
        this.sslValidator = sslValidator;
    }

    /** Concatenate byte arrays into a single contiguous array. */
    private static byte[] concatBytes(byte[]... chunks) {
        // Null chunks are skipped in both passes, so concatBytes(header, null) yields just the
        // header; lengths 10 and 5 give a 15-byte array with the second chunk copied at offset 10.
        int total = 0;
        for (byte[] chunk : chunks) {
            if (chunk != null) total += chunk.length;
        }
        byte[] result = new byte[total];
        int offset = 0;
        for (byte[] chunk : chunks) {
            if (chunk != null) {
                System.arraycopy(chunk, 0, result, offset, chunk.length);
                offset += chunk.length;
            }
        }
        return result;
    }

    /**
     * Posts the joined bytes to /client/rpc on the caller's address with a 40000 ms timeout; with
     * expectResponse the body is decoded as an AgentControlMessage, otherwise null is returned.
     */
    private AgentControlMessage postRpc(final boolean expectResponse, final String address,
        byte[]... bytes) throws TimeoutException, MessageException, IOException {
        final byte[] body = concatBytes(bytes);

        // The same SSL flag picks both this port and the scheme below, so port and scheme stay
        // paired.
        int port = MoboConfigInstance.get().getGlobal().getUseSSL()
                ? MoboConfigInstance.get().getGlobal().getManagementConsoleSSLPort()
                : MoboConfigInstance.get().getGlobal().getManagementConsolePort();
        URL url;
        Call call;
        try {
            url = new URL(
                 (MoboConfigInstance.get().getGlobal().getUseSSL() ? "https" : "http"),
                 address, port, "/client/rpc");
            call = HttpUtils.newRequestWithCallback("POST", url.toString(), body,
                    ManagementConsoleClient.connectionFactory, this.sslValidator);
        } catch (ParseException x) {
            // A ParseException while building the request surfaces as MalformedURLException, which
            // callers catch as an IOException.
            throw new MalformedURLException(x.getMessage());
        }
        HttpResponse rsp;
        try {
            rsp = call.execute(40000); // timeout
        } catch (IOException x) {
            // try a test request to rule out system troubles
            boolean ssl = MoboConfigInstance.get().getGlobal().getUseSSL();
            // The HEAD probe only logs its own failure; the first IOException is rethrown either
            // way, so callers see the error from the real request.
            try {
                Call ping = HttpUtils.newRequest("HEAD",
                        new URL(ssl ? "https" : "http", address, port, "/").toString(), null, null);
                ping.execute(40000); // timeout
            } catch (Exception y) {
                logger.warn("Error contacting MMC", y);
            }
            throw x;
        } catch (ParseException x) {
            throw new IOException(x.getMessage() + " " + url.toString());
        }

        // A null response or status line fails like any non-200 code; a 404, for example, throws
        // "Request failed: <url> - <status line>".
        if (rsp == null || rsp.statusLine == null || rsp.statusLine.statusCode != 200) {
            String error = url.toString();
            if (rsp != null) error += " - " + rsp.statusLine;
            logger.warn("Request failed: " + error);
            throw new IOException("Request failed: " + error);
        }

        if (expectResponse) {
            byte[] result = rsp.getBody();
            // A null body is an error when a response is expected, rather than a null return.
            if (result==null) throw new IOException("Expecting response but there was none.");
            return ControlMessageCodec.readAgentMessage(
                    new BufferedInputStream(new ByteArrayInputStream(result)));
        }

        return null;

    }

    // When running under J2ObjC and this policy reports offline, the request is
    // built but not sent.
    DeferralPolicy deferralPolicy;

    /** Sends a message to the MMC client endpoint (/client/msg). */
    final ClientControlMessage sendMessage(String messageType,
            Map<String, String> parameters, byte[] payload, Preferences preferences)
            throws IOException, MessageException, TimeoutException {
        // Deferral applies only under J2ObjC with a policy set that reports offline; otherwise the
        // message is sent through sendControlMessage with expectResponse false.
        if (J2ObjcEnvironment.isJ2objc() && deferralPolicy != null && deferralPolicy.isOffline()) {
            String header = ControlMessageCodec.buildVelledexRequest(messageType, parameters);

            String address = preferences.getString(PreferenceKey.MMC_ADDRESS);
            GlobalConfig global = MoboConfigInstance.get().getGlobal();
            int port = global.getUseSSL() ? global.getManagementConsoleSSLPort()
                                          : global.getManagementConsolePort();
            URL url = new URL(
                 (MoboConfigInstance.get().getGlobal().getUseSSL() ? "https" : "http"),
                 address, port, "/client/msg");
            concatBytes(header.getBytes(), payload);
            return null;
        } else {
            return sendControlMessage(messageType, parameters, payload, false, preferences, logger);
        }
    }

    /**
     * Encodes messageType and parameters as a request header, then sends header followed by
     * payload; failures are not thrown, so the result can be null.
     */
    public final ClientControlMessage sendControlMessage(String messageType, Map<String, String> parameters,
                                            byte[] payload, boolean expectResponse, Preferences preferences, Logger logger) {
        byte[] header = ControlMessageCodec
                .buildVelledexRequest(messageType, parameters).getBytes();
        return postBytes(expectResponse, preferences, logger, header, payload);
    }

    private ClientControlMessage postBytes(final boolean expectResponse, Preferences preferences, Logger logger, byte[]... bytes) {
        final byte[] payload = concatBytes(bytes);

        // build target host URI
        URL url = null;
        try {
            GlobalConfig global = MoboConfigInstance.get().getGlobal();
            String address = preferences.getString(PreferenceKey.MMC_ADDRESS);
            int port = global.getUseSSL() ? global.getManagementConsoleSSLPort()
                                          : global.getManagementConsolePort();
            url = new URL((global.getUseSSL() ? "https" : "http"),
                          address, port, "/client/msg");
        } catch (MalformedURLException x) {
            // A bad address or port returns null without touching the reachability preference,
            // unlike failures inside doPost.
            return null;
        }

        return doPost(url, payload, expectResponse, preferences, logger);
    }

    /**
     * Returns an empty ClientControlMessage when no response is expected or the certificate check
     * fails, a decoded message on success, and null after any exception; every exception is caught
     * and marks the license server unreachable.
     */
    private ClientControlMessage doPost(URL url, byte[] payload, boolean expectResponse, Preferences preferences, Logger logger) {
        ClientControlMessage controlMessage = null;
        try {
            HttpURLConnection conn = com.velledex.http.HttpUtils.openConnection(url, MoboConfigInstance.get().getGlobal().getUseSSL());
            conn.setRequestMethod("POST");

            // set posting data and read timeouts
            conn.setDoOutput(true);

            // One configured value bounds both the connect and the read phase.
            int reqTimeout = MoboConfigInstance.get().getGlobal().getManagementConsoleRequestTimeout();
            conn.setConnectTimeout(reqTimeout);
            conn.setReadTimeout(reqTimeout);

            conn.setRequestProperty("User-Agent", "User-Agent: Mozilla/4.0");
            VersionNumber versionNumber = SoftwareUpdater.getCurrentVersion();
            conn.setRequestProperty(HttpHeaders.HeaderName.MOBO_CLIENT_VERSION.toString(), versionNumber.toString());
            conn.setRequestProperty(HttpHeaders.HeaderName.MOBO_CLIENT_NO_ALIAS.toString(), "yes");

            final boolean useSSL = MoboConfigInstance.get().getGlobal().getUseSSL();
            if (useSSL && this.sslValidator != null) {
                // Verify the server certificate before sending
                conn.connect();
                final boolean sslVerified = this.sslValidator.verify((HttpsURLConnection) conn);
                if (!sslVerified) {
                    logger.error("Certificate not valid for {}, setting license server NOT reachable.", url.getHost());
                    // Set LICENSES_SERVER_REACHABLE=false
                    preferences.setBoolean(PreferenceKey.LICENSES_SERVER_REACHABLE, false);
                    // The payload is never sent on this path; the reachability flag set just above
                    // records the failure.
                    return new ClientControlMessage();
                }
            }

            DataOutputStream oStream = new DataOutputStream(conn.getOutputStream());

            oStream.write(payload);
            oStream.flush();
            oStream.close();

            // Blocks until the server answers; a read timeout here ends in the catch block below.
            int responseCode = conn.getResponseCode();
            final String cipher = conn instanceof HttpsURLConnection ?
                    ((HttpsURLConnection) conn).getCipherSuite() : "N/A";
            logger.info("responseCode={}, cipher chosen={}", responseCode, cipher);

            // The reply is read to the end but its text is not used, and on this path the
            // reachability preference is left as it was.
            if (expectResponse == false) {
                BufferedReader in =
                    new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuffer response = new StringBuffer();
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();
                return new ClientControlMessage();
            }

            BufferedReader in =
                new BufferedReader(new InputStreamReader(conn.getInputStream()));
            // The message is decoded directly from the connection's input stream.
            controlMessage = ControlMessageCodec.readClientMessage(
                    new BufferedInputStream(conn.getInputStream()));
            in.close();

            // Set LICENSES_SERVER_REACHABLE=true
            preferences.setBoolean(PreferenceKey.LICENSES_SERVER_REACHABLE, true);
            // Reachability true and the timestamp are recorded only on the expectResponse path,
            // after decoding has succeeded.
            preferences.setLong(PreferenceKey.LAST_REACHED_LICENSES_SERVER, System.currentTimeMillis());
        } catch(Exception ex) {
            logger.error("error, setting license server NOT reachable.", ex);
            // Set LICENSES_SERVER_REACHABLE=false
            preferences.setBoolean(PreferenceKey.LICENSES_SERVER_REACHABLE, false);
        }

        return controlMessage;
    }

    /**
     * Returns the local host's IP address text, or an empty string after logging if the local host
     * name cannot be resolved.
     */
    static String localHostAddress() {
        String hostAddress = "";
        try {
            InetAddress inet = InetAddress.getLocalHost();
            hostAddress = inet.getHostAddress();
        } catch (UnknownHostException x) {
            logger.error("Registering with MMC.", x);
        }
        return hostAddress;
    }

    /**
     * Uses the server request header form rather than the one sendControlMessage builds, and
     * targets the caller-given address rather than the stored MMC address.
     */
    final AgentControlMessage sendRpc(String messageType, String address, Map<String, String> parameters,
                       byte[] payload, boolean expectResponse) throws IOException, MessageException, TimeoutException {
        byte[] header = ControlMessageCodec
                .buildServerRequest(messageType, parameters).getBytes();
        // Same J2ObjC offline check as sendMessage; when it holds, null is returned and postRpc is
        // not called.
        if (J2ObjcEnvironment.isJ2objc() && deferralPolicy != null && deferralPolicy.isOffline()) {
            int port = MoboConfigInstance.get().getGlobal().getUseSSL()
                    ? MoboConfigInstance.get().getGlobal().getManagementConsoleSSLPort()
                    : MoboConfigInstance.get().getGlobal().getManagementConsolePort();
            URL url = new URL(
                 (MoboConfigInstance.get().getGlobal().getUseSSL() ? "https" : "http"),
                 address, port, "/client/rpc");
            concatBytes(header, payload);
            return null;
        } else {
            return postRpc(expectResponse, address, header, payload);
        }
    }

}
