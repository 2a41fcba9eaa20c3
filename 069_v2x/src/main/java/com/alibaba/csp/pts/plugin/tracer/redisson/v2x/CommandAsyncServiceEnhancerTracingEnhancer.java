/*
 * Opens a client span around each traced Redisson async command and leaves it open for the
 * command's promise to close. beforeAdvice names the span from the command and its first key, adds
 * detail when the span is sampled, and attaches the span to the promise. afterAdvice closes the
 * span if the promise is cancelled, or else takes it off the caller's trace context. throwAdvice
 * closes the current span with code 500.
 */
package com.alibaba.csp.pts.plugin.tracer.redisson.v2x;

import com.alibaba.csp.pts.model.constants.RpcTypes;
import com.alibaba.csp.pts.plugin.common.redis.RedisCommandList;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.ClientTracer;
import com.alibaba.csp.pts.util.formater.ParameterFormatter;
import com.taobao.csp.ahas.service.bridge.aop.field.PTSFieldAccessor;
import com.taobao.csp.ahas.service.bridge.aop.plugin.BaseTracingEnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import org.redisson.client.protocol.RedisCommand;
import org.redisson.command.CommandAsyncService;
import org.redisson.misc.RPromise;

import pts.shade.com.alipay.common.tracer.core.context.trace.SofaTraceContext;
import pts.shade.com.alipay.common.tracer.core.holder.SofaTraceContextHolder;
import pts.shade.com.alipay.common.tracer.core.span.SofaTracerSpan;
import pts.shade.io.opentracing.Span;
import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class CommandAsyncServiceEnhancerTracingEnhancer extends BaseTracingEnhancerHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(CommandAsyncServiceEnhancerTracingEnhancer.class);
    
    @Override
    public boolean accept(InvokeEvent event) {
        // Argument 3 is the RedisCommand and argument 4 holds its arguments; commands whose names
        // are in RedisCommandList.excludes() are not traced at all.
        RedisCommand command = (RedisCommand)event.getMethodArg(3);
        if (!RedisCommandList.excludes().contains(command.getName())) {
            return true;
        }
        return false;
    }
    
    @Override
    public void beforeAdvice(InvokeEvent event) {
        RedisCommand command = (RedisCommand)event.getMethodArg(3);
        Object[] commandArgs = (Object[])event.getMethodArg(4);
        
        ClientTracer clientTracer = TracerFactory.getClientTracer();
        
        // This handler is passed as the creator; RPromiseEnhancerAfterHandler's canClose accepts
        // only a creator equal to this class's name.
        Span span = clientTracer.clientSend(this);
    
        String rpcApi = RedissonTracingAdapter.getRpcApi(command, commandArgs);
        clientTracer.setRpcApi(span, RpcTypes.REDISSON_CLIENT, rpcApi);
        
        // Endpoint and parameters are gathered only for sampled spans, which avoids the field
        // lookup and argument formatting otherwise.
        if (clientTracer.isSampled(span)) {
            clientTracer.setPointcut(span, event.getPointcut());
            CommandAsyncService target = (CommandAsyncService)event.getTarget();
            String endpoint = RedissonTracingAdapter.getRpcEndpoint(target);
            clientTracer.setRpcEndpoint(span, endpoint);
            clientTracer.setRpcParam(span, ParameterFormatter.format(commandArgs));
        }
    
        // Argument 5 is the promise that Redisson completes later; storing the span on it lets
        // afterAdvice here and the RPromise handler find the same span.
        RPromise promise = (RPromise)event.getMethodArg(5);
        PTSFieldAccessor.setFieldValue(promise, span);
    }
    
    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) {
        RPromise promise = (RPromise)event.getMethodArg(5);
        
        SofaTracerSpan createdSpan = (SofaTracerSpan)PTSFieldAccessor.getFieldValue(promise,
            SofaTracerSpan.class);
    
        ClientTracer clientTracer = TracerFactory.getClientTracer();
        SofaTracerSpan currentSpan = (SofaTracerSpan)clientTracer.currentSpan();
            
        // Acts only when the span stored on the promise is still the current span; otherwise the
        // context is left as it is.
        if (createdSpan.equals(currentSpan)) {
            // A cancelled promise has its span closed here, with code 400 and the error message
            // tag set to cancelled.
            if (promise.isCancelled()) {
                clientTracer.setTag(createdSpan, "rpc.error.message", "cancelled");
                clientTracer.clientReceived(createdSpan, "400", this);
            } else {
                // Pops the still-open client span and pushes the parent span (if any) back, so the
                // calling thread's trace context is again what it was before the call.
                SofaTraceContext sofaTraceContext = SofaTraceContextHolder.getSofaTraceContext();
                sofaTraceContext.pop();
                sofaTraceContext.push(createdSpan.getParentSofaTracerSpan());
            }
        }
    }
    
    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) {
        ClientTracer clientTracer = TracerFactory.getClientTracer();
        Span span = clientTracer.currentSpan();
        clientTracer.setRpcException(span, throwable);
        clientTracer.clientReceived(span, "500", this);
    }
}
