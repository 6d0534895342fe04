// Stand-in for a host type that no registry serves: called members only.
package com.atlassian.util.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThreadFactories {

    /**
     * Only DAEMON is offered here, while the library's Type enum also has USER for non-daemon
     * threads.
     */
    public enum Type { DAEMON }

    private final String name;
    private Type type;

    private ThreadFactories(String name) {
        this.name = name;
    }

    public static ThreadFactories named(String name) {
        return new ThreadFactories(name);
    }

    public ThreadFactories type(Type type) {
        this.type = type;
        return this;
    }

    /** Threads named name-1, name-2, ... */
    public ThreadFactory build() {
        AtomicInteger count = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
            thread.setDaemon(type == Type.DAEMON);
            return thread;
        };
    }
}
