/*
 * Traces a single-message listener call as one server span. beforeAdvice reads the tracing headers
 * from the message and opens a span named after the consumer queue, adding pointcut and client-app
 * tags only when the span is sampled. afterAdvice or throwAdvice later closes the thread's current
 * span with "200" or "500". Each advice acts only when the barrier's tryEnter or tryExit for the
 * current thread and invocation id returns true.
 */
package com.alibaba.csp.pts.plugin.tracer.spring.rabbit.v15x.spring.consumer;

import com.alibaba.csp.pts.model.constants.RpcTypes;
import com.alibaba.csp.pts.plugin.tracer.spring.rabbit.v15x.spring.RabbitTracingAdapter;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.ServerTracer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.BaseTracingEnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.EnhancerBarrier;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import java.util.Map;

import org.springframework.amqp.core.Message;

import pts.shade.io.opentracing.Span;
import pts.shade.io.opentracing.SpanContext;
import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class MessageListenerEnhancerSingleTracingHandler extends BaseTracingEnhancerHandler {

    private static Logger LOGGER = LoggerFactory.getLogger(MessageListenerEnhancerSingleTracingHandler.class);

    private EnhancerBarrier barrier = new EnhancerBarrier();

    @Override
    public boolean accept(InvokeEvent ctx) {
        // Every call is accepted; a null message still yields empty headers and an empty API name
        // through RabbitTracingAdapter.
        return true;
    }

    @Override
    public void beforeAdvice(InvokeEvent ctx) {

        if (!barrier.tryEnter(Thread.currentThread(), ctx.getId())) {
            return;
        }


        Object[] allArgs = ctx.getMethodArgs();
        // Argument 0 is the Message that the pointcut's parameter check requires for onMessage.
        Message message = (Message)allArgs[0];

        Map<String, String> headers = RabbitTracingAdapter.getTracingHeaders(message);
        ServerTracer tracer = TracerFactory.getServerTracer();
        SpanContext context = tracer.extractFromHeaders(headers);
        // Unlike the batch handler, this span is not pushed onto the trace context here;
        // afterAdvice and throwAdvice get it back through tracer.currentSpan().
        Span span = tracer.serverReceived(context, this);
        String rpcApi = RabbitTracingAdapter.getRpcApi(message);
        tracer.setRpcApi(span, RpcTypes.RABBIT_CONSUMER, rpcApi);
        if (tracer.isSampled(span)) {
            tracer.setPointcut(span, ctx.getPointcut());
            tracer.setClientApp(span, headers);
        }
    }

    @Override
    public void afterAdvice(InvokeEvent ctx, Object returnValue) {
        if (!barrier.tryExit(Thread.currentThread(), ctx.getId())) {
            return;
        }
        ServerTracer tracer = TracerFactory.getServerTracer();
        Span span = tracer.currentSpan();
        tracer.serverSend(span, "200", this);
    }

    @Override
    public void throwAdvice(InvokeEvent ctx, Throwable throwable) {
        if (!barrier.tryExit(Thread.currentThread(), ctx.getId())) {
            return;
        }
        ServerTracer tracer = TracerFactory.getServerTracer();
        Span span = tracer.currentSpan();
        // The exception is recorded before the span is closed as "500".
        tracer.setRpcException(span, throwable);
        tracer.serverSend(span, "500", this);
    }
}
