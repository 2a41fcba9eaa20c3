/*
 * Tags the current tracing span of a MongoDB client call with an API name and, for sampled spans,
 * a rendering of the call's parameters. Both values come from parsers in the common mongo parser
 * package, chosen by the intercepted method name. The handler accepts a call only when a current
 * span exists and that span is tagged with the MongoDB client RPC type.
 */
package com.alibaba.csp.pts.plugin.router.mongodb.v3x;

import com.alibaba.csp.pts.model.constants.RpcTypes;
import com.alibaba.csp.pts.plugin.common.mongo.parser.CommandParser;
import com.alibaba.csp.pts.plugin.common.mongo.parser.CustomCommandParser;
import com.alibaba.csp.pts.plugin.common.mongo.parser.DeleteCommandParser;
import com.alibaba.csp.pts.plugin.common.mongo.parser.GetMoreCommandParser;
import com.alibaba.csp.pts.plugin.common.mongo.parser.InsertCommandParser;
import com.alibaba.csp.pts.plugin.common.mongo.parser.QueryCommandParser;
import com.alibaba.csp.pts.plugin.common.mongo.parser.UpdateCommandParser;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.Tracer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.EnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import pts.shade.io.opentracing.Span;

public class ConnectionEnhancerTracingHandler implements EnhancerHandler {
    /**
     * Uses the common parser classes rather than the route handler's v3x parsers, but both
     * registries are keyed by command name in the same way.
     */
    private Map<String, CommandParser> registry = new ConcurrentHashMap<>();

    public ConnectionEnhancerTracingHandler() {
        registry.put(InsertCommandParser.INSTANCE.getCommand(), InsertCommandParser.INSTANCE);
        registry.put(DeleteCommandParser.INSTANCE.getCommand(), DeleteCommandParser.INSTANCE);
        registry.put(UpdateCommandParser.INSTANCE.getCommand(), UpdateCommandParser.INSTANCE);
        registry.put(QueryCommandParser.INSTANCE.getCommand(), QueryCommandParser.INSTANCE);
        registry.put(GetMoreCommandParser.INSTANCE.getCommand(), GetMoreCommandParser.INSTANCE);
        registry.put(CustomCommandParser.INSTANCE.getCommand(), CustomCommandParser.INSTANCE);
    }

    @Override
    public boolean accept(InvokeEvent event) {
        Tracer tracer = TracerFactory.getTracer();
        Span span = tracer.currentSpan();
        if (span == null) {
            return false;
        }

        Integer rpcType = tracer.getTagInt(span, "rpc.type");
        // A span without an rpc.type tag yields null, which does not equal the constant, so it is
        // rejected.
        if (!RpcTypes.MONGODB_CLIENT.equals(rpcType)) {
            return false;
        }

        return true;
    }

    @Override
    public void beforeAdvice(InvokeEvent event) {
        Tracer tracer = TracerFactory.getTracer();
        // The span is read again here, not carried over from accept; without a current span
        // nothing is tagged.
        Span span = tracer.currentSpan();
        if (span == null) {
            return;
        }

        String rpcApi = formatRpcApi(event);
        tracer.setRpcApi(span, RpcTypes.MONGODB_CLIENT, rpcApi);
        // Parameters are rendered only for sampled spans, so unsampled calls skip the cost of
        // formatting their arguments.
        if (tracer.isSampled(span)) {
            String rpcParam = formatRpcParam(event);
            tracer.setRpcParam(span, rpcParam);
        }
    }

    /**
     * Returns "<?>" when no parser is registered for the method name, so the span still receives
     * an API value.
     */
    public String formatRpcApi(InvokeEvent event) {
        CommandParser parser = registry.get(event.getMethodName());
        if (parser != null) {
            return parser.getRpcApi(event.getClassName(), event.getMethodName(),
                    event.getMethodArgs());
        } else {
            return "<?>";
        }
    }

    /**
     * Falls back to the same "<?>" placeholder as formatRpcApi for unregistered method names.
     */
    public String formatRpcParam(InvokeEvent event) {
        CommandParser parser = registry.get(event.getMethodName());
        if (parser != null) {
            return parser.getRpcParam(event.getClassName(), event.getMethodName(),
                    event.getMethodArgs());
        } else {
            return "<?>";
        }
    }

    /**
     * The span's result and close are not handled here; only before-call tagging is done.
     */
    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) {
        //empty
    }

    /**
     * Exceptions are not recorded on the span by this handler.
     */
    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) {
        //empty
    }
}
