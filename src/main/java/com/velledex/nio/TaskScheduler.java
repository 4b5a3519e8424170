/*
 * Accepts a SelectableWorker to schedule; TcpServer implements it.
 */
package com.velledex.nio;

public interface TaskScheduler {

    void schedule(SelectableWorker task);
}
