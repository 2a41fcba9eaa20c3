/*
 * Traces one batch listener call as a single server span. beforeAdvice first runs the data-mix
 * check, then takes the first sampled message as the main one and opens a span from its headers,
 * named after its queue. It then adds transient spans for the other sampled messages and finally
 * pushes the main span onto the thread's trace context. afterAdvice or throwAdvice closes the
 * current span with "200" or "500". Each advice acts only when the barrier's tryEnter or tryExit
 * for the current thread and invocation id returns true.
 */
package com.alibaba.csp.pts.plugin.tracer.spring.rabbit.v15x.spring.consumer;

import com.alibaba.csp.pts.model.constants.RpcTypes;
import com.alibaba.csp.pts.plugin.common.util.DataMixSecurityChecker;
import com.alibaba.csp.pts.plugin.tracer.spring.rabbit.v15x.spring.RabbitTracingAdapter;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.ServerTracer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.BaseTracingEnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.EnhancerBarrier;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import java.util.List;
import java.util.Map;

import org.springframework.amqp.core.Message;

import pts.shade.com.alipay.common.tracer.core.holder.SofaTraceContextHolder;
import pts.shade.com.alipay.common.tracer.core.span.SofaTracerSpan;
import pts.shade.io.opentracing.Span;
import pts.shade.io.opentracing.SpanContext;
import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class MessageListenerEnhancerBatchTracingHandler extends BaseTracingEnhancerHandler {

    private static Logger LOGGER = LoggerFactory.getLogger(BatchConsumeSecurityHandler.class);

    private EnhancerBarrier barrier = new EnhancerBarrier();

    private final DataMixSecurityChecker<Message> checker = new DataMixSecurityChecker<Message>(BatchConsumeSecurityHandler.INSTANCE);

    @Override
    public boolean accept(InvokeEvent ctx) {
        Object[] allArgs = ctx.getMethodArgs();
        List<Message> messages = (List<Message>)allArgs[0];
        if (messages == null || messages.isEmpty()) {
            return false;
        }
        return true;
    }

    @Override
    public void beforeAdvice(InvokeEvent ctx) {
        if (!barrier.tryEnter(Thread.currentThread(), ctx.getId())) {
            return;
        }

        // The check runs on the first argument before the list is read. Its returned count goes
        // into the total and removed tags below.
        int totalDroppedCount = checker.checkAndRemoveQuietly(ctx, 0);

        List<Message> messages = (List<Message>) ctx.getMethodArg(0);
        // 先获取被抽样到的批量消息, 第一条作为主消息
        List<Message> sampledList = RabbitTracingAdapter.getSampledMessages(messages);
        // The first message of the sampled list is the main message; getSampledMessages puts the
        // first message of the batch there when nothing is flagged.
        Message sampledMessage = sampledList.get(0);
        Map<String, String> headers = RabbitTracingAdapter.getTracingHeaders(sampledMessage);
        ServerTracer tracer = TracerFactory.getServerTracer();
        SpanContext context = tracer.extractFromHeaders(headers);
        SofaTracerSpan span = (SofaTracerSpan) tracer.serverReceived(context, this);
        String rpcApi = RabbitTracingAdapter.getRpcApi(sampledMessage);

        tracer.setRpcApi(span, RpcTypes.RABBIT_CONSUMER, rpcApi);
        // The API name is set on every span, but pointcut, client app and the count tags are added
        // only to sampled spans.
        if (tracer.isSampled(span)) {
            tracer.setPointcut(span, ctx.getPointcut());
            tracer.setClientApp(span, headers);
            // Example: 8 messages in the list and a returned count of 2 give message.total 10 and
            // message.removed 2.
            tracer.setTag(span, "message.total", messages.size() + totalDroppedCount);
            tracer.setTag(span, "message.removed", totalDroppedCount);
        }

        // 将主戳记创建完成以后, 针对其他的批量消息创建临时子事件onMessage
        RabbitTracingAdapter.createTransientSpans(sampledList, sampledMessage, span);
        // 为了保证业务逻辑中能够拿到span, 所以压入TracerContext中
        SofaTraceContextHolder.getSofaTraceContext().push(span);
    }

    @Override
    public void afterAdvice(InvokeEvent ctx, Object returnValue) {
        if (!barrier.tryExit(Thread.currentThread(), ctx.getId())) {
            return;
        }
        ServerTracer tracer = TracerFactory.getServerTracer();
        // The span to close is read back as the thread's current span, which is expected to be the
        // main span pushed in beforeAdvice.
        Span span = tracer.currentSpan();
        tracer.serverSend(span, "200", this);
    }

    @Override
    public void throwAdvice(InvokeEvent ctx, Throwable throwable) {
        if (!barrier.tryExit(Thread.currentThread(), ctx.getId())) {
            return;
        }
        ServerTracer tracer = TracerFactory.getServerTracer();
        Span span = tracer.currentSpan();
        // The listener's exception is recorded on the span before it is closed with "500".
        tracer.setRpcException(span, throwable);
        tracer.serverSend(span, "500", this);
    }
}
