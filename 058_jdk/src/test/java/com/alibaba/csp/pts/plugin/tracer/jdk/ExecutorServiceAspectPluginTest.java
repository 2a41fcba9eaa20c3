package com.alibaba.csp.pts.plugin.tracer.jdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.csp.pts.test.AgentTestSupport;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;

import pts.shade.io.opentracing.Span;

/**
 * Runs with the agent attached: the plugin, found through this folder's service file, is woven into
 * the JDK's thread pools.
 */
class ExecutorServiceAspectPluginTest {

    private static final Callable<String> TRACE_ID = new Callable<String>() {
        @Override
        public String call() {
            return AgentTestSupport.currentTraceId();
        }
    };

    @Test
    void submittedTaskRunsInTheSubmittersTrace() throws Exception {
        AgentTestSupport.applyRules("{\"route\":{\"enableAgent\":true}}");
        ExecutorService pool = Executors.newSingleThreadExecutor();
        Span span = AgentTestSupport.markTestTraffic();
        try {
            String traceId = AgentTestSupport.currentTraceId();
            assertNotNull(traceId);
            assertEquals(traceId, pool.submit(TRACE_ID).get());
        } finally {
            AgentTestSupport.endTestTraffic(span);
        }
        // outside a trace the pool thread is left without one
        assertNull(pool.submit(TRACE_ID).get());
        pool.shutdown();
    }
}
