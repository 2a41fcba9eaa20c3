/*
 * Classifies ONS messages as normal or test traffic. It also records a short server span for each
 * message it is told was removed from a batch. getTestBag reads the X-PTS-Test user property.
 * handleRemoveObject builds its span from the message's tracing headers through
 * ConsumerTracingAdapter and passes this handler to the tracer as the span's owner, which canClose
 * then recognises. The batch tracing handler's checker uses the one shared INSTANCE.
 */
package com.alibaba.csp.pts.plugin.tracer.rocketmq.aliyun.v12x.consumer;

import com.alibaba.csp.pts.model.constants.RpcTypes;
import com.alibaba.csp.pts.plugin.common.util.DataMixSecurityHandler;
import com.alibaba.csp.pts.tracer.TestBagEnum;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.ServerTracer;
import com.alibaba.csp.pts.tracer.api.TracingHandler;
import com.aliyun.openservices.ons.api.Message;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;
import com.taobao.csp.third.org.apache.commons.lang3.StringUtils;

import java.util.Map;
import java.util.Properties;

import pts.shade.io.opentracing.Span;
import pts.shade.io.opentracing.SpanContext;
import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class BatchConsumeSecurityHandler implements DataMixSecurityHandler<Message>, TracingHandler {

    private static Logger LOGGER = LoggerFactory.getLogger(BatchConsumeSecurityHandler.class);

    /**
     * The class holds no state apart from the logger, so this single shared instance serves every
     * caller.
     */
    public static final BatchConsumeSecurityHandler INSTANCE = new BatchConsumeSecurityHandler();

    @Override
    public TestBagEnum getTestBag(Message message) {
        // A null message or missing or empty user properties count as normal traffic; only an
        // X-PTS-Test value that TestBagEnum treats as a redirect yields REDIRECT.
        if (message == null) {
            return TestBagEnum.NORMAL;
        }
        Properties properties = message.getUserProperties();
        if (properties == null || properties.isEmpty()) {
            return TestBagEnum.NORMAL;
        }
        if (TestBagEnum.isRedirect(message.getUserProperties("X-PTS-Test"))) {
            return TestBagEnum.REDIRECT;
        }
        return TestBagEnum.NORMAL;
    }


    @Override
    public void handleRemoveObject(InvokeEvent event, Message message) {
        try {
            // An unsampled removed message leaves no trace at all.
            if (!ConsumerTracingAdapter.isSampled(message)) {
                return;
            }
            final ServerTracer serverTracer = TracerFactory.getServerTracer();
            final Map<String, String> tracingHeaders = ConsumerTracingAdapter.getTracingHeaders(message);
            final SpanContext spanContext = serverTracer.extractFromHeaders(tracingHeaders);
            final Span span = serverTracer.serverReceived(spanContext, this);
            StringBuilder rpcApi = new StringBuilder(ConsumerTracingAdapter.getRpcApi(message, false));
            // For topic "T" and tag "A" the API becomes "T A<removed>", which sets this span apart
            // from spans of consumed messages.
            rpcApi.append("<removed>");
            serverTracer.setRpcApi(span, RpcTypes.ROCKET_MQ_CONSUMER, rpcApi.toString());
            serverTracer.setClientApp(span, tracingHeaders);
            serverTracer.setPointcut(span, event.getPointcut());
            // The span is opened and closed right here with status "200", because nothing further
            // happens to a removed message in this method.
            serverTracer.serverSend(span, "200", this);
        } catch (Exception e) {
            // Failures are logged at debug level and swallowed, so a tracing error never reaches
            // the code that removes messages.
            LOGGER.debug(e.getMessage(), e);
        }
    }

    @Override
    public boolean canClose(Span span, String creator) {
        // Accepts a close only from a creator whose name equals the fully qualified name of this
        // handler's runtime class.
        return StringUtils.equals(creator, BatchConsumeSecurityHandler.this.getClass().getName());
    }
}
