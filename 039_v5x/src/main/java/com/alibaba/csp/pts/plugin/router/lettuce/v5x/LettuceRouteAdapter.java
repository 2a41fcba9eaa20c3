/*
 * Returns the "rpc.endpoint" tag of the tracer's current span as a string, or null when there is
 * no current span.
 */
package com.alibaba.csp.pts.plugin.router.lettuce.v5x;

import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.Tracer;

import pts.shade.com.alipay.common.tracer.core.span.SofaTracerSpan;

public class LettuceRouteAdapter {

    public static String getRpcEndpoint() {
        Tracer tracer = TracerFactory.getTracer();
        // The cast goes through Object because the tracer's span type is not statically related to
        // SofaTracerSpan.
        SofaTracerSpan span = (SofaTracerSpan)(Object)tracer.currentSpan();
        if (span == null) {
            return null;
        }
        return span.getTagsWithStr().get("rpc.endpoint");
    }
}
