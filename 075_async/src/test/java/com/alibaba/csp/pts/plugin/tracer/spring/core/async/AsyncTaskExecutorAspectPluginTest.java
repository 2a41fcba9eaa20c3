/*
 * Checks that a SimpleAsyncTaskExecutor runs tasks in the caller's trace while the agent is
 * attached. It compares the trace id read on the calling thread with the trace id read inside a
 * submitted task and inside an executed task, all under a span marked as test traffic.
 */
package com.alibaba.csp.pts.plugin.tracer.spring.core.async;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.alibaba.csp.pts.test.AgentTestSupport;

import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.springframework.core.task.SimpleAsyncTaskExecutor;

import pts.shade.io.opentracing.Span;

/**
 * Runs with the agent attached: a Spring AsyncTaskExecutor runs submitted and executed tasks in the
 * caller's trace.
 */
class AsyncTaskExecutorAspectPluginTest {

    @Test
    void tasksRunInTheCallersTrace() throws Exception {
        AgentTestSupport.applyRules("{\"route\":{\"enableAgent\":true}}");
        SimpleAsyncTaskExecutor executor = new SimpleAsyncTaskExecutor();
        CompletableFuture<String> executed = new CompletableFuture<String>();
        Span span = AgentTestSupport.markTestTraffic();
        try {
            String traceId = AgentTestSupport.currentTraceId();
            assertNotNull(traceId);
            // The submitted Callable reads the trace id on the executor's own thread, so equality
            // means the context crossed threads.
            assertEquals(traceId, executor.submit(AgentTestSupport::currentTraceId).get());
            // This covers the execute overload that takes a start timeout, in addition to submit.
            executor.execute(() -> executed.complete(AgentTestSupport.currentTraceId()), 0L);
            assertEquals(traceId, executed.get());
        } finally {
            AgentTestSupport.endTestTraffic(span);
        }
    }
}
