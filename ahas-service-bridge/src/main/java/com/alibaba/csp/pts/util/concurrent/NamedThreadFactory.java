/*
 * Makes threads named from a shared counter that starts at 1; getAndIncrement keeps numbers unique
 * when several threads request threads at once. Every thread gets the same daemon flag.
 */
package com.alibaba.csp.pts.util.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names threads "prefix-1", "prefix-2", ...
 */
public class NamedThreadFactory implements ThreadFactory {

    private final AtomicInteger counter = new AtomicInteger(1);

    private final String prefix;

    private final boolean daemon;

    public NamedThreadFactory(String prefix, boolean daemon) {
        this.prefix = prefix;
        this.daemon = daemon;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // E.g. prefix "pts-worker" gives "pts-worker-1", then "pts-worker-2".
        Thread thread = new Thread(runnable, prefix + "-" + counter.getAndIncrement());
        thread.setDaemon(daemon);
        return thread;
    }
}
