/*
 * Records the arguments of intercepted Redisson async commands on the current tracing span. accept
 * limits this to calls that have a current span tagged rpc.type equal to REDISSON_CLIENT.
 * beforeAdvice then writes the formatted argument array as the RPC parameter, but only when that
 * span is sampled.
 */
package com.alibaba.csp.pts.plugin.router.redisson.v2x.key;

import com.alibaba.csp.pts.model.constants.RpcTypes;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.Tracer;
import com.alibaba.csp.pts.util.formater.ParameterFormatter;
import com.taobao.csp.ahas.service.bridge.aop.plugin.EnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import pts.shade.io.opentracing.Span;

public class CommandAsyncServiceEnhancerTracingHandler implements EnhancerHandler {

	@Override
	public boolean accept(InvokeEvent event) {
		Tracer tracer = TracerFactory.getTracer();
		Span span = tracer.currentSpan();
		if (span == null) {
			return false;
		}
		Integer rpcType = tracer.getTagInt(span, "rpc.type");
		if (!RpcTypes.REDISSON_CLIENT.equals(rpcType)) {
			return false;
		}
		return true;
	}

	@Override
	public void beforeAdvice(InvokeEvent event) {
		Tracer tracer = TracerFactory.getTracer();
		Span span = tracer.currentSpan();
		// Argument 4 is the Object[] of command arguments in the matched async signature.
		Object[] commandArgs = (Object[]) event.getMethodArg(4);
		if (tracer.isSampled(span)) {
			tracer.setRpcParam(span, ParameterFormatter.format(commandArgs));
		}
	}

	@Override
	public void afterAdvice(InvokeEvent event, Object returnValue) {

	}

	@Override
	public void throwAdvice(InvokeEvent event, Throwable throwable) {

	}
}
