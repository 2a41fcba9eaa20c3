/*
 * Traces each ordered-message consume call as a server span. Before the call it reads the tracing
 * headers carried by the message and extracts the upstream span context. It then opens a server
 * span under that context and names it with an API string built from the message. After the call
 * returns, or when it throws, the current span is closed with a status code. The advices share no
 * fields and meet only through the tracer's current span, so closing relies on beforeAdvice having
 * run on the same thread.
 */
package com.alibaba.csp.pts.plugin.tracer.rocketmq.aliyun.v12x.consumer;

import com.alibaba.csp.pts.model.constants.RpcTypes;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.ServerTracer;
import com.aliyun.openservices.ons.api.Message;
import com.taobao.csp.ahas.service.bridge.aop.plugin.BaseTracingEnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;
import com.taobao.csp.ahas.service.bridge.exception.InterruptProcessException;

import java.util.Map;

import pts.shade.io.opentracing.Span;
import pts.shade.io.opentracing.SpanContext;
import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class MessageOrderListenerEnhancerTracingHandler extends BaseTracingEnhancerHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(MessageOrderListenerEnhancerTracingHandler.class);

    @Override
    public boolean accept(InvokeEvent event) {
        return true;
    }

    @Override
    public void beforeAdvice(InvokeEvent event) throws InterruptProcessException {
        // Argument 0 is cast straight to Message, matching the (Message, ConsumeOrderContext)
        // parameter list the consumer pointcut selects; any other first argument would fail the
        // cast.
        Message message = (Message) event.getMethodArg(0);
        Map<String, String> context = ConsumerTracingAdapter.getTracingHeaders(message);

        ServerTracer tracer = TracerFactory.getServerTracer();
        SpanContext spanContext = tracer.extractFromHeaders(context);
        // The extracted context becomes the parent of the new server span, so the consume span
        // joins the trace the producer injected into the message.
        Span span = tracer.serverReceived(spanContext, this);

        String rpcApi = ConsumerTracingAdapter.getRpcApi(message, false);
        tracer.setRpcApi(span, RpcTypes.ROCKET_MQ_CONSUMER, rpcApi);
        // The RPC API is set on every span, but the message id, pointcut and client-app tags are
        // attached only when the span is sampled.
        if (tracer.isSampled(span)) {
            tracer.setTag(span, "message.ids", message.getMsgID());
            tracer.setPointcut(span, event.getPointcut());
            tracer.setClientApp(span, context);
        }

    }

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) {
        ServerTracer tracer = TracerFactory.getServerTracer();
        Span span = tracer.currentSpan();
        // The status defaults to "400", and only a return value whose string form equals "success"
        // ignoring case gives "200"; a null return becomes the string "null" and is recorded as
        // 400.
        String statusCode = "400";
        if ("success".equalsIgnoreCase(String.valueOf(returnValue))) {
            statusCode = "200";
        }
        tracer.serverSend(span, statusCode, this);
    }


    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) {
        ServerTracer tracer = TracerFactory.getServerTracer();

        Span span = tracer.currentSpan();
        // A throw from consume is recorded only as status 500; the throwable itself is not
        // attached to the span here.
        tracer.serverSend(span, "500", this);
    }

}
