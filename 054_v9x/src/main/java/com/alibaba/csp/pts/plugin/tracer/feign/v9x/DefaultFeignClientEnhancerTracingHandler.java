/*
 * Traces each feign.Client.execute call as a client span. beforeAdvice opens the span and tags it
 * with the API and URL pattern. For sampled spans it also sets the query string and pointcut. It
 * then writes trace headers into the outgoing Request. afterAdvice and throwAdvice close the span
 * with a status and clear the FeignTracingContext left by the template-resolution handler.
 */
package com.alibaba.csp.pts.plugin.tracer.feign.v9x;

import com.alibaba.csp.pts.model.constants.RpcTypes;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.ClientTracer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.BaseTracingEnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.EnhancerBarrier;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import feign.Request;
import feign.Response;

import java.util.Map;

import pts.shade.io.opentracing.Span;
import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class DefaultFeignClientEnhancerTracingHandler extends BaseTracingEnhancerHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultFeignClientEnhancerTracingHandler.class);

    /**
     * Entry and exit are paired per thread and event id, and a span is closed only when tryExit
     * succeeds for an event that tryEnter admitted.
     */
    private EnhancerBarrier barrier = new EnhancerBarrier();

    @Override
    public boolean accept(InvokeEvent event) {
        // Events whose first argument is null are rejected, so the casts in the advice methods
        // always see a Request.
        Request request = (Request) event.getMethodArg(0);
        if (request == null) {
            return false;
        }
        return true;
    }

    @Override
    public void beforeAdvice(InvokeEvent event) {

        if (!barrier.tryEnter(Thread.currentThread(), event.getId())) {
            return;
        }

        Request request = (Request) event.getMethodArg(0);

        ClientTracer clientTracer = TracerFactory.getClientTracer();

        // The API and pattern tags both come from FeignTracingContext when the resolve handler has
        // set it.
        Span span = clientTracer.clientSend(this);
        clientTracer.setRpcApi(span, RpcTypes.FEIGN_CLIENT, FeignTracingAdapter.getRpcApi(request));
        clientTracer.setTag(span, "rpc.api.pattern", FeignTracingAdapter.getRpcPattern(request));

        // The query string and pointcut are recorded only on sampled spans.
        if (clientTracer.isSampled(span)) {
            clientTracer.setRpcParam(span, FeignTracingAdapter.getRpcParam(request));
            clientTracer.setPointcut(span, event.getPointcut());
        }

        // The headers are built from the span context and written into the request before execute
        // sends it.
        Map<String, String> traceHeaders = clientTracer.injectIntoHeaders(span.context());
        FeignTracingAdapter.injectIntoHeaders(request, traceHeaders);

    }

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) {

        if (!barrier.tryExit(Thread.currentThread(), event.getId())) {
            return;
        }
        // The context is cleared before the span closes, so the next request on this thread starts
        // without it.
        FeignTracingContext.remove();

        ClientTracer clientTracer = TracerFactory.getClientTracer();

        Span span = clientTracer.currentSpan();
        // A null response is reported as status "200".
        String status = FeignTracingAdapter.getResponseStatus((Response) returnValue);
        clientTracer.clientReceived(span, status, this);

    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) {

        if (!barrier.tryExit(Thread.currentThread(), event.getId())) {
            return;
        }
        FeignTracingContext.remove();

        ClientTracer clientTracer = TracerFactory.getClientTracer();

        Span span = clientTracer.currentSpan();
        clientTracer.setRpcException(span, throwable);

        // Every exception is reported with status "500", whatever the actual cause.
        clientTracer.clientReceived(span, "500", this);

    }
}
