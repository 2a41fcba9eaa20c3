/*
 * Checks that a request served by a WebFlux application on Reactor Netty becomes a server span
 * that joins the caller's trace. A router function answering "hi" on GET /hello/{id} is adapted to
 * a Reactor Netty server on a free port. The test opens a test-traffic span, injects its context
 * into the request headers through the tracer and calls the server with HttpURLConnection. The
 * digest line found by rpc.api must then carry the caller's trace id, server kind, result 200, the
 * test marker and the loopback client IP.
 */
package com.alibaba.csp.pts.plugin.tracer.spring.webflux.v5x;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.csp.pts.test.AgentTestSupport;
import com.alibaba.csp.pts.tracer.TracerFactory;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.server.reactive.ReactorHttpHandlerAdapter;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerResponse;

import pts.shade.io.opentracing.Span;
import reactor.netty.DisposableServer;
import reactor.netty.http.server.HttpServer;

/**
 * Runs with the agent attached: a request served by a WebFlux application is a server span in the
 * trace digest that continues the caller's trace.
 */
class FilteringWebHandlerAspectPluginTest {

    @Test
    void servedRequestContinuesTheCallersTrace() throws Exception {
        AgentTestSupport.applyRules("{\"route\":{\"enableAgent\":true}}");
        // The adapter bridges the Spring HttpHandler built from the router function to the handler
        // type Reactor Netty expects.
        ReactorHttpHandlerAdapter adapter = new ReactorHttpHandlerAdapter(RouterFunctions.toHttpHandler(
            RouterFunctions.route().GET("/hello/{id}", request -> ServerResponse.ok().syncBody("hi")).build()));
        // bindNow blocks until the server is listening, and port(0) lets the system choose the
        // port read back by server.port().
        DisposableServer server = HttpServer.create().host("127.0.0.1").port(0).handle(adapter).bindNow();
        String id = Long.toString(System.nanoTime());
        Span caller = AgentTestSupport.markTestTraffic();
        String traceId = AgentTestSupport.currentTraceId();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                "http://127.0.0.1:" + server.port() + "/hello/" + id + "?name=x").openConnection();
            // injectIntoHeaders turns the caller's span context into header name and value pairs,
            // and the served request's traceId is checked against them.
            for (Map.Entry<String, String> header : TracerFactory.getTracer().injectIntoHeaders(caller.context()).entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // getResponseCode sends the request and blocks until the response arrives, before the
            // span is ended and the server disposed.
            assertEquals(200, connection.getResponseCode());
        } finally {
            AgentTestSupport.endTestTraffic(caller);
            server.disposeNow();
        }
        // rpc.api holds the concrete path with the id, not the /hello/{id} route pattern, and it
        // leaves out the ?name=x query.
        String line = AgentTestSupport.awaitDigest("\"rpc.api\":\"GET /hello/" + id + "\"");
        assertTrue(line.contains("\"traceId\":\"" + traceId + "\"") && line.contains("\"kind\":\"server\""), line);
        assertTrue(line.contains("\"rpc.result.code\":\"200\"") && line.contains("\"test\":\"1\""), line);
        assertTrue(line.contains("\"client.ip\":\"127.0.0.1\""), line);
    }
}
