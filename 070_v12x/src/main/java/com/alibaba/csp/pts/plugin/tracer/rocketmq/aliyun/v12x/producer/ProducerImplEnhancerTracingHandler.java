/*
 * Traces producer sends as client spans. beforeAdvice opens a span, names it by topic and tag, and
 * injects its context into the message's user properties so the consumer can continue the trace.
 * For sendAsync it also replaces the callback argument with a PTSSendCallback that holds the span.
 * afterAdvice finishes the span with 200 for the other send methods, but for sendAsync only
 * restores the parent span as current and leaves the finish to the callback. throwAdvice records
 * the exception and finishes the current span with 500.
 */
package com.alibaba.csp.pts.plugin.tracer.rocketmq.aliyun.v12x.producer;

import com.alibaba.csp.pts.model.constants.RpcTypes;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.ClientTracer;
import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.SendCallback;
import com.taobao.csp.ahas.service.bridge.aop.plugin.BaseTracingEnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import java.util.Map;

import pts.shade.com.alipay.common.tracer.core.holder.SofaTraceContextHolder;
import pts.shade.com.alipay.common.tracer.core.span.SofaTracerSpan;
import pts.shade.io.opentracing.Span;
import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class ProducerImplEnhancerTracingHandler extends BaseTracingEnhancerHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(ProducerImplEnhancerTracingHandler.class);

    private static final String METHOD_SEND_ASYNC = "sendAsync";


    @Override
    public boolean accept(InvokeEvent event) {
        return true;
    }

    @Override
	public void beforeAdvice(InvokeEvent event) {
        Message message = (Message)event.getMethodArg(0);
        ClientTracer tracer = TracerFactory.getClientTracer();

        // 1. 创建 span
        SofaTracerSpan span = (SofaTracerSpan) tracer.clientSend(this);
        String rpcApi = ProducerTracingAdapter.getRpcApi(message);
        tracer.setRpcApi(span, RpcTypes.ROCKET_MQ_PRODUCER, rpcApi);
        if (tracer.isSampled(span)) {
            tracer.setTag(span, "message.ids", message.getMsgID());
            tracer.setPointcut(span, event.getPointcut());
        }

        // 2. 透传上下文
        Map<String, String> context = tracer.injectIntoHeaders(span.context());
        // Injection happens before the real send runs, so the headers travel with the message and
        // the consumer handler's extractFromHeaders can make this span its parent.
        ProducerTracingAdapter.injectIntoUserProperties(message, context);

        // 3. 替换sendCallback
        if (METHOD_SEND_ASYNC.equals(event.getMethodName())) {
            // Argument 1 of sendAsync is the SendCallback, matching the (Message, SendCallback)
            // branch of the pointcut. A null callback is wrapped as well, and PTSSendCallback then
            // just skips forwarding.
            SendCallback sendCallback = (SendCallback)event.getMethodArg(1);
            event.setMethodArg(1, new PTSSendCallback(sendCallback, span));
        }
    }


    @Override
	public void afterAdvice(InvokeEvent event, Object returnValue) {
        ClientTracer clientTracer = TracerFactory.getClientTracer();
        // This relies on the span opened in beforeAdvice still being current on this thread.
        SofaTracerSpan span = (SofaTracerSpan) clientTracer.currentSpan();

        if (clientTracer.isSampled(span)) {
            Message message = (Message)event.getMethodArg(0);
            // The message id is read again after the send returns and overwrites the tag set in
            // beforeAdvice with whatever the message holds now.
            clientTracer.setTag(span, "message.ids", message.getMsgID());
        }

        // clean span
        if (METHOD_SEND_ASYNC.equals(event.getMethodName())) {
            // For sendAsync the span stays open, and making its parent current again unwinds the
            // caller thread's context; PTSSendCallback finishes the span later.
            SofaTraceContextHolder.getSofaTraceContext().push(span.getParentSofaTracerSpan());
        } else {
            clientTracer.clientReceived(span, "200", this);
        }
    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) {
        ClientTracer tracer = TracerFactory.getClientTracer();
        Span span = tracer.currentSpan();
        tracer.setRpcException(span, throwable);
        tracer.clientReceived(span, "500", this);
    }

}
