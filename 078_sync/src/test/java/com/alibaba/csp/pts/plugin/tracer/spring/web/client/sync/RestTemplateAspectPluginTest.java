/*
 * Checks that an outgoing RestTemplate GET reaches the server carrying the current trace id in the
 * X-PTS-TraceId header and shows up as a client span in the trace digest. A local JDK HttpServer
 * on a free port records the header of the first request it serves. It answers 404 for paths under
 * /missing and 200 otherwise, so one successful and one failed call run inside the same
 * test-traffic span. Afterwards the test finds each call's digest line by its rpc.api and checks
 * trace id, span kind, result code and endpoint.
 */
package com.alibaba.csp.pts.plugin.tracer.spring.web.client.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.csp.pts.test.AgentTestSupport;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Disabled;
import org.junit.jupiter.api.Test;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

import pts.shade.io.opentracing.Span;

/**
 * Runs with the agent attached: a RestTemplate call is a client span in the trace digest, and the
 * called server receives the trace in the request headers.
 */
@Disabled("jvm-sandbox core (ASM7 visitor) cannot read sealed classes (ConstantDesc) on JDK 17: transform of RestTemplate fails, runs unwoven")
class RestTemplateAspectPluginTest {

    @Test
    void callIsTracedAndCarriesTheTrace() throws Exception {
        // The agent is enabled through the route rules before any call is made, since every digest
        // assertion below depends on it.
        AgentTestSupport.applyRules("{\"route\":{\"enableAgent\":true}}");
        CompletableFuture<String> seenTraceId = new CompletableFuture<String>();
        // Port 0 lets the system pick a free port, which is read back from getAddress() when the
        // base URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // complete keeps only the first value it is given, so the future holds the header of
            // the /users call and the later /missing request cannot overwrite it.
            seenTraceId.complete(exchange.getRequestHeaders().getFirst("X-PTS-TraceId"));
            byte[] body = "ok".getBytes(StandardCharsets.UTF_8);
            // Example: /users/123?x=1 gets 200, while /missing/123 gets 404, which RestTemplate's
            // default error handler turns into HttpClientErrorException.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().startsWith("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        RestTemplate restTemplate = new RestTemplate();
        // A nanoTime-based id makes the paths unique, so awaitDigest matches only this run's
        // lines.
        String id = Long.toString(System.nanoTime());
        // Both calls run between marking and ending test traffic, so they share the trace whose id
        // is read next.
        Span span = AgentTestSupport.markTestTraffic();
        String traceId = AgentTestSupport.currentTraceId();
        try {
            assertEquals("ok", restTemplate.getForObject(base + "/users/" + id + "?x=1", String.class));
            assertThrows(HttpClientErrorException.class, () -> restTemplate.getForObject(base + "/missing/" + id, String.class));
        } finally {
            // Runs even when an assertion fails, so the span is ended and the server's port is
            // released.
            AgentTestSupport.endTestTraffic(span);
            server.stop(0);
        }
        // get blocks until the handler has seen a request, and matching the test-traffic trace id
        // shows the header was injected into the outgoing call.
        assertEquals(traceId, seenTraceId.get());
        // rpc.api holds the method and path only, so the ?x=1 query is not part of the match.
        String line = AgentTestSupport.awaitDigest("\"rpc.api\":\"GET /users/" + id + "\"");
        assertTrue(line.contains("\"traceId\":\"" + traceId + "\"") && line.contains("\"kind\":\"client\""), line);
        // The endpoint is compared with base: scheme, host and port without any path.
        assertTrue(line.contains("\"rpc.result.code\":\"200\"") && line.contains("\"rpc.endpoint\":\"" + base + "\""), line);
        line = AgentTestSupport.awaitDigest("\"rpc.api\":\"GET /missing/" + id + "\"");
        assertTrue(line.contains("\"rpc.result.code\":\"404\""), line);
    }
}
