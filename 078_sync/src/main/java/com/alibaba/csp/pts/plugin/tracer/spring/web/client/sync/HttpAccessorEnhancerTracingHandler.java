/*
 * Copies the context of the current client span into the headers of each ClientHttpRequest
 * returned by an intercepted createRequest call. Calls made while no span is current are skipped.
 * No work is done before the call. After it, the span context is encoded as PTS headers and set on
 * the request. If the call throws, the exception is recorded on the current span.
 */
package com.alibaba.csp.pts.plugin.tracer.spring.web.client.sync;

import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.ClientTracer;
import com.alibaba.csp.pts.tracer.plugin.sofa.extend.PtsFormat;
import com.taobao.csp.ahas.service.bridge.aop.plugin.EnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import java.util.Map;

import org.springframework.http.HttpHeaders;
import org.springframework.http.client.ClientHttpRequest;

import pts.shade.io.opentracing.Span;

/**
 * HttpAccessorEnhancerTracingHandler.java 将当前 span 的上下文写入创建出的 ClientHttpRequest 的请求头
 *
 */
public class HttpAccessorEnhancerTracingHandler implements EnhancerHandler {

    @Override
    public boolean accept(InvokeEvent event) {
        // Decides whether to intercept by checking for a current client span; accept returns false
        // when currentSpan is null.
        ClientTracer ct = TracerFactory.getClientTracer();
        Span clientSpan = ct.currentSpan();
        if (clientSpan == null) {
            return false;
        }
        return true;
    }

    @Override
    public void beforeAdvice(InvokeEvent event) {
        // do nothing
    }

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) {
        ClientTracer ct = TracerFactory.getClientTracer();
        Span clientSpan = ct.currentSpan();
        // Serialises the span context into a name-to-value map in the PTS_HEADER format.
        Map<String, String> tracingContext = ct.injectIntoHeaders(clientSpan.context(),
                PtsFormat.Builtin.PTS_HEADER);

        // returnValue is the request created by createRequest, so the cast matches the intercepted
        // method's return type.
        ClientHttpRequest request = (ClientHttpRequest) returnValue;
        HttpHeaders headers = request.getHeaders();
        for (Map.Entry<String, String> entry : tracingContext.entrySet()) {
            // HttpHeaders.set replaces any existing values for the same header name, so a header
            // already present is overwritten, not duplicated.
            headers.set(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) {
        ClientTracer ct = TracerFactory.getClientTracer();
        Span clientSpan = ct.currentSpan();
        // Attaches the failure from createRequest to the current span.
        ct.setRpcException(clientSpan, throwable);
    }

}
