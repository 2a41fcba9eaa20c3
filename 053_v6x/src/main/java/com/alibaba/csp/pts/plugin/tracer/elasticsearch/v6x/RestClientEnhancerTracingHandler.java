/*
 * Wraps each intercepted RestClient.performRequest call in a client span. beforeAdvice opens the
 * span and labels it, then either afterAdvice or throwAdvice closes it with a status code. The
 * closing methods fetch the span through currentSpan instead of receiving it, so they rely on
 * currentSpan returning the span opened in beforeAdvice.
 */
package com.alibaba.csp.pts.plugin.tracer.elasticsearch.v6x;

import com.alibaba.csp.pts.model.constants.RpcTypes;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.ClientTracer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.BaseTracingEnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import org.elasticsearch.client.Request;
import org.elasticsearch.client.Response;

import pts.shade.io.opentracing.Span;
import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class RestClientEnhancerTracingHandler extends BaseTracingEnhancerHandler {
    private final static Logger LOGGER = LoggerFactory.getLogger(RestClientEnhancerTracingHandler.class);

    @Override
    public boolean accept(InvokeEvent event) {
        return true;
    }

    @Override
    public void beforeAdvice(InvokeEvent event) {
        ClientTracer clientTracer = TracerFactory.getClientTracer();
        Span span = clientTracer.clientSend(this);
        // Argument 0 is the Request that the pointcut's parameter matcher selects on.
        Request request = (Request) event.getMethodArg(0);
        clientTracer.setRpcApi(span, RpcTypes.ELASTIC_SEARCH_CLIENT, ElasticSearchTracingAdapter.formatRpcApi(request));
        // The API label is set on every span, but the pointcut and the node list are filled in
        // only for sampled spans, which skips walking the node list otherwise.
        if (clientTracer.isSampled(span)) {
            clientTracer.setPointcut(span, event.getPointcut());
            clientTracer.setRpcEndpoint(span, ElasticSearchTracingAdapter.formatEndPoint(event));
        }
    }

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) {
        ClientTracer clientTracer = TracerFactory.getClientTracer();
        Span span = clientTracer.currentSpan();
        // A null return value or a missing status line is recorded as 200; otherwise the
        // response's own HTTP status, such as 404, is used.
        int statusCode = 200;
        if (returnValue != null) {
            Response response = (Response) returnValue;
            statusCode = response.getStatusLine() == null ? 200 : response.getStatusLine().getStatusCode();
        }
        clientTracer.clientReceived(span, String.valueOf(statusCode), this);
    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) {
        ClientTracer clientTracer = TracerFactory.getClientTracer();
        Span span = clientTracer.currentSpan();
        // Any thrown exception is recorded first, then the span is closed with status "500".
        clientTracer.setRpcException(span, throwable);
        clientTracer.clientReceived(span, "500", this);
    }

}
