/*
 * Parses the head of an HTTP response from proxied data and broadcasts progress through
 * java.util.Observable. Each parseRequest call feeds bytes to connectionRecord until its headers
 * are complete. It then notifies observers with an UpdateEvent carrying the request, the response
 * record and the buffer. onStatus sends a final event with null data and removes every observer,
 * after which isComplete returns false. Response callbacks from the parser are forwarded to the
 * optional listener.
 */
package com.velledex.proxyserver;

import com.velledex.core.logging.LoggerFactory2;
import com.velledex.http.HttpRequest;
import com.velledex.http.HttpResponse;
import com.velledex.http.ParserState;
import com.velledex.http.ResponseListener;

import java.io.IOException;
import java.text.ParseException;
import java.util.Observable;

import org.slf4j.Logger;

@SuppressWarnings("deprecation")
public class ProxyObservableHandler extends Observable
    implements ProxyConnection.ConnectionParser, ResponseListener {
  protected com.velledex.http.HttpRequest request;
  /**
   * The parser's state is shared with addIncrementalData, and its state field is what
   * onResponseProgress forwards.
   */
  protected ParserState stats = new ParserState();
  protected com.velledex.http.HttpResponse connectionRecord = new com.velledex.http.HttpResponse();
  protected final Logger logger =
      LoggerFactory2.INSTANCE.getLogger(getClass().getSimpleName());
  protected ResponseListener listener;

  public ProxyObservableHandler (HttpRequest proxyRequest, ResponseListener listen) {
    this.request = proxyRequest;
    this.listener = listen;
  }

  // Feeds incoming data to the response parser until its headers are complete,
  // then notifies the observers.
  @Override
  public void parseRequest(int bytesIn, ProxyBuffer2 proxyTransmitBuffer) throws IOException, ParseException {
    // With a null request, or once the headers are complete, the data is not parsed, but observers
    // are still notified.
    if (request != null && !connectionRecord.isHeadersComplete()) {
        // Passing this as the listener routes the parser's onResponse and onResponseProgress
        // callbacks back into this class.
        connectionRecord.addIncrementalData(
            proxyTransmitBuffer.getInputStream(), stats, logger, null, this);
    }
    // The byte count is passed as the event's first value.
    notifyChange(bytesIn, proxyTransmitBuffer);
  }

  @Override
  public void onStatus(int status) {
    // Observable.notifyObservers delivers nothing unless setChanged was called first.
    setChanged();
    // Null data tells the observers that the transfer has ended.
    notifyObservers(
        new TransferObserver.UpdateEvent(status, null,
            null, null, true));
    // After the final event no observers remain, so later notifyChange calls reach no one.
    deleteObservers();
  }

  @Override
  public void onResponse(HttpResponse response) {
    if (listener != null)
      listener.onResponse(response);
  }

  @Override
  public void onResponseProgress(HttpResponse response, int bytes) {
    // Forwards stats.state instead of the bytes argument.
    if (listener != null)
      listener.onResponseProgress(response, stats.state);
  }

  protected final boolean hasObservers() {
    return countObservers() > 0;
  }

  protected final void notifyChange(int streamId, ProxyBuffer2 buffer) {
    setChanged();
    notifyObservers(
        new TransferObserver.UpdateEvent(streamId, request, connectionRecord, buffer, false));
  }

  @Override
  public boolean isComplete() {
    // Returns true while any observer is registered.
    return hasObservers();
  }

}
