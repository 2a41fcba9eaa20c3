package com.alibaba.csp.pts.tracer.plugin.sofa.extend;

import java.util.Map;

import pts.shade.io.opentracing.propagation.Format;

/**
 * Carrier formats of the pts tracer, registered with SOFATracer's format registry.
 */
public interface PtsFormat<C> extends Format<C> {

    final class Builtin<C> implements PtsFormat<C> {

        private final String name;

        private Builtin(String name) {
            this.name = name;
        }

        /** One header per field: X-PTS-TraceId, X-PTS-SpanId, X-PTS-Sampled, X-PTS-Test, X-PTS-App. */
        public static final PtsFormat<Map<String, String>> PTS_HEADER = new Builtin<Map<String, String>>("PTS_HEADER");

        /** The same fields as one JSON object under the single key X-PTS-SPAN-CONTEXT-JSON. */
        public static final PtsFormat<Map<String, String>> PTS_HEADER_JSON =
            new Builtin<Map<String, String>>("PTS_HEADER_JSON");

        @Override
        public String toString() {
            return Builtin.class.getSimpleName() + "." + name;
        }
    }
}
