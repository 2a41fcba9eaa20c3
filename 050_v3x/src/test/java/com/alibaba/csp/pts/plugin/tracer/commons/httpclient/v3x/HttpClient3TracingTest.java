/*
 * Sends two GET requests through HttpClient 3 to a loopback server from AgentTestSupport and
 * checks the digest line written for each. The server's handler records the X-PTS-TraceId header
 * it receives and answers 500 for /fail and 200 for any other path. The first request must give
 * rpc.type 1, an rpc.api with no query string, an endpoint made of scheme, host and port, and the
 * traceId the server saw. The second request must be recorded with result code "500".
 */
package com.alibaba.csp.pts.plugin.tracer.commons.httpclient.v3x;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.csp.pts.test.AgentTestSupport;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.junit.jupiter.api.Test;

/**
 * Runs with the agent: a GET through HttpClient 3 becomes a client span and carries the trace headers.
 */
class HttpClient3TracingTest {

    @Test
    void getIsTracedAndCarriesTheTrace() throws Exception {
        // A one-element array lets the handler lambda pass the header back to the test thread,
        // because a lambda can only capture effectively final locals.
        final String[] traceHeader = new String[1];
        HttpServer server = AgentTestSupport.httpServer("/", exchange -> {
            traceHeader[0] = exchange.getRequestHeaders().getFirst("X-PTS-TraceId");
            int status = exchange.getRequestURI().getPath().equals("/fail") ? 500 : 200;
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        try {
            AgentTestSupport.applyRules("{\"route\":{\"enableAgent\":true}}");
            int port = server.getAddress().getPort();
            GetMethod get = new GetMethod("http://127.0.0.1:" + port + "/orders?id=7");
            assertEquals(200, new HttpClient().executeMethod(get));
            String line = AgentTestSupport.awaitDigest("\"rpc.api\":\"GET /orders\"");
            assertTrue(line.contains("\"rpc.type\":1") && line.contains("\"rpc.endpoint\":\"http://127.0.0.1:" + port + "\""), line);
            // The handler stores the header before it sends the response, so the value is in place
            // once executeMethod returns. If the header were absent, the expected fragment would
            // become "traceId":"null".
            assertTrue(line.contains("\"traceId\":\"" + traceHeader[0] + "\""), line);

            assertEquals(500, new HttpClient().executeMethod(new GetMethod("http://127.0.0.1:" + port + "/fail")));
            assertTrue(AgentTestSupport.awaitDigest("\"rpc.api\":\"GET /fail\"").contains("\"rpc.result.code\":\"500\""));
        } finally {
            server.stop(0);
        }
    }
}
