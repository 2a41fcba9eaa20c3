/*
 * Wraps a Supplier so that the trace context captured when the wrapper is built is applied around
 * each get call, on whichever thread runs it.
 */
package com.alibaba.csp.pts.plugin.common.jdk8;

import com.alibaba.csp.pts.plugin.common.jdk.AsyncTaskWrapper;
import com.alibaba.csp.pts.tracer.plugin.sofa.async.AsyncTraceContext;
import com.alibaba.csp.pts.tracer.plugin.sofa.async.AsyncTraceContextSupport;

import java.util.function.Supplier;

/**
 * {@link Supplier} 包装
 *
 */
public class SupplierWrapper<T> implements Supplier<T>, AsyncTaskWrapper {

    private final Supplier<T> target;
    private AsyncTraceContext traceContext;

    public SupplierWrapper(Supplier<T> target) {
        this.target = target;
        // The context is captured on the constructing thread, so the wrapper must be built before
        // the task is handed off.
        this.traceContext = AsyncTraceContextSupport.capture();
    }

    @Override
    public T get() {
        AsyncTraceContextSupport.runBefore(traceContext);
        try {
            return target.get();
        } finally {
            // Runs even when the target throws, so the applied context is always undone.
            AsyncTraceContextSupport.runAfter(traceContext);
        }
    }

    public AsyncTraceContext getTraceContext() {
        return traceContext;
    }
}
