/*
 * Callback that receives a SelectableWorker to dispatch.
 */
package com.velledex.nio;

public interface TaskDispatcher {

    void dispatch(SelectableWorker channel);
}
