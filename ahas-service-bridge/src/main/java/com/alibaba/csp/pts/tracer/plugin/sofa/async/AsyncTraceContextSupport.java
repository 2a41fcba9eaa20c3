package com.alibaba.csp.pts.tracer.plugin.sofa.async;

import java.util.ArrayDeque;
import java.util.Deque;

import pts.shade.com.alipay.common.tracer.core.context.trace.SofaTraceContext;
import pts.shade.com.alipay.common.tracer.core.holder.SofaTraceContextHolder;
import pts.shade.com.alipay.common.tracer.core.span.SofaTracerSpan;

/**
 * Carries the trace context across a thread hand-off: {@link #capture()} on the submitting thread,
 * {@link #runBefore} and {@link #runAfter} around the task on the executing thread. Both accept null
 * (a task created before the agent was attached) and then do nothing.
 */
public final class AsyncTraceContextSupport {

    private static final Object NONE = new Object();

    /** The spans the executing thread had before each runBefore, restored by runAfter (nested tasks). */
    private static final ThreadLocal<Deque<Object>> PREVIOUS = new ThreadLocal<Deque<Object>>() {
        @Override
        protected Deque<Object> initialValue() {
            return new ArrayDeque<Object>();
        }
    };

    private AsyncTraceContextSupport() {
    }

    public static AsyncTraceContext capture() {
        return new AsyncTraceContext(SofaTraceContextHolder.getSofaTraceContext().getCurrentSpan());
    }

    public static void runBefore(AsyncTraceContext context) {
        if (context == null) {
            return;
        }
        SofaTraceContext traceContext = SofaTraceContextHolder.getSofaTraceContext();
        SofaTracerSpan previous = traceContext.getCurrentSpan();
        PREVIOUS.get().push(previous == null ? NONE : previous);
        set(traceContext, context.getSpan());
    }

    public static void runAfter(AsyncTraceContext context) {
        if (context == null) {
            return;
        }
        Object previous = PREVIOUS.get().poll();
        set(SofaTraceContextHolder.getSofaTraceContext(), previous instanceof SofaTracerSpan ? (SofaTracerSpan) previous : null);
    }

    private static void set(SofaTraceContext traceContext, SofaTracerSpan span) {
        if (span == null) {
            traceContext.clear();
        } else {
            traceContext.push(span);
        }
    }
}
