/*
 * Checks that a request proxied by a Spring Cloud Gateway application is traced as a client span
 * of the caller's trace. A local HTTP server acts as the downstream service: it records the
 * X-PTS-TraceId header it receives and answers 202 with no body. The gateway starts on a random
 * port with a single route to that server. The test sends a request carrying the headers of a
 * marked caller span, then checks the digest line for the downstream URL, the 202 status, the
 * trace id and the test flag, and checks that the downstream service received the same trace id.
 */
package com.alibaba.csp.pts.demo.gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.csp.pts.test.AgentTestSupport;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;

import pts.shade.io.opentracing.Span;

/**
 * Runs with the agent attached (with the WebFlux server plugin, as in the full agent): a request proxied
 * by a Spring Cloud Gateway application is a client span of the caller's trace in the trace digest, with
 * the downstream status, and the downstream service receives that trace.
 */
class GatewayTracingTest {

    /**
     * The class is empty on purpose: auto-configuration alone builds the gateway from the route
     * properties passed at startup.
     */
    @Configuration
    @EnableAutoConfiguration
    static class GatewayApplication {
    }

    @Test
    void proxiedRequestIsTraced() throws Exception {
        AgentTestSupport.applyRules("{\"route\":{\"enableAgent\":true}}");
        String host = System.getProperty("downstream.host", "127.0.0.1");
        CompletableFuture<String> seenTraceId = new CompletableFuture<String>();
        // Port 0 binds a free port, which is then read back from getAddress for the route URI and
        // the assertions.
        HttpServer downstream = HttpServer.create(new InetSocketAddress(host, 0), 0);
        downstream.createContext("/", exchange -> {
            // The forwarded trace header is captured here; only the first request completes the
            // future.
            seenTraceId.complete(exchange.getRequestHeaders().getFirst("X-PTS-TraceId"));
            // A length of -1 sends headers only. A status other than 200 shows that the digest
            // records the downstream code itself.
            exchange.sendResponseHeaders(202, -1);
            exchange.close();
        });
        downstream.start();
        String id = Long.toString(System.nanoTime());
        ConfigurableApplicationContext gateway = new SpringApplicationBuilder(GatewayApplication.class)
            .web(WebApplicationType.REACTIVE)
            .properties("server.port=0", "server.address=" + host,
                "spring.cloud.gateway.routes[0].id=downstream",
                "spring.cloud.gateway.routes[0].uri=http://" + host + ":" + downstream.getAddress().getPort(),
                "spring.cloud.gateway.routes[0].predicates[0]=Path=/proxy/**",
                "spring.cloud.gateway.routes[0].filters[0]=StripPrefix=1")
            .run();
        Span caller = AgentTestSupport.markTestTraffic();
        String traceId = AgentTestSupport.currentTraceId();
        try {
            // Since server.port=0, the port the gateway actually bound is read from
            // local.server.port.
            String port = gateway.getEnvironment().getProperty("local.server.port");
            HttpURLConnection connection = (HttpURLConnection) new URL(
                "http://" + host + ":" + port + "/proxy/orders/" + id).openConnection();
            // The caller's span context is copied into request headers so the gateway continues
            // that trace instead of starting a new one.
            for (Map.Entry<String, String> header : TracerFactory.getTracer().injectIntoHeaders(caller.context()).entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            assertEquals(202, connection.getResponseCode());
        } finally {
            AgentTestSupport.endTestTraffic(caller);
            gateway.close();
            downstream.stop(0);
        }
        String line = AgentTestSupport.awaitDigest("/orders/" + id + "\"");
        assertTrue(line.contains("\"rpc.api\":\"GET http://" + host + ":" + downstream.getAddress().getPort() + "/orders/" + id), line);
        assertTrue(line.contains("\"kind\":\"client\"") && line.contains("\"rpc.result.code\":\"202\""), line);
        assertTrue(line.contains("\"traceId\":\"" + traceId + "\"") && line.contains("\"test\":\"1\""), line);
        // The downstream request has already been handled by this point, so a one-second wait is
        // enough to read the header value that was seen.
        assertEquals(traceId, seenTraceId.get(1, TimeUnit.SECONDS));
    }
}
