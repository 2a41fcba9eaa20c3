/*
 * Opens test traffic on the calling thread, reads its trace id, and checks that
 * CompletableFuture.supplyAsync, given no executor, returns that same id from the thread that runs
 * the supplier. endTestTraffic runs in finally, so it is called even when an assertion fails.
 */
package com.alibaba.csp.pts.demo.jdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.alibaba.csp.pts.test.AgentTestSupport;

import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

import pts.shade.io.opentracing.Span;

/**
 * Runs with the agent attached: the supplier of supplyAsync runs in the caller's trace.
 */
class CompletableFutureAspectPluginTest {

    @Test
    void asyncSupplierRunsInTheCallersTrace() throws Exception {
        AgentTestSupport.applyRules("{\"route\":{\"enableAgent\":true}}");
        Span span = AgentTestSupport.markTestTraffic();
        try {
            String traceId = AgentTestSupport.currentTraceId();
            assertNotNull(traceId);
            assertEquals(traceId, CompletableFuture.supplyAsync(AgentTestSupport::currentTraceId).get());
        } finally {
            AgentTestSupport.endTestTraffic(span);
        }
    }
}
