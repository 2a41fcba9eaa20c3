/*
 * Classifies consumed RocketMQ messages as load-test traffic to redirect or as normal traffic, and
 * records a short trace span for a sampled message that is removed from a batch. getTestBag reads
 * the "X-PTS-Test" property and maps it through TestBagEnum.isRedirect. handleRemoveObject, given
 * the invoke event and the removed message, opens a server span from the message's properties,
 * labels it with the topic plus "<removed>", and closes it at once with status "200". canClose
 * matches a span's creator against this class's name.
 */
package com.alibaba.csp.pts.plugin.tracer.rocketmq.v3x.consumer;

import com.alibaba.csp.pts.model.constants.RpcTypes;
import com.alibaba.csp.pts.plugin.common.util.DataMixSecurityHandler;
import com.alibaba.csp.pts.tracer.TestBagEnum;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.ServerTracer;
import com.alibaba.csp.pts.tracer.api.TracingHandler;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;
import com.taobao.csp.third.org.apache.commons.lang3.StringUtils;

import java.util.Map;

import pts.shade.io.opentracing.Span;
import pts.shade.io.opentracing.SpanContext;
import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

/**
 * 压测数据安全处理器
 *
 */
public class BatchConsumeSecurityHandler implements DataMixSecurityHandler<MessageExt>, TracingHandler {
    private static Logger LOGGER = LoggerFactory.getLogger(BatchConsumeSecurityHandler.class);

    /**
     * Single shared instance, handed to the DataMixSecurityChecker in
     * MessageListenerEnhancerTracingHandler; the class keeps no per-call state.
     */
    public static final BatchConsumeSecurityHandler INSTANCE = new BatchConsumeSecurityHandler();

    @Override
    public TestBagEnum getTestBag(MessageExt message) {
        // A null message, or one with a null or empty property map, is always classed as NORMAL,
        // so only a present "X-PTS-Test" value can yield REDIRECT.
        if (message == null) {
            return TestBagEnum.NORMAL;
        }
        Map<String, String> properties = message.getProperties();
        if (properties == null || properties.isEmpty()) {
            return TestBagEnum.NORMAL;
        }
        if (TestBagEnum.isRedirect(properties.get("X-PTS-Test"))) {
            return TestBagEnum.REDIRECT;
        }
        return TestBagEnum.NORMAL;
    }

    @Override
    public void handleRemoveObject(InvokeEvent event, MessageExt removeObject) {
        try {
            // Only messages carrying the sampled flag get a span; any other removed message is
            // dropped without tracing.
            if (!ConsumerTracingAdapter.isSampled(removeObject)) {
                return;
            }
            ServerTracer tracer = TracerFactory.getServerTracer();
            Map<String, String> httpHeaders = removeObject.getProperties();
            SpanContext parent = tracer.extractFromHeaders(httpHeaders);
            // The same handler, this, is passed when the span is opened and when it is closed by
            // serverSend below.
            Span span = tracer.serverReceived(parent, this);

            StringBuilder rpcApi = new StringBuilder(removeObject.getTopic());
            rpcApi.append("<removed>");
            tracer.setRpcApi(span, RpcTypes.ROCKET_MQ_CONSUMER, rpcApi.toString());
            // 设置上游应用
            tracer.setClientApp(span, httpHeaders);
            // 设置切点
            tracer.setPointcut(span, event.getPointcut());

            tracer.serverSend(span, "200", this);
        } catch (Exception e) {
            // Any tracing failure is logged at debug level and swallowed, so tracing a removed
            // message never makes the removal itself fail.
            LOGGER.debug(e.getMessage(), e);
        }
    }

    /**
     * True only when creator equals this class's fully qualified name.
     */
    public boolean canClose(Span span, String creator) {
        return StringUtils.equals(creator, getClass().getName());
    }
}
