/*
 * Checks the agent's HTTP mock rules on Commons HttpClient 3 against a local HttpServer whose
 * handler counts every request except those to /mock. One rule gives /pay a fixed 201 response
 * with body and header; another sends /remote to the server's /mock path. Inside a test-traffic
 * span both calls are answered while the counter stays at 0. A call to an unruled path, made
 * through a client with a host configuration and a relative path, reaches the real handler. After
 * the span ends, the ruled /pay path also reaches the real handler.
 */
package com.alibaba.csp.pts.plugin.router.httpclient.v3x;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.csp.pts.test.AgentTestSupport;
import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.junit.jupiter.api.Test;

import pts.shade.io.opentracing.Span;

/**
 * Runs with the agent attached: load-test calls with an HTTP mock rule get the fixed response or
 * the mock server's answer, and the real server sees only normal traffic.
 */
class HttpMethodDirectorMockTest {

    @Test
    void testTrafficIsMockedAndNormalTrafficIsNot() throws Exception {
        AtomicInteger realCalls = new AtomicInteger();
        // Requests to /mock are the target of the /remote rule and answer "remote"; leaving them
        // out of realCalls means the counter measures only calls that got past the mocks.
        HttpServer server = AgentTestSupport.httpServer("/", exchange -> {
            boolean mock = exchange.getRequestURI().getPath().equals("/mock");
            if (!mock) {
                realCalls.incrementAndGet();
            }
            AgentTestSupport.answer(exchange, mock ? "remote" : "real");
        });
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        AgentTestSupport.applyRules("{\"route\":{\"enableAgent\":true},\"mock\":{\"httpClient\":["
            + "{\"httpUri\":\"" + base + "/pay\",\"returnValueRule\":{\"type\":3,\"statusCode\":201,\"returnBody\":\"fixed\",\"headers\":{\"X-Mock\":\"yes\"}}},"
            + "{\"httpUri\":\"" + base + "/remote\",\"returnValueRule\":{\"type\":2,\"mockApiAddr\":\"" + base + "/mock\"}}]}}");
        HttpClient client = new HttpClient();
        // The query string ?id=1 is added, yet the rule for /pay still matches, as the 201
        // assertion shows.
        GetMethod fixed = new GetMethod(base + "/pay?id=1");
        GetMethod remote = new GetMethod(base + "/remote");
        Span span = AgentTestSupport.markTestTraffic();
        try {
            assertEquals(201, client.executeMethod(fixed));
            assertEquals("fixed", fixed.getResponseBodyAsString());
            assertEquals("yes", fixed.getResponseHeader("X-Mock").getValue());
            client.executeMethod(remote);
            assertEquals("remote", remote.getResponseBodyAsString());
            assertEquals(0, realCalls.get());
            // A relative request with the host set on the client: /other has no rule, so it goes
            // through to the server and is the first real call.
            HttpClient relative = new HttpClient();
            relative.getHostConfiguration().setHost("127.0.0.1", server.getAddress().getPort());
            GetMethod other = new GetMethod("/other");
            assertEquals(200, relative.executeMethod(other));
            assertEquals("real", other.getResponseBodyAsString());
            assertEquals(1, realCalls.get());
        } finally {
            AgentTestSupport.endTestTraffic(span);
        }
        // Same /pay path as the mocked call, but outside the span it is normal traffic and reaches
        // the server, making the count 2.
        GetMethod real = new GetMethod(base + "/pay");
        client.executeMethod(real);
        assertEquals("real", real.getResponseBodyAsString());
        assertEquals(2, realCalls.get());
        server.stop(0);
    }
}
