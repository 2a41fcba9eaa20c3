/*
 * Wraps an OkHttp Callback so that an asynchronous call's client span is closed when the call
 * completes or fails, before the wrapped callback runs. Each handler saves the tracer's current
 * span and pushes the stored span onto the SofaTrace context. It then reports clientReceived with
 * a status string and pushes the saved span back. Tracing errors are logged and not rethrown, so
 * the wrapped callback is still invoked.
 */
package com.alibaba.csp.pts.plugin.common.okhttp;

import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.ClientTracer;
import com.alibaba.csp.pts.tracer.api.TracingHandler;
import com.taobao.csp.third.org.apache.commons.lang3.StringUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import pts.shade.com.alipay.common.tracer.core.holder.SofaTraceContextHolder;
import pts.shade.com.alipay.common.tracer.core.span.SofaTracerSpan;
import pts.shade.io.opentracing.Span;
import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

/**
 * 对请求原始的callback进行封装
 */
public class PtsCallBack implements Callback, TracingHandler {

    private static Logger LOGGER = LoggerFactory.getLogger(PtsCallBack.class);

    /**
     * Wrapped callback; when null, only the tracing work runs.
     */
    private Callback target;

    /**
     * Span handed in at construction and reported as received when the call ends.
     */
    private SofaTracerSpan currentSpan;

    /**
     * Creator tag that canClose compares against.
     */
    private CharSequence spanCreator;

    public PtsCallBack(Callback target, SofaTracerSpan currentSpan, CharSequence spanCreator) {
        this.target = target;
        this.currentSpan = currentSpan;
        this.spanCreator = spanCreator;
    }

    public Callback getTarget() {
        return target;
    }

    @Override
    public boolean canClose(Span span, String creator) {
        // StringUtils.equals is null-safe: two nulls match, but one null against a value does not.
        if (StringUtils.equals(creator, spanCreator)) {
            return true;
        }
        return false;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // Tracing runs first, so the span is reported before user code sees the failure.
        handleOnFailure(e);
        if (target != null) {
            target.onFailure(call, e);
        }
    }

    /**
     * 处理okhttp的callback里面的onFailure方法
     */
    private void handleOnFailure(IOException e) {
        ClientTracer clientTracer = TracerFactory.getClientTracer();
        SofaTracerSpan backupSpan = (SofaTracerSpan) clientTracer.currentSpan();
        try {
            SofaTraceContextHolder.getSofaTraceContext().push(this.currentSpan);
            // A failure carries no HTTP status, so it is reported as "500".
            clientTracer.clientReceived(currentSpan, "500", this);
        } catch (Exception e1) {
            LOGGER.error(e1.getMessage(), e1);
        } finally {
            {
                // Runs in finally, so the saved span is pushed back even when clientReceived
                // throws.
                SofaTraceContextHolder.getSofaTraceContext().push(backupSpan);
            }
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        handleOnResponse(response);
        if (target != null) {
            target.onResponse(call, response);
        }
    }

    /**
     * 处理okhttp的callback里面的onResponse方法
     */
    private void handleOnResponse(Response response) {
        ClientTracer clientTracer = TracerFactory.getClientTracer();
        SofaTracerSpan backupSpan = (SofaTracerSpan) clientTracer.currentSpan();
        try {
            SofaTraceContextHolder.getSofaTraceContext().push(this.currentSpan);
            // The HTTP status is passed as text, so a 404 response is reported as "404".
            clientTracer.clientReceived(currentSpan, String.valueOf(response.code()), this);
        } catch (Exception e1) {
            LOGGER.error(e1.getMessage(), e1);
        } finally {
            {
                SofaTraceContextHolder.getSofaTraceContext().push(backupSpan);
            }
        }
    }

}
