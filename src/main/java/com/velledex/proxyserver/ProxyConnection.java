/*
 * Abstract base for one proxied connection. It keeps per-request timing, pipelining, keep-alive
 * and handler state, and passes host and path lookups to the attached ClientConnection and
 * settings lookups to the ProxyServerContext. attachHandler marks the connection as in use, and
 * tryRecycle flips it back at most once per attach, so a second release is refused. Subclasses
 * supply the selector-driven I/O, buffer attachment and lifecycle methods. The two nested
 * interfaces cover request parsing and traffic metrics over ProxyBuffer2 data.
 */
package com.velledex.proxyserver;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.BlacklistConfig;
import com.velledex.common.database.schema.DomainStatisticTable;
import com.velledex.core.ConnectionTypeInfo;
import com.velledex.core.Diagnostics;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.http.HttpHeaders;
import com.velledex.http.HttpRequest;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.text.ParseException;
import java.util.regex.Pattern;

import org.slf4j.Logger;

public abstract class ProxyConnection
{
  /**
   * Starts true, so a connection that was never attached also counts as free and tryRecycle
   * refuses it.
   */
  protected boolean recycled = true;
  protected long firstRequestTime = 0;
  protected long requestTime = 0;
  protected boolean pipelined = false;
  protected ConnectionType  connectionType = null;
  protected Boolean keepAlive = null;
  protected Logger logger;
  public int index;
  public long lastActivity;
  protected ClientConnection handler;
  protected volatile boolean closed;
  protected ProxyServerContext context;
  protected HttpRequest request;

  /**
   * With a null argument the previous handler stays in place, yet the connection is still marked
   * as in use.
   */
  protected final void attachHandler(ClientConnection handler)
  {
    if (handler != null)
    {
      this.handler = handler;
      this.handler.resetThrottle();
    }
    this.recycled = false;
  }

  protected final boolean tryRecycle()
  {
    // The test and the set run under one lock, so when two threads recycle the same connection at
    // once only one of them gets true; the other logs and gets false.
    synchronized (this)
    {
      if (recycled)
      {
        logger.info("id={} already recycled", getConnectionId());
        return false;
      }
      recycled = true;
    }
    return true;
  }

  public final void setConnectionType(ConnectionType connectionType)
  {
    this.connectionType = connectionType;
  }

  public final void setPipelined(boolean pipelined)
  {
    this.pipelined = pipelined;
  }

  /**
   * @return the first request time from the current request sequence on the connection
   */
  public final long getFirstRequestTime()
  {
    return firstRequestTime;
  }

  public final void setFirstRequestTime(long firstRequestTime)
  {
    this.firstRequestTime = firstRequestTime;
  }
  /**
   * @return the request time of the active request
   */
  public final long getRequestTime()
  {
    return requestTime;
  }

  public final void setRequestTime(long requestTime)
  {
    this.requestTime = requestTime;
    logger.debug("DT: id={} request start={}", getConnectionId(), requestTime);
  }

  /**
   * Sets both times to the same value to begin a new sequence. A later setRequestTime moves only
   * the active request's time: startRequest(1000) followed by setRequestTime(1500) leaves
   * first=1000 and request=1500.
   */
  protected final void startRequest(long requestTime)
  {
    this.requestTime = requestTime;
    this.firstRequestTime = requestTime;
  }

  public final String  getHost()
  {
    // handler is null until attachHandler receives a non-null one, so this and the other
    // handler-based getters throw NullPointerException before that.
    return handler.getHost();
  }

  public final String getPath()
  {
    return handler.getPath();
  }

  public final String getUserAgent()
  {
    return handler.getReferer();
  }

  public final String  getSubType(ConnectionType type)
  {
    ConnectionTypeInfo info = context.getConnectionSettings(type);
    String  subType = info.subType;
    logger.debug("Connection subType={}", subType);
    return  subType;
  }

  public final int getNumericSetting()
  {
    // Integer.parseInt throws NumberFormatException when the network name is not a decimal int,
    // and nothing here catches it.
    return Integer.parseInt(context.getNetworkInfo().getNetworkName());
  }

  public final boolean isClosed()
  {
    return closed;
  }

  public final int getBlacklistLevel()
  {
    int blacklistLevel;
    Preferences prefs = context.getDnsSettings();
    // safe DNS levels are reported offset by 100
    if (prefs.getBoolean(PreferenceKey.DNS_USE_SAFE_DNS))
    {
      int category = 0;
      try
      {
        category = Integer.valueOf(prefs.getString(PreferenceKey.DNS_SAFE_DNS_LEVEL));
      }
      catch (NumberFormatException e)
      {
        Diagnostics.check(false);
        logger.error("Invalid {}, must be numeric ({})", PreferenceKey.DNS_SAFE_DNS_LEVEL.key, prefs.getString(PreferenceKey.DNS_SAFE_DNS_LEVEL));
        // A non-numeric safe DNS level is flagged and logged, and then reported as -1 rather than
        // thrown.
        return -1;
      }
      // For example, a stored level of "3" yields 103.
      category += 100;
      blacklistLevel = category;
    }
    else if (prefs.getBoolean(PreferenceKey.BLACKLIST_ENABLED))
    {
      int category = 0;
      // The blacklist level is returned as stored, with no offset.
      category = prefs.getInt(PreferenceKey.BLACKLIST_LEVEL);
      blacklistLevel = category;
    }
    else
    {
      // Neither feature is enabled, so the level is the CATEGORY_NONE value.
      blacklistLevel = BlacklistConfig.BlacklistCategories.CATEGORY_NONE.getValue();
    }
    return  blacklistLevel;
  }

  public final ClientConnection getHandler()
  {
    return handler;
  }

  protected final void completeRequest()
  {
    logger.debug("Pipelined request: complete");
    // This needs an attached handler, because handler is not checked for null.
    this.handler.markPipelineComplete();
  }

  public static boolean isHeadRequestForSimpleHost(HttpRequest request)
  {
    HttpRequest.RequestLine line = request.requestLine;
    String host = request.getHeaders().getFirst(HttpHeaders.HeaderName.HOST);

    // The method is compared without regard to case, so "head" also matches. The regex accepts
    // only a host with no dot at all: "intranet" and "localhost:8080" match, "example.com" does
    // not. A missing request line, method or Host header gives false.
    return line != null && line.method != null && line.method.equalsIgnoreCase("HEAD") && host != null && Pattern.matches("^[^.]+$", host);
  }

  /**
   * Attach an active ClientConnection handler to this ProxyConnection.
   *
   * @param index  associated with the running handler
   * @param handler
   */
  public abstract void initialize(int index, ClientConnection handler, ProxyBuffer2 incomingBuffer, ProxyBuffer2 outgoingBuffer,
      HttpRequest request, InetSocketAddress address, SelectionKey key, boolean isSecure, boolean isPipeline, boolean isGet, DomainStatisticTable.BondingMode mode, boolean isKeepAlive);

  /**
   * Sets the time that a message was last received over the connection
   *
   * @param lastActivity
   */
  public abstract void setLastActivity(long lastActivity);

  /**
   * Attaches an outgoing buffer.
   *
   * @param outgoing
   */
  public abstract void attachBuffer(ProxyBuffer2 outgoing);

  public abstract void setRemoteHost(String host);

  /**
   * Handles the ready notice for the SelectionKey
   *
   * @param key
   */
  public abstract void handleReady(SelectionKey key) throws IOException;

  public abstract boolean handleSelect(Selector selector) throws IOException;

  public abstract boolean handleKey(SelectionKey selector);

  /**
   * Time since the request to this object was last serviced
   *
   * @return long idle time
   */
  public abstract long getIdleTime();

  public abstract SelectionKey getSelectionKey();

  /**
   * @return timeout id
   */
  public abstract Long getTimeoutId();

  public abstract boolean isReady();

  public abstract boolean isPersistent();

  public abstract ConnectionType getConnectionKind();

  public abstract void closeChannel() throws ClosedChannelException, CancelledKeyException, ClosedSelectorException;

  public abstract String getRequestId();

  public abstract boolean isUsed();

  public abstract int getConnectionId();

  public abstract boolean isAlive();

  public abstract boolean isReadable();

  public abstract SelectionKey getChannelKey();

  public abstract boolean isWritable();

  public abstract boolean isCompleted();

  public abstract String getRequestLine();

  public abstract boolean isBufferUpstreamReady();

  public abstract boolean isSecureConnection();

  public abstract void resetConnection();

  public interface ConnectionParser
  {
    void onStatus(int packet);

    void parseRequest(int size, ProxyBuffer2 proxyBuffer) throws IOException, ParseException;

    boolean isComplete();
  }

  public interface ConnectionMetrics
  {
    long computeBytesBuffered(ProxyBuffer2 readBuffer);

    void onStatus(int readFrom);

    boolean isActive();

    boolean isReadyForMetrics();

    long getBytesIn();

    long getBytesOut();
  }
}
