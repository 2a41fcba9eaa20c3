package com.alibaba.csp.pts.plugin.tracer.jedis.v2x;

import com.alibaba.csp.pts.model.constants.RpcTypes;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.ClientTracer;
import com.alibaba.csp.pts.util.formater.ParameterFormatter;
import com.taobao.csp.ahas.service.bridge.aop.plugin.BaseTracingEnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.EnhancerBarrier;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import pts.shade.io.opentracing.Span;
import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class JedisEnhancerTracingHandler extends BaseTracingEnhancerHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(JedisEnhancerTracingHandler.class);

    private EnhancerBarrier barrier = new EnhancerBarrier();

    @Override
    public boolean accept(InvokeEvent ie) {
        return true;
    }

    @Override
    public void beforeAdvice(InvokeEvent ie) {
        Thread currentThread = Thread.currentThread();

        // try enter a method invoked scope
        if (!barrier.tryEnter(currentThread, ie.getId())) {
            return;
        }

        // get client tracer instance
        ClientTracer clientTracer = TracerFactory.getClientTracer();

        // start tracing
        Span span = clientTracer.clientSend(this);

        // set api of this rpc invocation
        String api = JedisTracingAdapter.getRpcApi(ie);
        clientTracer.setRpcApi(span, RpcTypes.JEDIS_CLIENT, api);

        // endpoint, parameters and pointcut are only recorded for sampled spans
        if (clientTracer.isSampled(span)) {
            // set rpc endpoint
            String endpoint = JedisTracingAdapter.getRpcEndpoint(ie);
            clientTracer.setRpcEndpoint(span, endpoint);

            // set the parameters of method
            String parameter = ParameterFormatter.format(ie.getMethodArgs());
            clientTracer.setRpcParam(span, parameter);

            // set the pointcut information
            clientTracer.setPointcut(span, ie.getPointcut());
        }
    }

    /**
     * Completion relies on the span begun in beforeAdvice being the tracer's current span; the
     * same barrier check keeps inner nested calls from closing it early.
     */
    @Override
    public void afterAdvice(InvokeEvent ie, Object returnValue) {
        Thread currentThread = Thread.currentThread();

        // try exit this invocation scope
        if (!barrier.tryExit(currentThread, ie.getId())) {
            return;
        }

        // get the current span from the tracer
        Span span = TracerFactory.getTracer().currentSpan();

        // get client tracer instance
        ClientTracer clientTracer = TracerFactory.getClientTracer();
        // A normal return is always reported with status "200", whatever the command's reply.
        clientTracer.clientReceived(span, "200", this);
    }

    @Override
    public void throwAdvice(InvokeEvent ie, Throwable throwable) {
        Thread currentThread = Thread.currentThread();

        // try exit this invocation scope
        if (!barrier.tryExit(currentThread, ie.getId())) {
            return;
        }

        // get the current span from the tracer
        Span span = TracerFactory.getTracer().currentSpan();

        // get client tracer instance
        ClientTracer clientTracer = TracerFactory.getClientTracer();
        // The exception is attached before clientReceived, which ends the call with status "500".
        clientTracer.setRpcException(span, throwable);
        clientTracer.clientReceived(span, "500", this);
    }
}
