/*
 * Wraps the application's SendCallback for asynchronous sends, so the client span opened before
 * sending is finished when the broker result or error arrives on the callback thread. Each handler
 * pushes the stored span into the trace context and records a 200 or 500 outcome. It then pushes
 * back whichever span was current before. canClose accepts closing only for spans whose creator
 * key is the send tracing handler's class name.
 */
package com.alibaba.csp.pts.plugin.tracer.rocketmq.v3x.producer;

import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.ClientTracer;
import com.alibaba.csp.pts.tracer.api.TracingHandler;
import com.alibaba.rocketmq.client.producer.SendCallback;
import com.alibaba.rocketmq.client.producer.SendResult;
import com.alibaba.rocketmq.client.producer.SendStatus;
import com.taobao.csp.third.org.apache.commons.lang3.StringUtils;

import pts.shade.com.alipay.common.tracer.core.holder.SofaTraceContextHolder;
import pts.shade.com.alipay.common.tracer.core.span.SofaTracerSpan;
import pts.shade.io.opentracing.Span;
import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class PTSSendCallback implements SendCallback, TracingHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(PTSSendCallback.class);
    /**
     * This is compared against the creator key in canClose. It equals the class name of the
     * handler that opens the span.
     */
    private static final String SPAN_CREATOR = MQClientAPIImplEnhancerTracingHandler.class.getName();

    /**
     * May be null when the caller passed no callback, so each forwarding call checks it first.
     */
    private SendCallback target;
    private SofaTracerSpan currentSpan;

    public PTSSendCallback(SendCallback target, SofaTracerSpan currentSpan) {
        this.target = target;
        this.currentSpan = currentSpan;
    }

    @Override
    public void onSuccess(SendResult result) {
        // Tracing finishes before the wrapped callback runs, so the span's end time does not
        // include the user's callback work.
        handleSuccess(result);

        if (target != null) {
            target.onSuccess(result);
        }
    }

    private void handleSuccess(SendResult result) {
        ClientTracer clientTracer = TracerFactory.getClientTracer();
        // The current span is saved so that the finally block restores the callback thread's
        // context even when recording fails.
        SofaTracerSpan backupSpan = (SofaTracerSpan) clientTracer.currentSpan();

        try {
            SofaTraceContextHolder.getSofaTraceContext().push(currentSpan);

            SendStatus sendStatus = result.getSendStatus();
            // Any status other than SEND_OK is recorded as a 500, with the enum name as the error
            // message tag.
            if (SendStatus.SEND_OK == sendStatus) {
                clientTracer.clientReceived(currentSpan, "200", this);
            } else {
                clientTracer.setTag(currentSpan, "rpc.error.message", sendStatus.name());
                clientTracer.clientReceived(currentSpan, "500", this);
            }
        } catch (Exception e) {
            // Recording errors are logged and swallowed, so the wrapped callback is still invoked.
            LOGGER.error(e.getMessage(), e);
        } finally {
            SofaTraceContextHolder.getSofaTraceContext().push(backupSpan);
        }
    }

    @Override
    public void onException(Throwable throwable) {
        // The span is closed as failed first, and then the exception goes on to the caller's
        // callback.
        handleException(throwable);

        if (target != null) {
            target.onException(throwable);
        }
    }

    private void handleException(Throwable throwable) {
        // Set the callback time and HTTP STATUS CODE to 500
        ClientTracer clientTracer = TracerFactory.getClientTracer();
        SofaTracerSpan backupSpan = (SofaTracerSpan) clientTracer.currentSpan();

        try {
            SofaTraceContextHolder.getSofaTraceContext().push(currentSpan);
            clientTracer.setRpcException(currentSpan, throwable);
            clientTracer.clientReceived(currentSpan, "500", this);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            SofaTraceContextHolder.getSofaTraceContext().push(backupSpan);
        }
    }

    @Override
    public boolean canClose(Span span, String spanCreatorKey) {
        // Spans from any other creator are refused, and a null key gives false because
        // StringUtils.equals is null-safe.
        return StringUtils.equals(spanCreatorKey, SPAN_CREATOR);
    }
}
