/*
 * Labels the current tracing span with the Jedis command name and, for sampled spans, with the
 * formatted command arguments. accept limits the handler to calls made while a span exists whose
 * rpc.type tag equals the Jedis client type, so beforeAdvice can rely on a non-null span.
 */
package com.alibaba.csp.pts.plugin.router.jedis.v2x.key;

import com.alibaba.csp.pts.model.constants.RpcTypes;
import com.alibaba.csp.pts.plugin.router.jedis.v2x.JedisRouteAdapter;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.Tracer;
import com.alibaba.csp.pts.util.formater.ParameterFormatter;
import com.taobao.csp.ahas.service.bridge.aop.plugin.EnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import pts.shade.io.opentracing.Span;

import redis.clients.jedis.Protocol;

public class ConnectionEnhancerTracingHandler implements EnhancerHandler {
    @Override
    public boolean accept(InvokeEvent invokeEvent) {
        Tracer tracer = TracerFactory.getTracer();
        Span span = tracer.currentSpan();
        if (span == null) {
            return false;
        }
        Integer rpcType = tracer.getTagInt(span, "rpc.type");
        // Calling equals on the constant means a missing or null tag simply rejects the call.
        if (!RpcTypes.JEDIS_CLIENT.equals(rpcType)) {
            return false;
        }

        return true;
    }

    @Override
    public void beforeAdvice(InvokeEvent invokeEvent) {
        Tracer tracer = TracerFactory.getTracer();
        Span span = tracer.currentSpan();

        Protocol.Command command = (Protocol.Command)invokeEvent.getMethodArg(0);
        byte[][] args = (byte[][])invokeEvent.getMethodArg(1);
        // getRpcApi returns only the command enum name, such as GET, so the arguments never appear
        // in the API label.
        String rpcApi = JedisRouteAdapter.getRpcApi(command, args);

        tracer.setRpcApi(span, RpcTypes.JEDIS_CLIENT, rpcApi);

        // 采样时输出请求参数
        if (tracer.isSampled(span)) {
            tracer.setRpcParam(span, ParameterFormatter.format(args));
        }
    }

    @Override
    public void afterAdvice(InvokeEvent invokeEvent, Object o) {

    }

    @Override
    public void throwAdvice(InvokeEvent invokeEvent, Throwable throwable) {

    }
}
