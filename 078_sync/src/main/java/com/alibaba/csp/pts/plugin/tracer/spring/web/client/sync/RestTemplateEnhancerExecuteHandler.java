/*
 * Brackets each RestTemplate doExecute call with a client span. Before the call, it starts the
 * span and tags it with an API name built from the URI and HTTP method. When the span is sampled,
 * it also records the pointcut and the endpoint. After the call, or when the call throws, it reads
 * the statusCode tag that RestTemplateEnhancerResponseHandler may have set during handleResponse,
 * then passes that status to clientReceived.
 */
package com.alibaba.csp.pts.plugin.tracer.spring.web.client.sync;

import com.alibaba.csp.pts.model.constants.RpcTypes;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.ClientTracer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.BaseTracingEnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import java.net.URI;

import org.springframework.http.HttpMethod;

import pts.shade.com.alipay.common.tracer.core.span.SofaTracerSpan;
import pts.shade.io.opentracing.Span;
import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

/**
 * RestTemplateEnhancerExecuteHandler.java 在 doExecute 前后开启并结束 client span
 *
 */
public class RestTemplateEnhancerExecuteHandler extends BaseTracingEnhancerHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(RestTemplateEnhancerExecuteHandler.class);

    @Override
    public boolean accept(InvokeEvent event) {
        // Every doExecute call is traced; there is no current-span check here, because this
        // handler is the one that starts the span.
        return true;
    }

    @Override
    public void beforeAdvice(InvokeEvent event) {
        ClientTracer ct = TracerFactory.getClientTracer();
        // Starts the client span. afterAdvice and throwAdvice later reach the same span only
        // through currentSpan.
        Span span = ct.clientSend(this);

        URI uri = (URI) event.getMethodArg(0);
        // Arguments 0 and 1 are the URI and HttpMethod, matching the first two parameters of the
        // doExecute signature in RestTemplatePointcut.
        HttpMethod method = (HttpMethod) event.getMethodArg(1);
        String rpcApi = RestTemplateTracingAdapter.getRpcApi(uri, method);
        ct.setRpcApi(span, RpcTypes.HTTP_CLIENT, rpcApi);
        // The pointcut and endpoint details are added only to sampled spans; the API name is set
        // on every span.
        if (ct.isSampled(span)) {
            ct.setPointcut(span, event.getPointcut());
            ct.setRpcEndpoint(span, RestTemplateTracingAdapter.getRpcEndpoint(uri));
        }
    }

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) {
        ClientTracer ct = TracerFactory.getClientTracer();
        SofaTracerSpan span = (SofaTracerSpan) ct.currentSpan();

        //状态码由 RestTemplateEnhancerResponseHandler 写入 span，这里取出来即可
        String status = span
                .getTagsWithStr().getOrDefault("statusCode", "200");
        ct.clientReceived(span, status, this);
    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) {
        ClientTracer ct = TracerFactory.getClientTracer();
        SofaTracerSpan span = (SofaTracerSpan) ct.currentSpan();

        String status = span
                .getTagsWithStr().getOrDefault("statusCode", "500");
        // The exception is attached before clientReceived, which is the last call made on the span
        // here.
        ct.setRpcException(span, throwable);
        ct.clientReceived(span, status, this);
    }
}
