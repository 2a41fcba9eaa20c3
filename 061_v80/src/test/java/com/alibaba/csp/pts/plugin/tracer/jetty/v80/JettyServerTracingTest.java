/*
 * Starts an embedded Jetty on a free port with a handler that throws for /boom, answers 500 for
 * /fail and 200 otherwise. It then sends three requests with HttpURLConnection and checks each
 * digest line. The first request carries a fixed trace id and span id in X-PTS headers. Its server
 * span must reuse that trace id and take the sent span id as parentId, and it must record type 2,
 * the api without the query, the query as rpc.param and code 200.
 */
package com.alibaba.csp.pts.plugin.tracer.jetty.v80;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.csp.pts.test.AgentTestSupport;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;

import org.eclipse.jetty.server.handler.AbstractHandler;
import org.junit.jupiter.api.Test;

/**
 * Runs with the agent attached and -Dpts=true: each request to an embedded Jetty 8.0 becomes a server span
 * that continues the trace sent by the client.
 */
class JettyServerTracingTest {

    @Test
    void requestsBecomeServerSpans() throws Exception {
        AgentTestSupport.applyRules("{\"route\":{\"enableAgent\":true}}");
        Server server = new Server(0);
        server.setHandler(new AbstractHandler() {
            @Override
            public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) {
                if ("/boom".equals(target)) {
                    throw new RuntimeException("boom");
                }
                response.setStatus("/fail".equals(target) ? 500 : 200);
                // Marking the request handled stops Jetty from treating it as unhandled. The /boom
                // path never reaches this line, and the test expects its exception to produce a
                // 500 response and a line with code 500.
                baseRequest.setHandled(true);
            }
        });
        server.start();
        try {
            // Port 0 asks for any free port, and the port actually bound is read from the first
            // connector after start.
            String base = "http://127.0.0.1:" + server.getConnectors()[0].getLocalPort() + "/";
            HttpURLConnection ok = (HttpURLConnection) new URL(base + "orders?id=7").openConnection();
            ok.setRequestProperty("X-PTS-TraceId", "0a0000011700000000001000v80");
            ok.setRequestProperty("X-PTS-SpanId", "0.1");
            assertEquals(200, ok.getResponseCode());
            String line = AgentTestSupport.awaitDigest("\"traceId\":\"0a0000011700000000001000v80\"");
            assertTrue(line.contains("\"parentId\":\"0.1\"") && line.contains("\"kind\":\"server\"") && line.contains("\"rpc.type\":2")
                && line.contains("\"rpc.api\":\"GET /orders\"") && line.contains("\"rpc.param\":\"id=7\"")
                && line.contains("\"rpc.result.code\":\"200\""), line);

            assertEquals(500, ((HttpURLConnection) new URL(base + "fail").openConnection()).getResponseCode());
            assertTrue(AgentTestSupport.awaitDigest("\"rpc.api\":\"GET /fail\"").contains("\"rpc.result.code\":\"500\""));

            assertEquals(500, ((HttpURLConnection) new URL(base + "boom").openConnection()).getResponseCode());
            String boom = AgentTestSupport.awaitDigest("\"rpc.api\":\"GET /boom\"");
            assertTrue(boom.contains("\"rpc.result.code\":\"500\""), boom);
        } finally {
            server.stop();
        }
    }
}
