package com.alibaba.csp.pts.plugin.tracer.rocketmq.v3x.producer;

import com.alibaba.csp.pts.model.constants.RpcTypes;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.ClientTracer;
import com.alibaba.rocketmq.client.impl.CommunicationMode;
import com.alibaba.rocketmq.client.producer.SendCallback;
import com.alibaba.rocketmq.common.message.Message;
import com.alibaba.rocketmq.common.protocol.header.SendMessageRequestHeader;
import com.taobao.csp.ahas.service.bridge.aop.plugin.BaseTracingEnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import java.util.Map;

import pts.shade.com.alipay.common.tracer.core.holder.SofaTraceContextHolder;
import pts.shade.com.alipay.common.tracer.core.span.SofaTracerSpan;
import pts.shade.io.opentracing.Span;
import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class MQClientAPIImplEnhancerTracingHandler extends BaseTracingEnhancerHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(MQClientAPIImplEnhancerTracingHandler.class);

    @Override
    public boolean accept(InvokeEvent invokeEvent) {
        // The overall process of sending messages includes 3 different processing methods, namely ONEWAY, synchronous, and asynchronous
        // The synchronous message method takes the same path as the ONEWAY method
        // This method can take the two branching entries of ONEWAY and ASYNC, and distribute them separately
        return true;
    }

    @Override
    public void beforeAdvice(InvokeEvent invokeEvent) {

        Object[] methodArgs = invokeEvent.getMethodArgs();
        // Argument positions follow the sendMessage signature matched by the pointcut: 2 message,
        // 3 request header, 5 communication mode, 6 callback; changing that signature breaks these
        // casts.
        Message msg = (Message) methodArgs[2];
        SendMessageRequestHeader requestHeader = (SendMessageRequestHeader) methodArgs[3];
        CommunicationMode communicationMode = (CommunicationMode) methodArgs[5];
        SendCallback sendCallback = (SendCallback) methodArgs[6];

        ClientTracer clientTracer = TracerFactory.getClientTracer();
        // Starting the client span before computing the API and injecting headers ensures the
        // injected context belongs to this span.
        SofaTracerSpan sofaTracerSpan = (SofaTracerSpan) clientTracer.clientSend(this);
        // Sets the Rpc Api for the span
        String api = ProducerTracingAdapter.getRpcApi(msg);
        clientTracer.setRpcApi(sofaTracerSpan, RpcTypes.ROCKET_MQ_PRODUCER, api);

        // Determines whether to sample and writes relevant key information
        if (clientTracer.isSampled(sofaTracerSpan)) {
            clientTracer.setTag(sofaTracerSpan, "message.ids", msg.getProperty("ORIGIN_MESSAGE_ID"));
            clientTracer.setPointcut(sofaTracerSpan, invokeEvent.getPointcut());
        }

        // Inject traceId and rpcId downstream, which is RocketMQ's Broker
        Map<String, String> textMap = clientTracer.injectIntoHeaders(sofaTracerSpan.context());
        ProducerTracingAdapter.injectIntoRequestHeader(requestHeader, textMap);

        // Only asynchronous sends finish the span later, so only they replace argument 6 with a
        // wrapper that closes the span on callback; the original callback may be null and is
        // wrapped anyway.
        if (CommunicationMode.ASYNC.equals(communicationMode)) {
            PTSSendCallback ptsSendCallback = new PTSSendCallback(sendCallback, sofaTracerSpan);
            methodArgs[6] = ptsSendCallback;
        }
    }

    @Override
    public void afterAdvice(InvokeEvent invokeEvent, Object o) {
        CommunicationMode communicationMode = (CommunicationMode) invokeEvent.getMethodArg(5);
        ClientTracer clientTracer = TracerFactory.getClientTracer();
        // Relies on the span opened in beforeAdvice still being current on this thread.
        SofaTracerSpan clientSpan = (SofaTracerSpan) clientTracer.currentSpan();

        // For ASYNC the span stays open for the callback, and the parent is pushed back as current
        // so this thread's later work is not attributed to the pending send.
        if (CommunicationMode.ASYNC.equals(communicationMode)) {
            // Use an asynchronous method and finish the callback with a separate thread
            // This is essentially a separate call link, so we need to use the parent span to maintain the call chain
            SofaTraceContextHolder.getSofaTraceContext().push(clientSpan.getParentSofaTracerSpan());
        } else {
            // Set the callback time and HTTP STATUS CODE to 200
            //TODO Determine whether a SendResult has been returned after a synchronous message is sent
            clientTracer.clientReceived(clientSpan, "200", this);
        }
    }

    @Override
    public void throwAdvice(InvokeEvent invokeEvent, Throwable throwable) {
        ClientTracer clientTracer = TracerFactory.getClientTracer();
        Span clientSpan = clientTracer.currentSpan();

        // Any exception from sendMessage closes the current span with "500" and records the
        // throwable, regardless of communication mode.
        clientTracer.setRpcException(clientSpan, throwable);
        // Set the callback time and HTTP STATUS CODE to 500
        clientTracer.clientReceived(clientSpan, "500", this);
    }
}
