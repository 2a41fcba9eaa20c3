package com.taobao.csp.ahas.service.api.thread;

import com.taobao.csp.ahas.gw.utils.thread.NamedThreadFactory;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Thread pools of the agent services. All threads are daemons.
 */
public class ThreadPoolService {

    private static volatile Executor serviceListenerThreadPool;

    public static ExecutorService createLogstashThreadPool() {
        return Executors.newSingleThreadExecutor(new NamedThreadFactory("ahas-logstash"));
    }

    public static ScheduledExecutorService createSingleThreadScheduledExecutor(String name) {
        return Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(name));
    }

    /**
     * One shared pool, created on first use.
     */
    public static Executor getServiceListenerThreadPool() {
        if (serviceListenerThreadPool == null) {
            synchronized (ThreadPoolService.class) {
                if (serviceListenerThreadPool == null) {
                    serviceListenerThreadPool = Executors.newCachedThreadPool(
                        new NamedThreadFactory("ahas-service-listener"));
                }
            }
        }
        return serviceListenerThreadPool;
    }
}
