/*
 * Contract for work driven by an NIO selector: a worker is bound to or registered with a Selector,
 * handles the SelectionKeys it is given, and reports its state and timeout to whatever drives the
 * loop.
 */
package com.velledex.nio;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

public interface SelectableWorker {

    /**
     * Pairs the selector with the registry handed to register.
     */
    final static class Registration {

        public final Selector selector;
        public final SelectionKeyRegistry handler;

        public Registration(Selector selector, SelectionKeyRegistry handler) {
            this.handler = handler;
            this.selector = selector;
        }
    }

    void bindSelector(Selector selector);

    boolean canAccept();

    void cancelKeys();

    void closeQuietly();

    boolean handleKey(SelectionKey key);

    boolean hasSelector();

    boolean isDone();

    boolean isIdle();

    boolean isOpen2();

    boolean isReady();

    boolean isRunning();

    boolean isStopRequested();

    Long getTimeout();

    void processPending();

    void register(Registration reg) throws IOException;

    void wakeup2();
}
