/*
 * Traces each intercepted basicPublish call as a client-side span and carries its context to
 * consumers inside the message headers. beforeAdvice opens the span and names it by exchange and
 * routing key. Unless tracing headers are already present, it also swaps argument 4 for a copy of
 * the properties that includes them. afterAdvice and throwAdvice look up the current span and
 * close it with 200 or 500, so they depend on beforeAdvice having run first.
 */
package com.alibaba.csp.pts.plugin.tracer.rabbit.amqp.v4x.producer;

import com.alibaba.csp.pts.model.constants.RpcTypes;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.ClientTracer;
import com.rabbitmq.client.AMQP;
import com.taobao.csp.ahas.service.bridge.aop.plugin.BaseTracingEnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import pts.shade.io.opentracing.Span;
import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class ChannelNEnhancerTracingHandler extends BaseTracingEnhancerHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(ChannelNEnhancerTracingHandler.class);

    @Override
    public boolean accept(InvokeEvent event) {
        return true;
    }

    @Override
    public void beforeAdvice(InvokeEvent event) {
        // Indexes follow the basicPublish signature in ChannelNPointcut: 0 is the exchange, 1 the
        // routing key and 4 the properties, while the two boolean flags at 2 and 3 are not read.
        String exchange = (String) event.getMethodArg(0);
        String routingKey = (String) event.getMethodArg(1);
        AMQP.BasicProperties properties = (AMQP.BasicProperties) event.getMethodArg(4);

        ClientTracer clientTracer = TracerFactory.getClientTracer();
        Span span = clientTracer.clientSend(this);

        String rpcApi = ProducerTracingAdapter.getRpcApi(exchange, routingKey);
        clientTracer.setRpcApi(span, RpcTypes.RABBIT_PRODUCER, rpcApi);

        if (clientTracer.isSampled(span)) {
            clientTracer.setPointcut(span, event.getPointcut());
        }

        // A message that already carries tracing headers is published with its properties
        // unchanged. Otherwise the replacement properties object is passed to the real call in
        // place of the caller's.
        if (!ProducerTracingAdapter.isTracingHeaderInjected(properties)) {
            event.setMethodArg(4, ProducerTracingAdapter.cloneAndUpdateProperties(span, properties));
        }
    }

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) {
        ClientTracer clientTracer = TracerFactory.getClientTracer();
        Span span = clientTracer.currentSpan();
        clientTracer.clientReceived(span, "200", this);
    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) {
        ClientTracer clientTracer = TracerFactory.getClientTracer();
        Span span = clientTracer.currentSpan();
        // The exception is attached before the span is closed, so it is recorded on the span that
        // is sent.
        clientTracer.setRpcException(span, throwable);
        clientTracer.clientReceived(span, "500", this);
    }
}
