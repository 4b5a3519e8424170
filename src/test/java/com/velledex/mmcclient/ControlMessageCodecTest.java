package com.velledex.mmcclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.velledex.agent.messaging.ClientControlMessage;
import com.velledex.agent.messaging.ClientResponseMessage;
import com.velledex.agent.messaging.MessageException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** The VELLEDEX wire format: what the client writes, the client can read back from the console. */
public class ControlMessageCodecTest {

    private static ClientControlMessage read(String text) throws Exception {
        return ControlMessageCodec.readClientMessage(
                new BufferedInputStream(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    public void consoleReplyGivesResponseCodeAndBody() throws Exception {
        String request = ControlMessageCodec.buildVelledexRequest("fcmToken", Collections.singletonMap("agentGuid", "a1"));
        assertEquals("VELLEDEX 2 fcmToken\r\nagentGuid: a1\r\n\r\n", request);

        ClientControlMessage reply = read("VELLEDEX 2 200\r\ncontentType: application/json\r\ncontentLength: 11\r\n\r\n{\"ok\":true}");

        assertEquals(2, reply.getMessagingVersion());
        assertEquals("200", reply.getResponseCode());
        assertEquals("{\"ok\":true}", reply.getContentText());
    }

    @Test
    public void repliesFollowingEachOtherOnOneStreamAreReadInTurn() throws Exception {
        BufferedInputStream in = new BufferedInputStream(new ByteArrayInputStream((
                "VELLEDEX 2 204\r\n\r\n"
                + "VELLEDEX 2 200\r\ncontentType: application/json\r\ncontentLength: 2\r\n\r\n{}"
                + "VELLEDEX 2 200\r\ncontentType: application/json\r\ncontentLength: 11\r\n\r\n{\"ok\":true}")
                .getBytes(StandardCharsets.UTF_8)));

        assertEquals("204", ControlMessageCodec.readClientMessage(in).getResponseCode());
        assertEquals("{}", ControlMessageCodec.readClientMessage(in).getContentText());
        assertEquals("{\"ok\":true}", ControlMessageCodec.readClientMessage(in).getContentText());
    }

    @Test
    public void responseWithClientIdAndSecretSendsBothHeaders() throws Exception {
        ClientResponseMessage response = new ClientResponseMessage();
        response.setSprintClientId("client-1");
        response.setSprintClientSecret("secret-1");
        Map<String, String> headers = new HashMap<String, String>();
        for (Map.Entry<String, Object> header : response.getHeaders().entrySet()) {
            headers.put(header.getKey(), String.valueOf(header.getValue()));
        }

        ClientControlMessage reply = read(ControlMessageCodec.buildVelledexRequest("200", headers));

        assertEquals("client-1", reply.getSprintClientId());
        assertEquals("secret-1", reply.getSprintClientSecret());
    }

    @Test
    public void wrongHeaderVersionOrShortBodyIsRefused() throws Exception {
        String[] bad = {
            "SERVERA 1 200\r\n\r\n",
            "VELLEDEX 3 200\r\n\r\n",
            "VELLEDEX 2 200\r\ncontentType: application/json\r\ncontentLength: 20\r\n\r\n{}",
        };
        for (String text : bad) {
            try {
                read(text);
                fail("accepted: " + text);
            } catch (MessageException expected) {
            }
        }
    }
}
