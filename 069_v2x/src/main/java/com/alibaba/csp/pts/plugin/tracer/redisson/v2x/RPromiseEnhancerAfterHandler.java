/*
 * Closes the span that a traced Redis command left on its promise, once Redisson completes that
 * promise. The span is first made current on the completing thread. It is then closed with 200 on
 * trySuccess, or with the failure recorded and 500 on tryFailure.
 */
package com.alibaba.csp.pts.plugin.tracer.redisson.v2x;

import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.ClientTracer;
import com.taobao.csp.ahas.service.bridge.aop.field.PTSFieldAccessor;
import com.taobao.csp.ahas.service.bridge.aop.plugin.BaseTracingEnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;
import com.taobao.csp.third.org.apache.commons.lang3.StringUtils;

import pts.shade.com.alipay.common.tracer.core.holder.SofaTraceContextHolder;
import pts.shade.com.alipay.common.tracer.core.span.SofaTracerSpan;
import pts.shade.io.opentracing.Span;
import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class RPromiseEnhancerAfterHandler extends BaseTracingEnhancerHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(RPromiseEnhancerAfterHandler.class);
    
    private static final String SPAN_CREATOR = CommandAsyncServiceEnhancerTracingEnhancer.class.getName();
    
    @Override
    public boolean accept(InvokeEvent event) {
        // Promises with no span attached by the command handler are skipped, so untraced and
        // excluded commands pass through.
        Span span = (Span)PTSFieldAccessor.getFieldValue(event.getTarget(), Span.class);
        if (span == null) {
            return false;
        }
        return true;
    }
    
    @Override
    public void beforeAdvice(InvokeEvent event) {
        ClientTracer clientTracer = TracerFactory.getClientTracer();
    
        SofaTracerSpan span = (SofaTracerSpan)PTSFieldAccessor.getFieldValue(event.getTarget(), SofaTracerSpan.class);
        // The command handler popped this span from the caller's context, so it is pushed back to
        // be current before clientReceived runs on this thread.
        SofaTraceContextHolder.getSofaTraceContext().push(span);
        if ("trySuccess".equals(event.getMethodName())) {
            clientTracer.clientReceived(span, "200", this);
        } else if ("tryFailure".equals(event.getMethodName())) {
            // The first argument of tryFailure is the failure cause, which is recorded on the
            // span.
            Throwable ex = (Throwable)event.getMethodArg(0);
            clientTracer.setRpcException(span, ex);
            clientTracer.clientReceived(span, "500", this);
        }
    }
    
    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) {
        
    }

    /**
     * Reports a span as closable only when its creator string is the command handler's class name.
     */
    @Override
    public boolean canClose(Span span, String creator) {
        return StringUtils.equals(creator, SPAN_CREATOR);
    }
    
    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) {
        
    }
}
