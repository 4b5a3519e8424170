/*
 * Creates daemon threads at priority 3, all in one thread group named after the prefix, and names
 * them prefix-1, prefix-2 and so on. The atomic counter keeps names unique when threads are
 * created concurrently.
 */
package com.velledex.common.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class NamedThreadFactory implements ThreadFactory {

    private AtomicInteger threadCount = new AtomicInteger(1);

    private final String namePrefix;
    private final int priority;
    private ThreadGroup threadGroup;

    public NamedThreadFactory(String namePrefix) {
        this.namePrefix = namePrefix;
        priority = 3;
        threadGroup = new ThreadGroup(namePrefix);
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        Thread thread = new Thread(threadGroup, runnable);
        thread.setName(namePrefix + "-" + threadCount.getAndIncrement());
        thread.setPriority(priority);
        thread.setDaemon(true);
        return thread;
    }
}
