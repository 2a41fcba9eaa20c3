/*
 * Per-message callbacks for the batch consumer's data-mix check. getTestBag classifies a message
 * as REDIRECT or NORMAL from its X-PTS-Test header. handleRemoveObject records an already-closed
 * span for a sampled message that the check removes, so the removal shows in that message's trace.
 * The class is also the TracingHandler for those spans, and canClose accepts only a creator equal
 * to this class's name. One shared instance feeds the checker in the batch tracing handler.
 */
package com.alibaba.csp.pts.plugin.tracer.spring.rabbit.v15x.spring.consumer;

import com.alibaba.csp.pts.model.constants.RpcTypes;
import com.alibaba.csp.pts.plugin.common.util.DataMixSecurityHandler;
import com.alibaba.csp.pts.plugin.tracer.spring.rabbit.v15x.spring.RabbitTracingAdapter;
import com.alibaba.csp.pts.tracer.TestBagEnum;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.ServerTracer;
import com.alibaba.csp.pts.tracer.api.TracingHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;
import com.taobao.csp.third.org.apache.commons.lang3.StringUtils;

import java.util.Map;

import org.springframework.amqp.core.Message;

import pts.shade.io.opentracing.Span;
import pts.shade.io.opentracing.SpanContext;
import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class BatchConsumeSecurityHandler implements DataMixSecurityHandler<Message>, TracingHandler {

    private static Logger LOGGER = LoggerFactory.getLogger(BatchConsumeSecurityHandler.class);

    /**
     * This shared instance is the one passed to DataMixSecurityChecker in
     * MessageListenerEnhancerBatchTracingHandler. The class has no instance fields, so sharing it
     * carries no per-call state.
     */
    public final static BatchConsumeSecurityHandler INSTANCE = new BatchConsumeSecurityHandler();

    @Override
    public TestBagEnum getTestBag(Message message) {
        // A missing message, missing properties or a missing header map all count as normal
        // traffic.
        if (message == null || message.getMessageProperties() == null || message.getMessageProperties().getHeaders() == null) {
            return TestBagEnum.NORMAL;
        }
        Object testBag = message.getMessageProperties().getHeaders().get("X-PTS-Test");
        // An absent header reaches the test as the text "null"; TestBagEnum.isRedirect alone
        // decides what counts as redirect.
        if (TestBagEnum.isRedirect(String.valueOf(testBag))) {
            return TestBagEnum.REDIRECT;
        }
        return TestBagEnum.NORMAL;
    }

    @Override
    public void handleRemoveObject(InvokeEvent event, Message removeObject) {
        try {
            // Only sampled messages get a removal span; unsampled ones are dropped with no trace.
            if (!RabbitTracingAdapter.isSampled(removeObject)) {
                return;
            }

            ServerTracer tracer = TracerFactory.getServerTracer();
            Map<String, String> tracingHeaders = RabbitTracingAdapter.getTracingHeaders(removeObject);
            SpanContext context = tracer.extractFromHeaders(tracingHeaders);
            Span span = tracer.serverReceived(context, this);

            // Queue "orders" produces the API name "orders<removed>", which sets removals apart
            // from transient spans that carry a trace id.
            StringBuilder rpcApi = new StringBuilder();
            rpcApi.append(RabbitTracingAdapter.getRpcApi(removeObject));
            rpcApi.append("<");
            rpcApi.append("removed");
            rpcApi.append(">");
            tracer.setRpcApi(span, RpcTypes.RABBIT_CONSUMER, rpcApi.toString());
            tracer.setClientApp(span, tracingHeaders);
            tracer.setPointcut(span, event.getPointcut());
            // Passing this as handler ties the close to this class's canClose check.
            tracer.serverSend(span, "200", this);
        }
        catch (Exception e) {
            // Failures are logged at debug only, so removal handling never throws into the
            // listener call.
            LOGGER.debug(e.getMessage(), e);
        }
    }

    @Override
    public boolean canClose(Span span, String creator) {
        // Only spans created by this class can be closed by this handler.
        return StringUtils.equals(creator, this.getClass().getName());
    }
}
