package com.alibaba.csp.pts.demo.netty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.alibaba.csp.pts.test.AgentTestSupport;

import io.netty.util.HashedWheelTimer;
import io.netty.util.Timeout;
import io.netty.util.TimerTask;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import pts.shade.io.opentracing.Span;

/**
 * Runs with the agent attached: a Netty timer task runs in the trace of the thread that created it. In a
 * demo package, since the module leaves the agent's own packages unwoven.
 */
class NettyTimerAspectPluginTest {

    @Test
    void timerTaskRunsInTheCreatorsTrace() throws Exception {
        AgentTestSupport.applyRules("{\"route\":{\"enableAgent\":true}}");
        HashedWheelTimer timer = new HashedWheelTimer(10, TimeUnit.MILLISECONDS);
        final CompletableFuture<String> seen = new CompletableFuture<String>();
        Span span = AgentTestSupport.markTestTraffic();
        try {
            String traceId = AgentTestSupport.currentTraceId();
            assertNotNull(traceId);
            timer.newTimeout(new TimerTask() {
                @Override
                public void run(Timeout timeout) {
                    seen.complete(String.valueOf(AgentTestSupport.currentTraceId()));
                }
            }, 1, TimeUnit.MILLISECONDS);
            assertEquals(traceId, seen.get(5, TimeUnit.SECONDS));
        } finally {
            AgentTestSupport.endTestTraffic(span);
            timer.stop();
        }
    }
}
