/*
 * Wraps a user's async send callback so that the span opened at send time is finished first, and
 * the user's callback runs afterwards. Each handler pushes the stored span as current, closes it
 * with 200 or 500, and then pushes back whatever span the thread had before. Exceptions raised
 * while tracing are logged and swallowed, so they do not prevent the user's callback from running.
 * canClose accepts only the creator name of the tracing handler class.
 */
package com.alibaba.csp.pts.plugin.tracer.rocketmq.v4x.producer;

import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.ClientTracer;
import com.alibaba.csp.pts.tracer.api.TracingHandler;
import com.taobao.csp.third.org.apache.commons.lang3.StringUtils;

import org.apache.rocketmq.client.producer.SendCallback;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.SendStatus;

import pts.shade.com.alipay.common.tracer.core.holder.SofaTraceContextHolder;
import pts.shade.com.alipay.common.tracer.core.span.SofaTracerSpan;
import pts.shade.io.opentracing.Span;
import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class PTSSendCallback implements SendCallback, TracingHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(PTSSendCallback.class);
    private static final String MY_CREATOR = MQClientAPIImplEnhancerTracingHandler.class.getName();
    /**
     * May be null; both onSuccess and onException check it before delegating.
     */
    private SendCallback target;
    private SofaTracerSpan currentSpan;

    public PTSSendCallback(SendCallback target, SofaTracerSpan currentSpan) {
        this.target = target;
        this.currentSpan = currentSpan;
    }

    @Override
    public void onSuccess(SendResult sendResult) {
        // The span ends before the user's callback runs, so the callback's own time is not part of
        // the span.
        handleSuccess(sendResult);
        if (target != null) {
            target.onSuccess(sendResult);
        }
    }

    // 结束发送时的 span，之后恢复当前线程原有的 span
    private void handleSuccess(SendResult sendResult) {
        ClientTracer tracer = TracerFactory.getClientTracer();
        // This remembers the thread's current span so the finally block can restore it after the
        // stored span was pushed.
        SofaTracerSpan backup = (SofaTracerSpan) tracer.currentSpan();
        try {
            SofaTraceContextHolder.getSofaTraceContext().push(currentSpan);
            SendStatus status = sendResult.getSendStatus();
            // Any status other than SEND_OK, for example FLUSH_DISK_TIMEOUT, counts as a failure:
            // the status name goes into rpc.error.message and the span closes with 500. A null
            // result or status throws inside the try, is logged, and the user's callback still
            // runs.
            if (SendStatus.SEND_OK == status) {
                tracer.clientReceived(currentSpan, "200", this);
            } else {
                tracer.setTag(currentSpan, "rpc.error.message", status.name());
                tracer.clientReceived(currentSpan, "500", this);
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            // Runs even when closing fails, so the thread's trace context is left as it was found.
            SofaTraceContextHolder.getSofaTraceContext().push(backup);
        }
    }

    @Override
    public void onException(Throwable throwable) {
        // As in onSuccess, the span is closed before the user's onException sees the throwable.
        handleException(throwable);
        if (target != null) {
            target.onException(throwable);
        }
    }

    // 以异常结束发送时的 span，之后恢复当前线程原有的 span
    private void handleException(Throwable throwable) {
        ClientTracer tracer = TracerFactory.getClientTracer();
        SofaTracerSpan backup = (SofaTracerSpan) tracer.currentSpan();
        try {
            SofaTraceContextHolder.getSofaTraceContext().push(currentSpan);
            tracer.setRpcException(currentSpan, throwable);
            tracer.clientReceived(currentSpan, "500", this);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            SofaTraceContextHolder.getSofaTraceContext().push(backup);
        }
    }

    @Override
    public boolean canClose(Span span, String creator) {
        // StringUtils.equals is null-safe, so a null creator returns false rather than throwing.
        return StringUtils.equals(creator, MY_CREATOR);
    }
}
