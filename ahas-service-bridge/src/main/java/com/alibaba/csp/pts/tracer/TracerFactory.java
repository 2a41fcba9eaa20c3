package com.alibaba.csp.pts.tracer;

import com.alibaba.csp.pts.tracer.api.ClientTracer;
import com.alibaba.csp.pts.tracer.api.ServerTracer;
import com.alibaba.csp.pts.tracer.api.Tracer;
import com.alibaba.csp.pts.tracer.plugin.sofa.PtsSofaTracer;

/**
 * Entry to the pts tracer; client and server side share one SOFATracer based instance.
 */
public final class TracerFactory {

    private static final PtsSofaTracer TRACER = new PtsSofaTracer();

    private TracerFactory() {
    }

    public static Tracer getTracer() {
        return TRACER;
    }

    public static ClientTracer getClientTracer() {
        return TRACER;
    }

    public static ServerTracer getServerTracer() {
        return TRACER;
    }
}
