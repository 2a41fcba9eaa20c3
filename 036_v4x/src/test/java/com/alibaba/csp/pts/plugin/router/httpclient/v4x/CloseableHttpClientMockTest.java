package com.alibaba.csp.pts.plugin.router.httpclient.v4x;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.csp.pts.test.AgentTestSupport;
import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.Test;

import pts.shade.io.opentracing.Span;

/**
 * Runs with the agent attached: load-test calls with an HTTP mock rule get the fixed response or
 * the mock server's answer, and the real server sees only normal traffic.
 */
class CloseableHttpClientMockTest {

    /**
     * Checks HTTP mock rules on Apache HttpClient 4 against a local HttpServer whose handler
     * counts every request except those to /mock. Inside a test-traffic span, GET /pay?id=1 gets
     * the rule's fixed 201 and body, and GET /remote gets the /mock handler's answer, while the
     * counter stays at 0. After the span, GET /pay is normal traffic: it reaches the handler and
     * raises the counter to 1.
     */
    @Test
    void testTrafficIsMockedAndNormalTrafficIsNot() throws Exception {
        AtomicInteger realCalls = new AtomicInteger();
        // Requests to /mock are the target of the type 2 rule and answer "remote"; they are not
        // counted, so realCalls measures only calls that got past the mocks.
        HttpServer server = AgentTestSupport.httpServer("/", exchange -> {
            boolean mock = exchange.getRequestURI().getPath().equals("/mock");
            if (!mock) {
                realCalls.incrementAndGet();
            }
            AgentTestSupport.answer(exchange, mock ? "remote" : "real");
        });
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The type 3 rule carries a fixed status and body. The type 2 rule names mockApiAddr,
        // where the call is sent instead, as the "remote" body shows.
        AgentTestSupport.applyRules("{\"route\":{\"enableAgent\":true},\"mock\":{\"httpClient\":["
            + "{\"httpUri\":\"" + base + "/pay\",\"returnValueRule\":{\"type\":3,\"statusCode\":201,\"returnBody\":\"fixed\"}},"
            + "{\"httpUri\":\"" + base + "/remote\",\"returnValueRule\":{\"type\":2,\"mockApiAddr\":\"" + base + "/mock\"}}]}}");
        CloseableHttpClient client = HttpClients.createDefault();
        Span span = AgentTestSupport.markTestTraffic();
        // Both responses are opened inside the span and closed by try-with-resources before
        // endTestTraffic runs in finally.
        try (CloseableHttpResponse fixed = client.execute(new HttpGet(base + "/pay?id=1"));
             CloseableHttpResponse remote = client.execute(new HttpGet(base + "/remote"))) {
            assertEquals(201, fixed.getStatusLine().getStatusCode());
            assertEquals("fixed", EntityUtils.toString(fixed.getEntity()));
            assertEquals("remote", EntityUtils.toString(remote.getEntity()));
            assertEquals(0, realCalls.get());
        } finally {
            AgentTestSupport.endTestTraffic(span);
        }
        // Same path as the mocked call, without the query string; outside the span it reaches the
        // server and returns "real".
        try (CloseableHttpResponse real = client.execute(new HttpGet(base + "/pay"))) {
            assertEquals("real", EntityUtils.toString(real.getEntity()));
            assertEquals(1, realCalls.get());
        } finally {
            // Closes the client and stops the server even if the normal-traffic assertions fail.
            client.close();
            server.stop(0);
        }
    }
}
