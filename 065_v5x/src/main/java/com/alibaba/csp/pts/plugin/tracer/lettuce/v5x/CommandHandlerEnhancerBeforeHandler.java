/*
 * Opens a client span when Lettuce's CommandHandler writes a single command, unless the command
 * type is in the shared exclude list. The parent comes from a span already attached to the
 * command, or else from the thread's current span, and it is pushed so the new client span nests
 * under it. The new span is then stored back on the command through PTSFieldAccessor, where
 * RedisCommandEnhancerAfterHandler looks for it when the command completes.
 */
package com.alibaba.csp.pts.plugin.tracer.lettuce.v5x;

import com.alibaba.csp.pts.model.constants.RpcTypes;
import com.alibaba.csp.pts.plugin.common.redis.RedisCommandList;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.ClientTracer;
import com.taobao.csp.ahas.service.bridge.aop.field.PTSFieldAccessor;
import com.taobao.csp.ahas.service.bridge.aop.plugin.BaseTracingEnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import io.lettuce.core.protocol.CommandArgs;
import io.lettuce.core.protocol.RedisCommand;

import pts.shade.com.alipay.common.tracer.core.holder.SofaTraceContextHolder;
import pts.shade.com.alipay.common.tracer.core.span.SofaTracerSpan;
import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class CommandHandlerEnhancerBeforeHandler extends BaseTracingEnhancerHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(CommandHandlerEnhancerBeforeHandler.class);

    @Override
    public boolean accept(InvokeEvent event) {
        // The command is the second argument of the intercepted method, and both accept and
        // beforeAdvice read it from that position.
        RedisCommand command = (RedisCommand) event.getMethodArg(1);
        return !RedisCommandList.excludes().contains(command.getType().name());
    }

    @Override
    public void beforeAdvice(InvokeEvent event) {
        RedisCommand command = (RedisCommand) event.getMethodArgs()[1];
        CommandArgs commandArgs = command.getArgs();

        if (!accept(event)) {
            return;
        }

        LOGGER.debug("accept, {}, {}", event.getClassName(), event.getMethodName());

        // A span already attached to the command takes priority over the thread's current span.
        SofaTracerSpan span = LettuceTracingAdapter.getSpanFromCommand(command);
        if (span == null) {
            span = SofaTraceContextHolder.getSofaTraceContext().getCurrentSpan();
        }
        if (span != null) {
            // 有可能外层没有 span，为了保留 clientSpan 的父 span，需要重新 push 进去
            SofaTraceContextHolder.getSofaTraceContext().push(span);
        }

        ClientTracer clientTracer = TracerFactory.getClientTracer();
        // clientSend creates a child of whatever span is now on top of the context; passing this
        // records the creator, and the after handler's canClose accepts only this class's name.
        span = (SofaTracerSpan) clientTracer.clientSend(this);
        clientTracer.setRpcApi(span, RpcTypes.LETTUCE_CLIENT, LettuceTracingAdapter.getRpcApi(command));
        // Pointcut, endpoint and arguments are gathered only for sampled spans, which skips the
        // reflective argument rendering in getRpcParam otherwise.
        if (clientTracer.isSampled(span)) {
            clientTracer.setPointcut(span, event.getPointcut());
            String rpcEndpoint = LettuceTracingAdapter.getRpcEndpoint(commandArgs);
            clientTracer.setRpcEndpoint(span, rpcEndpoint);
            clientTracer.setRpcParam(span, LettuceTracingAdapter.getRpcParam(event));
        }

        // The span is stored on the command object itself so that the completion handler can find
        // it later.
        PTSFieldAccessor.setFieldValue(command, span);
    }

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) {
    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) {
    }

}
