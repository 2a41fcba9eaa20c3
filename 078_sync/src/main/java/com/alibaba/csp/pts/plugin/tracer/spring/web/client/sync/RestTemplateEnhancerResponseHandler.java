/*
 * Records the HTTP status of each RestTemplate handleResponse call as the statusCode tag on the
 * current span. RestTemplateEnhancerExecuteHandler reads this tag when doExecute finishes. On
 * failure, it also attaches the exception. Nothing is done before the call.
 */
package com.alibaba.csp.pts.plugin.tracer.spring.web.client.sync;

import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.ClientTracer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.EnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import org.springframework.http.client.ClientHttpResponse;

import pts.shade.com.alipay.common.tracer.core.span.SofaTracerSpan;

/**
 * RestTemplateEnhancerResponseHandler.java
 *
 */
public class RestTemplateEnhancerResponseHandler implements EnhancerHandler {

    @Override
    public boolean accept(InvokeEvent event) {
        // Every call is accepted; the null-span check happens inside each advice method instead.
        return true;
    }

    @Override
    public void beforeAdvice(InvokeEvent event) {

    }

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) {
        ClientTracer ct = TracerFactory.getClientTracer();
        SofaTracerSpan span = (SofaTracerSpan) ct.currentSpan();
        // No current span means there is nothing to tag, so the response is ignored.
        if (span == null) {
            return;
        }
        // Argument 2 is the ClientHttpResponse, matching the third parameter of the handleResponse
        // signature in RestTemplatePointcut.
        ClientHttpResponse clientHttpResponse = (ClientHttpResponse) event.getMethodArg(2);
        // Reads the response status, with "200" as the fallback value passed to the adapter.
        String status = RestTemplateTracingAdapter.getStatusCode(clientHttpResponse, "200");

        span.setTag("statusCode", status);
    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) {
        ClientTracer ct = TracerFactory.getClientTracer();
        SofaTracerSpan span = (SofaTracerSpan) ct.currentSpan();
        if (span == null) {
            return;
        }
        ClientHttpResponse clientHttpResponse = (ClientHttpResponse) event.getMethodArg(2);
        // Same as the success path, except the fallback is "500".
        String status = RestTemplateTracingAdapter.getStatusCode(clientHttpResponse, "500");

        span.setTag("statusCode", status);
        // The exception goes on the same span that RestTemplateEnhancerExecuteHandler later
        // closes.
        ct.setRpcException(span, throwable);
    }
}
