/*
 * Wraps a Runnable so the trace context captured on the thread that builds the wrapper is passed
 * to runBefore before the target runs and to runAfter afterwards.
 */
package com.alibaba.csp.pts.plugin.common.jdk;

import com.alibaba.csp.pts.tracer.plugin.sofa.async.AsyncTraceContext;
import com.alibaba.csp.pts.tracer.plugin.sofa.async.AsyncTraceContextSupport;

/**
 * <p>
 * 创建核心异步回调异步之后的包装
 */
public class RunnableWrapper implements Runnable, AsyncTaskWrapper {

    private final Runnable target;
    private AsyncTraceContext traceContext;

    public RunnableWrapper(Runnable target) {
        this.target = target;
        this.traceContext = AsyncTraceContextSupport.capture();
    }

    @Override
    public void run() {
        AsyncTraceContextSupport.runBefore(traceContext);
        try {
            target.run();
        } finally {
            // Runs in finally, so runAfter pairs with runBefore even if the target throws.
            AsyncTraceContextSupport.runAfter(traceContext);
        }
    }

    @Override
    public AsyncTraceContext getTraceContext() {
        return traceContext;
    }

}
