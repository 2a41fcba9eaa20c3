/*
 * Traces a Rabbit producer send as a client span. beforeAdvice opens the span, labels it with the
 * exchange and routing key, and replaces the message argument with a copy whose headers carry the
 * trace context. afterAdvice and throwAdvice close the span with "200" or "500". Neither of them
 * receives the span directly; both look it up with currentSpan, so they depend on the span opened
 * by clientSend being the current one when the send returns or throws.
 */
package com.alibaba.csp.pts.plugin.tracer.spring.rabbit.v15x.spring.producer;

import com.alibaba.csp.pts.model.constants.RpcTypes;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.ClientTracer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.BaseTracingEnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import java.util.Map;

import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.core.MessagePropertiesBuilder;

import pts.shade.io.opentracing.Span;
import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class BatchingRabbitTemplateEnhancerTracingHandler extends BaseTracingEnhancerHandler {

    private static Logger LOGGER = LoggerFactory.getLogger(BatchingRabbitTemplateEnhancerTracingHandler.class);

    @Override
    public boolean accept(InvokeEvent event) {
        // Every intercepted call is traced; which methods reach this handler is decided only by
        // the pointcut.
        return true;
    }

    @Override
    public void beforeAdvice(InvokeEvent event) {
        Object[] methodArgs = event.getMethodArgs();
        // The argument order follows the pointcut signature: exchange, routing key, Message,
        // CorrelationData. The casts at indexes 0, 1 and 2 depend on that order.
        Message message = (Message) methodArgs[2];

        ClientTracer clientTracer = TracerFactory.getClientTracer();
        Span span = clientTracer.clientSend(this);

        // For example, exchange "orders" and routing key "created" give the API label "orders
        // created".
        String rpcApi = formatRpcApi(event, (String) methodArgs[0], (String) methodArgs[1]); // 格式化RPC接口。
        clientTracer.setRpcApi(span, RpcTypes.RABBIT_PRODUCER, rpcApi); // RPC类型URI。

        // The pointcut is attached only to sampled spans.
        if (clientTracer.isSampled(span)) {
            clientTracer.setPointcut(span, event.getPointcut());
        }

        // If any header is already a tracing header, the message is sent unchanged. Otherwise a
        // new Message with the same body is written back into the argument array, so the
        // intercepted send uses the copy and the caller's original Message is not changed.
        if (!isTracingHeaderInjected(message.getMessageProperties())) { // 包含TraceId信息的消息，不需要继续注入。
            methodArgs[2] = new Message(message.getBody(), cloneAndUpdateProperties(span, message.getMessageProperties()));
        }
    }

    /**
     * 将Rabbit的exchange和routingKey转换成RPC类型URI。
     */
    private String formatRpcApi(InvokeEvent event, String exchange, String routingKey) {
        StringBuilder builder = new StringBuilder();
        builder.append(exchange).append(" ").append(routingKey);
        return builder.toString();
    }

    /**
     * 复制当前消息的MessageProperties用于构造新消息，并将TracingHeaders放入HEADERS中。
     */
    private MessageProperties cloneAndUpdateProperties(Span span, MessageProperties origin) {
        MessagePropertiesBuilder builder;
        // Cloning keeps the original properties unchanged. Null properties start from an empty
        // builder, so the copy still carries the tracing headers.
        if (origin != null) {
            builder = MessagePropertiesBuilder.fromClonedProperties(origin);
        } else {
            builder = MessagePropertiesBuilder.newInstance();
        }

        ClientTracer clientTracer = TracerFactory.getClientTracer();
        Map<String, String> tracingHeaders = clientTracer.injectIntoHeaders(span.context());
        // Each tracing header is written onto the builder one entry at a time.
        for (Map.Entry<String, String> entry : tracingHeaders.entrySet()) {
            builder.setHeader(entry.getKey(), entry.getValue());
        }

        return builder.build();
    }

    /**
     * 检查当前消息是否注入了TracerInfo.
     */
    private boolean isTracingHeaderInjected(MessageProperties origin) {
        // Null or empty headers count as not injected, so beforeAdvice goes on to add the trace
        // context.
        if (origin == null || origin.getHeaders() == null || origin.getHeaders().isEmpty()) {
            return false;
        }

        for (Map.Entry<String, Object> entry : origin.getHeaders().entrySet()) {
            // A single recognised key is enough to treat the message as already traced.
            if (TracerFactory.getTracer().isTracingHeader(entry.getKey())) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) {
        ClientTracer clientTracer = TracerFactory.getClientTracer();
        Span span = clientTracer.currentSpan();
        // Any normal return is recorded with status "200", whatever the return value is.
        clientTracer.clientReceived(span, "200", this);
    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) {
        ClientTracer clientTracer = TracerFactory.getClientTracer();
        Span span = clientTracer.currentSpan();
        // The exception is recorded on the span before the span is closed with "500".
        clientTracer.setRpcException(span, throwable);
        clientTracer.clientReceived(span, "500", this);
    }
}
