/*
 * Wraps the application's SendCallback for asynchronous sends so the producer span opened before
 * sendAsync is finished when the send result arrives. Each callback first closes the stored span
 * with 200 or 500 and then forwards to the wrapped callback if there is one. While closing, it
 * pushes the stored span onto the SOFA trace context, and afterwards it pushes back the span that
 * was current on the calling thread.
 */
package com.alibaba.csp.pts.plugin.tracer.rocketmq.aliyun.v12x.producer;

import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.ClientTracer;
import com.alibaba.csp.pts.tracer.api.TracingHandler;
import com.aliyun.openservices.ons.api.OnExceptionContext;
import com.aliyun.openservices.ons.api.SendCallback;
import com.aliyun.openservices.ons.api.SendResult;
import com.taobao.csp.third.org.apache.commons.lang3.StringUtils;

import pts.shade.com.alipay.common.tracer.core.holder.SofaTraceContextHolder;
import pts.shade.com.alipay.common.tracer.core.span.SofaTracerSpan;
import pts.shade.io.opentracing.Span;
import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class PTSSendCallback implements SendCallback, TracingHandler {

    private static Logger LOGGER = LoggerFactory.getLogger(PTSSendCallback.class);

    /**
     * canClose compares against this name, so spans opened by the producer tracing handler pass
     * the check when this callback closes them.
     */
    private static final String SPAN_CREATOR = ProducerImplEnhancerTracingHandler.class.getName();

    /**
     * May be null when sendAsync was given no callback; both callback methods check for this
     * before forwarding.
     */
    private SendCallback target;
    /**
     * The span created in the producer handler's beforeAdvice; it stays open until one of the
     * callbacks closes it.
     */
    private SofaTracerSpan currentSpan;


    public PTSSendCallback(SendCallback target, SofaTracerSpan currentSpan) {
        this.target = target;

        this.currentSpan = currentSpan;
    }

    @Override
    public void onSuccess(SendResult sendResult) {
        // The span is finished before the target callback runs, so work done in the application's
        // callback happens after the span is closed.
        handleSuccess(sendResult);

        if (target != null) {
            target.onSuccess(sendResult);
        }
        
    }

    @Override
    public void onException(OnExceptionContext context) {
        handleException(context.getException());

        if (target != null) {
            target.onException(context);
        }
    }

    private void handleSuccess(SendResult sendResult) {
        ClientTracer tracer = TracerFactory.getClientTracer();
        // Remembers the span current on the callback thread so the finally block can restore it.
        SofaTracerSpan backupSpan = (SofaTracerSpan) tracer.currentSpan();
        try {
            // Makes the stored span current so the tracer sees it as the active span while
            // finishing it.
            SofaTraceContextHolder.getSofaTraceContext().push(currentSpan);
            tracer.clientReceived(currentSpan, "200", this);
        } catch (Exception e) {
            // Tracing failures are logged and swallowed, so the application's callback is still
            // invoked afterwards.
            LOGGER.error(e.getMessage(), e);
        } finally {
            SofaTraceContextHolder.getSofaTraceContext().push(backupSpan);
        }
    }

    private void handleException(Throwable throwable) {
        ClientTracer tracer = TracerFactory.getClientTracer();
        SofaTracerSpan backupSpan = (SofaTracerSpan) tracer.currentSpan();
        try {
            SofaTraceContextHolder.getSofaTraceContext().push(currentSpan);
            // The exception is recorded on the span before it is closed with status 500.
            tracer.setRpcException(currentSpan, throwable);
            tracer.clientReceived(currentSpan, "500", this);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            SofaTraceContextHolder.getSofaTraceContext().push(backupSpan);
        }
    }

    @Override
    public boolean canClose(Span span, String creator) {
        return StringUtils.equals(creator, SPAN_CREATOR);
    }
}
