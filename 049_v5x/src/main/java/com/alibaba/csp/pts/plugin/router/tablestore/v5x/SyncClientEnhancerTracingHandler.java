/*
 * Records the request parameters of Tablestore SyncClient calls on the current tracing span.
 * accept admits an event only when a span is active and tagged with the Tablestore client RPC
 * type. beforeAdvice then works only on sampled spans. It turns the request into a parameter
 * string through the parser for its request type and stores that string on the span.
 */
package com.alibaba.csp.pts.plugin.router.tablestore.v5x;

import com.alibaba.csp.pts.model.constants.RpcTypes;
import com.alibaba.csp.pts.plugin.common.tablestore.parser.BaseRequestParser;
import com.alibaba.csp.pts.plugin.common.tablestore.parser.RequestParser;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.Tracer;
import com.alicloud.openservices.tablestore.model.Request;
import com.taobao.csp.ahas.service.bridge.aop.plugin.EnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import pts.shade.io.opentracing.Span;
import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class SyncClientEnhancerTracingHandler implements EnhancerHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(SyncClientEnhancerTracingHandler.class);

    @Override
    public boolean accept(InvokeEvent event) {
        Tracer tracer = TracerFactory.getTracer();
        Span span = tracer.currentSpan();
        if (span == null) {
            return false;
        }

        // The span's rpc.type tag must equal TABLESTORE_CLIENT; calling equals on the constant
        // also rejects a missing tag that comes back as null.
        Integer rpcType = tracer.getTagInt(span, "rpc.type");
        if (!RpcTypes.TABLESTORE_CLIENT.equals(rpcType)) {
            return false;
        }
        return true;
    }

    @Override
    public void beforeAdvice(InvokeEvent event) {
        Tracer tracer = TracerFactory.getTracer();
        Span span = tracer.currentSpan();
        if (span == null) {
            return;
        }

        // The parameter string is built only for sampled spans, so unsampled calls never reach the
        // parser.
        if (tracer.isSampled(span)) {
            String rpcParam = formatRpcParam(event);
            tracer.setRpcParam(span, rpcParam);
        }
    }

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) {

    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) {

    }


    public String formatRpcParam(InvokeEvent event) {
        Request request = (Request) event.getMethodArg(0);
        RequestParser parser = BaseRequestParser.getRequestParser(request);
        if (parser != null) {
            return parser.getRpcParam(request);
        } else {
            // Request types with no parser are recorded as the placeholder <?> instead of failing.
            return "<?>";
        }
    }
}
