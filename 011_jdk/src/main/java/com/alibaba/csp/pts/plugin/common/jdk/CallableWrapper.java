/*
 * Wraps a Callable so that the trace context captured when the wrapper is constructed is passed to
 * runBefore ahead of the delegated call and to runAfter once that call ends, whatever its outcome.
 */
package com.alibaba.csp.pts.plugin.common.jdk;

import com.alibaba.csp.pts.tracer.plugin.sofa.async.AsyncTraceContext;
import com.alibaba.csp.pts.tracer.plugin.sofa.async.AsyncTraceContextSupport;

import java.util.concurrent.Callable;

/**
 * <p>
 * 创建核心异步回调异步之后的包装
 */
public class CallableWrapper implements Callable, AsyncTaskWrapper {

    private final Callable target;
    private AsyncTraceContext traceContext;

    public CallableWrapper(Callable target) {
        this.target = target;
        this.traceContext = AsyncTraceContextSupport.capture();
    }

    @Override
    public Object call() throws Exception {
        AsyncTraceContextSupport.runBefore(traceContext);
        try {
            return target.call();
        } finally {
            // Placed in finally so runAfter always follows runBefore, even when the target throws.
            AsyncTraceContextSupport.runAfter(traceContext);
        }
    }

    @Override
    public AsyncTraceContext getTraceContext() {
        return traceContext;
    }
}
