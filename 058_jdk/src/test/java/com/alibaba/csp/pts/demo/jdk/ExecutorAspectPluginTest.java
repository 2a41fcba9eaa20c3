package com.alibaba.csp.pts.demo.jdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.alibaba.csp.pts.test.AgentTestSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;

import pts.shade.io.opentracing.Span;

/**
 * Runs with the agent attached: Executor.execute carries the trace into the task (on a
 * ThreadPoolExecutor, a class loaded before the agent matched its plugins), and
 * submit(Runnable, T) still hands back the caller's own result object.
 */
class ExecutorAspectPluginTest {

    @Test
    void executedTaskRunsInTheCallersTrace() throws Exception {
        AgentTestSupport.applyRules("{\"route\":{\"enableAgent\":true}}");
        ExecutorService pool = Executors.newFixedThreadPool(1);
        CompletableFuture<String> seen = new CompletableFuture<String>();
        Span span = AgentTestSupport.markTestTraffic();
        try {
            String traceId = AgentTestSupport.currentTraceId();
            assertNotNull(traceId);
            pool.execute(() -> seen.complete(AgentTestSupport.currentTraceId()));
            assertEquals(traceId, seen.get());

            List<String> result = new ArrayList<String>();
            assertSame(result, pool.submit(() -> { }, result).get());
        } finally {
            AgentTestSupport.endTestTraffic(span);
            pool.shutdown();
        }
    }
}
