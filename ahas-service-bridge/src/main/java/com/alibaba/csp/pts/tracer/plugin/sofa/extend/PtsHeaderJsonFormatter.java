/*
 * Carries the same span context fields as one JSON string under a single carrier key. extract
 * looks up that key, parses the object and passes its four fields to PtsHeaderFormatter.toContext,
 * so the rules for when a context exists and how sampling is read match the per-header format
 * exactly. inject builds the object in a fixed field order and stores its text under the same key.
 */
package com.alibaba.csp.pts.tracer.plugin.sofa.extend;

import com.alibaba.csp.pts.config.manager.SystemConfigManager;
import com.taobao.csp.third.com.alibaba.fastjson.JSON;
import com.taobao.csp.third.com.alibaba.fastjson.JSONObject;

import java.util.Map;

import pts.shade.com.alipay.common.tracer.core.context.span.SofaTracerSpanContext;
import pts.shade.com.alipay.common.tracer.core.registry.RegistryExtractorInjector;
import pts.shade.io.opentracing.propagation.Format;

/**
 * {@link PtsFormat.Builtin#PTS_HEADER_JSON}: the fields of the PTS_HEADER format (names without the
 * X-PTS- prefix) as one JSON object under the key X-PTS-SPAN-CONTEXT-JSON, for carriers such as RPC
 * attachments.
 */
public class PtsHeaderJsonFormatter implements RegistryExtractorInjector<Map<String, String>> {

    @Override
    public Format<Map<String, String>> getFormatType() {
        return PtsFormat.Builtin.PTS_HEADER_JSON;
    }

    @Override
    public SofaTracerSpanContext extract(Map<String, String> carrier) {
        // A plain Map.get, so the key must match exactly, unlike the case-ignoring lookups of the
        // per-header format.
        String json = carrier == null ? null : carrier.get(PtsTracerConstants.SPAN_CONTEXT_JSON_HEADER);
        if (json == null || json.isEmpty()) {
            return null;
        }
        // Malformed JSON makes fastjson throw, and nothing here catches it, so the exception
        // reaches the caller.
        JSONObject object = JSON.parseObject(json);
        return PtsHeaderFormatter.toContext(object.getString("TraceId"), object.getString("SpanId"),
            object.getString("Sampled"), object.getString("Test"));
    }

    @Override
    public void inject(SofaTracerSpanContext context, Map<String, String> carrier) {
        if (context == null || carrier == null) {
            return;
        }
        // The true argument asks fastjson for an insertion-ordered object, so fields are
        // serialised in the order they are put.
        JSONObject object = new JSONObject(true);
        object.put("TraceId", context.getTraceId());
        object.put("SpanId", context.getSpanId());
        object.put("Sampled", String.valueOf(context.isSampled()));
        // May put null when there is no marker; toContext treats a missing and a null Test alike.
        object.put("Test", context.getSysBaggageItem(PtsTracerConstants.TEST_BAGGAGE_KEY));
        String app = SystemConfigManager.getAppName();
        if (app != null && !app.isEmpty()) {
            object.put("App", app);
        }
        // Overwrites any earlier value under this key in the carrier.
        carrier.put(PtsTracerConstants.SPAN_CONTEXT_JSON_HEADER, object.toJSONString());
    }
}
