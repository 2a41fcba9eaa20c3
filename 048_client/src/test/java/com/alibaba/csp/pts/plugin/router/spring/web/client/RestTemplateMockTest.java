/*
 * Checks the RestTemplate mock against a local JDK HTTP server. Inside the load-test window a /pay
 * call gets the rule's fixed status and body, and a /remote call gets the answer of the /mock
 * endpoint, without the server counting any real call. After the window a /pay call is real and
 * the count becomes one.
 */
package com.alibaba.csp.pts.plugin.router.spring.web.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.csp.pts.test.AgentTestSupport;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Disabled;
import org.junit.jupiter.api.Test;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

import pts.shade.io.opentracing.Span;

/**
 * Runs with the agent attached: load-test calls with an HTTP mock rule get the fixed response or
 * the mock server's answer, and the real server sees only normal traffic.
 */
@Disabled("jvm-sandbox core (ASM7 visitor) cannot read sealed classes (ConstantDesc) on JDK 17: transform of RestTemplate fails, runs unwoven")
class RestTemplateMockTest {

    @Test
    void testTrafficIsMockedAndNormalTrafficIsNot() throws Exception {
        AtomicInteger realCalls = new AtomicInteger();
        // Port 0 lets the system pick a free port, which getAddress reads back when base is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One handler serves every path; only /mock answers "remote", and it is left out of
        // realCalls.
        server.createContext("/", exchange -> {
            boolean mock = exchange.getRequestURI().getPath().equals("/mock");
            if (!mock) {
                realCalls.incrementAndGet();
            }
            byte[] body = (mock ? "remote" : "real").getBytes(StandardCharsets.UTF_8);
            // Sends a Content-Length equal to the body's byte count before writing the body, and
            // close then ends the exchange.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        AgentTestSupport.applyRules("{\"route\":{\"enableAgent\":true},\"mock\":{\"httpClient\":["
            + "{\"httpUri\":\"" + base + "/pay\",\"returnValueRule\":{\"type\":3,\"statusCode\":201,\"returnBody\":\"fixed\"}},"
            + "{\"httpUri\":\"" + base + "/remote\",\"returnValueRule\":{\"type\":2,\"mockApiAddr\":\"" + base + "/mock\"}}]}}");
        RestTemplate restTemplate = new RestTemplate();
        Span span = AgentTestSupport.markTestTraffic();
        try {
            // The query string ?id=1 is added to the rule's /pay address, so the match is expected
            // to ignore it.
            ResponseEntity<String> fixed = restTemplate.getForEntity(base + "/pay?id=1", String.class);
            assertEquals(201, fixed.getStatusCodeValue());
            assertEquals("fixed", fixed.getBody());
            // The result is "remote" only if the mock forwarded to /mock, which does not count as
            // a real call.
            assertEquals("remote", restTemplate.getForObject(base + "/remote", String.class));
            assertEquals(0, realCalls.get());
        } finally {
            AgentTestSupport.endTestTraffic(span);
        }
        // Normal traffic reaches the real handler and gets "real".
        assertEquals("real", restTemplate.getForObject(base + "/pay", String.class));
        assertEquals(1, realCalls.get());
        server.stop(0);
    }
}
