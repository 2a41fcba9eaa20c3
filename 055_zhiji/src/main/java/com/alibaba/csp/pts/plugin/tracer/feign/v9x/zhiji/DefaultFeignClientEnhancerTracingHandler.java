/*
 * Traces each outgoing Feign request as a client span inside a transient server span labelled
 * xxlJob. beforeAdvice opens the transient span, starts the client span, tags API, pattern and (if
 * sampled) query parameters, and writes trace headers onto the request. afterAdvice and
 * throwAdvice close the client span with a status and then close the transient span. The barrier
 * makes the exit steps run only for an entry it admitted for this thread and event id. The
 * thread-local FeignTracingContext filled by the resolve plugin is read while tagging and removed
 * on exit.
 */
package com.alibaba.csp.pts.plugin.tracer.feign.v9x.zhiji;

import com.alibaba.csp.pts.config.manager.RouteConfigManager;
import com.alibaba.csp.pts.model.constants.RpcTypes;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.ClientTracer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.BaseTracingEnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.EnhancerBarrier;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import feign.Request;
import feign.Response;

import java.util.Map;

import pts.shade.com.alipay.common.tracer.core.span.SofaTracerSpan;
import pts.shade.io.opentracing.Span;
import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class DefaultFeignClientEnhancerTracingHandler extends BaseTracingEnhancerHandler {
    private final static Logger LOGGER = LoggerFactory.getLogger(DefaultFeignClientEnhancerTracingHandler.class);
    /**
     * One barrier per handler instance, keyed by thread and event id, pairs each entry with its
     * exit.
     */
    private EnhancerBarrier barrier = new EnhancerBarrier();

    @Override
    public boolean accept(InvokeEvent event) {
        // Calls whose first argument is a null Request are not traced at all.
        Request request = (Request) event.getMethodArg(0);
        if (request == null) {
            return false;
        }
        return true;
    }

    @Override
    public void beforeAdvice(InvokeEvent event) {
        // When entry is refused, no span is opened here, and the matching exit is expected to be
        // refused as well.
        if (!barrier.tryEnter(Thread.currentThread(), event.getId())) {
            return;
        }
        Request request = (Request) event.getMethodArg(0);
        // The transient server span is started before clientSend, so it is current when the client
        // span is created; the exit steps end the client span's parent as that transient span.
        FeignTracingAdapter.startCreateTransientSpan();
        ClientTracer tracer = TracerFactory.getClientTracer();
        Span span = tracer.clientSend(this);
        tracer.setRpcApi(span, RpcTypes.FEIGN_CLIENT, FeignTracingAdapter.getRpcApi(request));
        tracer.setTag(span, "rpc.api.pattern", FeignTracingAdapter.getRpcPattern(request));

        if (tracer.isSampled(span)) {
            tracer.setRpcParam(span, FeignTracingAdapter.getRpcParam(request));
            tracer.setPointcut(span, event.getPointcut());
        }

        // Headers must be written before execute proceeds so they are sent with this request.
        Map<String, String> headers = tracer.injectIntoHeaders(span.context());
        handleHeadersWithXxlJob(headers);
        FeignTracingAdapter.injectIntoHeaders(request, headers);
    }

    private void handleHeadersWithXxlJob(Map<String, String> headers) {
        if (RouteConfigManager.enableAgent()) {
            // The X-PTS-Test header with value 1 is added only when
            // RouteConfigManager.enableAgent() is true; otherwise only the trace headers are
            // injected.
            headers.put("X-PTS-Test", "1");
        }
    }

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) {
        if (!barrier.tryExit(Thread.currentThread(), event.getId())) {
            return;
        }

        // Clearing the context here stops the resolve data of this call from leaking into the next
        // Feign call on the same thread.
        FeignTracingContext.remove();
        ClientTracer tracer = TracerFactory.getClientTracer();
        Span span = tracer.currentSpan();
        // A null response is reported as "200".
        String statusCode = FeignTracingAdapter.getResponseStatus((Response) returnValue);
        tracer.clientReceived(span, statusCode, this);

        // The cast assumes the current span is a SofaTracerSpan; its parent is the transient span
        // opened in beforeAdvice.
        FeignTracingAdapter.endCreateTransientSpan(((SofaTracerSpan) span).getParentSofaTracerSpan());
    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) {
        if (!barrier.tryExit(Thread.currentThread(), event.getId())) {
            return;
        }

        FeignTracingContext.remove();
        ClientTracer tracer = TracerFactory.getClientTracer();
        Span span = tracer.currentSpan();
        tracer.setRpcException(span, throwable);
        // An exception is always reported as status "500"; the transient parent span is closed as
        // on success.
        tracer.clientReceived(span, "500", this);
        FeignTracingAdapter.endCreateTransientSpan(((SofaTracerSpan) span).getParentSofaTracerSpan());
    }
}
