/*
 * Finishes the client span opened by CommandHandlerEnhancerBeforeHandler when a Lettuce command
 * completes, fails or is cancelled. beforeAdvice finds the span on the command or on a wrapped
 * delegate, pushes it onto the thread's trace context and reports it through ClientTracer with
 * status 200 or 500. afterAdvice and throwAdvice only call tryExit on the barrier, using the same
 * thread and event id that beforeAdvice passed to tryEnter.
 */
package com.alibaba.csp.pts.plugin.tracer.lettuce.v5x;

import com.alibaba.csp.pts.model.exception.PtsBlockException;
import com.alibaba.csp.pts.plugin.common.redis.RedisCommandList;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.ClientTracer;
import com.taobao.csp.ahas.service.bridge.aop.field.PTSFieldAccessor;
import com.taobao.csp.ahas.service.bridge.aop.plugin.BaseTracingEnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.EnhancerBarrier;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;
import com.taobao.csp.third.org.apache.commons.lang3.StringUtils;

import io.lettuce.core.protocol.CommandWrapper;
import io.lettuce.core.protocol.RedisCommand;

import pts.shade.com.alipay.common.tracer.core.holder.SofaTraceContextHolder;
import pts.shade.com.alipay.common.tracer.core.span.SofaTracerSpan;
import pts.shade.io.opentracing.Span;
import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class RedisCommandEnhancerAfterHandler extends BaseTracingEnhancerHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(RedisCommandEnhancerAfterHandler.class);

    /**
     * canClose accepts a close only when the creator equals this name, the before handler's class.
     */
    private final static String SPAN_CREATOR = CommandHandlerEnhancerBeforeHandler.class.getName();

    private EnhancerBarrier barrier;

    public RedisCommandEnhancerAfterHandler() {
        this.barrier = new EnhancerBarrier();
    }

    @Override
    public boolean accept(InvokeEvent event) {
        // Here the command is the intercepted object itself, not a method argument as it is in the
        // before handler.
        RedisCommand command = (RedisCommand) event.getTarget();
        return !RedisCommandList.excludes().contains(command.getType().name());
    }

    @Override
    public void beforeAdvice(InvokeEvent event) {
        if (!accept(event)) {
            return;
        }
        RedisCommand command = (RedisCommand) event.getTarget();
        Thread thread = Thread.currentThread();

        // When the barrier refuses entry for this thread and event id, nothing is pushed or
        // reported.
        if (!this.barrier.tryEnter(thread, event.getId())) {
            return;
        }

        // A command that carries no span is only logged, and the context is left untouched.
        Span span = getSpanFromCommand(command);
        if (span == null) {
            LOGGER.warn("span is missing {} {}", command.getClass().getName(), command.getType());
            return;
        }
        // The span is pushed so that currentSpan in the report helpers returns it.
        SofaTraceContextHolder.getSofaTraceContext().push((SofaTracerSpan) span);
        if ("complete".equals(event.getMethodName())) {
            // When complete runs with no output, nothing is recorded: the span stays open and is
            // only taken off the thread.
            if (command.getOutput() != null) {
                String errorMessage = command.getOutput().getError();
                // An error string in the output is reported as 500 with that message even on
                // normal completion, while a null or empty string counts as success with 200.
                if (errorMessage != null && !errorMessage.isEmpty()) {
                    handleThrowAdvice(errorMessage);
                } else {
                    handleAfterAdvice();
                }
            } else {
                SofaTraceContextHolder.getSofaTraceContext().pop();
            }
        } else if ("completeExceptionally".equals(event.getMethodName())) {
            // completeExceptionally receives the throwable as its first argument.
            handleThrowAdvice((Throwable) event.getMethodArgs()[0]);
        } else if ("cancel".equals(event.getMethodName())) {
            // Cancellation is reported as 500 with the message cancel.
            handleThrowAdvice("cancel");
        }

    }

    /**
     * Checks the command first, then follows getDelegate through nested wrappers, and stops at the
     * first span found or at the first non-wrapper, where it returns null.
     */
    private Span getSpanFromCommand(RedisCommand command) {
        Span span = (Span) PTSFieldAccessor.getFieldValue(command, Span.class);
        // unwrap nested command wrappers until one of them carries the span
        while (span == null && command instanceof CommandWrapper) {
            command = ((CommandWrapper<?, ?, ?>) command).getDelegate();
            span = (Span) PTSFieldAccessor.getFieldValue(command, Span.class);
        }
        return span;
    }

    private void handleThrowAdvice(Throwable throwable) {
        ClientTracer clientTracer = TracerFactory.getClientTracer();
        Span span = clientTracer.currentSpan();
        // A null throwable still closes the span with 500, only without exception details; when
        // the cause is a PtsBlockException, its message is also set as rpc.error.message.
        if (throwable != null) {
            clientTracer.setRpcException(span, throwable);
            if (throwable.getCause() != null && throwable
                .getCause() instanceof PtsBlockException) {
                clientTracer.setTag(span, "rpc.error.message", throwable.getCause().getMessage());
            }
        }
        clientTracer.clientReceived(span, "500", this);
    }

    private void handleThrowAdvice(String errorMessage) {
        ClientTracer clientTracer = TracerFactory.getClientTracer();
        Span span = clientTracer.currentSpan();
        clientTracer.setTag(span, "rpc.error.message", errorMessage);
        clientTracer.clientReceived(span, "500", this);
    }

    private void handleAfterAdvice() {
        ClientTracer clientTracer = TracerFactory.getClientTracer();
        Span span = clientTracer.currentSpan();
        clientTracer.clientReceived(span, "200", this);
    }

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) {
        // Both exit callbacks call tryExit with the same thread and event id that beforeAdvice
        // used with tryEnter.
        Thread thread = Thread.currentThread();
        this.barrier.tryExit(thread, event.getId());
    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) {
        Thread thread = Thread.currentThread();
        this.barrier.tryExit(thread, event.getId());
    }

    /**
     * The span argument is ignored, and only the creator name decides.
     */
    public boolean canClose(Span span, String creator) {
        return StringUtils.equals(creator, SPAN_CREATOR);
    }

}
