/*
 * Opens test traffic on the calling thread and submits two tasks to a one-thread ForkJoinPool: a
 * RecursiveTask subclass and a Callable. Each task returns the trace id seen on the pool thread,
 * and both results must equal the caller's id.
 */
package com.alibaba.csp.pts.demo.jdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.alibaba.csp.pts.test.AgentTestSupport;

import java.util.concurrent.Callable;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.RecursiveTask;

import org.junit.jupiter.api.Test;

import pts.shade.io.opentracing.Span;

/**
 * Runs with the agent attached: a fork/join task runs in the trace of the thread that created it.
 */
class ForkJoinTaskAspectPluginTest {

    /**
     * compute() only reads the trace id of the thread it runs on, so its result shows which trace
     * was active there.
     */
    static class TraceIdTask extends RecursiveTask<String> {
        @Override
        protected String compute() {
            return AgentTestSupport.currentTraceId();
        }
    }

    @Test
    void taskRunsInTheCreatorsTrace() throws Exception {
        AgentTestSupport.applyRules("{\"route\":{\"enableAgent\":true}}");
        ForkJoinPool pool = new ForkJoinPool(1);
        Span span = AgentTestSupport.markTestTraffic();
        try {
            String traceId = AgentTestSupport.currentTraceId();
            assertNotNull(traceId);
            assertEquals(traceId, pool.submit(new TraceIdTask()).get());
            assertEquals(traceId, pool.submit((Callable<String>) AgentTestSupport::currentTraceId).get());
        } finally {
            AgentTestSupport.endTestTraffic(span);
            pool.shutdown();
        }
    }
}
