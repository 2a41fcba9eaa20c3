/*
 * Marks the test thread as load-test traffic and wraps tasks in each of the three wrappers while
 * that trace is current. It then clears the thread's context and runs each task on one worker
 * thread. Every task reports the marker and trace id, expected as "true:" plus the submitter's
 * trace id. A plain task run afterwards must see no span on the worker.
 */
package com.alibaba.csp.pts.plugin.common.jdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.csp.pts.tracer.TestBagEnum;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.EmptyTracingHandler;
import com.alibaba.csp.pts.tracer.api.Tracer;

import java.nio.file.Path;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pts.shade.com.alipay.common.tracer.core.holder.SofaTraceContextHolder;

/**
 * A task wrapped on the submitting thread runs in the worker under the submitter's trace, load-test
 * marker included, and leaves the worker as it found it.
 */
class WrapperTest {

    /**
     * One object is both Runnable and Callable, so it can feed RunnableWrapper and the combined
     * wrapper, which is submitted as a Callable.
     */
    interface Task extends Runnable, Callable<Object> {
    }

    @Test
    void workerRunsUnderTheSubmittersTrace(@TempDir Path logs) throws Exception {
        System.setProperty("ahas.log.path", logs.toString());
        Tracer tracer = TracerFactory.getTracer();
        TracerFactory.getServerTracer().serverReceived(TracerFactory.getServerTracer().extractFromHeaders(
            Collections.singletonMap("X-PTS-Test", TestBagEnum.REDIRECT.getValue())), EmptyTracingHandler.getInstance());
        String traceId = tracer.getTraceId(tracer.currentSpan());
        Callable<Object> seen = () -> tracer.hasTestBag(TestBagEnum.REDIRECT) + ":" + tracer.getTraceId(tracer.currentSpan());
        // run has no result, so it leaves its report here.
        String[] ran = new String[1];
        Task task = new Task() {
            public void run() {
                ran[0] = (String) call();
            }

            public Object call() {
                try {
                    return seen.call();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        };

        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            Runnable runnable = new RunnableWrapper(task);
            Callable<?> callable = new CallableWrapper(seen);
            RunnableAndCallableWrapper both = new RunnableAndCallableWrapper(task);
            // Cleared only after the wrappers are built, so the results below can come only from
            // what the wrappers captured when built.
            SofaTraceContextHolder.getSofaTraceContext().clear();

            worker.submit(runnable).get();
            assertEquals("true:" + traceId, ran[0]);
            assertEquals("true:" + traceId, worker.submit(callable).get());
            assertEquals("true:" + traceId, worker.submit((Callable<Object>) both).get());
            // The single worker ran the wrapped tasks, so this shows they left no span behind.
            assertTrue(worker.submit(() -> tracer.currentSpan() == null).get());
            assertNull(tracer.currentSpan());
        } finally {
            worker.shutdownNow();
        }
    }
}
