package com.velledex.mmcclient;

import com.velledex.agent.messaging.AgentRequestHeader;
import com.velledex.agent.messaging.ClientControlMessage;
import com.velledex.agent.messaging.model.ClientMessage;
import com.velledex.agent.messaging.model.FcmFromClient;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.json.JsonParser2;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * One-shot sender for the FCM token; failures are only logged.
 */
public final class FcmTokenSender {
  private final static Charset UTF8 = Charset.forName("UTF-8");

  /**
   * Responsible for sending the provided fcm token to the MMC. This will not queue and retry.
   */
  public static Preferences sendFcmToken(String fcmToken, Preferences sharedPrefs,
                                  JsonParser2 jsonParser, ManagementConsoleClient mmcClient,
                                  final Logger logger) {
    // The token is stored before any checks, so it is kept even when the send is skipped or fails.
    sharedPrefs.setString(PreferenceKey.FCM_TOKEN, fcmToken);
    logger.debug("Send fcmToken=" + fcmToken);
    // A missing or empty guid becomes "0", the marker for an unregistered agent.
    final String agentGuid = StringUtils.defaultIfEmpty(sharedPrefs.getString(PreferenceKey.MMC_AGENT_GUID), "0");

    // the agent guid may not be set if the agent has not received instructions
    // from the MMC to register this client.
    if (agentGuid.equals("0")) {
      logger.warn("sendFcmToken not registered with the MMC!");
      return sharedPrefs;
    }

    // convert the object to bytes to send.
    byte[] messageBytes = null;
    // Body is a ClientMessage holding one FcmFromClient item serialized as JSON.
    Map<String, String> headers  = new HashMap<String, String>();
    try {
      final ClientMessage<FcmFromClient> clientMessage = new ClientMessage<FcmFromClient>();
      final List<FcmFromClient> list = new ArrayList<FcmFromClient>();
      clientMessage.setItemList(list);
      final FcmFromClient fcmFromClient = new FcmFromClient();
      fcmFromClient.setFcmToken(fcmToken);
      list.add(fcmFromClient);
      // convert to json text.
      String messageText = jsonParser.toJson(clientMessage);
      // convert to bytes to send.
      messageBytes = (messageText != null) ? messageText.getBytes(UTF8) : null;
    } catch (final IllegalArgumentException e) {
      // A serialization failure and a null JSON string both end with nothing sent.
      messageBytes = null;
      logger.error("IOException fcmToken=" + fcmToken, e);
    }
    if (messageBytes == null) {
      return sharedPrefs;
    }

    // Headers carry the agent and owner guid, agent version and the byte length of the UTF-8 body.
    final int agentVersion = MoboConfigInstance.get().getGlobal().getManagementConsoleAgentVersion();
    // AGENT GUID
    headers.put(AgentRequestHeader.AGENT_GUID.getToken(), agentGuid);
    // OWNER GUID
    final String ownerGuid = StringUtils.defaultIfEmpty(sharedPrefs.getString(PreferenceKey.MMC_OWNER_GUID), "0");
    // Owner guid falls back to "0" like the agent guid but does not stop the send.
    headers.put(AgentRequestHeader.OWNER_GUID.getToken(), ownerGuid);
    // AGENT VERSION
    headers.put(AgentRequestHeader.AGENT_VERSION.getToken(), String.valueOf(agentVersion));
    // CONTENT TYPE
    headers.put("contentType", "application/json");
    // CONTENT LENGTH
    headers.put("contentLength", String.valueOf(messageBytes.length));
    // FORCE UPDATE
    headers.put(AgentRequestHeader.FORCE_UPDATE.getToken(), "false");
    // A null response is the only failure signal; nothing is retried or queued.
    final ClientControlMessage agentMessageResponse = mmcClient.sendControlMessage("fcmToken", headers,
          messageBytes, true, sharedPrefs, logger);
    if (agentMessageResponse == null) {
      logger.error("sendFcmToken FAILED!");
    } else {
      logger.debug("sendFcmToken Successful!");
    }
    // Always returns the same preferences object it was given.
    return sharedPrefs;
  }
}
