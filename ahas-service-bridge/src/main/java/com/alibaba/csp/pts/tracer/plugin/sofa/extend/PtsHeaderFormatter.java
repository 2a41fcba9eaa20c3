/*
 * Turns a SOFATracer span context into separate string headers and back. extract walks every
 * carrier entry once, collects up to four values, and hands them to toContext, which decides
 * whether a context exists at all and how the sampled flag reads. inject writes trace id, span id
 * and sampled flag always, and the load-test marker and application name only when they have a
 * value. toContext is package-visible because the JSON formatter reuses it, so both formats build
 * contexts by the same rules.
 */
package com.alibaba.csp.pts.tracer.plugin.sofa.extend;

import com.alibaba.csp.pts.config.manager.SystemConfigManager;
import java.util.Map;

import pts.shade.com.alipay.common.tracer.core.context.span.SofaTracerSpanContext;
import pts.shade.com.alipay.common.tracer.core.registry.RegistryExtractorInjector;
import pts.shade.io.opentracing.propagation.Format;

/**
 * {@link PtsFormat.Builtin#PTS_HEADER}: one header per field. Extraction ignores the case of header
 * names, since HTTP servers may hand them over in lower case.
 */
public class PtsHeaderFormatter implements RegistryExtractorInjector<Map<String, String>> {

    @Override
    public Format<Map<String, String>> getFormatType() {
        return PtsFormat.Builtin.PTS_HEADER;
    }

    @Override
    public SofaTracerSpanContext extract(Map<String, String> carrier) {
        // No headers means no incoming trace, so null lets the caller start its own.
        if (carrier == null || carrier.isEmpty()) {
            return null;
        }
        String traceId = null;
        String spanId = null;
        String sampled = null;
        String test = null;
        // If two names differ only in case, the entry the map iterates last wins; any other
        // header, the app header included, is skipped.
        for (Map.Entry<String, String> entry : carrier.entrySet()) {
            String key = entry.getKey();
            if (PtsTracerConstants.TRACE_ID_HEADER.equalsIgnoreCase(key)) {
                traceId = entry.getValue();
            } else if (PtsTracerConstants.SPAN_ID_HEADER.equalsIgnoreCase(key)) {
                spanId = entry.getValue();
            } else if (PtsTracerConstants.SAMPLED_HEADER.equalsIgnoreCase(key)) {
                sampled = entry.getValue();
            } else if (PtsTracerConstants.TEST_HEADER.equalsIgnoreCase(key)) {
                test = entry.getValue();
            }
        }
        return toContext(traceId, spanId, sampled, test);
    }

    @Override
    public void inject(SofaTracerSpanContext context, Map<String, String> carrier) {
        if (context == null || carrier == null) {
            return;
        }
        carrier.put(PtsTracerConstants.TRACE_ID_HEADER, context.getTraceId());
        carrier.put(PtsTracerConstants.SPAN_ID_HEADER, context.getSpanId());
        // Written as "true" or "false", which toContext reads back unchanged.
        carrier.put(PtsTracerConstants.SAMPLED_HEADER, String.valueOf(context.isSampled()));
        String test = context.getSysBaggageItem(PtsTracerConstants.TEST_BAGGAGE_KEY);
        // With no marker the header is left out entirely, so the receiver's toContext sees null
        // rather than an empty value.
        if (test != null) {
            carrier.put(PtsTracerConstants.TEST_HEADER, test);
        }
        // Read from the configuration at each call; a null or empty name adds no header.
        String app = SystemConfigManager.getAppName();
        if (app != null && !app.isEmpty()) {
            carrier.put(PtsTracerConstants.APP_HEADER, app);
        }
    }

    /**
     * A context needs a trace id or a load-test marker; a marker alone (traffic from the load-test
     * engine) starts a new trace. Sampling is on unless the sampled value is "false" or "0".
     */
    static SofaTracerSpanContext toContext(String traceId, String spanId, String sampled, String test) {
        // A missing or unrecognised value counts as sampled: null, "true", "1" or "yes" give true,
        // while "FALSE" or "0" give false.
        boolean isSampled = !("false".equalsIgnoreCase(sampled) || "0".equals(sampled));
        SofaTracerSpanContext context;
        if (traceId != null && !traceId.isEmpty()) {
            // A trace id without a span id gets span id "0"; the third argument is always passed
            // as "". E.g. traceId "abc", spanId null gives ids "abc" and "0".
            context = new SofaTracerSpanContext(traceId, spanId == null || spanId.isEmpty() ? "0" : spanId, "",
                isSampled);
        } else if (test != null && !test.isEmpty()) {
            // Reached only with an empty or null trace id, e.g. traceId "" and test "1" gives a
            // fresh root context that still carries marker "1".
            context = SofaTracerSpanContext.rootStart(isSampled);
        } else {
            return null;
        }
        // Applies to both branches, storing the marker as system baggage, where inject reads it
        // back.
        if (test != null && !test.isEmpty()) {
            context.setSysBaggageItem(PtsTracerConstants.TEST_BAGGAGE_KEY, test);
        }
        return context;
    }
}
