/*
 * Points a Feign client built from Orders at a loopback server that records the X-PTS-TraceId
 * header and answers 500 when the path ends in "/0", 200 otherwise. The first call's digest line
 * must carry the expanded path in rpc.api and the request-line template without its query in
 * rpc.api.pattern. It must also carry "view=full" in rpc.param and the traceId the server
 * received. The second call fails with FeignException and must be recorded with result code "500".
 */
package com.alibaba.csp.pts.plugin.tracer.feign.v9x;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.csp.pts.test.AgentTestSupport;
import com.sun.net.httpserver.HttpServer;

import feign.Feign;
import feign.FeignException;
import feign.Param;
import feign.RequestLine;

import org.junit.jupiter.api.Test;

/**
 * Runs with the agent attached (the Feign plugins are on by default): a Feign call against a loopback
 * server becomes a client span with the method's URL pattern and carries the trace headers.
 */
class FeignClientAspectPluginTest {

    interface Orders {
        @RequestLine("GET /orders/{id}?view=full")
        String order(@Param("id") String id);
    }

    @Test
    void callsBecomeClientSpans() throws Exception {
        AgentTestSupport.applyRules("{\"route\":{\"enableAgent\":true}}");
        final String[] traceHeader = new String[1];
        HttpServer server = AgentTestSupport.httpServer("/", exchange -> {
            traceHeader[0] = exchange.getRequestHeaders().getFirst("X-PTS-TraceId");
            // A length of -1 tells HttpServer that no response body follows, so the two cases
            // differ only in status.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("/0") ? 500 : 200, -1);
            exchange.close();
        });
        try {
            Orders orders = Feign.builder().target(Orders.class, "http://127.0.0.1:" + server.getAddress().getPort());
            orders.order("7");
            String line = AgentTestSupport.awaitDigest("\"rpc.api\":\"GET /orders/7\"");
            assertTrue(line.contains("\"rpc.type\":5") && line.contains("\"rpc.api.pattern\":\"GET /orders/{id}\"")
                && line.contains("\"rpc.param\":\"view=full\"") && line.contains("\"rpc.result.code\":\"200\"")
                && line.contains("\"traceId\":\"" + traceHeader[0] + "\""), line + " / " + traceHeader[0]);

            assertThrows(FeignException.class, () -> orders.order("0"));
            assertTrue(AgentTestSupport.awaitDigest("\"rpc.api\":\"GET /orders/0\"").contains("\"rpc.result.code\":\"500\""));
        } finally {
            server.stop(0);
        }
    }
}
