package com.alibaba.csp.pts.plugin.tracer.feign.v9x.zhiji;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.csp.pts.test.AgentTestSupport;
import com.sun.net.httpserver.HttpServer;

import feign.Feign;
import feign.Param;
import feign.RequestLine;
import feign.RetryableException;
import feign.Retryer;

import org.junit.jupiter.api.Test;

/**
 * Runs with the agent attached and -Dpts.agent.xxljob.feign.plugin.enabled=true: each Feign call of a
 * job thread gets a transient "xxlJob" server span around its client span, and is sent as load-test
 * traffic while the agent is on.
 */
class XxlJobFeignClientAspectPluginTest {

    interface Jobs {
        @RequestLine("GET /jobs/{id}")
        String run(@Param("id") String id);
    }

    @Test
    void jobCallsGetATransientServerSpan() throws Exception {
        AgentTestSupport.applyRules("{\"route\":{\"enableAgent\":true}}");
        final String[] testHeader = new String[1];
        HttpServer server = AgentTestSupport.httpServer("/", exchange -> {
            testHeader[0] = exchange.getRequestHeaders().getFirst("X-PTS-Test");
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        int port = server.getAddress().getPort();
        try {
            Feign.builder().target(Jobs.class, "http://127.0.0.1:" + port).run("7");
            String client = AgentTestSupport.awaitDigest("\"rpc.api\":\"GET /jobs/7\"");
            String job = AgentTestSupport.awaitDigest("\"rpc.api\":\"xxlJob\"");
            assertTrue(client.contains("\"rpc.type\":5") && client.contains("\"rpc.api.pattern\":\"GET /jobs/{id}\"")
                && job.contains("\"kind\":\"server\""), client + " / " + job);
            assertEquals("1", testHeader[0]);
        } finally {
            server.stop(0);
        }
        // nothing listens any more: the call fails, and its transient span is closed all the same
        Jobs down = Feign.builder().retryer(Retryer.NEVER_RETRY).target(Jobs.class, "http://127.0.0.1:" + port);
        assertThrows(RetryableException.class, () -> down.run("8"));
        String failed = AgentTestSupport.awaitDigest("\"rpc.api\":\"GET /jobs/8\"");
        assertTrue(failed.contains("\"rpc.result.code\":\"500\""), failed);
        AgentTestSupport.awaitDigest("\"traceId\":\"" + failed.replaceAll(".*\"traceId\":\"([^\"]+)\".*", "$1") + "\",\"spanId\":\"0\"");
    }
}
