/*
 * Decides how the data-mix checker treats each record of a consumed Kafka batch by classifying it
 * through its X-PTS-Test header. For a removed record it writes a closed span, so the removal
 * still shows in the trace. It also serves as the tracing handler for those spans and accepts only
 * spans whose source names this class.
 */
package com.alibaba.csp.pts.plugin.tracer.spring.kafka.v10x.consumer;

import com.alibaba.csp.pts.model.constants.RpcTypes;
import com.alibaba.csp.pts.plugin.common.util.DataMixSecurityHandler;
import com.alibaba.csp.pts.plugin.tracer.spring.kafka.v10x.KafkaTracingAdapter;
import com.alibaba.csp.pts.tracer.TestBagEnum;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.ServerTracer;
import com.alibaba.csp.pts.tracer.api.TracingHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;
import com.taobao.csp.third.org.apache.commons.lang3.ArrayUtils;
import com.taobao.csp.third.org.apache.commons.lang3.StringUtils;

import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.Headers;

import pts.shade.io.opentracing.Span;
import pts.shade.io.opentracing.SpanContext;
import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class BatchConsumeSecurityHandler implements DataMixSecurityHandler<ConsumerRecord>, TracingHandler {

    private static Logger LOGGER = LoggerFactory.getLogger(BatchConsumeSecurityHandler.class);

    /**
     * Single shared instance; the batch tracing handler builds its checker around it.
     */
    public static final BatchConsumeSecurityHandler INSTANCE = new BatchConsumeSecurityHandler();

    /**
     * Only the last X-PTS-Test header counts: a null record, missing header or empty value gives
     * NORMAL, and REDIRECT needs TestBagEnum.isRedirect to accept the decoded text.
     */
    @Override
    public TestBagEnum getTestBag(ConsumerRecord record) {

        if (record == null) {
            return TestBagEnum.NORMAL;
        }
        Headers headers = record.headers();
        Header testBag = headers.lastHeader("X-PTS-Test");
        if (testBag == null || ArrayUtils.isEmpty(testBag.value())) {
            return TestBagEnum.NORMAL;
        }
        boolean isRedirect = TestBagEnum.isRedirect(new String(testBag.value()));
        if (isRedirect) {
            return TestBagEnum.REDIRECT;
        }
        return TestBagEnum.NORMAL;

    }

    @Override
    public void handleRemoveObject(InvokeEvent event, ConsumerRecord record) {
        try {
            // Removed records without the sampled flag leave no span. Sampled ones get a span
            // named topic<removed>, e.g. orders<removed>, closed at once with status 200.
            // Exceptions are logged at debug level only.
            if (!KafkaTracingAdapter.isSampled(record)) {
                return;
            }
            ServerTracer tracer = TracerFactory.getServerTracer();
            Map<String, String> headers = KafkaTracingAdapter.getTracingHeaders(record);
            SpanContext spanContext = tracer.extractFromHeaders(headers);
            Span span = tracer.serverReceived(spanContext, this);
            StringBuilder builder = new StringBuilder(record.topic());
            builder.append("<removed>");
            String rpcApi = builder.toString();
            tracer.setRpcApi(span, RpcTypes.KAFKA_CONSUMER, rpcApi);
            tracer.setClientApp(span, headers);
            tracer.setPointcut(span, event.getPointcut());
            tracer.serverSend(span, "200", this);
        } catch (Exception e) {
            LOGGER.debug(e.getMessage(), e);
        }
    }

    @Override
    public boolean canClose(Span span, String source) {
        return StringUtils.equals(source, getClass().getName());
    }

}
