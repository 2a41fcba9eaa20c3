/*
 * Marks the test thread as load-test traffic and wraps a supplier that reports the marker and
 * trace id. It then clears the thread's context before supplyAsync runs the supplier on another
 * thread. The expected "true:" plus trace id can then come only from what the wrapper captured
 * when built.
 */
package com.alibaba.csp.pts.plugin.common.jdk8;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.csp.pts.tracer.TestBagEnum;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.EmptyTracingHandler;
import com.alibaba.csp.pts.tracer.api.Tracer;

import java.nio.file.Path;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pts.shade.com.alipay.common.tracer.core.holder.SofaTraceContextHolder;

/**
 * supplyAsync with a wrapped supplier computes under the caller's trace.
 */
class SupplierWrapperTest {

    @Test
    void supplierRunsUnderTheCallersTrace(@TempDir Path logs) throws Exception {
        System.setProperty("ahas.log.path", logs.toString());
        Tracer tracer = TracerFactory.getTracer();
        TracerFactory.getServerTracer().serverReceived(TracerFactory.getServerTracer().extractFromHeaders(
            Collections.singletonMap("X-PTS-Test", TestBagEnum.REDIRECT.getValue())), EmptyTracingHandler.getInstance());
        String traceId = tracer.getTraceId(tracer.currentSpan());
        SupplierWrapper<String> supplier = new SupplierWrapper<>(
            () -> tracer.hasTestBag(TestBagEnum.REDIRECT) + ":" + tracer.getTraceId(tracer.currentSpan()));
        // Cleared after the wrapper is built and before the async run, so the test thread itself
        // has no trace from here on.
        SofaTraceContextHolder.getSofaTraceContext().clear();

        assertEquals("true:" + traceId, CompletableFuture.supplyAsync(supplier).get());
    }
}
