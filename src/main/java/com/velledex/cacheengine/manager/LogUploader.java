package com.velledex.cacheengine.manager;

import com.velledex.agent.messaging.AgentControlMessage;
import com.velledex.agent.messaging.AgentRequestHeader;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.http.HttpUtils;
import com.velledex.mmcclient.ControlMessageCodec;

import java.io.BufferedInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Server requests of the agent to the management console (/client/rpc): the headers name the
 * agent, the answer is the console's control message.
 */
final class LogUploader {
    private static final Logger LOG = LoggerFactory2.INSTANCE.getLogger(LogUploader.class.getSimpleName());

    private LogUploader() {
    }

    static Map<String, String> buildHeaders(String agentGuid) {
        final Map<String, String> headers = new HashMap<String, String>();
        // A null GUID is sent as an empty header value rather than being left out.
        headers.put(AgentRequestHeader.AGENT_GUID.getToken(), agentGuid == null ? "" : agentGuid);
        return headers;
    }

    /**
     * Posts the request (and payload, when given) to the console at mmcAddress. Without
     * expectResponse the answer is read and an empty message returned.
     */
    static AgentControlMessage sendRequest(String method, Map<String, String> headers, String mmcAddress,
            byte[] payload, boolean expectResponse) throws Exception {
        final GlobalConfig global = MoboConfigInstance.get().getGlobal();
        final boolean useSSL = global.getUseSSL();
        // Scheme and port follow the SSL setting: https with the SSL port, else http with the
        // plain port. The path is always /client/rpc.
        final URL url = new URL(useSSL ? "https" : "http", mmcAddress,
                useSSL ? global.getManagementConsoleSSLPort() : global.getManagementConsolePort(), "/client/rpc");
        final HttpURLConnection conn = HttpUtils.openConnection(url, useSSL);
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // The same configured timeout bounds both connecting and each read.
            conn.setConnectTimeout(global.getManagementConsoleRequestTimeout());
            conn.setReadTimeout(global.getManagementConsoleRequestTimeout());
            final OutputStream out = conn.getOutputStream();
            // The encoded request goes first as UTF-8, and the raw payload follows it in the same
            // body.
            out.write(ControlMessageCodec.buildServerRequest(method, headers).getBytes(Charset.forName("UTF-8")));
            if (payload != null) {
                out.write(payload);
            }
            out.close();
            // getResponseCode sends the request and waits for the status. An error status makes
            // getInputStream throw.
            LOG.info("{}: responseCode={}", method, conn.getResponseCode());
            final BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
            if (!expectResponse) {
                while (in.read() != -1) {
                    // drain the answer
                }
                in.close();
                return new AgentControlMessage();
            }
            final AgentControlMessage message = ControlMessageCodec.readAgentMessage(in);
            in.close();
            return message;
        } finally {
            // Runs on every path, so the connection is released even when writing or reading
            // throws.
            conn.disconnect();
        }
    }
}
