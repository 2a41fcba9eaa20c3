/*
 * Classifies consumed RocketMQ messages by their X-PTS-Test property. For a sampled message that
 * is dropped from a batch, it records a short consumer span so the removal still shows up in
 * tracing. The shared INSTANCE is the handler given to the DataMixSecurityChecker in
 * MessageListenerEnhancerTracingHandler, and canClose ties the spans it opens back to this class.
 */
package com.alibaba.csp.pts.plugin.tracer.rocketmq.v4x.consumer;

import com.alibaba.csp.pts.model.constants.RpcTypes;
import com.alibaba.csp.pts.plugin.common.util.DataMixSecurityHandler;
import com.alibaba.csp.pts.tracer.TestBagEnum;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.ServerTracer;
import com.alibaba.csp.pts.tracer.api.TracingHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;
import com.taobao.csp.third.org.apache.commons.lang3.StringUtils;

import java.util.Map;

import org.apache.rocketmq.common.message.MessageExt;

import pts.shade.io.opentracing.Span;
import pts.shade.io.opentracing.SpanContext;
import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class BatchConsumeSecurityHandler implements DataMixSecurityHandler<MessageExt>, TracingHandler {

    private static Logger LOGGER = LoggerFactory.getLogger(BatchConsumeSecurityHandler.class);
    /**
     * Stateless, so a single shared instance serves every checker and every thread.
     */
    public static final BatchConsumeSecurityHandler INSTANCE = new BatchConsumeSecurityHandler();

    @Override
    public TestBagEnum getTestBag(MessageExt message) {
        // A null message, or one with no properties, counts as normal traffic. Only an X-PTS-Test
        // value that TestBagEnum.isRedirect accepts yields REDIRECT.
        if (message == null) {
            return TestBagEnum.NORMAL;
        }
        Map<String, String> tracingHeaders = message.getProperties();
        if (tracingHeaders == null || tracingHeaders.isEmpty()) {
            return TestBagEnum.NORMAL;
        }
        if (TestBagEnum.isRedirect(tracingHeaders.get("X-PTS-Test"))) {
            return TestBagEnum.REDIRECT;
        }
        return TestBagEnum.NORMAL;
    }

    @Override
    public void handleRemoveObject(InvokeEvent event, MessageExt message) {
        try {
            // An unsampled removed message leaves no trace. A sampled one gets a span that is
            // opened and closed at once with status 200, and its api is marked as removed; for
            // example, topic T with tag A gives "T A<removed>".
            if (!ConsumerTracingAdapter.isSampled(message)) {
                return;
            }
            ServerTracer tracer = TracerFactory.getServerTracer();
            Map<String, String> tracingHeaders = message.getProperties();
            // 收集链路数据初始化
            SpanContext spanContext = tracer.extractFromHeaders(tracingHeaders);
            Span span = tracer.serverReceived(spanContext, this);
            // api意义，添加removed标志
            StringBuilder rpcApi = new StringBuilder(ConsumerTracingAdapter.getRpcApi(message));
            rpcApi.append("<removed>");
            tracer.setRpcApi(span, RpcTypes.ROCKET_MQ_CONSUMER, rpcApi.toString());
            tracer.setClientApp(span, tracingHeaders);
            tracer.setPointcut(span, event.getPointcut());
            tracer.serverSend(span, "200", this);
        } catch (Exception e) {
            LOGGER.debug(e.getMessage(), e);
        }
    }

    @Override
    public boolean canClose(Span span, String creator) {
        return StringUtils.equals(creator, getClass().getName());
    }

}
