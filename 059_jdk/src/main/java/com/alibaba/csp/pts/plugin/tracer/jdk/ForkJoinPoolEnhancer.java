/*
 * Before a matched call on a ForkJoinPool runs, replaces each plain Runnable or Callable argument
 * with a wrapper. The pool class is resolved lazily through this class's loader and cached in two
 * volatile fields. A failed lookup is remembered, so it is not retried. The after and throw hooks
 * do nothing.
 */
package com.alibaba.csp.pts.plugin.tracer.jdk;

import com.alibaba.csp.pts.plugin.common.jdk.AsyncTaskWrapper;
import com.alibaba.csp.pts.plugin.common.jdk.CallableWrapper;
import com.alibaba.csp.pts.plugin.common.jdk.RunnableAndCallableWrapper;
import com.alibaba.csp.pts.plugin.common.jdk.RunnableWrapper;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;
import com.taobao.csp.third.org.apache.commons.lang3.ArrayUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.ForkJoinTask;

import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

/**
 * 将提交到ForkJoinPool的Runnable/Callable任务包装起来，以便传递追踪上下文。
 */
public class ForkJoinPoolEnhancer implements Enhancer {
    private static final Logger LOGGER = LoggerFactory.getLogger(ForkJoinPoolEnhancer.class);

    private static final String CLASS_NAME = "java.util.concurrent.ForkJoinPool";

    /**
     * Stays null if loading failed; accept then rejects every event.
     */
    private volatile Class forkJoinPoolClass = null;
    private volatile boolean classLoaded = false;

    private boolean accept(InvokeEvent event) {
        if (ArrayUtils.isEmpty(event.getMethodArgs())) {
            return false;
        }

        // The lookup runs only while nothing is cached and no attempt has finished. Setting
        // classLoaded in both branches stops repeated attempts after a failure.
        if (forkJoinPoolClass == null && !classLoaded) {
            try {
                forkJoinPoolClass = this.getClass().getClassLoader().loadClass(CLASS_NAME);
                classLoaded = true;
            } catch (Exception e) {
                classLoaded = true;
                return false;
            }
        }

        if (forkJoinPoolClass == null) {
            return false;
        }

        // Rejects calls whose target is not a ForkJoinPool, or a subclass, as seen by this loader.
        return forkJoinPoolClass.isInstance(event.getTarget());
    }

    @Override
    public void beforeAdvice(InvokeEvent event) throws Exception {
        if (!accept(event)) {
            return;
        }

        for (int i = 0; i < event.getMethodArgs().length; i++) {
            Object arg = event.getMethodArg(i);
            // Null and already-wrapped arguments are skipped, so a task is never wrapped twice.
            if (arg == null || arg instanceof AsyncTaskWrapper) {
                continue;
            }
            // A ForkJoinTask argument stops the loop, leaving it and any later arguments
            // unwrapped. Such tasks get context from the ForkJoinTask plugin.
            if (arg instanceof ForkJoinTask) {
                return;
            } else if (arg instanceof Runnable && arg instanceof Callable) {
                event.setMethodArg(i, new RunnableAndCallableWrapper(arg));
            } else if (arg instanceof Runnable) {
                event.setMethodArg(i, new RunnableWrapper((Runnable) arg));
            } else if (arg instanceof Callable) {
                event.setMethodArg(i, new CallableWrapper((Callable) arg));
            }
        }
    }

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) {
    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) {
    }
}
