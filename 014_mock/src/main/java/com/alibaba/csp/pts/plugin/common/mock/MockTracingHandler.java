/*
 * Decorates a MockProvider so that each mock call is recorded as a tracing span with the request's
 * rpc api, rpc type and, when sampled, its pointcut. Server requests continue the trace context
 * extracted from the request's tracing headers. Client requests open a new client span. The span's
 * status is 200 unless the mock ends with an interrupt carrying a Throwable, or with any other
 * exception, which is rethrown wrapped in PtsBlockException. As a TracingHandler, it lets only
 * spans opened under this class's name be closed through it.
 */
package com.alibaba.csp.pts.plugin.common.mock;

import com.alibaba.csp.pts.model.constants.RpcTypes;
import com.alibaba.csp.pts.model.exception.PtsBlockException;
import com.alibaba.csp.pts.plugin.common.mock.provider.ClientMockRequest;
import com.alibaba.csp.pts.plugin.common.mock.provider.MockProvider;
import com.alibaba.csp.pts.plugin.common.mock.provider.MockRequest;
import com.alibaba.csp.pts.plugin.common.mock.provider.ServerMockRequest;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.ClientTracer;
import com.alibaba.csp.pts.tracer.api.ServerTracer;
import com.alibaba.csp.pts.tracer.api.TracingHandler;
import com.taobao.csp.ahas.service.bridge.exception.InterruptProcessException;
import com.taobao.csp.third.org.apache.commons.lang3.StringUtils;

import pts.shade.com.alipay.common.tracer.core.holder.SofaTraceContextHolder;
import pts.shade.com.alipay.common.tracer.core.span.SofaTracerSpan;
import pts.shade.io.opentracing.Span;
import pts.shade.io.opentracing.SpanContext;

public class MockTracingHandler implements MockProvider, TracingHandler {

    /**
     * Provider that does the actual mocking; this class adds only tracing around it.
     */
    private MockProvider provider;

    public MockTracingHandler(MockProvider provider) {
        this.provider = provider;
    }

    @Override
    public Integer getType() {
        return provider.getType();
    }

    @Override
    public void mock(MockRequest request, MockResponseHandler responseHandler) throws InterruptProcessException {
        // Any request that is not a ServerMockRequest is cast to ClientMockRequest.
        if (request instanceof ServerMockRequest) {
            serverMock((ServerMockRequest) request, responseHandler);
        } else {
            // is ClientMockRequest
            clientMock((ClientMockRequest) request, responseHandler);
        }
    }

    private void serverMock(ServerMockRequest request, MockResponseHandler responseHandler)
            throws InterruptProcessException {
        ServerTracer tracer = TracerFactory.getServerTracer();

        // Saved before serverReceived replaces the current span, then pushed back in the finally
        // block so the caller's trace context is restored after the mock span ends.
        SofaTracerSpan backupSpan = (SofaTracerSpan) tracer.currentSpan();
        SpanContext spanContext = tracer.extractFromHeaders(request.getTracingHeaders());
        Span span = tracer.serverReceived(spanContext, this);
        tracer.setRpcApi(span, RpcTypes.MOCK_CLIENT, request.getRpcApi());
        tracer.setTag(span, "mock.rpc.type", request.getRpcType());

        // The pointcut is recorded only on sampled spans.
        if (tracer.isSampled(span)) {
            tracer.setPointcut(span, request.getInvokeEvent().getPointcut());
        }

        String statusCode = "200";
        try {
            provider.mock(request, responseHandler);
        } catch (InterruptProcessException e) {
            // An interrupt whose response is a Throwable is a mocked error and marks the span 500.
            // An interrupt with any other response keeps the status at 200.
            if (e.getResponse() instanceof Throwable) {
                statusCode = "500";
                tracer.setRpcException(span, e);
            }
            throw e;
        } catch (Exception e) {
            statusCode = "500";
            tracer.setRpcException(span, e);
            // Other exceptions are recorded on the span and wrapped, so they leave this method as
            // PtsBlockException.
            throw new PtsBlockException(e);
        } finally {
            // Runs on every path. It passes this so the span's closing is matched by canClose.
            tracer.serverSend(span, statusCode, this);
            SofaTraceContextHolder.getSofaTraceContext().push(backupSpan);
        }
    }

    private void clientMock(ClientMockRequest request, MockResponseHandler responseHandler)
            throws InterruptProcessException {
        ClientTracer tracer = TracerFactory.getClientTracer();

        Span span = tracer.clientSend(this);
        tracer.setRpcApi(span, RpcTypes.MOCK_CLIENT, request.getRpcApi());
        tracer.setTag(span, "mock.rpc.type", request.getRpcType());

        if (tracer.isSampled(span)) {
            tracer.setPointcut(span, request.getInvokeEvent().getPointcut());
        }

        String statusCode = "200";
        try {
            provider.mock(request, responseHandler);
        } catch (InterruptProcessException e) {
            if (e.getResponse() instanceof Throwable) {
                statusCode = "500";
                tracer.setRpcException(span, e);
            }
            throw e;
        } catch (Exception e) {
            statusCode = "500";
            tracer.setRpcException(span, e);
            throw new PtsBlockException(e);
        } finally {
            // Closes the client span with the final status; unlike the server path, no earlier
            // span is restored here.
            tracer.clientReceived(span, statusCode, this);
        }
    }

    @Override
    public boolean canClose(Span span, String nameSpace) {
        // StringUtils.equals is null-safe, so a null nameSpace returns false instead of throwing.
        return StringUtils.equals(nameSpace, this.getClass().getName());
    }
}
