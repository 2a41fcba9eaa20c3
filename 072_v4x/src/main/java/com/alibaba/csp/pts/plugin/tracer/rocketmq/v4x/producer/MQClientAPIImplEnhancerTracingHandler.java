/*
 * Traces each intercepted RocketMQ send as a client span. Before the call it opens the span, names
 * it by topic and tag, and writes the trace context into the request header's properties. After
 * the call it closes the span for non-async modes; for async mode it leaves closing to a wrapping
 * callback. If the call throws, it records the error and closes the span with 500. The advice
 * methods read arguments by fixed position (message at 2, header at 3, mode at 5, callback at 6),
 * so they depend on the intercepted method's parameter order.
 */
package com.alibaba.csp.pts.plugin.tracer.rocketmq.v4x.producer;

import com.alibaba.csp.pts.model.constants.RpcTypes;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.ClientTracer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.BaseTracingEnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import java.util.Map;

import org.apache.rocketmq.client.impl.CommunicationMode;
import org.apache.rocketmq.client.producer.SendCallback;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.protocol.header.SendMessageRequestHeader;

import pts.shade.com.alipay.common.tracer.core.holder.SofaTraceContextHolder;
import pts.shade.com.alipay.common.tracer.core.span.SofaTracerSpan;
import pts.shade.io.opentracing.Span;
import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class MQClientAPIImplEnhancerTracingHandler extends BaseTracingEnhancerHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(MQClientAPIImplEnhancerTracingHandler.class);

    @Override
    public boolean accept(InvokeEvent invokeEvent) {
        // Every intercepted invocation is traced, with no filtering on its arguments.
        return true;
    }

    /**
     * 开启客户端 span，以 topic + tag 作为 rpcApi，并把链路信息注入到请求头；
     * 异步发送时用 PTSSendCallback 包装原回调，由回调结束 span。
     *
     * @param invokeEvent
     */
    @Override
    public void beforeAdvice(InvokeEvent invokeEvent) {
        Object[] args = invokeEvent.getMethodArgs();
        Message message = (Message) args[2];
        SendMessageRequestHeader requestHeader = (SendMessageRequestHeader) args[3];
        CommunicationMode communicationMode = (CommunicationMode) args[5];

        ClientTracer tracer = TracerFactory.getClientTracer();
        // afterAdvice and throwAdvice find this span again through currentSpan, so it must still
        // be the current span when they run.
        SofaTracerSpan span = (SofaTracerSpan) tracer.clientSend(this);
        // For topic "Orders" with tags "TagA" the rpcApi is "Orders TagA"; with null tags it is
        // just "Orders".
        String rpcApi = ProducerTracingAdapter.getRpcApi(message);
        tracer.setRpcApi(span, RpcTypes.ROCKET_MQ_PRODUCER, rpcApi);
        // The message-id tag and the pointcut are set only on sampled spans, but the header
        // injection below runs for every span.
        if (tracer.isSampled(span)) {
            tracer.setTag(span, "message.ids", message.getProperty("ORIGIN_MESSAGE_ID"));
            tracer.setPointcut(span, invokeEvent.getPointcut());
        }
        // 把traceId这些放到RequestHeader
        Map<String, String> headers = tracer.injectIntoHeaders(span.context());
        // Appends each header with a non-null value to the existing properties string; a null or
        // empty map leaves the properties untouched.
        ProducerTracingAdapter.injectIntoRequestHeader(requestHeader, headers);
        if (CommunicationMode.ASYNC.equals(communicationMode)) {
            SendCallback sendCallback = (SendCallback) args[6];
            // Replacing args[6] in place changes the callback the real send receives, so the span
            // is finished by the wrapper and the user's callback runs inside it.
            args[6] = new PTSSendCallback(sendCallback, span);
        }
    }

    @Override
    public void afterAdvice(InvokeEvent invokeEvent, Object o) {
        CommunicationMode communicationMode = (CommunicationMode) invokeEvent.getMethodArg(5);
        ClientTracer tracer = TracerFactory.getClientTracer();
        SofaTracerSpan span = (SofaTracerSpan) tracer.currentSpan();
        if (CommunicationMode.ASYNC.equals(communicationMode)) {
            // 异步发送的 span 由回调结束，这里只把上下文恢复为父 span
            SofaTraceContextHolder.getSofaTraceContext().push(span.getParentSofaTracerSpan());
        } else {
            // A non-async send that returns without throwing is closed here with status 200.
            tracer.clientReceived(span, "200", this);
        }
    }

    @Override
    public void throwAdvice(InvokeEvent invokeEvent, Throwable throwable) {
        ClientTracer clientTracer = TracerFactory.getClientTracer();
        Span span = clientTracer.currentSpan();
        // Records the throwable and closes with 500 whatever the communication mode is.
        clientTracer.setRpcException(span, throwable);
        clientTracer.clientReceived(span, "500", this);
    }
}
