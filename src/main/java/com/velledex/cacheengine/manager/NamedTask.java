package com.velledex.cacheengine.manager;

import com.velledex.core.Keyed;

/**
 * A task with a name: run() does its work, and NamedRunnableTask shows the name on the thread
 * while it runs.
 */
public abstract class NamedTask implements Runnable, Keyed {
    private final String name;

    protected NamedTask(String name) {
        this.name = name;
    }

    public abstract void execute();

    /**
     * Final, so subclasses put their work in execute(). The key is the name fixed at construction.
     */
    @Override
    public final void run() {
        execute();
    }

    @Override
    public final String getKey() {
        return name;
    }
}
