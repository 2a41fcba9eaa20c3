/*
 * Wraps one object that is both a Runnable and a Callable, keeping two typed references to the
 * same target so either entry point can be delegated. Both run and call bracket the delegate with
 * runBefore and runAfter, using the one context captured at construction.
 */
package com.alibaba.csp.pts.plugin.common.jdk;

import com.alibaba.csp.pts.tracer.plugin.sofa.async.AsyncTraceContext;
import com.alibaba.csp.pts.tracer.plugin.sofa.async.AsyncTraceContextSupport;

import java.util.concurrent.Callable;

/**
 * 
 * 兼容{@link Runnable}以及{@link Callable}的包装
 */
public class RunnableAndCallableWrapper implements Runnable, Callable, AsyncTaskWrapper {

    private final Runnable runnableTarget;
    private final Callable callableTarget;
    private AsyncTraceContext traceContext;

    /**
     * 目标对象必须同时实现{@link Runnable}与{@link Callable}，否则会抛出类型转换异常
     */
    public RunnableAndCallableWrapper(Object target) {
        // Both casts run before capture, so a target lacking either interface fails here with
        // ClassCastException and no context is captured.
        this.runnableTarget = (Runnable) target;
        this.callableTarget = (Callable) target;
        this.traceContext = AsyncTraceContextSupport.capture();
    }

    @Override
    public void run() {
        AsyncTraceContextSupport.runBefore(traceContext);
        try {
            runnableTarget.run();
        } finally {
            AsyncTraceContextSupport.runAfter(traceContext);
        }
    }

    @Override
    public Object call() throws Exception {
        AsyncTraceContextSupport.runBefore(traceContext);
        try {
            return callableTarget.call();
        } finally {
            AsyncTraceContextSupport.runAfter(traceContext);
        }
    }

    @Override
    public AsyncTraceContext getTraceContext() {
        return traceContext;
    }
}
