package com.taobao.csp.ahas.gw.utils.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names each thread prefix-N and makes it a daemon, so agent threads never keep the application
 * alive.
 */
public class NamedThreadFactory implements ThreadFactory {

    private final String prefix;

    private final AtomicInteger count = new AtomicInteger(1);

    public NamedThreadFactory(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r, prefix + "-" + count.getAndIncrement());
        thread.setDaemon(true);
        return thread;
    }
}
